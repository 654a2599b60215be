package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * The u-blox serial port service's characteristics, in lower case as UUID.toString() gives them.
 */
public final class GattAttributes {
    public static final String UUID_CHARACTERISTIC_FIFO = "2456e1b9-26e2-8f83-e744-f34f01e9d703";
    public static final String UUID_CHARACTERISTIC_CREDITS = "2456e1b9-26e2-8f83-e744-f34f01e9d704";
}
