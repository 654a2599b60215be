/*
 * Writes a command string to a connected socket's output stream in the background. A write error
 * is only logged, so the caller gets no failure signal.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Writes a command's bytes to a connected socket off the main thread.
 */
public class SendCommandTask extends AsyncTask<Void, Void, Void> {
    private final BluetoothSocket socket;
    private final String command;

    public SendCommandTask(BluetoothSocket socket, String command) {
        this.socket = socket;
        this.command = command;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            socket.getOutputStream().write(command.getBytes());
        } catch (IOException e) {
            Log.e("SendCommandTask", "send failed", e);
        }
        return null;
    }
}
