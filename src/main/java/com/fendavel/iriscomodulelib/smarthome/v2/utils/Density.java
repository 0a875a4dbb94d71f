/*
 * Lists six screen density levels, each carrying an integer from 0 (LDPI) to 5 (XXXHDPI).
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

public enum  Density {
    LDPI(0),
    MDPI(1),
    HDPI(2),
    XHDPI(3),
    XXHDPI(4),
    XXXHDPI(5);
    Density(int i) {
        value = i;
    }
    private final int value;

    public int getValue() {
        return value;
    }
}
