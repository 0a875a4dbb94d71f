/*
 * Lists the fan and airflow modes as plain constants with no attached values.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

/**
 * FanMode.
 */
public enum EFanMode {
    AUTO_LOW,
    LOW,
    AUTO_HIGH,
    HIGH,
    AUTO_MEDIUM,
    MEDIUM,
    CIRCULATION,
    HUMIDITY_CIRCULATION,
    LEFT_AND_RIGHT,
    UP_AND_DOWN,
    QUIET
}
