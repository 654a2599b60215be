package se.brabevan.ex.plugin.bluetooth.bluetooth;

import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/**
 * A peripheral found by the scanner, made from the scan result's device.
 */
public class BluetoothDevice implements BluetoothPeripheral {
    private final android.bluetooth.BluetoothDevice device;

    public BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String name() {
        return device.getName();
    }

    public UBloxDevice toUbloxDevice() {
        return new UBloxDevice(device);
    }
}
