/*
 * Answers questions about a device's protocol by reading its JSON from DeviceStatus.getProtocol
 * and parsing it with Gson into a Protocol on every call, with no cache. The list methods return
 * new lists of functions or errors. The lookup methods scan such a list for a name and return the
 * matching entry, its value descriptions or its title. A device with no stored protocol ("")
 * yields an empty list or the lookup's not-found value.
 */
package com.dalrafen.cmdlib;

import com.dalrafen.cmdlib.protocol.bean.PTFunction;
import com.dalrafen.cmdlib.protocol.bean.PValueDes;
import com.dalrafen.cmdlib.protocol.bean.Protocol;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProtocolTask {

    /**
     * Scratch lists shared by the lookup methods and cleared at the start of each lookup. Those
     * methods are synchronized, so one lookup's list is not cleared or refilled by another.
     */
    private static CopyOnWriteArrayList<PTFunction> functions = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<PTFunction> errors = new CopyOnWriteArrayList<>();

    public static List<PTFunction> getProtocolFunctions(String deviceName) {

        String json = DeviceStatus.getProtocol(deviceName);
        // A fresh local list that shadows the static field, so the caller may keep or change it
        // without affecting other calls.
        LinkedList<PTFunction> functions = new LinkedList<>();
        if (!json.equals("")) {

            Type type = new TypeToken<Protocol>() {
            }.getType();
            // Malformed JSON makes Gson throw here instead of returning an empty list.
            Protocol protocol = new Gson().fromJson(json, type);
            functions.addAll(protocol.getFunctions());
        }

        return functions;
    }

    public static LinkedList<PTFunction> getProtocolError(String device) {

        String json = DeviceStatus.getProtocol(device);
        // Also a fresh local list shadowing the static field of the same name.
        LinkedList<PTFunction> errors = new LinkedList<>();
        if (!json.equals("")) {

            Type type = new TypeToken<Protocol>() {
            }.getType();
            Protocol protocol = new Gson().fromJson(json, type);
            errors.addAll(protocol.getErrors());
        }

        return errors;
    }

    public static synchronized PTFunction getError(String device, String code) {

        String json = DeviceStatus.getProtocol(device);
        // Cleared before refilling, so entries from an earlier device's protocol are not searched.
        errors.clear();
        if (!json.equals("")) {

            Type type = new TypeToken<Protocol>() {
            }.getType();
            Protocol protocol = new Gson().fromJson(json, type);
            errors.addAll(protocol.getErrors());
        }

        for (PTFunction error : errors) {
            // Errors are matched by name against the code and the first match wins; null means no
            // protocol is stored or no error has that code.
            if (error.getName().equals(code)) {
                return error;
            }
        }
        return null;
    }

    public static synchronized List<PValueDes> getFunctioinValueList(String device, String name) {
        String json = DeviceStatus.getProtocol(device);
        functions.clear();
        if (!json.equals("")) {

            Type type = new TypeToken<Protocol>() {
            }.getType();
            Protocol protocol = new Gson().fromJson(json, type);
            functions.addAll(protocol.getFunctions());
        }

        for (PTFunction function : functions) {
            if (function.getName().equals(name)) {
                // Returns the matching function's own value-description list; the method returns
                // null when no function has that name.
                return function.getValue_des();
            }
        }
        return null;
    }

    public static synchronized String getFunctionTitle(String device, String type) {
        String json = DeviceStatus.getProtocol(device);
        functions.clear();
        if (!json.equals("")) {

            Type typetoken = new TypeToken<Protocol>() {
            }.getType();
            Protocol protocol = new Gson().fromJson(json, typetoken);
            functions.addAll(protocol.getFunctions());
        }
        for (PTFunction function : functions) {
            if (function.getName().equals(type)) {
                // The first function with that name supplies the title; the method returns "" when
                // none matches or no protocol is stored.
                return function.getTitle();
            }
        }
        return "";

    }
}
