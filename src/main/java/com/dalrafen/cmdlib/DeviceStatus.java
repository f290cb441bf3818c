/*
 * Keeps device state in two places: a static JSON buffer of status values waiting to be reported,
 * and persistent key-value storage reached through SPUtils with the context held by
 * Command.mContext. Each persistent entry lives under a namespace, where "" is the default and a
 * device name selects that device's own store. Status values, control values (stored with a "TP_"
 * prefix), error maps, handshake data and the protocol JSON all go through this storage. The
 * getAll methods ask ProtocolTask for the protocol's function names and then read each value back.
 * Every storage call is skipped while no context is available, and reads then fall back to a
 * default.
 */
package com.dalrafen.cmdlib;

import android.text.TextUtils;
import android.util.Log;

import com.dalrafen.cmdlib.protocol.bean.PTFunction;
import com.dalrafen.cmdlib.util.SPUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus{
    /**
     * Status values saved since the last getStatus or clear; null means nothing is pending. Keys
     * carry no device prefix, so when the same key is saved for two devices, only the later value
     * is kept here.
     */
    private static JSONObject statusjson;

    public synchronized static void save(String key, Object values) {
        if (TextUtils.isEmpty(key))
            return;
        // Created lazily, so clear can drop the whole buffer by setting it to null.
        if (statusjson == null) {
            statusjson = new JSONObject();
        }

        try {
            // putOpt does nothing when values is null, so a null is not buffered and is not an
            // error; the same null is still passed to SPUtils below.
            statusjson.putOpt(key, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a context the value is only buffered, so get keeps returning the old or default
        // value.
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), "", key, values);
        }
    }

    /**
     * Same as save(key, values), but the value is persisted into the device's namespace; the
     * buffer entry still carries only the bare key.
     */
    public synchronized static void save(String device, String key, Object values) {
        if (TextUtils.isEmpty(key))
            return;
        if (statusjson == null) {
            statusjson = new JSONObject();
        }

        try {
            statusjson.putOpt(key, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, key, values);
        }
    }

    public synchronized static void saveControlVal(String device, String key, Object values) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            // The "TP_" prefix keeps a control value apart from a status value of the same name in
            // the same namespace, so save and saveControlVal for key "temp" do not overwrite each
            // other.
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "TP_" + key, values);
        }
    }

    public synchronized static int getControlVal(String device, String key) {
        if (Command.mContext == null || Command.mContext.get() == null || TextUtils.isEmpty(key))
            return 0;

        // Reads the same prefixed key written by saveControlVal, with 0 as the default; the stored
        // value must be an Integer for this cast to succeed.
        return (Integer) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "TP_" + key, 0);

    }

    public synchronized static String getStatus() {
        // Reading drains the buffer: a second call with no save in between returns "".
        String str = statusjson == null ? "" : statusjson.toString();
        clear();
        return str;
    }

    public synchronized static void clear() {
        statusjson = null;
    }

    public synchronized static int get(String key) {
        if (Command.mContext != null && Command.mContext.get() != null && !TextUtils.isEmpty(key)) {
            // Reads the default namespace, and the stored value must be an Integer for the cast.
            // An empty key or a missing context gives 0, the same result as an unset key.
            return (Integer) SPUtils.get(Command.mContext.get().getApplicationContext(), "", key, new Integer(0));
        }
        return 0;

    }

    public synchronized static int get(String device, String key) {
        if (Command.mContext != null && Command.mContext.get() != null && !TextUtils.isEmpty(key)) {
            // Device-namespace counterpart of get(key), with the same fallbacks to 0.
            return (Integer) SPUtils.get(Command.mContext.get().getApplicationContext(), device, key, new Integer(0));
        }
        return 0;

    }

    /**
     * Maps each function name in the default protocol to its stored value, so a function that was
     * never saved appears with 0; with no stored protocol the result is "{}".
     */
    public static String getAllStatusToJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        List<PTFunction> functions = ProtocolTask.getProtocolFunctions("");
        for (PTFunction fun : functions) {
            String name = fun.getName();
            int value = get("", fun.getName());
            json.putOpt(name, value);
        }

        return json.toString();
    }

    /**
     * Same map as getAllStatusToJsonString, returned as an object instead of a string.
     */
    public static JSONObject getAllStatus() throws JSONException {
        JSONObject json = new JSONObject();
        List<PTFunction> functions = ProtocolTask.getProtocolFunctions("");
        for (PTFunction fun : functions) {
            String name = fun.getName();
            int value = get("", fun.getName());
            json.putOpt(name, value);
        }

        return json;
    }

    /**
     * Both the function list and the values are read from the device's namespace.
     */
    public static JSONObject getAllStatus(String device) throws JSONException {
        JSONObject json = new JSONObject();
        List<PTFunction> functions = ProtocolTask.getProtocolFunctions(device);
        for (PTFunction fun : functions) {
            String name = fun.getName();
            int value = get(device, fun.getName());
            json.putOpt(name, value);
        }

        return json;
    }

    public static JSONObject getAllData() throws JSONException {
        JSONObject json = new JSONObject();
        List<PTFunction> datas = ProtocolTask.getProtocolFunctions("");
        for (PTFunction data : datas) {
            // Only functions whose permission string equals "477" are included, whereas
            // getAllStatus includes every function.
            if (data.getPermission().equals("477")) {
                String name = data.getName();
                int value = get("", data.getName());
                json.putOpt(name, value);
            }
        }

        return json;
    }

    public static JSONObject getAllData(String device) throws JSONException {
        JSONObject json = new JSONObject();
        List<PTFunction> datas = ProtocolTask.getProtocolFunctions(device);
        for (PTFunction data : datas) {
            if (data.getPermission().equals("477")) {
                String name = data.getName();
                // Values come from the device's namespace, under the same "477" filter as
                // getAllData().
                int value = get(device, data.getName());
                json.putOpt(name, value);
            }
        }

        return json;
    }

    /**
     * Keeps one name per code in a JSON map, stored as a string under "Device_ERROR"; a code
     * already present keeps its first name. For example, with {"E1":"a"} stored,
     * addError("E1","b") changes nothing, and addError("E2","c") stores {"E1":"a","E2":"c"}.
     */
    public synchronized static void addError(String code, String errorName) throws JSONException {

        if (code == null)
            return;
        String err = getErorr();
        JSONObject json = new JSONObject();
        if (!err.equals("")) {
            // If the stored string cannot be parsed, this constructor throws JSONException to the
            // caller.
            json = new JSONObject(err);
        }
        if (err.equals("") || !json.has(code)) {
            json.putOpt(code, errorName);
            Log.d("cmdlib", "addError: "+json.toString());
            if (Command.mContext != null && Command.mContext.get() != null) {
                SPUtils.put(Command.mContext.get().getApplicationContext(), "", "Device_ERROR", json.toString());
            }
        }
    }

    /**
     * Like addError(code, errorName), on device's own map; an unset map ("-") counts as empty.
     */
    public synchronized static void addError(String device,String code, String errorName) throws JSONException {

        if (code == null)
            return;
        // Without a context getErorr(device) returns "" rather than "-", and after
        // removeError(device) the stored value is ""; both cases count as an empty map here.
        String err = getErorr(device).equals("-") ? "" : getErorr(device);
        JSONObject json = new JSONObject();
        if (!err.equals("")) {
            json = new JSONObject(err);
        }
        if (err.equals("") || !json.has(code)) {
            json.putOpt(code, errorName);
            Log.d("cmdlib", "addError "+device+":"+json.toString());
            if (Command.mContext != null && Command.mContext.get() != null) {
                SPUtils.put(Command.mContext.get().getApplicationContext(), device, "Device_ERROR",
                        json.toString());
            }
        }

    }

    public static void removeError() throws JSONException {

        if (Command.mContext != null && Command.mContext.get() != null) {
            // An empty string, not a removed key, marks the map as cleared; getErorr then returns
            // "" and the next addError starts a new map.
            SPUtils.put(Command.mContext.get().getApplicationContext(), "", "Device_ERROR",
                    "");
            return;
        }

    }

    public static void removeError(String device) throws JSONException {

        if (Command.mContext != null && Command.mContext.get() != null) {
            // After this, getErorr(device) returns "" instead of its unset default "-".
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "Device_ERROR",
                    "");
            return;
        }

    }

    /**
     * Returns the default namespace's error map exactly as stored, or "" when none has been saved
     * or no context exists.
     */
    public static String getErorr() {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), "", "Device_ERROR",
                    "");
        }
        return "";
    }

    /**
     * Unlike getErorr(), an unset device map reads as "-", while a missing context gives "";
     * addError treats both as empty.
     */
    public static String getErorr(String device) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "Device_ERROR",
                    "-");
        }
        return "";
    }

    public static String getParam(String param) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), "", param,
                    "");
        }
        return "";
    }

    /**
     * Reads a string parameter from the device namespace, or "" when it is unset or there is no
     * context; the value must have been stored as a String for the cast.
     */
    public static String getParam(String device, String param) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, param
                    , "");
        }
        return "";
    }

    public static void saveParam(String s, String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), "", s,
                    val);
            return;
        }


    }

    public static void saveParam(String device, String s, String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, s,
                    val);
            return;
        }


    }

    public static void saveDeviceType(String device, String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "HandShake_device_type",
                    val);
            return;
        }


    }

    public static String getDeviceType(String device) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            // An unset type reads as "00", while a missing context gives "".
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "HandShake_device_type",
                    "00");
        }
        return "";
    }

    public static void saveDeviceVersion(String device, String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "HandShake_version",
                    val);
            return;
        }


    }

    public static String getDeviceVersion(String device) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            // Same defaults as getDeviceType: "00" when unset, "" when there is no context.
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "HandShake_version",
                    "00");
        }
        return "";
    }

    public static void saveHandShakeKey(String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), "", "HandShake",
                    val);
            return;
        }


    }

    /**
     * Device-namespace counterpart of saveHandShakeKey(val), read back by getHandShakeKey(device).
     */
    public static void saveHandShakeKey(String device,String val) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "HandShake",
                    val);
            return;
        }


    }


    public static String getHandShakeKey() {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), "", "HandShake",
                    "");
        }
        return "";
    }
    public static String getHandShakeKey(String device) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "HandShake",
                    "");
        }
        return "";
    }
    /**
     * Stores the protocol JSON that ProtocolTask parses on every lookup; the "" namespace holds
     * the default protocol.
     */
    public static void saveProtocol(String device,String json) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            SPUtils.put(Command.mContext.get().getApplicationContext(), device, "Protocol",
                    json);
            return;
        }
    }
    public static String getProtocol(String device) {
        if (Command.mContext != null && Command.mContext.get() != null) {
            // An empty result makes each ProtocolTask lookup for this device give an empty list,
            // null or "", depending on the method.
            return (String) SPUtils.get(Command.mContext.get().getApplicationContext(), device, "Protocol",
                    "");
        }
        return "";

    }

    /**
     * Function names come from the device's protocol, and the zeros are written into the device's
     * namespace. Each zero also enters the pending buffer, so the next getStatus reports them.
     */
    public static void clearStatusHistory(String device) {
        List<PTFunction> functions = ProtocolTask.getProtocolFunctions(device);
        for (PTFunction fun : functions) {
            String name = fun.getName();
            save(device, name, 0);
        }
    }
    //重载 清除默认参数与device无关
    public static void clearStatusHistory() {
        // Uses the default protocol and the "" namespace; each zero also enters the pending buffer
        // through save.
        List<PTFunction> functions = ProtocolTask.getProtocolFunctions("");
        for (PTFunction fun : functions) {
            String name = fun.getName();
            save(name, 0);

        }

    }
}
