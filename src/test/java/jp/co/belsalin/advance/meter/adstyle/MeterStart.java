/*
 * Prints rather than asserts. It shows the menu before and after pairing, one line of meter state
 * per reading, and then the final state and the saved runs. Every file line, header or blank
 * included, is sent as it is, and lines that do not parse leave the printed values unchanged.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.bluetooth.BluetoothDevice;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, its host here. A stand-in device named with "Defi" is
 * bonded, samMain is launched and connected through menu Connect and ListDevice, the time attack is
 * started from the menu, and each line of a readings file (-Dreadings=path, default
 * src/test/resources/readings.csv) is sent through the socket, one line per 100 ms of clock.
 * Run: mvn -B test -Dtest=MeterStart
 */
@RunWith(RobolectricTestRunner.class)
public class MeterStart {

    @Test
    public void run() throws Exception {
        BluetoothDevice device = MeterRig.bondDevice("Defi Link Unit");
        samMain main = MeterRig.startMeter();
        System.out.println("menu before pairing: " + menuState(main));
        OutputStream feeder = MeterRig.connect(main, device);
        System.out.println("menu after pairing:  " + menuState(main));
        // Started before any reading, so the first reading at speed 0 arms the run and a later one
        // past the target finishes it.
        MeterRig.tapMenu(main, R.id.menu_start_time_attack);
        ShareData shareData = (ShareData) main.getApplication();
        // The default path is relative, so the run needs the project directory as its working
        // directory.
        String readings = System.getProperty("readings", "src/test/resources/readings.csv");
        for (String line : Files.readAllLines(Paths.get(readings))) {
            MeterRig.send(feeder, line);
            // send has already idled the looper, so these fields reflect this line.
            System.out.printf("%-36s -> rpm %5d  speed %3d  throttle AD %3d  time attack state %d%n",
                    line, main.rpm, main.speed, shareData.throttleValue, main.getTimeAttackState());
        }
        System.out.println("menu now:            " + menuState(main));
        System.out.println("time attack state " + main.getTimeAttackState() + ", time "
                + (main.lastTime < 0 ? "none" : samMain.formatTime(main.lastTime)));
        // list gives null when the directory is missing, and that is printed as null.
        System.out.println("saved runs: " + Arrays.toString(new File(new StoragePaths().getLogDir()).list()));
    }

    private static String menuState(samMain main) {
        StringBuilder state = new StringBuilder();
        Menu menu = MeterRig.menu(main);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                state.append('[').append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append("] ");
            }
        }
        return state.toString().trim();
    }
}
