/*
 * Looks up parts of a device's protocol definition. Each method reads the JSON stored by
 * DeviceStatus.saveProtocol and parses it with Gson into a Protocol on every call, with no
 * caching. The list getters return a new list the caller owns, while the lookup methods scan for
 * the first entry whose name matches. An empty stored string yields an empty list, null, or "" for
 * getFunctionTitle.
 */
package com.dalrafen.cmdlib.protocol;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class ProtocolTask {
    /**
     * Static scratch lists that several methods clear and refill. All callers share them, so the
     * methods that use them are synchronized.
     */
    private static LinkedList<Protocol.Function> functions = new LinkedList<Protocol.Function>();
    private static LinkedList<Protocol.Param> params = new LinkedList<Protocol.Param>();
    private static LinkedList<Protocol.Error> errors = new LinkedList<Protocol.Error>();

    /**
     * Also backs DeviceStatus's getAll methods. The local list shadows the static functions field,
     * so this method touches no shared state and is not synchronized.
     */
    public static List<Protocol.Function> getProtocolFunctions(String deviceName){
        String json = DeviceStatus.getProtocol(deviceName);
        LinkedList<Protocol.Function> functions = new LinkedList<Protocol.Function>();
        if(!json.equals("")){
            // The TypeToken subclass only yields the Protocol type, the same as Protocol.class for
            // a non-generic class.
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(json, type);
            functions.addAll(protocol.getFunctions());
        }
        return functions;
    }

    public static LinkedList<Protocol.Error> getProtocolError(String device) {
        String protolStr = DeviceStatus.getProtocol(device);
        LinkedList<Protocol.Error> list = new LinkedList<>();
        if (!protolStr.equals("")) {
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, type);
            list.addAll(protocol.getErrors());
        }
        return list;
    }

    public static LinkedList<Protocol.Param> getProtocolParam(String device) {
        String protolStr = DeviceStatus.getProtocol(device);
        LinkedList<Protocol.Param> list = new LinkedList<>();
        if (!protolStr.equals("")) {
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, type);
            list.addAll(protocol.getParams());
        }
        return list;
    }

    /**
     * Returns the first param named code, or null when none matches or no protocol is stored. It
     * is synchronized because it clears and refills the shared params list; the returned object
     * stays valid after a later call clears that list.
     */
    public static synchronized Protocol.Param getParam(String device,String code) {
        String protolStr = DeviceStatus.getProtocol(device);
        params.clear();
        if (!protolStr.equals("")) {
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, type);
            params.addAll(protocol.getParams());
        }
        for (Protocol.Param param : params) {
            if(param.getName().equals(code)) return param;
        }
        return null;
    }

    /**
     * Same scan as getParam, but over errors, matching code against each error's name.
     */
    public static synchronized Protocol.Error getError(String device,String code){
        String protolStr = DeviceStatus.getProtocol(device);
        errors.clear();
        if (!protolStr.equals("")) {
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, type);
            errors.addAll(protocol.getErrors());
        }
        for (Protocol.Error error : errors) {
            if(error.getName().equals(code)) return error;
        }
        return null;
    }

    /**
     * Returns what getValue_des() gives for the first function named name, or null when no
     * function matches or no protocol is stored.
     */
    public static synchronized List<Protocol.ValueDes> getFunctioinValueList(String device, String name) {
        String protolStr = DeviceStatus.getProtocol(device);
        functions.clear();
        if (!protolStr.equals("")) {
            Type type = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, type);
            functions.addAll(protocol.getFunctions());
        }
        for (Protocol.Function function : functions) {
            if (function.getName().equals(name)){
                return function.getValue_des();
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, returns "" rather than null when no function is named type or no
     * protocol is stored.
     */
    public static synchronized String getFunctionTitle(String device, String type) {
        String protolStr = DeviceStatus.getProtocol(device);
        functions.clear();
        if (!protolStr.equals("")) {
            Type typetoken = new TypeToken<Protocol>(){}.getType();
            Protocol protocol = new Gson().fromJson(protolStr, typetoken);
            functions.addAll(protocol.getFunctions());
        }
        for (Protocol.Function function : functions) {
            if(function.getName().equals(type)) return function.getTitle();
        }
        return "";
    }
}
