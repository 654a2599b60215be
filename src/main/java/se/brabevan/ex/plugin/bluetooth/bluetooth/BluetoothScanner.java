/*
 * Runs a BLE scan through the adapter's LE scanner and wraps each result's device as a
 * BluetoothDevice peripheral. scan empties the found map, builds the filters, announces SCANNING
 * and starts; single and batch results both go through found. found reports each new address to
 * the delegate once per scan, and every state change is reported too. The delegate is optional;
 * without one, results are still collected.
 */
package se.brabevan.ex.plugin.bluetooth.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans with the adapter's BLE scanner. Each peripheral is kept once per address until the next
 * scan starts, so that it can still be connected after the scan is stopped.
 */
public class BluetoothScanner implements BluetoothCentral {
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> foundPeripherals = new LinkedHashMap<>();
    private Delegate delegate;
    private State state = State.IDLE;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                found(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            setState(State.IDLE);
        }
    };

    public BluetoothScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public State getState() {
        return state;
    }

    // No service UUIDs: no filters (null), so every advertising peripheral is reported.
    @Override
    public void scan(List<UUID> serviceUuids) {
        foundPeripherals.clear();
        // An empty list gives null filters, so every advertiser is reported. Two UUIDs give two
        // filters, and Android passes a result that matches any one of them.
        List<ScanFilter> filters = serviceUuids.isEmpty() ? null : new ArrayList<>();
        for (UUID uuid : serviceUuids)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        // SCANNING is set and announced before startScan is called.
        setState(State.SCANNING);
        adapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    public void stop() {
        // A stop while idle does nothing and sends no state event.
        if (state != State.SCANNING)
            return;
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
        setState(State.IDLE);
    }

    @Override
    public List<BluetoothPeripheral> getFoundPeripherals() {
        // A copy in first-found order, so callers cannot change the map.
        return new ArrayList<>(foundPeripherals.values());
    }

    private void found(ScanResult result) {
        String address = result.getDevice().getAddress();
        // Repeated advertisements from one address are dropped here, so the first peripheral
        // object for an address is the one kept and reported.
        if (foundPeripherals.containsKey(address))
            return;
        BluetoothPeripheral peripheral = new BluetoothDevice(result.getDevice());
        foundPeripherals.put(address, peripheral);
        if (delegate != null)
            delegate.centralFoundPeripheral(this, peripheral);
    }

    private void setState(State state) {
        this.state = state;
        if (delegate != null)
            delegate.centralChangedState(this);
    }
}
