package com.dalrafen.cmdlib.protocol.bean;

import java.util.List;

/**
 * A function or a fault of the protocol; length is the value's size in bits.
 */
public class PTFunction {
    public String name;
    public String title;
    private int no;
    private int length;
    private String permission;
    private List<PValueDes> value_des;

    public String getName() {
        return name;
    }

    public int getNo() {
        return no;
    }

    public int getLength() {
        return length;
    }

    public String getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public List<PValueDes> getValue_des() {
        return value_des;
    }
}
