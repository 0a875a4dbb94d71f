/*
 * Builds a device's status text from its functions. The functions are ordered by name, and each is
 * passed to the formatter registered for its EFunctionName in a static map. The BASIC function is
 * shown only when the device's main function is BASIC and it has no multilevel or roller-shutter
 * function. A device that is not portable-slave and not alive gets only the not-alive text. A
 * sub-device that reported no battery function gets its root device's battery line prepended. Null
 * lines are removed and the rest are joined with a newline plus a space.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.bi;

import static com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName.BASIC;
import static com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName.ROLLER_SHUTTER;
import static com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName.SWITCH_MULTILEVEL;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Function;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Property;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BasicInformation {
    /**
     * No thermostat mode or fan-mode entries here, so those functions contribute no line to the
     * device text.
     */
    private static final Map<EFunctionName, BasicInformationApi> BASIC_INFO_MAP = new HashMap<EFunctionName, BasicInformationApi>(new HashMap<EFunctionName, BasicInformationApi>() {
        {
            put(EFunctionName.BASIC, new BasicBI());
            put(EFunctionName.BARRIER_OPERATOR, new BarrierOperatorBI());
            put(EFunctionName.BATTERY, new BatteryBI());
            put(EFunctionName.DOOR_LOCK, new DoorLockBI());
            put(EFunctionName.SWITCH_BINARY, new SwitchBinaryBI());
            put(EFunctionName.SWITCH_MULTILEVEL, new SwitchMultilevelBI());
            put(EFunctionName.ROLLER_SHUTTER, new RollerShutterBI());
            put(EFunctionName.THERMOSTAT_SETPOINT, new ThermostatSetPointBI());
        }
    });

    private BasicInformation() {
    }

    @FunctionalInterface
    private interface BasicInformationApi {
        /**
         * A null result means the function contributes no line.
         */
        @Nullable String get(@NonNull Context context, @NonNull Function function);
    }

    private static class SwitchBinaryBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            // Integer value of uid 1: 0 maps to the off label, and any other value maps to the on
            // label.
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), prop -> prop.getUid() == 1,
                    prop -> prop.getValue().getIntValue() == 0
                    ? context.getString(R.string.off)
                    : context.getString(R.string.on), false, null);
        }
    }

    private static class BasicBI extends SwitchBinaryBI {
    }

    private static class SwitchMultilevelBI implements BasicInformationApi {
        @Nullable
        protected String displayText(@NonNull Context context, int value) {
            if (value < 0) value = 0;
            else if (value > 99) value = 99;
            return context.getText(R.string.dimmer).toString() + ": " + value + "%";
        }
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), prop -> prop.getUid() == 1,
                    prop -> this.displayText(context, prop.getValue().getIntValue()), false, null);
        }
    }

    private static class RollerShutterBI extends SwitchMultilevelBI {
        @Nullable
        @Override
        protected String displayText(@NonNull Context context, int value) {
            // 0 or below means fully closed and 99 or above means fully opened. Intermediate
            // values, e.g. 40, fill the value_opened format.
            if (value <= 0) return context.getText(R.string.fully_closed).toString();
            if (value >= 99) return context.getText(R.string.fully_opened).toString();
            try {
                // If the resource text does not fit the integer argument, the exception is printed
                // and an empty string is returned instead of propagating.
                return String.format(context.getText(R.string.value_opened).toString(), value);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    private static class DoorLockBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            Property lockProperty = StreamUtils.getInstance().filterFirst(function.getPropertyList(), prop -> prop.getUid() == 1);
            if (lockProperty == null) return null;
            // Only the exact string DOOR_SECURED counts as locked. Any other value, including an
            // unknown state, shows unlocked.
            if ("DOOR_SECURED".equals(lockProperty.getValue().getStringValue())) {
                return context.getText(R.string.locked).toString();
            } else {
                return context.getText(R.string.unlocked).toString();
            }
        }
    }

    /**
     * Unlike the action-address variant, a partial result is shown when only the mode or only the
     * setpoint is present.
     */
    private static class ThermostatSetPointBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            // property 23 carries the thermostat mode
            List<String> modes = StreamUtils.getInstance().adaptCollectionToList(function.getPropertyList(), p -> p.getValue().getStringValue(), false,
                    p -> p.getUid() == 23);
            String mode = StreamUtils.getInstance().filterFirst(modes, m ->
                                "HEATING".equals(m) || "COOLING".equals(m));

            List<String> units = StreamUtils.getInstance().adaptCollectionToList(
                    StreamUtils.getInstance().adaptCollectionToList(function.getPropertyList(), p -> p.getValue().getStringValue(), false,
                            p -> p.getUid() == ("HEATING".equals(mode) ? 50 : 33)),
                        u -> context.getString("CELCIUS".equals(u)
                                ? R.string.shv2_celcius
                                : R.string.shv2_fahrenheit),
                            false,
                            u -> "CELCIUS".equals(u) || "FAHRENHEIT".equals(u));

            // Null when no CELCIUS or FAHRENHEIT value is found, in which case the unit is simply
            // omitted.
            String unit = units.isEmpty() ? null : units.get(0);
            Float setpoint = StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(),
                    p -> p.getUid() == ("HEATING".equals(mode) ? 1 : 2),
                    p -> p.getValue().getFloatValue(), false, null);
            // Null only when both pieces are missing.
            if (mode == null && setpoint == null) return null;
            StringBuilder builder = new StringBuilder();
            if (setpoint != null) {
                builder.append(context.getText(R.string.ac_temperature).toString());
                builder.append(": ");
                // Uses the default locale, so the decimal separator follows the device's locale.
                builder.append(String.format("%.1f", setpoint));
                if (unit != null) {
                    builder.append(' ');
                    builder.append(unit);
                }
            }
            if (mode != null) {
                String translatedMode = Utils.translate(context, mode).toUpperCase();
                // The mode goes in parentheses after a setpoint. Example: 21.0 Celsius heating
                // gives "<temperature label>: 21.0 <unit> (<translated HEATING, upper-cased>)".
                // With a mode alone, it gets its own mode label instead.
                boolean parentheses = builder.length()>0;
                if (parentheses) {
                    builder.append(" (");
                } else {
                    builder.append(context.getText(R.string.ac_mode).toString());
                    builder.append(": ");
                }
                builder.append(translatedMode);
                if (parentheses) builder.append(")");
            }
            return builder.toString();
        }
    }

    private static class BatteryBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            // Integer value of uid 1: 0 shows the low-battery text, and any other value, e.g. 80,
            // shows "<battery label>: 80%".
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), prop -> prop.getUid() == 1,
                    prop -> prop.getValue().getIntValue() == 0
                    ? context.getString(R.string.low_battery)
                    : context.getString(R.string.battary) + ": " + prop.getValue().getIntValue() + "%", false, null);
        }
    }

    private static class BarrierOperatorBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull Function function) {
            Property mainProp = StreamUtils.getInstance().filterFirst(function.getPropertyList(), prop -> prop.getUid() == 1);
            if (mainProp == null) return null;
            // Stays null when neither the state string nor the level resolves the position.
            Boolean closed = null;
            if ("CLOSED".equals(mainProp.getValue().getStringValue())) {
                closed = true;
            } else if ("OPEN".equals(mainProp.getValue().getStringValue())) {
                closed = false;
            } else {
                // For states other than CLOSED or OPEN, the level at uid 2 decides: 100 means open
                // and 0 means closed. Any other level leaves the position unknown.
                Property mlProp = StreamUtils.getInstance().filterFirst(function.getPropertyList(), prop -> prop.getUid() == 2);
                if (mlProp != null && mlProp.getValue().getIntValue() == 100) {
                    closed = false;
                } else if (mlProp != null && mlProp.getValue().getIntValue() == 0) {
                    closed = true;
                }
            }

            if (closed == null) {
                Property mlProp = StreamUtils.getInstance().filterFirst(function.getPropertyList(), prop -> prop.getUid() == 2);
                if (mlProp != null) {
                    // With the position unknown, the uid 2 level, e.g. 50, fills value_opened
                    // using the default locale. Without a uid 2 property, there is no line.
                    return String.format(Locale.getDefault(), context.getString(R.string.value_opened), mlProp.getValue().getIntValue());
                } else {
                    return null;
                }
            } else if (closed) {
                return context.getText(R.string.garage_door_closed).toString();
            } else {
                return context.getText(R.string.garage_door_open).toString();
            }
        }
    }

    @NonNull
    public static String getBasicInfo(@NonNull Context context, @NonNull Device device) {
        // Computed once before the loop, because the per-function lambda needs whole-device
        // context to decide whether BASIC is shown.
        boolean displayBasicInfo = !Utils.hasFunction(device, SWITCH_MULTILEVEL, ROLLER_SHUTTER) && Utils.getMainFunction(device) == BASIC;
        // An AtomicBoolean lets the lambda below record that a battery function was seen, since a
        // plain local captured by a lambda must be effectively final.
        AtomicBoolean isBattaryExists = new AtomicBoolean(false);

        // The TreeMap keys on function name, so output lines follow alphabetical function-name
        // order.
        Map<String, Function> functions = new TreeMap<String, Function>(StreamUtils.getInstance().collectionToMap(device.getFunctionList(),
                f -> f.getName(),
                f -> f));

        List<String> basicList;
        // Portable slaves skip the alive check and are always described by their functions.
        if (!Utils.isPortableSlave(device) && !Utils.isDeviceAlive(device)) {
            // A mutable ArrayList is needed because the root battery line may be inserted at index
            // 0 later. In this branch no battery is ever recorded, so a sub-device still gets its
            // root's battery line under the not-alive text.
            basicList = new ArrayList<>(Collections.singleton(context.getString(R.string.device_not_alive)));
        } else {
            basicList = StreamUtils.getInstance().adaptCollectionToList(functions.values(), function -> {
                EFunctionName eFunctionName = EFunctionName.getByFunctionName(function.getName());
                // A BASIC function is suppressed unless the device-level check above allowed it.
                if (eFunctionName == BASIC && !displayBasicInfo) return null;
                if (eFunctionName != null) {
                    // Recorded before the map lookup, so any BATTERY function marks the device as
                    // having its own battery.
                    if (eFunctionName == EFunctionName.BATTERY) isBattaryExists.set(true);
                    BasicInformationApi basicInformationApi = BASIC_INFO_MAP.get(eFunctionName);
                    if (basicInformationApi != null) {
                        return basicInformationApi.get(context, function);
                    }
                }
                return null;
            }, true, Objects::nonNull);
        }

        // sub-devices without their own battery report the root device's battery
        if (!isBattaryExists.get()
                && device.hasProtocolId()
                && device.hasSubDeviceId()
                && device.getSubDeviceId() > 0) {
            // The root device is found through the sub-device's protocol id. A positive sub-device
            // id is required, so the root device never looks up itself.
            Device rootDevice = Utils.getRootDevice(device.getProtocolId());
            if (rootDevice != null) {
                Function batteryFunction = Utils.getFunctionByName(rootDevice, EFunctionName.BATTERY);
                if (batteryFunction != null) {
                    // Can be null when the root's battery function lacks a uid 1 property. That
                    // null is removed by the filter below.
                    String bi = BASIC_INFO_MAP.get(EFunctionName.BATTERY).get(context, batteryFunction);
                    // Inserted first so the battery line leads the list, ahead of the name-ordered
                    // function lines.
                    basicList.add(0, bi);
                }
            }
        }

        basicList = StreamUtils.getInstance().filterList(basicList, b -> b != null);
        // Joined with a newline followed by a space, so every line after the first is indented by
        // one space.
        return StreamUtils.getInstance().toString(basicList, "\n ");
    }
}
