// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. The stand-in reaches the robot stand-in (stubs.robot.RobotServer) over TCP;
// see StandInSession.java for the wire protocol.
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
