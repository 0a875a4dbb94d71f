package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;

/**
 * Setpoint source where each mode has its own temperature and unit. Every getter may return null
 * when nothing is known for that mode.
 */
public interface SetPointApi extends BaseApi {

  /**
   * Gets the current mode
   * @return The current mode
   */
  @Nullable EMode getCurrentMode();

  /**
   * Gets the current temperature for a specific mode
   * @param mode The specific mode
   * @return The current temperature for this specific mode
   */
  @Nullable Float getCurrentTemperature(@NonNull final EMode mode);

  /**
   * Gets the current temperature unit for a specific mode
   * @param mode The specific mode
   * @return The current temperature unit for this specific mode
   */
  @Nullable ETemperatureUnit getCurrentTemperatureUnit(@NonNull final EMode mode);
}
