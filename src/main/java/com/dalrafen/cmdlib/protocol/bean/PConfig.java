/*
 * Gson bean of the "cmdconfig" settings, with defaults given as field initializers. Gson builds
 * the object through its no-argument constructor before it fills in the keys that are present, so
 * these initial values survive for every key a protocol omits.
 */
package com.dalrafen.cmdlib.protocol.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The protocol's "cmdconfig" block. A key the JSON leaves out keeps ProtocolFactory's default.
 */
public class PConfig {
    @SerializedName("SendHeart")
    private boolean sendHeart = false;
    @SerializedName("HeartFrequency")
    private int heartFrequency = 1000;
    @SerializedName("SupportSerial")
    private boolean supportSerial = true;
    @SerializedName("ResendInterval")
    private int resendInterval = 0;
    @SerializedName("ResendTimes")
    private int resendTimes = 0;
    @SerializedName("SupportSignleContorl")
    private boolean supportSignleContorl = true;
    @SerializedName("SendResponse")
    private boolean sendResponse = true;
    @SerializedName("MustReSend")
    private boolean mustReSend = false;
    @SerializedName("isStandard")
    private boolean standard = true;
    @SerializedName("AnalyzeData")
    private boolean analyzeData = true;
    /**
     * Each serial setting is read from the JSON key of its own field name, except serialname,
     * which comes from "serial_name"; a test points it at a pty path.
     */
    @SerializedName("serial_name")
    public String serialname = "/dev/ttyS1";
    public int serial_baudrate = 9600;
    public int serial_csize = 8;
    /**
     * A negative value stands for no parity; SerialUtil.openSerial handles it.
     */
    public int serial_parity = -1;
    public int serial_stopbits = 1;

    public boolean isSendHeart() {
        return sendHeart;
    }

    public int getHeartFrequency() {
        return heartFrequency;
    }

    public boolean isSupportSerial() {
        return supportSerial;
    }

    public int getResendInterval() {
        return resendInterval;
    }

    public int getResendTimes() {
        return resendTimes;
    }

    public boolean isSupportSignleContorl() {
        return supportSignleContorl;
    }

    public boolean isSendResponse() {
        return sendResponse;
    }

    public boolean isMustReSend() {
        return mustReSend;
    }

    public boolean isStandard() {
        return standard;
    }

    public boolean isAnalyzeData() {
        return analyzeData;
    }
}
