/*
 * Parses one received frame held as a byte list. analyzeData copies it into the shared finalData
 * buffer, walks the protocol's fields in pid order by their configured lengths, records the serial
 * number, data length and command type, and passes the data field to a per-type parser that
 * updates DeviceStatus and notifies ViewUIManager. Every frame rearms a 10-second watchdog whose
 * expiry records error code 1. The optional listener hears of each parsed type field and, for
 * incoming requests, is asked to send a reply. The handler is built from Looper.myLooper() at
 * construction, so the constructing thread needs a Looper.
 */
package com.dalrafen.cmdlib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.protocol.ProtocolFactory;
import com.dalrafen.cmdlib.protocol.bean.PCFrame;
import com.dalrafen.cmdlib.util.ByteUtil;
import com.dalrafen.cmdlib.util.HexUtils;
import com.dalrafen.cmdlib.util.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;

public class CommandReceiver {


    /**
     * Key under which values are stored and notified; an empty string makes analyzeError use the
     * no-argument notifyError.
     */
    private String device;
    /**
     * Supplies the field layout (pcFrameLinkedHashMap keyed by pid from 1, mFrameCount), the
     * code-to-type map, function bit widths and names, and error codes.
     */
    private ProtocolFactory protocolFactory;
    /**
     * Collects every serial number seen; duplicates collapse. The synchronized wrapper covers
     * single calls only, so iterating needs a lock on the set.
     */
    public Set serialSet = Collections.synchronizedSet(new HashSet());
    /**
     * Optional; each use is null-checked, so null turns callbacks off.
     */
    private IReceiverMUCListener receiverMUCListener;

    public void setReceiverMUCListener(IReceiverMUCListener receiverMUCListener) {
        this.receiverMUCListener = receiverMUCListener;
    }

    public CommandReceiver(String device, ProtocolFactory protocolFactory) {
        this.device = device;
        this.protocolFactory = protocolFactory;
    }

