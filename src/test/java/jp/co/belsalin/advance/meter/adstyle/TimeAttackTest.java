/*
 * Robolectric tests of the time attack run. connect() starts the meter activity through MeterRig
 * and links it to a bonded device whose stream feeds readings, and drive() writes readings to that
 * stream, so it needs connect() first. Only the third field of each reading, the speed, varies.
 * The menu starts the run in state 1. Four standstill readings move it to 2, the first moving
 * reading starts timing in 3, and reaching the target returns it to 0. Tests check lastTime, the
 * best time under the default target's key, the PNG saved per run in the log directory, and the
 * list activity that shows or deletes those files.
 */
package jp.co.belsalin.advance.meter.adstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeAttackTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The default target is index 2, 0 - 100 km/h.
    private static final String BEST = "TA_BEST_100km/h";

    /**
     * Both fields are set by connect() at the start of each test.
     */
    private samMain main;
    private OutputStream device;

    private void connect() throws Exception {
        main = MeterRig.startMeter();
        device = MeterRig.connect(main, MeterRig.bondDevice("Defi Link"));
    }

    /** Sends one reading a speed, 100 ms apart. */
    private void drive(int... speeds) throws Exception {
        for (int speed : speeds) {
            MeterRig.send(device, "3000,50," + speed + ",80,300,200");
        }
    }

    private File[] savedRuns() {
        // Each finished run leaves one PNG here whose name ends with its time.
        return new File(new StoragePaths().getLogDir()).listFiles();
    }

    @Test
    public void runFromStandstillToTheTargetRecordsTimeBestTimeAndPicture() throws Exception {
        connect();
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        assertEquals(1, main.getTimeAttackState());
        // Four standstill readings are needed to arm the start.
        drive(0, 0, 0, 0);
        assertEquals(2, main.getTimeAttackState());
        drive(40);
        assertEquals(3, main.getTimeAttackState());
        drive(120, 120, 120);
        assertEquals(0, main.getTimeAttackState());
        // The clock started with the first moving reading and stopped at the third after it.
        assertEquals(300, main.lastTime);
        // No best time was stored, so this first run becomes the best.
        assertEquals(300, prefs.getLong(BEST, 0));
        assertEquals(1, savedRuns().length);
        assertTrue(savedRuns()[0].getName().endsWith("_300.png"));

        // Clearing removes the key, not just its value.
        MeterRig.tapMenu(main, R.id.menu_besttime_clear);
        assertFalse(prefs.contains(BEST));
    }

    @Test
    public void stopReturnsToStateZeroFromEveryRunningState() throws Exception {
        connect();
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        // While a run is active, the start item is hidden and only stop is offered.
        assertFalse(MeterRig.menu(main).findItem(R.id.menu_start_time_attack).isVisible());
        MeterRig.tapMenu(main, R.id.menu_stop_time_attack);
        assertEquals(0, main.getTimeAttackState());
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        drive(0, 0, 0, 0, 40);
        assertEquals(3, main.getTimeAttackState());
        MeterRig.tapMenu(main, R.id.menu_stop_time_attack);
        assertEquals(0, main.getTimeAttackState());
        // After the stop, readings that pass the target complete no run, so lastTime stays at -1.
        drive(120, 120, 120, 120);
        assertEquals(-1, main.lastTime);
    }

    @Test
    public void timingStartsOnlyAfterAStandstillAndASlowerRunKeepsTheBest() throws Exception {
        connect();
        // Standstill readings before the run starts do not arm it.
        drive(60, 60, 60, 60);
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        // Without four standstill readings after the start, passing the target leaves the state at
        // 1 and records nothing.
        drive(120, 120, 120, 120);
        assertEquals(1, main.getTimeAttackState());
        assertEquals(-1, main.lastTime);

        // A faster best is seeded, so the next run must not replace it.
        prefs.edit().putLong(BEST, 200).commit();
        drive(0, 0, 0, 0, 20, 40, 80, 120, 120, 120);
        assertEquals(0, main.getTimeAttackState());
        assertTrue(main.lastTime > 200);
        assertEquals(200, prefs.getLong(BEST, 0));
    }

    @Test
    public void settingsOpenedDuringARunStopItFirst() throws Exception {
        connect();
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        drive(0, 0, 0, 0, 40);
        MeterRig.tapMenu(main, R.id.menu_settings);
        assertEquals(0, main.getTimeAttackState());
    }

    @Test
    public void listShowsSavedRunsNewestFirstLeftShowsOneAndRightDeletesIt() throws Exception {
        connect();
        // The part after the underscore is the run time in ms: 5230 is shown as "5.23s". The
        // larger leading number sorts first.
        File older = new File(new StoragePaths().getLogDir(), "1700000000000_5230.png");
        File newer = new File(new StoragePaths().getLogDir(), "1800000000000_4100.png");
        assertTrue(older.createNewFile() && newer.createNewFile());
        MeterRig.tapMenu(main, R.id.menu_analyze_time_attack);
        // Request code 5 is what main uses to tell this result apart when it returns.
        assertEquals(5, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        TimeAttackList list = Robolectric.buildActivity(TimeAttackList.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        ListView rows = MeterRig.listIn(list.findViewById(android.R.id.content));
        assertEquals(2, rows.getCount());
        assertEquals("4.10s", ((ButtonRowItem) rows.getItemAtPosition(0)).getLeftText());
        assertEquals("5.23s", ((ButtonRowItem) rows.getItemAtPosition(1)).getLeftText());

        // The right button deletes the older run's file and its row, and the list stays open.
        press(rows, 1, R.id.rightBtn);
        assertFalse(older.exists());
        assertEquals(1, rows.getCount());
        assertFalse(list.isFinishing());

        // The left button finishes the list with the chosen file's path as the result.
        press(rows, 0, R.id.leftBtn);
        assertTrue(list.isFinishing());
        assertEquals(newer.getPath(), shadowOf(list).getResultIntent().getStringExtra(TimeAttackList.EXTRA_RECORD));
        MeterRig.returnResult(main, list);
        assertNotNull(main.record);
        // A single reading is enough to clear the shown record.
        drive(0);
        assertNull(main.record);
    }

    /** Presses a row's button: the adapter reacts on the touch going down. */
    private static void press(ListView rows, int position, int button) {
        // A fresh row view is built for the position, and (1, 1) lies inside the button.
        View row = rows.getAdapter().getView(position, null, rows);
        long now = SystemClock.uptimeMillis();
        row.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MeterRig.idle();
    }
}
