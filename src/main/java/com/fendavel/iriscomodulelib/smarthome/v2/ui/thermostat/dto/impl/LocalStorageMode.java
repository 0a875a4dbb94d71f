/*
 * Persists one device's thermostat mode in LocalStorage. The getter and the chainable setter share
 * a single key derived from the device id, and reset removes all keys under this object's prefix,
 * so the mode reads back as null until it is saved again.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.ModeApi;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.iriscomodulelib.utils.LocalStorage;

public class LocalStorageMode implements ModeApi {
  private static final String TAG = LocalStorageMode.class.getSimpleName();

  @NonNull private final LocalStorage storage;
  @NonNull private final String keyPrefix;

  public LocalStorageMode(final int deviceId, @Nullable final LocalStorage storage) {
    // For device 3 the mode lives at "device.3.thermostat.mode.currentMode".
    this.keyPrefix = String.format("device.%d.thermostat.mode", deviceId);
    this.storage = storage;
  }

  @Override
  public @Nullable EMode getCurrentMode() {
    String string = storage.getString(String.format("%s.currentMode", this.keyPrefix), null);
    // The stored text is the enum name; valueOf throws IllegalArgumentException when the text is
    // not an EMode constant name.
    return string != null ? EMode.valueOf(string) : null;
  }

  public @NonNull LocalStorageMode currentMode(@Nullable final EMode value) {
    storage.save(String.format("%s.currentMode", this.keyPrefix), value == null ? null : value.name());
    return this;
  }

  @Override
  public void reset() {
    // The trailing dot limits removal to keys below this prefix. With prefix
    // "device.3.thermostat.mode", the key "device.3.thermostat.mode.currentMode" is removed.
    StreamUtils.getInstance().forEachNoException(
      this.storage.getAllKeys().keySet(),
      this.storage::remove,
      prefKey -> prefKey.startsWith(this.keyPrefix + '.'));
  }

  @Override
  public void print(@NonNull final String homeName, @NonNull final String deviceName) {
    final EMode currentMode = this.getCurrentMode();
    LogDebug.i(TAG, String.format("[%s] [%s] Current Mode: %s:",
      homeName,
      deviceName,
      currentMode == null ? "null" : currentMode.name()));
  }
}
