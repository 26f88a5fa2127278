// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. This helper is the
// stand-in's own: the native SDK reaches a device through the TUTK servers; this stand-in reaches
// the robot stand-in (stubs.robot.RobotServer) over TCP instead.
//
// Wire protocol (both ends: this file and stubs/servers/java/stubs/robot/P2PSession.java).
// One TCP connection per IOTC session, to the address in the system properties
// tutk.standin.host (default 127.0.0.1) and tutk.standin.port (default 6000).
//   record = u32 length (big-endian; counts the bytes after it) | u8 kind | u8 channel | payload
//   string = u16 byte count (big-endian) | UTF-8 bytes
//   info   = the 34-byte frame info exactly as the app builds and reads it (little-endian fields:
//            index u32@0, timestamp i64@4, session i32@12, type u8@16, format u8@17,
//            par1..par4 i32@18/22/26/30)
// kinds:
//   0x01 HELLO         client -> robot  channel 0  string uid, string authKey
//   0x02 HELLO_ACK     robot -> client  channel 0  u8 result
//   0x03 AV_START      client -> robot  channel n  string account, string password
//   0x04 AV_START_ACK  robot -> client  channel n  u8 result
//   0x05 AV_STOP       client -> robot  channel n  (no payload)
//   0x06 IOCTRL        both ways        channel n  i32 ioType (big-endian), body bytes
//   0x07 FRAME         robot -> client  channel n  info, frame bytes (live video on channel 0,
//                                                  file downloads on channel 1)
//   0x08 AUDIO         both ways        channel 0  info, audio bytes (robot sound to the app,
//                                                  talk sound to the robot)
//   0x09 ALIVE         robot -> client  channel 0  (no payload) sent every few seconds
// results: 0 ok, 1 no such device here (other uid, or the robot is rebooting), 2 wrong auth key,
//          3 wrong account or password.
// The session starts with HELLO / HELLO_ACK; each AV channel with AV_START / AV_START_ACK. The
// robot closing the connection is a session drop; no record for the session alive timeout
// (IOTC_Setup_Session_Alive_Timeout) is a remote timeout.
package com.tutk.IOTC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * One connected IOTC session: the TCP connection to the robot stand-in, a reader thread that
 * sorts the robot's records into per-channel queues, and the writers the AV calls use.
 */
final class StandInSession {

    static final int KIND_HELLO = 0x01;
    static final int KIND_HELLO_ACK = 0x02;
    static final int KIND_AV_START = 0x03;
    static final int KIND_AV_START_ACK = 0x04;
    static final int KIND_AV_STOP = 0x05;
    static final int KIND_IOCTRL = 0x06;
    static final int KIND_FRAME = 0x07;
    static final int KIND_AUDIO = 0x08;
    static final int KIND_ALIVE = 0x09;

    static final int RESULT_OK = 0;
    static final int RESULT_NO_DEVICE = 1;
    static final int RESULT_WRONG_KEY = 2;
    static final int RESULT_WRONG_ACCOUNT = 3;

    /** startChannel outcomes that are not a robot result. */
    static final int START_TIMEOUT = -1;
    static final int START_DROPPED = -2;

    static final int INFO_SIZE = 34;
    static final int MAX_CHANNELS = 32;
    private static final int MAX_RECORD = 8 * 1024 * 1024;
    /** Oldest entries are dropped past these sizes, as a lossy link would. */
    private static final int MAX_IO = 256;
    private static final int MAX_FRAMES = 2048;
    private static final int MAX_AUDIO = 256;

    /** A received IO control message or frame. */
    static final class Packet {
        final int ioType;
        final byte[] info;
        final byte[] data;
        final int index;

        Packet(int ioType, byte[] info, byte[] data, int index) {
            this.ioType = ioType;
            this.info = info;
            this.data = data;
            this.index = index;
        }
    }

    private static final class Channel {
        final ArrayDeque<Packet> io = new ArrayDeque<>();
        final ArrayDeque<Packet> frames = new ArrayDeque<>();
        final ArrayDeque<Packet> audio = new ArrayDeque<>();
        int startResult = -1;
        int frameCount;
        int audioCount;
    }

    final int sid;
    final String host;
    final int port;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Object lock = new Object();
    private final Channel[] channels = new Channel[MAX_CHANNELS];
    /** Closed here (IOTC_Session_Close_2). */
    private boolean closed;
    /** Lost: closed by the robot, or (timedOut) silent for longer than the alive timeout. */
    private boolean dropped;
    private boolean timedOut;

