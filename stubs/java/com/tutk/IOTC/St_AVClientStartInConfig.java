// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

/** Input of AVAPIs.avClientStartEx. */
public class St_AVClientStartInConfig {
    public int iotc_session_id;
    public int iotc_channel_id;
    public int timeout_sec;
    public String account_or_identity;
    public String password_or_token;
    /** 1: the AV channel resends lost packets. */
    public int resend;
    public int security_mode;
    public int auth_type;
}
