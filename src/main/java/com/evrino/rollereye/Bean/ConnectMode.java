/*
 * Names two connection modes, WIFIDIRECT and P2P, with ordinals 0 and 1.
 */
package com.evrino.rollereye.Bean;

public enum ConnectMode {
    WIFIDIRECT,P2P;
}
