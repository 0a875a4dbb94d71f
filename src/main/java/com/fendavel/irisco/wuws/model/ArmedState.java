/*
 * Integer arm-state codes 0 to 3, with 0 meaning not set.
 */
package com.fendavel.irisco.wuws.model;

public class ArmedState {
	public static final int NotSet = 0;
	public static final int Disarm = 1;
	public static final int PartialArm = 2;
	public static final int AwayArm = 3;
}
