package com.fendavel.irisco;

/**
 * The build's constants, written plainly: this Maven build generates no BuildConfig. RGSystem reads
 * DESIGN by reflection (empty = the default design) and JpushDummy reads IS_CHINA.
 */
public final class BuildConfig {
    /** The app is not built for the Chinese market, so JPush stays off. */
    public static final boolean IS_CHINA = false;
    /** Name of the screen design ("unified", "unifiedv5", "falck", "g4s_denmark"); empty = default. */
    public static final String DESIGN = "";
}
