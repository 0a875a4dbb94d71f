/*
 * Three readiness codes, 0 to 2, kept as plain int constants rather than an enum.
 */
package com.fendavel.irisco.wuws.model;

public class ReadyState {
    public static final int NotReady = 0;
    public static final int PartialReady = 1;
    public static final int AwayReady = 2;
}
