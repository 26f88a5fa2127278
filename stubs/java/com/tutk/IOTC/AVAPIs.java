// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. Instead of the TUTK servers it reaches the robot stand-in
// (stubs.robot.RobotServer) over TCP at the address in the system properties tutk.standin.host
// (default 127.0.0.1) and tutk.standin.port (default 6000); no licence key is checked.
//
// Wire protocol (written out in full in StandInSession.java and in the robot's P2PSession.java):
// one TCP connection per IOTC session; records are u32 big-endian length | u8 kind | u8 channel |
// payload. HELLO(uid, authKey)/HELLO_ACK(result) opens the session, AV_START(account,
// password)/AV_START_ACK(result) each AV channel, AV_STOP ends one; IOCTRL(i32 type, body) goes
// both ways; FRAME(34-byte info, data) brings video (channel 0) and downloads (channel 1); AUDIO
// (info, data) carries robot sound and talk sound; ALIVE is the robot's keep-alive. Results: 0 ok,
// 1 no such device, 2 wrong auth key, 3 wrong account or password.
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AV channel layer on top of IOTC sessions. avClientStartEx starts one AV channel of a connected
 * session with the account and password (AV_START); the result is an AV index. On that index
 * IO control messages go both ways, video/download frames and audio arrive, and talk audio is
 * sent. Receives do not wait for frames ({@link #AV_ER_DATA_NOREADY} when none is there);
 * avRecvIOCtrl waits up to its timeout ({@link #AV_ER_TIMEOUT}).
 * <p>
 * Once the robot has dropped the session, every call on its AV indexes answers
 * {@link #AV_ER_SESSION_CLOSE_BY_REMOTE} (or {@link #AV_ER_REMOTE_TIMEOUT_DISCONNECT} after the
 * session alive timeout), which is what makes P2PClient disconnect and reconnect. A stopped or
 * unknown index answers {@link #AV_ER_INVALID_SID}.
 * <p>
 * Error codes: -20016 (AV_ER_REMOTE_TIMEOUT_DISCONNECT) keeps the meaning the app gives it
 * (P2PService re-inits the socket on it); the other values are this stand-in's own, distinct and
 * negative.
 */
public class AVAPIs {

    public static final int AV_ER_NoERROR = 0;
    public static final int AV_ER_INVALID_ARG = -20000;
    /** The caller's buffer is too small for the message or frame (it is dropped). */
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    /** All avInitialize channels are in use. */
    public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
    /** The robot refused the account or password. */
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    /** Nothing arrived within the timeout. */
    public static final int AV_ER_TIMEOUT = -20011;
    /** No frame is waiting. */
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
    public static final int AV_ER_NOT_INITIALIZED = -20019;

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static int maxChannels;
    /** Started AV clients by AV index. */
    private static final Map<Integer, Client> clients = new HashMap<>();

    private static final class Client {
        final StandInSession session;
        final int channel;

        Client(StandInSession session, int channel) {
            this.session = session;
            this.channel = channel;
        }
    }

    /** True for instances used by sending threads (the app passes true for its IO and mic senders). */
    private final boolean sender;

    public AVAPIs() {
        this(false);
    }

    public AVAPIs(boolean sender) {
        this.sender = sender;
    }

    /** Releases this instance; nothing is held. */
    public void release() {
    }

    /** Returns 0; keeps the channel limit. */
    public static int avInitialize(int maxChannelNum) {
        synchronized (LOCK) {
            initialized = true;
            maxChannels = maxChannelNum;
            return AV_ER_NoERROR;
        }
    }

    /** Stops every AV client and returns 0. */
    public static int avDeInitialize() {
        Map<Integer, Client> stopped;
        synchronized (LOCK) {
            initialized = false;
            stopped = new HashMap<>(clients);
            clients.clear();
        }
        for (Client client : stopped.values()) {
            client.session.stopChannel(client.channel);
        }
        return AV_ER_NoERROR;
    }

    /**
     * Starts an AV client on channel in.iotc_channel_id of the connected session
     * in.iotc_session_id, logging in with in.account_or_identity / in.password_or_token and
     * waiting up to in.timeout_sec for the robot. Returns the AV index (0 or more), or
     * AV_ER_WRONG_VIEWACCorPWD, AV_ER_INVALID_SID (no such session), AV_ER_SESSION_CLOSE_BY_REMOTE,
     * AV_ER_TIMEOUT, AV_ER_EXCEED_MAX_CHANNEL, AV_ER_INVALID_ARG or AV_ER_NOT_INITIALIZED.
     */
    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        synchronized (LOCK) {
            if (!initialized) {
                return AV_ER_NOT_INITIALIZED;
            }
        }
        if (in == null || out == null || in.iotc_channel_id < 0
                || in.iotc_channel_id >= StandInSession.MAX_CHANNELS) {
            return AV_ER_INVALID_ARG;
        }
        StandInSession session = IOTCAPIs.session(in.iotc_session_id);
        if (session == null) {
            return AV_ER_INVALID_SID;
        }
        if (session.isDropped()) {
            return closedCode(session);
        }
        long waitMs = (in.timeout_sec > 0 ? in.timeout_sec : 20) * 1000L;
        int result = session.startChannel(in.iotc_channel_id, in.account_or_identity, in.password_or_token, waitMs);
        switch (result) {
            case StandInSession.RESULT_OK:
                break;
            case StandInSession.RESULT_WRONG_ACCOUNT:
                return AV_ER_WRONG_VIEWACCorPWD;
            case StandInSession.START_TIMEOUT:
                return AV_ER_TIMEOUT;
            case StandInSession.START_DROPPED:
                return session.isDropped() ? closedCode(session) : AV_ER_INVALID_SID;
            default:
                return AV_ER_INVALID_SID;
        }
        synchronized (LOCK) {
            if (!initialized) {
                return AV_ER_NOT_INITIALIZED;
            }
            // A channel started again replaces its earlier AV client.
            Iterator<Client> it = clients.values().iterator();
            while (it.hasNext()) {
                Client client = it.next();
                if (client.session == session && client.channel == in.iotc_channel_id) {
                    it.remove();
                }
            }
            for (int index = 0; index < maxChannels; index++) {
                if (!clients.containsKey(index)) {
                    clients.put(index, new Client(session, in.iotc_channel_id));
                    return index;
                }
            }
        }
        session.stopChannel(in.iotc_channel_id);
        return AV_ER_EXCEED_MAX_CHANNEL;
    }

    /** Stops the AV client avIndex (the robot stops sending on its channel) and frees the index. */
    public static void avClientStop(int avIndex) {
        Client client;
        synchronized (LOCK) {
            client = clients.remove(avIndex);
        }
        if (client != null) {
            client.session.stopChannel(client.channel);
        }
    }

    /** Stops the AV client on channel of session sid if one is still started. */
    public static void avClientExit(int sid, int channel) {
        StandInSession session = IOTCAPIs.session(sid);
        if (session == null) {
            return;
        }
        Client stopped = null;
        synchronized (LOCK) {
            Iterator<Map.Entry<Integer, Client>> it = clients.entrySet().iterator();
            while (it.hasNext()) {
                Client client = it.next().getValue();
                if (client.session == session && client.channel == channel) {
                    it.remove();
                    stopped = client;
                }
            }
        }
        if (stopped != null) {
            session.stopChannel(channel);
        }
    }

    /**
     * Receives the next whole frame (video on channel 0, downloads on channel 1) into buf; returns
     * its size and fills actual and expected size (equal: frames come whole), the 34-byte frame
     * info and the channel's frame counter. AV_ER_DATA_NOREADY when no frame is waiting.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] actualFrameSize,
                                       int[] expectedFrameSize, byte[] frameInfo, int frameInfoMaxSize,
                                       int[] actualFrameInfoSize, int[] frameIndex) {
        Client client = client(avIndex);
        if (client == null) {
            return AV_ER_INVALID_SID;
        }
        StandInSession.Packet packet = client.session.pollFrame(client.channel);
        if (packet == null) {
            return client.session.isDropped() ? closedCode(client.session) : AV_ER_DATA_NOREADY;
        }
        int size = copyData(packet, buf, bufMaxSize);
        if (size < 0) {
            return size;
        }
        set(actualFrameSize, size);
        set(expectedFrameSize, size);
        set(actualFrameInfoSize, copyInfo(packet.info, frameInfo, frameInfoMaxSize));
        set(frameIndex, packet.index);
        return size;
    }

    /**
     * Receives the next audio frame of channel 0 into buf; returns its size and fills frameInfo
     * and the audio frame counter. AV_ER_DATA_NOREADY when none is waiting.
     */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo,
                                      int frameInfoMaxSize, int[] frameIndex) {
        Client client = client(avIndex);
        if (client == null) {
            return AV_ER_INVALID_SID;
        }
        StandInSession.Packet packet = client.session.pollAudio(client.channel);
        if (packet == null) {
            return client.session.isDropped() ? closedCode(client.session) : AV_ER_DATA_NOREADY;
        }
        int size = copyData(packet, buf, bufMaxSize);
        if (size < 0) {
            return size;
        }
        copyInfo(packet.info, frameInfo, frameInfoMaxSize);
        set(frameIndex, packet.index);
        return size;
    }

    /**
     * Receives an IO control message, waiting up to timeoutMs: its type in ioType[0], body in buf,
     * returns the body length. AV_ER_TIMEOUT when none came.
     */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufMaxSize, int timeoutMs) {
        Client client = client(avIndex);
        if (client == null) {
            return AV_ER_INVALID_SID;
        }
        StandInSession.Packet packet = client.session.pollIo(client.channel, timeoutMs);
        if (packet == null) {
            if (client.session.isDropped()) {
                return closedCode(client.session);
            }
            return client(avIndex) == null ? AV_ER_INVALID_SID : AV_ER_TIMEOUT;
        }
        int size = copyData(packet, buf, bufMaxSize);
        if (size < 0) {
            return size;
        }
        set(ioType, packet.ioType);
        return size;
    }

    /** Sends talk audio (dataSize bytes) with its 34-byte frame info; 0 on success or an error code. */
    public static int avSendAudioData(int avIndex, byte[] data, int dataSize, byte[] frameInfo, int frameInfoSize) {
        Client client = client(avIndex);
        if (client == null) {
            return AV_ER_INVALID_SID;
        }
        if (data == null || dataSize < 0 || dataSize > data.length || frameInfo == null) {
            return AV_ER_INVALID_ARG;
        }
        byte[] info = new byte[StandInSession.INFO_SIZE];
        System.arraycopy(frameInfo, 0, info, 0, Math.min(Math.min(frameInfoSize, frameInfo.length), info.length));
        return client.session.sendAudio(client.channel, info, data, dataSize)
                ? AV_ER_NoERROR : closedCode(client.session);
    }

    /** Sends an IO control message; 0 on success or an error code. */
    public int avSendIOCtrl_2(int avIndex, int ioType, byte[] data, int dataSize) {
        Client client = client(avIndex);
        if (client == null) {
            return AV_ER_INVALID_SID;
        }
        if (dataSize < 0 || (data == null && dataSize > 0) || (data != null && dataSize > data.length)) {
            return AV_ER_INVALID_ARG;
        }
        return client.session.sendIo(client.channel, ioType, data == null ? new byte[0] : data, dataSize)
                ? AV_ER_NoERROR : closedCode(client.session);
    }

    /** Forgets the AV clients of a session being closed (for IOTCAPIs.IOTC_Session_Close_2). */
    static void sessionClosed(StandInSession session) {
        synchronized (LOCK) {
            clients.values().removeIf(client -> client.session == session);
        }
    }

    private static Client client(int avIndex) {
        synchronized (LOCK) {
            return initialized ? clients.get(avIndex) : null;
        }
    }

    private static int closedCode(StandInSession session) {
        if (!session.isDropped()) {
            return AV_ER_INVALID_SID;
        }
        return session.isTimedOut() ? AV_ER_REMOTE_TIMEOUT_DISCONNECT : AV_ER_SESSION_CLOSE_BY_REMOTE;
    }

    /** Copies a packet's data into buf: its size, or AV_ER_BUFPARA_MAXSIZE_INSUFF when it does not fit. */
    private static int copyData(StandInSession.Packet packet, byte[] buf, int bufMaxSize) {
        int size = packet.data.length;
        if (buf == null || size > Math.min(bufMaxSize, buf.length)) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        System.arraycopy(packet.data, 0, buf, 0, size);
        return size;
    }

    private static int copyInfo(byte[] info, byte[] frameInfo, int frameInfoMaxSize) {
        if (frameInfo == null || info == null) {
            return 0;
        }
        int n = Math.min(info.length, Math.min(frameInfoMaxSize, frameInfo.length));
        System.arraycopy(info, 0, frameInfo, 0, n);
        return n;
    }

    private static void set(int[] out, int value) {
        if (out != null && out.length > 0) {
            out[0] = value;
        }
    }
}
