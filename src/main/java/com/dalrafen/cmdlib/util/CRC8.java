package com.dalrafen.cmdlib.util;

import java.util.LinkedList;

/**
 * Plain CRC-8: polynomial 0x07, initial value 0, no reflection, no final xor.
 */
public class CRC8 {

    /**
     * Covers start to end inclusive; an end past the list gives 0, as the SUM check does.
     */
    public static byte calcCrc8(LinkedList<Byte> data, int start, int end) {
        int crc = 0;
        if (end >= data.size()) {
            return 0;
        }
        for (int i = start; i <= end; i++) {
            crc ^= data.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
