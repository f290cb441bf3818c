package com.dalrafen.cmdlib.util;

import java.util.LinkedList;

/**
 * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF; the frame carries it low byte
 * first.
 */
public class CRC16 {

    /**
     * Covers start to end inclusive; an end past the list gives 0, as the SUM check does.
     */
    public static int calcCrc16(LinkedList<Byte> data, int start, int end) {
        int crc = 0xFFFF;
        if (end >= data.size()) {
            return 0;
        }
        for (int i = start; i <= end; i++) {
            crc ^= data.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
