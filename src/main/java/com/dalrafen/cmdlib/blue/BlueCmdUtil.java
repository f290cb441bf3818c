/*
 * Wraps one BLE device connection for a single service and characteristic: it sends byte commands
 * as packets of at most 20 bytes, written one every 100 ms on the main thread, and forwards
 * notification bytes to a read callback. The constructor binds a write channel and a notify
 * channel on the same characteristic and enables notifications. Callers then register listeners
 * with initReadData and setBlueWriteChannelBindCallBack. send(byte[]) replaces the pending queue,
 * and the private send step writes one packet per run and reschedules itself while packets remain.
 * A flag tracks write-channel success, so the bind listener hears true and false only on
 * transitions.
 */
package com.dalrafen.cmdlib.blue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.core.BluetoothGattChannel;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/*
 * 此类中封装的蓝牙的发送数据和接收数据
 */

public class BlueCmdUtil {

    /**
     * Set only by the constructor; it stays null when the constructor is given null, and then no
     * packet is ever written.
     */
    private DeviceMirror mDeviceMirror;

    /**
     * Both channels use this one service and characteristic, so the same characteristic carries
     * writes and notifications.
     */
    public static final UUID CONTROL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");//服务uuid
    public static final UUID CONTROL_SERVICE_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");//特征uuid

    private BlueWriteChannelBindCallBack blueWriteChannelBindCallBack;


