/*
 * Static helpers around the protobuf Device, Function and Property messages of the smart-home
 * layer. They merge incremental device updates into a known device list, look up functions and
 * properties by name and uid, classify devices, and build the small single-function Device
 * messages that are posted to change a device. The merge path runs from mergeList through
 * mergeDevice and mergeFunctions to mergeProperties, and a value present in the newer message wins
 * field by field. Several lookups read the system singleton's live device snapshot and group list,
 * so their results depend on what that snapshot holds at call time. The remaining helpers cover
 * display density, viewport size, mode-name localisation and posting a device update with
 * UI-thread error handling.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.SmartHomeCategory;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Order is significant: getMainFunction walks this list front to back and takes the first
     * function a device has, so a device with both SWITCH_BINARY and BASIC gets SWITCH_BINARY. The
     * list is never changed in this class, and callers get copies from getMainFunctions.
     */
    private static final List<EFunctionName> MAIN_FUNCTIONS = new CopyOnWriteArrayList<>(Arrays.asList(
            EFunctionName.BARRIER_OPERATOR,
            EFunctionName.ROLLER_SHUTTER,
            EFunctionName.DOOR_LOCK,
            EFunctionName.SWITCH_BINARY,
            EFunctionName.THERMOSTAT_FAN_MODE,
            EFunctionName.THERMOSTAT_MODE,
            EFunctionName.THERMOSTAT_SETPOINT,
            EFunctionName.BASIC));

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private Utils() {
    }

    /**
     * Returns a fresh ArrayList on each call, so callers such as getSecondaryFunctions can remove
     * entries without touching the shared priority list.
     */
    @NonNull
    public static List<EFunctionName> getMainFunctions() {
        return new ArrayList<>(MAIN_FUNCTIONS);
    }

    /**
     * Builds a uid to lastUpdated map from a device array. Comparing two such snapshots with
     * changed tells whether any device was added, removed or updated between them.
     */
    @NonNull
    public static Map<Integer, Integer> mapDeviceArrayToLastUpdated(@NonNull RiscoProtoBuffer.DeviceArray deviceArray) {
        return StreamUtils.getInstance().collectionToMap(deviceArray.getDeviceList(), RiscoProtoBuffer.Device::getUid, RiscoProtoBuffer.Device::getLastUpdated);
    }

    /**
     * Different sizes count as a change at once. Otherwise each key of map1 must map to an equal
     * value in map2, and a key missing from map2 reads as null, which differs from any stored
     * value. Example: {1:10, 2:20} against {1:10, 3:20} returns true at key 2.
     */
    public static boolean changed(@NonNull Map<Integer, Integer> map1, @NonNull Map<Integer, Integer> map2) {
        if (map1.size() != map2.size()) {
            return true;
        }

        for (Map.Entry<Integer, Integer> entry : map1.entrySet()) {
            if (!Objects.equals(entry.getValue(), map2.get(entry.getKey()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans left to right and returns the first argument that is neither null nor empty, or
     * defaultValue when none qualifies or the varargs array itself is null. Example: best("", "",
     * "Kitchen") gives "Kitchen". The result is non-null whenever defaultValue is non-null, which
     * the merge code relies on when it passes the result to builder setters.
     */
    @NonNull
    public static String best(@NonNull String defaultValue, @Nullable String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Merges each property of the newer list with the older property of the same uid. The result
     * holds only properties from newProperties, in their order, so an older property whose uid is
     * absent from the newer list is dropped. A newer property with no older match is taken as it
     * is.
     */
    @NonNull
    public static List<RiscoProtoBuffer.Property> mergeProperties(@NonNull List<RiscoProtoBuffer.Property> listProperty, @NonNull List<RiscoProtoBuffer.Property> newProperties) {
        List<RiscoProtoBuffer.Property> mergedProperties = new ArrayList();
        for (RiscoProtoBuffer.Property property : newProperties) {
            // This is a linear search for each new property, so the merge costs old size times new
            // size. Only the first older property with that uid is used.
            RiscoProtoBuffer.Property oldProperty = StreamUtils.getInstance().filterFirst(listProperty, oProperty -> oProperty.getUid() == property.getUid());
            if (oldProperty == null) {
                mergedProperties.add(property);
            } else {
                // Field by field, a value present on the newer property wins and an absent one
                // falls back to the older property. Names and units also fall back when the newer
                // string is present but empty, through best. A repeated enum list is taken whole
                // from the newer property when it has any entries, and otherwise from the older
                // one; the two lists are never combined.
                mergedProperties.add(
                        RiscoProtoBuffer.Property.newBuilder()
                                .setUid(property.getUid())
                                .setName(property.hasName() ? best("", property.getName(), oldProperty.getName()) : oldProperty.getName())
                                .setValueFloat(property.hasValueFloat() ? property.getValueFloat() : oldProperty.getValueFloat())
                                .setValueMin(property.hasValueMin() ? property.getValueMin() : oldProperty.getValueMin())
                                .setValueMax(property.hasValueMax() ? property.getValueMax() : oldProperty.getValueMax())
                                .setValueStep(property.hasValueStep() ? property.getValueStep() : oldProperty.getValueStep())
                                .addAllValueIntEnum(property.getValueIntEnumList().isEmpty()
                                        ? oldProperty.getValueIntEnumList()
                                        : property.getValueIntEnumList())
                                .setIsEditable(property.hasIsEditable() ? property.getIsEditable() : oldProperty.getIsEditable())
                                .setUnits(property.hasUnits() ? best("", property.getUnits(), oldProperty.getUnits()) : oldProperty.getUnits())
                                .setValue(property.hasValue() ? property.getValue() : oldProperty.getValue())
                                .addAllValueStrEnum(property.getValueStrEnumList().isEmpty()
                                        ? oldProperty.getValueStrEnumList()
                                        : property.getValueStrEnumList())
                                .build());
            }
        }
        return mergedProperties;
    }

    /**
     * Matches functions by exact name string and uses the first older function with that name. As
     * with properties, the result contains only functions from the newer list, in that order. An
     * unmatched newer function is copied as it arrives.
     */
    @NonNull
    public static List<RiscoProtoBuffer.Function> mergeFunctions(@NonNull List<RiscoProtoBuffer.Function> listFunction, @NonNull List<RiscoProtoBuffer.Function> newProperties) {
        List<RiscoProtoBuffer.Function> mergedFunctions = new ArrayList();
        for (RiscoProtoBuffer.Function function : newProperties) {
            RiscoProtoBuffer.Function oldFunction = StreamUtils.getInstance().filterFirst(listFunction, f -> f.getName().equals(function.getName()));
            if (oldFunction == null) {
                mergedFunctions.add(function);
            } else {
                // The name always comes from the newer function. Its property list is merged
                // through mergeProperties, and the end point falls back to the older one when the
                // newer message does not carry it.
                mergedFunctions.add(
                        RiscoProtoBuffer.Function.newBuilder()
                                .setName(function.getName())
                                .addAllProperty(mergeProperties(oldFunction.getPropertyList(), function.getPropertyList()))
                                .setEndPoint(function.hasEndPoint()
                                        ? function.getEndPoint()
                                        : oldFunction.getEndPoint())
                                .build());
            }
        }
        return mergedFunctions;
    }

    /**
     * Combines an older and a newer record of the same device. The uid is always the newer one.
     * Each optional field takes the newer value when present and the older value otherwise, and
     * string fields also fall back past an empty newer string. For protocol, a newer value that is
     * set but empty, paired with an empty older value, writes the literal default given to best
     * instead of an empty string.
     */
    @NonNull
    public static RiscoProtoBuffer.Device mergeDevice(@NonNull RiscoProtoBuffer.Device deviceOld, @NonNull RiscoProtoBuffer.Device deviceNew) {
        RiscoProtoBuffer.Device.Builder mergedDeviceBuilder =
                RiscoProtoBuffer.Device.newBuilder()
                        .setName(deviceNew.hasName() ? best("", deviceNew.getName(), deviceOld.getName()) : deviceOld.getName())
                        .setUid(deviceNew.getUid())
                        .setType(deviceNew.hasType() ? best("", deviceNew.getType(), deviceOld.getType()) : deviceOld.getType())
                        .setVendor(deviceNew.hasVendor() ? best("", deviceNew.getVendor(), deviceOld.getVendor()) : deviceOld.getVendor())
                        .setVersion(deviceNew.hasVersion() ? best("", deviceNew.getVersion(), deviceOld.getVersion()) : deviceOld.getVersion())
                        .setProductDescription(deviceNew.hasProductDescription() ? best("", deviceNew.getProductDescription(), deviceOld.getProductDescription()) : deviceOld.getProductDescription())
                        .setSerialNumber(deviceNew.hasSerialNumber() ? best("", deviceNew.getSerialNumber(), deviceOld.getSerialNumber()) : deviceOld.getSerialNumber())
                        .setProtocol(deviceNew.hasProtocol() ? best("ZWAVE", deviceNew.getProtocol(), deviceOld.getProtocol()) : deviceOld.getProtocol())
                        .setWakeupQueueLength(deviceNew.hasWakeupQueueLength() ? deviceNew.getWakeupQueueLength() : deviceOld.getWakeupQueueLength())
                        .setCommonZone(deviceNew.hasCommonZone() ? deviceNew.getCommonZone() : deviceOld.getCommonZone())
                        .setExitOpen(deviceNew.hasExitOpen() ? deviceNew.getExitOpen() : deviceOld.getExitOpen())
                        .setInternal(deviceNew.hasInternal() ? deviceNew.getInternal() : deviceOld.getInternal())
                        .setProtocolId(deviceNew.hasProtocolId() ? deviceNew.getProtocolId() : deviceOld.getProtocolId())
                        .setBypassState(deviceNew.hasBypassState() ? deviceNew.getBypassState() : deviceOld.getBypassState())
                        .setEntryDelay(deviceNew.hasEntryDelay() ? deviceNew.getEntryDelay() : deviceOld.getEntryDelay())
                        .setExitDelay(deviceNew.hasExitDelay() ? deviceNew.getExitDelay() : deviceOld.getExitDelay())
                        .setForceArm(deviceNew.hasForceArm() ? deviceNew.getForceArm() : deviceOld.getForceArm())
                        .setInstallationStatus(deviceNew.hasInstallationStatus() ? deviceNew.getInstallationStatus() : deviceOld.getInstallationStatus())
                        .setNoMotion(deviceNew.hasNoMotion() ? deviceNew.getNoMotion() : deviceOld.getNoMotion())
                        .setSubDeviceId(deviceNew.hasSubDeviceId() ? deviceNew.getSubDeviceId() : deviceOld.getSubDeviceId())
                        .setSecurityFailed(deviceNew.hasSecurityFailed() ? deviceNew.getSecurityFailed() : deviceOld.getSecurityFailed())
                        .setLastUpdated(deviceNew.hasLastUpdated() ? deviceNew.getLastUpdated() : deviceOld.getLastUpdated())
                        .addAllFunction(mergeFunctions(deviceOld.getFunctionList(), deviceNew.getFunctionList()));
        // A device that reports no status counts as alive, so the merge keeps it without one.
        if (deviceNew.hasStatus() || deviceOld.hasStatus()) {
            mergedDeviceBuilder.setStatus(deviceNew.hasStatus() ? deviceNew.getStatus() : deviceOld.getStatus());
        }
        // Category is copied only from the newer record. If the newer message lacks it, the merged
        // device has no category even when the older one had one.
        if (deviceNew.hasCategory()) {
            mergedDeviceBuilder.setCategory(deviceNew.getCategory());
        }
        return mergedDeviceBuilder.build();
    }

    /**
     * Rebuilds the device array from newDeviceArray and resolves each entry against the older
     * array by uid. Devices that appear only in the older array are left out, and the output
     * follows the order of the newer array. Example: the older array holds uid 5 with lastUpdated
     * 100. A newer uid 5 with lastUpdated 120 is merged through mergeDevice, while one with
     * lastUpdated 100 keeps the older record unchanged.
     */
    @NonNull
    public static RiscoProtoBuffer.DeviceArray mergeList(@NonNull ICAPIHelper haApiHelper, @NonNull RiscoProtoBuffer.DeviceArray oldDeviceArray, @NonNull RiscoProtoBuffer.DeviceArray newDeviceArray) {
        RiscoProtoBuffer.DeviceArray.Builder mergedDeviceArrayBuilder = RiscoProtoBuffer.DeviceArray.newBuilder();
        // Older devices keyed by uid, looked up once for each newer device below.
        Map<Integer, RiscoProtoBuffer.Device> oldDevicesMap = new TreeMap(StreamUtils.getInstance().collectionToMap(oldDeviceArray.getDeviceList(), RiscoProtoBuffer.Device::getUid, device -> device));
        for (RiscoProtoBuffer.Device device : newDeviceArray.getDeviceList()) {
            // The fetch lambda can capture only effectively final locals, so this holder carries
            // out whether a fetch ran. That tells a device just fetched apart from one found in
            // the older array. A fresh flag for each device keeps one device's fetch from
            // affecting the next.
            AtomicBoolean retrieved = new AtomicBoolean(false);
            // The lambda serves a uid with no older entry: it asks the helper for the device's
            // full info at a path ending in the uid and parses the returned bytes. The flag is set
            // only after get returns, so a throwing request leaves it false. Any failure,
            // including a parse error, is logged and yields null.
            RiscoProtoBuffer.Device oldDevice = StreamUtils.getInstance().computeIfAbsent(oldDevicesMap, device.getUid(), uid -> {
                try {
                    RiscoProtoBuffer.Device realDevice = null;
                    byte[] data = haApiHelper.get("/device/info/" + uid);
                    retrieved.set(true);
                    if (data != null) {
                        realDevice = RiscoProtoBuffer.Device.parseFrom(data);
                    }
                    return realDevice;
                } catch (Throwable ignore) {
                    LogDebug.e(TAG, ignore.getMessage(), ignore);
                    return null;
                }
            });
            // A freshly fetched device is added exactly as fetched, without the newer, possibly
            // partial, record being merged into it.
            if (retrieved.get()) {
                if (oldDevice == null) {
                    LogDebug.e(TAG, "We couldn't recetreive the device");
                } else {
                    mergedDeviceArrayBuilder.addDevice(oldDevice);
                }
            } else {
                // No fetch completed here and no older record exists, so the device is skipped
                // after logging.
                if (oldDevice == null) {
                    LogDebug.e(TAG, "We couldn't retrieve the device");
                } else if (!oldDevice.hasLastUpdated() || !device.hasLastUpdated() || device.getLastUpdated() == oldDevice.getLastUpdated()) {
                    mergedDeviceArrayBuilder.addDevice(oldDevice);
                } else {
                    mergedDeviceArrayBuilder.addDevice(mergeDevice(oldDevice, device));
                }
            }
        }
        return mergedDeviceArrayBuilder.build();
    }

    /**
     * True when at least one of the device's functions has a name that matches any of the given
     * function names.
     */
    public static boolean hasFunction(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName... functions) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(),
                function -> EFunctionName.in(function.getName(), functions));
    }

    /**
     * Returns the first function whose name matches, or null when none does. Callers such as
     * getProperty and getMainFunction test for that null.
     */
    public static RiscoProtoBuffer.Function getFunctionByName(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName functionName) {
        return StreamUtils.getInstance().filterFirst(device.getFunctionList(), function -> EFunctionName.in(function.getName(), functionName));
    }

    /**
     * Index lookup for the update helpers, which need a position to remove and re-add a function.
     * Functions without a name are skipped, and -1 signals no match.
     */
    public static int getFunctionIndexByName(@NonNull List<RiscoProtoBuffer.Function> listFunction, @NonNull EFunctionName functionName) {
        for (int i = 0; i < listFunction.size(); i++) {
            RiscoProtoBuffer.Function function = listFunction.get(i);
            if (function.hasName()) {
                if (EFunctionName.getByFunctionName(function.getName()) == functionName) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Two-step lookup: first the function by name, then its first property with the uid. Returns
     * null when either one is missing.
     */
    @Nullable
    public static RiscoProtoBuffer.Property getProperty(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName functionName, int propertyUid) {
        final RiscoProtoBuffer.Function function = getFunctionByName(device, functionName);
        if (function == null) {
            return null;
        } else {
            return StreamUtils.getInstance().filterFirst(function.getPropertyList(), property -> property.getUid() == propertyUid);
        }
    }

    /**
     * Returns the first property in the collection with the uid, or null when none has it.
     */
    @Nullable
    public static RiscoProtoBuffer.Property getProperty(@NonNull Collection<RiscoProtoBuffer.Property> listProperty, int propertyUid) {
        return StreamUtils.getInstance().filterFirst(listProperty, property -> property.getUid() == propertyUid);
    }

    @Nullable
    public static RiscoProtoBuffer.Property getProperty(@NonNull RiscoProtoBuffer.Function function, int propertyUid) {
        return getProperty(function.getPropertyList(), propertyUid);
    }

    /**
     * Returns the position of the first property with the uid, skipping properties whose uid is
     * unset, or -1. The update helpers use it to remove the old entry.
     */
    public static int getPropertyIndexById(@NonNull List<RiscoProtoBuffer.Property> listProperty, int propertyUid) {
        for (int i = 0; i < listProperty.size(); i++) {
            RiscoProtoBuffer.Property property = listProperty.get(i);
            if (property.hasUid()) {
                if (property.getUid() == propertyUid) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the int value of the first property with the uid. defaultValue is returned only when
     * no such property exists; a property whose value carries no int reads as the protobuf default
     * 0.
     */
    public static int getPropertyValueAsInt(@NonNull Collection<RiscoProtoBuffer.Property> listProperty, int propertyUid, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(listProperty, propertyUid);
        if (property != null) {
            return property.getValue().getIntValue();
        }
        return defaultValue;
    }

    /**
     * Same rule as the collection overload, but the property is searched only inside the named
     * function of the device.
     */
    public static int getPropertyValueAsInt(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName functionName, int propertyId, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, functionName, propertyId);
        if (property != null) {
            return property.getValue().getIntValue();
        }
        return defaultValue;
    }

    /**
     * Float counterpart. It returns defaultValue when the function or property is missing, and
     * otherwise the stored float, which reads as 0 when the value holds another type.
     */
    public static float getPropertyValueAsFloat(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName functionName, int propertyId, float defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, functionName, propertyId);
        if (property != null) {
            return property.getValue().getFloatValue();
        }
        return defaultValue;
    }

    /**
     * Finds the first property of the function with the uid and maps it to its float, or returns
     * defaultValue when none matches.
     */
    public static float getPropertyValueAsFloat(@NonNull RiscoProtoBuffer.Function function, int propertyId, float defaultValue) {
        return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(),
                property -> property.getUid() == propertyId,
                property -> property.getValue().getFloatValue(), true, defaultValue);
    }

    /**
     * String counterpart of getPropertyValueAsInt. A matching property without a string value
     * yields the empty protobuf default rather than defaultValue; getCurrentMode then fails to
     * convert that string and returns null.
     */
    @Nullable
    public static String getPropertyValueAsString(@NonNull Collection<RiscoProtoBuffer.Property> listProperty, int propertyUid, @Nullable String defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(listProperty, propertyUid);
        if (property != null) {
            return property.getValue().getStringValue();
        }
        return defaultValue;
    }

    /**
     * Device and function-name form of the string lookup. It returns defaultValue when the
     * function or the property is missing.
     */
    @Nullable
    public static String getPropertyValueAsString(@NonNull RiscoProtoBuffer.Device device, @NonNull EFunctionName functionName, int propertyId, @Nullable String defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, functionName, propertyId);
        if (property != null) {
            return property.getValue().getStringValue();
        }
        return defaultValue;
    }


    /**
     * Function form of the string lookup. It resolves the first property with the uid to its
     * string, or returns defaultValue when none matches.
     */
    @Nullable
    public static String getPropertyValueAsString(@NonNull RiscoProtoBuffer.Function function, int propertyId, @Nullable String defaultValue) {
        return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(),
                property -> property.getUid() == propertyId,
                property -> property.getValue().getStringValue(), false, defaultValue);
    }

    /**
     * Reads battery property 0x01. If that fails and the device is a sub-device (it has a protocol
     * id and a non-zero sub-device id), the lookup moves to the root device that shares its
     * protocol id. Example: protocol id 7, sub-device id 2, no battery function; the live device
     * with protocol id 7 and a sub-device id of 0 or unset supplies the level.
     */
    public static int getBatteryLevel(@NonNull RiscoProtoBuffer.Device device, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.BATTERY, 0x01);
        if (property == null) {
            if (device.hasProtocolId() && device.hasSubDeviceId() && device.getSubDeviceId() != 0) {
                RiscoProtoBuffer.Device rootDevice = getRootDevice(device.getProtocolId());
                if (rootDevice != null) {
                    property = getProperty(rootDevice, EFunctionName.BATTERY, 0x01);
                }
            }

        }
        return property != null ? property.getValue().getIntValue() : defaultValue;
    }

    /**
     * Looks first for property 0x0100 under SENSOR_MULTILEVEL and labels it Celsius; failing that,
     * it reads property 0x0101 and labels it Fahrenheit. The returned Temperature has no mode, and
     * null means neither property exists.
     */
    @Nullable
    public static Temperature getSensorMultilevelTemperature(@NonNull RiscoProtoBuffer.Device device) {
        ETemperatureUnit unit = ETemperatureUnit.CELCIUS;
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.SENSOR_MULTILEVEL, 0x0100);
        if (property == null) {
            unit = ETemperatureUnit.FAHRENHEIT;
            property = getProperty(device, EFunctionName.SENSOR_MULTILEVEL, 0x0101);
        }
        return property != null ? new Temperature(null, property.getValue().getFloatValue(), unit) : null;
    }

    /**
     * Builds a command message that holds only the uid and one function, named by the given
     * setter, with property uid 1 carrying an int. This file always pairs type code 2 with an int
     * value, type 3 with a float and type 5 with a string.
     */
    @NonNull
    private static RiscoProtoBuffer.Device createMultilevelProgressCall(int uid, @NonNull String functionSetter, int value) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(functionSetter)
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2)
                                        .setIntValue(value)
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Level command for a multilevel switch, sent under that function's setter name.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createSwitchMultilevelCall(int uid, int value) {
        return createMultilevelProgressCall(uid, EFunctionName.SWITCH_MULTILEVEL.getSetter(), value);
    }

    /**
     * Position command for a roller shutter. It is built exactly like the multilevel switch call,
     * but under the roller shutter setter.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createRollerShutterCall(int uid, int value) {
        return createMultilevelProgressCall(uid, EFunctionName.ROLLER_SHUTTER.getSetter(), value);
    }

    /**
     * Same single-property int message as createMultilevelProgressCall, written out under the
     * binary switch setter. The value is passed through unchanged.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createSwitchBinaryCall(int uid, int value) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.SWITCH_BINARY.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2)
                                        .setIntValue(value)
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Int command under the BASIC setter, shaped like the binary switch call.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createBasicCall(int uid, int value) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.BASIC.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2)
                                        .setIntValue(value)
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Door lock command that carries a string state. The locked flag chooses between the two
     * literal states below.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createDoorLockCall(int uid, boolean locked) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.DOOR_LOCK.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(locked ? "DOOR_SECURED" : "DOOR_UNSECURED")
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Barrier command that carries "CLOSED" when close is true and "OPEN" otherwise.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createBarrierOperatorCall(int uid, boolean close) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.BARRIER_OPERATOR.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(close ? "CLOSED" : "OPEN")
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Sends the mode's enum constant name as the string value. Renaming an EMode constant
     * therefore changes what is sent and what getCurrentMode can parse back.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createThermostatModeCall(int uid, @NonNull EMode mode) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_MODE.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(mode.name())
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Fan mode command built like the thermostat mode call. The EFanMode constant name is the
     * value sent.
     */
    @NonNull
    public static RiscoProtoBuffer.Device createThermostatFanModeCall(int uid, @NonNull EFanMode mode) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_FAN_MODE.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(mode.name())
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Builds three properties. COOL uses uid 0x02 for the temperature, "COOLING" under uid 23 and
     * uid 33 for the unit. Every other mode, not only HEAT, uses 0x01, "HEATING" and uid 50.
     * Example: HEAT, 21.5, CELCIUS gives {1: 21.5, 23: "HEATING", 50: "CELCIUS"}. Any unit other
     * than CELCIUS is written as "FAHRENHEIT".
     */
    @NonNull
    public static RiscoProtoBuffer.Device createThermostatSetPointCall(int uid, @NonNull EMode mode, float temperature, @NonNull ETemperatureUnit unit) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_SETPOINT.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(mode == EMode.COOL ? 0x02 : 0x01)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(3)
                                        .setFloatValue(temperature)
                                        .build())
                                .build())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(23)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(mode == EMode.COOL ? "COOLING" : "HEATING")
                                        .build())
                                .build())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(mode == EMode.COOL ? 33 : 50)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5)
                                        .setStringValue(unit == ETemperatureUnit.CELCIUS ? "CELCIUS" : "FAHRENHEIT")
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Returns the first entry of MAIN_FUNCTIONS that the device carries, so list order decides
     * ties. BASIC is returned both when BASIC is found and when nothing is found, so the result
     * does not prove the device has BASIC.
     */
    @NonNull
    public static EFunctionName getMainFunction(@NonNull RiscoProtoBuffer.Device device) {
        for (EFunctionName mainFunction : MAIN_FUNCTIONS) {
            if (null != getFunctionByName(device, mainFunction)) {
                return mainFunction;
            }
        }
        return EFunctionName.BASIC;
    }

    /**
     * Lists the device's functions that belong to the main-function set but are not its main
     * function. A null device, or one without functions, gives an empty list.
     */
    public static List<EFunctionName> getSecondaryFunctions(RiscoProtoBuffer.Device device) {
        List<EFunctionName> functionNames = new ArrayList<EFunctionName>();
        if (device == null) {
            return functionNames;
        }
        List<RiscoProtoBuffer.Function> functionList = device.getFunctionList();
        if (functionList == null || functionList.size() == 0) {
            return functionNames;
        }

        EFunctionName mainFunction = Utils.getMainFunction(device);
        List<EFunctionName> secondaryFunctions = new ArrayList<>(Utils.getMainFunctions());
        // The candidates are the main functions minus the one chosen as main.
        secondaryFunctions.remove(mainFunction);

        // If the main function's getter name matches one of the thermostat trio, all three are
        // dropped, so a thermostat does not report its own fan mode or setpoint as secondary.
        // Example: a device with THERMOSTAT_MODE, THERMOSTAT_SETPOINT and BASIC gets main
        // THERMOSTAT_MODE and secondaries [BASIC].
        EFunctionName[] thermostatFunctions = new EFunctionName[]{EFunctionName.THERMOSTAT_FAN_MODE, EFunctionName.THERMOSTAT_MODE, EFunctionName.THERMOSTAT_SETPOINT};
        boolean inThermostat = EFunctionName.in(mainFunction.getGetter(), thermostatFunctions);
        if (inThermostat) {
            secondaryFunctions.removeAll(Arrays.asList(thermostatFunctions));
        }

        // Walks the device's own functions in order, so the result follows the device's list; a
        // function present twice would be added twice.
        for (int i = 0, functionListSize = functionList.size(); i < functionListSize; i++) {
            RiscoProtoBuffer.Function function = functionList.get(i);
            final EFunctionName functionName = EFunctionName.getByFunctionName(function.getName());
            boolean contained = EFunctionName.in(function.getName(), secondaryFunctions.toArray(new EFunctionName[0]));
            if (contained) {
                functionNames.add(functionName);
            }

        }
        return functionNames;
    }

    /**
     * Finds the parent of a sub-device in the live device snapshot: the first device with the same
     * protocol id whose sub-device id is unset or 0. Returns null when the snapshot has no value
     * yet or nothing matches.
     */
    public static RiscoProtoBuffer.Device getRootDevice(int realDeviceId) {
        RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        if (deviceArray != null) {
            for (RiscoProtoBuffer.Device currentDevice : deviceArray.getDeviceList()) {
                if (currentDevice.hasProtocolId() && currentDevice.getProtocolId() == realDeviceId && (!currentDevice.hasSubDeviceId() || currentDevice.getSubDeviceId() == 0))
                    return currentDevice;
            }
        }
        return null;
    }

    /**
     * When the given device is a sub-device and its root is found, the decision is made from the
     * root. A WAKE_UP property 0x01 equal to 0 settles it as true. An absent property reads as -1
     * and falls through to the next test. Otherwise the result is true when any main-set function
     * of the device has no editable property.
     */
    public static boolean isPortableSlave(@NonNull RiscoProtoBuffer.Device device) {
        List<EFunctionName> mainFunctions = getMainFunctions();
        if (device.hasProtocolId() && device.hasSubDeviceId() && device.getSubDeviceId() != 0) {
            RiscoProtoBuffer.Device rootDevice = getRootDevice(device.getProtocolId());
            if (rootDevice != null) {
                device = rootDevice;
            }
        }
        int batteryWakeUp = getPropertyValueAsInt(device, EFunctionName.WAKE_UP, 0x01, -1);
        if (batteryWakeUp == 0) {
            return true;
        }


        // Keeps functions whose names map to a main function. A name that fails to map throws and
        // is excluded by the catch.
        List<RiscoProtoBuffer.Function> functionList = StreamUtils.getInstance().filterList(device.getFunctionList(), function -> {
            try {
                return mainFunctions.contains(EFunctionName.getByFunctionName(function.getName()));
            } catch (Throwable ignore) {
                return false;
            }
        });
        // A function counts when none of its properties is editable, so one read-only main
        // function is enough to return true.
        return StreamUtils.getInstance().anyMatch(functionList, function -> StreamUtils.getInstance().noneMatch(function.getPropertyList(), RiscoProtoBuffer.Property::getIsEditable));
    }

    /**
     * True when any named function resolves to a member of the CLIMATE_CONTROL set. A name that
     * fails to resolve counts as no match instead of failing the whole check.
     */
    public static boolean isClimateControl(@NonNull RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), function -> {
            try {
                return function.hasName()
                        && EFunctionName.CLIMATE_CONTROL.contains(EFunctionName.getByFunctionName(function.getName()));
            } catch (Throwable ignore) {
                return false;
            }
        });
    }

    /**
     * Same rule as isClimateControl, applied to the SHUTTERS set.
     */
    public static boolean isShutter(@NonNull RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), function -> {
            try {
                return function.hasName()
                        && EFunctionName.SHUTTERS.contains(EFunctionName.getByFunctionName(function.getName()));
            } catch (Throwable ignore) {
                return false;
            }
        });
    }

    /**
     * Same rule as isClimateControl, applied to the LOCKS set.
     */
    public static boolean isLock(@NonNull RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), function -> {
            try {
                return function.hasName()
                        && EFunctionName.LOCKS.contains(EFunctionName.getByFunctionName(function.getName()));
            } catch (Throwable ignore) {
                return false;
            }
        });
    }

    /**
     * Same rule as isClimateControl, applied to the LIGHTS set.
     */
    public static boolean isLight(@NonNull RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), function -> {
            try {
                return function.hasName()
                        && EFunctionName.LIGHTS.contains(EFunctionName.getByFunctionName(function.getName()));
            } catch (Throwable ignore) {
                return false;
            }
        });
    }

    /**
     * Turns an identifier into title case. Underscores become spaces, empty pieces from repeated
     * separators are dropped, and each word gets an upper-case first letter and a lower-case rest.
     * The words are then passed to toString with a single-space separator. Example:
     * "THERMOSTAT__FAN_MODE" yields the words Thermostat, Fan and Mode.
     */
    @NonNull
    public static String capitalize(@NonNull String value) {
        return StreamUtils.getInstance().toString(
                StreamUtils.getInstance().adaptCollectionToList(
                        StreamUtils.getInstance().filterList(
                                Arrays.asList(
                                        value.replace('_', ' ').split(" ")
                                ),
                                s -> !s.isEmpty()
                        ),
                        s -> s.length() == 1
                                ? s.toUpperCase()
                                : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()
                ),
                " "
        );
    }

    /**
     * Maps each function name to its enum and keeps only non-null results, so names that
     * getByFunctionName resolves to null are left out.
     */
    @NonNull
    public static Collection<EFunctionName> getFunctions(@NonNull RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().adaptCollectionToList(
                device.getFunctionList(),
                function -> EFunctionName.getByFunctionName(function.getName()),
                false,
                f -> f != null
        );
    }

    /**
     * True when any element of firstFunctions also appears in functionsToFind.
     */
    public static boolean contains(@NonNull Collection<EFunctionName> firstFunctions, @NonNull Collection<EFunctionName> functionsToFind) {
        return StreamUtils.getInstance().anyMatch(
                firstFunctions,
                functionsToFind::contains
        );
    }

    /**
     * Returns the first element of firstFunctions, in its iteration order, that is in
     * functionsToFind, or null.
     */
    @Nullable
    public static EFunctionName getfirst(@NonNull Collection<EFunctionName> firstFunctions, @NonNull Collection<EFunctionName> functionsToFind) {
        return StreamUtils.getInstance().filterFirst(firstFunctions, functionsToFind::contains);
    }

    /**
     * Reads the string enum list of THERMOSTAT_MODE property 0x01. Null means the property is
     * missing, while an empty list means no entry matched an EMode constant. Entries that fail
     * valueOf, which is case-sensitive, are logged and dropped.
     */
    @Nullable
    public static List<EMode> getThermostatModes(@NonNull RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.THERMOSTAT_MODE, 0x01);
        if (property == null) {
            return null;
        } else {
            return StreamUtils.getInstance().adaptCollectionToList(
                    property.getValueStrEnumList(),
                    s -> {
                        try {
                            return EMode.valueOf(s);
                        } catch (Throwable ignore) {
                            LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", s, ignore.getMessage()), ignore);
                            return null;
                        }
                    },
                    false,
                    m -> m != null
            );
        }
    }

    /**
     * Fan-mode counterpart of getThermostatModes, with the same null and drop rules.
     */
    @Nullable
    public static List<EFanMode> getThermostatFanModes(@NonNull RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.THERMOSTAT_FAN_MODE, 0x01);
        if (property == null) {
            return null;
        } else {
            return StreamUtils.getInstance().adaptCollectionToList(
                    property.getValueStrEnumList(),
                    s -> {
                        try {
                            return EFanMode.valueOf(s);
                        } catch (Throwable ignore) {
                            LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", s, ignore.getMessage()), ignore);
                            return null;
                        }
                    },
                    false,
                    f -> f != null
            );
        }
    }

    /**
     * Returns null when the device has no setpoint function; otherwise the unit for the given mode
     * is read through the FunctionSetPoint wrapper.
     */
    @Nullable
    public static ETemperatureUnit getThermostatSetpointCurrentTemperatureUnit(@NonNull RiscoProtoBuffer.Device device, EMode mode) {
        RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        if (function == null) {
            return null;
        }
        return new FunctionSetPoint(function).getCurrentTemperatureUnit(mode);
    }

    /**
     * The minimum comes from property 0x16 for HEAT and 0x1F for any other mode. The unit comes
     * from getThermostatSetpointCurrentTemperatureUnit, which is evaluated twice, and is Celsius
     * when that returns null. defaultTemperature is returned when the function or the property is
     * missing.
     */
    @Nullable
    public static Temperature getThermostatSetpointMinimumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @Nullable Temperature defaultTemperature) {
        final RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        if (function != null) {
            final Float degrees = StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), property -> property.getUid() == (mode == EMode.HEAT ? 0x16 : 0x1F), property -> property.getValue().getFloatValue(), true, null);
            return degrees == null
                    ? defaultTemperature
                    : new Temperature(mode, degrees, getThermostatSetpointCurrentTemperatureUnit(device, mode) == null ? ETemperatureUnit.CELCIUS : getThermostatSetpointCurrentTemperatureUnit(device, mode));
        } else {
            return defaultTemperature;
        }
    }

    /**
     * Reads property 0x17, the same uid the setpoint update helpers write, and converts each entry
     * through EMode.bySetpointName. Entries that throw or map to null are dropped, and null means
     * the property is missing.
     */
    @Nullable
    public static List<EMode> getThermostatSetpointModes(@NonNull RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.THERMOSTAT_SETPOINT, 0x17);
        if (property == null) {
            return null;
        } else {
            return StreamUtils.getInstance().adaptCollectionToList(
                    property.getValueStrEnumList(),
                    s -> {
                        try {
                            return EMode.bySetpointName(s);
                        } catch (Throwable ignore) {
                            LogDebug.e(TAG, String.format("Error converting setpoint mode [%s] to EMode: %s", s, ignore.getMessage()), ignore);
                            return null;
                        }
                    },
                    false,
                    m -> m != null
            );
        }
    }

    /**
     * The maximum comes from property 0x15 for HEAT and 0x20 for other modes, with the same unit
     * and default rules as the minimum.
     */
    @Nullable
    public static Temperature getThermostatSetpointMaximumTemperature(@NonNull RiscoProtoBuffer.Device device, @NonNull EMode mode, @Nullable Temperature defaultTemperature) {
        final RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        if (function != null) {
            final Float degrees = StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), property -> property.getUid() == (mode == EMode.HEAT ? 0x15 : 0x20), property -> property.getValue().getFloatValue(), false, null);
            return degrees == null
                    ? defaultTemperature
                    : new Temperature(mode, degrees, getThermostatSetpointCurrentTemperatureUnit(device, mode) == null ? ETemperatureUnit.CELCIUS : getThermostatSetpointCurrentTemperatureUnit(device, mode));
        } else {
            return defaultTemperature;
        }
    }

    /**
     * Reads the current mode from THERMOSTAT_MODE property 0x01. Returns null when the property is
     * missing or its string is not an EMode constant name; the failed conversion is logged.
     */
    public static EMode getCurrentMode(@NonNull RiscoProtoBuffer.Device device) {
        String stringValue = getPropertyValueAsString(device, EFunctionName.THERMOSTAT_MODE, 0x01, null);
        if (stringValue != null) {
            try {
                return EMode.valueOf(stringValue);
            } catch (Throwable ignore) {
                LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", stringValue, ignore.getMessage()), ignore);
            }
        }
        return null;
    }

    /**
     * Reads uid 0x01 from the action's value list without checking a function name.
     * getCurrentFanMode reads the same uid, so which enum the string is parsed as depends on which
     * method the caller picks.
     */
    public static EMode getCurrentMode(@NonNull RiscoProtoBuffer.ActionAddress actionAddress) {
        String stringValue = getPropertyValueAsString(actionAddress.getValuesList(), 0x01, null);
        if (stringValue != null) {
            try {
                return EMode.valueOf(stringValue);
            } catch (Throwable ignore) {
                LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", stringValue, ignore.getMessage()), ignore);
            }
        }
        return null;
    }

    /**
     * Fan-mode reading of an action's value 0x01. Returns null when the value is missing or is not
     * an EFanMode name.
     */
    @Nullable
    public static EFanMode getCurrentFanMode(@NonNull RiscoProtoBuffer.ActionAddress actionAddress) {
        String stringValue = getPropertyValueAsString(actionAddress.getValuesList(), 0x01, null);
        if (stringValue != null) {
            try {
                return EFanMode.valueOf(stringValue);
            } catch (Throwable ignore) {
                LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", stringValue, ignore.getMessage()), ignore);
            }
        }
        return null;
    }

    /**
     * Fan mode of a device from THERMOSTAT_FAN_MODE property 0x01, parsed and logged like
     * getCurrentMode.
     */
    @Nullable
    public static EFanMode getCurrentFanMode(@NonNull RiscoProtoBuffer.Device device) {
        String stringValue = getPropertyValueAsString(device, EFunctionName.THERMOSTAT_FAN_MODE, 0x01, null);
        if (stringValue != null) {
            try {
                return EFanMode.valueOf(stringValue);
            } catch (Throwable ignore) {
                LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", stringValue, ignore.getMessage()), ignore);
            }
        }
        return null;
    }

    /**
     * Groups the requested live devices by the groups that list them. Groups are sorted by
     * lower-cased name first, which also fixes which group catches unlisted devices. Only devices
     * that are in the live snapshot and requested by uid are kept. A device listed by several
     * groups appears under each, and groups holding none of the kept devices get no entry. A
     * missing snapshot is treated as an empty array.
     */
    @NonNull
    public static Map<RiscoProtoBuffer.Group, List<RiscoProtoBuffer.Device>> groupCurrentDevices(@Nullable Collection<Integer> devices) {
        List<RiscoProtoBuffer.Group> groupsList = new ArrayList<>(RGSystem.getInstance().getHaManager().getGroups());
        Collections.sort(groupsList, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
        RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        if (deviceArray == null) {
            deviceArray = RiscoProtoBuffer.DeviceArray.getDefaultInstance();
        }
        Map<Integer, RiscoProtoBuffer.Device> mapDevices = new HashMap<>();
        for (RiscoProtoBuffer.Device device : deviceArray.getDeviceList()) {
            if (device.hasUid()) {
                if (devices.contains(device.getUid())) {
                    mapDevices.put(device.getUid(), device);
                }
            }
        }
        Map<RiscoProtoBuffer.Group, List<RiscoProtoBuffer.Device>> groupListMap = new HashMap<>();
        // The first group in sorted order receives devices that belong to no group
        RiscoProtoBuffer.Group unmanagedGroup = groupsList.get(0);
        Set<Integer> foundDevices = new HashSet<>();
        for (RiscoProtoBuffer.Group group : groupsList) {
            for (Integer deviceUid : group.getDeviceList()) {
                if (mapDevices.containsKey(deviceUid)) {
                    foundDevices.add(deviceUid);
                    // Lists are created lazily, so the map only gets keys for groups that received
                    // a device.
                    List<RiscoProtoBuffer.Device> devicesForGroupFromList = groupListMap.get(group);
                    if (devicesForGroupFromList == null) {
                        groupListMap.put(group, devicesForGroupFromList = new ArrayList<>());
                    }
                    devicesForGroupFromList.add(mapDevices.get(deviceUid));
                }
            }
        }
        // Live uids asked for but listed in no group. They are appended to the first group's list after
        // its own devices.
        Set<Integer> remaining = new HashSet<>(devices);
        // Example: requested {1, 2, 3}, live {1, 2}, grouped {1} leaves remaining {2}. Uid 3 is
        // not live, so retainAll drops it.
        remaining.removeAll(foundDevices);
        remaining.retainAll(mapDevices.keySet());
        if (!remaining.isEmpty()) {
            List<RiscoProtoBuffer.Device> devicesFromList = groupListMap.computeIfAbsent(unmanagedGroup, group -> new ArrayList<>());
            // This iterates over a HashSet, so the extra devices are appended in no particular
            // order.
            for (Integer deviceUid : remaining) {
                devicesFromList.add(mapDevices.get(deviceUid));
            }
        }
        return groupListMap;
    }

    /**
     * Replaces the string value of one property in place on the builder. Nothing happens when the
     * function or the property is not found, so this never creates either one. The rest of the
     * property and its value message are copied, and only the type code 5 and the string are
     * overwritten.
     */
    public static void updateStringProperty(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder,
                                            @NonNull EFunctionName functionName, int propertyUid,
                                            @NonNull String newValue) {
        int functionIndex = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionIndex != -1) {
            RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionIndex));
            int propertyIndex = getPropertyIndexById(functionBuilder.getPropertyList(), propertyUid);
            if (propertyIndex != -1) {
                RiscoProtoBuffer.Property property = functionBuilder.getPropertyList().get(propertyIndex);
                functionBuilder.removeProperty(propertyIndex);
                RiscoProtoBuffer.PropertyValue propertyValue = property.getValue();
                // The function is removed and the rebuilt one appended, so the edited function
                // moves to the end of the device's function list and the edited property moves to
                // the end of its function's property list. Code that addresses these by index must
                // look them up again afterwards.
                deviceBuilder.removeFunction(functionIndex).addFunction(
                        functionBuilder.addProperty(
                                RiscoProtoBuffer.Property.newBuilder(property).setValue(
                                        RiscoProtoBuffer.PropertyValue.newBuilder(propertyValue)
                                                .setType(5)
                                                .setStringValue(newValue)
                                                .build()
                                ).build()
                        )
                );
            }
        }
    }

    /**
     * Float variant of updateStringProperty. It writes type code 3, and the same reordering of
     * function and property applies.
     */
    public static void updateFloatProperty(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder, @NonNull EFunctionName functionName, int propertyUid, float newValue) {
        int functionIndex = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionIndex != -1) {
            RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionIndex));
            int propertyIndex = getPropertyIndexById(functionBuilder.getPropertyList(), propertyUid);
            if (propertyIndex != -1) {
                RiscoProtoBuffer.Property property = functionBuilder.getPropertyList().get(propertyIndex);
                functionBuilder.removeProperty(propertyIndex);
                RiscoProtoBuffer.PropertyValue propertyValue = property.getValue();
                deviceBuilder.removeFunction(functionIndex).addFunction(
                        functionBuilder.addProperty(
                                RiscoProtoBuffer.Property.newBuilder(property).setValue(
                                        RiscoProtoBuffer.PropertyValue.newBuilder(propertyValue)
                                                .setType(3)
                                                .setFloatValue(newValue)
                                                .build()
                                ).build()
                        )
                );
            }
        }
    }

    /**
     * Int variant of updateStringProperty. It writes type code 2, with the same not-found and
     * reordering behaviour.
     */
    public static void updateIntProperty(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder, @NonNull EFunctionName functionName, int propertyUid, int newValue) {
        int functionIndex = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionIndex != -1) {
            RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionIndex));
            int propertyIndex = getPropertyIndexById(functionBuilder.getPropertyList(), propertyUid);
            if (propertyIndex != -1) {
                RiscoProtoBuffer.Property property = functionBuilder.getPropertyList().get(propertyIndex);
                functionBuilder.removeProperty(propertyIndex);
                RiscoProtoBuffer.PropertyValue propertyValue = property.getValue();
                deviceBuilder.removeFunction(functionIndex).addFunction(
                        functionBuilder.addProperty(
                                RiscoProtoBuffer.Property.newBuilder(property).setValue(
                                        RiscoProtoBuffer.PropertyValue.newBuilder(propertyValue)
                                                .setType(2)
                                                .setIntValue(newValue)
                                                .build()
                                ).build()
                        )
                );
            }
        }
    }

    /**
     * Writes the mode's constant name into THERMOSTAT_MODE property 0x01, which is what
     * getCurrentMode parses.
     */
    public static void updateThermostatMode(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder, @NonNull EMode mode) {
        updateStringProperty(deviceBuilder, EFunctionName.THERMOSTAT_MODE, 0x01, mode.name());
    }

    /**
     * A mode without a setpoint name is rejected with IllegalArgumentException before the builder
     * is touched.
     */
    public static void updateThermostatSetpointMode(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder, @NonNull EMode mode) {
        String setpointName = mode.getSetpointName();
        if (setpointName == null) {
            throw new IllegalArgumentException("Only mode with setpoint equivalent allowed");
        }
        updateStringProperty(deviceBuilder, EFunctionName.THERMOSTAT_SETPOINT, 0x17, setpointName);
    }

    /**
     * Writes the setpoint mode to 0x17, then the temperature to 0x02 for COOL or 0x01 for any
     * other mode; these are the same uids createThermostatSetPointCall uses. A mode without a
     * setpoint name throws before any change.
     */
    public static void updateThermostatSetpoint(@NonNull RiscoProtoBuffer.Device.Builder deviceBuilder, @NonNull Temperature temperature) {
        String setpointName = temperature.getMode().getSetpointName();
        if (setpointName == null) {
            throw new IllegalArgumentException("Only mode with setpoint equivalent allowed");
        }
        updateStringProperty(deviceBuilder, EFunctionName.THERMOSTAT_SETPOINT, 0x17, setpointName);
        if (temperature.getMode() == EMode.COOL) {
            updateFloatProperty(deviceBuilder, EFunctionName.THERMOSTAT_SETPOINT, 0x02, temperature.getTemperature());
        } else {
            updateFloatProperty(deviceBuilder, EFunctionName.THERMOSTAT_SETPOINT, 0x01, temperature.getTemperature());
        }
    }

    /**
     * Status 0x01 means alive. Any other present status, such as 0, means not alive, and an absent
     * status counts as alive.
     */
    public static boolean isDeviceAlive(@NonNull RiscoProtoBuffer.Device device) {
        return !device.hasStatus() || device.getStatus() == 0x01;
    }

    /**
     * Maps a category name to a string resource id. A name that is not a SmartHomeCategory
     * constant throws in valueOf, is logged, and yields the generic other-group string; a constant
     * with no case below yields the same string.
     */
    public static int getDeviceTypeName(@NonNull String shortName) {
        int group_key_name = R.string.shv2_group_other;
        try {
            SmartHomeCategory type = SmartHomeCategory.valueOf(shortName);
            switch (type) {
                case LIGHT:
                    group_key_name = R.string.lights;
                    break;
                case BLINDS:
                    group_key_name = R.string.blinds;
                    break;
                case PLUG:
                    group_key_name = R.string.shv2_group_plugs;
                    break;
                case SENSOR:
                    group_key_name = R.string.shv2_group_sensors;
                    break;
                case DOOR:
                    group_key_name = R.string.doors;
                    break;
                case CLIMATE:
                    group_key_name = R.string.climate;
                    break;
                case WATER_HEATER:
                    group_key_name = R.string.water_heater;
                    break;
                case CONTROLS:
                    group_key_name = R.string.controls;
                    break;
            }
        } catch (Throwable ignore) {
            LogDebug.e(TAG, ignore.getMessage(), ignore);
        }
        return group_key_name;
    }


    /**
     * Buckets the screen density into resource density names. Each in-between platform constant
     * listed falls into the bucket of the case group it sits in, and TV density goes to HDPI. Any
     * value the switch does not name returns XHDPI.
     */
    @NonNull
    public static Density getDeviceDensityString(@NonNull Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return Density.LDPI; //LDPI
            case DisplayMetrics.DENSITY_MEDIUM:
                return Density.MDPI; //MDPI
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                return Density.HDPI;
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                return Density.XHDPI; //XHDPI
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_440:
            case DisplayMetrics.DENSITY_XXHIGH:
                return Density.XXHDPI; //XXHDPI
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return Density.XXXHDPI; //XXXHDPI
            default:
                return Density.XHDPI;
        }
    }


    /**
     * Screen size in density-independent pixels: each side is divided by the density factor and
     * rounded. Example: 1080 by 2340 pixels at density 3.0 gives 360 by 780.
     */
    @NonNull
    public static Point getViewPort(@NonNull Context context) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        return new Point(Math.round(display.widthPixels / display.density), Math.round(display.heightPixels / display.density));
    }

    /**
     * Posts a device update through the system's HA manager. On success, successEvent runs if one
     * is given. Errors are handled on the current activity's UI thread, by errorEvent when it is
     * supplied and by an error dialog otherwise, and then anyEvent runs.
     */
    public static void makeSynchronousPostRequestUpdateDevice(@NonNull RiscoProtoBuffer.Device device, @Nullable Runnable successEvent, @Nullable HAManager.OnPostRequestEvents.OnErrorEvent errorEvent, @NonNull Activity activity, @Nullable Runnable anyEvent) {
        // The application's current activity receives the request and the error handling, while
        // the passed activity is used only for default handling.
        Activity rActivity = ((RiscoApplication) activity.getApplication()).getCurrentActivity();
        RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevice(
                rActivity,
                device,
                new HAManager.OnPostRequestEvents.Builder()
                        .defaultHandling(activity)
                        .successEvent(() -> {
                            if (successEvent != null) {
                                successEvent.run();
                            }
                        }, true)
                        .errorEvent((code, message, title) -> {
                            // Posting to the UI thread lets the dialog and callbacks touch views
                            // no matter which thread reports the error.
                            rActivity.runOnUiThread(() -> {
                                if (errorEvent != null) {
                                    errorEvent.onError(code, message, title);
                                } else {
                                    DialogManager.getInstance().showErrorDialog(rActivity, title, message);
                                }
                                if (anyEvent != null) {
                                    anyEvent.run();
                                }
                            });
                        }, true, true)
                        .build()
        );
    }

    /**
     * Passing a null error handler makes failures show the default error dialog.
     */
    public static void makeSynchronousPostRequestUpdateDevice(@NonNull RiscoProtoBuffer.Device device, @Nullable Runnable successEvent, @NonNull Activity activity, @Nullable Runnable anyEvent) {
        makeSynchronousPostRequestUpdateDevice(
                device,
                successEvent,
                null,
                activity,
                anyEvent
        );
    }

    /**
     * Turns a mode or fan name into display text. Matching is case-insensitive and accepts both
     * underscore and space forms. Compound AUTO_ fan names join the auto label and the fan label
     * with a space. Names without a resource, and unknown names, come back unchanged in their
     * original spelling. Example: "auto high" gives the auto label, a space and the high label.
     */
    public static String translate(Context context, String target) {
        String status;
        // Every check uses whole-string equality, so a compound such as AUTO_LOW is never caught
        // by the plain AUTO branch and branch order does not change the result.
        if (target.equalsIgnoreCase("AUTO_LOW") || target.equalsIgnoreCase("AUTO LOW")) {
            status = context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_low);
        } else if (target.equalsIgnoreCase("LOW")) {
            status = context.getString(R.string.ac_fan_low);
        } else if (target.equalsIgnoreCase("AUTO_HIGH") || target.equalsIgnoreCase("AUTO HIGH")) {
            status = context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_high);
        } else if (target.equalsIgnoreCase("HIGH")) {
            status = context.getString(R.string.ac_fan_high);
        } else if (target.equalsIgnoreCase("AUTO_MEDIUM") || target.equalsIgnoreCase("AUTO MEDIUM")) {
            status = context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_medium);
        } else if (target.equalsIgnoreCase("MEDIUM")) {
            status = context.getString(R.string.ac_fan_medium);
        } else if (target.equalsIgnoreCase("CIRCULATION")) {
            status = target;
        } else if ((target.equalsIgnoreCase("HUMIDITY_CIRCULATION") || target.equalsIgnoreCase("HUMIDITY CIRCULATION"))) {
            status = target;
        } else if ((target.equalsIgnoreCase("LEFT_AND_RIGHT") || target.equalsIgnoreCase("LEFT AND RIGHT"))) {
            status = target;
        } else if ((target.equalsIgnoreCase("UP_AND_DOWN") || target.equalsIgnoreCase("UP AND DOWN"))) {
            status = target;
        } else if (target.equalsIgnoreCase("QUIET")) {
            status = target;
        } else if (target.equalsIgnoreCase("OFF")) {
            status = context.getString(R.string.ac_off);
        } else if (target.equalsIgnoreCase("HEATING") || target.equalsIgnoreCase("HEAT")) {
            status = context.getString(R.string.heating);
        } else if (target.equalsIgnoreCase("COOLING") || target.equalsIgnoreCase("COOL")) {
            status = context.getString(R.string.cooling);
        } else if (target.equalsIgnoreCase("AUTO")) {
            status = context.getString(R.string.ac_mode_auto);
        } else if (target.equalsIgnoreCase("AUXILIARY")) {
            status = target;
        } else if (target.equalsIgnoreCase("RESUME")) {
            status = context.getString(R.string.ac_mode_resume);
        } else if (target.equalsIgnoreCase("FAN")) {
            status = context.getString(R.string.ac_fan);
        } else if (target.equalsIgnoreCase("FURNACE")) {
            status = target;
        } else if (target.equalsIgnoreCase("DRY")) {
            status = context.getString(R.string.ac_mode_dry);
        } else if (target.equalsIgnoreCase("MOIST")) {
            status = target;
        } else if ((target.equalsIgnoreCase("AUTO_CHANGEOVER") || target.equalsIgnoreCase("AUTO CHANGEOVER"))) {
            status = target;
        } else if ((target.equalsIgnoreCase("ENERGY_HEAT") || target.equalsIgnoreCase("ENERGY HEAT"))) {
            status = target;
        } else if ((target.equalsIgnoreCase("ENERGY_COOL") || target.equalsIgnoreCase("ENERGY COOL"))) {
            status = target;
        } else if (target.equalsIgnoreCase("AWAY")) {
            status = target;
        } else if ((target.equalsIgnoreCase("FULL_POWER") || target.equalsIgnoreCase("FULL POWER"))) {
            status = target;
        } else if ((target.equalsIgnoreCase("MANUFACTURER_SPECIFIC") || target.equalsIgnoreCase("MANUFACTURER SPECIFIC"))) {
            status = target;
        } else {
            status = target;
        }
        return status;
    }

    /**
     * Inclusive at both ends: between(5, 1, 5) is true.
     */
    public static boolean between(int position, int min, int max) {
        return position >= min && position <= max;
    }

    /**
     * Same inclusive range check with the value as the middle argument: in(1, 0, 5) is false.
     */
    public static boolean in(int min, int n, int max) {
        return n >= min && n <= max;
    }

}
