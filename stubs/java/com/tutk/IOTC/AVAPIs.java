// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

/**
 * AV channel layer on top of IOTC sessions. avInitialize/avDeInitialize succeed. Since no IOTC
 * session ever connects in this stand-in, no AV channel can be started: avClientStartEx and
 * every receive/send call return {@link #AV_ER_INVALID_SID}; stop/exit calls do nothing.
 * <p>
 * Error codes: -20016 (AV_ER_REMOTE_TIMEOUT_DISCONNECT) keeps the meaning the app gives it
 * (P2PService re-inits the socket on it); the other values are this stand-in's own, distinct and
 * negative.
 */
public class AVAPIs {

    public static final int AV_ER_NoERROR = 0;
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
    public static final int AV_ER_NOT_INITIALIZED = -20019;

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static int maxChannels;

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

    /** Returns 0. */
    public static int avDeInitialize() {
        synchronized (LOCK) {
            initialized = false;
            return AV_ER_NoERROR;
        }
    }

    /** Starts an AV client on a connected session: an AV index (0 or more) or an error code. */
    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        synchronized (LOCK) {
            if (!initialized) {
                return AV_ER_NOT_INITIALIZED;
            }
        }
        if (in == null || out == null) {
            return AV_ER_INVALID_ARG;
        }
        return AV_ER_INVALID_SID;
    }

    public static void avClientStop(int avIndex) {
    }

    public static void avClientExit(int sid, int channel) {
    }

    /**
     * Receives (part of) a video frame into buf; on success returns the byte count and fills the
     * size, frame info and index outputs.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] actualFrameSize,
                                       int[] expectedFrameSize, byte[] frameInfo, int frameInfoMaxSize,
                                       int[] actualFrameInfoSize, int[] frameIndex) {
        return AV_ER_INVALID_SID;
    }

    /** Receives audio data; on success returns the byte count and fills frameInfo and frameIndex. */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo,
                                      int frameInfoMaxSize, int[] frameIndex) {
        return AV_ER_INVALID_SID;
    }

    /** Receives an IO control message: its type in ioType[0], body in buf, returns the length. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufMaxSize, int timeoutMs) {
        return AV_ER_INVALID_SID;
    }

    /** Sends audio data with its 34-byte frame info. */
    public static int avSendAudioData(int avIndex, byte[] data, int dataSize, byte[] frameInfo, int frameInfoSize) {
        return AV_ER_INVALID_SID;
    }

    /** Sends an IO control message; 0 on success or an error code. */
    public int avSendIOCtrl_2(int avIndex, int ioType, byte[] data, int dataSize) {
        return AV_ER_INVALID_SID;
    }
}
