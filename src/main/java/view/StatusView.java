/*
 * TextView that shows one device function's current value and steps it forward on each click. For
 * the function type it loads a title, a description per value and a timer per value from
 * ProtocolTask, reads the stored value from DeviceStatus, and binds a StatusCallback with
 * ViewUIManager so pushed values redraw the view. A click picks the next described value, draws it
 * at once and passes it to Command.control, either on the next main-loop turn or, for values with
 * a positive timer, after 2.5 seconds of flashing during which incoming updates are not drawn.
 */
package view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.dalrafen.cmdlib.Command;
import com.dalrafen.cmdlib.DeviceStatus;
import com.dalrafen.cmdlib.ProtocolTask;
import com.dalrafen.cmdlib.R;
import com.dalrafen.cmdlib.callback.StatusCallback;
import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.exception.CommandException;
import com.dalrafen.cmdlib.protocol.bean.PValueDes;
import com.dalrafen.cmdlib.util.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusView extends TextView {


    private static final String TAG = "StatusView";
    private static final int ANIMTYPE_NONE = 0;
    private static final int ANIMTYPE_CIRCLE = 1;
    private static final int ANIMTYPE_FLASH = 2;
    private static final int DrawableLocation_TOP = 1;
    private static final int DrawableLocation_BOTTOM = 2;
    private static final int DrawableLocation_LEFT = 3;
    private static final int DrawableLocation_RIGHT = 4;
    /**
     * Read by initAnim: 1 gives a rotation, 2 a fade flash, and 0 or any other value no animation.
     */
    private int animtype = ANIMTYPE_NONE;
    private String type = "";
    /**
     * Value to drawable shown beside the text; a value with no entry keeps the last drawable set.
     */
    private Map<Integer, Drawable> status_mapDrawable = new HashMap<>();
    /**
     * Value to description, filled by updateData or addValueDes; getNextValve only lands on values
     * that have an entry here.
     */
    private Map<Integer, String> status_mapDes = new HashMap<>();
    private LinkedHashMap<Integer, Integer> valMap = new LinkedHashMap<>();
    /**
     * Volatile because it is written from the status callback, the click path and the handler, and
     * read inside posted runnables.
     */
    private volatile int mValue = 0;
    private Animation animation;
    /**
     * Largest value seen by updateData, starting from 0; getNextValve wraps to 0 once it counts
     * past this.
     */
    private int MaxValue = 0;
    /**
     * Empty means the tables are not loaded yet; updateData loads them only while this is still
     * empty.
     */
    private String name = "";
    private boolean isShowText = true;
    private boolean isShowTextStatus = false;
    private boolean isShowName = false;
    private int textValueColor = 0;
    private String device = "";
    private StatusViewClickListener listener;
    private StatusCallback statusCallback;
    private boolean isValueToTime = false;
    /**
     * Values 1 to 4 put the drawable on the top, bottom, left or right side of the text; any other
     * value makes it the background.
     */
    private int statusDrawableLocation = DrawableLocation_TOP;


    /**
     * Main-looper handler that sends the delayed control command. Clearing isDelayControl first
     * lets updateStatus redraw again; the flash ends and the view's own animation comes back. If
     * the command cannot be sent, the view shows the stored value again.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                isDelayControl = false;
                StatusView.this.clearAnimation();
                initAnim();
                updateStatus();
                Command.instance().control(type, msg.arg1);
            } catch (CommandException e) {
                e.printStackTrace();
                // On failure the value reverts to the one held in DeviceStatus for this type,
                // undoing the optimistic value drawn on click.
                mValue = DeviceStatus.get(type);
                updateStatus();
            }

        }
    };
    /**
     * While true, updateStatus returns without drawing, so status pushes cannot replace the
     * flashing clicked value before its command is sent.
     */
    private boolean isDelayControl = false;

    public StatusView(Context context) {
        this(context, null);
    }

    public StatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StatusView);
        this.type = typedArray.getString(R.styleable.StatusView_function_type);
        this.isShowText = typedArray.getBoolean(R.styleable.StatusView_isShowText, true);
        // The attribute default is true, so isShowName starts true even without XML attributes;
        // the false initializer above is always overwritten.
        this.isShowName = typedArray.getBoolean(R.styleable.StatusView_isShowName, true);
        this.isShowTextStatus = typedArray.getBoolean(R.styleable.StatusView_isShowTextValue, false);
        this.isValueToTime = typedArray.getBoolean(R.styleable.StatusView_isValueToTime, false);
        this.animtype = typedArray.getInt(R.styleable.StatusView_animtype, ANIMTYPE_NONE);
        typedArray.recycle();
        this.setGravity(Gravity.CENTER);
        // Runs before the click listener is set, so the description tables and the first drawing
        // are done during construction, with device still empty.
        setType(type);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // With descriptions for 0, 1 and 2 and a current value of 2, the click sends 0;
                // the listener hears about the click only after the command is queued.
                int val = getNextValve();
                LogUtils.log(TAG, "onClick: type :" + type + ",val:" + val);
                toControlCmd(val);
                if (listener != null) {
                    listener.onClick(v);
                }

            }
        });
    }

    /**
     * mValue is set and drawn while isDelayControl is still false, so the clicked value shows at
     * once; the delay flag is set only afterwards.
     */
    private void toControlCmd(int val) {

        isDelayControl = false;
        mValue = val;
        updateStatus();
        int delayTime = 0;
        Message message = Message.obtain();
        message.arg1 = val;
        message.what = 1;

        // A missing or non-positive timer sends the command with no delay; a value with timer 30,
        // for example, waits 2500 ms while a 500 ms fade flashes.
        if (valMap.get(val) != null && valMap.get(val) > 0) {
            delayTime = 2500;
            isDelayControl = true;
            animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);            //设置动画持续周期
            animation.setRepeatCount(Integer.MAX_VALUE);                //设置重复次数
            animation.setRepeatMode(Animation.REVERSE);        //重复执行时时逆序还是顺序   RELVERSE 逆序            RESTART 顺序
            //开始执行动画
            this.startAnimation(animation);
        } else {
            if (animation != null) {
                animation.cancel();
            }
            // Without this a flash left by an earlier delayed click would keep running over an
            // immediate one.
            clearAnimation();
        }

        // Only one pending command exists: clicking to 1 and then to 2 within 2.5 seconds removes
        // the first message and sends only 2.
        handler.removeMessages(1);
        handler.sendMessageDelayed(message, delayTime);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This rebuilds the animation from animtype and replaces a flash animation set by
        // toControlCmd.
        initAnim();
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public void setStatusViewClickListener(StatusViewClickListener onClickListener) {
        this.listener = onClickListener;
    }

    public void setStatusDrawableLocation(int statusDrawableLocation) {
        this.statusDrawableLocation = statusDrawableLocation;
    }

    public void setValueToTime(boolean valueToTime) {
        this.isValueToTime = valueToTime;

    }



    /**
     * Rotation is one full turn every 1500 ms around the view's centre at constant speed; the
     * flash fades in and out over 1000 ms each way. Both repeat without end until cleared.
     */
    private void initAnim() {
        switch (animtype) {
            default:
                animation = null;
                break;

            case ANIMTYPE_CIRCLE:
                animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);//创建一个RotateAnimation
                animation.setDuration(1500);            //设置动画持续周期
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Integer.MAX_VALUE);                //设置重复次数
                animation.setRepeatMode(Animation.RESTART);        //重复执行时时逆序还是顺序   RELVERSE 逆序            RESTART 顺序
                break;
            case ANIMTYPE_FLASH:
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1000);            //设置动画持续周期
                animation.setRepeatCount(Integer.MAX_VALUE);                //设置重复次数
                animation.setRepeatMode(Animation.REVERSE);        //重复执行时时逆序还是顺序   RELVERSE 逆序            RESTART 顺序
                break;

        }

    }

    /**
     * Null or empty types are ignored. Each call makes a new callback and binds it, then loads the
     * tables before reading the stored value, so the first drawing already has the title and
     * descriptions.
     */
    public void setType(String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        this.type = type;
        initStatusCallback();
        ViewUIManager.instance().bind(statusCallback);

        updateData();
        mValue = DeviceStatus.get(this.type);
        updateStatus();
    }

    private void initStatusCallback() {
        statusCallback = new StatusCallback() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public void statueChanged(int value) {
                updateData();
                if (mValue == value) {
                    return;
                }
                mValue = value;
               updateStatus();
            }
        };
    }

    /**
     * Returns before posting while a delayed command is pending; otherwise the drawing is posted
     * so callers may run on any thread.
     */
    public void updateStatus() {
        LogUtils.log(TAG, "update Statusview : " + type + "," + mValue);

        if (isDelayControl) {
            return;
        }
        post(() -> {
            // Value 0 means off: unselected and not animated. Any other value selects the view and
            // starts the current animation, if there is one.
            if (mValue == 0) {
                setSelected(false);
                clearAnimation();
            } else {
                setSelected(true);
                if (animation != null) {
                    StatusView.this.startAnimation(animation);
                }
            }

            if (status_mapDrawable.containsKey(mValue)) {
                Drawable drawable = status_mapDrawable.get(mValue);
                addBackground(drawable);
            }

            // With name "Fan" and value 1 described as "High": with only isShowName on, the text
            // is "Fan"; with only isShowTextStatus on it is "High". An undescribed value 3 with
            // both on shows "Fan[3]".
            if (isShowText) {
                String temp_name = name;
                if (status_mapDes.containsKey(mValue)) {
                    String des = "";
                    if (isShowTextStatus) {
                        temp_name = status_mapDes.get(mValue);
                        des = status_mapDes.get(mValue) != null ? status_mapDes.get(mValue) + "" : "";
                        des = isShowName ? "[" + des + "]" : des;
                    }
                    setText((isShowName ? temp_name : "") + des);
                } else {
                    setText((isShowName ? temp_name : "") + (isShowTextStatus ? "[" + mValue + "]" : ""));
                }

                // Only when no descriptions exist at all does a non-zero value get shown as a
                // clock, replacing the text set just above.
                if (status_mapDes.size() == 0 && isValueToTime) {
                    showTime();
                }
            }
        });
    }

    private void addBackground(Drawable drawable) {

        // The drawable is a square twice the text size, e.g. 28 by 28 pixels for 14-pixel text,
        // with 5 pixels of padding from the text.
        int width = (int) (this.getTextSize() * 2);
        drawable.setBounds(0, 0, width, width);
        switch (statusDrawableLocation) {
            case DrawableLocation_TOP:
                setCompoundDrawablePadding(5);
                setCompoundDrawables(null, drawable, null, null);
                break;
            case DrawableLocation_BOTTOM:
                setCompoundDrawablePadding(5);
                setCompoundDrawables(null, null, null, drawable);
                break;
            case DrawableLocation_LEFT:
                setCompoundDrawablePadding(5);
                setCompoundDrawables(drawable, null, null, null);
                break;
            case DrawableLocation_RIGHT:
                setCompoundDrawablePadding(5);
                setCompoundDrawables(null, null, drawable, null);
                break;

            default:
                setBackground(drawable);
                break;

        }


    }

    /**
     * Treats the value as seconds: 3725 gives 1 hour, 125 % 60 leaves 5 seconds and 125 / 60 gives
     * 2 minutes, shown as 01:02:05. Hours of 100 or more show all their digits. Zero leaves the
     * text unchanged.
     */
    private void showTime() {
        if (mValue != 0) {
            int hour = mValue / 3600;
            int min = (mValue % 3600) / 60;
            int sec = (mValue % 3600) % 60;
            String time = (hour >= 10 ? hour + "" : "0" + hour) + ":" + (min >= 10 ? min + "" : "0" + min) + ":" + (sec >= 10 ? sec + "" : "0" + sec);
            setText(time);
        }
    }

    /**
     * Counts up from the current value to the next one with a description. With descriptions for
     * 0, 1 and 3, the value 1 gives 3 and the value 3 gives 0. With no descriptions loaded
     * MaxValue is 0, so every call returns 0.
     */
    public int getNextValve() {
        LogUtils.log(TAG, "getNextValve: " + MaxValue);
        int temp = mValue + 1;
        while (status_mapDes.get(temp) == null) {
            temp++;
            if (temp > MaxValue) {
                temp = 0;
                break;
            }
        }
        return temp;
    }


    public int getValue() {
        return mValue;
    }

    public void setAnimtype(int animtype) {
        this.animtype = animtype;
        initAnim();
    }

    /**
     * Redraws at once so a drawable for the current value shows without waiting for a status
     * change; the return value is always null.
     */
    public TextView addStatueDrawable(int value, Drawable drawable) {
        if (status_mapDrawable == null) {
            status_mapDrawable = new HashMap<>();
        }
        status_mapDrawable.put(value, drawable);
        updateStatus();
        return null;
    }

    /**
     * Does not raise MaxValue or redraw, so getNextValve still wraps at the largest value loaded
     * by updateData.
     */
    public void addValueDes(int value, String des) {
        status_mapDes.put(value, des);
    }

    /**
     * This and the other text flags below do not redraw; they take effect on the next
     * updateStatus.
     */
    public void setShowText(boolean showText) {
        this.isShowText = showText;
    }

    public void setShowTextStatus(boolean showText) {
        this.isShowTextStatus = showText;
    }

    public void setShowName(boolean isShowName) {
        this.isShowName = isShowName;
    }

    /**
     * The unselected color is taken from the text colors in force when this is called.
     */
    public void setTextValueColor(int color) {
        this.textValueColor = color;
        int[][] states = new int[][]{
                new int[]{},
                new int[]{android.R.attr.state_selected},
        };

        // 每个状态对应的颜色值
        int[] colors = new int[]{getTextColors().getDefaultColor(), color};

        ColorStateList colorList = new ColorStateList(states, colors);

        setTextColor(colorList);
    }

    /**
     * -state_selected matches the unselected state, so selectColor applies while selected and
     * defaultColor otherwise. Applied through post so it runs on the UI thread.
     */
    public void setTextColor(int defaultColor, int selectColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{-android.R.attr.state_selected},
        };

        // 每个状态对应的颜色值
        int[] colors = new int[]{selectColor, defaultColor};

        ColorStateList colorList = new ColorStateList(states, colors);

        post(() -> StatusView.this.setTextColor(colorList));

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads the tables here as well, since a device set after setType would otherwise never be
        // used for the lookup while name is still empty.
        updateData();
    }

    /**
     * Example: values 0, 1 and 2 fill both maps with three entries and set MaxValue to 2. Negative
     * values are stored but never raise MaxValue above its start of 0.
     */
    private void updateData() {
        if (name.equals("")) {
            List<PValueDes> valueDes = ProtocolTask.getFunctioinValueList(device, type);
            name = ProtocolTask.getFunctionTitle(device, type);
            if (valueDes != null && valueDes.size() > 0) {
                for (int i = 0; i < valueDes.size(); i++) {
                    int val = valueDes.get(i).getVal();
                    if (val > MaxValue) {
                        MaxValue = val;
                    }
                    status_mapDes.put(val, valueDes.get(i).getDes());
                    // Per-value timer, read by toControlCmd to decide whether the command is
                    // delayed.
                    valMap.put(val, valueDes.get(i).getTimer());
                }
                LogUtils.log(TAG, "getNextValve: " + MaxValue + "name:" + name);
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Called from the view's own click handler after the command has been queued, not in place of
     * it.
     */
    public interface StatusViewClickListener {
        void onClick(View v);
    }

}
