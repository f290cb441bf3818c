/*
 * Stand-in for the Bluetooth LE library's connected device, since this machine has no Bluetooth
 * hardware. Writes are kept for the device side to read and reported to the write channel as
 * sent; the device side sends a notification with notifyData, which reaches the notify listener
 * while notifications are registered.
 */
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;

import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceMirror {
    private final BluetoothLeDevice bluetoothLeDevice;
    private final Map<PropertyType, IBleCallback> channelCallbacks = new ConcurrentHashMap<>();
    private final Map<PropertyType, BluetoothGattChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, IBleCallback> notifyListeners = new ConcurrentHashMap<>();
    private final List<byte[]> writtenData = new CopyOnWriteArrayList<>();
    private volatile boolean notifyRegistered = false;

    public DeviceMirror(BluetoothLeDevice bluetoothLeDevice) {
        this.bluetoothLeDevice = bluetoothLeDevice;
    }

    /**
     * No GATT connection exists here.
     */
    public BluetoothGatt getBluetoothGatt() {
        return null;
    }

    public void bindChannel(IBleCallback bleCallback, BluetoothGattChannel channel) {
        channelCallbacks.put(channel.getPropertyType(), bleCallback);
        channels.put(channel.getPropertyType(), channel);
    }

    public void setNotifyListener(String key, IBleCallback listener) {
        notifyListeners.put(key, listener);
    }

    /**
     * Enables notifications and reports it to the notify channel's callback, with the enable
     * value written to its descriptor as data.
     */
    public void registerNotify(boolean isIndication) {
        notifyRegistered = true;
        IBleCallback callback = channelCallbacks.get(PropertyType.PROPERTY_NOTIFY);
        if (callback != null) {
            callback.onSuccess(new byte[]{(byte) (isIndication ? 0x02 : 0x01), 0x00},
                    channels.get(PropertyType.PROPERTY_NOTIFY), bluetoothLeDevice);
        }
    }

    public void unregisterNotify(boolean isIndication) {
        notifyRegistered = false;
    }

    public void writeData(byte[] data) {
        writtenData.add(data);
        IBleCallback callback = channelCallbacks.get(PropertyType.PROPERTY_WRITE);
        if (callback != null) {
            callback.onSuccess(data, channels.get(PropertyType.PROPERTY_WRITE), bluetoothLeDevice);
        }
    }

    /**
     * Every packet written so far, in order, as the device received it.
     */
    public List<byte[]> getWrittenData() {
        return writtenData;
    }

    /**
     * The device side's characteristic changes: the notify listener gets the value.
     */
    public void notifyData(byte[] data) {
        BluetoothGattChannel channel = channels.get(PropertyType.PROPERTY_NOTIFY);
        IBleCallback listener = channel == null ? null : notifyListeners.get(channel.getGattInfoKey());
        if (notifyRegistered && listener != null) {
            listener.onSuccess(data, channel, bluetoothLeDevice);
        }
    }
}