    /**
     * isResponse marks a frame that answers our own command. With basic_protocol the head is read
     * at 0-1, the serial at 2, the type at 3, the length at 4, and the data starts at 5.
     */
    void analyzeData(boolean isResponse, LinkedList<Byte> content) {
        // The helpers read by absolute index into finalData, so the frame must be copied before
        // any field is read.
        finalData = new byte[content.size()];
        for (int j = 0; j < content.size(); j++) {
            finalData[j] = content.get(j);
        }
        int index = 0;
        LogUtils.log("analyzeData: " + HexUtils.bytesToHexString(finalData));
        // The watchdog is rearmed before parsing, so a frame that fails to parse still counts as
        // the device being alive.
        responseHeartError();
        int serial = 0;
        String type = "";
        int datalen = 0;
        // Every pid from 1 to mFrameCount must be in the map, or getLength hits a null frame.
        for (int i = 0; i < protocolFactory.mFrameCount; i++) {
            PCFrame pcFrame = protocolFactory.pcFrameLinkedHashMap.get(i + 1);
            int pcflen = pcFrame.getLength();
            // Parsing stops at the first field not fully present, and later fields, data included,
            // are skipped, but the reply at the end still runs.
            if (index + pcflen > finalData.length) {
                break;
            }

            switch (pcFrame.getPtype()) {
                case ComConstant.FRAME_VERSION:
                    DeviceStatus.saveDeviceVersion(device, HexUtils.bytesToHexString(getValBytes(index, pcflen)));
                    break;
                case ComConstant.FRAME_DEVICE_TYPE:
                    DeviceStatus.saveDeviceType(device, HexUtils.bytesToHexString(getValBytes(index, pcflen)));
                    break;
                case ComConstant.FRAME_SERIAL_NUMBER:
                    serial = getValToInt(index, pcflen);
                    serialSet.add(serial);
                    break;
                case ComConstant.FRAME_LENGTH:
                    datalen = getValToInt(index, pcflen);
                    break;
                case ComConstant.FRAME_CMDTYPE:
                    // response() fires for any type code, and a code missing from cmdCodeTypeMap
                    // keeps the previous type, "" at first.
                    int valtype = getValToInt(index, pcflen);
                    if (receiverMUCListener != null) {
                        receiverMUCListener.response();
                    }
                    type = protocolFactory.cmdCodeTypeMap.containsKey(valtype) ? protocolFactory.cmdCodeTypeMap.get(valtype) : type;
                    break;
                case ComConstant.FRAME_HEAD:

                    break;
                case ComConstant.FRAME_CMDDATA:
                    // With no length field, or a length of 0, the cmddata frame's own fixed length
                    // is used, which is 0 in basic_protocol.
                    if (datalen == 0) {
                        datalen = pcFrame.getLength();
                    }
                    int dataStart = index;
                    int dataCount = datalen;
                    // A standard response's data has one extra leading byte that is dropped: with
                    // datalen 3 and data at 5, bytes 6 and 7 are parsed.
                    if (protocolFactory.isStandard && isResponse) {
                        dataStart = index + 1;
                        dataCount = datalen - 1;
                    }
                    // A standard response with datalen 0 gives a count of -1, and a length larger
                    // than the frame would overrun; either case skips the data.
                    if (dataCount < 0 || dataStart + dataCount > finalData.length) {
                        break;
                    }
                    byte[] data = getValBytes(dataStart, dataCount);
                    // A protocol lookup failure only prints the stack trace, and parsing continues
                    // with the next field.
                    try {
                        readData(type, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }

            index += pcflen;
        }

        // Only incoming requests get a reply. Serial 0 and type "" are passed if those fields were
        // absent, and type "" also for a type code the protocol lacks.
        if (!isResponse && receiverMUCListener != null) {
            receiverMUCListener.toSendResponse(serial, type);
        }
    }

    /**
     * HEART, QUERY, MUC_CONTROL and CONTROL carry a packed snapshot of all functions;
     * CONTROL_SIGNLE carries id/value pairs. Unknown types, "" for a code the protocol lacks, forward
     * the whole raw frame, not just the data.
     */
    private void readData(String type, byte[] data) throws JSONException {
        switch (type) {
            case ComConstant.CMDTYPE_SHAKE:
                analyzeHandShakeParam(data);
                break;
            case ComConstant.CMDTYPE_HEART:
            case ComConstant.CMDTYPE_QUERY:
            case ComConstant.CMDTYPE_MUC_CONTROL:
            case ComConstant.CMDTYPE_CONTROL:
                analyzeAllStatus(data.length, data);
                break;
            case ComConstant.CMDTYPE_CONTROL_SIGNLE:
                analyzeStatus(data.length, data);
                break;
            case ComConstant.CMDTYPE_ERROR:
                analyzeError(data.length, data);
                break;
            default:
                ViewUIManager.instance().notifyCmdData(device, type, finalData);
                break;
        }
    }

    /**
     * Copies exactly pcflen bytes from index; the caller must keep index + pcflen within
     * finalData, as analyzeData checks.
     */
    private byte[] getValBytes(int index, int pcflen) {
        byte[] valdata = new byte[pcflen];
        for (int i = 0; i < pcflen; i++)
            valdata[i] = finalData[i + index];
        return valdata;
    }

    /**
     * pcflen must be at most 4, or the copy overruns valdata; bytes fill the front of the array
     * and ByteUtil.getInt sets the order.
     */
    private int getValToInt(int index, int pcflen) {
        byte[] valdata = new byte[4];
        for (int i = 0; i < pcflen; i++)
            valdata[i] = finalData[i + index];
        return ByteUtil.getInt(valdata, 0);
    }

    /**
     * Layout: bytes 0-1 version, 2-13 MAC, 14-21 key, so fewer than 22 bytes are ignored. The
     * bytes become Strings in the platform default charset, and the version stored here replaces
     * any version from a cmdversion field.
     */
    private void analyzeHandShakeParam(byte[] data) {
        if (data.length < 22) {
            return;
        }
        byte[] version = new byte[]{data[0], data[1]};
        String str_version = new String(version);
        DeviceStatus.saveDeviceVersion(device, str_version);
        byte[] mac = new byte[12];
        for (int i = 0; i < 12; i++)
            mac[i] = data[2 + i];
        String str_mac = new String(mac);

        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++)
            key[i] = data[2 + mac.length + i];
        String str_key = new String(key);

        LogUtils.log("analyze" + device, "analyzeHandShakeParam: " +
                "version " + str_version);
        LogUtils.log("analyze", "analyzeHandShakeParam: " +
                "mac " + str_mac);
        LogUtils.log("analyze", "analyzeHandShakeParam: " +
                "key received");
        DeviceStatus.saveHandShakeKey(device, str_key);
        ViewUIManager.instance().notifyParam(device, ComConstant.DEIVCE_KEY);
        // handshake(true) is only sent when the key matches the protocol key, and a mismatch sends
        // nothing.
        if (str_key.equals(protocolFactory.getProtocolKey()) && receiverMUCListener != null)
            receiverMUCListener.handshake(true);
        // device type occupies bytes 23 and 24
        if (data.length > 24) {
            // Byte 22 is not read, and a device type needs at least 25 bytes.
            byte[] device_type = new byte[]{data[23], data[24]};
            String str_device_type = new String(device_type);
            LogUtils.log("analyze", "analyzeHandShakeParam: " +
                    "device_type " + str_device_type);
            DeviceStatus.saveDeviceType(device, str_device_type);
            ViewUIManager.instance().notifyParam(device, ComConstant.DEIVCE_TYPE);
        }
    }

    /**
     * Each data byte is one error code, widened from a signed byte, so 0xFF gives -1.
     */
    private void analyzeError(int len, byte[] data) {
        try {
            // Earlier errors are cleared first so the stored list holds only this frame's codes;
            // empty data just clears them and notifies.
            DeviceStatus.removeError(device);
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    int code = data[i];

                    LogUtils.log("analyze", "notifyError: " + protocolFactory.getErrorCode(code) + ":" + protocolFactory.getErrorName(code));
                    DeviceStatus.addError(device, protocolFactory.getErrorCode(code), protocolFactory.getErrorName(code));
                }
            }
            if (device.equals("")) {
                ViewUIManager.instance().notifyError();
            } else {
                ViewUIManager.instance().notifyError(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data is a run of pairs, each an id byte followed by as many value bytes as that
     * function's bit width needs, read big-endian. A truncated last pair ends the loop, and only
     * changed values are saved and notified.
     */
    private void analyzeStatus(int len, byte[] data) throws JSONException {

        int offset = 0;
        while (offset < len) {
            byte id = data[offset];
            int bit = protocolFactory.getFunctioinbit(id);
            // The id byte plus enough bytes for bit bits: bit 4 gives 0+1+1=2, bit 12 gives
            // 1+1+1=3, and bit 0 gives 1 with value 0.
            int bl = bit / 8 + (bit % 8 == 0 ? 0 : 1) + 1;
            if (offset + bl > len) {
                break;
            }
            int value = 0;
            for (int i = 1; i < bl; i++) {
                // The first value byte gets the highest shift: with bl 3 the value is
                // data[offset+1]<<8 plus data[offset+2].
                int shift = (bl - 1 - i) * 8;
                int ret = (data[i + offset] & 0xff) << shift;
                value += ret;
            }
            String name = protocolFactory.getFunctioinName(id);
            offset += bl;
            int oldVal = DeviceStatus.get(device, name);
            if (oldVal != value) {
                LogUtils.log("analyze", "notifyStatus: " +
                        "save: name" + name + ",value:" + value);
                DeviceStatus.save(device, name, value);
                ViewUIManager.instance().notifyStatus(device, name, value);
            }
        }
    }

    /**
     * Holds the frame being parsed; it is replaced on each analyzeData call, and readData's
     * default case forwards it whole.
     */
    private byte finalData[];

    /**
     * Functions are packed in id order from 1, each taking its bit width, most significant bits
     * first; index is the bit cursor. Example with widths 2, 4, 2 and data 0x8D (10 0011 01): id 1
     * shifts right 6 and masks 0x03 to get 2, id 2 shifts right 2 and masks 0x0F to get 3, and id
     * 3 shifts 0 and masks 0x03 to get 1.
     */
    private void analyzeAllStatus(int len, byte[] data) throws JSONException {
        int sizeF = protocolFactory.getProtocolFunctions() == null ? 0 : protocolFactory.getProtocolFunctions().size();
        int index = 0;
        byte id = 0;
        int offset = 0;
        // Stops after the last known function or once the cursor reaches the end of the data.
        while (index < len * 8 && id < sizeF) {
            id++;

            int bit = protocolFactory.getFunctioinbit(id);
            String name = protocolFactory.getFunctioinName(id);

            int bl = bit / 8 + (bit % 8 == 0 ? 0 : 1) + 1;
            offset = index / 8;
            index += bit;

            int value = 0;
            // The bound on i keeps byte reads inside data when the fields run past its end.
            for (int i = 1; i < bl && i + offset - 1 < len; i++) {
                int l = (bl - 1 - i) * 8;
                // r is how far the field's end sits from the end of the current byte, or 0 when it
                // ends past it.
                int r = (i + offset) * 8 - index > 0 ? (i + offset) * 8 - index : 0;
                byte ret = (byte) (data[i + offset - 1] >> r & getBitMask(bit));
                value += (ret & 0xff) << l;
            }

            int oldVal = DeviceStatus.get(device, name);
            if (oldVal != value) {
                LogUtils.log("devuser", "notifyStatus: oldVal :" + oldVal + ";" + "save: name" + name + ",value:" + value);
                DeviceStatus.save(device, name, value);
                ViewUIManager.instance().notifyStatus(device, name, value);
            }

        }

    }


    /**
     * The low i bits are set for widths 1 to 8; 0 gets a one-bit mask, and any wider width gets a
     * whole byte.
     */
    private byte getBitMask(int i) {
        switch (i) {
            case 0:
                return (byte) 0x01;
            case 1:
                return (byte) 0x01;
            case 2:
                return (byte) 0x03;
            case 3:
                return (byte) 0x07;
            case 4:
                return (byte) 0x0F;
            case 5:
                return (byte) 0x1F;
            case 6:
                return (byte) 0x3F;
            case 7:
                return (byte) 0x7F;
            case 8:
                return (byte) 0xFF;
            default:
                return (byte) 0xFF;
        }
    }

    /**
     * 心跳错误回应处理
     */
    private void responseHeartError() {
        // Removing the pending message before posting means error code 1 is recorded only after 10
        // seconds with no frame.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 10 * 1000);
    }

    /**
     * Runs on the constructing thread's Looper; it does not rearm itself, so the error is recorded
     * once until the next frame restarts the timer.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                try {
                    DeviceStatus.addError(device, protocolFactory.getErrorCode(1), protocolFactory.getErrorName(1));
                    ViewUIManager.instance().notifyError(device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    };


    /**
     * handshake is only called with true in this class, and toSendResponse only for frames that
     * are not responses.
     */
    interface IReceiverMUCListener {
        void response();

        void toSendResponse(int serial, String type);

        void handshake(boolean b);
    }


}
