/*
 * Reads thermostat setpoint values directly from the property list of a device function received
 * as protocol buffers, and keeps no state of its own. Each getter scans the same property
 * collection, picks one property by its numeric uid and converts its value into a mode, a float
 * temperature or a temperature unit. For temperature and unit, the mode argument chooses which uid
 * is read, so only HEAT and COOL can give a value. Because nothing is stored, reset and print do
 * nothing.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.Collection;
import java.util.Collections;

public class FunctionSetPoint implements SetPointApi {
  @NonNull
  private final Collection<RiscoProtoBuffer.Property> properties;

  /**
   * The collection is kept as passed in, so each getter scans whatever it holds at call time.
   */
  public FunctionSetPoint(@NonNull final Collection<RiscoProtoBuffer.Property> properties) {
    this.properties = properties;
  }

  public FunctionSetPoint(@Nullable final RiscoProtoBuffer.Function function) {
    // A null function is replaced by an empty list, so the properties field is never null.
    this(function == null ? Collections.emptyList() : function.getPropertyList());
  }

  /**
   * Looks up the device's THERMOSTAT_SETPOINT function and reads its properties. A device without
   * one gives no properties, so every getter returns null.
   */
  public FunctionSetPoint(@NonNull final RiscoProtoBuffer.Device device) {
    this(Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT));
  }

  @Override
  public @Nullable EMode getCurrentMode() {
    // Property uid 23 carries the mode as a string, which EMode.bySetpointName turns into an enum
    // value.
    return StreamUtils.getInstance().filterAndMapAndFindFirst(
      properties,
      property -> property.getUid() == 23,
      property -> EMode.bySetpointName(property.getValue().getStringValue()),
      true,
      null);
  }

  @Override
  public @Nullable Float getCurrentTemperature(@NonNull final EMode mode) {
    int propertyUid;
    // Maps the mode to the uid of its temperature property: HEAT reads uid 1 and COOL reads uid 2.
    // Any other mode returns null at once, without scanning the properties.
    switch (mode) {
      case HEAT:
        propertyUid = 1;
        break;

      case COOL:
        propertyUid = 2;
        break;

      default:
        return null;
    }

    return StreamUtils.getInstance().filterAndMapAndFindFirst(
      properties,
      property -> property.getUid() == propertyUid,
      property -> property.getValue().getFloatValue(),
      true,
      null);
  }

  @Override
  public @Nullable ETemperatureUnit getCurrentTemperatureUnit(@NonNull final EMode mode) {
    int propertyUid;
    // Units use their own uids: HEAT reads 50 and COOL reads 33. For example,
    // getCurrentTemperatureUnit(COOL) looks for uid 33 and passes its string value to
    // ETemperatureUnit.byName.
    switch (mode) {
      case HEAT:
        propertyUid = 50;
        break;

      case COOL:
        propertyUid = 33;
        break;

      default:
        return null;
    }

    return StreamUtils.getInstance().filterAndMapAndFindFirst(
      properties,
      property -> property.getUid() == propertyUid,
      property -> ETemperatureUnit.byName(property.getValue().getStringValue()),
      true,
      null);
  }

  @Override
  public void reset() {

  }

  @Override
  public void print(@NonNull String homeName, @NonNull String deviceName) {

  }
}
