package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A receiver that names the broadcasts it is registered for.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver {
    public abstract IntentFilter getIntentFilter();

    // The broadcast's device as the messages to Unity name it: "bt:ADDRESS;NAME;"
    static String bt(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        return "bt:" + device.getAddress() + ";" + device.getName() + ";";
    }
}
