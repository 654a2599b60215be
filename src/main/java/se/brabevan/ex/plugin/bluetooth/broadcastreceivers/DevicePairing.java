/*
 * Logs pairing requests with the device in bt: form; the request is neither answered nor cancelled
 * here.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

public class DevicePairing extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UnityBluetoothBridge.debugLog("pairing request " + bt(intent));
    }
}
