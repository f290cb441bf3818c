/*
 * Drives the library over a socat pty pair against the Board double under Robolectric, checking
 * the standard protocol end to end. Each test opens a Command with a protocol tweaked from the
 * base file, then sends frames from the board and reads what the library writes back. The tests
 * rely on the function numbers POWER 1, FAN 2 and LAMP 3. They also rely on the frame types 0x01
 * handshake, 0x20 status, 0x21 control of all, 0x31 single control, 0xff errors and 0x00
 * heartbeat. Resend and silence timers are stepped with idleFor, while board reads wait in
 * wall-clock time.
 */
package com.dalrafen.cmdlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrafen.cmdlib.callback.CmdTypeDataListener;
import com.dalrafen.cmdlib.callback.ErrorCallback;
import com.dalrafen.cmdlib.callback.StatusCallback;
import com.dalrafen.cmdlib.exception.CommandException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BoardTest extends LinkTestBase {
    /**
     * Two one-bit faults, E1 and E2, numbered 1 and 2, used by the error tests.
     */
    static final String FAULTS = "[{\"no\":\"1\",\"name\":\"E1\",\"title\":\"通讯故障\",\"length\":\"1\",\"permission\":\"477\",\"value_des\":[]},"
            + "{\"no\":\"2\",\"name\":\"E2\",\"title\":\"过热\",\"length\":\"1\",\"permission\":\"477\",\"value_des\":[]}]";

    static Consumer<JSONObject> faults() {
        // The array text is wrapped in an object under "f", taken back out with opt, and set as
        // the protocol's faults.
        return p -> put(p, "faults", json("{\"f\":" + FAULTS + "}").opt("f"));
    }

    /**
     * Binds a listener that appends to a CopyOnWriteArrayList, so the test thread can read what
     * another thread adds.
     */
    static <T> List<T> record(Consumer<Consumer<T>> bind) {
        List<T> seen = new CopyOnWriteArrayList<>();
        bind.accept(seen::add);
        return seen;
    }

    static StatusCallback status(String type, Consumer<Integer> seen) {
        return new StatusCallback() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public void statueChanged(int code) {
                seen.accept(code);
            }
        };
    }

    /**
     * The function-number/value pairs of a CONTROL_SIGNLE frame with one-byte values.
     */
    static Map<Integer, Integer> pairs(byte[] frame) {
        // Starts at index 5, after the two head bytes, the serial, the type and the length, and
        // stops before the checksum. Bytes stay signed. Example: data 01 01 02 01 04 01 gives
        // {1=1, 2=1, 4=1}; a TreeMap compares equal to a Map.of with the same entries.
        Map<Integer, Integer> pairs = new TreeMap<>();
        for (int i = 5; i < frame.length - 1; i += 2) {
            pairs.put((int) frame[i], (int) frame[i + 1]);
        }
        return pairs;
    }

    /**
     * Advances the main looper's clock and runs what was posted for that span; the tests step
     * resends and silence checks this way.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void statusFromTheBoardIsSavedAndReported() throws Exception {
        Command command = open(p -> { });
        List<Integer> fan = record(seen -> command.bind(status("FAN", seen)));

        // The test expects status data 00 4D to give POWER 1, LAMP 1 and FAN 3.
        board.send(Board.frame(false, 1, 0x20, 0x00, 0x4D));
        await(() -> DeviceStatus.get("", "LAMP") == 1);
        assertEquals(1, DeviceStatus.get("", "POWER"));
        assertEquals(3, DeviceStatus.get("", "FAN"));

        // A 0x31 frame from the board also updates state: FAN becomes 1, so the FAN listener sees
        // 3 and then 1.
        board.send(Board.frame(false, 2, 0x31, 0x00, 0x02, 0x01));
        await(() -> fan.size() == 2);
        assertEquals(Arrays.asList(3, 1), fan);
        assertEquals(1, DeviceStatus.get("", "FAN"));
    }

    @Test
    public void singleControlIsResentUntilAnswered() throws Exception {
        Command command = open(p -> {
            // Adds BEEP, a 2-bit writable function numbered 4; with ResendTimes 3 the test expects
            // the first send plus two resends.
            p.optJSONArray("functions").put(json("{\"no\":\"4\",\"name\":\"BEEP\",\"title\":\"蜂鸣\",\"length\":\"2\",\"permission\":\"777\",\"value_des\":[]}"));
            put(p.optJSONObject("cmdconfig"), "ResendTimes", 3);
        });
        command.control("POWER", 1);
        byte[] first = board.frame(0x31);
        assertEquals(Map.of(1, 1, 2, 1, 4, 1), pairs(first));
        for (int i = 0; i < 2; i++) {
            idleFor(100);
            byte[] again = board.frame(0x31);
            // Resends keep the serial of the first frame, while BEEP drops to 0 in them.
            assertEquals(first[2], again[2]);
            assertEquals(Map.of(1, 1, 2, 1, 4, 0), pairs(again));
        }
        idleFor(1000);
        assertTrue(board.quiet(300));

        // Building 126 frames without sending moves the serial forward, so the next control
        // carries 0x80, which is negative as a Java byte. The board's reply echoing that serial
        // must still be matched and must end the resends.
        for (int i = 0; i < 126; i++) {
            command.getContorlCmd(false);
        }
        command.control("LAMP", 1);
        byte[] lamp = board.frame(0x31);
        assertEquals((byte) 0x80, lamp[2]);
        board.send(Board.frame(false, lamp[2], 0x31, 0x00));
        await(() -> command.isReceiverMUC);
        idleFor(1000);
        assertTrue(board.quiet(300));
    }

    @Test
    public void jsonControlIsResentWithItsOwnSerialUntilAnswered() throws Exception {
        Command command = open(p -> { });
        // With no reply, the JSON control is sent again after 100 ms with the same serial; the
        // board's 0x31 reply carrying that serial stops it.
        command.control(json("{\"POWER\":1,\"LAMP\":1}"));
        byte[] first = board.frame(0x31);
        idleFor(100);
        assertEquals(first[2], board.frame(0x31)[2]);
        board.send(Board.frame(false, first[2], 0x31, 0x00));
        await(() -> command.isReceiverMUC);
        idleFor(1000);
        assertTrue(board.quiet(300));
    }

    @Test
    public void controlAllPacksWritableFunctionsAndRefusesOthers() throws Exception {
        Command command = open(p -> {
            // With single control off, control uses the 0x21 frame. Setting permission 477 on
            // function index 1, FAN, makes it refused, as is the unknown HEATER.
            put(p.optJSONObject("cmdconfig"), "SupportSignleContorl", false);
            put(p.optJSONArray("functions").optJSONObject(1), "permission", "477");
        });
        command.control(Map.of("LAMP", 1));
        byte[] frame = board.frame(0x21);
        // The whole state goes into one data byte, which is expected to be 0x41 here.
        assertEquals(1, frame[4]);
        assertEquals(0x41, frame[5]);

        assertThrows(CommandException.class, () -> command.control(Map.of("FAN", 1)));
        assertThrows(CommandException.class, () -> command.control(Map.of("HEATER", 1)));
    }

    @Test
    public void severalFunctionsGoInOneFrame() throws Exception {
        Command command = open(p -> { });
        command.control(json("{\"POWER\":1,\"LAMP\":1}"));
        // Each input form (a JSON object, a JSONArray of name/values objects, and a Map) yields
        // one 0x31 frame; the Map call for FAN 3 is expected to carry POWER 1 as well.
        assertEquals(Map.of(1, 1, 3, 1), pairs(board.frame(0x31)));
        command.control(new JSONArray("[{\"name\":\"FAN\",\"values\":2},{\"name\":\"LAMP\",\"values\":0}]"));
        assertEquals(Map.of(2, 2, 3, 0), pairs(board.frame(0x31)));
        command.control(Map.of("FAN", 3));
        assertEquals(Map.of(1, 1, 2, 3), pairs(board.frame(0x31)));
    }

    @Test
    public void heartbeatQueriesAndReportsSilence() throws Exception {
        startBoard();
        Command.init(context, true);
        Command command = Command.instance();
        List<String> errors = record(seen -> command.bind((ErrorCallback) seen::accept));
        command.setProtocolFromSD(context, protocolFile(p -> {
            faults().accept(p);
            put(p.optJSONObject("cmdconfig"), "SendHeart", true);
            put(p.optJSONObject("cmdconfig"), "HeartFrequency", 200);
        }));
        long start = System.currentTimeMillis();
        board.frame(0x20);
        // The first heartbeat query arrives no sooner than 900 ms of wall time after the protocol
        // is set, and the queries carry the request head A5 5A.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x5A}, Arrays.copyOf(board.frame(0x20), 2));

        board.send(Board.frame(false, 1, 0x20, 0x00, 0x4D));
        await(() -> DeviceStatus.get("", "FAN") == 3);
        // After a status reply, 9000 ms of looper time with no further frame raise no error, but
        // 10000 ms in total set fault E1 and report it once.
        idleFor(9000);
        assertTrue(errors.isEmpty());
        idleFor(1000);
        assertEquals("{\"E1\":\"E1\"}", DeviceStatus.getErorr());
        assertEquals(List.of("{\"E1\":\"E1\"}"), errors);

        // Once earlier writes are drained, no frame arrives within 600 ms after release, three
        // times the 200 ms heartbeat interval.
        command.release();
        board.drain();
        assertTrue(board.quiet(600));
    }

    @Test
    public void errorFramesReplaceTheFaults() throws Exception {
        Command command = open(faults());
        List<String> errors = record(seen -> command.bind((ErrorCallback) seen::accept));
        // A fault set before the error frame is expected to be replaced, not merged.
        DeviceStatus.addError("E9", "old");

        // Error data 00 01 02 is expected to name faults 1 and 2, giving E1 and E2.
        board.send(Board.frame(false, 1, 0xff, 0x00, 0x01, 0x02));
        await(() -> errors.size() == 1);
        assertEquals("{\"E1\":\"E1\",\"E2\":\"E2\"}", errors.get(0));
        assertEquals(errors.get(0), DeviceStatus.getErorr());

        // An error frame with no faults sends "{}" to listeners, while the stored errors become
        // "".
        board.send(Board.frame(false, 2, 0xff, 0x00));
        await(() -> errors.size() == 2);
        assertEquals("{}", errors.get(1));
        assertEquals("", DeviceStatus.getErorr());
    }

    @Test
    public void aFrameFailingItsChecksumIsDroppedAndTheNextIsParsed() throws Exception {
        Command command = open(faults());
        List<String> errors = record(seen -> command.bind((ErrorCallback) seen::accept));
        board.send(Board.frame(false, 1, 0xff, 0x00, 0x01, 0x02));
        await(() -> errors.size() == 1);

        byte[] bad = Board.frame(false, 2, 0xff, 0x00, 0x02);
        // Lowering the last byte breaks the SUM, so the bad frame is dropped and the good one
        // after it gives E2 alone.
        bad[bad.length - 1]--;
        board.send(bad);
        board.send(Board.frame(false, 3, 0xff, 0x00, 0x02));
        await(() -> errors.size() == 2);
        assertEquals("{\"E2\":\"E2\"}", errors.get(1));
        assertEquals(errors.get(1), DeviceStatus.getErorr());
    }

    @Test
    public void requestsAreAnsweredAndOtherTypesReachTheirListeners() throws Exception {
        // Adds cmdtype code 40, named TIMER, to the type field at frames[2], so 0x40 frames go to
        // TIMER listeners.
        Command command = open(p -> p.optJSONArray("frames").optJSONObject(2).optJSONArray("cmdtype")
                .put(json("{\"code\":\"40\",\"type\":\"TIMER\"}")));
        board.send(Board.frame(false, 1, 0x20, 0x00, 0x4D));
        await(() -> DeviceStatus.get("", "LAMP") == 1);

        // A request from the board is answered with the same serial and the saved status.
        board.send(Board.frame(true, 7, 0x20));
        assertArrayEquals(Board.frame(false, 7, 0x20, 0x00, 0x4D), board.frame(0x20));
        command.sendResponse("CONTROL", 9);
        assertArrayEquals(Board.frame(false, 9, 0x21, 0x00, 0x4D), board.frame(0x21));
        // getResponseAllSataus builds its reply with serial 0, and getResponse(1, 3) uses type 1
        // and serial 3.
        assertArrayEquals(Board.frame(false, 0, 0x20, 0x00, 0x4D), command.getResponseAllSataus());
        assertArrayEquals(Board.frame(false, 3, 0x01, 0x00, 0x4D), command.getResponse(1, 3));
        byte[] all = command.getContorlCmd(false);
        assertEquals(Map.of(1, 1, 2, 3, 3, 1), pairs(all));
        assertEquals(0x31, all[3]);
        // getControlDataByJSON builds a frame holding only the named function.
        assertEquals(Map.of(3, 0), pairs(command.getControlDataByJSON(json("{\"LAMP\":0}"), false)));
        command.askstatusAll();
        assertEquals(0, board.frame(0x20)[4]);
        command.sendCmd("HEART", false);
        // HEART builds a frame with no data, 6 bytes long.
        assertEquals(6, board.frame(0x00).length);

        List<byte[]> timer = record(seen -> command.bind(new CmdTypeDataListener() {
            @Override
            public String getType() {
                return "TIMER";
            }

            @Override
            public void readData(byte[] data) {
                seen.accept(data);
            }
        }));
        byte[] frame = Board.frame(false, 8, 0x40, 0x00, 0x12);
        board.send(frame);
        await(() -> timer.size() == 1);
        // Listeners of a cmdtype receive the whole frame, from head to checksum.
        assertArrayEquals(frame, timer.get(0));

        // A frame of unknown type 0x41 and a status frame arrive in one write; the unknown frame
        // is skipped and the status after it is still parsed.
        byte[] unknown = Board.frame(false, 9, 0x41, 0x00, 0x12);
        byte[] status = Board.frame(false, 10, 0x20, 0x00, 0x48);
        byte[] both = Arrays.copyOf(unknown, unknown.length + status.length);
        System.arraycopy(status, 0, both, unknown.length, status.length);
        board.send(both);
        await(() -> DeviceStatus.get("", "FAN") == 2);
    }

    @Test
    public void framesOfANonStandardDeviceHoldEveryFieldAndCountOnlyTheirData() throws Exception {
        // Creates a second instance named W with isStandard false; POWER and LAMP are made 4 bits
        // long and FAN is made read-only.
        Command command = Command.newInstance(context, "W", false);
        commands.add(command);
        command.setProtocolFromSD(context, protocolFile(p -> {
            put(p.optJSONObject("cmdconfig"), "SupportSerial", false);
            put(p.optJSONObject("cmdconfig"), "SupportSignleContorl", false);
            put(p.optJSONObject("cmdconfig"), "isStandard", false);
            put(p.optJSONArray("functions").optJSONObject(0), "length", "4");
            put(p.optJSONArray("functions").optJSONObject(1), "permission", "477");
            put(p.optJSONArray("functions").optJSONObject(2), "length", "4");
        }));
        DeviceStatus.save("W", "POWER", 1);
        command.getControlDataByJSON(json("{\"LAMP\":2}"), false);
        // State saved for W stays under W, and the default device's LAMP is untouched.
        assertEquals(2, DeviceStatus.get("W", "LAMP"));
        assertEquals(0, DeviceStatus.get("", "LAMP"));
        // The non-standard reply is expected to hold data 10 20 with no leading 00 byte, and its
        // length counts only those two bytes.
        assertArrayEquals(Board.frame(false, 7, 0x20, 0x10, 0x20), command.getResponse("QUERY", 7));
    }

    @Test
    public void releaseStopsTheLinkUntilAProtocolIsSetAgain() throws Exception {
        Command command = open(p -> put(p.optJSONObject("cmdconfig"), "ResendTimes", 3));
        command.control("POWER", 1);
        board.frame(0x31);
        command.release();
        // After release, a status frame from the board changes nothing.
        board.send(Board.frame(false, 1, 0x20, 0x00, 0x48));
        Thread.sleep(300);
        assertEquals(0, DeviceStatus.get("", "FAN"));

        command.setProtocolFromSD(context, protocolFile(p -> { }));
        // Setting the protocol again sends a handshake, and the link parses status again.
        board.frame(0x01);
        idleFor(1000);
        board.send(Board.frame(false, 2, 0x20, 0x00, 0x48));
        await(() -> DeviceStatus.get("", "FAN") == 2);
        // The control sent before release is not resent after the link restarts.
        assertTrue(board.quiet(300));
    }

    @Test
    public void crc8FramesWithAHighChecksumAreAccepted() throws Exception {
        open(p -> put(p.optJSONArray("frames").optJSONObject(5).optJSONObject("checksum"), "type", "CRC8"));
        // A status frame checked with CRC8 is sent; its checksum byte 0xC5 is negative as a Java
        // byte and must still be accepted.
        board.send(new byte[]{0x5A, (byte) 0xA5, 0x03, 0x20, 0x02, 0x00, 0x4D, (byte) 0xC5});
        await(() -> DeviceStatus.get("", "FAN") == 3);
    }

    @Test
    public void devicesKeepTheirStateApart() throws Exception {
        Board boardB = new Board(folder.newFolder());
        try {
            startBoard();
            // The default device's key and error are set between creating A and B, and they must
            // survive the creation of B.
            Command a = Command.newInstance(context, "A", true);
            DeviceStatus.saveHandShakeKey("", "KEYDFLT1");
            DeviceStatus.addError("E9", "default");
            Command b = Command.newInstance(context, "B", true);
            commands.add(a);
            commands.add(b);
            assertEquals("KEYDFLT1", DeviceStatus.getHandShakeKey(""));
            assertSame(a, a.setProtocolFromSD(context, protocolFile(p -> {
                faults().accept(p);
                put(p, "key", "KEYAAAAA");
            })));
            // B is pointed at the second board's pty, while A reaches the first board.
            b.setProtocolFromSD(context, protocolFile(p -> {
                put(p.optJSONObject("cmdconfig"), "serial_name", boardB.port);
                put(p, "key", "KEYBBBBB");
            }));
            board.frame(0x01);
            boardB.frame(0x01);
            StatusCallback fanA;
            List<Integer> seenA = new CopyOnWriteArrayList<>();
            a.bind(fanA = status("FAN", seenA::add));
            List<Integer> seenB = record(seen -> b.bind(status("FAN", seen)));
            List<String> errorsB = record(seen -> b.bind((ErrorCallback) seen::accept));

            board.send(Board.frame(false, 1, 0x20, 0x00, 0x4D));
            await(() -> DeviceStatus.get("A", "FAN") == 3);
            assertEquals(0, DeviceStatus.get("B", "FAN"));
            board.send(Board.frame(false, 2, 0xff, 0x00, 0x01));
            await(() -> DeviceStatus.getErorr("A").contains("E1"));
            // B's errors were never set, so its stored value is "-", and the default device keeps
            // E9.
            assertEquals("-", DeviceStatus.getErorr("B"));
            assertEquals("{\"E9\":\"default\"}", DeviceStatus.getErorr());

            byte[] shake = new byte[26];
            System.arraycopy("V2BBBBBBBBBBBBKEYBBBBB".getBytes(StandardCharsets.US_ASCII), 0, shake, 1, 22);
            // The handshake reply reaches only B; A stays without a handshake and its key stays
            // empty.
            boardB.send(Board.frame(false, 1, 0x01, toInts(shake)));
            await(() -> b.isHandShake);
            assertFalse(a.isHandShake);
            assertEquals("", DeviceStatus.getHandShakeKey("A"));

            // After the unbind, A's FAN listener keeps only its first value, and B's listeners
            // never fire.
            a.unbind(fanA);
            board.send(Board.frame(false, 3, 0x20, 0x00, 0x00));
            await(() -> DeviceStatus.get("A", "FAN") == 0);
            assertEquals(List.of(3), seenA);
            assertTrue(seenB.isEmpty());
            assertTrue(errorsB.isEmpty());
            // After 10 s of looper time, A's errors are still E1 alone and the default device's
            // errors are unchanged.
            idleFor(10000);
            assertEquals("{\"E1\":\"E1\"}", DeviceStatus.getErorr("A"));
            assertEquals("{\"E9\":\"default\"}", DeviceStatus.getErorr());
        } finally {
            boardB.close();
        }
    }

    /**
     * Bytes are sign-extended here; Board.frame casts each value back to a byte, so the sign does
     * not matter.
     */
    static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i];
        }
        return ints;
    }
}
