/*
 * Stores one device's thermostat setpoint state in LocalStorage: the selected mode, plus a
 * temperature and a unit for each mode. Keys nest the mode name under the device prefix, so HEAT,
 * COOL and any other EMode keep separate values. Getters return null for absent keys, setters
 * return this for chaining, and reset removes all keys under the prefix.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.iriscomodulelib.utils.LocalStorage;

public class LocalStorageSetPoint implements SetPointApi {
  private static final String TAG = LocalStorageSetPoint.class.getSimpleName();

  @NonNull private final LocalStorage storage;
  @NonNull private final String keyPrefix;

  public LocalStorageSetPoint(final int deviceId, @Nullable final LocalStorage storage) {
    // For device 5 the prefix is "device.5.thermostat.setpoint".
    this.keyPrefix = String.format("device.%d.thermostat.setpoint", deviceId);
    this.storage = storage;
  }

  @Override
  public @Nullable EMode getCurrentMode() {
    String string = storage.getString(String.format("%s.currentMode", this.keyPrefix), null);
    return string != null ? EMode.valueOf(string) : null;
  }

  public @NonNull LocalStorageSetPoint currentMode(@Nullable final EMode value) {
    storage.save(String.format("%s.currentMode", this.keyPrefix), value == null ? null : value.name());
    return this;
  }

  @Override
  public @Nullable Float getCurrentTemperature(@NonNull EMode mode) {
    // The key looks like "device.5.thermostat.setpoint.mode.HEAT.temperature". -1 is the default
    // for a missing key and is turned into null, so a temperature saved as exactly -1 also reads
    // back as null.
    float temperature = this.storage.getFloat(String.format("%s.mode.%s.temperature", this.keyPrefix, mode.name()), -1);
    return temperature == -1 ? null : temperature;
  }

  public @NonNull LocalStorageSetPoint currentTemperature(@NonNull final EMode mode, final float value) {
    this.storage.save(String.format("%s.mode.%s.temperature", keyPrefix, mode.name()), value);
    return this;
  }

  @Override
  public @Nullable ETemperatureUnit getCurrentTemperatureUnit(@NonNull EMode mode) {
    // The unit is rebuilt with valueOf from its stored enum name, so text that is not an
    // ETemperatureUnit constant name throws IllegalArgumentException.
    String string = storage.getString(String.format("%s.mode.%s.unit", this.keyPrefix, mode.name()), null);
    return string != null ? ETemperatureUnit.valueOf(string) : null;
  }

  public @NonNull LocalStorageSetPoint currentTemperatureUnit(@NonNull final EMode mode, @NonNull final ETemperatureUnit temperatureUnit) {
    // Unlike the mode setter, this one needs a non-null unit, because name() is called on it.
    this.storage.save(String.format("%s.mode.%s.unit", this.keyPrefix, mode.name()), temperatureUnit.name());
    return this;
  }

  @Override
  public void reset() {
    // This covers currentMode and every per-mode temperature and unit key of this device.
    StreamUtils.getInstance().forEachNoException(
      this.storage.getAllKeys().keySet(),
      this.storage::remove,
      prefKey -> prefKey.startsWith(this.keyPrefix + '.'));
  }

  @Override
  public void print(@NonNull final String homeName, @NonNull final String deviceName) {
    // All values are read through the getters first; missing ones are logged as the text null.
    // Only COOL and HEAT are logged.
    final EMode currentMode = this.getCurrentMode();

    final Float coolTemperature = this.getCurrentTemperature(EMode.COOL);
    final ETemperatureUnit coolUnit = this.getCurrentTemperatureUnit(EMode.COOL);

    final Float heatTemperature = this.getCurrentTemperature(EMode.HEAT);
    final ETemperatureUnit heatUnit = this.getCurrentTemperatureUnit(EMode.HEAT);

    LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint Mode: %s:",
      homeName,
      deviceName,
      currentMode == null ? "null" : currentMode.name()
    ));

    LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint COOL temperature: %s:",
      homeName,
      deviceName,
      coolTemperature == null ? "null" : coolTemperature.toString()
    ));

    LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint COOL unit: %s:",
      homeName,
      deviceName,
      coolUnit == null ? "null" : coolUnit.name()
    ));

    LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint HEAT temperature: %s:",
      homeName,
      deviceName,
      heatTemperature == null ? "null" : heatTemperature.toString()
    ));

    LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint HEAT unit: %s:",
      homeName,
      deviceName,
      heatUnit == null ? "null" : heatUnit.name()
    ));
  }
}
