/*
 * Integer camera-type codes, numbered 19 through 22, not from zero.
 */
package com.fendavel.irisco.wuws.model;

public class CameraType {
    public static final int IP_ONVIF = 19;
    public static final int IP = 20;
    public static final int DAHUA_IP = 21;
    public static final int DAHUA_P2P = 22;

}
