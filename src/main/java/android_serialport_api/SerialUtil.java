package android_serialport_api;

import com.dalrafen.cmdlib.util.LogUtils;
import com.fazecast.jSerialComm.SerialPort;

/**
 * One serial port, opened through jSerialComm with the protocol's name, baud rate, data bits,
 * parity and stop bits; a read thread hands each chunk that arrives to a callback.
 */
public class SerialUtil {
    private final SerialPort serialPort;
    private final int baudrate;
    private final int csize;
    private final int parity;
    private final int stopbits;
    public volatile boolean isOpen = false;

    public SerialUtil(String name, int baudrate, int csize, int parity, int stopbits) {
        this.serialPort = SerialPort.getCommPort(name);
        this.baudrate = baudrate;
        this.csize = csize;
        this.parity = parity;
        this.stopbits = stopbits;
    }

    /**
     * A negative parity opens with no parity, so the protocol's -1 gives 8N1 at 9600 baud.
     */
    public boolean openSerial() {
        serialPort.setComPortParameters(baudrate, csize, stopbits, parity < 0 ? SerialPort.NO_PARITY : parity);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        isOpen = serialPort.openPort();
        LogUtils.log("openSerial " + serialPort.getSystemPortPath() + ": " + isOpen);
        return isOpen;
    }

    /**
     * Ends the read thread and closes the port.
     */
    public void closeSerial() {
        isOpen = false;
        serialPort.closePort();
    }

    /**
     * Each chunk gets an array of its own, since the callback may read it on another thread.
     */
    public void initReadThread(final SerialPotReadCallBack callBack) {
        new Thread(() -> {
            while (isOpen) {
                byte[] buffer = new byte[256];
                int len = serialPort.readBytes(buffer, buffer.length);
                if (len > 0) {
                    callBack.readData(len, buffer);
                } else if (len < 0) {
                    isOpen = false;
                }
            }
        }, "SerialRead").start();
    }

    public void sendCommands(byte[] bytes) {
        serialPort.writeBytes(bytes, bytes.length);
    }

    public interface SerialPotReadCallBack {
        void readData(int len, byte[] buffer);
    }
}
