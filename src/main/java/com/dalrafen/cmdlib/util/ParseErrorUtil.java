/*
 * Turns a JSON error report into a list of message strings by reading the fixed keys E0 through
 * E15 in that order. Keys that are absent or hold an empty value are skipped, and any other key in
 * the object is ignored. The result is an empty list when none of these keys applies, and null
 * when the text cannot be parsed into a JSON object.
 */
package com.dalrafen.cmdlib.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseErrorUtil {
    /**
     * Example: {"E3":"b","E0":"a","E20":"c"} gives [a, b], ordered by key number rather than by
     * position in the text; E20 lies outside the checked range.
     */
    public static List<String> parse(String error){

        List<String> errorList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(error);
            // optString yields an empty string for a missing key, so one isEmpty test covers both
            // an absent key and an empty value before getString reads it.
            if(!TextUtils.isEmpty(jsonObject.optString("E0"))){
                errorList.add(jsonObject.getString("E0"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E1"))){
                errorList.add(jsonObject.getString("E1"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E2"))){
                errorList.add(jsonObject.getString("E2"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E3"))){
                errorList.add(jsonObject.getString("E3"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E4"))){
                errorList.add(jsonObject.getString("E4"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E5"))){
                errorList.add(jsonObject.getString("E5"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E6"))){
                errorList.add(jsonObject.getString("E6"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E7"))){
                errorList.add(jsonObject.getString("E7"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E8"))){
                errorList.add(jsonObject.getString("E8"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E9"))){
                errorList.add(jsonObject.getString("E9"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E10"))){
                errorList.add(jsonObject.getString("E10"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E11"))){
                errorList.add(jsonObject.getString("E11"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E12"))){
                errorList.add(jsonObject.getString("E12"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E13"))){
                errorList.add(jsonObject.getString("E13"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E14"))){
                errorList.add(jsonObject.getString("E14"));
            }
            if(!TextUtils.isEmpty(jsonObject.optString("E15"))){
                errorList.add(jsonObject.getString("E15"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // Callers must tell this null apart from an empty list: null means the text did not
            // parse, while an empty list means it parsed but held no usable key.
            return null;
        }
        return errorList;
    }
}
