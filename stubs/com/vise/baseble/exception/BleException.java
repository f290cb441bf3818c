/*
 * Stand-in for the Bluetooth LE library's failure type: an exception with a message.
 */
package com.vise.baseble.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
