// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. The stand-in reaches the robot stand-in (stubs.robot.RobotServer) over TCP;
// see StandInSession.java for the wire protocol.
package com.tutk.IOTC;

/** SDK-wide settings. Both calls succeed (return 0); no licence key is checked. */
public final class TUTKGlobalAPIs {

    private static volatile String licenseKey;
    private static volatile Region region = Region.REGION_US;

    private TUTKGlobalAPIs() {
    }

    /** Keeps the key; returns 0. */
    public static int TUTK_SDK_Set_License_Key(String key) {
        licenseKey = key;
        return 0;
    }

    /** Keeps the region; returns 0. */
    public static int TUTK_Set_Region(Region newRegion) {
        if (newRegion != null) {
            region = newRegion;
        }
        return 0;
    }
}
