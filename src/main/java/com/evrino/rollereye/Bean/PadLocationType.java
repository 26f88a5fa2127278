/*
 * Names two pad positions, LEFT_BOT and RIGHT_BOT, with ordinals 0 and 1.
 */
package com.evrino.rollereye.Bean;

public enum PadLocationType {
    LEFT_BOT,RIGHT_BOT;
    }
