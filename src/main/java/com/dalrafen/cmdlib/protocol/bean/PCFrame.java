/*
 * Gson bean for one entry of the protocol's "frames" array: the field's pid, its length in bytes
 * and its ptype, plus the extra settings that ptype uses. A key the JSON lacks leaves its field
 * null or 0.
 */
package com.dalrafen.cmdlib.protocol.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One field of the frame layout ("frames"): its pid, byte length and ptype, with the head codes,
 * command type table, checksum range or footer that its ptype needs.
 */
public class PCFrame {
    private int pid;
    private int length;
    private String ptype;
    private CmdHead cmdhead;
    /**
     * Filled from the JSON key "cmdtype", which is singular even though it holds a list.
     */
    @SerializedName("cmdtype")
    private List<PCmdType> cmdtypes;
    private CheckSum checksum;
    @SerializedName("cmdfooter")
    private String footer;

    public int getPid() {
        return pid;
    }

    public int getLength() {
        return length;
    }

    public String getPtype() {
        return ptype;
    }

    public CmdHead getCmdhead() {
        return cmdhead;
    }

    public List<PCmdType> getCmdtypes() {
        return cmdtypes;
    }

    public CheckSum getChecksum() {
        return checksum;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Holds separate head codes, as text, for the frames the app sends and for the replies it
     * receives.
     */
    public static class CmdHead {
        @SerializedName("send")
        private String sendCode;
        @SerializedName("response")
        private String responseCode;

        public String getSendCode() {
            return sendCode;
        }

        public String getResponseCode() {
            return responseCode;
        }
    }

    /**
     * start_pid and end_pid are pids of other frame fields and bound the bytes the check covers;
     * type names the algorithm, such as the "CRC8" that a test sets.
     */
    public static class CheckSum {
        private int start_pid;
        private int end_pid;
        private String type;

        public int getStart_pid() {
            return start_pid;
        }

        public int getEnd_pid() {
            return end_pid;
        }

        public String getType() {
            return type;
        }
    }
}
