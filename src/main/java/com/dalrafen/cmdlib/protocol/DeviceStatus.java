/*
 * Keeps device state in two places: an in-memory JSON buffer of recent changes that getStatus()
 * drains, and values persisted through SPUtils under a device name, with "" used by the overloads
 * that take no device. Persistent reads and writes need the application context reached through
 * Command.mContext; when the context it refers to is null, persistent writes are skipped and reads
 * return defaults such as 0 or "". The stored "Protocol" string is what ProtocolTask parses, and
 * the getAll methods walk its functions to collect each one's stored integer. Errors are kept as
 * one JSON string per device under "Device_ERROR", merged by addError and reset by removeError.
 */
package com.dalrafen.cmdlib.protocol;

import android.util.Log;

import com.dalrafen.cmdlib.Command;
import com.dalrafen.cmdlib.util.SPUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus {

    /**
     * Buffer of changes since the last getStatus(); null means nothing is pending. One buffer
     * serves every device, so the device overload's key lands here without its device name and can
     * overwrite a same-named key saved for another device.
     */
    private static JSONObject statusjson = null;

    /**
     * Buffers the value, then persists it for the default device. putOpt ignores a null value, so
     * the buffer skips it while SPUtils.put still receives it.
     */
    public synchronized static void save(String key,Object values){
        if(key == null){
            return;
        }
        if(statusjson == null){
            statusjson = new JSONObject();
        }
        try {
            statusjson.putOpt(key,values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The buffer is updated even without a context; only persistence needs it.
        if(Command.mContext==null||Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),"",key,values);
    }

    public synchronized static void save(String device , String key,Object values){
        if(key == null){
            return;
        }
        if(statusjson == null){
            statusjson = new JSONObject();
        }
        try {
            statusjson.putOpt(key,values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(Command.mContext==null||Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,key,values);
    }

    /**
     * Drains the buffer: it returns what was saved since the previous call and resets it. Two
     * calls in a row give the pending JSON and then "". With nothing pending it returns "" rather
     * than "{}".
     */
    public synchronized static String getStatus(){
        String str = statusjson == null?"": statusjson.toString();
        clear();
        return str;
    }


    /**
     * Synchronized like save() and getStatus(), so it cannot empty the buffer in the middle of a
     * save.
     */
    public synchronized static void clear() {
        statusjson = null;
    }

    /**
     * Reads an integer saved for the default device, or 0 when absent. The result is cast to int,
     * so the value must have been saved as an Integer.
     */
    public static int get(String key){
        if(Command.mContext.get()==null)return 0;
        return (int)SPUtils.get(Command.mContext.get().getApplicationContext(),"",key,0);
    }

    public static synchronized int get(String device,String key){
        if(Command.mContext.get()==null)return 0;
        return (int)SPUtils.get(Command.mContext.get().getApplicationContext(),device,key,0);
    }

    /**
     * Builds {functionName: storedInt} for each function in the default device's stored protocol,
     * reading 0 for functions never saved. With no protocol stored it returns "{}". getAllStatus
     * does the same but returns the object.
     */
    public static String getAllStatusToJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        List<Protocol.Function> functions =  ProtocolTask.getProtocolFunctions("");
        for(Protocol.Function fun :functions){
            String name = fun.getName();
            int value =get("",fun.getName());
            json.putOpt(name,value);
        }
        return json.toString();
    }

    public static String getAllStatusToJsonString(String device) throws JSONException {
        JSONObject json = new JSONObject();
        List<Protocol.Function> functions =  ProtocolTask.getProtocolFunctions(device);
        for(Protocol.Function fun :functions){
            String name = fun.getName();
            int value =get(device,fun.getName());
            json.putOpt(name,value);
        }
        return json.toString();
    }

    public static JSONObject getAllStatus() throws JSONException {
        JSONObject json = new JSONObject();
        List<Protocol.Function> functions =  ProtocolTask.getProtocolFunctions("");
        for(Protocol.Function fun :functions){
            String name = fun.getName();
            int value =get("",fun.getName());
            json.putOpt(name,value);
        }
        return json;
    }

    public static JSONObject getAllStatus(String device) throws JSONException {
        JSONObject json = new JSONObject();
        List<Protocol.Function> functions =  ProtocolTask.getProtocolFunctions(device);
        for(Protocol.Function fun :functions){
            String name = fun.getName();
            int value =get(device,fun.getName());
            json.putOpt(name,value);
        }
        return json;
    }

    /**
     * Like getAllStatus, but keeps only functions whose permission string equals "477". A function
     * with any other permission is left out rather than reported as 0.
     */
    public static JSONObject getAllData() throws JSONException{
        JSONObject json = new JSONObject();
        List<Protocol.Function> datas =  ProtocolTask.getProtocolFunctions("");
        for(Protocol.Function data :datas){
            if(!data.getPermission().equals("477"))continue;
            String name = data.getName();
            int value =get("",data.getName());
            json.putOpt(name,value);
        }
        return json;
    }

    public static JSONObject getAllData(String device) throws JSONException{
        JSONObject json = new JSONObject();
        List<Protocol.Function> datas =  ProtocolTask.getProtocolFunctions(device);
        for(Protocol.Function data :datas){
            if(!data.getPermission().equals("477"))continue;
            String name = data.getName();
            int value =get(device,data.getName());
            json.putOpt(name,value);
        }
        return json;
    }

    /**
     * Merges one error into the default device's stored error JSON, and the first name stored for
     * a code wins, because a repeat code returns without writing. Example: with {"E1":"Heat"}
     * stored, addError("E1","X") leaves it unchanged, while addError("E2","Low") stores
     * {"E1":"Heat","E2":"Low"}. A stored string that is not valid JSON makes the constructor throw
     * JSONException to the caller.
     */
    public synchronized static void addError(String code, String errorName) throws JSONException{
        if(code == null){
            return ;
        }
        String err = getErorr();
        JSONObject json = new JSONObject();
        if(!err.equals("")){
            json = new JSONObject(err);
        }
        if(err.equals("")||!json.has(String.valueOf(code))){
            json.putOpt(String.valueOf(code),errorName);
            Log.d("duanyl","addError: "+json.toString());
        }else {
            return ;
        }
        if(Command.mContext==null||Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),"","Device_ERROR",json.toString());
    }

    /**
     * Per-device version: getErorr(device) yields "-" when nothing is stored, and that is mapped
     * to "" so it is not parsed as JSON. After removeError(device), the stored "" takes the same
     * path.
     */
    public synchronized static void addError(String device,String code, String errorName) throws JSONException{
        if(code == null){
            return ;
        }
        String err = getErorr(device).equals("-") ? "" : getErorr(device);
        JSONObject json = new JSONObject();
        if(!err.equals("")){
            json = new JSONObject(err);
        }
        if(err.equals("")||!json.has(String.valueOf(code))){
            json.putOpt(String.valueOf(code),errorName);
            Log.d("duanyl","addError "+device+":"+json.toString());
        }else {
            return ;
        }
        if(Command.mContext==null||Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,"Device_ERROR",json.toString());
    }

    /**
     * Clears by storing "" instead of deleting the key, and both addError overloads read that as
     * no errors.
     */
    public static void removeError() throws JSONException{
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),"","Device_ERROR","");
    }

    public static void removeError(String device) throws JSONException{
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,"Device_ERROR","");
    }

    public static String getErorr(){
        if(Command.mContext.get()==null)return "";
        return (String) SPUtils.get(Command.mContext.get().getApplicationContext(),"","Device_ERROR","");
    }

    /**
     * Defaults to "-" when nothing is stored, unlike the default-device overload's "", yet returns
     * "" when the context is gone.
     */
    public static String getErorr(String device){
        if(Command.mContext.get()==null)return "";
        return (String) SPUtils.get(Command.mContext.get().getApplicationContext(),device,"Device_ERROR","-");
    }

    public static String getParam(String param){
        if(Command.mContext.get()==null)return "";
        return (String)SPUtils.get(Command.mContext.get().getApplicationContext(),"",param,"");
    }

    public static String getParam(String device,String param){
        if(Command.mContext.get()==null)return "";
        return (String)SPUtils.get(Command.mContext.get().getApplicationContext(),device,param,"");
    }

    public static void saveParam(String s,String val){
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),"",s,val);
    }

    public static void saveParam(String device,String s,String val){
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,s,val);
    }

    /**
     * The handshake key is persisted under the fixed key "HandShake"; getHandShakeKey returns ""
     * until one is saved.
     */
    public static void saveHandShakeKey(String val){
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),"","HandShake",val);
    }

    public static void saveHandShakeKey(String device,String val){
        if(Command.mContext.get()==null)return;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,"HandShake",val);
    }

    public static String getHandShakeKey(){
        if(Command.mContext.get()==null)return "";
        return (String)SPUtils.get(Command.mContext.get().getApplicationContext(),"","HandShake","");
    }

    public static String getHandShakeKey(String device){
        if(Command.mContext.get()==null)return "";
        return (String)SPUtils.get(Command.mContext.get().getApplicationContext(),device,"HandShake","");
    }

    /**
     * Stores the protocol JSON for a device. ProtocolTask re-reads and parses it on every lookup,
     * so a new save takes effect on the next call.
     */
    public static void saveProtocol(String device,String json){
        if(Command.mContext.get()==null)return ;
        SPUtils.put(Command.mContext.get().getApplicationContext(),device,"Protocol",json);
    }

    public static String getProtocol(String device){
        if(Command.mContext.get()==null)return "";
        return (String)SPUtils.get(Command.mContext.get().getApplicationContext(),device,"Protocol","");
    }
}
