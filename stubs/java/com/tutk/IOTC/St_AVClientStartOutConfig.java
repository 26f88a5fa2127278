// Stand-in for the TUTK P2P SDK (com.tutk.IOTC), written for this project. Only the members the
// app calls are here. This version connects to nothing: every connection attempt reports the
// device as offline.
package com.tutk.IOTC;

/** Output of AVAPIs.avClientStartEx; the app reads none of its fields. */
public class St_AVClientStartOutConfig {
}
