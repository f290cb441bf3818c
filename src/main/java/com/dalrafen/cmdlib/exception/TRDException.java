package com.dalrafen.cmdlib.exception;

/**
 * Thrown when a protocol (TRD) file is missing, unreadable or not a .json file.
 */
public class TRDException extends Exception {
    public TRDException(String message) {
        super(message);
    }
}
