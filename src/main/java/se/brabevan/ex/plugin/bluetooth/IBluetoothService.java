package se.brabevan.ex.plugin.bluetooth;

/**
 * What the bridge asks of each of its services, the classic one and the BLE one.
 */
interface IBluetoothService {
    void initBluetooth();

    boolean startDiscovery();

    boolean cancelDiscovery();

    boolean isDiscovering();

    boolean createBond(String address);

    String returnBondedDevices();

    boolean checkIfConnected(String address);

    boolean connectDevice(String address, int socket);

    boolean disconnectDevice(String address, int socket);

    boolean sendCommand(String command, int socket);
}
