/*
 * Tests the bridge through its static Unity-facing calls, with Robolectric's emulated adapter and
 * GATT in place of hardware. Each test starts from a fresh singleton, a new activity, an enabled
 * adapter, debug on, an empty unit filter and the receive callback set; the log is then cleared.
 * The helpers advertise devices, send broadcasts and drain the main looper, connect a sensor up to
 * notifications, and feed notifications into the GATT callback. unity() reads back what Unity
 * would receive from the log lines tagged "Unity".
 */
package se.brabevan.ex.plugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import se.brabevan.ex.plugin.bluetooth.utils.GattAttributes;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/** Calls the bridge as Unity does and reads what reaches Unity from the player stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest {
    private static final String SENSOR = "00:11:22:33:44:55";
    /**
     * The game object and function given to GetInstance and A_SetupRxCallback in setUp.
     */
    private static final String PREFIX = "BluetoothReceiver.OnMessage: ";

    private ActivityController<Activity> controller;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The static singleton is cleared by reflection so that each GetInstance attaches afresh
        // and no state carries over from an earlier test.
        Field instance = UnityBluetoothBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UnityBluetoothBridge.A_ComDebugOn(true);
        // An empty filter lets every named device through, which the classic and connect tests
        // rely on.
        UnityBluetoothBridge.A_SetUnitFilter("");
        UnityBluetoothBridge.GetInstance("BluetoothReceiver", 0);
        // Lets the attach work queued by GetInstance run before the callback is set.
        idle();
        UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
        // Clearing here keeps the state messages from setUp out of each test's unity() list.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Destroying the activity removes the bridge's receivers, as the attach test checks.
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only this game object's OnMessage lines, with the prefix stripped, in the order they
     * were logged.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith(PREFIX))
                messages.add(item.msg.substring(PREFIX.length()));
        return messages;
    }

    private BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The scanner shadow holds this result until the next scan starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    private void broadcast(Intent intent) {
        controller.get().sendBroadcast(intent);
        // Idling runs the receivers before the caller asserts.
        idle();
    }

    /** Finds and connects the sensor on socket 1, with the FIFO characteristic notifying. */
    private BluetoothGatt connectSensor() {
        BluetoothDevice device = advertise(SENSOR, "AB-1");
        UnityBluetoothBridge.A_startDiscovery();
        idle();
        // Succeeds because the scan has stored the sensor.
        assertTrue(UnityBluetoothBridge.A_connectDevice(SENSOR, 1));
        // The GATT that A_connectDevice just opened on the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // FIFO is writable and notifying, and it carries the configuration descriptor, because
        // notification setup writes that descriptor.
        BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.UUID_CHARACTERISTIC_FIFO),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        fifo.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fifo);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection starts the chain of discovery, notification setup and
        // descriptor write that ends in "connected socket 1 gatt".
        shadowOf(gatt).notifyConnection(SENSOR);
        return gatt;
    }

    private static void notify(BluetoothGatt gatt, String text) {
        // The first characteristic of the first service is the FIFO built in connectSensor;
        // calling the callback directly acts as one notification.
        BluetoothGattCharacteristic fifo = gatt.getServices().get(0).getCharacteristics().get(0);
        fifo.setValue(text.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fifo);
    }

    /**
     * GetInstance was already called in setUp; calling it again with 1 still leaves one fragment
     * and one ACTION_FOUND receiver, and the device stored beforehand is gone.
     */
    @Test
    public void attachAddsTheFragmentOnceAndItsReceiversLiveWithIt() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        BluetoothDeviceStore.addDevice(new UBloxDevice(adapter.getRemoteDevice(SENSOR)));
        UnityBluetoothBridge.GetInstance("BluetoothReceiver", 1);
        idle();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag(UnityBluetoothBridge.TAG));
        assertEquals(1, shadowOf(controller.get().getApplication()).getReceiversForIntent(found).size());
        assertFalse(BluetoothDeviceStore.getAllDevices().hasNext());
        controller.destroy();
        assertEquals(0, shadowOf(controller.get().getApplication()).getReceiversForIntent(found).size());
        // A new controller, so that tearDown has a live activity to destroy.
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void setupReportsTheAdapterStateToUnity() {
        UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
        shadowOf(adapter).setEnabled(false);
        UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
        // Each A_SetupRxCallback reports the current adapter state twice, so two calls give two
        // enabled and then two not-enabled messages.
        assertEquals(List.of("Bluetooth enabled", "Bluetooth enabled", "Error: Bluetooth not enabled", "Error: Bluetooth not enabled"), unity());
    }

    @Test
    public void unitFilterKeepsPatternsBeforeABadOneAndWarns() {
        // "^AB;CD" splits on ';'. Patterns are searched within the name rather than matched whole:
        // "xCDx" passes through CD, while "xAB" fails both.
        UnityBluetoothBridge.A_SetUnitFilter("^AB;CD");
        assertArrayEquals(new String[]{"^AB", "CD"}, UnityBluetoothBridge.A_GetUnitFilter());
        assertTrue(UnityBluetoothBridge.unitFilter("xCDx"));
        assertFalse(UnityBluetoothBridge.unitFilter("xAB"));
        // The unclosed "(" makes its pattern fail with a warning. "^AB" before it is kept, and
        // "CD" after it is dropped.
        UnityBluetoothBridge.A_SetUnitFilter("^AB;(;CD");
        assertTrue(unity().get(unity().size() - 1).startsWith("WARN:Unclosed group"));
        assertArrayEquals(new String[]{"^AB"}, UnityBluetoothBridge.A_GetUnitFilter());
    }

    @Test
    public void logMessagesReachUnityWhetherOrNotDebugIsOn() {
        // With debug off, all three levels still reach Unity with their prefixes, but no debug
        // line goes to the log under the bridge's tag.
        UnityBluetoothBridge.A_ComDebugOn(false);
        UnityBluetoothBridge.debugLog("d");
        UnityBluetoothBridge.warnLog("w");
        UnityBluetoothBridge.errorLog("e");
        assertEquals(List.of("DEBUG:d", "WARN:w", "ERROR:e"), unity());
        assertTrue(ShadowLog.getLogsForTag(UnityBluetoothBridge.TAG).stream().noneMatch(l -> l.msg.endsWith(" d")));
        UnityBluetoothBridge.A_ComDebugOn(true);
        UnityBluetoothBridge.debugLog("d");
        // With debug on, the debug line goes to the log at DEBUG priority, prefixed with the game
        // object name.
        assertTrue(ShadowLog.getLogsForTag(UnityBluetoothBridge.TAG).stream().anyMatch(l -> l.type == Log.DEBUG && l.msg.equals("BluetoothReceiver d")));
    }

    @Test
    public void bleDiscoveryStoresNamedSensorsThatPassTheFilter() {
        // Four advertisers, one of them unnamed. Under the filter set below, the assertions expect
        // only AB-1 among the found devices.
        advertise(SENSOR, "AB-1");
        advertise("00:11:22:33:44:56", "FL-Ex 2");
        advertise("00:11:22:33:44:57", "XY-3");
        advertise("00:11:22:33:44:58", null);
        UnityBluetoothBridge.A_SetUnitFilter("^AB;FL");
        assertTrue(UnityBluetoothBridge.A_startDiscovery());
        idle();
        // A second BLE discovery is refused while a scan is running, and is accepted again once
        // discovery is cancelled.
        assertFalse(UnityBluetoothBridge.A_startBleDiscovery());
        assertTrue(unity().contains("found bt:AB-1;"));
        assertTrue(unity().contains("discovery started"));
        assertArrayEquals(new String[]{"AB-1;" + SENSOR}, UnityBluetoothBridge.A_getFoundDevices());
        UnityBluetoothBridge.A_cancelDiscovery();
        assertEquals("discovery finished", unity().get(unity().size() - 1));
        assertTrue(UnityBluetoothBridge.A_startBleDiscovery());
    }

    @Test
    public void classicDeviceFoundBySystemDiscoveryConnectsOverRfcomm() {
        // AsyncTask background work runs inline, so the RFCOMM connect happens at once and idle
        // then posts its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BluetoothDevice device = adapter.getRemoteDevice("00:AA:BB:CC:DD:EE");
        shadowOf(device).setName("CD-9");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(unity().contains("found bt:CD-9;"));
        // A device found through the system broadcast is stored as classic.
        assertFalse(BluetoothDeviceStore.getDeviceByAddress("00:AA:BB:CC:DD:EE").GetIsBleDevice());
        assertTrue(UnityBluetoothBridge.A_connectDevice("00:AA:BB:CC:DD:EE", 2));
        idle();
        assertEquals("connected socket 2", unity().get(unity().size() - 1));
        assertTrue(UnityBluetoothBridge.bluetoothService.sendCommand("x", 1));
        assertFalse(UnityBluetoothBridge.bluetoothService.sendCommand("x", 0));
        assertTrue(UnityBluetoothBridge.A_disconnectDevice("00:AA:BB:CC:DD:EE", 2));
    }

    @Test
    public void bondedDevicesAndBonding() {
        // "BT NPR" is the answer when there are no bonded devices; with one, it is
        // "ADDRESS;NAME;".
        assertEquals("BT NPR", UnityBluetoothBridge.A_getBondedDevices());
        BluetoothDevice device = adapter.getRemoteDevice(SENSOR);
        shadowOf(device).setName("AB-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals(SENSOR + ";AB-1;", UnityBluetoothBridge.A_getBondedDevices());
        // Lets the shadow's createBond succeed, after which the device reads as bonded.
        shadowOf(device).setCreatedBond(true);
        assertTrue(UnityBluetoothBridge.A_bondDevice(SENSOR));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void bleConnectReportsTheSocketOnceNotificationsAreOn() {
        // An address that no scan has found cannot be connected.
        assertFalse(UnityBluetoothBridge.A_connectDevice("00:11:22:33:44:99", 1));
        connectSensor();
        assertEquals("connected socket 1 gatt", unity().get(unity().size() - 1));
        assertTrue(UnityBluetoothBridge.A_checkIfConnected(SENSOR));
        assertFalse(UnityBluetoothBridge.A_checkIfConnected("00:11:22:33:44:99"));
    }

    @Test
    public void sendWritesTwentyBytePiecesOnlyWhenConnected() {
        // A send before any connection, or to a socket other than the sensor's, answers "Nack".
        assertEquals("Nack", UnityBluetoothBridge.A_sendCommand("x", 1));
        BluetoothGatt gatt = connectSensor();
        assertEquals("Nack", UnityBluetoothBridge.A_sendCommand("x", 2));
        // The 25 bytes go out as 20 and then 5, so the last write holds "KLMNO".
        assertEquals("Ack", UnityBluetoothBridge.A_sendCommand("0123456789abcdefghijKLMNO", 1));
        assertArrayEquals("KLMNO".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void notificationsAreJoinedIntoOneMessage() {
        BluetoothGatt gatt = connectSensor();
        int before = unity().size();
        // "<<0ab" followed by "c>>" arrives as one message, "<<0abc>>". Neither "<<1x>>" nor the
        // unfinished "<<0d" reaches Unity, and "<<0e>>" arrives by itself.
        notify(gatt, "<<0ab");
        notify(gatt, "c>>");
        notify(gatt, "<<1x>>");
        notify(gatt, "<<0d");
        notify(gatt, "<<0e>>");
        assertEquals(List.of("<<0abc>>", "<<0e>>"), unity().subList(before, unity().size()));
    }

    @Test
    public void disconnectReportsTheSensor() {
        connectSensor();
        // The disconnect names the sensor in bt: form, after which it no longer counts as
        // connected.
        assertTrue(UnityBluetoothBridge.A_disconnectDevice(SENSOR, 1));
        assertEquals("disconnected bt:" + SENSOR + ";AB-1;", unity().get(unity().size() - 1));
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(SENSOR));
    }

    @Test
    public void systemBroadcastsReachUnity() {
        BluetoothDevice device = adapter.getRemoteDevice(SENSOR);
        shadowOf(device).setName("AB-1");
        String bt = "bt:" + SENSOR + ";AB-1;";
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The turning-on state sends nothing, so only the off and on states show in the list.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // 12 is the value of BOND_BONDED. ACL connect, bond and pairing go to the debug log; only
        // the ACL disconnect arrives as a plain message.
        assertEquals(List.of("Error: Bluetooth not enabled", "Bluetooth enabled", "DEBUG:bond state 12 " + bt,
                "DEBUG:acl connected " + bt, "disconnected " + bt, "DEBUG:pairing request " + bt), unity());
    }

    @Test
    public void fixedAnswers() {
        // These calls give fixed answers whatever the adapter holds.
        assertEquals("NA", UnityBluetoothBridge.A_getInternalAddress());
        assertEquals("NA", UnityBluetoothBridge.A_getInternalName());
        assertFalse(UnityBluetoothBridge.A_unbondDevice(SENSOR));
        assertTrue(UnityBluetoothBridge.displayLocationSettingsRequest(controller.get()));
    }
}
