/*
 * Lists the two temperature units, each with a degree-sign label for display.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class contains temperature units (C or F).
 *
 */
public enum ETemperatureUnit {
    /**
     * Celcius.
     */CELCIUS("\u00B0C"),
    /**
     * Fahrenheit.
     */FAHRENHEIT("\u00B0F");

    private final String label;

    /**
     * Matches the constant name exactly, so "FAHRENHEIT" works but "°F" or "fahrenheit" returns
     * null.
     */
    @Nullable
    public static ETemperatureUnit byName(@NonNull String name) {
        for (ETemperatureUnit e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    ETemperatureUnit(@NonNull String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
