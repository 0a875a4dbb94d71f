/*
 * Three mode codes, 0 to 2, kept as plain int constants rather than an enum.
 */
package com.fendavel.irisco.wuws.model;

public class MSDType {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int Schedule = 2;
}
