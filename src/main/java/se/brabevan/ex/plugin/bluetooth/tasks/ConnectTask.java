/*
 * doInBackground opens the socket and returns it, or null on any IOException. onPostExecute then
 * runs on the main thread and picks a listener by that null. Both listeners must therefore be
 * non-null.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to the serial port profile off the main thread, then reports the
 * connected socket or the failure on the main thread.
 */
public class ConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {
    /**
     * The well-known Serial Port Profile UUID, so the remote side must offer SPP.
     */
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnConnectListener {
        void onConnect(BluetoothSocket socket);
    }

    public interface OnConnectionFailedListener {
        void onFailed();
    }

    private final BluetoothDevice device;
    private final OnConnectListener onConnectListener;
    private final OnConnectionFailedListener onConnectionFailedListener;

    public ConnectTask(BluetoothDevice device, OnConnectListener onConnectListener, OnConnectionFailedListener onConnectionFailedListener) {
        this.device = device;
        this.onConnectListener = onConnectListener;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    @Override
    protected BluetoothSocket doInBackground(Void... params) {
        BluetoothSocket socket = null;
        try {
            // connect blocks until the link is up or fails, which is why this runs in the
            // background.
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            return socket;
        } catch (IOException e) {
            Log.e("ConnectTask", "connect failed", e);
            // A socket created before the failure is closed so it is not left half open; an error
            // from that close is ignored, since the failure is already being reported.
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(BluetoothSocket socket) {
        if (socket != null)
            onConnectListener.onConnect(socket);
        else
            onConnectionFailedListener.onFailed();
    }
}
