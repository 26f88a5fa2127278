// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

import java.util.HashSet;
import java.util.Set;

/**
 * IOTC session layer. Initialisation and settings succeed. Session ids are handed out while
 * initialised, but no session ever connects: IOTC_Connect_ByUIDEx_2 answers
 * {@link #IOTC_ER_DEVICE_OFFLINE} at once (without waiting for the timeout) and frees the id.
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
    public static final int IOTC_ER_INVALID_ARG = -46;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static int aliveTimeoutSec;
    private static int nextSessionId;
    private static final Set<Integer> reservedSessions = new HashSet<>();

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

    /** Keeps the keep-alive timeout (seconds). */
    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
        synchronized (LOCK) {
            aliveTimeoutSec = seconds;
        }
    }

    /** Re-creates the UDP socket: nothing to do here; 0 when initialised. */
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
     * Connects session sid to the device uid. This stand-in reaches no device: after the argument
     * checks it frees sid and returns IOTC_ER_DEVICE_OFFLINE.
     */
    public static int IOTC_Connect_ByUIDEx_2(String uid, int sid, St_IOTCConnectInput input) {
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
            return IOTC_ER_DEVICE_OFFLINE;
        }
    }

    /** Stops a pending connect of sid and frees it; IOTC_ER_INVALID_SID for an unknown sid. */
    public static int IOTC_Connect_Stop_BySID_2(int sid) {
        synchronized (LOCK) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            return reservedSessions.remove(sid) ? IOTC_ER_NoERROR : IOTC_ER_INVALID_SID;
        }
    }

    /** Closes session sid (frees the id). */
    public static void IOTC_Session_Close_2(int sid) {
        synchronized (LOCK) {
            reservedSessions.remove(sid);
        }
    }

    /**
     * Fills info for a connected session. No session is connected here, so info is left as it is
     * and the result is IOTC_ER_INVALID_SID (IOTC_ER_NOT_INITIALIZED before initialisation).
     */
    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        synchronized (LOCK) {
            return initialized ? IOTC_ER_INVALID_SID : IOTC_ER_NOT_INITIALIZED;
        }
    }
}
