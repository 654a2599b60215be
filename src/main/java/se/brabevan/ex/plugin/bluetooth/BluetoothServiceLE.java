/*
 * Drives up to two Bluetooth LE connections for a Unity host: it scans for peripherals, registers
 * those that pass the name filter in BluetoothDeviceStore, connects a chosen one into a numbered
 * slot, writes commands to it and assembles its replies. Each slot is a SensorConnection whose
 * GattUpdateReceiver turns GATT events into slot state and RXCallback messages. initBluetooth must
 * run first, since it builds the slots and the scanner that the other methods use. Slots are
 * indexed from 0 here, while the bridge passes Unity's 1-based socket minus one.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothCentral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothDevice;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothPeripheral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothScanner;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.utils.ConnectionState;
import se.brabevan.ex.plugin.bluetooth.utils.GattAttributes;
import se.brabevan.ex.plugin.bluetooth.utils.PacketChunker;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

final class BluetoothServiceLE implements IBluetoothService, BluetoothCentral.Delegate {

    private final static String LOG_TAG = "BluetoothService";
    /**
     * Fixes the number of slots: indexes 0 and 1, which Unity sees as sockets 1 and 2.
     */
    private static final int maxConnections = 2;
    private SensorConnection[] SensorConnections = new SensorConnection[maxConnections];
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothScanner scanner;
    /**
     * Taken once, when this object is built, from the activity Unity is running in; every
     * SensorConnection is initialised with it.
     */
    private Context context = UnityPlayer.currentActivity;

    @Override
    public void initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a null adapter or a disabled radio the error goes to Unity and the method returns
        // before any slot or the scanner is set up.
        if (mBluetoothAdapter == null) {

            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {

            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }
        if (SensorConnections == null) {
            SensorConnections = new SensorConnection[maxConnections];
        }
        // Re-running replaces every slot; an existing slot's LE service is closed first so the old
        // connection's events stop reaching Unity.
        for (int i = 0; i < SensorConnections.length; i++) {
            if (SensorConnections[i] != null)
                SensorConnections[i].mBluetoothLeService.close();
            SensorConnections[i] = new SensorConnection(context, i);
        }
        // The scanner reports found peripherals back to centralFoundPeripheral through this
        // delegate.
        scanner = new BluetoothScanner(mBluetoothAdapter);
        scanner.setDelegate(this);
        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    @Override
    public void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral) {
        // A peripheral is kept only if it has a name, passes the unit filter (any filter pattern
        // found in the name, or no filters at all) and its name does not contain FL-Ex.
        if (peripheral.name() != null && UnityBluetoothBridge.unitFilter(peripheral.name()) && !peripheral.name().contains("FL-Ex")) {
            UBloxDevice toRegister = ((BluetoothDevice) peripheral).toUbloxDevice();
            // Marking it as BLE makes the bridge route connect and disconnect for this address to
            // this service rather than the classic one.
            toRegister.SetIsBleDevice(true);
            BluetoothDeviceStore.addDevice(toRegister);
            UnityBluetoothBridge.RXCallback("found bt:" + peripheral.name() + ";");
        }
    }

    //region Not Implemented

    @Override
    public boolean createBond(String address) {
        return true;
    }

    @Override
    public String returnBondedDevices() {
        return "";
    }

    //endregion Not Implemented

    @Override
    public void centralChangedState(BluetoothCentral central) { }

    @Override
    public boolean startDiscovery() {
        // A scan already running is left alone and reported as false. An empty UUID list is
        // passed, so no service filter is given to the scanner.
        if (scanner.getState() == BluetoothCentral.State.SCANNING)
            return false;
        scanner.scan(new ArrayList<UUID>());
        UnityBluetoothBridge.RXCallback("discovery started");
        return true;
    }

    @Override
    public boolean cancelDiscovery() {
        if (scanner.getState() == BluetoothCentral.State.SCANNING) {
            scanner.stop();
            UnityBluetoothBridge.RXCallback("discovery finished");
            return true;
        }
        return false;
    }

    @Override
    public boolean isDiscovering() {
        return (scanner.getState() == BluetoothCentral.State.SCANNING);
    }

    @Override
    public boolean checkIfConnected(String address) {
        // The first slot whose device has the given address decides the result.
        for (SensorConnection c : SensorConnections) {
            if (c != null && c.mDevice != null && c.mDevice.getAddress().equals(address)) {
                // The state is CONNECTED only after onGattConnected; right after connectDevice it
                // is CONNECTING.
                return c.mConnectionState == ConnectionState.CONNECTED;
            }
        }
        return false;
    }

    @Override
    public boolean connectDevice(String address, int socket) {
        // Scanning is stopped before connecting, and the address is looked up in the peripherals
        // that scan found.
        scanner.stop();
        // Returns false only for an out-of-range slot; when no found peripheral matches, nothing
        // changes and it still returns true.
        if (socket < 0 || socket >= SensorConnections.length) {
            return false;
        }

        for (int j = 0; j < scanner.getFoundPeripherals().size(); ++j) {
            UBloxDevice device = ((BluetoothDevice) scanner.getFoundPeripherals().get(j)).toUbloxDevice();

            String bleAddress = device.getAddress();
            // Substring match: a partial address selects the first found peripheral whose address
            // contains it.
            if (!bleAddress.contains(address)) {
                continue;
            }

            // The slot is replaced, so the connection gets a new service and receiver and any old
            // characteristic is gone. The old connection is closed first, so its events stop.
            SensorConnections[socket].mBluetoothLeService.close();
            SensorConnections[socket] = new SensorConnection(context, socket);
            SensorConnections[socket].mBluetoothLeService.socket = socket;
            SensorConnections[socket].mDevice = ((BluetoothDevice) scanner.getFoundPeripherals().get(j)).toUbloxDevice();

            SensorConnections[socket].mBluetoothLeService.connect(SensorConnections[socket].mDevice);
            // CONNECTED is set later by the receiver's onGattConnected, which is what sendCommand
            // and checkIfConnected wait for.
            SensorConnections[socket].mConnectionState = ConnectionState.CONNECTING;
            break;
        }

        return true;
    }

    @Override
    public boolean disconnectDevice(String address, int socket) {
        scanner.stop();
        // Slot state and the device are cleared later, in onGattDisconnected.
        SensorConnections[socket].mBluetoothLeService.disconnect();
        return true;
    }

    @Override
    public boolean sendCommand(String data, int socket) {
        if (SensorConnections[socket] == null)
            return false;
        // Writes go only to a slot whose GATT connection is up; until onGattConnected this answers
        // false.
        if (SensorConnections[socket].mConnectionState != ConnectionState.CONNECTED)
            return false;

        // getBytes uses the platform default charset. The bytes are cut by PacketChunker.chunkify
        // with size 20 and each piece is written in order to the FIFO characteristic stored by
        // setCharacteristicFifo.
        byte[] bytes = data.getBytes();
        List<byte[]> splittedBytes = PacketChunker.chunkify(bytes, 20);
        for (byte[] b : splittedBytes)
            SensorConnections[socket].mBluetoothLeService.writeCharacteristic(SensorConnections[socket].characteristic, b);
        return true;
    }

    private void setCharacteristicFifo(BluetoothGattCharacteristic characteristic, int socket) {
        Log.d(LOG_TAG, "setCharacteristicFifo, setting blue led, socket " + socket);
        try {
            // Whether the slot held none or a different one, it ends up holding the given
            // characteristic; notifications are then turned on so replies arrive through
            // onDataAvailable.
            if (SensorConnections[socket].characteristic == null) {
                SensorConnections[socket].characteristic = characteristic;
            } else {
                if (!SensorConnections[socket].characteristic.equals(characteristic)) {
                    SensorConnections[socket].characteristic = characteristic;
                }
            }
            SensorConnections[socket].mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed setCharacteristicFifo socket " + socket);
            e.printStackTrace();
        }
    }

    /**
     * One slot's state: the LE service, the connected device, the FIFO characteristic and the
     * receiver bound to the slot index.
     */
    private class SensorConnection {
        private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
        private BluetoothLeService mBluetoothLeService = new BluetoothLeService();
        private BluetoothDeviceRepresentation mDevice;
        public BluetoothGattCharacteristic characteristic;
        private GattUpdateReceiver mGattUpdateReceiver;

        // Sets up the LE service for one socket and registers its GATT event receiver.
        private SensorConnection(Context context, int socket) {
            mGattUpdateReceiver = new GattUpdateReceiver(socket);

            // If the service cannot be initialised the receiver is not registered, so this slot
            // gets no GATT events.
            if (!mBluetoothLeService.initialize(context, mBluetoothAdapter)) {

                UnityBluetoothBridge.RXCallback("Error: Could not initialize bluetooth service.");
            } else {
                mBluetoothLeService.register(mGattUpdateReceiver);
            }
        }
    }

    /**
     * Holds only the slot index and reads SensorConnections[socket] on every event, so it acts on
     * whatever connection occupies that slot at that moment.
     */
    private class GattUpdateReceiver implements BluetoothLeService.Receiver {
        private int socket;
        private String incomingMessage = "";

        public GattUpdateReceiver(int socket) {
            this.socket = socket;
        }

        @Override
        public void onPhyAvailable(boolean available) {
            // Don't care
        }

        @Override
        public void onRssiUpdate(int rssi) {
            // Don't care
        }

        @Override
        public void onMtuUpdate(int mtu, int status) {
            // Don't care
        }

        @Override
        public void onDescriptorWrite() {
            // The slot index is reported 1-based, matching the socket numbers Unity uses.
            UnityBluetoothBridge.RXCallback("connected socket " + (socket + 1) + " gatt");
        }

        @Override
        public void onDataAvailable(UUID characteristicUuid, int status, byte[] data) {
            String received = new String(data);
            // Replies are framed as << ... >>. A chunk holding << starts a new message; chunks are
            // appended until >> appears, and only a message beginning with <<0 is sent to Unity.
            // Example: <<0ab then c>> gives <<0abc>>. A finished message not starting with <<0
            // stays buffered until the next <<.
            if (received.contains("<<"))
                incomingMessage = "";
            incomingMessage += received;
            if (incomingMessage.contains(">>")) {
                if (incomingMessage.startsWith("<<0")) {
                    UnityBluetoothBridge.RXCallback(incomingMessage);
                    incomingMessage = "";
                }
            }
        }

        @Override
        public void onServicesDiscovered() {

            for (BluetoothGattService gattService : SensorConnections[socket].mBluetoothLeService.getSupportedGattServices()) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    String uuid = gattCharacteristic.getUuid().toString();

                    // Only the FIFO characteristic is used; it becomes the slot's write target and
                    // notification source.
                    if (uuid.equals(GattAttributes.UUID_CHARACTERISTIC_FIFO)) {
                        setCharacteristicFifo(gattCharacteristic, socket);
                    } else if (uuid.equals(GattAttributes.UUID_CHARACTERISTIC_CREDITS)) {
                        // The credits characteristic is ignored
                    }
                }
            }
        }

        @Override
        public void onGattDisconnected() {
            // The service is closed and the slot marked disconnected, but the SensorConnection
            // stays in the slot for the next connectDevice; the device is read for the message
            // before it is cleared.
            SensorConnections[socket].mBluetoothLeService.close();
            SensorConnections[socket].mConnectionState = ConnectionState.DISCONNECTED;
            UnityBluetoothBridge.RXCallback("disconnected bt:" + SensorConnections[socket].mDevice.getAddress() + ";" + SensorConnections[socket].mDevice.getName() + ";");
            SensorConnections[socket].mDevice = null;
        }

        @Override
        public void onGattConnected() {
            SensorConnections[socket].mConnectionState = ConnectionState.CONNECTED;
        }
    }
}
