/*
 * Integer alarm-state codes 0 to 3, from no alarm to memory alarm.
 */
package com.fendavel.irisco.wuws.model;

public class AlarmState {
	public static final int NoAlarm = 0;
	public static final int AudibleAlarm = 1;
	public static final int SilentAlarm = 2;
	public static final int MemoryAlarm = 3;
}
