package com.dalrafen.cmdlib;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The control board for tests: the far end (ttyB) of a socat pty pair whose near end (ttyA) the
 * library opens.
 */
class Board implements Closeable {
    final String port;
    private final Process socat;
    private final FileOutputStream out;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();

    Board(File dir) throws Exception {
        File a = new File(dir, "ttyA");
        File b = new File(dir, "ttyB");
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 250 && !(a.exists() && b.exists()); i++) {
            Thread.sleep(20);
        }
        port = a.getPath();
        FileInputStream in = new FileInputStream(b);
        out = new FileOutputStream(b);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    for (int i = 0; i < n; i++) {
                        received.add(buffer[i]);
                    }
                }
            } catch (IOException ignored) {
                // socat stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A frame as basic_protocol lays it out: head (A5 5A for a request, 5A A5 for a reply),
     * serial, type, length, data and the SUM of all that.
     */
    static byte[] frame(boolean request, int serial, int type, int... data) {
        byte[] frame = new byte[6 + data.length];
        frame[0] = (byte) (request ? 0xA5 : 0x5A);
        frame[1] = (byte) (request ? 0x5A : 0xA5);
        frame[2] = (byte) serial;
        frame[3] = (byte) type;
        frame[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
        }
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] += frame[i];
        }
        return frame;
    }

    void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private byte next(long deadline) throws InterruptedException {
        Byte b = received.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        if (b == null) {
            throw new AssertionError("the board received nothing more");
        }
        return b;
    }

    /**
     * The next frame the library wrote, from its head to its checksum, within 5 s.
     */
    byte[] frame() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        byte first = next(deadline);
        byte second = next(deadline);
        while (first != (byte) 0xA5 && first != (byte) 0x5A || second != (byte) (first == (byte) 0xA5 ? 0x5A : 0xA5)) {
            first = second;
            second = next(deadline);
        }
        byte[] head = {first, second, next(deadline), next(deadline), next(deadline)};
        byte[] frame = new byte[6 + head[4]];
        System.arraycopy(head, 0, frame, 0, 5);
        for (int i = 5; i < frame.length; i++) {
            frame[i] = next(deadline);
        }
        return frame;
    }

    /**
     * The next frame of that type, passing over others (handshakes, heartbeats).
     */
    byte[] frame(int type) throws InterruptedException {
        byte[] frame = frame();
        while (frame[3] != (byte) type) {
            frame = frame();
        }
        return frame;
    }

    /**
     * Waits until the library has written nothing for 300 ms and forgets what it wrote.
     */
    void drain() throws InterruptedException {
        while (received.poll(300, TimeUnit.MILLISECONDS) != null) {
            received.clear();
        }
    }

    /**
     * The next n bytes the library wrote, as text.
     */
    String text(int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = next(deadline);
        }
        return new String(bytes);
    }

    /**
     * True when nothing arrives within ms.
     */
    boolean quiet(long ms) throws InterruptedException {
        return received.poll(ms, TimeUnit.MILLISECONDS) == null;
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
