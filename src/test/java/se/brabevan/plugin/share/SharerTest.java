/*
 * Robolectric tests that call one Sharer method each and check what it leaves behind: the intent
 * the activity started, the messages logged under the tag "Sharer", or the state of a shadowed
 * system service. setUp gives every test a fresh activity and Sharer. Before building them, it
 * empties FileProvider's root cache and points the public folders at external storage. The helpers
 * write empty files into Sharer's folders and build the content URIs the tests expect for them.
 * They also unwrap the chooser that Sharer started, so each test can compare actions, types, data,
 * extras and flags.
 */
package se.brabevan.plugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Makes Sharer as Unity does, with the activity and the manifest's FileProvider authority. */
@RunWith(RobolectricTestRunner.class)
public class SharerTest {
    /**
     * Every expected URI in uri() is built from this authority, so it must be the one Sharer is
     * given and the FileProvider answers to; otherwise every URI assertion fails.
     */
    private static final String AUTHORITY = "se.brabevan.fixturlaser.prealignment.fileprovider";

    /**
     * Both fields are rebuilt in setUp, so no test sees an activity or Sharer used by another.
     */
    private Activity activity;
    private Sharer sharer;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has another storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it must be made accessible before it can be read and
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Public folders now resolve under external storage, so getPath() gives storage +
        // "/Documents", as publicFolders checks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // setup() moves the activity through its start-up calls, so it can start activities and
        // take broadcasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created last, after the cache is cleared and the folders are redirected.
        sharer = new Sharer(activity, AUTHORITY);
    }

    /**
     * Creates an empty file and returns its path; write(sharer.getPath(), "report.pdf") gives
     * storage + "/Documents/report.pdf".
     */
    private String write(String folder, String name) throws IOException {
        File file = new File(folder, name);
        // The Documents or Download folder may not exist yet in a fresh storage folder, so its
        // parents are created first.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file.getPath();
    }

    private Uri uri(String relativePath) {
        return Uri.parse("content://" + AUTHORITY + "/external/" + relativePath);
    }

    /** The intent inside the chooser that the activity started, after checking the chooser's title. */
    private Intent chosen(String title) {
        // Each call takes the next started intent off the queue, so two shares in one test need
        // two calls, in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static List<String> logs() {
        // Keeps only the message text, in logging order, so tests can compare exact lists.
        return ShadowLog.getLogsForTag("Sharer").stream().map(l -> l.msg).toList();
    }

    @Test
    public void usbAttachAndDetachAreLogged() {
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The broadcasts reach the receiver only when the main looper runs; without idle() the log
        // list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Usb attached", "Usb detached"), logs());
    }

    @Test
    public void closeStatusBarGoesFullScreen() {
        sharer.CloseStatusBar();
        // Compares for equality, so any other visibility flag set alongside full screen fails the
        // test.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void viewReportOffersTheReportAsPdf() throws IOException {
        sharer.ViewReport(write(sharer.getPath(), "report.pdf"));
        Intent view = chosen("Open with");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri("Documents/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The flags must be exactly the read grant, with no other flag added.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void installApkHandsTheContentUriToTheInstaller() throws IOException {
        sharer.InstallApk(write(sharer.getDownloadsPath(), "app.apk"));
        // The installer intent is started directly, not through a chooser, so it is read without
        // chosen().
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(uri("Download/app.apk"), install.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void shareTextFileSendsTheStream() throws IOException {
        sharer.ShareTextFile(write(sharer.getPath(), "log.txt"));
        Intent send = chosen("Share via");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(uri("Documents/log.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mailReportAttachesTheFileFromDocuments() throws IOException {
        write(sharer.getPath(), "report.pdf");
        // Only the file name is passed, and the test expects it under the Documents folder, so the
        // file is written there first.
        sharer.MailReport("report.pdf");
        Intent send = chosen("Open with");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        // Attachments arrive as a list under EXTRA_STREAM, unlike the single URI sent by
        // ShareTextFile.
        assertEquals(List.of(uri("Documents/report.pdf")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharePictureByFileAndByUri() throws IOException {
        sharer.SharePicture(write(sharer.getPath(), "shot.png"));
        Intent send = chosen("Share via");
        assertEquals("image/png", send.getType());
        assertEquals(uri("Documents/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A content URI passed in is expected back unchanged, with the generic image type rather
        // than "image/png".
        sharer.xSharePicture("content://media/external/images/1");
        send = chosen("Share via");
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://media/external/images/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void updateSystemMediaStoreScansTheFile() {
        // The file need not exist; the test checks only that a scan was requested with this path
        // and type.
        sharer.UpdateSystemMediaStore("/sdcard/Documents/report.pdf", "application/pdf");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Documents/report.pdf"));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("application/pdf"));
    }

    @Test
    public void publicFolders() {
        String storage = Environment.getExternalStorageDirectory().getPath();
        assertEquals(storage + "/Documents", sharer.getPath());
        assertEquals(storage + "/Download", sharer.getDownloadsPath());
    }

    @Test
    public void batteryLevel() {
        // The capacity set on the shadow, 42, must come back unchanged.
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals(42, sharer.getBatteryLevel());
    }

    @Test
    public void drivesAreLoggedAndNothingReturned() {
        File dir = Environment.getExternalStorageDirectory();
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("sd", dir, dir, "SD card",
                false, true, false, false, false, 0, UserHandle.getUserHandleForUid(0), null, "1234", Environment.MEDIA_MOUNTED));
        // An empty string is expected even with a mounted volume; the volume's description shows
        // up only in the log.
        assertEquals("", sharer.getDrives());
        assertTrue(logs().contains("getExternalFilesDirs:    SD card"));
    }
}
