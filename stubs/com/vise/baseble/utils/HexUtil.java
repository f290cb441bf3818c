/*
 * Stand-in for the Bluetooth LE library's hex helper: lower-case hex text of bytes, "" for null.
 */
package com.vise.baseble.utils;

public class HexUtil {
    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
