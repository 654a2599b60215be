/*
 * Only the disconnect reaches Unity as a plain message; a new link goes to the debug log alone.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Reports ACL links coming up and going down.
 */
public class DeviceConnect extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        // Both actions share one filter, so a single receiver handles them.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than a disconnect is treated as a connect, which is safe only because
        // the filter admits just these two.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            UnityBluetoothBridge.RXCallback("disconnected " + bt(intent));
        } else {
            UnityBluetoothBridge.debugLog("acl connected " + bt(intent));
        }
    }
}
