// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. The stand-in reaches the robot stand-in (stubs.robot.RobotServer) over TCP;
// see StandInSession.java for the wire protocol.
package com.tutk.IOTC;

/** Input of IOTCAPIs.IOTC_Connect_ByUIDEx_2. */
public class St_IOTCConnectInput {
    /** Authentication key of the device. */
    public String authKey;
    /** Connect timeout in seconds. */
    public int timeout;
}
