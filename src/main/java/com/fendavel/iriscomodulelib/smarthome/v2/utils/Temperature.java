/*
 * Immutable holder for one temperature reading: the number, its unit and an optional thermostat
 * mode, with no conversion between units.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class for storing temperature, unit and mode.
 *
 */
public class Temperature {

    private final EMode mode;
    private final float temperature;
    private final ETemperatureUnit unit;

    /**
     * The number is kept exactly as given in the unit, and mode may be null, in which case getMode
     * returns null.
     */
    public Temperature(@Nullable EMode mode, float temperature, @NonNull ETemperatureUnit unit) {
        this.mode = mode;
        this.temperature = temperature;
        this.unit = unit;
    }

    public float getTemperature() {
        return temperature;
    }

    @NonNull
    public ETemperatureUnit getUnit() {
        return unit;
    }

    @Nullable
    public EMode getMode() {
        return mode;
    }
}
