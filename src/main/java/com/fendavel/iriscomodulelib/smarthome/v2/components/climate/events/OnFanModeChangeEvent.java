/*
 * Callback interface a climate control uses to report its new fan mode; the implementer returns a
 * boolean result.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events;

import androidx.annotation.NonNull;

import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;

public interface OnFanModeChangeEvent {
    boolean onFanModeChange(@NonNull RiscoClimateControl sender, @NonNull EFanMode mode);
}
