package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api;

import androidx.annotation.NonNull;

/**
 * Common contract for thermostat data sources, whether read from device properties or from local
 * storage.
 */
public interface BaseApi {
  /**
   * Resets the storage/cache
   */
  void reset();

  /**
   * Prints debug information to the logs
   */
  void print(@NonNull final String homeName, @NonNull final String deviceName);
}
