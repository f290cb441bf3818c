package com.dalrafen.cmdlib.util;

import android.util.Log;

/**
 * Library log through android.util.Log; log() writes only while DEBUG is on, err() always.
 */
public class LogUtils {
    private static final String TAG = "cmdlib";
    public static boolean DEBUG = false;

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void err(String msg) {
        Log.e(TAG, msg);
    }
}
