/*
 * Carries out thermostat commands by collecting calls into a single DeviceArray and posting it
 * through the HA manager. Mode, fan mode and setpoint values remembered in LocalStorage per device
 * uid are preferred, and the device's reported values serve as fallback. buildModeCall appends the
 * setpoint call that goes with a given mode. setMode and setFanMode use buildModeCall, and turnOn
 * repeats similar lookups for mode, fan and setpoint. Within a batch, mode calls come before
 * setpoint calls in setMode, while turnOn orders them mode, fan, setpoint.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageMode;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Temperature;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.utils.LocalStorage;

import java.util.List;

class ACDefaultRules extends ACAbstractRules {

	private static final String TAG = "ACDefaultRules";

	/**
	 * Appends at most one setpoint call and never a mode call. OFF adds nothing. HEAT or COOL uses
	 * that mode's temperature from local storage, then from the device. Any other mode uses only
	 * local storage's current setpoint mode and temperature, and adds nothing if either is
	 * missing. The private overload supplies the shared LocalStorage instance.
	 */
	void buildModeCall(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @NonNull RiscoProtoBuffer.DeviceArray.Builder builder, @NonNull LocalStorage localStorage) {
		if (mode == EMode.OFF) {
			return;
		}

		if ((mode == EMode.HEAT) || (mode == EMode.COOL)) {
			SetPointApi setp = new LocalStorageSetPoint(device.getUid(), localStorage);

			Float t = setp.getCurrentTemperature(mode);
			if (t == null) {
				// Reassigning setp makes the unit below come from the same source as the
				// temperature.
				setp = new FunctionSetPoint(device);
				t = setp.getCurrentTemperature(mode);
			}
			if (t == null) {
				LogDebug.w(TAG, String.format("The localstorage and the device %d has no temperature fpr %s set at the moment and none are stored in local storage so no action taken. This should never happen!", device.getUid(), mode.name()));
				return;
			}
			ETemperatureUnit unit = setp.getCurrentTemperatureUnit(mode);
			builder.addDevice(Utils.createThermostatSetPointCall(device.getUid(), mode, t, unit == null ? ETemperatureUnit.CELCIUS : unit));
		}
		else {
			SetPointApi setp = new LocalStorageSetPoint(device.getUid(), localStorage);
			// For example, mode AUTO with stored setpoint mode HEAT at 21 appends a HEAT setpoint
			// call of 21.
			EMode sMode = setp.getCurrentMode();
			if (sMode == null) {
				return;
			}
			Float t = setp.getCurrentTemperature(sMode);
			if (t == null) {
				return;
			}
			ETemperatureUnit unit = setp.getCurrentTemperatureUnit(sMode);
			builder.addDevice(Utils.createThermostatSetPointCall(device.getUid(), sMode, t, unit == null ? ETemperatureUnit.CELCIUS : unit));
		}
	}

	private void buildModeCall(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @NonNull RiscoProtoBuffer.DeviceArray.Builder builder) {
		buildModeCall(device, mode, builder, LocalStorage.getLocalStorage());
	}

	@Override
	public void setMode(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @Nullable final HAManager.OnPostRequestEvents events) {
		RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();
		// The mode call goes in first, so setting HEAT posts the mode call followed by the HEAT
		// setpoint call.
		builder.addDevice(Utils.createThermostatModeCall(device.getUid(), mode));
		buildModeCall(device, mode, builder);

		RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevices(activity, builder.build(), events);
	}

	@Override
	public void setFanMode(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull EFanMode mode, @Nullable final HAManager.OnPostRequestEvents events) {
		RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();

		// if the device is off, a thermostat mode (stored or default) is stored locally and its setpoint sent along with the fan command
		if ((Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE) != null) && (!isOn(device))) {
			EMode cMode = new LocalStorageMode(device.getUid(), LocalStorage.getLocalStorage()).getCurrentMode();
			if (cMode == null) {
				List<EMode> modes = Utils.getThermostatModes(device);
				if ((modes != null) && !modes.isEmpty()) {
					//in default we will try to send COOL then HEAT by default than fallback to first one supported by the device
					if (modes.contains(EMode.COOL)) {
						cMode = EMode.COOL;
					}
					else if (modes.contains(EMode.HEAT)) {
						cMode = EMode.HEAT;
					}
					else {
						cMode = modes.get(0);
					}
				}
			}
			if (cMode != null) {
				// The chosen mode is stored so that a later turnOn finds it first in local
				// storage. Only its setpoint is added here, not a mode call.
				new LocalStorageMode(device.getUid(), LocalStorage.getLocalStorage()).currentMode(cMode);
				buildModeCall(device, cMode, builder);
			}
		}
		// The fan call is appended after any setpoint call.
		builder.addDevice(Utils.createThermostatFanModeCall(device.getUid(), mode));

		RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevices(activity, builder.build(), events);
	}

	private void turnOff(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @Nullable final HAManager.OnPostRequestEvents events) {
		RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();

		// Prefers sending mode OFF and otherwise BASIC level 0. With neither, the method returns
		// before posting, and events is not passed anywhere.
		if (isModeOffSupported(device)) {
			builder.addDevice(Utils.createThermostatModeCall(device.getUid(), EMode.OFF));
		}
		else {
			if (Utils.getFunctionByName(device, EFunctionName.BASIC) == null) {
				return;
			}
			builder.addDevice(Utils.createBasicCall(device.getUid(), 0));
		}
		RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevices(activity, builder.build(), events);
	}

	private void turnOn(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @Nullable final HAManager.OnPostRequestEvents events) {
		RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();

		RiscoProtoBuffer.Function f = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE);

		// local storage may be empty if no mode has been used yet, so the device's current values serve as fallback
		RiscoProtoBuffer.Function fTht = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
		RiscoProtoBuffer.Function fFan = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE);
		// If any thermostat function exists, the stored or reported state is restored. Otherwise
		// the BASIC function is switched to 100.
		if (fTht != null || f != null || fFan != null) {
			EMode cMode = null;
			RiscoProtoBuffer.Device call = null;

			if (fTht != null) {
				// The setpoint mode comes from local storage, then from the device function. If
				// storage gives a mode without a temperature, there is no device fallback and no
				// setpoint call is made.
				SetPointApi setp = new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage());
				cMode = setp.getCurrentMode();
				if (cMode == null) {
					setp = new FunctionSetPoint(fTht);
					cMode = setp.getCurrentMode();
				}

				if (cMode != null) {
					Float t = setp.getCurrentTemperature(cMode);
					if (t != null) {
						ETemperatureUnit unit = setp.getCurrentTemperatureUnit(cMode);
						call = Utils.createThermostatSetPointCall(device.getUid(), cMode, t, unit == null ? ETemperatureUnit.CELCIUS : unit);
					}
				}
			}

			// Mode priority is the stored mode, then the device's reported mode. When the device
			// reports OFF, cMode is used instead, and it may be null, which adds no mode call.
			if (f != null) {
				// restore the previous mode
				EMode mode = new LocalStorageMode(device.getUid(), LocalStorage.getLocalStorage()).getCurrentMode();
				if (mode == null) {
					mode = getCurrentMode(device);
					if (mode == EMode.OFF) { //in case of we get mode = off we try to use cMode as a last chance instead of falling back to off again
						mode = cMode;
					}
				}
				if (mode != null) {
					builder.addDevice(Utils.createThermostatModeCall(device.getUid(), mode));
				}
			}
			if (fFan != null) {
				// check local storage first
				EFanMode fMode = new LocalStorageFanMode(device.getUid(), LocalStorage.getLocalStorage()).getCurrentMode();
				// fall back to the device's current fan mode
				if (fMode == null) {
					fMode = getCurrentFanMode(device);
				}
				//if we have a fan mode then create the call to create and send it
				if (fMode != null) {
					builder.addDevice(Utils.createThermostatFanModeCall(device.getUid(), fMode));
				}
			}

			// The setpoint call is added last, after the mode and fan calls.
			if (call != null) {
				builder.addDevice(call);
			}
		}
		else {
			if (Utils.getFunctionByName(device, EFunctionName.BASIC) == null) {
				return;
			}
			builder.addDevice(Utils.createBasicCall(device.getUid(), 100));
		}

		RiscoProtoBuffer.DeviceArray dSend = builder.build();
		// The batch can be empty. For example, a device with only a setpoint function and no
		// resolvable mode posts nothing.
		if (!dSend.getDeviceList().isEmpty()) {
			RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevices(activity, dSend, events);
		}
	}

	@Override
	public void turn(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, boolean on, @Nullable final HAManager.OnPostRequestEvents events) {
		if (on) {
			turnOn(activity, device, events);
		}
		else {
			turnOff(activity, device, events);
		}
	}

	@Override
	public void setTemperature(@NonNull final Activity activity, @NonNull RiscoProtoBuffer.Device device, @NonNull Temperature temperature, @Nullable final HAManager.OnPostRequestEvents events) {
		RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();

		// A mode call is added only when the device's current mode is known and differs from the
		// target. OFF becomes the target mode. Any other current mode is re-sent unchanged:
		// current HEAT with a COOL target sends HEAT plus a COOL setpoint.
		EMode mode = getCurrentMode(device);
		if ((mode != temperature.getMode()) && (mode != null)) {
			if (mode == EMode.OFF) { //if off we use target instead...
				mode = temperature.getMode();
			}
			builder.addDevice(Utils.createThermostatModeCall(device.getUid(), mode));
		}

		// The setpoint call is always sent, in Celsius when the Temperature has no unit.
		builder.addDevice(Utils.createThermostatSetPointCall(device.getUid(), temperature.getMode(), temperature.getTemperature(), temperature.getUnit() == null ? ETemperatureUnit.CELCIUS : temperature.getUnit()));

		RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevices(activity, builder.build(), events);
	}
}
