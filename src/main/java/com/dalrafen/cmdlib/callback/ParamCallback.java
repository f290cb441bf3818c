/*
 * Listener that names a type and receives its changed value as a string.
 */
package com.dalrafen.cmdlib.callback;

public interface ParamCallback {
    String getType();

    void valueChanged(String data);
}
