package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Set;

import se.brabevan.ex.plugin.bluetooth.tasks.ConnectTask;
import se.brabevan.ex.plugin.bluetooth.tasks.SendCommandTask;

/**
 * Represents a service for handling Bluetooth operations.
 */

final class BluetoothService implements IBluetoothService {

    /**
     * Bluetooth general adapter
     */
    private BluetoothAdapter bluetoothAdapter;

    // A store containing sockets for this plugin, keyed by socket id
    private SparseArray<BluetoothSocket> sockets = new SparseArray<>();

    /**
     * Initializes Bluetooth by setting up the Bluetooth adapter and checking if Bluetooth is enabled.
     */
    @Override
    public void initBluetooth() {

        if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) { // Check if Bluetooth is supported on this device
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) { // Check if Bluetooth is enabled
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }
        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    /**
     * @return true if discovery has been started
     */
    @Override
    public boolean startDiscovery() {
        // Any running discovery is stopped before a new one is requested.
        cancelDiscovery();
        return bluetoothAdapter.startDiscovery();
    }

    /**
     * @return true if discovery was ongoing and has been cancelled
     */
    @Override
    public boolean cancelDiscovery() {
        // Short-circuits so the adapter's cancel runs only while discovery is active.
        return isDiscovering() && bluetoothAdapter.cancelDiscovery();
    }

    /**
     * @return true if discovery is on going
     */
    @Override
    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    @Override
    public boolean createBond(String address) {
        return bluetoothAdapter.getRemoteDevice(address).createBond();
    }


    /**
     * @return returns the paired devices as a string representation
     */
    @Override
    public String returnBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // With no paired devices, the fixed marker "BT NPR" is returned instead of an empty
        // string.
        if(pairedDevices.isEmpty()){
            return "BT NPR";
        }else{
            StringBuilder deviceString = new StringBuilder();
            for (BluetoothDevice device: pairedDevices ) {
                // Each device adds "address;name;", so two devices give four fields, each ending
                // in ';'.
                deviceString.append(device.getAddress()).append(";").append(device.getName()).append(";");
            }
            return deviceString.toString();
        }
    }

    /**
     * Check if device is connected by mac address.
     * @return true if a stored socket for the device is connected
     */
    @Override
    public boolean checkIfConnected(String macAddress) {
        for (int i = 0; i < sockets.size(); i++) {
            BluetoothSocket socket = sockets.valueAt(i);
            // The first stored socket with a matching address decides the result, even if a later
            // one is connected.
            if(socket.getRemoteDevice().getAddress().equals(macAddress)) {
                return socket.isConnected();
            }
        }

        return false;
    }

    /**
     * Connects to the Bluetooth device.
     *
     * @param macAddress The MAC address of the Bluetooth device.
     * @param socketId The id under which the connected socket is stored
     * @return always true; the result is reported through the callback
     */
    @Override
    public boolean connectDevice(String macAddress, final int socketId) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // Any socket already stored under this id is closed first. Only the socket id is used, not
        // the MAC address.
        disconnectDevice(macAddress, socketId);
        new ConnectTask(device, new ConnectTask.OnConnectListener() {
            @Override
            public void onConnect(BluetoothSocket socket) {
                // This replaces any socket previously stored under the same id.
                sockets.put(socketId, socket);
                Log.d(UnityBluetoothBridge.TAG, "btconn classic device connected");
                // Ids are reported one-based, so socket id 0 is reported as "connected socket 1".
                UnityBluetoothBridge.RXCallback("connected socket " + (socketId + 1));
            }
        }, new ConnectTask.OnConnectionFailedListener() {
            @Override
            public void onFailed() {
                Log.d(UnityBluetoothBridge.TAG, "btconn classic device connection failed");
                UnityBluetoothBridge.RXCallback("connect socket failed " + (socketId + 1));
            }
        }).execute();
        return true;
    }

    @Override
    public boolean disconnectDevice(String macAddress, final int socketId) {
        BluetoothSocket socket = sockets.get(socketId);
        if (socket == null) {
            return false;
        }
        BluetoothDevice device = socket.getRemoteDevice();
        sockets.remove(socketId);
        try {
            // A socket that is not connected is closed too, but this returns false.
            if(socket.isConnected()) {
                socket.close();
                return true;
            }
            socket.close();
        } catch (IOException e) {
            Log.e(UnityBluetoothBridge.TAG, "Failed to disconnect device: " + device.getName(), e);
        }
        return false;
    }

    /**
     * Sends a command.
     *
     * @param command The command to send.
     */
    @Override
    public boolean sendCommand(String command, int index) {
        if (sockets.size() < 1) {
            return false;
        }

        // Keys are socket ids, so the index is looked up as it is.
        BluetoothSocket socket = sockets.get(index);

        if (socket != null && socket.isConnected()) {
            new SendCommandTask(socket, command).execute();
            return true;
        }

        return false;
    }
}
