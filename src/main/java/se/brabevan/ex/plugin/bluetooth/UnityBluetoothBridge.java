/*
 * Serves as the static entry point Unity calls: the A_ methods set up callbacks and filters, run
 * discovery and route connect, disconnect and send requests to a classic or an LE service.
 * GetInstance must be called first; it creates the fragment, whose lifecycle registers the
 * broadcast receivers, and fresh service objects. A_SetupRxCallback then sets the Unity callback
 * and initialises both services, after which messages flow back through RXCallback. Socket numbers
 * arrive 1-based from Unity and are passed on minus one.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.Adapter;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceBond;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceConnect;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceFound;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DevicePairing;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.log.DefaultLogger;
import se.brabevan.ex.plugin.bluetooth.log.ILogger;
import se.brabevan.ex.plugin.bluetooth.utils.PluginCallback;
import se.brabevan.ex.plugin.bluetooth.utils.UnityCallback;

public class UnityBluetoothBridge extends Fragment  {
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private static UnityBluetoothBridge instance;
    public static IBluetoothService bluetoothService;
    public static IBluetoothService bluetoothServiceBLE;
    public static PluginCallback callback;

    public static ILogger logger;
    public static boolean debugOn = true;
    public static String TAG = "UnityBluetoothBridge";
    public static String unityObjectName = null;
    public static String unityMessageFunction = null;
    /**
     * Shared by every caller of unitFilter, including the LE scan; an empty list lets every name
     * pass.
     */
    private static List<Pattern> unitFilters = new ArrayList<>();
    private static FilteredBroadcastReceiver[] receivers;

    static {
        // The five receivers are created once per process, then registered and unregistered with
        // the host activity as the fragment is created and destroyed.
        receivers = new FilteredBroadcastReceiver[]{
                new Adapter(),
                new DeviceBond(),
                new DeviceConnect(),
                new DeviceFound(),
                new DevicePairing()
        };
    }

    static {
        logger = new DefaultLogger();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (FilteredBroadcastReceiver r : receivers) {
            getActivity().registerReceiver(r, r.getIntentFilter());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        for (FilteredBroadcastReceiver r : receivers) {
            getActivity().unregisterReceiver(r);
        }
    }

    public static void A_SetUnitFilter(String RegExpList) {
        unitFilters.clear();
        // Patterns are separated by semicolons, e.g. AB.*;XY gives two patterns. An invalid
        // pattern ends the loop with a warning, and the patterns before it are kept.
        try {
            for (String s : RegExpList.split(";")) {
                unitFilters.add(Pattern.compile(s));
                debugLog("Bluetooth Unit Filter " + s);
            }
        } catch (Exception ex) {
            warnLog(ex.getMessage());
        }
    }

    public static String[] A_GetUnitFilter() {
        String[] l = new String[unitFilters.size()];
        for (int i = 0; i < unitFilters.size(); i++) {
            l[i] = unitFilters.get(i).pattern();
            debugLog("Bluetooth Unit Filter " + l[i]);
        }
        return l;
    }

    /**
     * Passes when there are no filters; otherwise passes if any pattern is found anywhere in the
     * name, since find matches a substring.
     */
    public static boolean unitFilter(String s) {
        boolean match = false;
        if (unitFilters == null)
            return true;
        else if (unitFilters.size() == 0)
            return true;
        else {
            for (Pattern p : unitFilters) {
                if (p.matcher(s).find())
                    match = true;
            }
        }

        return match;
    }

    public static void debugLog(String message) {
        if (debugOn) {
            logger.debug(TAG, unityObjectName + " " + message);
        }
        // Sent to Unity even when debugOn is false; the flag only controls the local logger.
        RXCallback("DEBUG:" + message);
    }

    public static void warnLog(String message) {
        if (debugOn) {
            logger.warn(TAG, unityObjectName + " " + message);
        }
        RXCallback("WARN:" + message);
    }

    public static void errorLog(String message) {
        if (debugOn) {
            logger.error(TAG, unityObjectName + " " + message);
        }
        RXCallback("ERROR:" + message);
    }

    public static UnityBluetoothBridge GetInstance(String gameObject, int mode) {
        // mode is only logged; both services are created regardless.
        logger.debug(TAG, "GetInstance:" + gameObject + ", Mode: " + (mode == 0?"BLE":"Classic"));
        unityObjectName = gameObject;

        // Found devices from earlier calls are dropped.
        BluetoothDeviceStore.Clear();

        // The fragment is created and added once; later calls reuse it, but the services below are
        // replaced each time, discarding their slots and scanner.
        if (instance == null) {
            instance = new UnityBluetoothBridge();
            logger.debug(TAG, UnityPlayer.currentActivity.getLocalClassName());
            UnityPlayer.UnitySendMessage("MessageReceiver", "HandleMessage", "MADE EXAMPLEUNITYBRIDGE");
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
        }
        bluetoothService = new BluetoothService();
        bluetoothServiceBLE = new BluetoothServiceLE();
        return instance;
    }

    public static void RXCallback(String command) {
        // Messages are dropped until A_SetupRxCallback has set the callback.
        if (UnityBluetoothBridge.callback != null) {
            UnityBluetoothBridge.callback.call(command);
        }
    }

    public static void A_ComDebugOn(boolean enable) {
        debugOn = enable;
        if (enable) {
            logger.debug(TAG, "Debug output is enabled");
        }
    }

    public static void A_SetupRxCallback(String functionName) {
        // The callback uses the object name set by GetInstance, so the init messages sent by the
        // two services next already reach it.
        callback = new UnityCallback(unityObjectName, functionName);
        bluetoothService.initBluetooth();
        bluetoothServiceBLE.initBluetooth();
    }

    public static boolean A_startDiscovery() {
        // Discovery runs only on the LE service.
        return bluetoothServiceBLE.startDiscovery();
    }

    public static boolean A_startBleDiscovery() {
        return bluetoothServiceBLE.startDiscovery();
    }

    public static boolean A_cancelDiscovery() {
        // Both scans are stopped; only the classic service's result is returned.
        bluetoothServiceBLE.cancelDiscovery();
        return bluetoothService.cancelDiscovery();
    }

    public static String A_getInternalAddress() {
        return "NA";
    }

    public static String A_getInternalName() {
        return "NA";
    }

    private PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            // Returns null after logging when the package name is not found.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            logger.error(TAG, e.getMessage());
        }
        return packageInfo;
    }

    public static String A_getBondedDevices() {
        return bluetoothService.returnBondedDevices();
    }

    public static String[] A_getFoundDevices() {

        List<String> devices = new LinkedList<String>();

        ListIterator<BluetoothDeviceRepresentation> iterator = BluetoothDeviceStore.getAllDevices();
        while (iterator.hasNext()) {

            BluetoothDeviceRepresentation device = iterator.next();
            // Each entry is name;address, in the order the store iterates.
            devices.add(device.getName() + ";" + device.getAddress());

        }
        return devices.toArray(new String[]{});
    }

    public static boolean A_bondDevice(String address) {
        return bluetoothService.createBond(address);
    }

    public static boolean A_connectDevice(String address, int socket) {
        BluetoothDeviceRepresentation device = BluetoothDeviceStore.getDeviceByAddress(address);
        if (device == null)
            return false;
        IBluetoothService service = bluetoothService;
        // Devices flagged as BLE by the LE scan go to the LE service, all others to the classic
        // one. Socket 1 becomes index 0.
        if (device.GetIsBleDevice())
            service = bluetoothServiceBLE;
        return service.connectDevice(address, socket - 1);
    }

    public static boolean A_disconnectDevice(String address, int socket) {
        BluetoothDeviceRepresentation device = BluetoothDeviceStore.getDeviceByAddress(address);
        if (device == null)
            return false;
        IBluetoothService service = bluetoothService;
        if (device.GetIsBleDevice())
            service = bluetoothServiceBLE;
        return service.disconnectDevice(address, socket - 1);
    }

    public static boolean A_unbondDevice(String address) {
        return false;
    }

    public static boolean A_checkIfConnected(String address) {
        boolean ret = bluetoothService.checkIfConnected(address);
        // True if either service reports the address as connected.
        ret |= bluetoothServiceBLE.checkIfConnected(address);
        return ret;
    }

    public static String A_sendCommand(String command, int socket) {
        // Commands always go through the LE service; Nack covers an empty slot or one not yet
        // connected.
        if (bluetoothServiceBLE.sendCommand(command, socket - 1))
            return "Ack";
        else
            return "Nack";
    }

    public static boolean displayLocationSettingsRequest(Context context) {
        return true;
    }
}
