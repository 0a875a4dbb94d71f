package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api;

import androidx.annotation.Nullable;

import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;

/**
 * Source of a thermostat's operating mode; null means no mode is known.
 */
public interface ModeApi extends BaseApi {

  /**
   * Gets the current mode
   * @return The current mode
   */
  @Nullable EMode getCurrentMode();
}
