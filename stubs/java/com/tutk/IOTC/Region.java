// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

/** Server region passed to TUTKGlobalAPIs.TUTK_Set_Region. */
public enum Region {
    REGION_ASIA,
    REGION_EU,
    REGION_US
}
