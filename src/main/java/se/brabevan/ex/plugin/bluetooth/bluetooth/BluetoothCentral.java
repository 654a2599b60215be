package se.brabevan.ex.plugin.bluetooth.bluetooth;

import java.util.List;
import java.util.UUID;

/**
 * The BLE central that scans for peripherals and tells its delegate what it finds.
 */
public interface BluetoothCentral {
    enum State {
        IDLE,
        SCANNING
    }

    interface Delegate {
        void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral);

        void centralChangedState(BluetoothCentral central);
    }

    void setDelegate(Delegate delegate);

    State getState();

    void scan(List<UUID> serviceUuids);

    void stop();

    List<BluetoothPeripheral> getFoundPeripherals();
}
