package se.brabevan.ex.plugin.bluetooth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * The devices found by discovery, one per address, in the order they were first found.
 */
public final class BluetoothDeviceStore {
    private static final Map<String, BluetoothDeviceRepresentation> devices = new LinkedHashMap<>();

    public static synchronized void Clear() {
        devices.clear();
    }

    public static synchronized void addDevice(BluetoothDeviceRepresentation device) {
        devices.put(device.getAddress(), device);
    }

    public static synchronized ListIterator<BluetoothDeviceRepresentation> getAllDevices() {
        return new ArrayList<>(devices.values()).listIterator();
    }

    // null when no device with this address has been found
    public static synchronized BluetoothDeviceRepresentation getDeviceByAddress(String address) {
        return devices.get(address);
    }
}
