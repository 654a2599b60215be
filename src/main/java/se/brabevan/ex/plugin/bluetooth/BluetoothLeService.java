/*
 * Keeps one BluetoothGatt for one device and turns Android's GATT callbacks into the smaller
 * Receiver events. The calls must come in order: initialize stores the context and adapter,
 * register sets the receiver, and only then does connect open the link. The callback uses receiver
 * without a null check, so it must be registered before connect. Service lookups, writes and
 * notification setup all go through the stored gatt, so they belong between a connect and a close.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * GATT client of one socket. It hands the GATT events of its connection to the registered
 * Receiver.
 */
final class BluetoothLeService {
    /**
     * The standard Bluetooth client characteristic configuration descriptor; writing it on the
     * peripheral switches its notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    interface Receiver {
        void onGattConnected();

        void onGattDisconnected();

        void onServicesDiscovered();

        /**
         * From this class the status is always GATT_SUCCESS, since only characteristic change
         * notifications feed it.
         */
        void onDataAvailable(UUID characteristicUuid, int status, byte[] data);

        void onDescriptorWrite();

        void onMtuUpdate(int mtu, int status);

        void onRssiUpdate(int rssi);

        void onPhyAvailable(boolean available);
    }

    /**
     * The number the caller uses to tell its links apart; nothing in this class reads it.
     */
    public int socket;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private Receiver receiver;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument and all other states are ignored. On connect the receiver hears
            // of it first, then service discovery starts, and its result comes back through
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                receiver.onGattConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                receiver.onGattDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so the receiver never gets onServicesDiscovered
            // for it.
            if (status == BluetoothGatt.GATT_SUCCESS)
                receiver.onServicesDiscovered();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            receiver.onDataAvailable(characteristic.getUuid(), BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is dropped, so the receiver cannot tell a failed descriptor write
            // from a good one.
            receiver.onDescriptorWrite();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            receiver.onMtuUpdate(mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            receiver.onRssiUpdate(rssi);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            receiver.onPhyAvailable(status == BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * The fields are stored even when one is null; the result only says whether both were given.
     */
    boolean initialize(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        return context != null && bluetoothAdapter != null;
    }

    void register(Receiver receiver) {
        this.receiver = receiver;
    }

    void connect(BluetoothDeviceRepresentation device) {
        // With autoConnect false, Android tries a direct connection now; every event of this link
        // arrives through gattCallback.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(device.getAddress()).connectGatt(context, false, gattCallback);
    }

    void disconnect() {
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    /**
     * Nulling the field after close turns later disconnect and close calls into no-ops.
     */
    void close() {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        bluetoothGatt = null;
    }

    List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt.getServices();
    }

    /**
     * The value is set on the characteristic first because writeCharacteristic sends whatever
     * value it holds; the write's result is not checked.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Also writes the client configuration descriptor, so that the sensor notifies and
     * onDescriptorWrite follows.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // This only routes notifications locally to gattCallback; the peripheral starts sending
        // them after the descriptor write below, and the characteristic must carry that
        // descriptor.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }
}
