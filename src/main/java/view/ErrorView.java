/*
 * TextView that labels one error code and marks whether that code appears in incoming error
 * reports. The code comes from the error_type layout attribute or from setType, which looks up the
 * error's name and title through ProtocolTask and shows them as "name:title". While attached, the
 * view is registered with ViewUIManager as an ErrorCallback; each report given to findError sets
 * value to 1 when the report has the code as a key and to 0 otherwise, and the selected state
 * follows value.
 */
package view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.dalrafen.cmdlib.ProtocolTask;
import com.dalrafen.cmdlib.R;
import com.dalrafen.cmdlib.callback.ErrorCallback;
import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.protocol.bean.PTFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorView extends TextView implements ErrorCallback {
    private String type = "";
    private PTFunction error;
    private int value = 0;
    private String device;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ErrorView);
        this.type = typedArray.getString(R.styleable.ErrorView_error_type);
        typedArray.recycle();
        setType(type);
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public void setType(String type) {
        // Only an empty string is rejected; a null type still replaces the field and is passed to
        // the lookup.
        if (type != null && type.equals("")) {
            return;
        }
        this.type = type;
        // Uses whatever setDevice has stored at this moment, which is still null when called from
        // the constructor.
        this.error = ProtocolTask.getError(device, type);
        if (error != null) {
            Log.d("devuser", "setType: " + error.name + ":" + error.title + "。\n");
            this.post(() -> ErrorView.this.setText(error.name + ":" + error.title));
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUIManager.instance().bind(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewUIManager.instance().unbind(this);
    }

    @Override
    public void findError(String error) {
        Log.d("devuser", "findError: " + error);
        // A report that is not valid JSON counts as one with no errors.
        JSONObject json = new JSONObject();
        try{
            json = new JSONObject(error);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Only presence of the key counts, whatever value it holds; String.valueOf turns a null
        // type into the key "null".
        if(!json.has(String.valueOf(type))){
            value = 0;
        }else {
            value = 1;
        }

        // setSelected runs through post so it happens on the view's UI thread, whichever thread
        // delivered the report.
        post(new Runnable() {

            @Override
            public void run() {

                if (value == 0) {
                    ErrorView.this.setSelected(false);
                } else {
                    ErrorView.this.setSelected(true);
                }
            }
        });
    }
}
