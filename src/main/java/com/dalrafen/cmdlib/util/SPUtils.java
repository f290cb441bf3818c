/*
 * Persists per-device key/value pairs in private SharedPreferences files named cmdlib_device_ plus
 * the device name, so device "A" uses cmdlib_device_A and the default device uses cmdlib_device_.
 * put picks the typed setter from the value's runtime class, and get picks the typed getter from
 * the default's class. A value must therefore be read back with a default of the same type it was
 * stored with.
 */
package com.dalrafen.cmdlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences with one file per device; "" and null are the default device. A value is
 * stored by its type (String, Integer, Boolean, Float, Long) and read by the default's type.
 */
public class SPUtils {
    private static final String FILE_PREFIX = "cmdlib_device_";

    private static SharedPreferences preferences(Context context, String device) {
        return context.getSharedPreferences(FILE_PREFIX + (device == null ? "" : device), Context.MODE_PRIVATE);
    }

    public static void put(Context context, String device, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context, device).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, such as Double, is stored as its toString() text.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() updates the in-memory map at once and writes the file in the background, so a
        // get that follows already sees the value.
        editor.apply();
    }

    public static Object get(Context context, String device, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context, device);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }
}
