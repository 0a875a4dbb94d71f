/*
 * Integer status codes 0 through 5 for a zone, kept as plain int constants, so any int may be
 * passed where these are expected.
 */
package com.fendavel.irisco.wuws.model;

public class ZoneStatus {
    public static final int ZoneOff = 0;
    public static final int ZoneOn = 1;
    public static final int ZoneBypass = 2;
    public static final int ZoneUnBypass = 3;
    public static final int NotSet = 4;
    public static final int SnapshotRequest = 5;
}
