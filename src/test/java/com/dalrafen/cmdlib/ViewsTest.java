/*
 * Exercises StatusView and ErrorView inside a plain Robolectric activity, linked to a board
 * through open. Views are built from attribute sets resolved in the library's package, so
 * function_type, isShowName and the rest act as they would from layout XML. Board frames set what
 * the views show and whether they are selected. Clicks produce the control frames read back from
 * the board, and the main looper is idled by hand so posted updates, timers and animations run at
 * chosen times.
 */
package com.dalrafen.cmdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Map;

import view.ErrorView;
import view.StatusView;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends LinkTestBase {
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * A StatusView built from these attributes, attached to the activity when attach is true.
     */
    private StatusView statusView(boolean attach, String... attributes) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Attributes come as name, value pairs; an odd count would read past the array's end.
        for (int i = 0; i < attributes.length; i += 2) {
            attrs.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", "com.dalrafen.cmdlib"), attributes[i + 1]);
        }
        StatusView view = new StatusView(activity, attrs.build());
        if (attach) {
            layout.addView(view);
        }
        return view;
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock ahead and runs the tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void statusViewShowsItsFunctionAndControlsIt() throws Exception {
        open(p -> { });
        StatusView value = statusView(true, "function_type", "FAN", "isShowName", "false", "isShowTextValue", "true");
        StatusView title = statusView(true, "function_type", "FAN");
        // The test expects this frame to set FAN so that the value view shows 中风 and is selected.
        board.send(Board.frame(false, 1, 0x20, 0x00, 0x48));
        await(() -> "中风".equals(value.getText().toString()));
        assertTrue(value.isSelected());
        assertEquals("风机", title.getText().toString());

        // The first click sends pairs {1:1, 2:3}; the second sends {2:0} and clears selection.
        value.performClick();
        idle(0);
        assertEquals(Map.of(1, 1, 2, 3), BoardTest.pairs(board.frame(0x31)));
        value.performClick();
        idle(0);
        assertEquals(Map.of(2, 0), BoardTest.pairs(board.frame(0x31)));
        assertFalse(value.isSelected());
    }

    @Test
    public void timedValuesAreHeldAndTimesShown() throws Exception {
        open(p -> {
            // ResendTimes is 0, and the quiet checks below expect no further frames.
            put(p.optJSONObject("cmdconfig"), "ResendTimes", 0);
            JSONObject fan = p.optJSONArray("functions").optJSONObject(1);
            put(fan.optJSONArray("value_des").optJSONObject(2), "timer", 5);
            put(fan.optJSONArray("value_des").optJSONObject(3), "timer", 5);
            p.optJSONArray("functions").put(json("{\"no\":\"4\",\"name\":\"TIME\",\"title\":\"定时\",\"length\":\"16\",\"permission\":\"777\",\"value_des\":[]}"));
        });
        // 3725 s is 1 h 2 min 5 s, shown as 01:02:05.
        DeviceStatus.save("TIME", 3725);
        StatusView time = statusView(true, "function_type", "TIME", "isValueToTime", "true");
        // Left detached; its clicks still send control frames.
        StatusView fan = statusView(false, "function_type", "FAN");
        idle(0);
        assertEquals("01:02:05", time.getText().toString());

        fan.performClick();
        idle(0);
        assertEquals(Map.of(1, 1, 2, 1), BoardTest.pairs(board.frame(0x31)));
        // From here frames follow the looper's clock, so an endless flash is stepped only as it moves.
        ShadowChoreographer.setPaused(true);
        // Two quick clicks start an animation and send nothing for 2400 ms; 100 ms later pairs
        // {1:1, 2:3} go out and the animation is gone.
        fan.performClick();
        fan.performClick();
        assertNotNull(fan.getAnimation());
        idle(2400);
        assertTrue(board.quiet(300));
        idle(100);
        assertEquals(Map.of(1, 1, 2, 3), BoardTest.pairs(board.frame(0x31)));
        assertNull(fan.getAnimation());
        assertTrue(board.quiet(300));
    }

    @Test
    public void errorViewShowsAndFollowsItsFault() throws Exception {
        open(BoardTest.faults());
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(activity.getResources().getIdentifier("error_type", "attr", "com.dalrafen.cmdlib"), "E1").build();
        ErrorView view = new ErrorView(activity, attrs);
        layout.addView(view);
        idle(0);
        // The text is the fault code, a colon, then the fault's title.
        assertEquals("E1:通讯故障", view.getText().toString());

        board.send(Board.frame(false, 1, 0xff, 0x00, 0x01));
        await(view::isSelected);
        // Unreadable error text clears selection; the stored errors select the view again.
        view.findError("{\"E1\":");
        idle(0);
        assertFalse(view.isSelected());
        view.findError(DeviceStatus.getErorr());
        idle(0);
        assertTrue(view.isSelected());
        board.send(Board.frame(false, 2, 0xff, 0x00, 0x02));
        await(() -> !view.isSelected());
        // After the clock moves 10 s, E1 is selected again with no new frame.
        idle(10000);
        await(view::isSelected);
        board.send(Board.frame(false, 3, 0xff, 0x00));
        await(() -> !view.isSelected());

        ((ViewGroup) view.getParent()).removeView(view);
        // Once removed from its parent, the view stays unselected though DeviceStatus records E1.
        board.send(Board.frame(false, 4, 0xff, 0x00, 0x01));
        await(() -> DeviceStatus.getErorr().contains("E1"));
        idle(0);
        assertFalse(view.isSelected());
    }
}
