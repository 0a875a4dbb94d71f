/*
 * Maps device function-name strings to named capabilities, each with a getter and a setter string.
 * It also groups capabilities into fixed sets for climate, shutters, locks and lights. Lookups
 * compare a string against both names of each constant, so either form identifies the constant.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public enum EFunctionName {

    /**
     * A constant built from one string uses it as both getter and setter, so BASIC matches only
     * "BASIC_SET".
     */
    BASIC("BASIC_SET"),
    BARRIER_OPERATOR("BARRIER_OPERATOR_SET"),
    BATTERY("BATTERY_GET"),
    DOOR_LOCK("DOOR_LOCK_OPERATION_GET", "DOOR_LOCK_OPERATION_SET"),
    ROLLER_SHUTTER("ROLLER_SHUTTER_SET"),
    SENSOR_MULTILEVEL("SENSOR_MULTILEVEL_GET"),
    SWITCH_BINARY("SWITCH_BINARY_SET"),
    SWITCH_MULTILEVEL("SWITCH_MULTILEVEL_SET"),
    SWITCH_COLOR("SWITCH_COLOR_SET"),
    THERMOSTAT_FAN_MODE("THERMOSTAT_FAN_MODE_SET"),
    THERMOSTAT_MODE("THERMOSTAT_MODE_SET"),
    THERMOSTAT_SETPOINT("THERMOSTAT_SETPOINT_SET"),
    WAKE_UP("WAKE_UP_INTERVAL_SET");

    private final String getter;
    private final String setter;

    /**
     * Arrays.asList gives fixed-size lists and Collections.singleton gives an immutable set, so
     * none of these groups can be added to.
     */
    public static final Collection<EFunctionName> CLIMATE_CONTROL = Arrays.asList(THERMOSTAT_SETPOINT,
                                                                                  THERMOSTAT_MODE,
                                                                                  THERMOSTAT_FAN_MODE);
    public static final Collection<EFunctionName> SHUTTERS = Collections.singleton(ROLLER_SHUTTER);
    public static final Collection<EFunctionName> LOCKS = Arrays.asList(DOOR_LOCK,
                                                                        BARRIER_OPERATOR);
    public static final Collection<EFunctionName> LIGHTS = Arrays.asList(SWITCH_BINARY,
                                                                         SWITCH_MULTILEVEL);

    @Nullable
    public static EFunctionName getByFunctionName(@Nullable final String functionName) {
        if (functionName != null) {
            for (EFunctionName function : values()) {
                if (function.setter.equals(functionName) || function.getter.equals(functionName)) {
                    return function;
                }
            }

        }

        return null;
    }

    /**
     * Checks only the constants passed in. For example, in("SWITCH_BINARY_SET", SWITCH_MULTILEVEL)
     * is false, but adding SWITCH_BINARY to the arguments makes it true. A null name or an empty
     * argument list gives false.
     */
    public static boolean in(@Nullable final String functionName,
                             @NonNull EFunctionName...functions) {
        if (functionName != null) {
            for (EFunctionName function : functions) {
                if (function.setter.equals(functionName) || function.getter.equals(functionName)) {
                    return true;
                }
            }
        }

        return false;
    }

    EFunctionName(@NonNull final String getter, @NonNull final String setter) {
        this.getter = getter;
        this.setter = setter;
    }

    EFunctionName(@NonNull final String getterAndSetter) {
        this(getterAndSetter, getterAndSetter);
    }

    @NonNull
    public String getGetter() { return getter; }
    @NonNull
    public String getSetter() { return setter; }
}
