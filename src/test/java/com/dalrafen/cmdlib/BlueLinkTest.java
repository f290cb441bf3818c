/*
 * Runs the library over Bluetooth LE against a DeviceMirror under Robolectric. The tests cover the
 * handshake, status parsing, chunked writes paced on the main looper, the dropping of a pending
 * chunked write when a new send starts, and stopping notifications. Written bytes are collected
 * from the mirror, and pacing is checked by advancing the main looper's clock.
 */
package com.dalrafen.cmdlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrafen.cmdlib.blue.BlueCmdUtil;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.model.BluetoothLeDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BlueLinkTest extends LinkTestBase {

    @Test
    public void boardTalksOverBluetoothLe() throws Exception {
        Command.init(context, true);
        Command command = Command.instance();
        JSONObject control = new JSONObject();
        // Serial is turned off and resends are set to 0, so only Bluetooth writes are counted.
        // Eight 32-bit writable functions, T4 to T11, are added, and each is given its own number
        // as its control value.
        command.setProtocolFromSD(context, protocolFile(p -> {
            put(p.optJSONObject("cmdconfig"), "SupportSerial", false);
            put(p.optJSONObject("cmdconfig"), "ResendTimes", 0);
            put(p, "key", "KEYCCCCC");
            for (int no = 4; no <= 11; no++) {
                p.optJSONArray("functions").put(json("{\"no\":\"" + no + "\",\"name\":\"T" + no
                        + "\",\"title\":\"T\",\"length\":\"32\",\"permission\":\"777\",\"value_des\":[]}"));
                put(control, "T" + no, no);
            }
        }));
        DeviceMirror device = new DeviceMirror(new BluetoothLeDevice());
        List<byte[]> written = device.getWrittenData();
        command.setSendBlue(device);
        // The link is expected to write the handshake twice before any reply arrives.
        await(() -> written.size() == 2);
        assertTrue(command.isBindBlueWrite());
        assertArrayEquals(SerialLinkTest.SHAKE, written.get(0));
        assertArrayEquals(SerialLinkTest.SHAKE, written.get(1));

        // Builds a 26-byte handshake payload: byte 0 and the last three bytes stay 0, and bytes 1
        // to 22 carry the text, which ends in the protocol's key.
        byte[] shake = new byte[26];
        System.arraycopy("V3CCCCCCCCCCCCKEYCCCCC".getBytes(StandardCharsets.US_ASCII), 0, shake, 1, 22);
        device.notifyData(Board.frame(false, 1, 0x01, BoardTest.toInts(shake)));
        await(() -> command.isHandShake);
        assertEquals("KEYCCCCC", DeviceStatus.getHandShakeKey(""));
        device.notifyData(Board.frame(false, 2, 0x20, 0x00, 0x4D));
        await(() -> DeviceStatus.get("", "FAN") == 3);

        // Loops until 300 ms pass with no new write, so that before counts only what the control
        // call below writes.
        int settled;
        do {
            settled = written.size();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } while (written.size() != settled);
        int before = written.size();
        command.control(control);
        await(() -> written.size() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        // The first chunk goes out at once and the next one does not arrive within 99 ms; by 300
        // ms all three chunks are out.
        assertEquals(before + 1, written.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
        assertEquals(before + 3, written.size());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = before; i < written.size(); i++) {
            // Each pair is 1 byte of number and 4 bytes of value, so eight pairs give 40 data
            // bytes. Adding 6 bytes of head, serial, type, length and checksum gives 46 bytes,
            // split into chunks of 20, 20 and 6.
            assertEquals(i < before + 2 ? 20 : 6, written.get(i).length);
            frame.write(written.get(i));
        }
        assertEquals(0x31, frame.toByteArray()[3]);
        assertEquals(40, frame.toByteArray()[4]);
    }

    @Test
    public void aNewSendEndsThePendingWritesOfTheLast() {
        DeviceMirror device = new DeviceMirror(new BluetoothLeDevice());
        BlueCmdUtil blue = new BlueCmdUtil(device);
        List<byte[]> written = device.getWrittenData();
        blue.send(new byte[45]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        blue.send(new byte[45]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, written.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, written.size());
    }

    @Test
    public void stopNotifyEndsTheNotifications() {
        DeviceMirror device = new DeviceMirror(new BluetoothLeDevice());
        BlueCmdUtil blue = new BlueCmdUtil(device);
        List<byte[]> read = new CopyOnWriteArrayList<>();
        blue.initReadData((length, data) -> read.add(data));
        device.notifyData(new byte[]{1});
        assertEquals(1, read.size());
        blue.stopNotify();
        device.notifyData(new byte[]{2});
        assertEquals(1, read.size());
    }
}
