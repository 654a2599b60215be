/*
 * Sets up an enabled emulated adapter with one advertising sensor, attaches the bridge, sets its
 * callback and unit filter, and prints the discovery results and bonded list. It then exercises
 * the share helper: its path, a battery level set to 80, and opening a report, printing the
 * chooser intent that results. Nothing is asserted, so the run fails only on an exception.
 */
package se.brabevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.plugin.share.Sharer;

/**
 * Does Unity's part: an activity as UnityPlayer.currentActivity, then the plug-in's calls as a
 * game makes them. Robolectric's shadows play the radio and one advertising sensor. Run it with
 * mvn test -Dtest=UnityHostExample; the messages to Unity are the log lines tagged "Unity".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, so the Unity-tagged lines appear in the run.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any bridge call, as the bridge test's setup also does.
        UnityPlayer.currentActivity = activity;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice sensor = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(sensor).setName("AB-1");
        // The LE scanner shadow delivers this queued result once a scan starts: RSSI -50, no scan
        // record, timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, null, -50, 0));

        UnityBluetoothBridge.GetInstance("BluetoothReceiver", 0);
        // Idling the main looper lets the attach work run before the callback is set, as the
        // bridge test does.
        shadowOf(Looper.getMainLooper()).idle();
        UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
        // The patterns are separated by semicolons; "AB-1" matches "^AB", so the sensor counts.
        UnityBluetoothBridge.A_SetUnitFilter("^AB;CD");
        System.out.println("A_startDiscovery: " + UnityBluetoothBridge.A_startDiscovery());
        // Draining the looper delivers the scan result before the found list is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("A_getFoundDevices: " + Arrays.toString(UnityBluetoothBridge.A_getFoundDevices()));
        System.out.println("A_getBondedDevices: " + UnityBluetoothBridge.A_getBondedDevices());

        // The public directory is pointed at external storage so that getPath has somewhere to
        // resolve to.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A capacity of 80 gives getBatteryLevel a known value.
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Sharer sharer = new Sharer(activity, "se.brabevan.fixturlaser.prealignment.fileprovider");
        System.out.println("getPath: " + sharer.getPath());
        System.out.println("getBatteryLevel: " + sharer.getBatteryLevel());
        // An empty report file is created so that ViewReport is handed a file that exists.
        File report = new File(sharer.getPath(), "report.pdf");
        report.getParentFile().mkdirs();
        new FileOutputStream(report).close();
        sharer.ViewReport(report.getPath());
        // The shadow records the intent ViewReport started; its title and wrapped intent are
        // printed.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("ViewReport opens: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + " "
                + chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
