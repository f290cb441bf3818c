/*
 * Drives one controller board over a serial port or Bluetooth, using a protocol table loaded into
 * ProtocolFactory to build outgoing frames and to split incoming bytes into frames. Bytes from
 * SerialUtil or BlueCmdUtil enter parseData, which queues them on a single parse thread. That
 * thread finds heads, checks checksums and passes whole frames to CommandReceiver. CommandReceiver
 * calls back to report a handshake, acknowledge a sent serial number or ask for a response. Every
 * outgoing frame goes through send onto a single send thread, and control frames also arm a resend
 * task on the main looper. setProtocol starts the heartbeat and transport, and release stops them.
 */
package com.dalrafen.cmdlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialUtil;

import com.dalrafen.cmdlib.blue.BlueCmdUtil;
import com.dalrafen.cmdlib.callback.CmdTypeDataListener;
import com.dalrafen.cmdlib.callback.ErrorCallback;
import com.dalrafen.cmdlib.callback.ParamCallback;
import com.dalrafen.cmdlib.callback.StatusCallback;
import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.exception.CommandException;
import com.dalrafen.cmdlib.exception.TRDException;
import com.dalrafen.cmdlib.protocol.ProtocolFactory;
import com.dalrafen.cmdlib.protocol.bean.PTrigger;
import com.dalrafen.cmdlib.util.HexUtils;
import com.dalrafen.cmdlib.util.LogUtils;
import com.dalrafen.cmdlib.util.WiFiUtil;
import com.vise.baseble.core.DeviceMirror;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {
    /**
     * Static and shared by every instance: init, newInstance and setProtocol each overwrite it, so
     * it holds the last Context passed in. The weak reference does not keep that Context alive.
     */
    public static WeakReference<Context> mContext;
    /**
     * Created by instance() or init with an empty device name, so its callbacks bind globally in
     * ViewUIManager; instances from newInstance are never stored here.
     */
    private static Command instance;
    /**
     * DeviceStatus key set to 1 for this device after the AT+Z or AT+ENTM text command has been
     * answered.
     */
    private final String SendMac = "IS_SEND_MAC";
    /**
     * Gates sendCommands, which sends a handshake instead of the command while this is false;
     * parseData also runs processHandShake on every chunk until it turns true.
     */
    public boolean isHandShake = false;
    /**
     * Cleared before each control send and set by the receiver's response callback when the
     * pending serial is acknowledged; a true value stops further resends unless the protocol sets
     * isMustReSend.
     */
    public boolean isReceiverMUC = false;
    /**
     * Static, so setBeepName on any instance changes the function name used by all of them.
     */
    public static String BEEP = "BEEP";
    private CommandReceiver commandReceiver;
    private ScheduledExecutorService heartThread;
    private SerialUtil serialUtil;
    /**
     * Text gathered from incoming chunks for the AT-style exchange in processHandShake.
     */
    private String str = "";
    private ScheduledExecutorService parseThread;
    private ReSendControlCommand reSendControlCommand;
    /**
     * Set to false by setBeepName when the name is null or empty; decides whether single-point
     * control adds BEEP=1.
     */
    private boolean isBeep = true;
    private ProtocolFactory protocolFactory;
    private Handler handler;
    private String mac = "";

    /**
     * The frame being assembled during one parse pass; it is rebuilt from buffer_data each pass.
     */
    private LinkedList<Byte> data = new LinkedList<>();
    /**
     * Received bytes not yet consumed by a frame that passed its checksum.
     */
    private LinkedList<Byte> buffer_data = new LinkedList<>();
    private BlueCmdUtil mblueCmdUtil;

    private ExecutorService sendThread;
    private String deviceName = "";
    /**
     * Resends made for the current control command; sendCommands resets it and
     * ReSendControlCommand counts it up.
     */
    private int sendTimes = 0;

    /**
     * Creates the instance lazily with an empty device name and serial support on, then returns
     * the same object on later calls.
     */
    public static Command instance() {
        if (instance == null) {
            instance = new Command("");
        }
        return instance;
    }

    /**
     * 直接初始化Command
     *
     * @param context
     * @param isOpenserial
     */
    public static void init(Context context, boolean isOpenserial) {
        // The instance is created only when isOpenserial is true; otherwise only the Context is
        // stored.
        mContext = new WeakReference<>(context);
        if (isOpenserial) {
            if (instance == null) {
                instance = new Command("");
            }
        }
    }

    /**
     * Returns a fresh instance each call; deviceName keys its DeviceStatus entries and its
     * ViewUIManager bindings.
     */
    public static Command newInstance(Context context, String deviceName, boolean isSupportSerial) {
        mContext = new WeakReference<>(context);
        return new Command(deviceName, isSupportSerial);
    }

    /**
     * Clears this device's stored status, then builds one ProtocolFactory that the CommandReceiver
     * shares, so both read the same protocol settings.
     */
    private Command(String deviceName, boolean isSupportSerial) {
        Log.d("Command", "Command init: " + deviceName);
        this.deviceName = deviceName;
        DeviceStatus.clearStatusHistory(deviceName);
        this.protocolFactory = new ProtocolFactory(deviceName);
        this.commandReceiver = new CommandReceiver(deviceName, protocolFactory);
        // A single-threaded executor, so received chunks are parsed one at a time in order;
        // release shuts it down.
        parseThread = Executors.newScheduledThreadPool(1);
        this.commandReceiver.setReceiverMUCListener(new CommandReceiver.IReceiverMUCListener() {
            @Override
            public void response() {
                // Called when CommandReceiver sees a reply. The reply counts as an acknowledgement
                // only when the serial held by the resend task is in serialSet, and that serial is
                // removed so it matches only once.
                if (reSendControlCommand != null) {
                    // Received serials are unsigned, while the sent serial is a byte that turns
                    // negative after 127.
                    int nowserial = reSendControlCommand.getSerial() & 0xFF;
                    // For example, a stored serial of -128 becomes 128, which matches a received
                    // byte of 0x80.
                    if (commandReceiver.serialSet.contains(nowserial)) {
                        commandReceiver.serialSet.remove(nowserial);
                        isReceiverMUC = true;
                    }
                }
            }

            @Override
            public void handshake(boolean isOK) {
                // The receiver decides whether the board's handshake reply was accepted; the
                // result gates sendCommands.
                isHandShake = isOK;
            }

            @Override
            public void toSendResponse(int ResponseCode, String cmdName) {
                // Responses go out only when the loaded protocol enables them.
                if (protocolFactory.sendResponse) {
                    sendResponse(cmdName, ResponseCode);
                }
            }
        });


        // Resetting the key to empty makes handshake() send a real handshake frame instead of
        // reporting success at once.
        DeviceStatus.saveHandShakeKey(deviceName, "");
        // Routes send() to the serial port; setSendBlue later sets it to false to use Bluetooth.
        this.protocolFactory.supportSerial = isSupportSerial;
        // A single send thread writes frames in the order send() queued them.
        this.sendThread = Executors.newSingleThreadExecutor();


    }

    private Command(String deviceName) {
        // Serial support defaults to on.
        this(deviceName, true);

    }

    /**
     * 释放资源
     * 内部消息释放
     */
    public void release() {
        // The heart thread is dropped so that the next setProtocol creates a new one through
        // startHeart.
        if (heartThread != null) {
            heartThread.shutdownNow();
            heartThread = null;
        }
        // Pending resends, the serial port and the parse and send threads stop too; setProtocol
        // starts them again.
        if (handler != null) {
            handler.removeCallbacks(reSendControlCommand);
        }
        if (serialUtil != null) {
            serialUtil.closeSerial();
        }
        // parseThread keeps its reference, but parseData checks isShutdown and ignores input until
        // setProtocol creates a new executor.
        parseThread.shutdownNow();
        if (sendThread != null) {
            sendThread.shutdownNow();
            // A null sendThread is how setProtocol knows it must recreate both executors; until
            // then send() queues nothing.
            sendThread = null;
        }
        this.protocolFactory.clear();
    }

    /**
     * 设置日志是否输出
     *
     * @param debug
     */
    public static void setDebug(boolean debug) {
        // Static flag, so it switches logging for every instance.
        LogUtils.DEBUG = debug;
    }

    /**
     * 设置控制命令中的开启蜂鸣器状态的名称
     *
     * @param beepName
     */
    public void setBeepName(String beepName) {
        // A null name is stored as empty, and an empty name turns beeping off for single-point
        // control.
        BEEP = (beepName == null ? "" : beepName);
        if (BEEP.equals("")) {
            isBeep = false;
        }
    }


    /**
     * @return mac地址
     */
    public String getMac() {
        // Empty until setProtocol reads it from WiFiUtil; it is also sent back in the AT+WSMAC
        // reply.
        return mac;
    }

    /**
     * @return 返回设备匹配的协议key
     */
    public String getDeviceKey() {
        return protocolFactory.getProtocolKey();
    }


    /**
     * 设置通过蓝牙发送数据
     *
     * @param mDeviceMirror
     */
    public void setSendBlue(DeviceMirror mDeviceMirror) {
        // With supportSerial false, send() writes through mblueCmdUtil instead of the serial port.
        protocolFactory.supportSerial = false;
        mblueCmdUtil = new BlueCmdUtil(mDeviceMirror);
        if (mblueCmdUtil != null) {
            // Drops any partial frame from an earlier transport so that it is not joined to
            // Bluetooth data.
            data.clear();
            // Bluetooth reads feed the same parseData path as serial reads.
            mblueCmdUtil.initReadData(new BlueCmdUtil.BlueReadCallBack() {
                @Override
                public void readData(int len, byte[] buffer) {
                    parseData(len, buffer);
                }
            });
            //监听发送特征是否绑定上
            mblueCmdUtil.setBlueWriteChannelBindCallBack(new BlueCmdUtil.BlueWriteChannelBindCallBack() {
                @Override
                public void bindState(boolean state) {
                    Log.d("Command", "bindState: " + state);
                    if (state) {
                        // An empty stored key means no handshake has completed, so a handshake
                        // frame is sent; otherwise listeners are only told that the handshake is
                        // done.
                        if (DeviceStatus.getHandShakeKey(deviceName).equals("")) {
                            Log.d("Command", "bindState: 1");
                            try {
                                handshake();
                            } catch (CommandException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("Command", "bindState: 2");
                            //握手成功
                            ViewUIManager.instance().notifyParam(deviceName, "HandShake");
                        }
                    }


                }
            });

            // A handshake is also tried at once, and its failure is only printed; the bind
            // callback above tries again when the write channel binds.
            try {
                handshake();
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 从SD卡设置协议文件
     *
     * @param mContext    Context
     * @param folder_name 协议文件路径
     */
    public Command setProtocolFromSD(Context mContext, String folder_name) throws TRDException {
        // The lock is on Command.class, so protocol loading is serialized across all instances,
        // not only this one.
        synchronized (Command.class) {
            setProtocol(mContext, folder_name, true);
        }
        return this;
    }

    /**
     * assets 里的协议设置
     *
     * @param mContext Context
     * @param filename 协议文件名
     * @return Command
     * @throws TRDException TRD解析异常
     */
    public Command setProtocolFromLocal(Context mContext, String filename) throws TRDException {
        synchronized (Command.class) {

            setProtocol(mContext, filename, false);
        }
        return this;
    }

    /**
     * 统一设置协议
     *
     * @param mContext
     * @param file     文件路径
     * @param isFromSD
     * @throws TRDException
     */
    private void setProtocol(Context mContext, String file, boolean isFromSD) throws TRDException {
        // The SD path is loaded by device name through initpt; the asset path is loaded through
        // the Context.
        if (isFromSD) {
            protocolFactory.initpt(deviceName, file);
        } else {
            protocolFactory.initProtocol(mContext, file);
        }
        Command.mContext = new WeakReference<>(mContext);
        // sendThread is null only after release, so both executors are recreated here for reuse.
        if (sendThread == null) {
            parseThread = Executors.newScheduledThreadPool(1);
            sendThread = Executors.newSingleThreadExecutor();
        }
        WiFiUtil.getInstance(mContext).getWifiManager();
        // Fills the MAC that getMac and the AT+WSMAC reply return.
        mac = WiFiUtil.getInstance(mContext).getMacAddress();

        LogUtils.log("setProtocol mac  " + WiFiUtil.getInstance(mContext).getMacAddress());

        // The port is opened on a new thread. Only after openSerial succeeds does the read thread
        // start feeding parseData and a handshake go out. If opening fails, nothing more happens
        // here, and later sends throw.
        if (protocolFactory.supportSerial) {
            //开启线程
            new Thread(() -> {
                serialUtil = new SerialUtil(protocolFactory.serialname,
                        protocolFactory.serial_baudRate,
                        protocolFactory.serial_csize,
                        protocolFactory.serial_parity, protocolFactory.serial_stopbits);
                if (serialUtil.openSerial()) {

                    initCommandReceiver();
                    try {
                        handshake();
                    } catch (CommandException e) {
                        e.printStackTrace();
                    }
                }


            }).start();

        }
        // The heartbeat starts whether or not the port is open yet; a failed poll is only printed.
        startHeart();
        // A protocol with no key, or one that is not standard, is treated as handshaken without
        // any exchange. Otherwise a handshake is tried now. Over serial this can throw because the
        // port thread may not have opened it yet, and that thread sends its own handshake once the
        // port opens.
        if (TextUtils.isEmpty(protocolFactory.getProtocolKey()) || !protocolFactory.isStandard) {
            isHandShake = true;
        } else {
            try {
                handshake();
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * @return 蓝牙是否绑定好了
     */
    public boolean isBindBlueWrite() {
        if (mblueCmdUtil != null) {
            return mblueCmdUtil.isWirteChannelBinded();
        } else {
            return false;
        }
    }


    private void initCommandReceiver() {
        // Does nothing until setProtocol has created serialUtil.
        if (serialUtil != null) {
            // Clears the partial frame before new reads can start arriving.
            data.clear();
            serialUtil.initReadThread(new SerialUtil.SerialPotReadCallBack() {
                @Override
                public void readData(final int len, final byte[] buffer) {
                    parseData(len, buffer);

                }
            });
        }
    }

    /**
     * Runs on parseThread, a single scheduled thread, so buffer_data and data are only touched
     * from one thread and chunks are handled in arrival order. Bytes are dropped entirely while
     * isAnalyzeData is false, and after release.
     */
    public void parseData(final int len, final byte[] buffer) {
        if (!this.protocolFactory.isAnalyzeData || parseThread.isShutdown()) {
            return;
        }
        parseThread.execute(new Runnable() {
            @Override
            public void run() {
                // Before the handshake, each chunk is also read as text in case it is an AT-style
                // exchange; frame parsing below still runs.
                if (!isHandShake) {
                    processHandShake(len, buffer);
                }
                // Once more than 100 bytes are pending, all of them are dropped together with the
                // current chunk, which is never appended. For example, with 101 bytes pending,
                // this chunk is lost as well.
                if (buffer_data.size() > 100) {
                    buffer_data.clear();
                    return;
                }
                for (int i = 0; i < len; i++) {
                    buffer_data.add(buffer[i]);
                }

                // Keeps the type of the last head found during the scan, command or response, for
                // analyzeData.
                boolean isResponse = true;
                int i;


                LogUtils.log("readBuffer: " + HexUtils.bytesToHexString(buffer_data));

                // data is rebuilt on every call by rescanning buffer_data from the start, because
                // buffer_data keeps every byte that no valid frame has taken yet.
                data.clear();


                // Declared outside the loop so that bytes after a head are compared with the
                // length found at that head.
                int framelen = 0;
                //在buff数据里找到每条数据帧 并且丢进commandReceiver做解析
                for (i = 0; i < buffer_data.size(); i++) {
                    int index = 0;
                    // A return value greater than i means a head starts at i and ends just before
                    // that index; a command head is preferred over a response head.
                    int index1 = protocolFactory.isHead(buffer_data, i);
                    int index2 = protocolFactory.isHeadResponse(buffer_data, i);
                    if (index1 > i) {
                        index = index1;
                        isResponse = false;
                    } else if (index2 > i) {
                        index = index2;
                        isResponse = true;
                    } else {
                        index = 0;
                    }


                    if (index > i) {
                        LogUtils.log("find head ,and isResponse" + isResponse);

                        // With no fixed data length configured, the length is read from the buffer
                        // at the head; otherwise the fixed total length is used.
                        if (protocolFactory.mFrameDataLen <= 0 && data.size() < protocolFactory.mFrameAllLength) {
                            framelen = protocolFactory.getFrameLength(buffer_data, i);
                        } else {
                            framelen = protocolFactory.mFrameAllLength;
                        }


                        LogUtils.log("find framelen :" + framelen);
                        // A partial frame already longer than the new length is dropped; a shorter
                        // one is kept, and the head bytes are appended after it.
                        if (data.size() > framelen) {
                            data.clear();
                        }

                        // A zero length leaves the head uncopied. i = index - 1 makes the loop's
                        // increment land on the first byte after the head.
                        if (framelen != 0) {
                            for (int p = i; p < index; p++) {
                                data.add(buffer_data.get(p));
                            }
                            i = index - 1;
                        }


                    } else if (data.size() >= 1) {
                        data.add(buffer_data.get(i));

                        int size = data.size();
                        // A complete frame is handed on only if its checksum passes. On success
                        // the bytes up to its end are discarded, and the rest is scanned again.
                        if (size == framelen) {
                            if (protocolFactory.checkData(data,
                                    protocolFactory.checkindex,
                                    protocolFactory.receive_checkendindex, protocolFactory.checklen)) {
                                commandReceiver.analyzeData(isResponse, data);
                                // Removes everything up to the end of the frame, including skipped
                                // bytes before its head; i = -1 restarts the scan at index 0 after
                                // the increment.
                                buffer_data.subList(0, i + 1).clear();
                                data.clear();
                                i = -1;
                                continue;
                            } else {
                                LogUtils.err("check frame  is not valid ");
                                // The failed bytes stay in buffer_data, and the scan continues
                                // from the next byte to look for another head.
                                data.clear();
                            }
                        }

                        // Once data outgrows the expected length, this pass ends, and the pending
                        // bytes are scanned again when the next chunk arrives.
                        if (size > framelen) {
                            data.clear();
                            return;
                        }
                    }

                }

            }
        });
    }

    /**
     * get the first short link handshake
     */
    private void processHandShake(int len, byte[] buffer) {

        // Only the first len bytes are valid, so they are copied out before being decoded with the
        // default charset.
        byte[] redata = new byte[len];
        System.arraycopy(buffer, 0, redata, 0, len);
        String str_temp = new String(redata);
        // Keeps the gathered text short: it is reset once it exceeds 10 characters, so a command
        // split across chunks, such as "AT+" then "WSMAC", still matches.
        if (str.length() > 10) {
            str = "";
        }
        str += str_temp.trim();

        // trim removed whitespace at each chunk's edges, and this also removes line feeds left
        // between chunks.
        str = str.replace("\n", "");

        // Each recognized string gets a fixed reply, and the match ignores case; the first three
        // branches also reset str.
        if ("+++".equalsIgnoreCase(str)) {
            try {
                send("a".getBytes());
                str = "";
                return;
            } catch (CommandException e) {
                e.printStackTrace();
            }
        } else if ("a".equalsIgnoreCase(str)) {
            try {
                send("+ok\r\n\r\n".getBytes());
                str = "";
                return;
            } catch (CommandException e) {
                e.printStackTrace();
            }
        } else if ("AT+WSMAC".equalsIgnoreCase(str)) {
            try {

                // The reply carries the MAC read in setProtocol, or nothing if it has not been
                // read yet.
                String mac = "AT+WSMAC\n\r+ok=" + getMac() + "\r\n\r\n";
                send((mac).getBytes());
                str = "";
                return;
            } catch (CommandException e) {
                e.printStackTrace();
            }
        } else if ("AT+Z".equalsIgnoreCase(str)) {
            try {
                send("AT+Z\n\r+ok\r\n\r\n".getBytes());
                // These last two branches leave str as it is, so it resets only after it passes 10
                // characters.
                DeviceStatus.save(deviceName, SendMac, 1);
                return;
            } catch (CommandException e) {
                e.printStackTrace();
            }
        } else if ("AT+ENTM".equalsIgnoreCase(str)) {
            try {
                send("AT+ENTM\n\r+ok\r\n\r\n".getBytes());
                DeviceStatus.save(deviceName, SendMac, 1);
                return;
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }

        // A chunk that matched none of the strings above, or whose reply failed to send, triggers
        // a handshake frame.
        if (!isHandShake) {
            try {
                handshake();
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 往串口或蓝牙发送数据
     * 同步方法
     */
    private synchronized void send(final byte[] bytes) throws CommandException {
        // Only queues the bytes: the write happens later on sendThread, so a normal return does
        // not mean they were written. After release, sendThread is null and the bytes are dropped
        // without an exception. Exceptions are thrown only when the chosen transport is missing
        // or, for serial, not open.
        if (this.protocolFactory.supportSerial) {
            if (serialUtil != null && serialUtil.isOpen) {
                if (sendThread != null) {
                    sendThread.execute(() -> {
                        // The port can close between queueing and running, so it is checked again
                        // inside the task.
                        if (serialUtil != null && serialUtil.isOpen) {
                            serialUtil.sendCommands(bytes);
                        }
                    });
                }

            } else {
                throw new CommandException("串口打开失败");
            }
        } else {
            if (mblueCmdUtil != null) {
                if (sendThread != null) {
                    sendThread.execute(() -> {
                        mblueCmdUtil.send(bytes);
                    });
                }
            } else {
                throw new CommandException("蓝牙打开失败");
            }
        }

    }

    /**
     * 发送控制命令
     *
     * @param bytes       控制命令
     * @param serialNumber 流水号
     * @throws CommandException
     */
    public synchronized void sendCommands(final int serialNumber, byte[] bytes, byte[] resend) throws CommandException {
        // Before the handshake, the command is not queued: a handshake is attempted and the
        // command is dropped.
        if (isHandShake) {
            // Resets the resend count and the acknowledgement flag so the resend chain starts
            // fresh for this command.
            sendTimes = 0;
            isReceiverMUC = false;
            LogUtils.log("sendCommands", HexUtils.bytesToHexString(bytes));
            send(bytes);


            // The resend frame comes from the protocol built with isresend set, so it can differ
            // from the first frame.
            reSendCommand(serialNumber, resend);
        } else {
            try {
                handshake();

            } catch (CommandException e) {
                e.printStackTrace();
            }
        }

    }


    private void startHeart() {
        // Polling runs only if the protocol enables it: the first query goes out after 1000 ms,
        // and later ones heartFrequency ms after the previous one finishes.
        if (this.protocolFactory.sendHeart) {
//        轮询
            heartThread = Executors.newScheduledThreadPool(1);
            heartThread.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        askstatusAll();
                    } catch (CommandException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000, this.protocolFactory.heartFrequency, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * 重发命令机制
     */
    private void reSendCommand(int serialNumber, byte[] bytes) {
        // A single Runnable is reused, so a new control command replaces the pending resend of the
        // previous one instead of adding a second chain.
        if (this.protocolFactory.resendTimes > 0) {
            if (reSendControlCommand == null) {
                reSendControlCommand = new ReSendControlCommand();
            }
            reSendControlCommand.setCommand(bytes);
            reSendControlCommand.setSerial(serialNumber);
            if (handler == null) {
                // The resend runs on the main looper; send() only queues the bytes there, so the
                // main thread does no I/O.
                handler = new Handler(Looper.getMainLooper());
            }
            handler.removeCallbacks(reSendControlCommand);
            handler.postDelayed(reSendControlCommand, this.protocolFactory.resendInterval);
        }
    }

    /**
     * 控制单个功能点
     * <p>
     *
     * @param ctrlname 控制的功能名字
     * @param ctrlval  控制的值
     */
    public synchronized void control(String ctrlname, int ctrlval) throws CommandException {
        LogUtils.log("duanyl", "control: " + ctrlname + ":" + ctrlval);
        // Without single-point support, the command goes through controlAll, which always sets
        // BEEP to 1 whatever isBeep holds.
        if (this.protocolFactory.supportSignleContorl) {
            control(ctrlname, ctrlval, isBeep);
        } else {
            controlAll(ctrlname, ctrlval, true);
        }


    }

    /**
     * 控制多个功能点
     *
     * @param ctrlmap 功能点名字对应的值, key：功能名字 value 数值[整数]
     * @throws CommandException
     */
    public void control(Map<String, Object> ctrlmap) throws CommandException {

        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry :
                ctrlmap.entrySet()) {
            String key = entry.getKey();
            // Every value must be an Integer, or the cast throws ClassCastException; a trigger
            // that names a function already in the map overwrites its value.
            Integer value = (Integer) entry.getValue();
            map.put(key, value);
            List<PTrigger> triggers = protocolFactory.getFunctioinValTrigger(key, value);
            if (triggers == null) {
                continue;
            } else {
                for (int i = 0; i < triggers.size(); i++) {
                    key = triggers.get(i).getFunc();
                    value = Integer.valueOf(triggers.get(i).getFunc_val());
                    map.put(key, value);
                }
            }

        }
        // In single-point mode no BEEP entry is added to the map, unlike the one-name overload.
        if (this.protocolFactory.supportSignleContorl) {
            //单个控制
            byte[] bytes = protocolFactory.getCommands("CONTROL_SIGNLE", map, false);
            byte[] resendData = protocolFactory.getCommands("CONTROL_SIGNLE", map, true);
            sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);
        } else {
            controlAll(map, true);
        }

    }


    /**
     * 控制多个功能点
     *
     * @param jsonArray {“name”：“开关机”，“values”：1} 等等逐个[json]
     * @throws CommandException
     */
    public void control(JSONArray jsonArray) throws CommandException {
        JSONObject json = new JSONObject();
        // Merges the entries into one object keyed by name; a later duplicate name replaces the
        // earlier value, and malformed entries are printed and skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = null;
            try {
                jo = jsonArray.getJSONObject(i);
                json.putOpt(jo.getString("name"), jo.getInt("values"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        byte[] bytes = getControlDataByJSON(json, false);
        byte[] resendData = getControlDataByJSON(json, true);
        sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);
    }

    /**
     * 控制多个功能点
     *
     * @param json 功能名字对应值的json对象
     * @throws CommandException
     */
    public void control(JSONObject json) throws CommandException {
        byte[] bytes = getControlDataByJSON(json, false);
        byte[] resendData = getControlDataByJSON(json, true);
        sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);
    }


    private synchronized void control(String ctrlname, Object val, boolean isBeep) throws CommandException {
        // LinkedHashMap keeps insertion order: BEEP first, then the trigger values, then the
        // requested function.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        if (isBeep) {
            map.put(BEEP, 1);
        }

        List<PTrigger> triggers = protocolFactory.getFunctioinValTrigger(ctrlname, (Integer) val);
        if (triggers != null) {
            for (int i = 0; i < triggers.size(); i++) {
                String func = triggers.get(i).getFunc();
                String funcVal = triggers.get(i).getFunc_val();
                map.put(func, Integer.valueOf(funcVal));
            }
        }
        // Added last, so the requested value wins over a trigger that names the same function.
        map.put(ctrlname, val);
        byte[] bytes = protocolFactory.getCommands("CONTROL_SIGNLE", map, false);
        byte[] resendData = protocolFactory.getCommands("CONTROL_SIGNLE", map, true);
        sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);


    }

    /**
     * 控制单个功能点
     *
     * @param ctrlname
     * @param val
     * @param isBeep
     * @throws CommandException
     */
    private synchronized void controlAll(String ctrlname, Object val, boolean isBeep) throws CommandException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        // Here the requested function comes first, so a trigger that names the same function
        // replaces the requested value.
        map.put(ctrlname, val);
        //蜂鸣器开启
        if (isBeep) {
            map.put(BEEP, 1);
        } else {
            map.put(BEEP, 0);
        }
        List<PTrigger> triggers = protocolFactory.getFunctioinValTrigger(ctrlname, (Integer) val);

        if (triggers != null) {
            for (int i = 0; i < triggers.size(); i++) {
                map.put(triggers.get(i).getFunc(), Integer.valueOf(triggers.get(i).getFunc_val()));
            }
        }

        byte[] bytes = protocolFactory.getCommands("CONTROL", map, false);
        byte[] resendData = protocolFactory.getCommands("CONTROL", map, true);
        sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);
    }

    /**
     * 控制多个功能点
     *
     * @param map map.put(ctrlname,val);
     * @throws CommandException
     */
    private synchronized void controlAll(Map<String, Object> map, boolean isBeep) throws CommandException {

        // Validates every name before anything is built: an id of 0 or below means the protocol
        // does not define it, and read-only functions are rejected; either case throws before any
        // send.
        for (String ctrlname : map.keySet()) {
            int id = protocolFactory.getFunctioinId(ctrlname);
            if (id <= 0) {
                throw new CommandException(ctrlname + "非法， 功能名称不在TRD有定义");
            } else {
                if (protocolFactory.getFunctioinIsOnlyRead(ctrlname)) {
                    throw new CommandException(ctrlname + "非法， 功能名称TRD定义为不可控");
                }
            }
        }
        //蜂鸣器开启
        if (isBeep) {
            // Writes BEEP into the caller's map; because it is added after the check, BEEP itself
            // is never validated.
            map.put(BEEP, 1);
        } else {
            map.put(BEEP, 0);
        }

        byte[] bytes = protocolFactory.getCommands("CONTROL", map, false);
        byte[] resendData = protocolFactory.getCommands("CONTROL", map, true);
        sendCommands(protocolFactory.getSerialNumber(), bytes, resendData);
    }


    /**
     * 向控制板发送查询数据状态
     *
     * @throws CommandException
     */
    public synchronized void askstatusAll() throws CommandException {
        // The query skips the handshake check and resend tracking, so the heartbeat polls even
        // before a handshake.
        byte[] bytes = protocolFactory.getCommands("QUERY", null, true);
        LogUtils.log("askstatusAll bytes: " + HexUtils.bytesToHexString(bytes));
        send(bytes);
    }

    /**
     * 向控制板发送握手命令
     *
     * @throws CommandException
     */
    public void handshake() throws CommandException {
        LogUtils.log("send handshake " + DeviceStatus.getHandShakeKey(deviceName));

        // With no stored key, a handshake frame is sent and isHandShake is set later by the
        // receiver's callback; with a stored key, the handshake is marked done at once.
        if (DeviceStatus.getHandShakeKey(deviceName).equals("")) {
            byte[] bytes = protocolFactory.getShakeCmd();
            send(bytes);
        } else {

            isHandShake = true;
            //握手成功
            ViewUIManager.instance().notifyParam(deviceName, "HandShake");
        }

    }


    /**
     * 发送命令
     *
     * @param type
     * @param isresend
     * @throws CommandException
     */
    public void sendCmd(String type, boolean isresend) throws CommandException {
        // Sends any frame type the protocol defines, with no handshake check or resend tracking.
        byte[] bytes = protocolFactory.getCommands(type, null, isresend);
        LogUtils.log("sendCmd bytes: " + HexUtils.bytesToHexString(bytes));
        send(bytes);
    }

    public void sendResponse(String type, int responseCode) {
        // A failed send is printed, not thrown, because the receiver callback calls this.
        try {
            send(getResponse(type, responseCode));
        } catch (CommandException e) {
            e.printStackTrace();
        }
    }

    public byte[] getControlDataByJSON(JSONObject json, boolean isresend) throws CommandException {
        // Stores BEEP as 1 for this device on both the first and the resend build.
        DeviceStatus.save(deviceName, Command.BEEP, 1);
        Log.d("Command", "getControlDataByJSON: ");
        byte[] bytes = null;
        if (this.protocolFactory.supportSignleContorl) {
            Log.d("Command", "getControlDataByJSON: 1");
            bytes = protocolFactory.getCommandsFromJson("CONTROL_SIGNLE", json, isresend);
        } else {
            Log.d("Command", "getControlDataByJSON: 2");
            bytes = protocolFactory.getCommandsFromJson("CONTROL", json, isresend);
        }

        return bytes;
    }


    public synchronized byte[] getResponseAllSataus() throws CommandException {
        // Builds the response to a status query with response code 0.
        return getResponse("QUERY", 0);
    }

    public synchronized byte[] getResponse(String responseType, int ResponseCode) throws CommandException {
        return protocolFactory.getCommands(responseType, null, ResponseCode, true, true);
    }

    public synchronized byte[] getResponse(int sendCode, int ResponseCode) throws CommandException {
        // Maps a received command code to its type name; an unknown code passes a null type to the
        // factory.
        return protocolFactory.getCommands(protocolFactory.cmdCodeTypeMap.get(sendCode), null, ResponseCode, true, true);
    }

    public byte[] getContorlCmd(boolean isresend) throws CommandException {
        // BEEP is saved only when building the first frame, not the resend frame.
        if (!isresend) {
            DeviceStatus.save(deviceName, Command.BEEP, 1);
        }
        return protocolFactory.getCommands(this.protocolFactory.supportSignleContorl ? "CONTROL_SIGNLE" : "CONTROL", null, isresend);
    }

    public void bind(StatusCallback statusCallback) {
        // An empty device name binds the callback globally, and any other name binds it to that
        // device; unbind follows the same rule, so a callback must be unbound through an instance
        // with the same name.
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().bind(statusCallback);
        } else {
            ViewUIManager.instance().bind(deviceName, statusCallback);
        }
    }

    public void bind(ErrorCallback callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().bind(callback);
        } else {
            ViewUIManager.instance().bind(deviceName, callback);
        }
    }

    public void bind(CmdTypeDataListener callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().bind(callback);
        } else {
            ViewUIManager.instance().bind(deviceName, callback);
        }

    }

    public void bind(ParamCallback callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().bind(callback);
        } else {
            ViewUIManager.instance().bind(deviceName, callback);
        }
    }

    public void unbind(StatusCallback statusCallback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().unbind(statusCallback);
        } else {
            ViewUIManager.instance().unbind(deviceName, statusCallback);
        }

    }

    public void unbind(ErrorCallback callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().unbind(callback);
        } else {
            ViewUIManager.instance().unbind(deviceName, callback);
        }
    }

    public void unbind(CmdTypeDataListener callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().unbind(callback);
        } else {
            ViewUIManager.instance().unbind(deviceName, callback);
        }
    }

    public void unbind(ParamCallback callback) {
        if (TextUtils.isEmpty(deviceName)) {
            ViewUIManager.instance().unbind(callback);
        } else {
            ViewUIManager.instance().unbind(deviceName, callback);
        }
    }


    /**
     * Shared by every control command: sendCommands and reSendCommand overwrite its serial and
     * bytes before each new post.
     */
    private class ReSendControlCommand implements Runnable {
        private int serial = 0;
        private byte[] bytes;

        public void setCommand(byte[] command) {
            this.bytes = command;
        }

        public void setSerial(int serial) {
            this.serial = serial;
        }

        public int getSerial() {
            return serial;
        }

        @Override
        public void run() {
            Log.d("duanyl", "ReSendCommand: ");
            // For example, with resendTimes 3, the first run sends with sendTimes 1 and reposts
            // because 1 < 2, and the second run sends with sendTimes 2 and stops. That makes three
            // sends with the original; an acknowledgement before a run stops the chain unless
            // isMustReSend.
            if (!isReceiverMUC || protocolFactory.isMustReSend) {
                Log.d("duanyl", "ReSendCommand: " + HexUtils.bytesToHexString(this.bytes));
                LogUtils.log("ReSendCommand run: " + HexUtils.bytesToHexString(this.bytes));
                sendTimes++;
                try {
                    send(this.bytes);
                } catch (CommandException e) {
                    e.printStackTrace();
                }
                if (sendTimes < protocolFactory.resendTimes - 1) {
                    reSendCommand(serial, bytes);
                }
            }
        }

    }
}
