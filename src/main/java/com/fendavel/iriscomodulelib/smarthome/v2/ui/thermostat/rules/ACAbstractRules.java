/*
 * Reads a thermostat's state from a protobuf device description and leaves the sending of commands
 * to subclasses. Query methods find functions and properties by function name and property uid
 * through Utils and StreamUtils, and mostly return null when a function, property or value is
 * absent. Setpoint reads take their mode from the setpoint function and fall back to the first
 * device mode that has a setpoint name. On/off state prefers an OFF thermostat mode and otherwise
 * reads a level from the BASIC function. The abstract methods take an Activity and an optional
 * callback so that subclasses can post changes.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Temperature;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.List;

public abstract class ACAbstractRules {

	private static final String TAG = "ACAbstractRules";

	/**
	 * True as soon as any function, not only the thermostat-mode one, has a property with uid 1
	 * whose enum list contains the OFF mode name.
	 */
	static boolean isModeOffSupported(@NonNull RiscoProtoBuffer.Device device) {
		return StreamUtils.getInstance().anyMatch(device.getFunctionList(), f -> StreamUtils.getInstance().filterFirst(f.getPropertyList(), p -> p.getUid() == 1 && p.getValueStrEnumList().contains(EMode.OFF.name())) != null);
	}

	public boolean isOn(@NonNull RiscoProtoBuffer.Device device) {
		if (isModeOffSupported(device)) {
			// When OFF exists, every other mode counts as on, including a null current mode.
			return getCurrentMode(device) != EMode.OFF;
		}
		// The -1 passed in as fallback is itself treated as on, as is any level above 0. So 0
		// means off and 99 means on.
		int currentLevel = Utils.getPropertyValueAsInt(device, EFunctionName.BASIC, 1, -1);
		return (currentLevel == -1) || (currentLevel > 0);
	}

	public boolean canTurnOnOff(@NonNull RiscoProtoBuffer.Device device) {
		// A device can be switched either through its OFF mode or through a BASIC function. It can
		// be switched only when it has one of the two.
		return isModeOffSupported(device) || Utils.getFunctionByName(device,EFunctionName.BASIC) != null;
	}

	@Nullable
	public EMode getCurrentMode(@NonNull RiscoProtoBuffer.Device device) {
		return Utils.getCurrentMode(device);
	}

	@Nullable
	public List<EMode> getModes(@NonNull RiscoProtoBuffer.Device device) {
		return Utils.getThermostatModes(device);
	}

	public int getModesCount(@NonNull RiscoProtoBuffer.Device device) {
		// Counts the enum entries of property uid 1 on the thermostat-mode function, and gives 0
		// when that property is missing.
		RiscoProtoBuffer.Property p = Utils.getProperty(device, EFunctionName.THERMOSTAT_MODE, 1);
        return p == null? 0 : p.getValueStrEnumList().size();
	}

	@Nullable
	public EFanMode getCurrentFanMode(@NonNull RiscoProtoBuffer.Device device) {
		return Utils.getCurrentFanMode(device);
	}

	@Nullable
	public List<EFanMode> getFanModes(@NonNull RiscoProtoBuffer.Device device) {
		return Utils.getThermostatFanModes(device);
	}

	public int getFanModesCount(@NonNull RiscoProtoBuffer.Device device) {
		RiscoProtoBuffer.Property p = Utils.getProperty(device, EFunctionName.THERMOSTAT_FAN_MODE, 1);
		return p == null ? 0 : p.getValueStrEnumList().size();
	}

	public Temperature getTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode) {
		// Any mode other than COOL reads the heat uids. For example, an AUTO request reads value
		// uid 1 and unit uid 50.
		RiscoProtoBuffer.Function fs = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		if (fs == null) {
			return null;
		}

		// setpoint value: uid 2 for cool, 1 for heat
		Float temp = StreamUtils.getInstance().filterAndMapAndFindFirst(fs.getPropertyList(), p -> p.getUid() == (mode == EMode.COOL ? 2 : 1), p -> p.getValue().getFloatValue(), false, null);
		// Null when the setpoint function has no property with the uid for this mode.
		if (temp == null) {
			return null;
		}

		// setpoint unit: uid 33 for cool, 50 for heat
		ETemperatureUnit unit = StreamUtils.getInstance().filterAndMapAndFindFirst(fs.getPropertyList(), p -> p.getUid() == (mode == EMode.COOL ? 33 : 50), p -> ETemperatureUnit.byName(p.getValue().getStringValue()), true, null);

		// The unit falls back to Celsius when the unit property is absent or byName yields null.
		return new Temperature(mode, temp, unit == null ? ETemperatureUnit.CELCIUS : unit);
	}

	@Nullable
	public EMode getCurrentSetpointMode(@NonNull RiscoProtoBuffer.Device device) {
		RiscoProtoBuffer.Function fSet = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		if (fSet == null) {
			return null;
		}
		SetPointApi setPointApi = new FunctionSetPoint(fSet);
		// The setpoint function's own current mode is used first.
		EMode mode = setPointApi.getCurrentMode();
		if (mode == null) {
			List<EMode> modes = getModes(device);
			if (modes == null) {
				return null;
			}
			// Falls back to the first device mode with a setpoint name. For modes [X, COOL] where
			// only COOL has one, COOL is returned. The result is null if none has a name.
			mode = StreamUtils.getInstance().filterFirst(modes, m -> m.getSetpointName() != null);

		}
		return mode;
	}



	@Nullable
	public Temperature getTemperature(@NonNull RiscoProtoBuffer.Device device) {
		RiscoProtoBuffer.Function fSet = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		if (fSet == null) {
			return null;
		}
		// The resolved mode then selects the uid pair read by getTemperature(device, mode).
		EMode mode = getCurrentSetpointMode(device);
		if (mode == null) {
			return null;
		}
		return getTemperature(device, mode);
	}

	@Nullable
	public ETemperatureUnit getCurrentSetPointTemperatureUnit(@NonNull RiscoProtoBuffer.Device device) {
		RiscoProtoBuffer.Function fSet = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		if (fSet == null) {
			return null;
		}

		SetPointApi setPointApi = new FunctionSetPoint(fSet);

		// Resolves the mode the same way as getCurrentSetpointMode.
		EMode mode = setPointApi.getCurrentMode();
		if (mode == null) {
			List<EMode> modes = getModes(device);
			if (modes == null) {
				return null;
			}
			mode = StreamUtils.getInstance().filterFirst(modes,m->m.getSetpointName()!=null);
		}
		if(mode != null) {
			// The unit comes from FunctionSetPoint rather than from the uid 33/50 lookup used by
			// getTemperature.
			return setPointApi.getCurrentTemperatureUnit(mode);
		}

		return null;
	}

	@Nullable
	public ETemperatureUnit getCurrentSetPointTemperatureUnit(@NonNull RiscoProtoBuffer.Device device, EMode mode) {
		return Utils.getThermostatSetpointCurrentTemperatureUnit(device, mode);
	}

	public Temperature getRoomTemperature(@NonNull RiscoProtoBuffer.Device device) {
		Temperature temperature = Utils.getSensorMultilevelTemperature(device);
		// Prefers a multilevel sensor reading. Without one it returns the current setpoint, so the
		// result may be a target rather than a measurement, and null when neither exists.
		return temperature == null ? getTemperature(device) : temperature;
	}

	@Nullable
	public Temperature prepareSetTemperature(@NonNull RiscoProtoBuffer.Device device, float temperature, @Nullable EMode mode) {
		RiscoProtoBuffer.Function fSet = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		if (fSet == null) {
			return null;
		}

		SetPointApi setPointApi = new FunctionSetPoint(fSet);

		// The mode is chosen in order: the argument, then the setpoint function's current mode,
		// then COOL. Nothing is sent; only a Temperature is built.
		if (mode == null) {
			mode = setPointApi.getCurrentMode();
			if (mode == null) {
				mode = EMode.COOL;
			}
		}
		ETemperatureUnit unit = setPointApi.getCurrentTemperatureUnit(mode);

		return new Temperature(mode, temperature, unit == null ? ETemperatureUnit.CELCIUS : unit);
	}

	@Nullable
	public Temperature getMinimumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode) {
		return Utils.getThermostatSetpointMinimumTemperature(device, mode, null);
	}

	@NonNull
	public Temperature getMinimumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @NonNull Temperature defaultMin) {
		Temperature temperature = Utils.getThermostatSetpointMinimumTemperature(device, mode, defaultMin);
		// defaultMin is both handed to Utils and returned when Utils gives null, so the result is
		// never null.
		return temperature == null ? defaultMin : temperature;
	}

	@Nullable
	public Temperature getMaximumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode) {
		return Utils.getThermostatSetpointMaximumTemperature(device, mode, null);
	}

	@NonNull
	public Temperature getMaximumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @NonNull Temperature defaultMax) {
		Temperature temperature = Utils.getThermostatSetpointMaximumTemperature(device, mode, defaultMax);
		// Same fallback as the minimum: defaultMax covers a null result.
		return temperature == null ? defaultMax : temperature;
	}

	public abstract void turn(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, boolean on, @Nullable final HAManager.OnPostRequestEvents events);

	public abstract void setMode(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @Nullable final HAManager.OnPostRequestEvents events);

	public abstract void setFanMode(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull EFanMode mode, @Nullable final HAManager.OnPostRequestEvents events);

	public abstract void setTemperature(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull Temperature temperature, @Nullable final HAManager.OnPostRequestEvents events);
}
