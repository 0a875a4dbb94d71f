/*
 * Callback interface that receives the climate control and its new temperature value, returning a
 * boolean result.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events;

import androidx.annotation.NonNull;

import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;

public interface OnTemperatureChangeEvent {
    boolean onTemperatureChange(@NonNull RiscoClimateControl sender, float temperature);
}
