/*
 * Callback interface that receives a climate control and its new on/off state, returning a
 * boolean.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events;

import androidx.annotation.NonNull;

import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;

public interface OnOnOff {
    boolean onOnOff(@NonNull RiscoClimateControl sender, boolean newValue);
}
