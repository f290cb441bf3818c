/*
 * Checks the stores and helpers that keep device data apart from the serial link: DeviceStatus
 * values per device id, ProtocolTask lookups over a saved protocol, ParseErrorUtil, and
 * CommandClient's line-based socket on port 2501. protocol() builds the shared fixture:
 * basic_protocol with the third function's permission set to 477 and BoardTest.FAULTS as its fault
 * list. The state and lookup tests save it under one or more device ids and read values back. The
 * lookup test also runs two threads at once on different device ids and records every answer that
 * belongs to the other device.
 */
package com.dalrafen.cmdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrafen.cmdlib.protocol.bean.PTFunction;
import com.dalrafen.cmdlib.protocol.bean.PValueDes;
import com.dalrafen.cmdlib.socket.CommandClient;
import com.dalrafen.cmdlib.util.ParseErrorUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends LinkTestBase {

    private static String protocol() throws Exception {
        JSONObject protocol = new JSONObject(ComConstant.basic_protocol);
        protocol.getJSONArray("functions").getJSONObject(2).put("permission", "477");
        // Wrapping FAULTS in an object and reading "f" back parses it as whatever JSON value it
        // holds.
        protocol.put("faults", new JSONObject("{\"f\":" + BoardTest.FAULTS + "}").get("f"));
        return protocol.toString();
    }

    @Test
    public void deviceStatusKeepsEachDevicesState() throws Exception {
        Command.init(context, false);
        // Removes what an earlier test stored.
        DeviceStatus.clear();
        DeviceStatus.saveProtocol("", protocol());
        // Two-argument save and get act on the default device; device "A" is kept apart, so A's
        // FAN reads 0 while the default FAN reads 2.
        DeviceStatus.save("FAN", 2);
        DeviceStatus.save("A", "POWER", 1);
        assertEquals(2, DeviceStatus.get("FAN"));
        assertEquals(0, DeviceStatus.get("A", "FAN"));
        assertEquals(1, DeviceStatus.get("A", "POWER"));
        // getStatus returns the changes saved on both devices once; the next call returns "".
        assertEquals("{\"FAN\":2,\"POWER\":1}", DeviceStatus.getStatus());
        assertEquals("", DeviceStatus.getStatus());

        // Every protocol function, in protocol order, with the default device's value or 0 where
        // none was saved.
        assertEquals("{\"POWER\":0,\"FAN\":2,\"LAMP\":0}", DeviceStatus.getAllStatusToJsonString());
        assertEquals(DeviceStatus.getAllStatusToJsonString(), DeviceStatus.getAllStatus().toString());
        assertEquals("{\"LAMP\":0}", DeviceStatus.getAllData().toString());

        DeviceStatus.saveParam("A", "mode", "eco");
        assertEquals("eco", DeviceStatus.getParam("A", "mode"));
        assertEquals("", DeviceStatus.getParam("mode"));
        // Control values are stored apart from status, so FAN's status stays 2.
        DeviceStatus.saveControlVal("", "FAN", 3);
        assertEquals(3, DeviceStatus.getControlVal("", "FAN"));
        assertEquals(2, DeviceStatus.get("FAN"));

        DeviceStatus.addError("E1", "first");
        // A repeated code keeps its first text, so E1 stays "first".
        DeviceStatus.addError("E1", "second");
        DeviceStatus.addError("E2", "other");
        assertEquals("{\"E1\":\"first\",\"E2\":\"other\"}", DeviceStatus.getErorr());
        DeviceStatus.removeError();
        assertEquals("", DeviceStatus.getErorr());

        DeviceStatus.saveHandShakeKey("A", "KEY");
        DeviceStatus.saveDeviceType("A", "T1");
        assertEquals("KEY", DeviceStatus.getHandShakeKey("A"));
        assertEquals("", DeviceStatus.getHandShakeKey());
        assertEquals("T1", DeviceStatus.getDeviceType("A"));
        // A device with no stored version reads "00".
        assertEquals("00", DeviceStatus.getDeviceVersion("A"));

        DeviceStatus.saveProtocol("A", protocol());
        // Clearing "A" leaves the default device's FAN at 2; the no-argument form then clears the
        // default device.
        DeviceStatus.clearStatusHistory("A");
        assertEquals(0, DeviceStatus.get("A", "POWER"));
        assertEquals(2, DeviceStatus.get("FAN"));
        DeviceStatus.clearStatusHistory();
        assertEquals(0, DeviceStatus.get("FAN"));
    }

    @Test
    public void protocolLookupsReadTheStoredProtocol() throws Exception {
        Command.init(context, false);
        // With no protocol saved, lookups give empty lists, null or "" instead of throwing.
        assertTrue(ProtocolTask.getProtocolFunctions("").isEmpty());
        assertTrue(ProtocolTask.getProtocolError("").isEmpty());
        assertNull(ProtocolTask.getError("", "E1"));
        assertNull(ProtocolTask.getFunctioinValueList("", "FAN"));
        assertEquals("", ProtocolTask.getFunctionTitle("", "FAN"));

        DeviceStatus.saveProtocol("", protocol());
        assertEquals(3, ProtocolTask.getProtocolFunctions("").size());
        assertEquals(2, ProtocolTask.getProtocolError("").size());
        assertEquals("过热", ProtocolTask.getError("", "E2").getTitle());
        assertNull(ProtocolTask.getError("", "E7"));
        // get(2) is the third entry of FAN's value_des.
        assertEquals("中风", ProtocolTask.getFunctioinValueList("", "FAN").get(2).getDes());
        assertNull(ProtocolTask.getFunctioinValueList("", "HEATER"));
        assertEquals("照明", ProtocolTask.getFunctionTitle("", "LAMP"));
        assertEquals("", ProtocolTask.getFunctionTitle("", "HEATER"));

        // B's protocol differs only in these two titles, so an answer read from the wrong device's
        // protocol is detected.
        DeviceStatus.saveProtocol("B", protocol().replace("过热", "过载").replace("风机", "排风"));
        List<String> wrong = new CopyOnWriteArrayList<>();
        // B's lookups run on another thread while this thread does the default device's, so the
        // two interleave.
        Thread other = new Thread(() -> lookUp("B", "过载", "排风", wrong));
        other.start();
        lookUp("", "过热", "风机", wrong);
        other.join();
        assertEquals(0, wrong.size());
    }

    /**
     * Looks up device's E2 fault and FAN function 300 times, adding to wrong each answer that is
     * not the device's own.
     */
    private static void lookUp(String device, String fault, String fan, List<String> wrong) {
        for (int i = 0; i < 300; i++) {
            PTFunction error = ProtocolTask.getError(device, "E2");
            List<PValueDes> values = ProtocolTask.getFunctioinValueList(device, "FAN");
            String title = ProtocolTask.getFunctionTitle(device, "FAN");
            // A null answer counts as wrong, as does any title or first value description that is
            // not the device's own.
            if (error == null || !error.getTitle().equals(fault) || values == null
                    || !values.get(0).getDes().equals(fan) || !title.equals(fan)) {
                wrong.add(device + ": " + (error == null ? null : error.getTitle()) + ", " + title);
            }
        }
    }

    @Test
    public void errorReportsBecomeLists() {
        // E3's empty text is left out of the list, and unreadable input gives null.
        assertEquals(Arrays.asList("a", "b"), ParseErrorUtil.parse("{\"E0\":\"a\",\"E2\":\"b\",\"E3\":\"\"}"));
        assertNull(ParseErrorUtil.parse("{E0"));
    }

    @Test
    public void commandClientTalksToTheServer() throws Exception {
        // No server is listening yet, so the write fails and the client reports closed; the reset
        // that follows makes the next getDefault build a new client.
        setStatic(CommandClient.class, "mInstance", null);
        CommandClient.getDefault().write("lost\n");
        assertTrue(CommandClient.getDefault().isServerClosed());
        setStatic(CommandClient.class, "mInstance", null);

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch listening = new CountDownLatch(1);
        // Port 2501 on loopback with a backlog of 1; the test expects CommandClient to connect
        // here.
        try (ServerSocket server = new ServerSocket(2501, 1, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> {
                try {
                    Socket first = server.accept();
                    // The server writes only after the listener is set, so "one" and "two" are not
                    // read before anything can receive them.
                    if (listening.await(5, TimeUnit.SECONDS)) {
                        first.getOutputStream().write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
                        BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8));
                        received.add(in.readLine());
                        // LinkedBlockingQueue rejects null, so a second readLine at end of stream
                        // is queued as "null"; a null first line throws and is reported by the
                        // catch.
                        received.add(String.valueOf(in.readLine()));
                    }
                    // A reset, after which the client connects again.
                    first.setSoLinger(true, 0);
                    first.close();
                    try (Socket second = server.accept()) {
                        second.getOutputStream().write("again\n".getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    // Queuing the failure makes the polls below fail with this text instead of
                    // timing out.
                    received.add("server failed: " + e);
                }
            });
            serverThread.start();

            CommandClient client = CommandClient.getDefault();
            List<String> lines = new CopyOnWriteArrayList<>();
            client.setOnRetrieveServerMessageListener(lines::add);
            listening.countDown();
            // await idles the main looper, so listener calls posted there run.
            await(() -> lines.size() == 2);
            assertEquals(Arrays.asList("one", "two"), lines);
            assertFalse(client.isServerClosed());

            client.write("ping\n");
            client.write("pong\n");
            assertEquals("ping", received.poll(5, TimeUnit.SECONDS));
            assertEquals("pong", received.poll(5, TimeUnit.SECONDS));
            // "again" comes only from the second accept, so it shows the client connected again
            // after the reset.
            await(() -> lines.size() == 3);
            assertEquals("again", lines.get(2));
        }
    }
}
