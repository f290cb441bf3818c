package com.dalrafen.cmdlib.exception;

/**
 * Thrown when a command cannot be built or sent: an unknown or read-only function, or a closed
 * serial or Bluetooth channel.
 */
public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
