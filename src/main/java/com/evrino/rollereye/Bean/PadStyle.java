/*
 * Names three pad styles, FLOATING, FIXED and PUSHED, with ordinals 0 to 2.
 */
package com.evrino.rollereye.Bean;

public enum PadStyle {
    FLOATING, FIXED, PUSHED;
}
