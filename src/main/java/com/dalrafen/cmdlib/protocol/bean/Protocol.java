/*
 * Root of a parsed protocol: the functions, the faults, the frame layout, the cmdconfig settings,
 * and the device's key, model and name.
 */
package com.dalrafen.cmdlib.protocol.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson bean of a protocol JSON in the format of ComConstant.basic_protocol.
 */
public class Protocol {
    public List<PTFunction> functions;
    public List<PTFunction> faults;
    private List<PCFrame> frames;
    @SerializedName("cmdconfig")
    private PConfig configs;
    public String key;
    public String model;
    public String name;

    public List<PTFunction> getFunctions() {
        return functions;
    }

    /**
     * Returns the list read from the JSON key "faults".
     */
    public List<PTFunction> getErrors() {
        return faults;
    }

    public List<PCFrame> getPcFrames() {
        return frames;
    }

    public PConfig getConfigs() {
        return configs;
    }
}
