package se.brabevan.ex.plugin.bluetooth.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PacketChunker {
    /**
     * Splits the bytes into consecutive pieces of at most size bytes; only the last may be shorter.
     */
    public static List<byte[]> chunkify(byte[] bytes, int size) {
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < bytes.length; start += size) {
            chunks.add(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + size)));
        }
        return chunks;
    }
}
