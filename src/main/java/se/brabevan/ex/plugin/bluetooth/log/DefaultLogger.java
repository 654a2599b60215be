/*
 * An ILogger that writes each level straight to Android's log at the matching priority.
 */
package se.brabevan.ex.plugin.bluetooth.log;

import android.util.Log;

public class DefaultLogger implements ILogger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}
