/*
 * Shared constants for the serial command protocol. basic_protocol is a complete default protocol
 * in JSON: three functions (POWER, FAN, LAMP) with value ranges and cross-triggers, a frame layout
 * of head (2 bytes), serial number, command type, length and checksum (1 byte each) plus a
 * variable data field, a SUM checksum over pids 1 to 5, and serial and resend settings. The byte
 * type codes match the JSON cmdtype codes: 0x00 heart, 0x01 handshake, 0x20 query, 0x21 control
 * all and 0x31 single control, so TYPE_CONTROL is the single-parameter code. The string groups
 * name frame fields, command types and checksum kinds, and their values must match the JSON text
 * exactly.
 */
package com.dalrafen.cmdlib;

public class ComConstant {

    /**
     ****************传输部分**********************************
     */

    public static final String basic_protocol =
            "{" +
                    "\"functions\":[" +
                    "{\"id\":\"1\",\"no\":\"1\",\"type\":\"int\",\"value_des\":[{\"data\":\"1\",\"desc\":\"电源开\",\"trigger\":[{\"func\":\"FAN\",\"val\":\"1\"}]},{\"data\":\"0\",\"desc\":\"电源关\",\"trigger\":[{\"func\":\"FAN\",\"val\":\"0\"},{\"func\":\"LAMP\",\"val\":\"0\"}]}],\"values\":[0,1],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"2\",\"value\":0,\"name\":\"POWER\",\"title\":\"电源\"}," +
                    "{\"id\":\"2\",\"no\":\"2\",\"type\":\"int\",\"value_des\":[{\"data\":\"0\",\"desc\":\"风机\"},{\"data\":\"1\",\"desc\":\"小风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]},{\"data\":\"2\",\"desc\":\"中风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]},{\"data\":\"3\",\"desc\":\"大风\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]}],\"values\":[0,3],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"4\",\"value\":0,\"name\":\"FAN\",\"title\":\"风机\"}," +
                    "{\"id\":\"3\",\"no\":\"3\",\"type\":\"int\",\"value_des\":[{\"data\":\"0\",\"desc\":\"照明关\"},{\"data\":\"1\",\"desc\":\"照明开\",\"trigger\":[{\"func\":\"POWER\",\"val\":\"1\"}]}],\"values\":[0,1],\"permission\":\"777\",\"unit\":\"\",\"widget\":\"button\",\"length\":\"2\",\"value\":0,\"name\":\"LAMP\",\"title\":\"照明\"}" +
                    "]," +
                    "\"faults\":[]," +
                    "\"frames\":[" +
                    "{\"pid\":1,\"length\":2,\"ptype\":\"cmdhead\",\"cmdhead\":{\"send\":\"A55A\",\"response\":\"5AA5\"}}," +
                    "{\"pid\":2,\"length\":1,\"ptype\":\"serial_number\"}," +
                    "{\"pid\":3,\"length\":1,\"ptype\":\"cmdtype\",\"cmdtype\":[{\"code\":\"00\",\"type\":\"HEART\"},{\"code\":\"01\",\"type\":\"SHAKE\"},{\"code\":\"20\",\"type\":\"QUERY\"},{\"code\":\"31\",\"type\":\"CONTROL_SIGNLE\"},{\"code\":\"21\",\"type\":\"CONTROL\"},{\"code\":\"ff\",\"type\":\"ERROR\"}]}," +
                    "{\"pid\":4,\"length\":1,\"ptype\":\"cmdlength\"}," +
                    "{\"pid\":5,\"length\":0,\"ptype\":\"cmddata\"}," +
                    "{\"pid\":6,\"length\":1,\"ptype\":\"checksum\",\"checksum\":{\"start_pid\":1,\"end_pid\":5,\"type\":\"SUM\"}}" +
                    "]," +
                    "\"cmdconfig\":{\"SendHeart\":true,\"HeartFrequency\":1000,\"SupportSerial\":true,\"ResendInterval\":100,\"ResendTimes\":5,\"SupportSignleContorl\":true,\"SendResponse\":true,\"AnalyzeData\":true,\"isStandard\":true,\"serial_name\":\"/dev/ttyS1\",\"serial_baudrate\":9600,\"serial_csize\":8,\"serial_parity\":-1,\"serial_stopbits\":1}," +
                    "\"key\":\"\",\"model\":\"PC-001\",\"name\":\"示例设备\",\"secret\":\"YOUR_SECRET_HERE\"}";
    protected static final int DEFAULT_VALUE = 0;
    /**
     * 指令头
     **/
    public static final byte COMMAND_HEAD = (byte) 0xA5;
    /**
     * 返回码
     **/
    public static final byte COMMAND_RESPONSE = (byte) 0x5A;
    /**
     * 心跳
     **/
    public static final byte TYPE_HEART = (byte) 0x00;
    /**
     * 握手
     **/
    public static final byte TYPE_HAND_SHAKE = (byte) 0x01;
    /**
     * 查询所有
     **/
    public static final byte TYPE_SEARCH_ALL = (byte) 0x20;
    /**
     * 控制
     **/
    public static final byte TYPE_CONTROL_ALL = (byte) 0x21;
    /**
     * 控制1个参数
     **/
    public static final byte TYPE_CONTROL = (byte) 0x31;
    /**
     * 错误
     **/
    public static final byte TYPE_ERROR = (byte) 0xff;

