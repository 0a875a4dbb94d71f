/*
 * Persists one device's thermostat fan mode in LocalStorage, under a key built from the device id.
 * The getter and the chainable setter use the same key, and reset clears every key under this
 * object's prefix, after which the fan mode reads back as null.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.FanModeApi;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.iriscomodulelib.utils.LocalStorage;

public class LocalStorageFanMode implements FanModeApi {
  private static final String TAG = LocalStorageFanMode.class.getSimpleName();

  @NonNull private final LocalStorage storage;
  @NonNull private final String keyPrefix;

  public LocalStorageFanMode(final int deviceId, @Nullable final LocalStorage storage) {
    // For device 7 the prefix is "device.7.thermostat.fanmode", and the mode is kept at
    // "device.7.thermostat.fanmode.currentMode".
    this.keyPrefix = String.format("device.%d.thermostat.fanmode", deviceId);
    this.storage = storage;
  }

  @Override
  public @Nullable EFanMode getCurrentMode() {
    String string = storage.getString(String.format("%s.currentMode", this.keyPrefix), null);
    // The enum is stored by its name; valueOf throws IllegalArgumentException if the stored text
    // is not an EFanMode constant name.
    return string != null ? EFanMode.valueOf(string) : null;
  }

  public @NonNull LocalStorageFanMode currentMode(@Nullable final EFanMode value) {
    // Stores name() so that getCurrentMode can rebuild the value with valueOf; a null value is
    // passed to save as null.
    storage.save(String.format("%s.currentMode", this.keyPrefix), value == null ? null : value.name());
    return this;
  }

  @Override
  public void reset() {
    StreamUtils.getInstance().forEachNoException(
      this.storage.getAllKeys().keySet(),
      this.storage::remove,
      prefKey -> prefKey.startsWith(this.keyPrefix + '.'));
  }

  @Override
  public void print(@NonNull final String homeName, @NonNull final String deviceName) {
    final EFanMode currentMode = this.getCurrentMode();
    LogDebug.i(TAG, String.format("[%s] [%s] Current Fan Mode: %s:",
      homeName,
      deviceName,
      currentMode == null ? "null" : currentMode.name()));
  }
}
