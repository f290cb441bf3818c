/*
 * Stand-in for the Bluetooth LE library's device model: the callbacks hand it on, nothing reads it.
 */
package com.vise.baseble.model;

public class BluetoothLeDevice {
}
