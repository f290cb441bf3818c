/*
 * Stand-in for the Bluetooth LE library's logger, through android.util.Log.
 */
package com.vise.log;

import android.util.Log;

public class ViseLog {
    public static void i(String msg) {
        Log.i("ViseLog", msg);
    }
}
