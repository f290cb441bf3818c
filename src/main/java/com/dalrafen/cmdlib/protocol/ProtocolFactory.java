/*
 * Turns a JSON protocol description into the byte layout of device frames, then builds outgoing
 * frames and checks incoming ones against that layout. A built-in protocol is parsed at
 * construction so a default frame layout exists; initpt or initProtocol later load a protocol and
 * fill lookup maps from function number, name, and name plus value to the function's width,
 * permission and triggers. getCommands walks the frame segments in pid order, asks getCmdData for
 * the data segment, and computes the checksum over the bytes already written to the shared
 * commands buffer. For CONTROL_SIGNLE the data is one number-plus-value entry per function; for
 * CONTROL it is a bit-packed status block. On the receiving side, isHead, getFrameLength and
 * checkData use the header bytes, length-field offset and checksum range that initFrames derived,
 * and current function values are read from and written to DeviceStatus by device name.
 */
package com.dalrafen.cmdlib.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalrafen.cmdlib.ComConstant;
import com.dalrafen.cmdlib.Command;
import com.dalrafen.cmdlib.DeviceStatus;
import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.exception.CommandException;
import com.dalrafen.cmdlib.exception.TRDException;
import com.dalrafen.cmdlib.protocol.bean.PCFrame;
import com.dalrafen.cmdlib.protocol.bean.PCmdType;
import com.dalrafen.cmdlib.protocol.bean.PTFunction;
import com.dalrafen.cmdlib.protocol.bean.PTrigger;
import com.dalrafen.cmdlib.protocol.bean.PValueDes;
import com.dalrafen.cmdlib.protocol.bean.Protocol;
import com.dalrafen.cmdlib.util.ByteUtil;
import com.dalrafen.cmdlib.util.CRC16;
import com.dalrafen.cmdlib.util.CRC8;
import com.dalrafen.cmdlib.util.FileUtil;
import com.dalrafen.cmdlib.util.HexUtils;
import com.dalrafen.cmdlib.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolFactory {
    /**
     * These runtime switches and serial settings keep their defaults until initConfig copies them
     * from a loaded protocol's configs block; a protocol without that block leaves them unchanged.
     */
    public boolean sendHeart = false;
    public int heartFrequency = 1000;
    public boolean supportSerial = true;
    public int resendInterval = 0;
    public int resendTimes = 0;
    public boolean supportSignleContorl = true;
    public boolean sendResponse = true;
    public boolean isStandard = true;
    public boolean isAnalyzeData = true;
    public String serialname = "/dev/ttyS1";
    public int serial_baudRate = 9600;
    public int serial_csize = 8;
    public int serial_parity = -1;
    public int serial_stopbits = 1;
    /**
     * Six-byte handshake frame: the default send header, a zero byte, the handshake type code and
     * two zero bytes.
     */
    private static byte[] shakeFrame = new byte[]{(byte) 0xA5, (byte) 0x5A, 0x00,
            ComConstant.TYPE_HAND_SHAKE, 0x00, 0x00};

    private String deviceName = "";
    public Protocol protocol;

    /**
     * Static, so every instance shares it and each constructor call parses it again; initFrames
     * falls back to its frames when no loaded protocol supplies any.
     */
    public static Protocol basic_protocol;// 基础类型转换协议中都有的自定义转换规则
    /**
     * Keyed by function name joined with the value's text, so FAN with value 2 gives the key FAN2;
     * filled by initFunctions and read by getFunctioinValIsTimer.
     */
    private LinkedHashMap<String, PValueDes> functionValdecsMap = new LinkedHashMap<>();// 功能值对象的转换信息
    // 功能状态值对应的trigger信息
    private LinkedHashMap<String, List<PTrigger>> functionValTriggerMap = new LinkedHashMap<>();

    private LinkedHashMap<String, PTFunction> functionLinkedHashMap = new LinkedHashMap<>();// 功能数据的LinkedHashMap对象
    private LinkedHashMap<String, PValueDes> errorValdecsMap = new LinkedHashMap<>();// 错误值对象的转换信息
    /**
     * Uses the same name-plus-value keys as functionValTriggerMap, filled from the protocol's
     * faults by initErrors.
     */
    private LinkedHashMap<String, List<PTrigger>> errorValTriggerMap = new LinkedHashMap<>();
    private LinkedHashMap<String, PTFunction> errorLinkedHashMap = new LinkedHashMap<>();
    // 参数功能数据的LinkedHashMap对象
    private LinkedHashMap<String, PTFunction> paramLinkedHashMap = new LinkedHashMap<>();

    /**
     * These map numbers to names for functions, faults and parameters; lookups by id go through
     * them to reach the name-keyed maps above.
     */
    private LinkedHashMap<Integer, String> functionMap = new LinkedHashMap<>();
    private LinkedHashMap<Integer, String> errorMap = new LinkedHashMap<>();
    private LinkedHashMap<Integer, String> paramMap = new LinkedHashMap<>();

    public int mFrameCount;
    public int mFrameAllLength;// 帧总长度（各帧段长度之和）
    public int mFrameDataLen;// 数据帧长度,根据数据帧内容
    /**
     * Byte offset of the length field inside a frame, counted as the sum of the segment lengths
     * before it: 4 in the built-in layout (2 header, 1 serial, 1 type). getFrameLength reads the
     * length only when this is above zero.
     */
    public int mFrameAllLengthIndex;
    public byte[] mFrameHead = new byte[]{(byte) 0xA5, (byte) 0x5A};// 默认帧头
    public byte[] mFrameHeadResponse = new byte[]{(byte) 0x5A, (byte) 0xA5};// 默认应答帧头
    /**
     * Segments keyed by pid; getCommands walks pids 1 to size in order, so the pids need to run
     * from 1 without gaps for every segment to be written.
     */
    public LinkedHashMap<Integer, PCFrame> pcFrameLinkedHashMap = new LinkedHashMap<>();
    public LinkedHashMap<String, String> cmdTypeMap = new LinkedHashMap<>();// 命令类型编码对应Map
    public LinkedHashMap<Integer, String> cmdCodeTypeMap = new LinkedHashMap<>();// 命令类型编码对应Map
    /**
     * Offsets of the first and last byte the checksum covers. initFrames sets both from the
     * checksum segment's pids; getCommands then overwrites checkendindex with the position just
     * before the checksum of the frame being built.
     */
    public int checkindex = 0;
    public int checkendindex = 5;
    /**
     * Number of checksum bytes; doCalculateCheckData fills one, or two for CRC16 with checklen 2.
     */
    public int checklen;
    /**
     * Last byte covered by the checksum of the most recent frame accepted by getFrameLength,
     * relative to the frame start.
     */
    public int receive_checkendindex;
    /**
     * Selects the algorithm in doCalculateCheckData and checkData: SUM, CRC8 or CRC16. Any other
     * text yields zero check bytes when sending and a check value of 0 when receiving.
     */
    public String checkType = "SUM";
    /**
     * Counter for the serial_number segment; being a byte, it wraps from 127 to -128.
     */
    private byte serialNumber;
    public boolean isMustReSend = false;

    /**
     * Parses the built-in protocol first so a frame layout exists before any protocol file is
     * loaded; no functions are known until initpt or initProtocol runs.
     */
    public ProtocolFactory(String device) {
        initBasicProtocol();
        deviceName = device;
    }

    /**
     * 初始化协议基础文件
     */
    private void initBasicProtocol() {
        // The built-in layout is a 2-byte header, serial, type and length bytes, a data segment of
        // configured length 0 whose size comes from the data, and one SUM checksum byte over pids
        // 1 to 5.
        String basic = "{\"functions\":[{\"id\":\"1\",\"no\":\"1\",\"type\":\"int\",\"value_des\":[{\"data\":\"1\",\"desc\":\"电源开\",\"trigger\":[{\"func\":\"FAN\",\"val\":\"1\"}]},{\"data\":\"0\",\"desc\":\"电源关\",\"trigger\":[{\"func\":\"FAN\",\"val\":\"0\"},{\"func\":\"LAMP\",\"val\":\"0\"}]}],\"values\":[0,1],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"2\",\"value\":0,\"name\":\"POWER\",\"title\":\"电源\"},{\"id\":\"2\",\"no\":\"2\",\"type\":\"int\",\"value_des\":[{\"data\":\"0\",\"desc\":\"风机\"},{\"data\":\"1\",\"desc\":\"小风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]},{\"data\":\"2\",\"desc\":\"中风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]},{\"data\":\"3\",\"desc\":\"大风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]}],\"values\":[0,3],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"4\",\"value\":0,\"name\":\"FAN\",\"title\":\"风机\"},{\"id\":\"3\",\"no\":\"3\",\"type\":\"int\",\"value_des\":[{\"data\":\"0\",\"desc\":\"照明关\"},{\"data\":\"1\",\"desc\":\"照明开\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]}],\"values\":[0,1],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"2\",\"value\":0,\"name\":\"LAMP\",\"title\":\"照明\"}],\"faults\":[],\"frames\":[{\"pid\":1,\"length\":2,\"ptype\":\"cmdhead\",\"cmdhead\":{\"send\":\"A55A\",\"response\":\"5AA5\"}},{\"pid\":2,\"length\":1,\"ptype\":\"serial_number\"},{\"pid\":3,\"length\":1,\"ptype\":\"cmdtype\",\"cmdtype\":[{\"code\":\"00\",\"type\":\"HEART\"},{\"code\":\"01\",\"type\":\"SHAKE\"},{\"code\":\"20\",\"type\":\"QUERY\"},{\"code\":\"31\",\"type\":\"CONTROL_SIGNLE\"},{\"code\":\"21\",\"type\":\"CONTROL\"},{\"code\":\"ff\",\"type\":\"ERROR\"}]},{\"pid\":4,\"length\":1,\"ptype\":\"cmdlength\"},{\"pid\":5,\"length\":0,\"ptype\":\"cmddata\"},{\"pid\":6,\"length\":1,\"ptype\":\"checksum\",\"checksum\":{\"start_pid\":1,\"end_pid\":5,\"type\":\"SUM\"}}],\"cmdconfig\":{\"SendHeart\":true,\"HeartFrequency\":1000,\"SupportSerial\":true,\"ResendInterval\":100,\"ResendTimes\":5,\"SupportSignleContorl\":true,\"SendResponse\":true,\"AnalyzeData\":true,\"isStandard\":true,\"serial_name\":\"/dev/ttyS1\",\"serial_baudrate\":9600,\"serial_csize\":8,\"serial_parity\":-1,\"serial_stopbits\":1},\"key\":\"\",\"model\":\"PC-001\",\"name\":\"示例油烟机\",\"secret\":\"YOUR_APP_SECRET\"}";
        LogUtils.log("initBasicProtocol 1: " + basic);
        Type type = new TypeToken<Protocol>() {
        }.getType();
        Gson gson = new Gson();
        // Only basic_protocol is set here; protocol stays null, so initFrames takes its frames
        // from this object.
        basic_protocol = gson.fromJson(basic, type);
        initFrames();
    }

    /**
     * 加载协议文件
     *
     * @throws TRDException 文件出错包未找到等异常情况
     */
    public void initpt(String device, String path) throws TRDException {
        // The device argument, not deviceName, is the key the raw text is saved under in
        // DeviceStatus.
        File file = new File(path);
        if (!file.exists()) {
            throw new TRDException(path + "文件不存在");
        }
        String temp = FileUtil.readFile(path, "UTF_8").toString();
        if (TextUtils.isEmpty(temp)) {
            throw new TRDException(path + "文件打开失败");
        }
        Type type = new TypeToken<Protocol>() {
        }.getType();

        Gson gson = new Gson();
        protocol = gson.fromJson(temp, type);
        DeviceStatus.saveProtocol(device, temp);

        // initFunctions and initErrors read protocol and must run after it is parsed. initConfig
        // goes last and rebuilds the frame layout only when the protocol has a configs block;
        // otherwise the previous layout stays.
        initFunctions();
        initErrors();
        initConfig();
    }

    /**
     * 初始化特殊需求配置参数
     */
    private void initConfig() {
        if (protocol.getConfigs() != null) {
            sendHeart = protocol.getConfigs().isSendHeart();
            heartFrequency = protocol.getConfigs().getHeartFrequency();
            supportSerial = protocol.getConfigs().isSupportSerial();
            resendInterval = protocol.getConfigs().getResendInterval();
            resendTimes = protocol.getConfigs().getResendTimes();
            supportSignleContorl = protocol.getConfigs()
                    .isSupportSignleContorl();
            sendResponse = protocol.getConfigs().isSendResponse();
            isMustReSend = protocol.getConfigs().isMustReSend();
            isStandard = protocol.getConfigs().isStandard();
            isAnalyzeData = protocol.getConfigs().isAnalyzeData();

            serialname = protocol.getConfigs().serialname;
            serial_baudRate = protocol.getConfigs().serial_baudrate;
            serial_csize = protocol.getConfigs().serial_csize;
            serial_parity = protocol.getConfigs().serial_parity;
            serial_stopbits = protocol.getConfigs().serial_stopbits;

            // Frames are recomputed after the config copy, so the loaded protocol's frame list
            // replaces the built-in one.
            initFrames();
        }
        LogUtils.log("initConfig: resendInterval:" + resendInterval + ",resendTimes:" + resendTimes);
    }

    /**
     * 初始化缓存
     */
    private void initFrames() {
        // Uses the loaded protocol's frames, or the built-in ones when none is loaded or it has no
        // frame list; with neither, every derived value keeps its old state.
        List<PCFrame> pcFrames = null;
        if (protocol != null) {
            pcFrames = protocol.getPcFrames();
        }
        if (pcFrames == null && basic_protocol != null) {
            pcFrames = basic_protocol.getPcFrames();
        }
        if (pcFrames != null) {
            mFrameAllLength = 0;
            pcFrameLinkedHashMap.clear();
            cmdTypeMap.clear();
            cmdCodeTypeMap.clear();
            mFrameCount = pcFrames.size();
            if (mFrameCount > 0) {
                pcFrameLinkedHashMap = new LinkedHashMap<>();
                PCFrame pcFrame;
                List<PCmdType> tempCmdtypes = null;
                for (int i = 0; i < mFrameCount; i++) {
                    pcFrame = pcFrames.get(i);
                    // Offsets are running sums of segment lengths in list order, so the list must
                    // already be in frame order.
                    pcFrameLinkedHashMap.put(pcFrame.getPid(), pcFrame);
                    Log.d("Command", "initFrames: " + pcFrame.getPtype() + "," + pcFrame.getLength());
                    if (pcFrame.getPtype().equals("cmdtype")) {
                        tempCmdtypes = pcFrames.get(i).getCmdtypes();
                    }
                    if (pcFrame.getPtype().equals("cmdlength")) {
                        // Taken before this segment's length is added, so it is the offset where
                        // the length byte starts.
                        mFrameAllLengthIndex = mFrameAllLength;
                    }
                    if (pcFrame.getPtype().equals("cmdhead")) {
                        mFrameHead = HexUtils.hexStr2Bytes(pcFrames.get(i)
                                .getCmdhead().getSendCode());
                        mFrameHeadResponse = HexUtils.hexStr2Bytes(pcFrames.get(i)
                                .getCmdhead().getResponseCode());
                    }
                    // getCheckSumIndex sums the lengths of pids already put in the map, so the
                    // checksum's pids must come earlier in the list; with start_pid 1 and end_pid
                    // 5 in the built-in layout this gives 0 and 4.
                    if (pcFrame.getPtype().equals("checksum")) {
                        checkindex = getCheckSumIndex(pcFrame.getChecksum()
                                .getStart_pid());
                        checkendindex = getCheckSumIndex(pcFrame.getChecksum()
                                .getEnd_pid());
                        receive_checkendindex = checkendindex;
                        checklen = pcFrame.getLength();
                        checkType = pcFrame.getChecksum().getType();
                    }
                    // A non-zero data length makes getFrameLength treat every frame as fixed size.
                    if (pcFrame.getPtype().equals("cmddata")) {
                        mFrameDataLen = pcFrame.getLength();
                    }
                    // With a data segment of length 0, the total is the size of an empty frame: 6
                    // bytes in the built-in layout.
                    mFrameAllLength = mFrameAllLength + pcFrame.getLength();
                }
                Log.d("Command", "initFrames: mFrameAllLength:'" + mFrameAllLength + ",mFrameAllLengthIndex:" + mFrameAllLengthIndex);
                // Builds both directions of the command type table: name to hex code text for
                // sending, and the integer that ByteUtil.getInt makes of the decoded code back to
                // the name for receiving.
                for (int i = 0; tempCmdtypes != null && i < tempCmdtypes.size(); i++) {
                    cmdTypeMap.put(tempCmdtypes.get(i).getType(), tempCmdtypes
                            .get(i).getCode());
                    Log.d("Command", "initFrames: 1:" + tempCmdtypes.get(i).getCode());
                    int code = ByteUtil.getInt(HexUtils.hexStr2Bytes(tempCmdtypes.get(i).getCode()));
                    Log.d("Command", "initFrames: 2:" + code);
                    cmdCodeTypeMap.put(code, tempCmdtypes.get(i)
                            .getType());
                    Log.d("Command", "initFrames: 3:" + cmdCodeTypeMap.get(code));
                }
            }
        }
    }

    /**
     * 从assets 下面读取json文件
     *
     * @throws TRDException
     */
    public void initProtocol(Context context, String path) throws TRDException {
        // Only the path text is checked for .json; anything else is rejected before the asset is
        // opened.
        if (path.contains(".json")) {
            String assetsToString = null;
            try {
                assetsToString = getAssetsToString(context
                        .getApplicationContext().getAssets().open(path));
            } catch (IOException e) {
                throw new TRDException(path + "文件打开失败");
            }
            Type type = new TypeToken<Protocol>() {
            }.getType();
            Gson gson = new Gson();
            protocol = gson.fromJson(assetsToString, type);
            // Saved under deviceName after FileUtil.replaceBlank, whereas initpt saves the file
            // text as read under the given device.
            DeviceStatus.saveProtocol(deviceName,
                    FileUtil.replaceBlank(assetsToString));
            initFunctions();
            initErrors();
            initConfig();
        } else {
            throw new TRDException("文件格式错误，请放入json格式的文件");
        }
    }

    /**
     * Drops the loaded protocol and its name, number and frame maps. Afterwards the getters return
     * their no-protocol defaults and getCommands returns an empty array until a protocol is loaded
     * again. The frame-derived numbers and command type tables keep their values.
     */
    public void clear() {
        Log.d("Command", "clear: ");
        functionLinkedHashMap.clear();
        functionMap.clear();
        paramLinkedHashMap.clear();
        paramMap.clear();
        errorLinkedHashMap.clear();
        errorMap.clear();
        pcFrameLinkedHashMap.clear();
        protocol = null;
    }

    /**
     * 初始化告警字段
     */
    private void initErrors() {
        // Requires protocol to be set, and each fault needs a value_des list.
        if (protocol.faults != null) {
            int len = protocol.faults.size();
            if (len > 0) {
                errorLinkedHashMap = new LinkedHashMap<>();
                errorMap = new LinkedHashMap<>();
                for (int i = 0; i < len; i++) {
                    errorLinkedHashMap.put(protocol.faults.get(i).getName(),
                            protocol.faults.get(i));
                    errorMap.put(protocol.faults.get(i).getNo(),
                            protocol.faults.get(i).getName());
                }
                int len1;
                PValueDes temp;
                String name;
                List<PValueDes> values;
                for (int i = 0; i < len; i++) {
                    name = protocol.faults.get(i).getName();
                    values = protocol.faults.get(i).getValue_des();
                    len1 = values.size();
                    for (int j = 0; j < len1; j++) {
                        temp = values.get(j);
                        // The key is the fault name plus the value's text, the same scheme
                        // getErrorValTrigger rebuilds from a name and an int.
                        errorValdecsMap
                                .put(name + values.get(j).getVal(), temp);
                        errorValTriggerMap.put(name + values.get(j).getVal(),
                                values.get(j).getTrigger());
                    }
                }

            }
        }
    }

    /**
     * 初始化功能字
     */
    private void initFunctions() {
        // Works in two passes: the first indexes each function by name and by number, the second
        // records each value description and its trigger list under name plus value text.
        int len = protocol.functions == null ? 0 : protocol.functions.size();
        int len1 = 0;
        if (len > 0) {
            functionLinkedHashMap = new LinkedHashMap<>();
            functionMap = new LinkedHashMap<>();
            for (int i = 0; i < len; i++) {
                functionLinkedHashMap.put(protocol.functions.get(i).getName(),
                        protocol.functions.get(i));
                // A second function with the same number replaces the first in functionMap, while
                // both stay under their names.
                functionMap.put(protocol.functions.get(i).getNo(),
                        protocol.functions.get(i).getName());
            }
            PValueDes temp;
            String name;
            List<PValueDes> values;
            for (int i = 0; i < len; i++) {
                name = protocol.functions.get(i).getName();
                values = protocol.functions.get(i).getValue_des();
                len1 = values.size();
                for (int j = 0; j < len1; j++) {
                    temp = values.get(j);
                    functionValdecsMap.put(name + values.get(j).getVal(), temp);
                    functionValTriggerMap.put(name + values.get(j).getVal(),
                            values.get(j).getTrigger());
                }
            }

        }
    }

    /**
     * 获取协议所有功能
     */
    public List<PTFunction> getProtocolFunctions() {
        // Returns a new empty list when nothing is loaded, so callers such as getCmdControlData
        // see zero functions.
        if (protocol == null) {
            return new LinkedList<>();
        }
        return protocol.getFunctions();
    }

    /**
     * 获取协议中可控功能所占的字节数
     */
    public byte getProtocolFunctionsLenght() {
        if (protocol == null) {
            return 0;
        }
        int bit = 0;
        int len = protocol.functions.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                if (!protocol.functions.get(i).getPermission().equals("477")
                        || protocol.functions.get(i).getLength() < 8) {
                    bit += protocol.functions.get(i).getLength();
                }
            }
        }
        // Sums the bits of all functions except read-only ("477") ones of 8 bits or more, which
        // getCmdControlData skips without leaving a gap, and rounds up to whole bytes: 8 bits give
        // 1 byte, 9 bits give 2.
        return (byte) (bit / 8 + (bit % 8 > 0 ? 1 : 0));
    }

    /**
     * Unlike getProtocolFunctions, this returns null when no protocol is loaded.
     */
    public List<PTFunction> getProtocolErrors() {
        if (protocol == null) {
            return null;
        }
        return protocol.getErrors();
    }

    /**
     * 读取文件获取文件内容字符串
     */
    public String getAssetsToString(InputStream is) {
        // Lines are joined with their line breaks removed; an IOException ends reading and returns
        // whatever was read, which can be empty.
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            is.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }

    /**
     * Returns the number of bytes the frame starting at start_index should have. A fixed data
     * length gives mFrameAllLength at once. Otherwise the length byte is read and the checksum is
     * checked where that length puts it; a mismatch or a missing length falls back to
     * mFrameAllLength. In the built-in layout with length byte 2, the check covers offsets 0 to 6,
     * the stored checksum is at 7, and 8 is returned.
     */
    public int getFrameLength(LinkedList<Byte> datas, int start_index) {
        @SuppressWarnings("unchecked") LinkedList<Byte> bytes = (LinkedList<Byte>) datas.clone();
        int cmdLength = 0;
        if (mFrameDataLen > 0) {// 帧数据长度确定时，直接返回总长度，不校验帧数据
            return mFrameAllLength;
        }
        // 帧中有数据长度字段时，读取帧数据长度
        if (mFrameAllLengthIndex > 0) {
            // If the length byte has not arrived yet, cmdLength stays 0 and the frame is checked
            // as one with no data.
            if (bytes.size() > start_index + mFrameAllLengthIndex) {
                // byteValue is signed, so a length byte above 0x7F gives a negative cmdLength.
                cmdLength = bytes.get(start_index + mFrameAllLengthIndex)
                        .byteValue();
            }
        }
        // 数据不够时直接返回帧最小值（mFrameAllLength）,避免不必要的校验。
        if (cmdLength > 0) {
            if ((start_index + mFrameAllLength) > bytes.size()) {
                return mFrameAllLength;
            }
        }

        // 根据帧最后的校验和，进行校验数据帧的合法性。
        if (checkData(bytes, start_index + checkindex, start_index
                        + mFrameAllLength + cmdLength - checklen - 1,
                checklen)) {
            LogUtils.log("check frame length is valid ");
            // With checklen 1 this is the byte just before the checksum, for example 6 for an
            // 8-byte frame.
            receive_checkendindex = mFrameAllLength + cmdLength - 2;
            return mFrameAllLength + cmdLength;
        } else {
            LogUtils.err("check frame length is not valid ");
            return mFrameAllLength;
        }
    }

    /**
     * Returns the index just past the send header when every header byte matches at start_index,
     * else start_index itself; A5 5A at 0 gives 2. The list must hold more bytes than the header
     * reaches, so a header with nothing after it is not reported.
     */
    public int isHead(LinkedList<Byte> bytes, int start_index) {
        int result = 0;
        if (bytes.size() > mFrameHead.length + start_index) {
            for (int i = 0; i < mFrameHead.length; i++) {
                if (bytes.get(i + start_index).byteValue() == mFrameHead[i]) {
                    result++;
                }
            }
            // A partial match counts as none.
            if (result < mFrameHead.length) {
                result = 0;
            }
        }
        return result + start_index;
    }

    /**
     * The same for the response header; a partial match gives start_index. The size check uses the
     * send header's length.
     */
    public int isHeadResponse(LinkedList<Byte> bytes, int start_index) {
        int result = start_index;
        if (bytes.size() > mFrameHead.length + start_index) {
            for (int i = 0; i < mFrameHeadResponse.length; i++) {
                if (bytes.get(i + start_index).byteValue() == mFrameHeadResponse[i]) {
                    result++;
                }
            }
            if (result < start_index + mFrameHeadResponse.length) {
                result = start_index;
            }
        }
        return result;
    }

    /**
     * Sums every byte except the last, letting the byte wrap: 0xA5 + 0x5A gives 0xFF.
     */
    public byte getCheckData(byte[] cmdDatas) {
        byte result = 0;
        for (int i = 0; i < cmdDatas.length - 1; i++) {
            result += cmdDatas[i];
        }
        return result;
    }

    /**
     * Sums every element, skipping nulls, with the same byte wrap.
     */
    public byte getCheckData(LinkedList<Byte> cmdDatas) {
        byte result = 0;
        for (int i = 0; i < cmdDatas.size(); i++) {
            if (cmdDatas.get(i) == null) {
                continue;
            }
            result = (byte) (result + cmdDatas.get(i).byteValue());
        }
        return result;
    }

    /**
     * 进行checkSum(SUM)校验.
     */

    public boolean getCheckData(List<Byte> cmdDatas, int startIndex,
                                int endIndex, byte checkbyte) {
        LogUtils.log(" CheckData--->startIndex:" + startIndex + ",endIndex:"
                + endIndex + ",checkbyte:" + checkbyte + " data "
                + HexUtils.bytesToHexString(cmdDatas));
        // Positions outside [startIndex, endIndex) stay zero and add nothing. Because the byte[]
        // overload drops the array's last slot, an endIndex equal to the list size leaves the
        // final element uncounted.
        byte[] data = new byte[cmdDatas.size()];
        for (int i = startIndex; i < endIndex; i++) {
            if (cmdDatas.get(i) == null) {
                continue;
            }
            data[i] = cmdDatas.get(i).byteValue();
        }
        byte checkdata = getCheckData(data);
        LogUtils.log(" calculate  Data--->checkdata:" + checkdata + ",is valid:"
                + (checkdata == checkbyte));
        return checkdata == checkbyte;
    }

    /**
     * Reads a byte as 0 to 255, so (byte) 0xFF gives 255.
     */
    public int getIntNoSymbol(byte b) {
        return b & 0xFF;
    }

    /**
     * Joins two bytes as an unsigned big-endian value: high 0x01 and low 0x2C give 300.
     */
    public int getTimeByBytes(byte high, byte low) {
        return (high & 0xFF) << 8 | low & 0xFF;
    }

    /**
     * Gives empty text with no protocol, while model and name give null.
     */
    public String getProtocolKey() {
        if (protocol == null) {
            return "";
        }
        return protocol.key;
    }

    public String getProtocolModel() {
        if (protocol == null) {
            return null;
        }
        return protocol.model;
    }

    public String getProtocolName() {
        if (protocol == null) {
            return null;
        }
        return protocol.name;
    }

    /**
     * Bytes the function takes in a CONTROL_SIGNLE entry: its bit length rounded up to whole
     * bytes, plus one for the function number. 2 bits give 2, 9 bits give 3, and an unknown name
     * gives 0.
     */
    public byte getFunctioinLenght(String functionName) {
        if (protocol == null) {
            return 0;
        }
        if (functionLinkedHashMap.get(functionName) != null) {
            int bit = functionLinkedHashMap.get(functionName).getLength();

            return (byte) (bit / 8 + ((bit % 8) == 0 ? 0 : 1) + 1);// 加一个字节的功能码长度
        }
        return 0;
    }

    /**
     * Looks up the value description under name plus value text, so POWER and 1 become POWER1;
     * false when none is defined.
     */
    public boolean getFunctioinValIsTimer(String functionName, int val) {
        if (protocol == null) {
            return false;
        }
        if (functionValdecsMap.get(functionName + val) != null) {
            PValueDes valueDes = functionValdecsMap.get(functionName + val);
            return valueDes.isTimer();
        } else {
            return false;
        }
    }

    public List<PTrigger> getFunctioinValTrigger(String functionName,
                                                 int val) {
        if (protocol == null) {
            return null;
        }
        if (functionValTriggerMap.get(functionName + val) != null) {
            return functionValTriggerMap.get(functionName + val);
        } else {
            return null;
        }
    }

    /**
     * The function number is narrowed to a byte, so numbers above 127 come back negative and
     * unknown names give 0.
     */
    public byte getFunctioinId(String functionName) {
        if (protocol == null) {
            return 0;
        }
        if (functionLinkedHashMap.get(functionName) == null) {
            return 0;
        } else {
            return (byte) functionLinkedHashMap.get(functionName).getNo();
        }
    }

    /**
     * Unknown ids give empty text, never null.
     */
    public String getFunctioinName(int id) {
        if (protocol == null) {
            return "";
        }
        return functionMap.get(id) == null ? "" : functionMap.get(id);
    }

    /**
     * Returns the function's raw bit length by number, not a byte count; 0 for an unknown number.
     */
    public Byte getFunctioinbit(int id) {
        if (protocol == null) {
            return 0;
        }
        String functionName = functionMap.get(id);

        if (functionLinkedHashMap.get(functionName) == null) {
            return 0;
        } else {
            int bit = functionLinkedHashMap.get(functionName).getLength();

            return (byte) (bit);
        }
    }

    /**
     * Unknown names are reported as 777, so they do not count as read-only; with no protocol the
     * result is empty text.
     */
    public String getFunctioinPremission(String functionName) {
        if (protocol == null) {
            return "";
        }
        if (functionLinkedHashMap.get(functionName) == null) {
            return "777";
        }
        return functionLinkedHashMap.get(functionName).getPermission();
    }

    public String getFunctioinPremission(int id) {
        if (protocol == null) {
            return "";
        }

        String functionName = functionMap.get(id);
        if (functionLinkedHashMap.get(functionName) == null) {
            return "777";
        }
        return functionLinkedHashMap.get(functionName).getPermission();
    }

    /**
     * Only the exact text 477 marks a function read-only.
     */
    public boolean getFunctioinIsOnlyRead(String functionName) {
        if (protocol == null) {
            return false;
        }
        String isOnly = getFunctioinPremission(functionName);

        if (isOnly.equals("477")) {
            return true;
        }
        return false;
    }

    /**
     * Has no protocol check of its own; with no protocol the permission is empty text, so the
     * answer is false.
     */
    public boolean getFunctioinIsOnlyRead(int id) {
        String isOnly = getFunctioinPremission(id);

        if (isOnly.equals("477")) {
            return true;
        }
        return false;
    }

    private Byte getParamNo(String functionName) {
        if (protocol == null) {
            return 0;
        }
        if (paramLinkedHashMap.get(functionName) == null) {
            return 0;
        } else {
            return (byte) paramLinkedHashMap.get(functionName).getNo();
        }
    }

    /**
     * Uses the same byte count as getFunctioinLenght, one number byte plus the bit length rounded
     * up, for the parameter table.
     */
    private Byte getParamLength(String functionName) {
        if (protocol == null) {
            return 0;
        }
        if (paramLinkedHashMap.get(functionName) == null) {
            return 0;
        } else {
            int len = 1 + paramLinkedHashMap.get(functionName).getLength() / 8
                    + ((paramLinkedHashMap.get(functionName).getLength() % 8) == 0 ? 0
                    : 1);
            return (byte) len;
        }
    }

    public String getParamName(int id) {
        if (protocol == null) {
            return "";
        }
        // May return null for an unknown id, unlike getFunctioinName.
        return paramMap.get(id);
    }

    public Byte getParambit(int id) {
        if (protocol == null) {
            return 0;
        }
        String functionName = paramMap.get(id);

        if (paramLinkedHashMap.get(functionName) == null) {
            return 0;
        } else {
            int bit = paramLinkedHashMap.get(functionName).getLength();

            return (byte) (bit);
        }
    }

    public PTFunction getError(String errorname) {
        if (protocol == null) {
            return null;
        }
        if (errorLinkedHashMap.get(errorname) == null) {
            return null;
        } else {
            return errorLinkedHashMap.get(errorname);
        }
    }

    /**
     * Resolves the fault number to its name and returns the definition's name, so the result
     * matches getErrorName; unknown numbers give empty text.
     */
    public String getErrorCode(int id) {
        if (protocol == null) {
            return "";
        }

        String errorname = errorMap.get(id);
        if (errorLinkedHashMap.get(errorname) == null) {
            return "";
        } else {
            return errorLinkedHashMap.get(errorname).getName();
        }
    }

    /**
     * Uses the same name-plus-value text key as initErrors writes.
     */
    public List<PTrigger> getErrorValTrigger(String functionName,
                                             int val) {
        if (protocol == null) {
            return null;
        }
        if (errorValTriggerMap.get(functionName + val) != null) {
            return errorValTriggerMap.get(functionName + val);
        } else {
            return null;
        }
    }

    public String getErrorName(int id) {
        if (protocol == null) {
            return "";
        }
        String errorname = errorMap.get(id);
        if (errorLinkedHashMap.get(errorname) == null) {
            return "";
        } else {
            return errorLinkedHashMap.get(errorname).getName();
        }
    }

    /**
     * Shared buffer for the frame being built. getCommands clears and fills it and
     * doCalculateCheckData reads it, so both run inside the synchronized getCommands.
     */
    private LinkedList<Byte> commands = new LinkedList<>();

    /**
     * 获取命令数据。
     *
     * @param type    命令类型
     * @param command 命令内容
     */
    public byte[] getCommands(String type, Map<String, Object> command, boolean isResend) throws CommandException {
        // A resend reuses the current serial number; otherwise addSerialNumber bumps it and the
        // new value is used. Frames built here are never responses.
        return getCommands(type, command, isResend ? serialNumber : addSerialNumber(), false, isResend);
    }

    /**
     * @param type       需要发送的命令类型
     * @param command    需要发送的命令
     * @param serial     序列号
     * @param isResponse 是否是回传的命令
     * @param isResend   是否是重发
     * @return 返回
     * @throws CommandException getCommands异常 如控制名称错误或者是只读
     */
    synchronized public byte[] getCommands(String type,
                                           Map<String, Object> command, int serial, boolean isResponse,
                                           boolean isResend) throws CommandException {
        // The data segment is built before the loop because the length segment, which comes
        // earlier in the frame, needs its size.
        commands.clear();
        int sizepcf = pcFrameLinkedHashMap.size();
        byte[] cmd = new byte[]{};
        try {
            cmd = getCmdData(type, command, isResponse, isResend);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.err("JSONException " + e.getMessage());
        }
        for (int i = 0; i < sizepcf; i++) {
            // Segments are taken as pid 1, 2, and so on, and written in that order; a missing pid
            // is skipped.
            PCFrame pcFrame = pcFrameLinkedHashMap.get(i + 1);
            if (pcFrame == null) {
                continue;
            }

            int pcflen = pcFrame.getLength();
            byte[] pcfData = new byte[pcflen];
            switch (pcFrame.getPtype()) {
                case "cmdhead":
                    String data = isResponse ? pcFrame.getCmdhead()
                            .getResponseCode() : pcFrame.getCmdhead()
                            .getSendCode();
                    pcfData = HexUtils.hexStr2Bytes(data);
                    break;
                case "cmdversion":
                    pcfData = HexUtils.hexStr2Bytes(DeviceStatus.getDeviceVersion(deviceName));
                    break;
                case "device_type":
                    pcfData = HexUtils.hexStr2Bytes(DeviceStatus.getDeviceType(deviceName));
                    break;
                case "serial_number":
                    // ByteUtil.putInt writes the serial into an array of the segment's configured
                    // length.
                    ByteUtil.putInt(pcfData, serial);
                    break;
                case "cmdlength":
                    // This is one length byte. A standard response counts one extra byte for the
                    // result code added in the data segment, so 1 data byte in it gives 2.
                    pcfData = new byte[]{
                            (byte) (cmd == null ? 0 : (isResponse && isStandard ? cmd.length + 1
                                    : cmd.length))};
                    break;
                case "cmdtype":
                    pcfData = HexUtils.hexStr2Bytes(cmdTypeMap.get(type));
                    break;
                case "cmddata":
                    // The result code goes straight into the buffer ahead of the data and is not
                    // part of pcfData; the length segment has already counted it.
                    if (isResponse) {
                        if (isStandard) {// 标准协议添加结果标识码
                            commands.add((byte) 0x00);
                        }
                    }
                    // The configured length is replaced by the real data size, so the length check
                    // below passes for any data. With null data, a zero-filled segment of the
                    // configured size is written.
                    if (cmd != null) {
                        pcfData = cmd;
                        pcflen = cmd.length;
                    }
                    break;
                case "checksum":
                    // Covers everything written so far. In the built-in layout with two data bytes
                    // this is offset 6, so with checkindex 0 the sum runs over offsets 0 to 6.
                    checkendindex = commands.size() - 1;
                    pcfData = doCalculateCheckData();
                    break;
                case "cmdfooter":
                    String foot = pcFrame.getFooter();
                    pcfData = HexUtils.hexStr2Bytes(foot);
                    break;
                default:
                    break;
            }
            // A segment whose bytes differ from its configured length is logged and left out,
            // which shortens the frame.
            if (pcfData.length == pcflen) {
                for (int j = 0; j < pcflen; j++) {
                    commands.add(pcfData[j]);
                }
            } else {
                LogUtils.err("Frame data length error :" + pcFrame.getPtype());
            }
        }
        byte[] data = new byte[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            data[i] = commands.get(i);
        }
        return data;
    }

    /**
     * Computes the checksum over commands from checkindex to checkendindex inclusive. CRC16 is
     * stored low byte first, with the high byte only when checklen is 2; an unknown type gives
     * checklen zero bytes.
     */
    private byte[] doCalculateCheckData() {
        byte data[] = new byte[checklen];
        switch (checkType) {
            case "SUM":
                data[0] = getCheckSUM(commands, checkindex, checkendindex);
                break;
            case "CRC8":
                data[0] = CRC8.calcCrc8(commands, checkindex, checkendindex);
                break;
            case "CRC16":
                int checkCrc16 = CRC16.calcCrc16(commands, checkindex, checkendindex);
                data[0] = (byte) (checkCrc16 & 0xff);
                if (checklen == 2) {
                    data[1] = (byte) ((checkCrc16 & 0xff00) >> 8);
                }
                break;
            default:
                break;
        }
        return data;
    }

    /**
     * Returns the offset of the last byte of segment pid: the lengths of pids 1 to pid summed,
     * minus one. In the built-in layout, pid 5 gives 2+1+1+1+0 = 5, so 4. Any pid of 1 or less
     * gives 0, and only pids already in pcFrameLinkedHashMap are counted.
     */
    public int getCheckSumIndex(int pid) {
        int result = 0;
        if (pid > 1) {
            for (int i = 0; i < pid; i++) {
                if (pcFrameLinkedHashMap.get(i + 1) != null) {
                    result = result + pcFrameLinkedHashMap.get(i + 1).getLength();
                } else {
                    LogUtils.err("Frame CheckSum  index over all length");
                }
            }
            result--;

        }
        return result;
    }

    /**
     * Byte sum over start to end inclusive that wraps at 8 bits; an end at or past the list size
     * returns 0 without summing.
     */
    private byte getCheckSUM(LinkedList<Byte> cmdDatas, int start, int end) {
        byte result = 0;
        if (end >= cmdDatas.size()) {
            return result;
        }
        for (int i = start; i <= end; i++) {
            result += cmdDatas.get(i);
        }
        return result;
    }

    /**
     * For a response the data starts as the full status block, and a CONTROL_SIGNLE or CONTROL
     * type then replaces it. Other types such as QUERY yield null unless building a response,
     * giving a frame whose length byte is 0.
     */
    public byte[] getCmdData(String type, Map<String, Object> command,
                             boolean isResponse, boolean isResend) throws CommandException,JSONException {
        byte[] data = null;
        if (isResponse) {
            data = getCmdControlData(command,isResend);
        }
        // A CONTROL_SIGNLE without a command map sends every writable function with its stored
        // status.
        if (type.equals("CONTROL_SIGNLE")) {
            if (command == null) {
                command = getDefaultAllStatusData();
            }
            data = getCmdControlSignleData(command,isResend);

        } else if (type.equals("CONTROL")) {
            data = getCmdControlData(command,isResend);
        }
        return data;
    }

    /**
     * 获取 默认的所有状态的命令内容
     */
    private Map<String, Object> getDefaultAllStatusData() {
        // Keeps protocol order and leaves out read-only functions; the values come from
        // DeviceStatus for this device.
        Map<String, Object> command = new LinkedHashMap<>();
        Iterator<String> i = functionLinkedHashMap.keySet().iterator();
        String key;

        while (i.hasNext()) {
            key = i.next();
            if (!getFunctioinIsOnlyRead(key)) {
                int data = DeviceStatus.get(deviceName, key);
                command.put(key, data);
            }
        }
        return command;
    }

    /**
     * Writes one entry per command key: the function number, then the value low byte first over
     * the remaining bytes. A 16-bit function with value 0x0102 takes 3 bytes: the number, 0x02,
     * 0x01. A name with no definition takes 0 bytes and adds nothing. Values must be Integer. A
     * read-only name throws CommandException, so no data is returned.
     */
    public byte[] getCmdControlSignleData(Map<String, Object> command,boolean isresend)
            throws CommandException, JSONException {
        Log.d("Command", "getCmdControlSignleData: sigle");
        byte[] data = null;
        if (command != null) {
            LinkedList<Byte> cmd = new LinkedList<>();
            Iterator<String> i = command.keySet().iterator();
            String key;
            while (i.hasNext()) {
                key = i.next();
                int id = getFunctioinId(key);
                if (id < 0) {
                    throw new CommandException(key + "非法， 功能名称不在TRD有定义");
                } else if (getFunctioinIsOnlyRead(key)) {
                    throw new CommandException(key + "非法， 功能名称TRD定义为不可控");
                }
                int len = getFunctioinLenght(key); // 存放 value所占的字节数
                if (len > 0) {
                    cmd.add(getFunctioinId(key));
                }
                int value = (Integer) command.get(key);
                if (isresend && key.equals(Command.BEEP)) {// 针对报警消除 重发时置为0
                    value = 0;
                } else if (!isAnalyzeData) {
                    DeviceStatus.save(deviceName, key, value);
                    ViewUIManager.instance().notifyStatus(deviceName, key, value);
                }
                // len counts the number byte too, so len - 1 value bytes are written.
                for (int j = 0; j < len - 1; j++) {
                    cmd.add((byte) (value >> j * 8));
                }
            }

            data = new byte[cmd.size()];
            for (int j = 0; j < cmd.size(); j++) {
                data[j] = cmd.get(j);
            }
        }

        return data;
    }

    /**
     * Packs the value of every writable function into one bit field, taken in function number
     * order 1, 2, and so on, most significant bits first. Values come from command when it holds
     * the name, else from DeviceStatus. With functions of 2, 4 and 2 bits and values 1, 3, 1: the
     * 1 goes to bits 7-6 (0x40), the 3 to bits 5-2 (0x0C), and the last 1 to bits 1-0, giving the
     * single byte 0x4D.
     */
    synchronized public byte[] getCmdControlData(Map<String, Object> command,boolean isHeart)
            throws JSONException {
        Log.d("Command", "getCmdControlData: ALL");
        byte[] data = null;
        int size = getProtocolFunctions().size();
        byte length = getProtocolFunctionsLenght();
        LinkedList<Byte> cmd = new LinkedList<>();
        int result = 0, len = 0, index = 0, key = 0;
        // index is the bit position reached so far. The loop stops when the byte count from
        // getProtocolFunctionsLenght is filled or every number is tried, so function numbers need
        // to run from 1 to the function count.
        while (index < (length * 8) && key < size) {
            key++;
            int data_tmp = 0;
            boolean isonlyread = getFunctioinIsOnlyRead(key);
            int bit = getFunctioinbit(key).byteValue();
            if (!isonlyread) {
                // i is the number of value bytes plus one, so m below runs over the value bytes,
                // most significant first.
                int i = bit / 8 + ((bit % 8) == 0 ? 0 : 1) + 1;// 加上功能字所需要的一个字节
                // len is the output byte where this field starts, taken before index moves past
                // the field.
                len = index / 8;
                index += bit;
                if (!isHeart || !getFunctioinName(key).equals(Command.BEEP)) {
                    String functionname = getFunctioinName(key);
                    if (command != null && command.containsKey(functionname)) {
                        data_tmp = (Integer) command.get(functionname);
                        if (!isAnalyzeData) {// 未接收命令反馈需要主动改变界面
                            DeviceStatus.save(deviceName, functionname, data_tmp);
                            ViewUIManager.instance().notifyStatus(deviceName, functionname, data_tmp);
                        }
                    } else {
                        data_tmp = DeviceStatus.get(deviceName, functionname);
                    }
                } else {// 心跳需要置报警位为0
                    data_tmp = 0;
                }
                for (int m = 1; m < i; m++) {// 数据写入的起始位置（从1开始）
                    // When the field starts in a later output byte, the finished byte in result is
                    // appended and a new one is begun.
                    if (cmd.size() < (m - 1 + len)) {
                        cmd.add((byte) result);
                        result = 0;
                    }
                    // Value byte m is shifted left by the bits left free in its output byte, (m +
                    // len) * 8 - index, or not at all when none are left. A 4-bit field ending at
                    // bit 6 of byte 0 is shifted by 2.
                    result = result
                            | ((byte) ((data_tmp >> ((i - 1 - m) * 8)) & 0xFF) << ((((m + len) * 8) - index) > 0 ? (((m + len) * 8) - index)
                            : 0) & 0xFF);
                }
            } else if (bit < 8) {
                // Read-only fields under 8 bits still hold their place in the bit field; wider
                // read-only ones take none, matching getProtocolFunctionsLenght.
                index += bit;
            }
        }
        // Up to here the last byte exists only in result, so it is appended now; a block already
        // at full length takes nothing more.
        if (cmd.size() < length) {
            cmd.add((byte) result);
            result = 0;
        }
        data = new byte[cmd.size()];
        for (int j = 0; j < cmd.size(); j++) {
            data[j] = cmd.get(j);
        }
        return data;
    }

    public byte[] getCommandsFromJson(String type, JSONObject jsonobject,
                                      boolean isResend) throws CommandException {
        // Only keys that are protocol functions are taken, in protocol order; other JSON keys are
        // ignored. A value getInt cannot read throws a CommandException, and nothing is sent.
        Map<String, Object> commands = new LinkedHashMap<>();
        Iterator<String> i = functionLinkedHashMap.keySet().iterator();
        String key;
        while (i.hasNext()) {
            key = i.next();
            if (jsonobject.has(key)) {
                int id = getFunctioinId(key);
                if (id < 0) {
                    throw new CommandException(key + "非法， 功能名称不在TRD有定义");
                } else if (getFunctioinIsOnlyRead(key)) {
                    throw new CommandException(key + "非法， 功能名称TRD定义为不可控");
                }
                int data = 0;
                try {
                    data = jsonobject.getInt(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new CommandException(e.getMessage());
                }
                // Resends and other types skip this, leaving the stored status as it was.
                if (type.equals("CONTROL")
                        && (!isResend)) {

                    DeviceStatus.save(deviceName, key, data);// 保持多次控制时可以获取最近的状态
                }
                commands.put(key, data);
            }
        }
        // Goes through the serial-number handling of the three-argument getCommands.
        return getCommands(type, commands, isResend);
    }

    /**
     * Returns the same static array on each call, not a copy, so callers must not write into it.
     */
    public byte[] getShakeCmd() {
        return shakeFrame;
    }

    /**
     * Pre-increments, so the first frame gets 1; after 127 the next is -128.
     */
    public byte addSerialNumber() {
        return ++serialNumber;
    }

    public byte getSerialNumber() {
        return serialNumber;
    }

    /**
     * 获取校验和数据
     */
    public boolean checkData(LinkedList<Byte> data, int start, int end, int len) {
        // Computes the check over start to end inclusive, then compares it with the len bytes that
        // follow end, read low byte first. For SUM with len 1, bytes 0 to 6 are summed and
        // compared with byte 7 read as 0 to 255.
        int check = 0;
        switch (checkType) {
            case "SUM":
                check = getCheckSUM(data, start, end);
                check = check & 0xFF;// 需做转换，为避免符号位的影响。
                break;
            case "CRC8":
                check = CRC8.calcCrc8(data, start, end) & 0xFF;
                break;
            case "CRC16":
                check = CRC16.calcCrc16(data, start, end);
                break;
            default:
                break;
        }
        // The stored check bytes at end + 1 to end + len must exist in the list, or the frame is
        // rejected.
        if (end + len >= data.size()) {
            return false;
        }
        int oldcheck = 0;
        for (int j = 1; j <= len; j++) {
            // Read little-endian, as doCalculateCheckData writes CRC16: the first byte after end
            // is the low one.
            oldcheck += (data.get(j + end) & 0xFF) << (j - 1) * 8;
        }
        return oldcheck == check;
    }
}
