/*
 * Keeps one site's home-automation state (devices, groups and rules, all protobuf messages),
 * fetches it over ICAPI and merges updates into it. A static factory keeps a single cached manager
 * and replaces it when the site changes or a different class is required; it picks HAManagerV2
 * when the site reports smart-home major version 2 or higher. getHADevices starts a background
 * chain that loads devices, then groups (adding a default group for ungrouped devices), then rules
 * and their triggers, each step only after the previous one parsed. Device commands go through
 * makeSynchronousPostRequestUpdate, which posts a payload, refreshes the cached devices through
 * updateData and reports back through an OnPostRequestEvents set. Rule partitions sit in a static
 * table shared by every instance.
 */
package com.fendavel.iriscomodulelib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.homeguard.R;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.VersionUtils;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DateTime;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Function;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Group;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.GroupArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Property;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.RuleArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Schedule;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.RuleTrigger;
import com.fendavel.irisco.wuws.model.SmartHome;
import com.fendavel.irisco.wuws.response.GetRuleTriggers;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ICAPIHelper;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Getters return the cached lists themselves rather than copies, so callers see later in-place
 * changes and can alter the cache. The background fetch writes these fields through the manager
 * that RGSystem currently holds.
 */
public class HAManager {
    //region Static members
    private static HAManager lastManager;
    private static SiteGetDetails lastSiteDetails;

    /**
     * Returns the cached manager when it still fits, otherwise creates one. Example: with an
     * HAManager cached for site A, a call for site A now reporting version 2 creates an
     * HAManagerV2, and a later call for site B drops the cache first and builds a fresh instance.
     */
    public static synchronized HAManager createHAManagerForSite(SiteGetDetails siteGetDetails) {
        // A null site, a null smart-home section or a major version below VERSION_MAJOR_2 all
        // select the base class.
        Class< ? extends HAManager> haManagerClass = (siteGetDetails != null
                && siteGetDetails.getSmartHome() != null && siteGetDetails.getSmartHome().getVersionMajor() >= SmartHome.VERSION_MAJOR_2) ? HAManagerV2.class : HAManager.class;
        // The cache is dropped only when both the new and the cached details are non-null and
        // their UUIDs differ; a null argument always keeps the current manager. Auto status
        // refresh is stopped first so the old site's polling does not keep running.
        if (siteGetDetails != null && lastSiteDetails != null && !Objects.equals(siteGetDetails.getSiteUUID(), lastSiteDetails.getSiteUUID())) {
            if (lastManager != null && RGSystem.getInstance() != null) {
                RGSystem.getInstance().stopAutoStatusRefresh();
            }
            lastSiteDetails = null;
            lastManager = null;
        }
        try {
            // lastSiteDetails is updated only when a new instance is created, so reusing a manager
            // keeps the details it was first built with.
            if (lastManager == null || !lastManager.getClass().equals(haManagerClass)) {
                // Reflection needs an accessible no-argument constructor; any failure, including
                // errors thrown by that constructor, surfaces as an IllegalStateException carrying
                // only the message.
                lastManager = haManagerClass.newInstance();
                lastSiteDetails = siteGetDetails;
            }
            return lastManager;
        } catch (Throwable e) {
            throw new IllegalStateException("Should be able to instantiate the HAManager but couldn't: " + e.getMessage());
        }
    }

    /**
     * Clears the cached HA manager and the site details it was created for.
     */
    public static synchronized void clearSavedInstance() {
        lastManager = null;
        lastSiteDetails = null;
    }
    //endregion

    public static final String HA_DEVICES_STATE_CHANGED_BROADCAST = "risco.homeautomation.devices.broadcast";

    public static final String URL_SUFFIX_RULE = "rule/";
    public static final String REQUEST_DATA = "REQUEST_DATA";
    public static final String REQUEST_DEVICE_UPDATE = "REQUEST_DEVICE_UPDATE";

    private static final String TAG = "HAManager";

    public static final String FUNC_BATTERY = "BATTERY";
    public static final String FUNC_TEMPERATURE = "SENSOR_MULTILEVEL";
    public static final String FUNC_THERMOSTAT_SETPOINT = "THERMOSTAT_SETPOINT";
    public static final String FUNC_SWITCH_BINARY = "SWITCH_BINARY";
    public static final String FUNC_SWITCH_MULTILEVEL = "SWITCH_MULTILEVEL";
    public static final String FUNC_DOORLOCK = "DOOR_LOCK_OPERATION_SET";
    public static final String FUNC_WAKE_UP = "WAKE_UP";
    public static final String FUNC_GARAGEDOOR = "BARRIER_OPERATOR_SET";
    public static final String GROUP = "GROUP";
    public static final String GROUP_INDEX = "GROUP_INDEX";
    public static final String DEVICE = "DEVICE";
    public static final String THERMOSTAT = "THERMOSTAT";
    public static final String BINARY_SWITCH = "BINARY_SWITCH";
    public static final String BOILER = "BOILER";
    public static final String MULTILEVEL_SWITCH = "MULTILEVEL_SWITCH";
    public static final String SHUTTER = "SHUTTER";
    public static final String DOOR = "DOOR";
    public static final int ON = 0;
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE = 99;
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE_SHUTTER = 99;
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE_TO_SHOW = 99;
    public static final String DOOR_LOCK = "GENERIC_TYPE_ENTRY_CONTROL";
    public static final String GARAGE_DOOR_SPECIFIC = "SPECIFIC_TYPE_SECURE_BARRIER_ADDON";
    public static final int GARAGE_DOOR_VALUE_CLOSED = 0;
    public static final int GARAGE_DOOR_VALUE_OPEN = 0xFF;

    public static final int GARAGE_DOOR_VALUE_PROBLEM = 0xFD;
    public static final String DOOR_LOCK_SPECIFIC = "SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK";



