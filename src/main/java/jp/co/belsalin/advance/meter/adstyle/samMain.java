/*
 * Pairs with a device, shows its readings on the gauges and times a standing start to a target
 * speed. connect starts a thread that blocks on the socket and posts each parsed line to the
 * main-thread handler, so onReading, the fields it sets and all drawing run on the main thread;
 * from that thread only socket and paired are written. drawMeter draws only while the surface
 * exists and settings are closed. loadSettings copies preferences into fields and MeterDataBuffer
 * at creation and after settings return, and the last frame of a finished run is saved as a PNG.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

/**
 * The meter screen. A worker thread reads the paired device, one reading a line of six integers in
 * metric units (rpm, turbo kPa, speed km/h, water temp °C, fuel pressure kPa, throttle AD 0-255);
 * each reading is smoothed and drawn on the main thread through CanvasDrawer, in a 1920x1080 space
 * scaled to the surface. The time attack mirrors its frames so the finished run can be saved.
 */
public class samMain extends Activity implements SurfaceHolder.Callback {

    // シリアルポートプロファイル(SPP)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "samMain";
    // Scale and target tables, indexed by the stored list index; speed and turbo rows by unit.
    private static final int[] RPM_SCALES = { 5000, 7000, 9000, 11000 };
    /**
     * With SP_SCALE_KEY at its default "0" the speed arc spans 180 km/h or 120 MPH. TU_SCALE_KEY's
     * default "1" gives 200 kPa or 30 PSI.
     */
    private static final int[][] SPEED_SCALES = { { 180, 240, 300, 400 }, { 120, 160, 200, 250 } };
    private static final int[][] TURBO_SCALES = { { 120, 200 }, { 15, 30 } };
    /**
     * The default TIMEATTACK_TARGET_KEY "2" picks 100 km/h or 60 MPH.
     */
    private static final int[][] TARGET_SPEEDS = {
        { 60, 80, 100, 120, 160, 200, 240, 300 },
        { 40, 50, 60, 80, 100, 120, 160, 200 },
    };
    private static final String[] SPEED_LABELS = { "km/h", "MPH" };
    private static final String[] TIME_ATTACK_STATES = { "", "TA WAIT", "TA READY", "TA GO" };
    /**
     * Indexed by background, which changeBackground flips between 0 and 1. It is not stored, so
     * each new activity starts black.
     */
    private static final int[] BACKGROUNDS = { Color.BLACK, Color.rgb(16, 32, 64) };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CanvasDrawer drawer;
    private MeterDataBuffer meter;
    private MainMenuHandler menuHandler;
    private StoragePaths paths;
    private SharedPreferences prefs;
    private volatile BluetoothSocket socket;
    private volatile boolean paired;
    private boolean surfaceReady;
    private boolean settingsOpen;
    private int surfaceWidth = 1920;
    private int surfaceHeight = 1080;
    private int background;
    /**
     * Units are 0 for metric and 1 for imperial. They double as row indexes into the tables here
     * and in LabelTable.
     */
    private int speedUnit;
    private int pressureUnit;
    private int tempUnit;

    // 表示値: rpm and speed after smoothing, speed corrected and in the speed unit
    int rpm;
    int speed;
    // A saved run chosen in TimeAttackList, drawn until the next reading
    Bitmap record;

