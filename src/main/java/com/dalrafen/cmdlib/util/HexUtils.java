package com.dalrafen.cmdlib.util;

import java.util.List;

/**
 * Hex text for bytes, two upper-case digits a byte, and back.
 */
public class HexUtils {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    public static String bytesToHexString(List<Byte> bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (Byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * "A55A" gives {0xA5, 0x5A}; either case is read. Null gives an empty array.
     */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
