package com.evrino.rollereye.Services;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evrino.rollereye.Bean.DefaultSendBean;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.Utils.JCType;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * TCP client to the robot while the phone is on the robot's own hotspot (Wi-Fi direct mode).
 * <p>
 * Each message is one line of text ending in "\n" (DefaultSendBean). Every line the robot sends
 * is posted on EventBus as an IoMessage of type SOCKET_TYPE.
 * <p>
 * connect() opens the connection on a background thread and keeps reconnecting after a loss
 * until disConnect() is called. send() queues the text; one writer thread writes the queue in
 * order once the socket is connected. destroy() ends both threads for good.
 */
public class SocketServices {
    private static final String TAG = "SocketServices";

    private static final int CONNECT_TIMEOUT = 5000;
    // 连接失败或断开后重连的间隔
    private static final long RECONNECT_DELAY = 2000;

    private final Object lock = new Object();
    // 待发送队列
    private final LinkedBlockingDeque<String> sendQueue = new LinkedBlockingDeque<>();

    private Socket socket;
    private OutputStream outputStream;
    private volatile boolean connected = false;
    // connect()之后、disConnect()之前为true
    private volatile boolean needConnect = false;
    private volatile boolean destroyed = false;
    /**
     * Raised by every connect() and disConnect(). A connection thread works only while the value
     * it started with is still current, so an old thread never reconnects after a newer call.
     */
    private int generation = 0;

    private Thread connectThread;
    private Thread writeThread;

    /**
     * Opens a new connection on a background thread. A connection that is already open or being
     * opened is dropped first, because a new Wi-Fi network may have come up.
     */
    public void connect() {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            closeSocket();
            needConnect = true;
            final int myGeneration = ++generation;
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectLoop(myGeneration);
                }
            }, "SocketConnectThread");
            connectThread.start();
            if (writeThread == null) {
                writeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeLoop();
                    }
                }, "SocketWriteThread");
                writeThread.start();
            }
        }
    }

    /**
     * Closes the connection and stops reconnecting. Messages still queued are dropped, since
     * they were meant for this connection.
     */
    public void disConnect() {
        synchronized (lock) {
            needConnect = false;
            generation++;
            closeSocket();
            sendQueue.clear();
            lock.notifyAll();
        }
    }

    public boolean isConnect() {
        return connected;
    }

    /**
     * Queues one message. Without a connect() in effect the message is dropped.
     *
     * @param content 发送内容（JSON命令或"V vx vy w"），不含结尾换行
     */
    public void send(String content) {
        if (content == null) {
            return;
        }
        if (destroyed || !needConnect) {
            Log.w(TAG, "not connected, drop:" + content);
            return;
        }
        sendQueue.offer(content);
    }

    /**
     * Closes the connection and ends the threads; the object cannot connect again afterwards.
     */
    public void destroy() {
        synchronized (lock) {
            destroyed = true;
        }
        disConnect();
        synchronized (lock) {
            if (writeThread != null) {
                writeThread.interrupt();
                writeThread = null;
            }
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    private boolean isCurrent(int myGeneration) {
        synchronized (lock) {
            return !destroyed && needConnect && myGeneration == generation;
        }
    }

    /**
     * Connects, reads lines until the connection ends, and tries again after RECONNECT_DELAY for
     * as long as this generation is current.
     */
    private void connectLoop(int myGeneration) {
        while (isCurrent(myGeneration)) {
            Socket mySocket = new Socket();
            try {
                String host = getHost();
                if (host == null) {
                    throw new IOException("no host");
                }
                Log.i(TAG, "connect " + host + ":" + CommonConstant.SOCKET_PORT);
                mySocket.connect(new InetSocketAddress(host, CommonConstant.SOCKET_PORT), CONNECT_TIMEOUT);
                synchronized (lock) {
                    if (!isCurrentLocked(myGeneration)) {
                        mySocket.close();
                        return;
                    }
                    socket = mySocket;
                    outputStream = mySocket.getOutputStream();
                    connected = true;
                    lock.notifyAll();
                }
                Log.i(TAG, "connected");
                readLoop(mySocket);
            } catch (IOException e) {
                Log.e(TAG, "socket error:" + e.getMessage());
            } finally {
                synchronized (lock) {
                    if (socket == mySocket) {
                        closeSocket();
                    }
                }
                try {
                    mySocket.close();
                } catch (IOException ignored) {
                }
            }
            if (!isCurrent(myGeneration)) {
                break;
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.i(TAG, "connect thread end");
    }

    private boolean isCurrentLocked(int myGeneration) {
        return !destroyed && needConnect && myGeneration == generation;
    }

    /**
     * Posts each non-empty line as an IoMessage until the robot closes the connection or the
     * socket is closed here.
     */
    private void readLoop(Socket mySocket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(mySocket.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Log.i(TAG, "receive:" + line);
            EventBus.getDefault().post(new IoMessage(IoMessage.SOCKET_TYPE, line));
        }
        Log.i(TAG, "closed by robot");
    }

    /**
     * Takes messages in order and writes each once a connection is open. A message whose write
     * fails goes back to the head of the queue and is sent again after the reconnect.
     */
    private void writeLoop() {
        while (!destroyed) {
            String content;
            try {
                content = sendQueue.takeFirst();
            } catch (InterruptedException e) {
                break;
            }
            OutputStream out;
            synchronized (lock) {
                try {
                    while (!destroyed && needConnect && !connected) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    break;
                }
                if (destroyed) {
                    break;
                }
                if (!needConnect) {
                    // disConnect() came while waiting.
                    continue;
                }
                out = outputStream;
            }
            try {
                DefaultSendBean sendBean = new DefaultSendBean();
                sendBean.setContent(content);
                out.write(sendBean.parse());
                out.flush();
                Log.i(TAG, "send:" + content);
            } catch (IOException e) {
                Log.e(TAG, "send failed:" + e.getMessage());
                synchronized (lock) {
                    if (needConnect && !destroyed) {
                        sendQueue.offerFirst(content);
                    }
                    // Closing makes the reader end, and the connect thread reconnects.
                    if (outputStream == out) {
                        closeSocket();
                    }
                }
            }
        }
        Log.i(TAG, "write thread end");
    }

    /**
     * Must be called with lock held.
     */
    private void closeSocket() {
        connected = false;
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close:" + e.getMessage());
            }
            socket = null;
        }
    }

    /**
     * CommonConstant.SOCKET_HOST when set, otherwise the gateway of the current Wi-Fi network,
     * which is the robot while the phone is on its hotspot.
     */
    private String getHost() {
        if (CommonConstant.SOCKET_HOST != null) {
            return CommonConstant.SOCKET_HOST;
        }
        Context context = Global.getInstance().getContext();
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        return JCType.int2Ip(dhcpInfo.gateway);
    }
}
