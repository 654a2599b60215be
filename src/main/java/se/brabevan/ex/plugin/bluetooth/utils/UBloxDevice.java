/*
 * Takes the name and address live from the wrapped Android device, and adds a BLE flag that starts
 * false and changes only through SetIsBleDevice.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import android.bluetooth.BluetoothDevice;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * A found device, BLE sensor or classic device, as the device store keeps it.
 */
public class UBloxDevice implements BluetoothDeviceRepresentation {
    private final BluetoothDevice device;
    /**
     * Defaults to false, which marks a classic device.
     */
    private boolean bleDevice;

    public UBloxDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String getName() {
        // Android returns null for a device whose name is not known.
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    public void SetIsBleDevice(boolean bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public boolean GetIsBleDevice() {
        return bleDevice;
    }
}
