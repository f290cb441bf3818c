/*
 * Gives each Robolectric link test a fresh start and a shared toolkit. Before each test it clears
 * the static Command and WiFiUtil instances and empties every Map field reached through the
 * ViewUIManager singleton. After each test it releases the commands a subclass listed, the current
 * Command instance and the board. Subclasses call startBoard or open to get a Board in a temporary
 * folder, protocolFile to write an edited copy of basic_protocol, and await to pump the main
 * looper while other threads work.
 */
package com.dalrafen.cmdlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalrafen.cmdlib.callback.ViewUIManager;
import com.dalrafen.cmdlib.util.WiFiUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts each test with no Command, Wi-Fi helper or bound callback left from an earlier one
 * (Robolectric keeps static fields between tests), and offers the board, protocol files and
 * waiting.
 */
public abstract class LinkTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Context context;
    protected Board board;
    /**
     * Extra Command objects a test made besides the singleton; releaseAll releases each one.
     */
    protected final List<Command> commands = new CopyOnWriteArrayList<>();

    @Before
    public void resetStatics() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setStatic(Command.class, "instance", null);
        setStatic(WiFiUtil.class, "mWiFiUtil", null);
        // Matches fields by type, not by name, so any Map the manager holds is emptied; for a
        // static field, get ignores the instance passed in.
        for (Field field : ViewUIManager.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                ((Map<?, ?>) field.get(ViewUIManager.instance())).clear();
            }
        }
    }

    @After
    public void releaseAll() throws Exception {
        for (Command command : commands) {
            command.release();
        }
        // Reads the static field directly instead of through Command.instance(), and releases it
        // only if the test created one.
        Field instance = Command.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((Command) instance.get(null)).release();
        }
        // Stays null in tests that never call startBoard.
        if (board != null) {
            board.close();
        }
    }

    /**
     * Passes null as the target, so name must be a static field; setAccessible lets private fields
     * be written.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected Board startBoard() throws Exception {
        board = new Board(folder.newFolder());
        return board;
    }

    /**
     * basic_protocol on the board's port, without heartbeat, after edit has changed it.
     */
    protected String protocolFile(Consumer<JSONObject> edit) throws Exception {
        JSONObject protocol = new JSONObject(ComConstant.basic_protocol);
        JSONObject config = protocol.getJSONObject("cmdconfig");
        // With no board the protocol still names a port. edit runs after these two puts, so a test
        // can still change serial_name or SendHeart.
        config.put("serial_name", board == null ? "/dev/null" : board.port);
        config.put("SendHeart", false);
        edit.accept(protocol);
        // newFile gives a new file under the rule's folder on each call, so several protocols can
        // exist in one test.
        File file = folder.newFile();
        Files.write(file.toPath(), protocol.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Runs the main looper until condition holds, for 10 s at most.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give the 10 s, plus the time spent idling. The looper is
        // idled before each check, so main-thread work posted by other threads has run when the
        // condition is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /**
     * Starts the board, loads basic_protocol after edit on it, and waits for the first handshake.
     */
    protected Command open(Consumer<JSONObject> edit) throws Exception {
        startBoard();
        Command.init(context, true);
        Command.instance().setProtocolFromSD(context, protocolFile(edit));
        // The handshake is awaited and the board drained before returning, so the caller's first
        // control() comes after it.
        board.frame(0x01);
        board.drain();
        return Command.instance();
    }

    /**
     * json and put turn org.json's checked exception into AssertionError, so they can be called
     * inside Consumer and other lambdas that cannot throw.
     */
    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
