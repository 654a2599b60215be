/*
 * The three stages of a link, from disconnected through connecting to connected.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
