/*
 * Routes notifications from the link to listeners registered under a device name, in four
 * independent registries: status, parameter, error and command-type data. Each registry maps a
 * device to a list that is created on first bind, unbind or notify, so no setup call is needed
 * first. Status, parameter and command-type notifications reach only listeners whose getType()
 * equals the given name, tag or type. Error notifications reach every error listener of the
 * device.
 */
package com.dalrafen.cmdlib.callback;

import com.dalrafen.cmdlib.DeviceStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands status, parameter, error and command-type data to the callbacks bound for each device;
 * "" is the default device. Callbacks run on the notifying thread, and binding while a notify
 * runs is safe.
 */
public class ViewUIManager {
    /**
     * Created when the class loads, so instance() needs no locking.
     */
    private static final ViewUIManager instance = new ViewUIManager();

    private final Map<String, List<StatusCallback>> statusCallbacks = new ConcurrentHashMap<>();
    private final Map<String, List<ErrorCallback>> errorCallbacks = new ConcurrentHashMap<>();
    private final Map<String, List<CmdTypeDataListener>> cmdTypeDataListeners = new ConcurrentHashMap<>();
    private final Map<String, List<ParamCallback>> paramCallbacks = new ConcurrentHashMap<>();

    public static ViewUIManager instance() {
        return instance;
    }

    /**
     * Folds null into "" so null and the default device share one list;
     * ConcurrentHashMap.computeIfAbsent creates the list at most once per key even when threads
     * race.
     */
    private static <T> List<T> callbacks(Map<String, List<T>> map, String device) {
        return map.computeIfAbsent(device == null ? "" : device, key -> new CopyOnWriteArrayList<>());
    }

    public void bind(StatusCallback callback) {
        bind("", callback);
    }

    public void bind(String device, StatusCallback callback) {
        callbacks(statusCallbacks, device).add(callback);
    }

    public void unbind(StatusCallback callback) {
        unbind("", callback);
    }

    /**
     * Removing a callback that was never bound changes nothing, but it still leaves an empty list
     * for that device.
     */
    public void unbind(String device, StatusCallback callback) {
        callbacks(statusCallbacks, device).remove(callback);
    }

    public void bind(ErrorCallback callback) {
        bind("", callback);
    }

    public void bind(String device, ErrorCallback callback) {
        callbacks(errorCallbacks, device).add(callback);
    }

    public void unbind(ErrorCallback callback) {
        unbind("", callback);
    }

    public void unbind(String device, ErrorCallback callback) {
        callbacks(errorCallbacks, device).remove(callback);
    }

    public void bind(CmdTypeDataListener listener) {
        bind("", listener);
    }

    public void bind(String device, CmdTypeDataListener listener) {
        callbacks(cmdTypeDataListeners, device).add(listener);
    }

    public void unbind(CmdTypeDataListener listener) {
        unbind("", listener);
    }

    public void unbind(String device, CmdTypeDataListener listener) {
        callbacks(cmdTypeDataListeners, device).remove(listener);
    }

    public void bind(ParamCallback callback) {
        bind("", callback);
    }

    public void bind(String device, ParamCallback callback) {
        callbacks(paramCallbacks, device).add(callback);
    }

    public void unbind(ParamCallback callback) {
        unbind("", callback);
    }

    public void unbind(String device, ParamCallback callback) {
        callbacks(paramCallbacks, device).remove(callback);
    }

    /**
     * name must not be null, since equals is called on it, and a listener whose getType() returns
     * null never matches. Example: notifyStatus("A", "FAN", 3) calls statueChanged(3) only on
     * device A's listeners typed "FAN".
     */
    public void notifyStatus(String device, String name, int value) {
        for (StatusCallback callback : callbacks(statusCallbacks, device)) {
            if (name.equals(callback.getType())) {
                callback.statueChanged(value);
            }
        }
    }

    /**
     * Passes the value DeviceStatus keeps under tag for that device.
     */
    public void notifyParam(String device, String tag) {
        // DeviceStatus.getParam is read again for each matching callback rather than once before
        // the loop.
        for (ParamCallback callback : callbacks(paramCallbacks, device)) {
            if (tag.equals(callback.getType())) {
                callback.valueChanged(DeviceStatus.getParam(device, tag));
            }
        }
    }

    /**
     * Reads DeviceStatus.getErorr() with no device argument and delivers the result to the ""
     * listeners.
     */
    public void notifyError() {
        notifyError("", DeviceStatus.getErorr());
    }

    public void notifyError(String device) {
        notifyError(device, DeviceStatus.getErorr(device));
    }

    /**
     * An unset ("-") or emptied ("") error map is passed as "{}".
     */
    private void notifyError(String device, String errors) {
        // errors must not be null. Every error listener of the device gets the same string, with
        // no type filter.
        String json = errors.equals("") || errors.equals("-") ? "{}" : errors;
        for (ErrorCallback callback : callbacks(errorCallbacks, device)) {
            callback.findError(json);
        }
    }

    /**
     * The byte array is handed over as is, so every listener of one type receives the same array
     * instance.
     */
    public void notifyCmdData(String device, String type, byte[] data) {
        for (CmdTypeDataListener listener : callbacks(cmdTypeDataListeners, device)) {
            if (type.equals(listener.getType())) {
                listener.readData(data);
            }
        }
    }
}
