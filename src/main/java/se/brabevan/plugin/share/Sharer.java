/*
 * Gives a caller holding an Android Context one object for sharing, viewing and installing files,
 * hiding the status bar, and reading battery level and storage paths. The constructor registers a
 * USB attach/detach receiver that only logs. Each file method turns a path into a Uri through
 * getUriFromFile, sets a read grant on an intent and starts it, mostly through a chooser. The
 * methods share only the context and the FileProvider authority.
 */
package se.brabevan.plugin.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Sharer {

    /**
     * Every intent launch and system service lookup goes through this context, and CloseStatusBar
     * casts it to Activity, so it must be an Activity for that call.
     */
    private final Context context;
    private static final String ACTION_USB_PERMISSION = "se.brabevan.plugin.share";
    /**
     * Passed to FileProvider on API 24 and above; it has to match a provider authority declared in
     * the app manifest, or getUriForFile throws IllegalArgumentException.
     */
    private final String authority;

    /**
     * Reacts only to the two USB actions and just logs them; it changes no field of this class.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d("Sharer","Usb detached");
                synchronized (this) {
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("Sharer","Usb attached");
            }
        }
    };

    public Sharer(Context context, String authority)
    {
        this.context=context;
        this.authority=authority;

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registration happens per constructed Sharer, so each new instance adds another receiver
        // on the same context.
        context.registerReceiver(mUsbReceiver, filter);

    }
    public void CloseStatusBar()
    {
        Log.d("Sharer","Sharer closing status bar");
        ((Activity)this.context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Log.d("Sharer","Sharer closed status bar");
    }



    public void ViewReport(String path) {
        File file = new File(path);

        Uri document = getUriFromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(document, "application/pdf");
        // The read grant lets the chosen app open a content URI from the FileProvider; setFlags
        // replaces any flags set before.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, document);
        Intent chooser = Intent.createChooser(intent, "Open with");
        this.context.startActivity(chooser);
    }
    public void InstallApk(String path) {
        File file = new File(path);
        Uri  document = getUriFromFile(file);
        // Unlike the share methods, this starts the installer directly rather than through a
        // chooser.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(document);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.context.startActivity(intent);
    }
    public void ShareTextFile(String path) {


        File file = new File(path);
        Uri document = getUriFromFile(file);

        // The same URI is set both as data and as EXTRA_STREAM, since send targets commonly read
        // the stream extra.
        Intent intent = new Intent(Intent.ACTION_SEND).setDataAndType(document,"text/plain");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, document);
        Intent chooser = Intent.createChooser(intent, "Share via");
        this.context.startActivity(chooser);
    }

    // Content URI through the FileProvider on API 24+, plain file URI below
    private Uri getUriFromFile(File file)
    {
        Uri document;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w("Sharer","Bigger than 23 ");
            document = FileProvider.getUriForFile(this.context, authority, file);
        } else {
            document = Uri.fromFile(file);
            Log.w("Sharer","Smaller than 24 ");
        }
        return document;
    }

    public int getBatteryLevel() {
        int battlevel=0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY already reports a percentage, so no scaling is needed on
            // this branch.
            battlevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver with the sticky battery action returns the last battery intent
            // without registering anything.
            Intent batteryStatus = this.context.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // The level is scaled to a percentage and then truncated, e.g. level 2 of scale 3
            // gives 66.67, which becomes 66, and level 45 of scale 100 gives 45.
            double batteryPct = level / (double) scale * 100;
            battlevel= (int) batteryPct;
        }
        return battlevel;
    }


    public void MailReport(String fileName)
    {
        // The name is resolved against the public Documents directory, the same directory that
        // getPath returns.
        String pathName = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getPath();
        String fullname = pathName + "/" + fileName;
        File myFile = new File(fullname);
        Uri  uri =  getUriFromFile(myFile);
        String mediaType = "application/pdf";
        // The stream extra holds a list, which only the multiple send reads.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setDataAndType(uri, mediaType);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,  uris);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Open with");
        this.context.startActivity(chooser);
    }
    public void xSharePicture(String path) {


        // The string is used as the URI as given, with no FileProvider conversion and no read
        // grant.
        Uri document = Uri.parse(path);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, document);
        Intent chooser = Intent.createChooser(intent, "Share via");
        this.context.startActivity(chooser);
    }


    public void SharePicture(String path) {
        File file = new File(path);

        Log.w("Sharer","share path: "+path);
        Uri document = getUriFromFile(file);

        // The MIME type is fixed at image/png whatever the file's actual format.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, document);

            Intent chooser = Intent.createChooser(intent, "Share via");
            this.context.startActivity(chooser);
    }

    public void UpdateSystemMediaStore(String absolutePath, String file) {
        Log.e("Sharer","unity Sharer UpdateSystemMediaStore");
        // The file argument goes into the MIME-type array, so it is read as the type for
        // absolutePath; the null callback means no completion notice.
        MediaScannerConnection.scanFile(this.context, new String[] {absolutePath}, new String[] {file}, null);
    }




    public String getPath()
    {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getPath();
    }
    public String getDownloadsPath()
    {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();
    }
    // Logs the description of every storage volume; always returns an empty string
    public String getDrives()
    {
        StorageManager sm = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
        // getStorageVolumes exists from API 24; below it no volumes are listed.
        List<StorageVolume> storageVolumes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? sm.getStorageVolumes() : null;
        if(storageVolumes!=null) {
            for (StorageVolume storageVolume : storageVolumes) {
                Log.d("Sharer", "getExternalFilesDirs:    " + storageVolume.getDescription(this.context));
            }
        }
        else Log.d("Sharer", "getExternalFilesDirs = null ");

        return "";
    }
}
