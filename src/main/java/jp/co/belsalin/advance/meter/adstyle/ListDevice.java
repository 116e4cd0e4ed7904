/*
 * Device-selection screen that builds a full-width list in code and fills it once in onCreate from
 * the adapter's bonded devices. The tapped row's address goes back to the caller through the
 * activity result. Discovery is cancelled when a row is chosen and again when the activity is
 * destroyed.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists bonded Bluetooth devices whose name contains "Defi"; a tap returns the address under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK, and backing out leaves RESULT_CANCELED.
 */
public class ListDevice extends Activity implements AdapterView.OnItemClickListener {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> deviceAdapter;

    private static void fillWidth(View v) {
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(RESULT_CANCELED);
        LinearLayout lview = new LinearLayout(this);
        lview.setOrientation(LinearLayout.VERTICAL);
        setContentView(lview);
        // Each row uses the rowdata layout, which onItemClick casts back to a TextView to read its
        // text.
        this.deviceAdapter = new ArrayAdapter<>(this, R.layout.rowdata);
        ListView lv = new ListView(this);
        fillWidth(lv);
        lv.setAdapter(this.deviceAdapter);
        lview.addView(lv);
        lv.setOnItemClickListener(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> allDevices = this.bluetoothAdapter.getBondedDevices();
        // Only bonded devices are listed, with no discovery; a device with a null name is skipped,
        // and each row is the name, the platform line separator, then the address.
        if (allDevices.size() > 0) {
            for (BluetoothDevice device : allDevices) {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.indexOf("Defi") != -1) {
                    this.deviceAdapter.add(deviceName + System.getProperty("line.separator") + device.getAddress());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.bluetoothAdapter.cancelDiscovery();
        String info = ((TextView) view).getText().toString();
        // The MAC address is the last 17 characters of the row text
        String address = info.substring(info.length() - 17);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        // The caller receives RESULT_OK with the address extra, replacing the cancel result set in
        // onCreate.
        setResult(RESULT_OK, intent);
        finish();
    }
}
