/*
 * Turns a collection of action addresses into a localized, newline-joined text summary. For each
 * address, its function name selects a formatter from a static map, and the device is looked up
 * through RGSystem's HA manager to build an optional name prefix. Each formatter reads the
 * address's property values by uid and fills a string resource. It returns null when the property
 * it needs is absent. Addresses that yield null or throw are dropped, and the remaining lines are
 * sorted before they are joined.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.bi;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.homeguard.R;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Property;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionAddressBasicInformation {
    /**
     * Formatters keyed by function name. Any EFunctionName without an entry here produces no line
     * for its address. BASIC reuses the switch-binary logic through BasicBI.
     */
    private static final Map<EFunctionName, BasicInformationApi> BASIC_INFO_MAP = new HashMap<EFunctionName, BasicInformationApi>(new HashMap<EFunctionName, BasicInformationApi>() {
        {
            put(EFunctionName.BASIC, new BasicBI());
            put(EFunctionName.BARRIER_OPERATOR, new BarrierOperatorBI());
            put(EFunctionName.DOOR_LOCK, new DoorLockBI());
            put(EFunctionName.SWITCH_BINARY, new SwitchBinaryBI());
            put(EFunctionName.SWITCH_MULTILEVEL, new SwitchMultilevelBI());
            put(EFunctionName.ROLLER_SHUTTER, new RollerShutterBI());
            put(EFunctionName.THERMOSTAT_SETPOINT, new ThermostatSetPointBI());
            put(EFunctionName.THERMOSTAT_MODE, new ThermostatModeBI());
            put(EFunctionName.THERMOSTAT_FAN_MODE, new ThermostatFanModeBI());
        }
    });

    /**
     * Not instantiable; only the static getAddressInfo overloads are used.
     */
    private ActionAddressBasicInformation() {
    }

    /**
     * A formatter returns null when the property it depends on is missing, which makes
     * getAddressInfo skip that address.
     */
    @FunctionalInterface
    private interface BasicInformationApi {
        @Nullable String get(@NonNull Context context, @NonNull ActionAddress addr);
    }
    private static class SwitchBinaryBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            // Integer value of uid 1: 0 picks the close label, and any other value, such as 1 or
            // 255, picks the open label, which then fills the prefix format.
            Property binaryProperty = StreamUtils.getInstance().filterFirst(addr.getValuesList(), prop -> prop.getUid() == 1);
            if (binaryProperty == null) return null;
            Resources resources = context.getResources();
            return resources.getString(R.string.aabi_switch_binary_prefix,
                    binaryProperty.getValue().getIntValue() == 0
                    ? resources.getString(R.string.aabi_switch_binary_close)
                    : resources.getString(R.string.aabi_switch_binary_open));
        }
    }

    private static class SwitchMultilevelBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            // Reads the level from uid 1. 99 and 100 both count as fully open and 0 as fully
            // closed. Any other level, e.g. 40, is passed as the format argument of
            // getLabelResource(), so subclasses change only the label.
            return StreamUtils.getInstance().filterAndMapAndFindFirst(addr.getValuesList(), prop -> prop.getUid() == 1,
                    prop -> {
                        Resources resources = context.getResources();
                        int intValue = prop.getValue().getIntValue();
                        if (intValue == 100 || intValue == 99) {
                            return resources.getString(R.string.fully_open);
                        }
                        if (intValue == 0) {
                            return resources.getString(R.string.fully_close);
                        }
                        return resources.getString(getLabelResource(), intValue);
                    }, true, null);
        }
        /**
         * Overridden by RollerShutterBI to swap the label while keeping the level mapping.
         */
        @StringRes
        protected int getLabelResource() {
            return R.string.aabi_switch_ml_dimmer_prefix;
        }
    }

    private static class RollerShutterBI extends SwitchMultilevelBI {
        @Override
        protected int getLabelResource() {
            return R.string.aabi_switch_ml_roller_shutter_prefix;
        }
    }

    private static class ThermostatSetPointBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            // property 23 carries the thermostat mode
            List<String> modes = StreamUtils.getInstance().adaptCollectionToList(addr.getValuesList(), p -> p.getValue().getStringValue(),
                    true,
                    p -> p.getUid() == 23);
            // Only HEATING or COOLING are accepted. Any other mode string leaves mode null, and
            // the method then returns null.
            String mode = StreamUtils.getInstance().filterFirst(modes, m ->
                    "HEATING".equals(m) || "COOLING".equals(m));

            // The unit property depends on the mode: uid 50 for HEATING, otherwise uid 33. Values
            // other than CELCIUS or FAHRENHEIT are filtered out, and the rest become localized
            // unit labels.
            List<String> units = StreamUtils.getInstance().adaptCollectionToList(
                    StreamUtils.getInstance().adaptCollectionToList(addr.getValuesList(), p -> p.getValue().getStringValue(),
                            true,
                            p -> p.getUid() == ("HEATING".equals(mode) ? 50 : 33)),
                    u -> context.getString("CELCIUS".equals(u)
                            ? R.string.shv2_celcius
                            : R.string.shv2_fahrenheit),
                    true,
                    u -> "CELCIUS".equals(u) || "FAHRENHEIT".equals(u));

            // With no recognized unit, Celsius is assumed.
            String unit = units.isEmpty() ? context.getString(R.string.shv2_celcius) : units.get(0);
            // The setpoint comes from uid 1 when heating and from uid 2 otherwise. Example: mode
            // COOLING, uid 2 = 22.5 and uid 33 = CELCIUS give the prefix filled with the
            // translated COOLING, 22.5 and the Celsius label.
            Float setpoint = StreamUtils.getInstance().filterAndMapAndFindFirst(addr.getValuesList(),
                    p -> p.getUid() == ("HEATING".equals(mode) ? 1 : 2),
                    p -> p.getValue().getFloatValue(), true, null);
            // Both mode and setpoint are required. A missing unit alone never suppresses the line.
            if (mode == null || setpoint == null) return null;
            return context.getResources().getString(R.string.aabi_thermostat_setpoint_prefix,
                    Utils.translate(context, mode),
                    setpoint,
                    unit);
        }
    }

    private static class ThermostatModeBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            // The uid 1 string is translated and then capitalized before it fills the mode prefix.
            Property prop = StreamUtils.getInstance().filterFirst(addr.getValuesList(), p -> p.getUid() == 1);
            if (prop == null) return null;
            return context.getResources().getString(R.string.aabi_thermostat_mode_prefix,
                    Utils.capitalize(Utils.translate(context, prop.getValue().getStringValue())));
        }
    }

    private static class ThermostatFanModeBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            // Same steps as the thermostat mode, but with the fan-mode prefix.
            Property prop = StreamUtils.getInstance().filterFirst(addr.getValuesList(), p -> p.getUid() == 1);
            if (prop == null) return null;
            return context.getResources().getString(R.string.aabi_thermostat_fan_mode_prefix,
                    Utils.capitalize(Utils.translate(context, prop.getValue().getStringValue())));
        }
    }

    private static class DoorLockBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            Property p = StreamUtils.getInstance().filterFirst(addr.getValuesList(), pp -> pp.getUid() == 1);
            if (p == null) return null;
            Resources resource = context.getResources();
            // Only the exact string DOOR_SECURED shows the closed label. Any other value shows the
            // open label.
            return resource.getString(R.string.aabi_door_lock_prefix,
                    "DOOR_SECURED".equals(p.getValue().getStringValue())
                            ? resource.getString(R.string.aabi_door_lock_1_close)
                            : resource.getString(R.string.aabi_door_lock_1_open));
        }
    }

    private static class BarrierOperatorBI implements BasicInformationApi {
        @Nullable
        @Override
        public String get(@NonNull Context context, @NonNull ActionAddress addr) {
            Property p = StreamUtils.getInstance().filterFirst(addr.getValuesList(), pp -> pp.getUid() == 1);
            if (p == null) return null;
            Resources resource = context.getResources();
            // Only the exact string CLOSED shows the closed label. Any other state, such as
            // OPENING, shows the open label.
            return resource.getString(R.string.aabi_barrier_operator_prefix,
                    "CLOSED".equals(p.getValue().getStringValue())
                            ? resource.getString(R.string.aabi_barrier_operator_1_close)
                            : resource.getString(R.string.aabi_barrier_operator_1_open));
        }
    }
    /**
     * BASIC addresses are described exactly like binary switches.
     */
    private static class BasicBI extends SwitchBinaryBI {
    }

    /**
     * Builds one line per address as optional device name, then ": ", then the info. An empty
     * device name falls back to the product description, e.g. "Garage sensor: " followed by the
     * info.
     */
    @NonNull
    public static String getAddressInfo(@NonNull Context context, @NonNull Collection<ActionAddress> addresses, boolean includeName) {
        List<String> basicList = StreamUtils.getInstance().adaptCollectionToList(addresses, addr -> {
            // The function lookup and the device lookup run even when includeName is false, so a
            // failure in either drops the address.
            try {
                EFunctionName eFunctionName = EFunctionName.getByFunctionName(addr.getFunctionName());
                Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(addr.getDeviceUid());
                String nameStr = includeName ? ((device.getName().equals("") ? device.getProductDescription() : device.getName()) + ": ") : "";
                BasicInformationApi basicInformationApi = BASIC_INFO_MAP.get(eFunctionName);
                if (basicInformationApi != null) {
                    String info = basicInformationApi.get(context, addr);
                    // A null from the formatter drops the address without attaching the name
                    // prefix.
                    return info == null ? null : nameStr + info;
                }
            } catch (Throwable t) {
                // addresses that cannot be described are skipped
            }
            return null;
        }, false, addr -> addr != null);
        // Nulls must be removed before sorting, because String::compareTo would throw on a null
        // element.
        basicList = StreamUtils.getInstance().filterList(basicList, b -> b != null);
        // The sort is lexicographic over the full lines, so with names included the output is
        // ordered by device name rather than by input order.
        Collections.sort(basicList, String::compareTo);
        return StreamUtils.getInstance().toString(basicList, "\n");
    }

    @NonNull
    public static String getAddressInfo(@NonNull Context context, @NonNull Collection<ActionAddress> addresses) {
        // Convenience overload that always prefixes the device name.
        return getAddressInfo(context, addresses, true);
    }
}
