/*
 * Integer codes for a utility output's type, numbered zero to three.
 */
package com.fendavel.irisco.wuws.model;

public class UtilityOutputType {
    public static final int HA = 0;
    public static final int PGMToggle = 1;
    public static final int PGMMomentary = 2;
    public static final int DoorLock = 3;
}
