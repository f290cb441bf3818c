/*
 * Drives Command over the board's serial port through both protocol loaders and the handshake. One
 * test loads a protocol file from storage and checks that it is saved byte for byte, that control
 * frames follow its settings, and that a missing file fails. One loads from assets and checks the
 * saved copy and its titles. The last walks a link through an unanswered handshake and an AT
 * command exchange that reports the Wi-Fi MAC. A handshake reply then fills in the stored key and
 * version and the two bound ParamCallbacks.
 */
package com.dalrafen.cmdlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrafen.cmdlib.callback.ParamCallback;
import com.dalrafen.cmdlib.exception.TRDException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest extends LinkTestBase {
    /**
     * Bytes of the handshake frame the library sends once a protocol is loaded; tests compare it
     * whole.
     */
    static final byte[] SHAKE = {(byte) 0xA5, 0x5A, 0x00, 0x01, 0x00, 0x00};

    @Test
    public void protocolFromStorageIsSavedAndConfiguresTheLink() throws Exception {
        startBoard();
        Command.init(context, true);
        // With these edits, a LAMP control of 1 must give 0x21 at index 3 and 0x41 at index 5, as
        // checked below.
        String path = protocolFile(p -> {
            put(p, "key", "");
            put(p.optJSONObject("cmdconfig"), "SupportSignleContorl", false);
        });
        Command.instance().setProtocolFromSD(context, path);
        assertArrayEquals(SHAKE, board.frame());
        // The stored protocol for device id "" equals the file's text exactly.
        assertEquals(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), DeviceStatus.getProtocol(""));

        Command.instance().control("LAMP", 1);
        byte[] control = board.frame();
        assertEquals(0x21, control[3]);
        assertEquals(0x41, control[5]);

        // A missing file surfaces as TRDException.
        assertThrows(TRDException.class, () -> Command.instance().setProtocolFromSD(context, path + ".missing"));
    }

    @Test
    public void protocolFromAssetsIsSavedWithoutBlanks() throws Exception {
        Command.init(context, true);
        Command.instance().setProtocolFromLocal(context, "protocol.json");
        String saved = DeviceStatus.getProtocol("");
        // The saved text has no spaces left in it, yet still parses to the asset's model and POWER
        // title.
        assertFalse(saved.contains(" "));
        assertEquals("PC-002", new JSONObject(saved).getString("model"));
        assertEquals("电源", ProtocolTask.getFunctionTitle("", "POWER"));

        assertThrows(TRDException.class, () -> Command.instance().setProtocolFromLocal(context, "protocol.txt"));
    }

    @Test
    public void serialPortHandshakesAndAnswersAtCommands() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This MAC is what AT+WSMAC later returns, colons removed, and what getMac gives.
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        startBoard();
        Command.init(context, true);
        Command command = Command.instance();
        Map<String, String> params = new ConcurrentHashMap<>();
        // One callback per tag, each storing under its own tag, so params.size() == 2 means both
        // were told a value.
        for (String tag : new String[]{"HandShake", "HandShake_device_type"}) {
            command.bind(new ParamCallback() {
                @Override
                public String getType() {
                    return tag;
                }

                @Override
                public void valueChanged(String data) {
                    params.put(tag, data);
                }
            });
        }
        command.setProtocolFromSD(context, protocolFile(p -> put(p, "key", "KEY12345")));
        assertArrayEquals(SHAKE, board.frame());
        board.drain();

        // With no handshake reply yet, control sends the SHAKE frame again instead of a control
        // frame, and isHandShake stays false.
        command.control("POWER", 1);
        assertArrayEquals(SHAKE, board.frame());
        assertFalse(command.isHandShake);

        // "+++" is answered by "a", and "a" by "+ok"; after that each AT command is echoed, then
        // "\n\r", then its reply.
        board.send("+++".getBytes());
        assertEquals("a", board.text(1));
        board.send("a".getBytes());
        assertEquals("+ok\r\n\r\n", board.text(7));
        String macReply = "AT+WSMAC\n\r+ok=aabbccddeeff\r\n\r\n";
        board.send("AT+WSMAC".getBytes());
        assertEquals(macReply, board.text(macReply.length()));
        assertEquals("aabbccddeeff", command.getMac());
        board.send("AT+Z".getBytes());
        String zReply = "AT+Z\n\r+ok\r\n\r\n";
        assertEquals(zReply, board.text(zReply.length()));
        // IS_SEND_MAC reaches 1 only some time after AT+Z, so it is awaited, not asserted.
        await(() -> DeviceStatus.get("", "IS_SEND_MAC") == 1);

        // Byte 0 stays 0 and the 25 ASCII characters fill bytes 1 to 25; the asserts below read V1
        // as the version, KEY12345 as the key and T1 as the device type.
        byte[] shake = new byte[26];
        System.arraycopy("V1AABBCCDDEEFFKEY12345\0T1".getBytes(StandardCharsets.US_ASCII), 0, shake, 1, 25);
        board.send(Board.frame(false, 1, 0x01, BoardTest.toInts(shake)));
        await(() -> command.isHandShake && params.size() == 2);
        assertEquals("KEY12345", DeviceStatus.getHandShakeKey(""));
        assertEquals("V1", DeviceStatus.getDeviceVersion(""));
        assertEquals("KEY12345", params.get("HandShake"));
        assertEquals("T1", params.get("HandShake_device_type"));

        // After the handshake, control sends a 0x31 frame instead of SHAKE.
        board.drain();
        command.control("LAMP", 1);
        assertEquals(0x31, board.frame(0x31)[3]);
    }
}