    private StandInSession(int sid, String host, int port, Socket socket, DataInputStream in, DataOutputStream out) {
        this.sid = sid;
        this.host = host;
        this.port = port;
        this.socket = socket;
        this.in = in;
        this.out = out;
        for (int i = 0; i < MAX_CHANNELS; i++) {
            channels[i] = new Channel();
        }
    }

    /** The robot stand-in's address from the system properties. */
    static String host() {
        return System.getProperty("tutk.standin.host", "127.0.0.1");
    }

    static int port() {
        try {
            return Integer.parseInt(System.getProperty("tutk.standin.port", "6000").trim());
        } catch (NumberFormatException e) {
            return 6000;
        }
    }

    /**
     * Says HELLO on a freshly connected socket and waits up to waitMs for the answer.
     *
     * @return the session, or null with result[0] set to the robot's refusal
     * @throws IOException when the connection fails or no answer comes in time
     */
    static StandInSession hello(int sid, Socket socket, String uid, String authKey, int waitMs,
                                int aliveTimeoutMs, int[] result) throws IOException {
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(waitMs);
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        byte[] u = utf8(uid);
        byte[] k = utf8(authKey);
        out.writeInt(2 + 2 + u.length + 2 + k.length);
        out.writeByte(KIND_HELLO);
        out.writeByte(0);
        out.writeShort(u.length);
        out.write(u);
        out.writeShort(k.length);
        out.write(k);
        out.flush();
        while (true) {
            int length = in.readInt();
            if (length < 2 || length > MAX_RECORD) {
                throw new IOException("bad record");
            }
            int kind = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] payload = new byte[length - 2];
            in.readFully(payload);
            if (kind == KIND_HELLO_ACK && payload.length >= 1) {
                result[0] = payload[0] & 0xFF;
                if (result[0] != RESULT_OK) {
                    return null;
                }
                socket.setSoTimeout(aliveTimeoutMs > 0 ? aliveTimeoutMs : 0);
                StandInSession session = new StandInSession(sid, host(), port(), socket, in, out);
                session.startReader();
                return session;
            }
        }
    }

    private void startReader() {
        Thread reader = new Thread(this::readLoop, "tutk-standin-session-" + sid);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        boolean timeout = false;
        try {
            while (true) {
                int length = in.readInt();
                if (length < 2 || length > MAX_RECORD) {
                    throw new IOException("bad record");
                }
                int kind = in.readUnsignedByte();
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[length - 2];
                in.readFully(payload);
                if (channel >= MAX_CHANNELS) {
                    continue;
                }
                dispatch(kind, channel, payload);
            }
        } catch (SocketTimeoutException e) {
            timeout = true;
        } catch (EOFException e) {
            // closed by the robot
        } catch (IOException e) {
            // connection lost, or closed here
        }
        synchronized (lock) {
            if (!closed) {
                dropped = true;
                timedOut = timeout;
            }
            lock.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void dispatch(int kind, int channelNo, byte[] payload) {
        synchronized (lock) {
            Channel channel = channels[channelNo];
            switch (kind) {
                case KIND_AV_START_ACK:
                    channel.startResult = payload.length > 0 ? payload[0] & 0xFF : RESULT_NO_DEVICE;
                    break;
                case KIND_IOCTRL:
                    if (payload.length >= 4) {
                        int type = ((payload[0] & 0xFF) << 24) | ((payload[1] & 0xFF) << 16)
                                | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                        byte[] body = new byte[payload.length - 4];
                        System.arraycopy(payload, 4, body, 0, body.length);
                        offer(channel.io, new Packet(type, null, body, 0), MAX_IO);
                    }
                    break;
                case KIND_FRAME:
                case KIND_AUDIO:
                    if (payload.length >= INFO_SIZE) {
                        byte[] info = new byte[INFO_SIZE];
                        System.arraycopy(payload, 0, info, 0, INFO_SIZE);
                        byte[] data = new byte[payload.length - INFO_SIZE];
                        System.arraycopy(payload, INFO_SIZE, data, 0, data.length);
                        if (kind == KIND_FRAME) {
                            offer(channel.frames, new Packet(0, info, data, channel.frameCount++), MAX_FRAMES);
                        } else {
                            offer(channel.audio, new Packet(0, info, data, channel.audioCount++), MAX_AUDIO);
                        }
                    }
                    break;
                default:
                    // HELLO_ACK again, ALIVE: nothing to keep
                    break;
            }
            lock.notifyAll();
        }
    }

    private static void offer(ArrayDeque<Packet> queue, Packet packet, int max) {
        if (queue.size() >= max) {
            queue.pollFirst();
        }
        queue.addLast(packet);
    }

    /** True once the robot closed the connection or went silent. */
    boolean isDropped() {
        synchronized (lock) {
            return dropped;
        }
    }

    /** True when the drop was the alive timeout rather than a close. */
    boolean isTimedOut() {
        synchronized (lock) {
            return timedOut;
        }
    }

    /**
     * Sends AV_START for a channel and waits for the robot's answer.
     *
     * @return a RESULT_ value, START_TIMEOUT or START_DROPPED
     */
    int startChannel(int channelNo, String account, String password, long waitMs) {
        Channel channel = channels[channelNo];
        synchronized (lock) {
            channel.startResult = -1;
            channel.io.clear();
            channel.frames.clear();
            channel.audio.clear();
        }
        byte[] a = utf8(account);
        byte[] p = utf8(password);
        byte[] payload = new byte[2 + a.length + 2 + p.length];
        payload[0] = (byte) (a.length >> 8);
        payload[1] = (byte) a.length;
        System.arraycopy(a, 0, payload, 2, a.length);
        payload[2 + a.length] = (byte) (p.length >> 8);
        payload[3 + a.length] = (byte) p.length;
        System.arraycopy(p, 0, payload, 4 + a.length, p.length);
        if (!send(KIND_AV_START, channelNo, payload, 0, payload.length, null, 0)) {
            return START_DROPPED;
        }
        long end = System.currentTimeMillis() + waitMs;
        synchronized (lock) {
            while (channel.startResult < 0) {
                if (dropped || closed) {
                    return START_DROPPED;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return START_TIMEOUT;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return START_TIMEOUT;
                }
            }
            return channel.startResult;
        }
    }

    /** Tells the robot the channel is no longer used. */
    void stopChannel(int channelNo) {
        send(KIND_AV_STOP, channelNo, new byte[0], 0, 0, null, 0);
        synchronized (lock) {
            Channel channel = channels[channelNo];
            channel.io.clear();
            channel.frames.clear();
            channel.audio.clear();
            lock.notifyAll();
        }
    }

    /** Next IO control message of a channel, waiting up to waitMs; null when none came. */
    Packet pollIo(int channelNo, long waitMs) {
        long end = System.currentTimeMillis() + Math.max(0, waitMs);
        synchronized (lock) {
            ArrayDeque<Packet> queue = channels[channelNo].io;
            while (queue.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (dropped || closed || left <= 0) {
                    return null;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return queue.pollFirst();
        }
    }

    /** Next video or download frame of a channel, without waiting; null when none is there. */
    Packet pollFrame(int channelNo) {
        synchronized (lock) {
            return channels[channelNo].frames.pollFirst();
        }
    }

    /** Next audio frame of a channel, without waiting; null when none is there. */
    Packet pollAudio(int channelNo) {
        synchronized (lock) {
            return channels[channelNo].audio.pollFirst();
        }
    }

    /** Sends an IO control message; false when the connection is gone. */
    boolean sendIo(int channelNo, int ioType, byte[] data, int length) {
        byte[] type = {(byte) (ioType >> 24), (byte) (ioType >> 16), (byte) (ioType >> 8), (byte) ioType};
        return send(KIND_IOCTRL, channelNo, type, 0, 4, data, length);
    }

    /** Sends talk audio with its 34-byte frame info; false when the connection is gone. */
    boolean sendAudio(int channelNo, byte[] info, byte[] data, int length) {
        byte[] header = new byte[INFO_SIZE];
        System.arraycopy(info, 0, header, 0, Math.min(info.length, INFO_SIZE));
        return send(KIND_AUDIO, channelNo, header, 0, INFO_SIZE, data, length);
    }

    private boolean send(int kind, int channelNo, byte[] a, int aOffset, int aLength, byte[] b, int bLength) {
        synchronized (lock) {
            if (dropped || closed) {
                return false;
            }
        }
        synchronized (out) {
            try {
                out.writeInt(2 + aLength + bLength);
                out.writeByte(kind);
                out.writeByte(channelNo);
                out.write(a, aOffset, aLength);
                if (b != null && bLength > 0) {
                    out.write(b, 0, bLength);
                }
                out.flush();
                return true;
            } catch (IOException e) {
                synchronized (lock) {
                    if (!closed) {
                        dropped = true;
                    }
                    lock.notifyAll();
                }
                return false;
            }
        }
    }

    /** Closes the connection from this side. */
    void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] utf8(String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0xFFFF) {
            byte[] cut = new byte[0xFFFF];
            System.arraycopy(bytes, 0, cut, 0, cut.length);
            return cut;
        }
        return bytes;
    }
}
