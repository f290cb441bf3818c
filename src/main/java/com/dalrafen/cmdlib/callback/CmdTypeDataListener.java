/*
 * Listener that names a command type and receives raw bytes for it.
 */
package com.dalrafen.cmdlib.callback;

/**
 * 根据指令的类型，数据回调
 */
public interface CmdTypeDataListener {
    String getType();
    void readData(byte[] data);
}