    private BlueReadCallBack blueReadCallBack;
    /**
     * Packets waiting to be written, replaced whole by each send(byte[]) call and drained one at a
     * time by the private send step.
     */
    private Queue<byte[]> dataInfoQueue = new LinkedList<>();
    /**
     * Main-looper handler, so every packet write and every wait between writes runs on the UI
     * thread; clearing its callbacks cancels only work this instance posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 发送一个数据包
     */
    public void send(byte value[]) {
        Log.d("BlueCmdUtil", "发送1" + HexUtil.encodeHexStr(value));
        if (dataInfoQueue != null) {
            dataInfoQueue.clear();
            // Packets from an earlier call that were not yet written are discarded here, and so is
            // its pending write step, so one chain of writes keeps the 100 ms spacing.
            dataInfoQueue = splitPacketFor20Byte(value);
            handler.removeCallbacksAndMessages(null);
            // The first packet is written on a later main-loop pass rather than inline, so a call
            // from another thread still writes on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    send();
                }
            });
        }
    }


    /**
     * 以100毫秒的延迟发包
     */
    private void send() {
        Log.d("BlueCmdUtil", "发送2");
        // An empty queue is what ends a chain of writes; a null input split into no packets ends
        // here at once.
        if (dataInfoQueue == null || dataInfoQueue.isEmpty()) {
            return;
        }
        if (dataInfoQueue.peek() != null) {
            // Without a device the packet stays in the queue instead of being dropped.
            if (mDeviceMirror != null) {
                byte[] data = dataInfoQueue.poll();
                Log.d("BlueCmdUtil", "dataInfoQueue.poll():" + HexUtil.encodeHexStr(data));
                mDeviceMirror.writeData(data);
            }
        }
        // Reschedules only while packets remain; 45 bytes split into 20, 20 and 5 are written at
        // 0, 100 and 200 ms after the first run.
        if (dataInfoQueue.peek() != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    send();
                }
            }, 100);
        }
    }

    /**
     * 拆包的方法，每包最多20字节
     */
    private Queue<byte[]> splitPacketFor20Byte(byte[] data) {
        Queue<byte[]> queue = new LinkedList<>();
        byte[] temp = null;
        int posTemp = 0;
        if (data != null) {
            while (true) {
                // The whole remainder is copied each pass just to measure it; the last slice is
                // copied again into last.
                temp = new byte[data.length - posTemp];
                System.arraycopy(data, posTemp, temp, 0, data.length - posTemp);
                if (temp.length <= 20) {
                    byte[] last = new byte[temp.length];
                    System.arraycopy(temp, 0, last, 0, temp.length);
                    posTemp = posTemp + last.length;
                    queue.offer(last);
                } else {
                    temp = new byte[20];
                    System.arraycopy(data, posTemp, temp, 0, 20);
                    posTemp = posTemp + 20;
                    queue.offer(temp);
                }
                if (posTemp >= data.length) {
                    break;
                }
            }
        }
        return queue;
    }


    public BlueCmdUtil(DeviceMirror deviceMirror) {
        // With null, no channels are bound, so this object can neither write nor receive data.
        if (deviceMirror == null) {
            return;
        }
        mDeviceMirror = deviceMirror;

        Log.d("Command", "BlueCmdUtil: init");

        // The notify and write channels differ only in property type, giving the library two
        // separate bindings for the same characteristic.
        final BluetoothGattChannel notifyChannel = new BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.getBluetoothGatt())
                .setPropertyType(PropertyType.PROPERTY_NOTIFY)
                .setServiceUUID(CONTROL_SERVICE_UUID)
                .setCharacteristicUUID(CONTROL_SERVICE_CHAR_UUID)
                .setDescriptorUUID(null)
                .builder();
        final BluetoothGattChannel writeChannel = new BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.getBluetoothGatt())
                .setPropertyType(PropertyType.PROPERTY_WRITE)
                .setServiceUUID(CONTROL_SERVICE_UUID)
                .setCharacteristicUUID(CONTROL_SERVICE_CHAR_UUID)
                .setDescriptorUUID(null)
                .builder();
        deviceMirror.bindChannel(new IBleCallback() {
            @Override
            public void onSuccess(byte[] data, BluetoothGattChannel bluetoothGattChannel, BluetoothLeDevice bluetoothLeDevice) {
                Log.d("BlueCmdUtil", "writeChannel写入" + HexUtil.encodeHexStr(data));


                // The flag makes bindState(true) fire once, not on every success, until a failure
                // or setBlueWriteChannelBindCallBack clears it.
                if (blueWriteChannelBindCallBack != null && !isWirteChannelBinded) {
                    Log.d("BlueCmdUtil", "bind success");
                    blueWriteChannelBindCallBack.bindState(true);
                    isWirteChannelBinded = true;
                }
            }

            @Override
            public void onFailure(BleException exception) {
                Log.d("BlueCmdUtil", "exception:" + exception);

                // false is reported only after a true, so a failure before any success is only
                // logged.
                if (blueWriteChannelBindCallBack != null && isWirteChannelBinded) {
                    blueWriteChannelBindCallBack.bindState(false);
                    isWirteChannelBinded = false;
                }
            }
        }, writeChannel);

        deviceMirror.bindChannel(new IBleCallback() {
            @Override
            public void onSuccess(byte[] data, BluetoothGattChannel bluetoothGattChannel, BluetoothLeDevice bluetoothLeDevice) {
                if (data == null) {
                    return;
                }
                Log.d("BlueCmdUtil", "绑定读取通道" + HexUtil.encodeHexStr(data));
                // Notifications are wired only after the notify bind succeeds, keyed by this
                // channel's GATT info key.
                mDeviceMirror.setNotifyListener(bluetoothGattChannel.getGattInfoKey(), new IBleCallback() {

                    @Override
                    public void onSuccess(byte[] value, BluetoothGattChannel bluetoothGattChannel, BluetoothLeDevice bluetoothLeDevice) {
                        ViseLog.i("notify success:" + HexUtil.encodeHexStr(value));

                        if (blueReadCallBack != null) {
                            // Notifications arriving before initReadData is called are dropped.
                            blueReadCallBack.readData(value.length, value);
                        }
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        Log.d("BlueCmdUtil", "setNotifyListener+exception:" + exception);
                    }
                });
            }

            // A failed notify bind is neither logged nor passed on, so readers get neither data
            // nor an error.
            @Override
            public void onFailure(BleException exception) {
                if (exception == null) {
                    return;
                }
            }
        }, notifyChannel);
        mDeviceMirror.registerNotify(false);
    }

    /**
     * Field initialisers run before the constructor body, so this is false during construction
     * even though it is declared below it.
     */
    private boolean isWirteChannelBinded = false;


    public boolean isWirteChannelBinded() {
        return isWirteChannelBinded;
    }

    /**
     * 为读的数据做回调
     */
    public void initReadData(BlueReadCallBack readCallBack) {
        // Replaces any earlier read callback; passing null stops forwarding.
        blueReadCallBack = readCallBack;
    }

    /**
     * 设置写通道绑定的监听，并重置已绑定的标识
     */

    public void setBlueWriteChannelBindCallBack(BlueWriteChannelBindCallBack callback) {
        // Clearing the flag lets the next write success report true to the new listener even if an
        // earlier listener already heard it.
        isWirteChannelBinded = false;
        blueWriteChannelBindCallBack = callback;
    }

    /**
     * 停止读数据的通知
     */
    public void stopNotify() {
        // Does nothing when the constructor was given null.
        if (mDeviceMirror != null) {
            mDeviceMirror.unregisterNotify(false);
        }
    }

    /**
     * 读取数据的监听接口
     */

    public interface BlueReadCallBack {
        /**
         * For calls made by this class, length always equals data.length.
         */
        void readData(int length, byte[] data);
    }

    /**
     * 绑定通道后的回调
     */
    public interface BlueWriteChannelBindCallBack {
        void bindState(boolean state);
    }
}
