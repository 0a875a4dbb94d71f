package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api;

import androidx.annotation.Nullable;

import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;

/**
 * Source of a thermostat's fan mode; null means no mode is known.
 */
public interface FanModeApi extends BaseApi {

  /**
   * Gets the current fan mode
   * @return The current fan mode
   */
  @Nullable EFanMode getCurrentMode();
}
