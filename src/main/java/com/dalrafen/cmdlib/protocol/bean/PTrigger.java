package com.dalrafen.cmdlib.protocol.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A function set along with a value: its name and the value it takes, as text.
 */
public class PTrigger {
    private String func;
    @SerializedName("val")
    private String func_val;

    public String getFunc() {
        return func;
    }

    public String getFunc_val() {
        return func_val;
    }
}
