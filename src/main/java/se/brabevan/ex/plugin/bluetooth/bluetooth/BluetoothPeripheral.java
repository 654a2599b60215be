/*
 * A scanned peripheral, known here only by its advertised name.
 */
package se.brabevan.ex.plugin.bluetooth.bluetooth;

public interface BluetoothPeripheral {
    String name();
}
