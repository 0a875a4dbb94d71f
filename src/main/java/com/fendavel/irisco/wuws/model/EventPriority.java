/*
 * Holds three int priority codes, 0 to 2, with no behavior.
 */
package com.fendavel.irisco.wuws.model;

/**
 * Represent the event priority.
 */
public class EventPriority {


    public static final int Alarm = 0;
    public static final int Alert = 1;
    public static final int Action = 2;
}
