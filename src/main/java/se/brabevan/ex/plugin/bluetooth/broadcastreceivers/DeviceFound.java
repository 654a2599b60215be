/*
 * Stores each named classic device that passes the bridge's unit filter as a UBloxDevice in the
 * shared store, then announces it to Unity.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.BluetoothDeviceStore;
import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/**
 * Stores the classic devices that the system's discovery finds, so that they connect through the
 * classic service.
 */
public class DeviceFound extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_FOUND);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String name = device.getName();
        // Unnamed devices are skipped. A second find of the same address replaces the stored entry
        // and is announced again.
        if (name != null && UnityBluetoothBridge.unitFilter(name)) {
            // SetIsBleDevice is never called, so the flag stays false and marks the device as
            // classic.
            BluetoothDeviceStore.addDevice(new UBloxDevice(device));
            UnityBluetoothBridge.RXCallback("found bt:" + name + ";");
        }
    }
}
