/*
 * Stand-in for the Bluetooth LE library's channel property types: only the ones this project uses.
 */
package com.vise.baseble.common;

public enum PropertyType {
    PROPERTY_NOTIFY,
    PROPERTY_WRITE
}
