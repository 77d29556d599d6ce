/*
 * Constants only. The erase screen reads KEY_TARGET and matches it against the TARGET values, and
 * the tests show that the match ignores case.
 */
package com.tools.photolab.effect.g;

/**
 * Intent extra names and values shared between the effect screens and the erase screen.
 */
public class IntentKeys {
    /**
     * String extra naming the screen whose static field receives the saved cut-out.
     */
    public static final String KEY_TARGET = "target";
    public static final String TARGET_NEON = "neon";
    public static final String TARGET_DRIP = "drip";
    public static final String TARGET_MOTION = "motion";
}