    // タイムアタック: 0 off, 1 waiting for a stop, 2 standing, 3 timing
    private int timeAttackState;
    private long timeAttackStart;
    long lastTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        setContentView(view);
        view.getHolder().addCallback(this);
        drawer = new CanvasDrawer(view.getHolder());
        meter = new MeterDataBuffer(this);
        menuHandler = new MainMenuHandler(this);
        paths = new StoragePaths();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // meter must exist before this call, because loadSettings hands it the display settings.
        // Nothing is drawn until the surface callbacks arrive.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeSocket();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return menuHandler.createOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuHandler.updateMenuState(menu, paired, isStarted(), timeAttackState >= 1 && timeAttackState <= 3);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHandler.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns ListDevice's chosen address, 3 returns from the settings screen and 5
        // returns TimeAttackList's chosen run.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            connect(data.getStringExtra(ListDevice.EXTRA_DEVICE_ADDRESS));
        } else if (requestCode == 3) {
            // Handled for any result code, so a settings screen that finishes without RESULT_OK
            // still clears the pause and rereads preferences.
            settingsOpen = false;
            loadSettings();
            drawMeter();
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // decodeFile gives null if the file cannot be read, and then the live gauges are
            // drawn.
            record = BitmapFactory.decodeFile(data.getStringExtra(TimeAttackList.EXTRA_RECORD));
            drawMeter();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // No frame is drawn here; surfaceChanged, which follows, draws the first one.
        surfaceReady = true;
        invalidateOptionsMenu();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        drawMeter();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private boolean isStarted() {
        return surfaceReady && !settingsOpen;
    }

    // 設定画面を開く前に描画を止める
    void prepareForSettings() {
        settingsOpen = true;
    }

    // 背景色の切り替え
    void changeBackground() {
        background = 1 - background;
        drawMeter();
    }

    int getTimeAttackState() {
        return timeAttackState;
    }

    void startTimeAttack() {
        // State 1 waits for a standstill. Mirroring starts now so that getSnapshot can return the
        // finishing frame.
        timeAttackState = 1;
        drawer.startMirroring();
        drawMeter();
    }

    void stopTimeAttack() {
        timeAttackState = 0;
        drawer.stopMirroring();
        drawMeter();
    }

    void clearBestTime() {
        // The key carries both the current target and the speed unit, so only that one best time
        // is removed.
        prefs.edit().remove(bestTimeKey()).commit();
        drawMeter();
    }

    // 例: 5230 ms -> "5.23s"
    static String formatTime(long millis) {
        return String.format(Locale.US, "%d.%02ds", millis / 1000, millis % 1000 / 10);
    }

    private int listIndex(String key, String defaultValue) {
        return Integer.parseInt(prefs.getString(key, defaultValue));
    }

    // 設定の読み込み
    private void loadSettings() {
        // speedUnit is set before TARGET_SPEEDS[speedUnit] is read below. Correction index 13
        // gives +3 %, so 100 km/h shows 103.
        speedUnit = listIndex("UNIT_SP_KEY", "0");
        pressureUnit = listIndex("UNIT_PRESS_KEY", "0");
        tempUnit = listIndex("UNIT_TEMP_KEY", "0");
        // The correction index i means i - 10 percent.
        meter.setDisplayParams(prefs.getBoolean("hud_key", false) ? 1 : 0,
                listIndex("CORRECT_SPEED_KEY", "13") - 10,
                TARGET_SPEEDS[speedUnit][listIndex("TIMEATTACK_TARGET_KEY", "2")],
                RPM_SCALES[listIndex("TA_SCALE_KEY", "2")],
                background == 1);
    }

    private String bestTimeKey() {
        // Keeps one best time per target and unit: with meter.limit 100 in km/h, the key is
        // TA_BEST_100km/h.
        return "TA_BEST_" + meter.limit + SPEED_LABELS[speedUnit];
    }

    // 受信スレッド: 一行が一計測値
    private void connect(final String address) {
        new Thread(() -> {
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                // The link is marked up only after connect returns. A failure skips to the catch
                // without paired being set true.
                setPaired(true);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    final int[] data = parseReading(line);
                    if (data != null) {
                        handler.post(() -> onReading(data));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "device read failed", e);
            }
            closeSocket();
        }).start();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
        setPaired(false);
    }

    private void setPaired(boolean value) {
        paired = value;
        // Posted because the connect thread also calls this, and the menu must be rebuilt on the
        // main thread.
        handler.post(this::invalidateOptionsMenu);
    }

    /**
     * Six comma-separated integers, or null for any other line.
     */
    static int[] parseReading(String line) {
        // Examples: " 3000, 50,100,80,300,200 " gives six ints. A header of six words fails
        // parseInt, five or seven fields fail the count, and a blank line splits into one field.
        String[] fields = line.trim().split(",");
        if (fields.length != 6) {
            return null;
        }
        int[] data = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                data[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return data;
    }

    // 計測値の受信処理(メインスレッド)
    private void onReading(int[] data) {
        meter.loadMeterValues(data);
        ((ShareData) getApplication()).setThrottleValue(data[5]);
        rpm = meter.smoothedValue(data[0], 4, 0);
        // Integer math: 100 km/h with correction 3 gives 100 * 103 / 100 = 103, and in MPH that
        // becomes 103 * 1000 / 1609 = 64.
        int kmh = meter.movingAverage(data[2], 4, 0) * (100 + meter.offset) / 100;
        speed = speedUnit == 1 ? kmh * 1000 / 1609 : kmh;
        record = null;
        // The step runs before drawing so the frame shows the outcome. The snapshot is taken after
        // drawing so the saved image is that finishing frame, with the run's time on the TA line.
        boolean finished = stepTimeAttack();
        drawMeter();
        if (finished) {
            saveRun(drawer.getSnapshot());
        }
    }

    /**
     * Advances the time attack on a new speed; true when a run has just reached the target, its
     * time kept and the best time for the target updated.
     */
    private boolean stepTimeAttack() {
        if (timeAttackState == 1 && speed == 0) {
            timeAttackState = 2;
        } else if (timeAttackState == 2 && speed > 0) {
            // The clock starts at the first reading above 0, so the run's precision is one reading
            // interval.
            timeAttackState = 3;
            timeAttackStart = SystemClock.uptimeMillis();
        } else if (timeAttackState == 3 && speed >= meter.limit) {
            lastTime = SystemClock.uptimeMillis() - timeAttackStart;
            // 0 means there is no best yet, so the first finish is always stored. Example: with a
            // best of 5400 and this run at 5230, 5230 is stored.
            long best = prefs.getLong(bestTimeKey(), 0);
            if (best == 0 || lastTime < best) {
                prefs.edit().putLong(bestTimeKey(), lastTime).commit();
            }
            timeAttackState = 0;
            return true;
        }
        return false;
    }

    // The name holds when the run ended and its time: <epoch millis>_<time millis>.png
    private void saveRun(Bitmap frame) {
        // Wall-clock millis name the file because uptime is not a date. TimeAttackList parses this
        // exact pattern.
        File file = new File(paths.getLogDir(), System.currentTimeMillis() + "_" + lastTime + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "could not save " + file, e);
        }
    }

    // メーターの描画
    private void drawMeter() {
        if (!isStarted()) {
            return;
        }
        drawer.beginDraw();
        drawer.save();
        // Maps the 1920x1080 design space onto the surface; for example, 1280x720 gives 0.667 on
        // both axes. The save and restore keep the scale from building up across frames.
        drawer.scale(surfaceWidth / 1920f, surfaceHeight / 1080f);
        if (meter.mode == 1) {
            // HUD: mirrored left to right for the windscreen
            drawer.scalePivot(-1, 1, 960, 540);
        }
        drawer.drawColor(BACKGROUNDS[background]);
        if (record != null) {
            drawer.drawBitmap(record, 0, 0);
        } else {
            drawGauges();
        }
        drawer.restore();
        drawer.endDraw();
    }

    private void drawGauges() {
        int turbo = meter.turbo;
        int fuel = meter.fuelPressure;
        // Examples: 90 °C gives 194 °F. -50 kPa gives -50 * 2953 / 10000 = -14 inHg, truncated
        // toward zero. Fuel at 400 kPa gives 58 PSI.
        int water = tempUnit == 1 ? meter.waterTemp * 9 / 5 + 32 : meter.waterTemp;
        if (pressureUnit == 1) {
            // PSI above zero, inHg below
            turbo = turbo >= 0 ? turbo * 145 / 1000 : turbo * 2953 / 10000;
            fuel = fuel * 145 / 1000;
        }
        int close = prefs.getInt("CALIBRATION_CLOSE_KEY", 0);
        int open = prefs.getInt("CALIBRATION_OPEN_KEY", 255);
        // Maps the AD span between the calibrated ends to 0-100. Example: close 55, open 255 and
        // AD 155 give 100 * 100 / 200 = 50 %. Values beyond either end are clamped.
        int throttle = Math.max(0, Math.min(100, (meter.throttle - close) * 100 / (open - close)));

        drawer.setFillStyle(Paint.Style.STROKE);
        drawer.setStrokeWidth(40);
        drawer.setFillColor(prefs.getInt("pointer2_key", Color.rgb(255, 0, 117)));
        drawArc(330, 540, 260, rpm, meter.scale);
        drawArc(1590, 540, 260, speed, SPEED_SCALES[speedUnit][listIndex("SP_SCALE_KEY", "0")]);
        drawArc(960, 230, 200, turbo, TURBO_SCALES[pressureUnit][listIndex("TU_SCALE_KEY", "1")]);
        drawer.setFillStyle(Paint.Style.FILL);

        int dial = prefs.getInt("dial_color_key", Color.rgb(255, 255, 255));
        // Parallel to LabelTable's columns 0 to 4. Tacho and throttle always use row 0, since they
        // have no unit choice.
        int[] values = { rpm, turbo, fuel, water, throttle };
        int[] units = { 0, pressureUnit, pressureUnit, tempUnit, 0 };
        drawer.setTextSize(56);
        for (int i = 0; i < values.length; i++) {
            int u = units[i];
            // Decoded as PrefSettings shows it; 0 or less means no warning.
            int warning = (prefs.getInt(LabelTable.valueKeys[u][i], LabelTable.valueDefaults[u][i])
                    + LabelTable.valueOffsets[u][i]) / LabelTable.valueDivisors[u][i];
            // A value turns red from its threshold up, for example rpm 7000 against the tacho
            // default of 7000. Fuel pressure's default 0 never turns red.
            drawer.setTextColor(warning > 0 && values[i] >= warning ? Color.RED : dial);
            drawer.drawLabel(values[i] + LabelTable.unitLabels[u][i], 720, 460 + i * 70);
        }
        drawer.setTextColor(dial);
        drawer.drawLabel(speed + SPEED_LABELS[speedUnit], 720, 810);
        String state = timeAttackState != 0 ? TIME_ATTACK_STATES[timeAttackState]
                : "TA " + (lastTime < 0 ? "--" : formatTime(lastTime));
        long best = prefs.getLong(bestTimeKey(), 0);
        drawer.drawLabel(state + "  BEST " + (best == 0 ? "--" : formatTime(best)), 720, 900);
    }

    // 値に応じた円弧(135度から最大270度)
    private void drawArc(int x, int y, int r, int value, int max) {
        // Clamped to 0..max: 4500 of 9000 sweeps 135 degrees, negative vacuum sweeps 0, and
        // anything over max sweeps the full 270.
        float sweep = 270f * Math.max(0, Math.min(value, max)) / max;
        drawer.drawArc(new RectF(x - r, y - r, x + r, y + r), 135, sweep, false);
    }
}
