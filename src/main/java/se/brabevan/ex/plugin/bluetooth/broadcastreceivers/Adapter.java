/*
 * Reports only the final on and off adapter states to Unity as plain messages; transitional states
 * such as turning on send nothing.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Tells Unity when the adapter is turned on or off.
 */
public class Adapter extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as ERROR, which matches neither branch, so nothing is sent.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            UnityBluetoothBridge.RXCallback("Bluetooth enabled");
        } else if (state == BluetoothAdapter.STATE_OFF) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
        }
    }
}
