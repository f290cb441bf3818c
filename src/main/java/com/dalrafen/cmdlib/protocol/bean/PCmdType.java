package com.dalrafen.cmdlib.protocol.bean;

/**
 * One entry of the cmdtype table: a hex code and the type name it stands for.
 */
public class PCmdType {
    private String code;
    private String type;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