    //设备信息标识
    public static final String DEIVCE_VERSOIN = "HandShake_version";
    /**
     * CommandReceiver passes DEIVCE_KEY or DEIVCE_TYPE to ViewUIManager.notifyParam after storing
     * the handshake key or device type, so listeners can tell which parameter changed.
     */
    public static final String DEIVCE_KEY = "HandShake";
    public static final String DEIVCE_MAC = "HandShake_mac";
    public static final String DEIVCE_TYPE = "HandShake_device_type";


    /**
     * ****************帧类型部分参数**********************************
     */

    public static final String FRAME_HEAD = "cmdhead";
    /**
     * CommandReceiver switches on these values as frame ptype strings; basic_protocol's frames use
     * six of them, without cmdversion, device_type and cmdfooter.
     */
    public static final String FRAME_SERIAL_NUMBER = "serial_number";
    public static final String FRAME_VERSION = "cmdversion";
    public static final String FRAME_CMDTYPE = "cmdtype";
    public static final String FRAME_DEVICE_TYPE = "device_type";
    public static final String FRAME_CMDDATA = "cmddata";
    public static final String FRAME_LENGTH = "cmdlength";
    public static final String FRAME_CHECKSUM = "checksum";
    public static final String FRAME_FOOTER = "cmdfooter";


    /**
     * ****************TYPE部分参数**********************************
     */
    public static final String CMDTYPE_HEART = "HEART";
    /**
     * Type names that CommandReceiver.readData switches on; the spelling CONTROL_SIGNLE must match
     * the protocol's cmdtype entry, and MUC_CONTROL has no code in basic_protocol.
     */
    public static final String CMDTYPE_CONTROL = "CONTROL";
    public static final String CMDTYPE_CONTROL_SIGNLE = "CONTROL_SIGNLE";
    public static final String CMDTYPE_QUERY = "QUERY";
    public static final String CMDTYPE_SHAKE = "SHAKE";
    public static final String CMDTYPE_ERROR = "ERROR";
    public static final String CMDTYPE_MUC_CONTROL = "MUC_CONTROL";


    /**
     * ****************checktype部分参数**********************************
     */
    public static final String CHECK_CRC16 = "CRC16";
    /**
     * basic_protocol's checksum frame uses SUM, covering pids 1 through 5.
     */
    public static final String CHECK_CRC8 = "CRC8";
    public static final String CHECK_SUM = "SUM";

}
