package com.dalrafen.cmdlib.socket;

import android.text.TextUtils;

import com.dalrafen.cmdlib.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Single TCP client for one fixed host and port, created through getDefault().
 */
public class CommandClient {
    private static final String TAG = CommandClient.class.getSimpleName();
    private static final String URL = "server.example";
    private static final int PORT = 2501;
    /**
     * Unconnected until a connection succeeds, so I/O before that fails as an IOException.
     */
    private Socket mSocket = new Socket();
    private static CommandClient mInstance;
    /**
     * 断网重连次数
     */
    private int reConnTime;

    private static boolean isCloseByUser;

    /**
     * read() runs on a thread of its own and loops until the server sends an empty line or
     * closes, so getDefault() returns once connected.
     */
    private CommandClient() {
        try {
            mSocket = new Socket(URL, PORT);
            new Thread(this::read).start();
            System.out.println("客户端启动成功");
        } catch (IOException e) {
            if (null != e) {
                LogUtils.log(TAG, "CommandClient: " + e.getMessage());
                e.printStackTrace();
            }
            reConnect();
        }
    }

    /**
     * At most 5 attempts: each failure recurses until reConnTime reaches 5, after which mSocket
     * keeps its old value. Success replaces mSocket and starts read() on it.
     */
    private void reConnect() {
        try {
            if (5 == reConnTime) {
                LogUtils.log(TAG, "reConnect: 重连超时！");
            } else {
                reConnTime++;
                mSocket = new Socket(URL, PORT);
                new Thread(this::read).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            reConnect();
        }
    }

    public static CommandClient getDefault() {
        if (mInstance == null) {
            synchronized (CommandClient.class) {
                if (null == mInstance) {
                    mInstance = new CommandClient();
                }
            }
        }
        return mInstance;
    }

    public void write(String text) {
        OutputStream mOutputStream = null;
        PrintWriter mPrintWriter = null;
        try {
            mOutputStream = mSocket.getOutputStream();
            // Reset after a successful stream fetch, so the next failure again gets 5 attempts.
            reConnTime = 0;
            mPrintWriter = new PrintWriter(mOutputStream);
            mPrintWriter.write(text);
            // Only flushed: closing the writer or its stream would close mSocket, and the
            // connection is kept for the next write and for read().
            mPrintWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            if (!isCloseByUser) {
                reConnect();
            }
        }
    }

    public void read() {
        InputStream mInputStream = null;
        BufferedReader mBufferedReader = null;
        try {
            mInputStream = mSocket.getInputStream();
            reConnTime = 0;
            mBufferedReader = new BufferedReader(new InputStreamReader(
                    mInputStream));
            String line = null;
            // TextUtils.isEmpty covers both null at end of stream and an empty line, and either
            // one ends reading.
            while (!TextUtils.isEmpty((line = mBufferedReader.readLine()))) {
                if (null != listener) {
                    listener.onRetrieveServerMessage(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!isCloseByUser) {
                reConnect();
            }
        }
    }

    public void destorySocket() {
        // This static flag is never cleared, so later I/O failures no longer reconnect in this
        // process. Later calls fail on the closed socket.
        isCloseByUser = true;
        if (null != mSocket) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isServerClosed() {
        boolean isClosed = false;
        try {
            // Sends one byte of TCP urgent data. An IOException is taken to mean the peer is gone.
            mSocket.sendUrgentData(0);
        } catch (IOException e) {
            isClosed = true;
            e.printStackTrace();
        }
        return isClosed;
    }

    private OnRetrieveServerMessageListener listener;

    public void setOnRetrieveServerMessageListener(
            OnRetrieveServerMessageListener listener) {
        this.listener = listener;
    }

    public interface OnRetrieveServerMessageListener {
        void onRetrieveServerMessage(String msg);
    }
}
