package se.brabevan.ex.plugin.bluetooth.interfaces;

public interface BluetoothDeviceRepresentation {
    String getName();

    String getAddress();

    // true for a BLE sensor, false for a classic device
    boolean GetIsBleDevice();
}
