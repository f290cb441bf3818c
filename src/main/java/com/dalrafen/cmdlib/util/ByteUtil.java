package com.dalrafen.cmdlib.util;

/**
 * Little-endian integers over unsigned bytes, at most 4 bytes and never past the array.
 */
public class ByteUtil {

    public static int getInt(byte[] bytes) {
        return getInt(bytes, 0);
    }

    /**
     * {0x31} gives 49 and {0xff, 0, 0, 0} gives 255.
     */
    public static int getInt(byte[] bytes, int index) {
        int value = 0;
        for (int i = 0; i < 4 && index + i < bytes.length; i++) {
            value |= (bytes[index + i] & 0xFF) << (i * 8);
        }
        return value;
    }

    /**
     * Writes the low bytes of value, low byte first, into as much of bytes as it has (4 at most).
     */
    public static void putInt(byte[] bytes, int value) {
        for (int i = 0; i < 4 && i < bytes.length; i++) {
            bytes[i] = (byte) (value >> (i * 8));
        }
    }
}
