// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. The stand-in reaches the robot stand-in (stubs.robot.RobotServer) over TCP;
// see StandInSession.java for the wire protocol.
package com.tutk.IOTC;

/** Session information filled by IOTCAPIs.IOTC_Session_Check_Ex. */
public class St_SInfoEx {
    /** 0: P2P, 1: relay, 2: LAN (as DebugActivity labels them). */
    public byte Mode;
    /** Remote address as text, NUL-padded. */
    public byte[] RemoteIP = new byte[47];
    public int RemotePort;
    /** 0: not relayed, 1: UDP relay, 2: TCP relay. */
    public byte RelayType;
}
