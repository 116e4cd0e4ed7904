/*
 * Robolectric tests of samMain through MeterRig. Each test connects through the menu and the
 * device list, sends lines down the socket, and checks samMain's fields, ShareData, the menu and
 * the drawing recorded on the mirror canvas. Preferences are written before connect(), so
 * loadSettings in onCreate reads them.
 */
package jp.co.belsalin.advance.meter.adstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    /**
     * The same default preferences that samMain reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private samMain main;
    private OutputStream device;

    private void connect() throws Exception {
        main = MeterRig.startMeter();
        device = MeterRig.connect(main, MeterRig.bondDevice("Defi Link"));
    }

    /** Four equal readings fill the smoothing histories, so the meter shows the reading itself. */
    private void sendSteady(String line) throws Exception {
        // Each send waits for its line to be handled before the next one goes.
        for (int i = 0; i < 4; i++) {
            MeterRig.send(device, line);
        }
    }

    private boolean startEnabled() {
        return MeterRig.menu(main).findItem(R.id.menu_start_time_attack).isEnabled();
    }

    @Test
    public void readingFromTheDeviceIsSmoothedKeptAndHandedOn() throws Exception {
        BluetoothDevice defi = MeterRig.bondDevice("Defi Link");
        main = MeterRig.startMeter();
        assertFalse(startEnabled());
        device = MeterRig.connect(main, defi);
        assertTrue(startEnabled());
        // Fields in order: rpm, turbo, speed, water, fuel pressure, throttle.
        sendSteady("3000,50,100,80,300,200");
        assertEquals(200, ((ShareData) main.getApplication()).throttleValue);
        assertEquals(3000, main.rpm);
        // The default correction, index 13, adds 3 %.
        assertEquals(103, main.speed);
    }

    @Test
    public void drawsEachValueInItsSelectedUnitAgainstItsScale() throws Exception {
        // Sets all units to imperial, correction index 10 for 0 %, and the closed-throttle end to
        // 55 with the open end left at 255.
        prefs.edit().putString("UNIT_PRESS_KEY", "1").putString("UNIT_TEMP_KEY", "1").putString("UNIT_SP_KEY", "1")
                .putString("CORRECT_SPEED_KEY", "10").putInt("CALIBRATION_CLOSE_KEY", 55).commit();
        connect();
        // Starting the time attack turns on mirroring, which the mirror canvas reads need. Speed 0
        // then moves the state to TA READY.
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        sendSteady("4500,-50,0,90,400,155");
        ShadowLegacyCanvas frame = MeterRig.mirror(main);
        List<String> texts = new ArrayList<>();
        // The last seven texts are the last frame's five values, the speed and the time attack
        // line.
        for (int i = frame.getTextHistoryCount() - 7; i < frame.getTextHistoryCount(); i++) {
            texts.add(frame.getDrawnTextEvent(i).text);
        }
        // Vacuum shows in inHg; the throttle is 100 AD past the closed end of a 200 AD span.
        assertEquals("[4500RPM, -14PSI/inHg, 58PSI, 194°F, 50%, 0MPH, TA READY  BEST --]", texts.toString());
        // Arcs are drawn in the order rpm, speed, turbo. rpm 4500 on the 9000 scale sweeps 135,
        // and turbo -14 clamps to 0.
        int arcs = frame.getArcPaintHistoryCount();
        assertEquals(270f * 4500 / 9000, frame.getDrawnArc(arcs - 3).sweepAngle, 0.01f);
        assertEquals(0f, frame.getDrawnArc(arcs - 1).sweepAngle, 0.01f);
    }

    @Test
    public void changeBackgroundRedrawsInTheOtherColour() throws Exception {
        connect();
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        MeterRig.tapMenu(main, R.id.menu_change_background);
        assertTrue(MeterRig.mirror(main).getDescription().endsWith("draw color " + Color.rgb(16, 32, 64)));
        MeterRig.tapMenu(main, R.id.menu_change_background);
        assertTrue(MeterRig.mirror(main).getDescription().endsWith("draw color " + Color.BLACK));
    }

    @Test
    public void settingsPauseTheMeterAndItTakesTheNewSettingsOnReturn() throws Exception {
        connect();
        // Settings open under request 3 and pause drawing, which hides the start item.
        MeterRig.tapMenu(main, R.id.menu_settings);
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        assertFalse(MeterRig.menu(main).findItem(R.id.menu_start_time_attack).isVisible());
        PrefSettings settings = Robolectric.buildActivity(PrefSettings.class, request.intent).setup().get();
        // Index 0 means -10 %, so after return 100 km/h shows as 90.
        prefs.edit().putString("CORRECT_SPEED_KEY", "0").commit();
        // Finishing without a result still resumes the meter, because request 3 ignores the result
        // code.
        settings.finish();
        MeterRig.returnResult(main, settings);
        assertTrue(MeterRig.menu(main).findItem(R.id.menu_start_time_attack).isVisible());
        sendSteady("3000,50,100,80,300,200");
        assertEquals(90, main.speed);
    }

    @Test
    public void malformedLinesAreSkipped() throws Exception {
        connect();
        sendSteady("3000,50,100,80,300,200");
        // Three lines go in one write: a header, five fields and seven fields, all rejected.
        // Nothing is posted, so send waits out its 2 s.
        MeterRig.send(device, "rpm,turbo,speed,water,fuel,throttle\n9000,50,100,80,300\n9000,50,100,80,300,200,7");
        assertEquals(3000, main.rpm);
        // Throttle is handed on raw, so one good line shows 90 at once.
        MeterRig.send(device, "3400,50,100,80,300,90");
        assertEquals(90, ((ShareData) main.getApplication()).throttleValue);
    }

    @Test
    public void endOfStreamClosesTheSocketAndUnpairs() throws Exception {
        connect();
        // Closing the device's end ends the meter's stream: readLine returns null, the socket is
        // closed, and the menu refreshes as unpaired.
        device.close();
        for (int i = 0; i < 500 && startEnabled(); i++) {
            Thread.sleep(10);
            MeterRig.idle();
        }
        assertFalse(startEnabled());
    }
}
