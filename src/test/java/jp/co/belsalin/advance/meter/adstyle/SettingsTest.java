/*
 * Robolectric tests that drive the settings activity as a user would. Each test opens the screen,
 * taps a row to get its dialog, presses keypad or dialog buttons and confirms, then checks what
 * default shared preferences now hold and what the row's summary shows. The helpers open, summary,
 * tapDialog, press and confirm are shared by every test. Each action ends with MeterRig.idle() so
 * posted work has run before anything is asserted. Some tests write preferences directly while the
 * screen is open, to show that summaries follow changes made outside the dialogs. The last test
 * checks the device list activity and the result it returns.
 */
package jp.co.belsalin.advance.meter.adstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This is the same default store the screen reads, so writes made before open() change what it
     * first shows, and writes made after it reach the screen through its change handling.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static PrefSettings open() {
        return Robolectric.buildActivity(PrefSettings.class).setup().get();
    }

    /** The summary as the screen's row for key shows it. */
    private static String summary(PrefSettings screen, String key) {
        // The row view is built fresh from the preference, so it shows the summary as currently
        // bound rather than a stale view.
        View row = screen.findPreference(key).getView(null, screen.getListView());
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    /** Taps the preference's row, as a user does, and returns the dialog it opens. */
    private static Dialog tapDialog(PrefSettings screen, String key) {
        // The root adapter flattens categories into the list's rows, so index i is also the
        // position that performItemClick needs.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // The click goes through the ListView, as a tap would, so the preference opens its
                // own dialog.
                screen.getListView().performItemClick(null, i, i);
                MeterRig.idle();
                // The dialog is read only after idling, once the click has shown it.
                return ((android.preference.DialogPreference) rows.getItem(i)).getDialog();
            }
        }
        // A key that is absent from the flattened rows fails the test instead of returning null.
        throw new AssertionError("no row " + key);
    }

    private static void press(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Clicks happen in the given order, one key press each, so the order of ids is the
            // order of typed characters.
            dialog.findViewById(id).performClick();
        }
        MeterRig.idle();
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeterRig.idle();
    }

    @Test
    public void screenShowsEverySettingWithItsSummary() {
        PrefSettings screen = open();
        // With no stored preferences, these are the defaults the screen starts with.
        assertEquals("9000RPM", summary(screen, "TA_SCALE_KEY"));
        assertEquals("180km/h", summary(screen, "SP_SCALE_KEY"));
        assertEquals("200kPa", summary(screen, "TU_SCALE_KEY"));
        assertEquals("0 - 100km/h", summary(screen, "TIMEATTACK_TARGET_KEY"));
        assertEquals("7000RPM", summary(screen, "ws_tacho_key"));
        assertEquals("100kPa", summary(screen, "ws_turbo_key"));
        assertEquals("OFF", summary(screen, "ws_fuelp_key"));
        assertEquals("100°C", summary(screen, "ws_watert_key"));
        assertEquals("40°C", summary(screen, "wup_wt_key"));
        assertEquals("67km/h", summary(screen, "gear5_key"));
        // With the default gear count the sixth gear is out of range, so its row shows the
        // out-of-range text and is disabled.
        assertEquals(screen.getString(R.string.gear_out_of_range), summary(screen, "gear6_key"));
        assertFalse(screen.findPreference("gear6_key").isEnabled());
        assertEquals("3 %", summary(screen, "CORRECT_SPEED_KEY"));
        assertEquals("Not calibrated", summary(screen, "THROTTLE_CALIBRATION_KEY"));
        assertEquals("OFF", summary(screen, "hud_key"));
        assertEquals("OFF", summary(screen, "license_agreement_key"));
    }

    @Test
    public void keypadStoresTheClampedValueUnderTheUnitsKey() {
        // The pressure unit is set before the screen opens, so the keypad and summary already use
        // the PSI/inHg unit.
        prefs.edit().putString("UNIT_PRESS_KEY", "1").commit();
        PrefSettings screen = open();
        Dialog keypad = tapDialog(screen, "ws_turbo_key");
        // The key presses type minus, 5, 0, which is -50.
        press(keypad, R.id.button0m, R.id.button05, R.id.button00);
        confirm(keypad);
        // -50 is clamped to -29 and stored as -29 * 10 + 145 under the PSI key only.
        assertEquals(-145, prefs.getInt("ws_turbo_psi_key", 0));
        assertFalse(prefs.contains("ws_turbo_key"));
        assertEquals("-29PSI/inHg", summary(screen, "ws_turbo_key"));
    }

    @Test
    public void keypadRulesForClearMinusLengthAndNoKeyPressed() {
        PrefSettings screen = open();
        Dialog keypad = tapDialog(screen, "gear1_key");
        // Confirming an empty keypad stores nothing.
        confirm(keypad);
        assertFalse(prefs.contains("gear1_key"));
        keypad = tapDialog(screen, "gear1_key");
        // A lone minus sign is not a number either, so nothing is stored.
        press(keypad, R.id.button0m);
        confirm(keypad);
        assertFalse(prefs.contains("gear1_key"));

        keypad = tapDialog(screen, "gear1_key");
        // Clear erases the 9 and the minus. After that only five digits are taken, so the 6 is
        // dropped.
        press(keypad, R.id.button09, R.id.button0m, R.id.button0c, R.id.button01, R.id.button02,
                R.id.button03, R.id.button04, R.id.button05, R.id.button06);
        assertEquals("12345", ((android.widget.EditText) keypad.findViewById(R.id.editText1)).getText().toString());
        confirm(keypad);
        // 12345 is above the gear speed range and is stored as its upper limit, 400.
        assertEquals(400, prefs.getInt("gear1_key", 0));
        assertEquals("400km/h", summary(screen, "gear1_key"));

        // Warm-up input is scaled before it is clamped, per temperature unit.
        prefs.edit().putString("UNIT_TEMP_KEY", "1").commit();
        keypad = tapDialog(screen, "wup_wt_key");
        press(keypad, R.id.button01, R.id.button00);
        confirm(keypad);
        // The stored value is read back in tenths as 32°F, so the typed 10 ended up raised to 320.
        assertEquals(320, prefs.getInt("wup_wt_f_key", 0));
        assertFalse(prefs.contains("wup_wt_key"));
        assertEquals("32°F", summary(screen, "wup_wt_key"));
    }

    @Test
    public void calibrationTakesTheLiveThrottleOnTheRightSideAndResets() {
        // The application object is the ShareData that holds the live throttle reading the
        // calibration dialog samples.
        ShareData shareData = (ShareData) RuntimeEnvironment.getApplication();
        PrefSettings screen = open();
        shareData.setThrottleValue(20);
        Dialog calibration = tapDialog(screen, "THROTTLE_CALIBRATION_KEY");
        // On the default side, the current reading is stored as the closed end and the dialog
        // closes.
        press(calibration, R.id.button01);
        assertEquals(20, prefs.getInt("CALIBRATION_CLOSE_KEY", -1));
        assertEquals("Calibrated", summary(screen, "THROTTLE_CALIBRATION_KEY"));
        assertFalse(calibration.isShowing());

        calibration = tapDialog(screen, "THROTTLE_CALIBRATION_KEY");
        ((RadioButton) calibration.findViewById(R.id.radio_right)).setChecked(true);
        press(calibration, R.id.button01);
        // A reading of 20 is refused for this side: a toast appears, nothing is stored and the
        // dialog stays up for another try.
        assertEquals(screen.getString(R.string.outside), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("CALIBRATION_OPEN_KEY"));
        assertTrue(calibration.isShowing());
        shareData.setThrottleValue(230);
        press(calibration, R.id.button01);
        assertEquals(230, prefs.getInt("CALIBRATION_OPEN_KEY", -1));

        // The second button resets both ends to the full range, 0 and 255, and the summary goes
        // back to not calibrated.
        press(tapDialog(screen, "THROTTLE_CALIBRATION_KEY"), R.id.button02);
        assertEquals(0, prefs.getInt("CALIBRATION_CLOSE_KEY", -1));
        assertEquals(255, prefs.getInt("CALIBRATION_OPEN_KEY", -1));
        assertEquals("Not calibrated", summary(screen, "THROTTLE_CALIBRATION_KEY"));
    }

    @Test
    public void colourDialogSavesThePickedDialAndPointerColours() {
        PrefSettings screen = open();
        Dialog dialog = tapDialog(screen, "dial_color_key");
        // The light blue preset square sits left of and below the ring's centre (100, 100).
        touch(dialog, 75, 125);
        confirm(dialog);
        assertEquals(Color.rgb(31, 210, 229), prefs.getInt("dial_color_key", 0));
        // The summary is a styled text whose first three characters are coloured with the picked
        // colour.
        Spanned squares = (Spanned) screen.findPreference("dial_color_key").getSummary();
        assertEquals(Color.rgb(31, 210, 229), squares.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());

        // A touch on the ring right of the centre picks the hue at angle 0, red.
        dialog = tapDialog(screen, "pointer2_key");
        // The touch lands 90 px right of the centre, which is on the ring.
        touch(dialog, 190, 100);
        confirm(dialog);
        assertEquals(Color.RED, prefs.getInt("pointer2_key", 0));
    }

    /**
     * Only ACTION_DOWN is sent, at coordinates local to the picker layout, which is enough for the
     * picker to take the colour.
     */
    private static void touch(Dialog dialog, float x, float y) {
        long now = SystemClock.uptimeMillis();
        dialog.findViewById(R.id.prefcolorlayout01).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void summariesFollowEveryChangeWhileTheScreenIsOpen() {
        PrefSettings screen = open();
        // Changing the speed unit while the screen is open updates every speed-based summary, not
        // only the unit row.
        prefs.edit().putString("UNIT_SP_KEY", "1").commit();
        assertEquals("MPH", summary(screen, "UNIT_SP_KEY"));
        assertEquals("10MPH", summary(screen, "gear1_key"));
        assertEquals("120MPH", summary(screen, "SP_SCALE_KEY"));
        assertEquals("0 - 60MPH", summary(screen, "TIMEATTACK_TARGET_KEY"));

        // The gear position choice "5" means eight gears, so the eighth gear row becomes enabled
        // and shows a speed.
        prefs.edit().putString("gearposi_select_key", "5").commit();
        assertEquals("8th", summary(screen, "gearposi_select_key"));
        assertTrue(screen.findPreference("gear8_key").isEnabled());
        assertEquals("62MPH", summary(screen, "gear8_key"));

        // Both units change in one commit, and temperature and pressure summaries are all
        // converted.
        prefs.edit().putString("UNIT_TEMP_KEY", "1").putString("UNIT_PRESS_KEY", "1").commit();
        assertEquals("104°F", summary(screen, "wup_wt_key"));
        assertEquals("212°F", summary(screen, "ws_watert_key"));
        assertEquals("15PSI/inHg", summary(screen, "ws_turbo_key"));

        // The stored 570 is read in tenths as 57PSI. The speed correction choice "5" is shown as
        // -5 %.
        prefs.edit().putInt("ws_fuelp_psi_key", 570).putString("CORRECT_SPEED_KEY", "5").commit();
        assertEquals("57PSI", summary(screen, "ws_fuelp_key"));
        assertEquals("-5 %", summary(screen, "CORRECT_SPEED_KEY"));
    }

    @Test
    public void deviceListShowsDefiDevicesAndReturnsTheTappedAddress() {
        // MeterRig bonds a device named to match the list's filter, at MeterRig.ADDRESS.
        BluetoothDevice defi = MeterRig.bondDevice("Defi Link");
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phone).setName("Phone");
        // A bonded device whose name the adapter has not cached reports none.
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("CC:DD:EE:FF:00:11");
        // Three devices are bonded, but only the one with a matching name is listed. The nameless
        // one must be skipped without failing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(phone, unnamed, defi)));
        ListDevice list = Robolectric.buildActivity(ListDevice.class).setup().get();
        // Before any tap, the result code is 0, RESULT_CANCELED.
        assertEquals(0, shadowOf(list).getResultCode());
        assertEquals(1, MeterRig.listIn(list.findViewById(android.R.id.content)).getCount());
        MeterRig.tap(list.findViewById(android.R.id.content), 0);
        assertTrue(list.isFinishing());
        // -1 is RESULT_OK, set together with the tapped device's address.
        assertEquals(-1, shadowOf(list).getResultCode());
        assertEquals(MeterRig.ADDRESS, shadowOf(list).getResultIntent().getStringExtra(ListDevice.EXTRA_DEVICE_ADDRESS));
    }
}
