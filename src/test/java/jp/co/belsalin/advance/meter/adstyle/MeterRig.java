/*
 * Helpers that drive samMain under Robolectric as the user and the framework would. They give a
 * bonded device from the shadow adapter, launch the meter with its surface callbacks fired,
 * rebuild and tap the options menu, pass results back, and expose the device's end of the socket.
 * Most of them end with idle(), so handler posts, including those from the reading thread, have
 * run before the caller looks at state.
 */
package jp.co.belsalin.advance.meter.adstyle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, shared by the tests and MeterStart: a bonded stand-in device named with "Defi"
 * (Robolectric's shadow Bluetooth adapter), the meter's surface, the options menu as the framework
 * builds it, ListDevice's result handed back, and the device's side of the socket.
 */
final class MeterRig {
    static final String ADDRESS = "00:11:22:33:44:55";

    private MeterRig() {
    }

    static BluetoothDevice bondDevice(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Launches samMain and fires its surface callbacks as the window would. */
    static samMain startMeter() {
        samMain main = Robolectric.buildActivity(samMain.class).setup().get();
        SurfaceView view = (SurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The surface callbacks are invoked here so that samMain starts drawing. 1920x1080 gives a
        // scale of 1, so recorded canvas coordinates are design coordinates.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        }
        idle();
        return main;
    }

    /** The options menu as it is shown now. */
    static Menu menu(Activity activity) {
        // A new menu on each call, run through onPrepareOptionsMenu, reflects the activity's
        // current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps a menu item, which must be shown and enabled. */
    static void tapMenu(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // Fails loudly instead of selecting an item the user could not tap.
        if (!item.isVisible() || !item.isEnabled()) {
            throw new AssertionError(item.getTitle() + " is not available");
        }
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Hands the result of the activity started for a result back to its caller. */
    static void returnResult(Activity caller, Activity started) {
        // Takes the pending request, so its request code reaches onActivityResult together with
        // the started activity's result.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Menu Connect, tap the device's row, and back: returns the device's end of the socket. */
    static OutputStream connect(samMain main, BluetoothDevice device) throws Exception {
        tapMenu(main, R.id.menu_connect_bt);
        ListDevice list = Robolectric.buildActivity(ListDevice.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        tap(list.findViewById(android.R.id.content), 0);
        returnResult(main, list);
        // Waits up to 5 s for the connect thread to pair and refresh the menu. The start item
        // becoming enabled marks that this has happened.
        for (int i = 0; i < 500 && !menu(main).findItem(R.id.menu_start_time_attack).isEnabled(); i++) {
            Thread.sleep(10);
            idle();
        }
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // Writes to this feeder arrive as the input that samMain's reader reads.
        return shadowOf(device.createRfcommSocketToServiceRecord(spp)).getInputStreamFeeder();
    }

    /** Taps row `position` of the first ListView under root. */
    static void tap(android.view.View root, int position) {
        ListView listView = listIn(root);
        // A fresh row view is passed as the clicked one, and performItemClick calls the list's
        // item listener.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 0);
        idle();
    }

    static ListView listIn(android.view.View view) {
        // Searches depth-first and returns null when no ListView is found.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView found = listIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device sends a line; waits (2 s at most) until the meter has it, then lets 100 ms of clock pass. */
    static void send(OutputStream feeder, String line) throws Exception {
        // The newline lets readLine on the meter side return the line.
        feeder.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper stays idle until the reading thread posts. A line that parses to null
        // posts nothing, so the wait runs its full length.
        for (int i = 0; i < 400 && looper.isIdle(); i++) {
            Thread.sleep(5);
        }
        // Runs the post and advances the clock by 100 ms.
        looper.idleFor(Duration.ofMillis(100));
    }

    /** The canvas of the meter's mirror bitmap, which records each mirrored frame's drawing. */
    static ShadowLegacyCanvas mirror(samMain main) throws Exception {
        // Uses reflection because both fields are private; renaming either field breaks this.
        Field drawer = samMain.class.getDeclaredField("drawer");
        Field canvas = CanvasDrawer.class.getDeclaredField("bufferCanvas");
        drawer.setAccessible(true);
        canvas.setAccessible(true);
        return Shadow.extract(canvas.get(drawer.get(main)));
    }

    static void idle() {
        // Runs what is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
