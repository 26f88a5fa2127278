// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. The stand-in reaches the robot stand-in (stubs.robot.RobotServer) over TCP;
// see StandInSession.java for the wire protocol.
package com.tutk.IOTC;

/** Server region passed to TUTKGlobalAPIs.TUTK_Set_Region. */
public enum Region {
    REGION_ASIA,
    REGION_EU,
    REGION_US
}