    /**
     * Maps a rule uid written as a decimal string (rule 15 is "15") to its partitions; filled from
     * rule triggers and shared by all managers, and it is not emptied by clearSavedInstance.
     */
    public static Hashtable<String, ArrayList<Integer>> eventParitions = new Hashtable<String, ArrayList<Integer>>();

    /**
     * Null until a device list is set; updateData does nothing while it is null, and
     * setGroupsFromResponse then adds no default group.
     */
    private ArrayList<RiscoProtoBuffer.Device> devices;

    private ArrayList<RiscoProtoBuffer.Group> groups;
    private ArrayList<RiscoProtoBuffer.Rule> rules;

    private boolean isPanelOnLine = false;
    /**
     * The flag lets only one getHADevices fetch run at a time; the lock only makes its check and
     * set one step, while the background task clears it without the lock.
     */
    private final AtomicBoolean gettingHADevices = new AtomicBoolean(false);
    private final ReentrantLock LOCK = new ReentrantLock();


    /**
     * Takes the first SWITCH_MULTILEVEL function that has properties and truncates its first
     * property's float toward zero, so 42.7 gives 42 and -3.5 gives -3. A device without such a
     * function, or with only empty ones, yields 0.
     */
    public int getMultiLevelSwitchValueToShow(RiscoProtoBuffer.Device device) {
        int value = 0;
        if (device.getFunctionList() != null) {
            for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
                if (function.getName().equals(FUNC_SWITCH_MULTILEVEL)) {
                    if (function.getPropertyList() != null && function.getPropertyCount() > 0) {
                        value = (int)function.getProperty(0).getValueFloat();

                        break;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Same lookup as getMultiLevelSwitchValueToShow: first SWITCH_MULTILEVEL function with
     * properties, first property truncated to int, 0 when none match.
     */
    public int getMultiLevelSwitchValue(RiscoProtoBuffer.Device device) {
        int value = 0;
        List<RiscoProtoBuffer.Function> functionList = device.getFunctionList();
        if (functionList != null) {
            for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
                if (function.getName().equals(FUNC_SWITCH_MULTILEVEL)) {
                    if (function.getPropertyList() != null && function.getPropertyCount() > 0) {
                        value = (int)function.getProperty(0).getValueFloat();

                        break;
                    }
                }
            }
        }
        return value;
    }



    /**
     * Reads the first property of the first DOOR_LOCK_OPERATION_SET function that has properties,
     * truncated to int; 0 when no such function exists.
     */
    public int getDoorLockValue(RiscoProtoBuffer.Device device) {
        int value = 0;
        List<RiscoProtoBuffer.Function> functionList = device.getFunctionList();
        if (functionList != null) {
            int n = functionList.size();
            for (int i=0; i<n; i++) {
                RiscoProtoBuffer.Function function = functionList.get(i);
                if (function.getName().equals(FUNC_DOORLOCK)) {
                    if (function.getPropertyList() != null && function.getPropertyCount() > 0) {
                        value = (int)function.getProperty(0).getValueFloat();

                        String name = function.getProperty(0).getName();
                        int uid= function.getProperty(0).getUid();

                        break;
                    }
                }
            }

        }
        return value;
    }

    /**
     * Unlike the lookups above, the loop does not stop at a match, so when several functions share
     * the name the last one with properties decides the value; 0 when none match.
     */
    public int getFunctionValue(RiscoProtoBuffer.Device device, String functionName) {
        int value = 0;
        List<RiscoProtoBuffer.Function> functionList = device.getFunctionList();
        if (functionList != null) {
            int n = functionList.size();
            for (int i=0; i<n; i++) {
                RiscoProtoBuffer.Function function = functionList.get(i);
                if (function.getName().equals(functionName)) {
                    if (function.getPropertyList() != null && function.getPropertyCount() > 0) {
                        value = (int)function.getProperty(0).getValueFloat();
                    }
                }
            }

        }
        return value;
    }

    /**
     * Stops at the first function with the name that has at least one property; a matching
     * function with no properties is skipped. The device counts as on when that first property's
     * float is above 0, so 0.5 is on and 0 or negative values are off.
     */
    public boolean isSwitchDeviceOn(RiscoProtoBuffer.Device device, String functionName) {
        boolean isOn = false;
        for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
            if (function.getName().equals(functionName) && function.getPropertyCount() > 0) {
                double valueOn = function.getProperty(0).getValueFloat();
                if (valueOn > 0) {
                    isOn = true;
                }
                break;
            }
        }
        return isOn;
    }


    /**
     * Returns the first function whose name equals functionName, or null when none does.
     */
    public RiscoProtoBuffer.Function getFunction(RiscoProtoBuffer.Device device, String functionName) {
        RiscoProtoBuffer.Function ret = null;

        for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
            if (function.getName().equals(functionName)) {
                ret = function;
                break;
            }
        }
        return ret;
    }
    /**
     * Linear search by property uid, first match wins; null when the function has no property with
     * that uid.
     */
    public RiscoProtoBuffer.Property getProperty(RiscoProtoBuffer.Function function, int uid) {
        RiscoProtoBuffer.Property ret = null;
        if (function.getPropertyList() != null)  {
            for (RiscoProtoBuffer.Property property : function.getPropertyList()) {
                if (property.getUid() == uid) {
                    ret = property;
                    break;
                }
            }
        }
        return ret;
    }
    /**
     * Only status 1 counts as alive; every other status value reports the device as not alive.
     */
    public boolean isDeviceAlive(RiscoProtoBuffer.Device device) {
        return (device.getStatus() == 1);
    }

    /**
     * True only when a function with the name exists and carries at least one property, which is
     * what the value readers above need before reading property 0.
     */
    public boolean isDeviceHasData(RiscoProtoBuffer.Device device, String functionName) {
        boolean ret = false;
        RiscoProtoBuffer.Function function = getFunction(device, functionName);
        if (function != null) {
            if (function.getPropertyList() != null && function.getPropertyList().size() > 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Merges a partial update into the cached devices. Devices match by uid, functions by name and
     * properties by uid; matched properties take only the new value, while functions or properties
     * absent from the cache are dropped and unknown devices are appended whole. Example: cached
     * device 7 with SWITCH_BINARY property 1 at 0, update device 7 SWITCH_BINARY property 1 at 1
     * on a version-1 site, so only valueFloat becomes 1 and every other field stays as cached.
     */
    public void updateData(RiscoProtoBuffer.DeviceArray responseDeviceArray) {
        if (devices == null) {
            return;
        }
        else {
            // The incoming list is copied so the loop does not iterate the protobuf's own list.
            ArrayList<RiscoProtoBuffer.Device> updatedDevices = new ArrayList<RiscoProtoBuffer.Device>(responseDeviceArray.getDeviceList());
            for (RiscoProtoBuffer.Device updated : updatedDevices)
            {
                int index = findIndex(devices, updated);
                if (index >= 0) {
                    RiscoProtoBuffer.Device device = devices.get(index);
                    // Protobuf messages are immutable, so the merged device is assembled in a
                    // builder and then written back over the same index.
                    RiscoProtoBuffer.Device copy = RiscoProtoBuffer.Device.newBuilder(device).build();
                    RiscoProtoBuffer.Device.Builder deviceBuilder = RiscoProtoBuffer.Device.newBuilder(copy);
                    // Status always comes from the update, even when none of its functions match.
                    deviceBuilder.setStatus(updated.getStatus());
                    for (RiscoProtoBuffer.Function function: updated.getFunctionList())
                    {
                        // Function positions are looked up in the cached device, so setFunction
                        // below writes back at the position the function already had.
                        int j = findIndex(device.getFunctionList(), function);
                        if (j >= 0) {
                            RiscoProtoBuffer.Function fcopy = device.getFunction(j);
                            RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder(fcopy);
                            for (RiscoProtoBuffer.Property oProperty : function.getPropertyList())
                            {
                                int k= findIndex(fcopy.getPropertyList(), oProperty);
                                if (k >= 0) {
                                    RiscoProtoBuffer.Property pproperty = fcopy.getPropertyList().get(k);
                                    RiscoProtoBuffer.Property pcopy = RiscoProtoBuffer.Property.newBuilder(pproperty).build();
                                    RiscoProtoBuffer.Property.Builder propertyBuilder = RiscoProtoBuffer.Property.newBuilder(pcopy);
                                    // Version-1 sites carry the reading in valueFloat, other sites
                                    // in value; only that one field is copied, leaving uid, name
                                    // and the other value field as cached.
                                    if (VersionUtils.getSiteVersion() == 1) {
                                        propertyBuilder.setValueFloat(oProperty.getValueFloat());
                                    }
                                    else {
                                        propertyBuilder.setValue(oProperty.getValue());
                                    }
                                    // setProperty replaces at index k, so property order in the
                                    // cached function is preserved.
                                    functionBuilder.setProperty(k, propertyBuilder.build());
                                }
                            }
                            deviceBuilder.setFunction(j, functionBuilder.build());
                        }
                    }
                    copy = deviceBuilder.build();
                    if (devices != null) {
                        devices.set(index, copy);
                    }
                }
                else {
                    // A device seen for the first time is stored exactly as received, with all its
                    // functions.
                    devices.add(updated);
                }
            }
        }
    }

    //region Finds

    private int findIndex(List<Function> functionList, Function function)
    {
        // Functions are matched by name, not uid; the first match is returned, -1 when none.
        for (int i=0; i<functionList.size(); i++)
        {
            if (functionList.get(i).getName().equals(function.getName()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Devices, properties and rules below are matched by uid; each overload returns the first
     * match or -1.
     */
    private int findIndex(ArrayList<RiscoProtoBuffer.Device> deviceList, RiscoProtoBuffer.Device device)
    {
        for (int i=0; i<deviceList.size(); i++)
        {
            RiscoProtoBuffer.Device d = deviceList.get(i);
            if (d.getUid() == device.getUid())
            {
                return i;
            }
        }
        return -1;
    }

    public int findIndex(List<Property> propertyList, Property property)
    {
        for (int i=0; i<propertyList.size(); i++)
        {
            RiscoProtoBuffer.Property p = propertyList.get(i);
            if (p.getUid() == property.getUid())
            {
                return i;
            }
        }
        return -1;
    }
    public int findIndex(List<RiscoProtoBuffer.Rule> ruleList, RiscoProtoBuffer.Rule rule)
    {
        for (int i=0; i<ruleList.size(); i++)
        {
            RiscoProtoBuffer.Rule r = ruleList.get(i);
            if (r.getUid() == rule.getUid())
            {
                return i;
            }
        }
        return -1;
    }
    //endregion

    public DeviceArray buildDeviceArray(int propertyUid, float value, String functionName, int uid, int status) {
        // Wraps one value into the smallest payload: one device holding one function with one
        // property. Example: (1, 50f, "SWITCH_MULTILEVEL", 12, 1) gives device 12, status 1, with
        // property 1 of SWITCH_MULTILEVEL set to 50.0.
        Property.Builder propertyBuilder = Property.newBuilder();
        propertyBuilder.setUid(propertyUid);
        propertyBuilder.setValueFloat(value);
        Property property = propertyBuilder.build();

        Function.Builder functionBuilder = Function.newBuilder();
        functionBuilder.addProperty(property);
        functionBuilder.setName(functionName);

        Function function = functionBuilder.build();

        RiscoProtoBuffer.Device.Builder deviceBuilder = RiscoProtoBuffer.Device.newBuilder();
        deviceBuilder.addFunction(function);
        deviceBuilder.setUid(uid);
        deviceBuilder.setStatus(status);

        Device device = deviceBuilder.build();

        RiscoProtoBuffer.DeviceArray.Builder deviceArrayBuilder = RiscoProtoBuffer.DeviceArray.newBuilder();
        deviceArrayBuilder.addDevice(device);

        return deviceArrayBuilder.build();
    }

    //region Group

    private void addDefaultGroup(ArrayList<Group> groups, ArrayList<RiscoProtoBuffer.Device> devices, String groupName) {
        // Collects every device that no existing group lists into one extra group named groupName,
        // appended last. Example: groups [A: 1, 2] and devices 1, 2, 3 add a default group holding
        // 3; when every device is grouped, or devices is null, no group is added.
        RiscoProtoBuffer.Group.Builder groupBuilder = RiscoProtoBuffer.Group.newBuilder();
        if (devices != null)
        {
            for (RiscoProtoBuffer.Device device : devices) {
                if (!isDeviceExistInGroups(device, groups)) {
                    groupBuilder.addDevice(device.getUid());
                }
            }
            if (groupBuilder.getDeviceCount() > 0) {
                groupBuilder.setName(groupName);
                groups.add(groupBuilder.build());
            }
        }
    }

    /**
     * Scans every group's member uids; the Integer is unboxed for the comparison. Cost grows with
     * devices times total group members since it runs once per device.
     */
    private boolean isDeviceExistInGroups(RiscoProtoBuffer.Device device, ArrayList<RiscoProtoBuffer.Group> groups) {
        boolean result = false;
        for (RiscoProtoBuffer.Group group : groups)
        {
            for (Integer uid : group.getDeviceList()) {
                if (uid == (device.getUid())) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Uses the devices field for the default group, so devices must be set before this runs, as
     * getHADevices does before asking for groups.
     */
    public void setGroupsFromResponse(List<RiscoProtoBuffer.Group> listOfGroups, String defaultGroupName) {
        groups = new ArrayList<RiscoProtoBuffer.Group>(listOfGroups);
        addDefaultGroup(groups, devices, defaultGroupName);
    }

    /**
     * Works only on the lists passed in and returns the result; the groups field is left
     * unchanged.
     */
    public ArrayList<Group> setGroupsFromResponse2(List<RiscoProtoBuffer.Group> listOfGroups, ArrayList<RiscoProtoBuffer.Device> devices,  String defaultGroupName) {
        ArrayList<Group> groups2 = new ArrayList<Group>(listOfGroups);
        addDefaultGroup(groups2, devices, defaultGroupName);
        return groups2;
    }
    //endregion

    public void getHADevices(Context context) {

        // If a fetch is already running the call returns at once without queuing another, so its
        // caller gets no signal for this request.
        LOCK.lock();
        try {
            if (gettingHADevices.get())
            {
                return;
            }
            gettingHADevices.set(true);
        }
        finally {
            LOCK.unlock();
        }

        // The resource string is read on the calling thread before the work moves to the
        // background task.
        String defGroupName = context.getString(R.string.default_group_name);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RGUser user = RGUser.getInstance();
                    RGSystem system = RGSystem.getInstance();

                    ICAPI icapi = new ICAPI();

                    // Every early return still reaches the finally block, so the in-flight flag is
                    // cleared on all paths.
                    if (!ICAPI.canReturnResponseToActivity())
                    {
                        return;
                    }
                    boolean authenticated = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
                    if (!authenticated)
                    {
                        return;
                    }

                    // Uses the same ICAPI credential set (token type, token, session and site id)
                    // as the other requests here; path device/info/ returns a serialized
                    // DeviceArray.
                    ResponseProtoBuf response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                            user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "device/info/", null);

                    if (response.getResponse() != null) {
                        DeviceArray responseDeviceArray = null;
                        try {
                            responseDeviceArray = DeviceArray.parseFrom(response.getResponse());
                            LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + responseDeviceArray.getDeviceCount());
                            // Writes to the manager RGSystem holds right now, which is not
                            // necessarily this instance.
                            RGSystem.getInstance().getHaManager().setDevices(new ArrayList<RiscoProtoBuffer.Device>(responseDeviceArray.getDeviceList()));
                            RGSystem.getInstance().getHaManager().setIsPanelOnLine(true);

                            // Groups and then rules are fetched on the same background thread,
                            // only after the device list parsed; a parse failure stops the chain
                            // with the panel state unchanged.
                            RGSystem.getInstance().getHaManager().makeRequestGetGroups(defGroupName);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }
                    } else if (response.isError()) {
                        String message = response.getErrorResponse();
                        LogDebug.i(TAG, "getHADevices, onErrorResponse, message=" + message);
                        RGSystem.getInstance().getHaManager().setIsPanelOnLine(false);
                    }
                } finally {
                    // Cleared unconditionally, so the next call can start a new fetch even if this
                    // one failed or returned early.
                    gettingHADevices.set(false);
                }
            }
        });
    }

    /**
     * Makes blocking ICAPI calls and continues into the rules request; in this class it is called
     * from the background task of getHADevices.
     */
    public void makeRequestGetGroups(String defGroupName) {
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();

        ICAPI icapi = new ICAPI();

        if (!ICAPI.canReturnResponseToActivity())
        {
            return;
        }
        boolean authenticated = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
        if (!authenticated)
        {
            return;
        }

        ResponseProtoBuf response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "group/", null);

        if (response.getResponse() != null) {
            GroupArray responseGroupArray;
            LogDebug.i(TAG, "makeRequestGetGroups, onResponse, response=" + response);
            try {
                responseGroupArray = GroupArray.parseFrom(response.getResponse());
                // Groups are set before rules are requested, and a parse failure skips the rules
                // request entirely.
                setGroupsFromResponse(responseGroupArray.getGroupList(), defGroupName);
                makeRequestGetRules();
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else if (response.isError()) {
            String message = response.getErrorResponse();
            LogDebug.i(TAG, "makeRequestGetGroups, onErrorResponse, message=" + message);
        }
    }

    /**
     * Replaces rules with the gateway's list and then adds trigger information in a second
     * request, reauthenticating for it.
     */
    private void makeRequestGetRules() {
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();

        ICAPI icapi = new ICAPI();

        if (!ICAPI.canReturnResponseToActivity())
        {
            return;
        }
        boolean authenticated = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
        if (!authenticated)
        {
            return;
        }

        ResponseProtoBuf response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "rule/", null);

        if (response.getResponse() != null) {
            LogDebug.i(TAG, "makeRequestGetRules, onResponse, response=" + response);
            RuleArray responseRuleArray = null;
            try {
                responseRuleArray = RuleArray.parseFrom(response.getResponse());
                LogDebug.i(TAG, "rules count=" + responseRuleArray.getRuleCount());
                // rules is replaced before triggers are merged, so readers can briefly see rules
                // without their trigger events; addRuleTriggersToRules later replaces entries in
                // this same list.
                rules = new ArrayList<RiscoProtoBuffer.Rule>(responseRuleArray.getRuleList());
                ArrayList<RuleTrigger> triggerList = new ArrayList<RuleTrigger>();
                for (Rule rule : rules)
                {
                    RuleTrigger trigger = new RuleTrigger();
                    trigger.setRuleId(rule.getUid());
                    triggerList.add(trigger);
                }
                // With no rules there is nothing to ask triggers for, so the second request is
                // skipped and rules keeps the freshly parsed empty list.
                if (triggerList.size() == 0)
                {
                    return;
                }

                // A separate ICAPI object and authentication are used for the trigger request,
                // with the same activity check as the first call.
                ICAPI icapi2 = new ICAPI();

                if (!ICAPI.canReturnResponseToActivity())
                {
                    return;
                }
                boolean authenticated2 = icapi2.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
                if (!authenticated2)
                {
                    return;
                }

                GetRuleTriggers response2 = icapi2.getRuleTriggers(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), triggerList);

                addRuleTriggersToRules(rules, response2);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

        } else if (response.isError()) {
            String message = response.getErrorResponse();
            LogDebug.i(TAG, "makeRequestGetRules, onErrorResponse, message=" + message);
            // Only an error response resets rules to an empty list; a parse failure keeps the
            // previous rules.
            rules = new ArrayList<Rule>();
        }
    }

    /**
     * Null-tolerant search by uid; returns the first match, or null for a null list or no match.
     */
    public RiscoProtoBuffer.Rule findRuleByUid(ArrayList<RiscoProtoBuffer.Rule> ruleList ,int uid) {
        if (ruleList == null)
        {
            return null;
        }
        RiscoProtoBuffer.Rule ret = null;
        for (RiscoProtoBuffer.Rule rule : ruleList) {
            if (rule.getUid() == uid)
            {
                ret = rule;
                break;
            }
        }
        return ret;
    }

    /**
     * Static and null-tolerant: a null list is treated as empty, so the result is then null.
     */
    public static RiscoProtoBuffer.Device findDeviceByUid(ArrayList<RiscoProtoBuffer.Device> deviceList ,int uid) {
        int n = deviceList != null ? deviceList.size() : 0;
        for (int i=0; i<n; i++) {
            RiscoProtoBuffer.Device device = deviceList.get(i);
            if (device.getUid() == uid) {
                return device;
            }
        }
        return null;
    }


    //region Getters and Setters

    public ArrayList<Device> getDevices() {
        // Returns the live list, possibly null before the first fetch; changes to it change the
        // cache.
        return this.devices;
    }

    public void setDevices(ArrayList<RiscoProtoBuffer.Device> devices) {
        this.devices = devices;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public ArrayList<Rule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<Rule> rules) {
        this.rules = rules;
    }

    /**
     * Iterating a null devices list throws, and the catch turns that into a null result, same as a
     * missing uid.
     */
    public RiscoProtoBuffer.Device getDeviceByDeviceUid(int deviceUid) {

        RiscoProtoBuffer.Device ret = null;
        try {
            for (RiscoProtoBuffer.Device device : devices) {
                if (device.getUid() == deviceUid) {
                    ret = device;
                    break;
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Needs rules to be loaded; returns the first rule with the uid or null when none has it.
     */
    public RiscoProtoBuffer.Rule getRuleByUid(int ruleUid) {
        Rule ret = null;
        for (Rule rule : rules) {
            if (rule.getUid() == ruleUid) {
                ret = rule;
                break;
            }
        }
        return ret;
    }

    /**
     * Expects a rule with ruleUid in rules that has at least one schedule. Only the first schedule
     * is kept: its hour and minutes are set, its days replaced by daysOfWeek, and any further
     * schedules are dropped. Example: days [1, 3], 7, 30 turns the rule's first schedule into
     * 07:30 on days 1 and 3.
     */
    public void updateRuleSchedule(int ruleUid, List<Integer> daysOfWeek, Integer hours, Integer minutes) {

        Rule.Builder ruleBuilder = Rule.newBuilder(this.getRuleByUid(ruleUid));
        Schedule.Builder scheduleBuilder = Schedule.newBuilder(ruleBuilder.getSchedule(0));
        DateTime.Builder dateTimeBuilder = DateTime.newBuilder(scheduleBuilder.getDateTime());
        dateTimeBuilder.setHour(hours);
        dateTimeBuilder.setMinutes(minutes);
        DateTime updatedDateTime = dateTimeBuilder.build();
        scheduleBuilder.setDateTime(updatedDateTime);
        scheduleBuilder.clearDayOfWeek();
        scheduleBuilder.addAllDayOfWeek(daysOfWeek);

        ruleBuilder.clearSchedule();
        ruleBuilder.addSchedule(scheduleBuilder);
        Rule newRule = ruleBuilder.build();
        // Rewritten at the rule's current index, so its position in the list is unchanged.
        int ruleIndex = findIndex(rules, newRule);
        rules.set(ruleIndex, newRule);
    }
    //endregion

    public void addNewRule(RiscoProtoBuffer.Rule rule)
    {
        // Appends without checking for an existing rule with the same uid.
        rules.add(rule);
    }
    public void updateRule(RiscoProtoBuffer.Rule rule, int index)
    {
        rules.set(index, rule);
    }

    /**
     * Removes the first rule with a matching uid; a rule not in the list is ignored.
     */
    public void removeRule(RiscoProtoBuffer.Rule rule) {
        int index = findIndex(rules, rule);
        if (index >= 0)
        {
            rules.remove(index);
        }
    }

    /**
     * Each trigger's rule id is expected to be in ruleList, since the found rule is rebuilt and
     * written back at its own index. A null response or trigger list leaves the rules untouched.
     */
    public void addRuleTriggersToRules(ArrayList<RiscoProtoBuffer.Rule> ruleList, GetRuleTriggers getRuleTriggers) {
        if (getRuleTriggers == null || getRuleTriggers.getRuleTriggers() == null)
        {
            return;
        }
        ArrayList<RuleTrigger> triggers = getRuleTriggers.getRuleTriggers();
        int n = triggers.size();
        for (int i=0; i<n; i++) {
            RuleTrigger trigger = triggers.get(i);
            RiscoProtoBuffer.Rule rule = findRuleByUid(ruleList, trigger.getRuleId());
            RiscoProtoBuffer.Rule.Builder ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(rule);
            // Tests the bit with value 4 of the trigger type: type 5 (5 & 4 = 4) appends the event
            // ids, type 3 (3 & 4 = 0) does not. Events are appended to any the rule already has.
            if ((trigger.getType() & 4) != 0)
            {
                ruleBuilder.addAllEvent(trigger.getCpEventIds());
            }
            rule = ruleBuilder.build();

            ArrayList<Integer> partitions = trigger.getPartitions();
            if (partitions != null) {
                // Partitions are stored in the shared static table under the rule uid as a decimal
                // string, replacing any earlier list for that rule; a null list leaves the old
                // entry.
                HAManager.eventParitions.put("" + rule.getUid(), partitions);
            }
            int index = findIndex(ruleList, rule);
            ruleList.set(index, rule);
        }
    }


    /**
     * Returns null when no partitions were stored for the rule.
     */
    public static ArrayList<Integer> getRulePartitions(int ruleId) {
        return eventParitions.get("" + ruleId);
    }

    public static void setRulePartitions(int ruleId, ArrayList<Integer> partitions) {
        if (HAManager.eventParitions.get(ruleId) != null) {
            HAManager.eventParitions.get(ruleId).clear();
        }
        // Stored under the same decimal-string key that getRulePartitions reads.
        HAManager.eventParitions.put("" + ruleId, partitions);
    }


    /**
     * The type string is comma-separated and its second field is the base type; a string with
     * fewer than two fields gives an empty type. Example: "X,BINARY_SWITCH,Y" with description
     * "Smart Boiler Switch" returns BOILER. A null device returns "".
     */
    @NonNull
    public String getDeviceTypeStr(RiscoProtoBuffer.Device device) {
        if (device == null)
        {
            return "";
        }
        String deviceType = "";
        String completeType= device.getType();
        // With no comma, split yields a single element, so deviceType stays empty.
        String[] split = completeType.split(",");
        if (split.length > 1)
        {
            deviceType = split[1];
        }
        String description = device.getProductDescription();
        // Binary switches become BOILER when the description contains a fixed model code
        // (case-sensitive) or "boiler" or "countdown" in any case.
        if (deviceType.equals(BINARY_SWITCH) && (description.contains("SIR-321") || description.toLowerCase(Locale.US).contains("boiler") || description.toLowerCase(Locale.US).contains("countdown"))) {
            deviceType = BOILER;
        }
        else if (deviceType.equals(MULTILEVEL_SWITCH) && description.toLowerCase(Locale.US).contains("roller shutter")) {
            deviceType = SHUTTER;
        }
        else if (deviceType.toLowerCase().contains("thermostat")) {
            deviceType = THERMOSTAT;
        }
        return deviceType;
    }


    /**
     * Returns the third comma-separated field; the type string must have at least three fields or
     * the array access throws.
     */
    public static String getDeviceTypeStrSpecific(RiscoProtoBuffer.Device device) {
        String completeType= device.getType();
        String[] split = completeType.split(",");
        return split[2];
    }

    public void setIsPanelOnLine(boolean isOnLine) {
        this.isPanelOnLine = isOnLine;
    }

    public boolean getIsPanelOnLine() {
        return this.isPanelOnLine;
    }

    /**
     * Checks only action devices found in the manager RGSystem currently holds; unknown uids are
     * ignored. Returns false at the first alive device and true when none is alive, including a
     * rule with no actions.
     */
    public static boolean areDevicesAllNotAlive(Rule rule) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Rule.Builder ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(rule);
        List<ActionAddress> actionList = ruleBuilder.getActionList();
        int n = actionList.size();
        for (int i=0;i<n;i++) {
            RiscoProtoBuffer.Device device = haManager.getDeviceByDeviceUid(actionList.get(i).getDeviceUid());
            if (device != null) {
                boolean isAlive = haManager.isDeviceAlive(device);
                if (isAlive) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Equal only for the same concrete class with the same panel state and equal device, group and
     * rule lists, so an HAManager never equals an HAManagerV2.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HAManager managerV2 = (HAManager) o;
        return this.isPanelOnLine != managerV2.isPanelOnLine ||
                !Objects.equals(devices, managerV2.devices) ||
                !Objects.equals(groups, managerV2.groups) ||
                !Objects.equals(rules, managerV2.rules) ? false : true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields equals compares, keeping the two consistent.
        return Objects.hash(devices, groups, rules, isPanelOnLine);
    }
    /**
     * Callback set for a posted command. Each callback runs either directly on the calling thread
     * or, when its UI flag is set, posted to the main looper; an unset callback is silently
     * skipped.
     */
    public static class OnPostRequestEvents {
        public interface OnErrorEvent { void onError(int statusCode, @NonNull String title, @NonNull String error); }
        public interface OnSuccessEvent { void onSuccess(); }
        private OnSuccessEvent onSuccessEvent;
        private OnErrorEvent onErrorEvent;
        private boolean onSuccessEventUI = false;
        private boolean onErrorEventUI = false;
        private boolean onErrorEventDisplayDialog = false;

        /**
         * With onSuccessEventUI the callback runs later on the main thread, so the caller can
         * return before it fires.
         */
        public void onSuccess() {
            if (this.onSuccessEvent != null) {
                if (this.onSuccessEventUI) {
                    new Handler(Looper.getMainLooper()).post(() -> this.onSuccessEvent.onSuccess());
                } else {
                    this.onSuccessEvent.onSuccess();
                }
            }
        }

        /**
         * Same threading rule as onSuccess, governed by onErrorEventUI.
         */
        public void onError(int statusCode, @NonNull String title, @NonNull String error) {
            if (this.onErrorEvent != null) {
                if (this.onErrorEventUI) {
                    new Handler(Looper.getMainLooper()).post(() -> this.onErrorEvent.onError(statusCode, title, error));
                } else {
                    this.onErrorEvent.onError(statusCode, title, error);
                }
            }
        }

        /**
         * When true, makeSynchronousPostRequestUpdate leaves its loading dialog up on error,
         * leaving the dialog to the error callback.
         */
        public boolean isOnErrorEventDisplayDialog() {
            return onErrorEventDisplayDialog;
        }

        /**
         * All setters write into one events object created here, and build returns that same
         * object, so builder calls made after build still change it.
         */
        public static class Builder {
            private final OnPostRequestEvents events;
            public Builder() {
                this.events = new OnPostRequestEvents();
            }
            public OnPostRequestEvents build() { return this.events; }
            /**
             * Shows the error through DialogManager on the main thread; the display-dialog flag
             * stays false, so the loading dialog is dismissed as usual.
             */
            public Builder defaultHandling(@NonNull Activity activity) {
                return this.errorEvent((statusCode, title, error) -> DialogManager.getInstance().showErrorDialog(activity, error, title), true);
            }
            public Builder successEvent(OnSuccessEvent successEvent, boolean ui) {
                this.events.onSuccessEvent = successEvent;
                this.events.onSuccessEventUI = ui;
                return this;
            }
            /**
             * displayDialog only controls the loading dialog in the post request; the callback
             * itself runs either way.
             */
            public Builder errorEvent(OnErrorEvent errorEvent, boolean ui, boolean displayDialog) {
                this.events.onErrorEvent = errorEvent;
                this.events.onErrorEventUI = ui;
                this.events.onErrorEventDisplayDialog = displayDialog;
                return this;
            }
            public Builder errorEvent(OnErrorEvent errorEvent, boolean ui) {
                return errorEvent(errorEvent, ui, false);
            }
        }
    }
    public void stopAllRequest() { }

    public static int getBasicSetMaxValue() { return 255; }
    //region NEW THREADING
    private void makeSynchronousPostRequestUpdate(@NonNull String suffix, @NonNull Activity activity,
                                                  @NonNull AbstractMessageLite<?, ?> payload, @Nullable OnPostRequestEvents postRequestEvents) {
        // The loading dialog is shown on the calling thread before the request moves to the
        // background task.
        DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
        // Despite its name this flag decides whether the finally block dismisses the loading
        // dialog; it turns false only when an error callback declares it handles dialogs itself.
        AtomicBoolean displayDialog = new AtomicBoolean(true);
        ICAPI.execute(() -> {
            try {
                RGUser user = RGUser.getInstance();
                RGSystem system = RGSystem.getInstance();

                ICAPI icapi = new ICAPI();
                // Authenticates against the passed activity; unlike the fetch chain, there is no
                // activity check before the request, only before handling its result.
                boolean authenticated = icapi.authenticate(activity, user.getUserName(), user.getPassword());
                if (!authenticated) {
                    if (postRequestEvents != null) {
                        String error = activity.getString(R.string.authentication_failed);
                        String title = activity.getString(R.string.general_error);
                        // Reported as HTTP 401 with the general-error title and the
                        // authentication-failed text; argument order is status, title, message.
                        postRequestEvents.onError(HttpURLConnection.HTTP_UNAUTHORIZED, title, error);
                    }
                    return;
                }

                ResponseProtoBuf response;
                // Multi-device arrays get a longer gateway timeout of 30 + 10 × (n − 1) seconds,
                // so 3 devices send CallTimeout 50.
                if (payload instanceof DeviceArray && ((DeviceArray)payload).getDeviceList().size() > 1) {
                    int size = ((DeviceArray)payload).getDeviceList().size();
                    // Allow 10 more seconds per additional device
                    response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                            user.getICAPISiteId(user.getUserName()), "POST", suffix, payload.toByteArray(), new KeyVal[]{new KeyVal("CallTimeout", Integer.toString(30 + 10 * (size - 1)))});
                } else if (payload instanceof Device) {
                    // A single Device always gets the base 30-second timeout.
                    response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                            user.getICAPISiteId(user.getUserName()), "POST", suffix, payload.toByteArray(), new KeyVal[]{new KeyVal("CallTimeout", "30")});
                } else {
                    // Any other payload, including a DeviceArray of zero or one device, is posted
                    // without a CallTimeout header.
                    response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                            user.getICAPISiteId(user.getUserName()), "POST", suffix, payload.toByteArray());
                }
                // When no activity can take the result, neither callback fires, but the finally
                // block still dismisses the loading dialog.
                if (ICAPI.canReturnResponseToActivity()) {
                    if (response.isError() && postRequestEvents != null) {
                        String message = response.getErrorResponse();
                        String error = activity.getString(R.string.connection_error);
                        LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + message);
                        // The gateway's error text is only logged; what the user sees is replaced
                        // in both branches, a no-network pair when MainScreen reports no
                        // connection and a device-call-failed pair otherwise.
                        if (activity instanceof MainScreen && !((MainScreen)activity).isConnected()) {
                            message = activity.getResources().getString(R.string.no_network_error);
                            error = activity.getResources().getString(R.string.no_network);
                        } else { //failed to update
                            message = activity.getString(R.string.shv2_device_call_failed_message);
                            error = activity.getString(R.string.shv2_device_call_failed_title);
                        }
                        if (message == null) {
                            message = activity.getString(R.string.general_error);
                        }
                        // Set before the callback runs, so the finally block already knows whether
                        // to dismiss the loading dialog.
                        displayDialog.set(!postRequestEvents.isOnErrorEventDisplayDialog());
                        // The title slot receives the error variable and the body slot receives
                        // message, matching the onError(status, title, error) order.
                        postRequestEvents.onError(response.getStatusCode(), error, message);
                    } else if (!response.isError() && postRequestEvents != null) { //The response body itself is not used here.
                        // The gateway's devices as the command left them go live before the
                        // success is handed on (merged as the poller merges them), so the screens
                        // and the next command start from them.
                        ResponseProtoBuf devicesNow = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                                user.getICAPISiteId(user.getUserName()), "GET", "device", null);
                        // The device refresh happens only on success with a non-null events
                        // object; without callbacks the cache is not refreshed here.
                        if (devicesNow.getResponse() != null) {
                            try {
                                // The fresh list is merged with the current live value first and
                                // then folded into the cache through updateData; a parse failure
                                // is logged and the success path still continues.
                                updateData(Utils.mergeList(new ICAPIHelper(), getLiveDevices().getValue(), DeviceArray.parseFrom(devicesNow.getResponse())));
                            } catch (InvalidProtocolBufferException e) {
                                LogDebug.e(TAG, e.getMessage(), e);
                            }
                        }
                        // A wake-up check is made only for single-device commands: a Device
                        // payload or a DeviceArray of exactly one device.
                        Device deviceBefore = null;
                        if (payload instanceof RiscoProtoBuffer.Device) {
                            deviceBefore = (Device) payload;
                        } else if (payload instanceof DeviceArray) {
                            DeviceArray deviceArray = (DeviceArray) payload;
                            if (!deviceArray.getDeviceList().isEmpty() && deviceArray.getDeviceList().size() == 1) {
                                deviceBefore = deviceArray.getDevice(0);
                            }
                        }
                        if (deviceBefore != null) {
                            int deviceUid = deviceBefore.getUid();
                            // Looks the device up in the refreshed live list by uid and falls back
                            // to the payload when it is not there.
                            Device finalDeviceAfter = StreamUtils.getInstance().filterFirst(this.getLiveDevices().getValue().getDeviceList(), d -> d.getUid() == deviceUid);
                            Device deviceAfter = finalDeviceAfter != null ? finalDeviceAfter : deviceBefore;
                            // Devices with a WAKE_UP function get a dialog before success is
                            // reported; a wake-up value of -1 selects the unknown-time message.
                            if (Utils.getFunctionByName(deviceAfter, EFunctionName.WAKE_UP) != null) {
                                int nextWakeup = Utils.getPropertyValueAsInt(deviceAfter, EFunctionName.WAKE_UP, 1, -1);
                                // Dialogs must be built and shown on the UI thread, while this
                                // code runs on the ICAPI background task.
                                activity.runOnUiThread(() -> {
                                    RiscoAlertDialog wakeupDialog = new RiscoAlertDialog(activity, activity.getResources().getString(R.string.shv2_wakeup_title),
                                            nextWakeup == -1 ? activity.getResources().getString(R.string.shv2_wakeup_message_unknown) : activity.getResources()
                                            .getString(R.string.shv2_wakeup_message, nextWakeup), "OK", false);
                                    wakeupDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                                        @Override
                                        public void onPositiveButtonPressed() {
                                            // onSuccess fires only when the positive button is
                                            // pressed; the negative button does nothing.
                                            postRequestEvents.onSuccess();
                                        }

                                        @Override
                                        public void onNegativeButtonPressed() { }
                                    });
                                    wakeupDialog.show();
                                });
                            } else {
                                postRequestEvents.onSuccess();
                            }
                        } else {
                            // Multi-device or other payloads report success right after the
                            // refresh, with no wake-up check.
                            postRequestEvents.onSuccess();
                        }
                    }
                }
            } finally {
                // Runs on every path, including authentication failure and early returns, unless
                // an error callback has taken over the loading dialog.
                if (displayDialog.get()) {
                    DialogManager.getInstance().dismissDialog();
                }
            }
        });
    }

    /**
     * A single device goes to device/function and gets the 30-second CallTimeout.
     */
    public void makeSynchronousPostRequestUpdateDevice(@NonNull Activity activity, @NonNull Device device, @Nullable OnPostRequestEvents postRequestEvents) {
        this.makeSynchronousPostRequestUpdate("device/function", activity, device, postRequestEvents);
    }

    /**
     * An array goes to device/functions; only arrays of two or more devices get the extended
     * timeout.
     */
    public void makeSynchronousPostRequestUpdateDevices(@NonNull Activity activity, @NonNull DeviceArray deviceArray, @Nullable OnPostRequestEvents postRequestEvents) {
        this.makeSynchronousPostRequestUpdate("device/functions", activity, deviceArray, postRequestEvents);
    }

    /**
     * Throws in this class, and the success path of makeSynchronousPostRequestUpdate calls it, so
     * that path completes only on an instance whose class overrides it.
     */
    @NonNull
    public LiveData<DeviceArray> getLiveDevices() { throw new UnsupportedOperationException(); }
    //endregion
}
