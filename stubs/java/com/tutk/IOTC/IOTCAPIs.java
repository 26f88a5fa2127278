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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * IOTC session layer. IOTC_Connect_ByUIDEx_2 opens a TCP connection to the robot stand-in and
 * says HELLO with the UID and auth key; a refused or missing robot answers at once with
 * {@link #IOTC_ER_DEVICE_OFFLINE}. A connected session lives until IOTC_Session_Close_2 or until
 * the robot drops it; the AV layer (AVAPIs) then reports the session as closed.
 * <p>
 * Error codes: -3 and -12 keep the meaning the app gives them (P2PService treats -3 from
 * IOTC_Initialize2 as "already initialised" and re-initialises when a session id is -12); the
 * other values are this stand-in's own, distinct and negative.
 */
public final class IOTCAPIs {

    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_INVALID_SID = -14;
    /** The robot dropped a connected session. */
    public static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;
    /** The robot went silent for longer than the session alive timeout. */
    public static final int IOTC_ER_REMOTE_TIMEOUT_DISCONNECT = -23;
    public static final int IOTC_ER_INVALID_ARG = -46;
    /** The robot refused the auth key. */
    public static final int IOTC_ER_DEVICE_REJECT_BY_WRONG_AUTH_KEY = -68;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;
    /** IOTC_Connect_Stop_BySID_2 ended a connect in progress. */
    public static final int IOTC_ER_CONNECT_STOPPED = -92;

    /** Time allowed for the TCP connect itself (the robot stand-in is local). */
    private static final int TCP_CONNECT_MS = 2000;

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static int aliveTimeoutSec;
    private static int nextSessionId;
    private static final Set<Integer> reservedSessions = new HashSet<>();
    /** Connects in progress, so IOTC_Connect_Stop_BySID_2 can break them off. */
    private static final Map<Integer, Socket> connecting = new HashMap<>();
    private static final Set<Integer> stoppedConnects = new HashSet<>();
    private static final Map<Integer, StandInSession> sessions = new HashMap<>();

    private IOTCAPIs() {
    }

    /** Returns 0, or IOTC_ER_ALREADY_INITIALIZED when called again. */
    public static int IOTC_Initialize2(int udpPort) {
        synchronized (LOCK) {
            if (initialized) {
                return IOTC_ER_ALREADY_INITIALIZED;
            }
            initialized = true;
            return IOTC_ER_NoERROR;
        }
    }

    /**
     * Keeps the keep-alive timeout (seconds): a session whose robot sends nothing for that long
     * is dropped as a remote timeout. 0 or less waits for ever.
     */
    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
        synchronized (LOCK) {
            aliveTimeoutSec = seconds;
        }
    }

    /** Re-creates the UDP socket: nothing to do over TCP; 0 when initialised. */
    public static int IOTC_ReInitSocket(int udpPort) {
        synchronized (LOCK) {
            return initialized ? IOTC_ER_NoERROR : IOTC_ER_NOT_INITIALIZED;
        }
    }

    /** A fresh session id (0 or more), or IOTC_ER_NOT_INITIALIZED. */
    public static int IOTC_Get_SessionID() {
        synchronized (LOCK) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            int sid = nextSessionId;
            nextSessionId = nextSessionId == Integer.MAX_VALUE ? 0 : nextSessionId + 1;
            reservedSessions.add(sid);
            return sid;
        }
    }

    /**
     * Connects session sid to the device uid: opens the TCP connection to the robot stand-in and
     * waits (up to input.timeout seconds) for its answer to HELLO. Returns 0 when connected;
     * IOTC_ER_DEVICE_OFFLINE when nothing listens there, the robot is another device or is
     * restarting; IOTC_ER_DEVICE_REJECT_BY_WRONG_AUTH_KEY for a wrong key; IOTC_ER_CONNECT_STOPPED
     * when IOTC_Connect_Stop_BySID_2 broke it off. On failure sid is freed.
     */
    public static int IOTC_Connect_ByUIDEx_2(String uid, int sid, St_IOTCConnectInput input) {
        Socket socket;
        int aliveMs;
        synchronized (LOCK) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            if (!reservedSessions.remove(sid)) {
                return IOTC_ER_INVALID_SID;
            }
            if (uid == null || uid.isEmpty() || input == null) {
                return IOTC_ER_INVALID_ARG;
            }
            socket = new Socket();
            connecting.put(sid, socket);
            aliveMs = aliveTimeoutSec > 0 ? aliveTimeoutSec * 1000 : 0;
        }
        int waitMs = (input.timeout > 0 ? input.timeout : 20) * 1000;
        int[] result = {StandInSession.RESULT_NO_DEVICE};
        StandInSession session = null;
        try {
            socket.connect(new InetSocketAddress(StandInSession.host(), StandInSession.port()), TCP_CONNECT_MS);
            session = StandInSession.hello(sid, socket, uid, input.authKey, waitMs, aliveMs, result);
        } catch (IOException e) {
            result[0] = StandInSession.RESULT_NO_DEVICE;
        }
        synchronized (LOCK) {
            connecting.remove(sid);
            boolean stopped = stoppedConnects.remove(sid);
            if (session != null && !stopped && initialized) {
                sessions.put(sid, session);
                return IOTC_ER_NoERROR;
            }
            if (session != null) {
                session.close();
            } else {
                closeQuietly(socket);
            }
            if (stopped) {
                return IOTC_ER_CONNECT_STOPPED;
            }
            return result[0] == StandInSession.RESULT_WRONG_KEY
                    ? IOTC_ER_DEVICE_REJECT_BY_WRONG_AUTH_KEY : IOTC_ER_DEVICE_OFFLINE;
        }
    }

    /**
     * Stops a pending connect of sid (it returns IOTC_ER_CONNECT_STOPPED) or frees a reserved
     * id; IOTC_ER_INVALID_SID for an unknown sid.
     */
    public static int IOTC_Connect_Stop_BySID_2(int sid) {
        synchronized (LOCK) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            Socket socket = connecting.get(sid);
            if (socket != null) {
                stoppedConnects.add(sid);
                closeQuietly(socket);
                return IOTC_ER_NoERROR;
            }
            return reservedSessions.remove(sid) ? IOTC_ER_NoERROR : IOTC_ER_INVALID_SID;
        }
    }

    /** Closes session sid (the connection to the robot) and frees the id. */
    public static void IOTC_Session_Close_2(int sid) {
        StandInSession session;
        synchronized (LOCK) {
            reservedSessions.remove(sid);
            session = sessions.remove(sid);
        }
        if (session != null) {
            AVAPIs.sessionClosed(session);
            session.close();
        }
    }

    /**
     * Fills info for a connected session: mode 2 (LAN), the robot's address and port, no relay.
     * Returns 0; IOTC_ER_SESSION_CLOSE_BY_REMOTE or IOTC_ER_REMOTE_TIMEOUT_DISCONNECT once the
     * robot dropped it; IOTC_ER_INVALID_SID for an unknown sid (IOTC_ER_NOT_INITIALIZED before
     * initialisation).
     */
    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        StandInSession session;
        synchronized (LOCK) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            session = sessions.get(sid);
        }
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        if (session.isDropped()) {
            return session.isTimedOut() ? IOTC_ER_REMOTE_TIMEOUT_DISCONNECT : IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        }
        if (info != null) {
            info.Mode = 2;
            info.RelayType = 0;
            info.RemotePort = session.port;
            if (info.RemoteIP == null) {
                info.RemoteIP = new byte[47];
            }
            java.util.Arrays.fill(info.RemoteIP, (byte) 0);
            byte[] ip = session.host.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(ip, 0, info.RemoteIP, 0, Math.min(ip.length, info.RemoteIP.length - 1));
        }
        return IOTC_ER_NoERROR;
    }

    /** The connected session sid, or null (for AVAPIs). */
    static StandInSession session(int sid) {
        synchronized (LOCK) {
            return initialized ? sessions.get(sid) : null;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
