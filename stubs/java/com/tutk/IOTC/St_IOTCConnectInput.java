// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

/** Input of IOTCAPIs.IOTC_Connect_ByUIDEx_2. */
public class St_IOTCConnectInput {
    /** Authentication key of the device. */
    public String authKey;
    /** Connect timeout in seconds. */
    public int timeout;
}
