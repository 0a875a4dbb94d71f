/*
 * Lists thermostat modes, where HEAT and COOL also carry a setpoint name used for reverse lookup,
 * and keeps one shared last mode that can be stored and read back.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import androidx.annotation.Nullable;

/**
 * Mode - all available value of thermostat states.
 */
public enum EMode {
    OFF,
    HEAT("HEATING"),
    COOL("COOLING"),
    AUTO,
    AUXILIARY,
    RESUME,
    FAN,
    FURNACE,
    DRY,
    MOIST,
    AUTO_CHANGEOVER,
    ENERGY_HEAT,
    ENERGY_COOL,
    AWAY,
    FULL_POWER,
    MANUFACTURER_SPECIFIC;

    private final String setpointName;

    /**
     * Case-sensitive scan where "HEATING" gives HEAT and "COOLING" gives COOL, while null or any
     * other text, including "HEAT", gives null.
     */
    @Nullable
    public static EMode bySetpointName(@Nullable String name) {
        if (name == null) {
            return null;
        }

        for (EMode mode : values()) {
            if (mode.setpointName != null && mode.setpointName.equals(name)) {
                return mode;
            }
        }
        return null;
    }

    EMode() {
        setpointName = null;
    }

    EMode(String setpointName) {
        this.setpointName = setpointName;
    }

    @Nullable
    public String getSetpointName() {
        return setpointName;
    }

    /**
     * Static, so all callers share one value, which stays null until setLastMode is called.
     */
    private static EMode lastMode;

    public static void setLastMode(EMode mode){
        lastMode = mode;
    }

    public static EMode getLastMode(){
        return lastMode;
    }
}
