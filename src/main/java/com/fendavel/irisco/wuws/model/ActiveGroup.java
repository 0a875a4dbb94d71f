/*
 * Integer codes for groups, kept as int constants; values run 1 to 8, then 11 and 12, with 0, 9
 * and 10 unused here.
 */
package com.fendavel.irisco.wuws.model;

public class ActiveGroup {
    public static final int Burglary = 2;
    public static final int CloudRelated = 12;
    public static final int Fire = 1;
    public static final int Imaging = 11;
    public static final int Medical_Emergency = 3;
    public static final int OpenClose = 4;
    public static final int Peripherals = 5;
    public static final int Power = 6;
    public static final int RFJamming = 7;
    public static final int Service = 8;
}
