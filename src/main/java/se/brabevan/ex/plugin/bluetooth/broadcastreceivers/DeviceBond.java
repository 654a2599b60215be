/*
 * Logs each bond state change through the bridge's debug log: the new state as its raw number,
 * then the device in bt: form.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

public class DeviceBond extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to ERROR and is logged as that number.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        UnityBluetoothBridge.debugLog("bond state " + state + " " + bt(intent));
    }
}
