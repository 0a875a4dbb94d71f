/*
 * Callback interface that receives the climate control whose operating mode changed and the new
 * mode, returning a boolean result.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events;

import androidx.annotation.NonNull;

import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;

public interface OnModeChangeEvent {
    boolean onModeChange(@NonNull RiscoClimateControl sender, @NonNull EMode mode);
}
