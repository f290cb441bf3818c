package com.dalrafen.cmdlib.protocol.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One described value of a function, with the functions it triggers and its timer.
 */
public class PValueDes {
    @SerializedName("data")
    private int val;
    @SerializedName("desc")
    private String des;
    private List<PTrigger> trigger;
    private int timer;

    public int getVal() {
        return val;
    }

    public String getDes() {
        return des;
    }

    public List<PTrigger> getTrigger() {
        return trigger;
    }

    public int getTimer() {
        return timer;
    }

    public boolean isTimer() {
        return timer > 0;
    }
}
