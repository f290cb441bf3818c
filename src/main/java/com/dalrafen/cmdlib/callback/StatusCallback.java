/*
 * Listener that names a type and receives an integer status code on change.
 */
package com.dalrafen.cmdlib.callback;

public interface StatusCallback {
    String getType();

    void statueChanged( int code);
}
