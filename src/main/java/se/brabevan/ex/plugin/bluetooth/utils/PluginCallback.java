/*
 * A sink that carries one text message out of the plug-in.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

public interface PluginCallback {
    void call(String message);
}
