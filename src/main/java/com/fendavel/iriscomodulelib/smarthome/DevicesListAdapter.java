/*
 * Shows one home-automation group as an expandable list: each parent row is a device type and each
 * child row is one device with a control that fits its type. organizeAndOrderDataList reloads the
 * group from the HAManager held by RGSystem and collects the group's devices. It buckets them by
 * type string, folds multilevel switches into the binary switch bucket, then sorts type keys and
 * device names. getChildView fills a recycled ChildViewHolder through setChildViewByDeviceType.
 * Taps and seek bar releases build a DeviceArray and pass it to makePostRequestUpdateDevices,
 * whose response path calls organizeAndNotifyDataSetInvalidated to rebuild the rows on the UI
 * thread. Seek bar sends are delayed one second and tracked per device uid in runnableHashMap, so
 * a newer send for the same device replaces a pending one.
 */
package com.fendavel.iriscomodulelib.smarthome;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.main.ThermostatFragment;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Function;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Group;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Property;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * getGroupId and getChildId both return 0 and hasStableIds returns false, so the list view cannot
 * match rows by id across notifyDataSetChanged and rebinds every visible row on each refresh.
 */
public class DevicesListAdapter extends BaseExpandableListAdapter {
    private final static String TAG = "DevicesListAdapter";
    private LayoutInflater inflater;
    /**
     * Parent rows in display order; each Pair holds a device type string and that type's devices
     * sorted by lower-cased name. The list is rebuilt in place by organizeAndOrderDataList, and
     * the getGroup and getChild accessors index into it directly.
     */
    private ArrayList<Pair<String, ArrayList<Device>>> devicesTypesList;
    /**
     * Source of strings, drawables and dialogs, the target of runOnUiThread in
     * organizeAndNotifyDataSetInvalidated, and the fragment manager used to open the thermostat
     * screen.
     */
    private FragmentActivity fragmentActivity = null;
    /**
     * Replaced on every rebuild by the HAManager's current group object with the same uid, so
     * callers must not rely on keeping the instance they passed in.
     */
    private Group group;
    /**
     * Only the multilevel switch seek bar listener sets this, true from touch start to release;
     * while it is true, organizeAndNotifyDataSetInvalidated drops rebuild requests so the row
     * under the user's finger is not rebound mid-drag.
     */
    private boolean mIsListUpdateDisabled;
    /**
     * Keyed by device uid; holds the last delayed send Runnable posted on that device's seek bar,
     * so a later drag or a lamp tap can remove the pending send before acting.
     */
    private HashMap<Integer, Runnable> runnableHashMap;
    private int groupIndex = 0;

    /**
     * Cached on the group row's tag; the group row layout's root view is itself the
     * CheckedTextView, so no lookup is needed.
     */
    static class GroupViewHolder {
        CheckedTextView checkedTextView;
    }

    /**
     * Stored as the child row's tag so recycled rows skip findViewById. Rows are reused across
     * device types, so each setChildView method sets the visibility, enabled state and listeners
     * that its own row relies on.
     */
    static class ChildViewHolder {
        TextView textViewName;
        TextView textViewDescription;
        Button buttonOnOff;
        RelativeLayout relativeLayoutSeekBar;
        SeekBar seekBarStrength;
        ImageButton buttonViewLamp;
        ProgressBar progressBarActivate;
        ImageView imageViewMinus;
        ImageView imageViewPlus;
        RelativeLayout relativeLayoutDevice;
        View headerLine;
        /**
         * Taken from the row's context once when the row is inflated and reused for every device
         * later bound to that row.
         */
        DesignController designController;
    }

    // i need:
    // fragmentActivity for dialog and in setChildViewByDeviceTypeClimateControl for go to that screen
    // group for updating devices etc
    public DevicesListAdapter(LayoutInflater layoutInflater, FragmentActivity activity, Group broup, int groupsIndex) {
        inflater = layoutInflater;
        groupIndex = groupsIndex;
        fragmentActivity = activity;
        group = broup;
        devicesTypesList = new ArrayList<Pair<String, ArrayList<Device>>>();
        runnableHashMap = new HashMap<Integer, Runnable>();
        // Both constructors finish by building the rows, so counts and children are ready before
        // the list view first queries the adapter.
        organizeAndOrderDataList();
    }

    /**
     * Fills its own list from the group in the same way as the first constructor; the list
     * argument only shares the parameter name with the field.
     */
    public DevicesListAdapter(LayoutInflater layoutInflater, ArrayList<Pair<String, ArrayList<Device>>> devicesTypesList, FragmentActivity activity, Group broup) {
        inflater = layoutInflater;
        fragmentActivity = activity;
        group = broup;
        this.devicesTypesList = new ArrayList<Pair<String, ArrayList<Device>>>();
        runnableHashMap = new HashMap<Integer, Runnable>();
        organizeAndOrderDataList();
    }

    /**
     * Clears and refills devicesTypesList from HAManager state. Example: the group lists uids [5,
     * 3, 5], uid 5 is a BINARY_SWITCH named "Porch" and uid 3 a MULTILEVEL_SWITCH named "hall".
     * The duplicate 5 is kept once, the map becomes {BINARY_SWITCH: [Porch], MULTILEVEL_SWITCH:
     * [hall]}, the merge leaves {BINARY_SWITCH: [Porch, hall]}, and the name sort gives one parent
     * row with [hall, Porch].
     */
    private void organizeAndOrderDataList() {
        // Cleared first because the constructors and every refresh call this method; without the
        // clear each refresh would append a second copy of every row.
        devicesTypesList.clear();
        // get updated group object
        List<Group> groupsList = RGSystem.getInstance().getHaManager().getGroups();
        // If no group from HAManager has the same uid, the loop ends without a match and the
        // previously held group object is used unchanged.
        for (Group groupItem : groupsList) {
            if (groupItem.getUid() == group.getUid()) {
                group = groupItem;
                break;
            }
        }
        // create devices group list
        List<Device> devicesList = new ArrayList<Device>();
        List<Integer> groupDevicesList = group.getDeviceList();
        // The outer loop follows the order of the group's uid list; a uid with no matching device
        // adds nothing, and the contains check keeps a uid listed twice down to a single row.
        for (int i = 0; i < groupDevicesList.size(); i++) {
            for (Device device : RGSystem.getInstance().getHaManager().getDevices()) {
                if (device.getUid() == groupDevicesList.get(i)) {
                    if (devicesList.contains(device) == false) {
                        devicesList.add(device);
                    }
                }
            }
        }
        // Create a HashMap object
        HashMap<String, ArrayList<Device>> hm = new HashMap<String, ArrayList<Device>>();
        // The bucket key is HAManager's type string for the device, the same string
        // setChildViewByDeviceType later switches on.
        for (Device d : devicesList) {
            String deviceTypeString = RGSystem.getInstance().getHaManager().getDeviceTypeStr(d);
            if (hm.containsKey(deviceTypeString)) {
                ArrayList<Device> devicesListTmpExist = hm.get(deviceTypeString);
                devicesListTmpExist.add(d);
            } else {
                ArrayList<Device> devicesListTmpNew = new ArrayList<Device>();
                devicesListTmpNew.add(d);
                hm.put(deviceTypeString, devicesListTmpNew);
            }
        }

        // multilevel switches are listed together with the binary switches
        if (hm.get("BINARY_SWITCH") != null && hm.get("MULTILEVEL_SWITCH") != null && hm.get("BINARY_SWITCH") != null) {
            hm.get("BINARY_SWITCH").addAll(hm.get("MULTILEVEL_SWITCH"));
            hm.remove("MULTILEVEL_SWITCH");
        }

        // Get all keys from sorted HashMap
        TreeSet<String> keysList = new TreeSet<String>(hm.keySet());

        // now iterate keys and sort device names
        for (String key : keysList) {
            ArrayList<Device> devicesListTmp = hm.get(key);
            // sort the devices list
            Collections.sort(devicesListTmp, new Comparator<Device>() {
                @Override
                public int compare(Device s1, Device s2) {
                    // The comparison is case-insensitive through toLowerCase in the default
                    // locale; every device name must be non-null here, since toLowerCase is called
                    // on both.
                    return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
                }
            });
            // add organized lists
            devicesTypesList.add(new Pair<>(key, devicesListTmp));
        }

    }

    @Override
    public int getGroupCount() {
        return devicesTypesList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition and childPosition come from the list view and must be within the current
        // devicesTypesList; ArrayList.get throws for an index out of range.
        return devicesTypesList.get(groupPosition).second.size();
    }

    @Override
    public Pair<String, ArrayList<Device>> getGroup(int groupPosition) {
        return devicesTypesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return devicesTypesList.get(groupPosition).second.get(childPosition);
    }

    /**
     * Every group and child id is 0; this is consistent with hasStableIds returning false, which
     * tells the list view not to use these ids.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    // returns the value that will be displayed in the group row
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses convertView when given one, reading the holder from its tag; a fresh row is
        // inflated only when convertView is null.
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_row, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.checkedTextView = (CheckedTextView) convertView;
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // colorize more deeply
        DesignController designController = DesignController.getInstance(fragmentActivity);
        if (designController != null) {
            designController.setTabViewBackgroundColor(convertView);
        }

        Pair<String, ArrayList<Device>> devicesType = getGroup(groupPosition);
        // getDeviceTypeName returns a string resource id, which setText(int) resolves; the checked
        // state mirrors isExpanded so the row's indicator follows expansion.
        groupViewHolder.checkedTextView.setText(getDeviceTypeName(devicesType.first));
        groupViewHolder.checkedTextView.setChecked(isExpanded);
        return convertView;
    }

    @Override
    // returns the value that will be displayed in the expanded rows (of the group)
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // The row is inflated once and its subviews cached in the holder; every later bind of a
        // recycled row goes through the else branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_group_details, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.relativeLayoutDevice = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutDevice);
            childViewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            childViewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
            childViewHolder.buttonOnOff = (Button) convertView.findViewById(R.id.buttonOnOff);
            childViewHolder.relativeLayoutSeekBar = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutSeekBar);
            childViewHolder.buttonViewLamp = (ImageButton) convertView.findViewById(R.id.buttonViewLamp);
            childViewHolder.progressBarActivate = (ProgressBar) convertView.findViewById(R.id.progressBarActivate);
            childViewHolder.seekBarStrength = (SeekBar) convertView.findViewById(R.id.seekBarStrength);
            childViewHolder.imageViewMinus = (ImageView) convertView.findViewById(R.id.imageViewMinus);
            childViewHolder.imageViewPlus = (ImageView) convertView.findViewById(R.id.imageViewPlus);
            childViewHolder.progressBarActivate = (ProgressBar) convertView.findViewById(R.id.progressBarActivate);
            // The DesignController is resolved from the row's own context and later used by the
            // climate control row to color its button.
            childViewHolder.designController = DesignController.getInstance(convertView.getContext());
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        // The child at this position is always a Device, since devicesTypesList holds only Device
        // lists.
        Device device = (Device) getChild(groupPosition, childPosition);
        Log.i(TAG, String.format("Device Name %s", device.getName()));
        // Populate child view fields
        setDeviceName(device, childViewHolder);
        setDeviceDescription(device, childViewHolder);
        // populate controller view elements according to the device type
        String deviceTypeStr = RGSystem.getInstance().getHaManager().getDeviceTypeStr(device);
        setChildViewByDeviceType(childViewHolder, device, deviceTypeStr);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; all interaction goes through the buttons and seek bar
        // inside the row.
        return false;
    }

    /**
     * Maps a type key to a string resource id; both switch keys map to the lighting label, and any
     * string not listed, including null-free unknown types, maps to the other label.
     */
    private int getDeviceTypeName(String type) {
        int ret;
        switch (type) {

            case "BINARY_SWITCH":
            case "MULTILEVEL_SWITCH":
                ret = R.string.lighting;
                break;
            case "THERMOSTAT":
                ret = R.string.climate_control;
                break;
            case "BOILER":
                ret = R.string.water_heater;
                break;
            case "SHUTTER":
                ret = R.string.shutters_and_curtains;
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                ret = R.string.door_locks;
                break;
            default:
                ret = R.string.other;
                break;
        }
        return ret;
    }

    private void setDeviceDescription(Device device, ChildViewHolder childViewHolder) {
        // getStateText returns an empty string for types it does not handle, which leaves the
        // description line blank.
        String description = getStateText(device);
        childViewHolder.textViewDescription.setText(description);
    }

    private void setDeviceName(Device device, ChildViewHolder childViewHolder) {
        // Falls back from the name to the product description and then to the device string plus
        // "#" and the uid; for uid 12 with no name or description the row reads the device string
        // followed by "#12".
        if (device.getName() == null || device.getName().equals("")) {
            if (!TextUtils.isEmpty(device.getProductDescription())) {
                childViewHolder.textViewName.setText(device.getProductDescription());
            } else {
                childViewHolder.textViewName.setText(fragmentActivity.getString(R.string.device) + "#" + device.getUid());
            }
        } else {
            childViewHolder.textViewName.setText(device.getName());
        }
    }

    /**
     * Dispatches on the type string. GENERIC_TYPE_ENTRY_CONTROL is split further by specific type,
     * and types other than door lock and barrier addon get the fallback row there.
     */
    private void setChildViewByDeviceType(ChildViewHolder childViewHolder, Device device, String deviceTypeStr) {
        switch (deviceTypeStr) {
            case "BINARY_SWITCH":
                setChildViewByDeviceTypeBinarySwitch(childViewHolder, device);
                break;
            case "MULTILEVEL_SWITCH":
                setChildViewByDeviceMultiLevelSwitch(childViewHolder, device);
                break;
            case "BOILER":
                setChildViewByDeviceTypeWaterHeater(childViewHolder, device);
                break;
            case "THERMOSTAT":
                setChildViewByDeviceTypeClimateControl(childViewHolder, device);
                break;
            case "SHUTTER":
                setChildViewByDeviceMultiLevelSwitchShutter(childViewHolder, device);
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                // The specific type comes from the static HAManager helper and must be non-null,
                // since equalsIgnoreCase is called on it; any entry-control device that is neither
                // a keypad door lock nor a barrier addon gets the default row.
                String specificTypeStr = HAManager.getDeviceTypeStrSpecific(device);
                if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    setChildViewByDeviceTypeDoorLock(childViewHolder, device);
                } else if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    setChildViewByDeviceTypeGarageDoor(childViewHolder, device);
                } else {
                    setChildViewByDeviceTypeDefault(childViewHolder, device);
                }
                break;
            default:
                setChildViewByDeviceTypeDefault(childViewHolder, device);
                break;
        }
    }

    /**
     * Water heater row: only the image button is shown. When the device is alive and has
     * SWITCH_BINARY data a tap toggles it; otherwise the tap shows the device unavailable dialog.
     */
    private void setChildViewByDeviceTypeWaterHeater(ChildViewHolder childViewHolder, Device device) {
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        // Both branches set the image, selection, spinner and click listener, so a recycled row
        // never keeps state from a previously bound device.
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
            if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                childViewHolder.buttonOnOff.setText(fragmentActivity.getString(R.string.turn_on));
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonOnOff.setText(fragmentActivity.getString(R.string.turn_off));
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            relativeLayoutParams.setMargins(0, 0, 10, 0);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(view -> {
                // Blocks repeated taps while the request runs; the rebuild after the response
                // rebinds the row, and setOnClickListener makes the view clickable again.
                childViewHolder.buttonViewLamp.setClickable(false);
                childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                // The on/off state is read from HAManager at tap time, not from the image, and is
                // inverted: on sends 0, off sends 255.
                float value = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? 0 : 255;
                DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "SWITCH_BINARY", device.getUid(), device.getStatus());
                makePostRequestUpdateDevices(newDeviceArray);
            });
        } else {
            // Not alive, or no SWITCH_BINARY data: the row shows the off image and a tap only
            // shows the unavailable dialog.
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_off));
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                }
            });
        }
    }

    /**
     * Turns a shutter level into display text. Levels above 99 are clamped to 99, then scaled by
     * 1.010101, close to 100/99. Traces: 0 gives the fully closed text, 50 gives round(50.505) =
     * 51 in the value_opened format, 98 gives 99, and 99 gives 100, the fully opened text.
     */
    private String getStateTextShutter(int functionValue) {
        // check if we received "unknown" state for shutter
        if (functionValue == -1914) {
            return fragmentActivity.getString(R.string.unknown);
        }
        if (functionValue > 99) functionValue = 99;
        // scale the 0..99 level to 0..100 percent
        float progressPercent = 1.010101f;
        // Math.round of a float yields an int, and only an input of 99 or more reaches exactly
        // 100.
        int realValue = Math.round(functionValue * progressPercent);
        if (realValue == 0) {
            return fragmentActivity.getText(R.string.fully_closed).toString();
        } else if (realValue == 100) {
            return fragmentActivity.getText(R.string.fully_opened).toString();
        } else {
            return String.format(Locale.getDefault(), fragmentActivity.getString(R.string.value_opened), realValue);
        }
    }

    /**
     * Builds the description line from HAManager data by type string. Types not listed, and
     * entry-control devices that are neither of the two specific types handled below, return an
     * empty string.
     */
    private String getStateText(Device device) {
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        String deviceTypeStr = haManager.getDeviceTypeStr(device);
        String description = "";
        switch (deviceTypeStr) {
            case "BINARY_SWITCH":
                if (haManager.isDeviceAlive(device) &&
                        (haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
                    description = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? fragmentActivity.getString(R.string.on) : fragmentActivity.getString(R.string.off);
                } else {
                    description = fragmentActivity.getString(R.string.device_not_alive);
                }
                break;
            case "BOILER":
                if (haManager.isDeviceAlive(device) &&
                        (haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
                    description = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? fragmentActivity.getString(R.string.on) : fragmentActivity.getString(R.string.off);
                } else {
                    description = fragmentActivity.getString(R.string.device_not_alive);
                }
                break;
            case "THERMOSTAT":
                // The thermostat text is "N/A" unless the THERMOSTAT_SETPOINT function has
                // property 1, in which case its float value is shown with °C, for example 21.5
                // gives "21.5°C"; liveness is not checked for this type.
                description = "N/A";
                Function functionThermostatSetPoint = RGSystem.getInstance().getHaManager().getFunction(device, "THERMOSTAT_SETPOINT");
                if (functionThermostatSetPoint != null) {
                    Property property = RGSystem.getInstance().getHaManager().getProperty(functionThermostatSetPoint, 1);
                    if (property != null) {
                        description = String.valueOf(property.getValueFloat()) + "°C";
                    }
                }
                break;
            case "MULTILEVEL_SWITCH":
                if (haManager.isDeviceAlive(device) &&
                        (haManager.isDeviceHasData(device, "SWITCH_MULTILEVEL"))) {
                    // The text uses getMultiLevelSwitchValueToShow; a level of 40 gives the on
                    // string, a comma, the dimmer string and "40%", while 0 or less gives the off
                    // string.
                    int level = haManager.getMultiLevelSwitchValueToShow(device);
                    description = level > 0 ? fragmentActivity.getString(R.string.on) + ", " + fragmentActivity.getString(R.string.dimmer) + " " + String.valueOf(level) + "%" : fragmentActivity.getString(R.string.off);
                } else {
                    description = fragmentActivity.getString(R.string.device_not_alive);
                }
                break;
            case "SHUTTER":
                if (haManager.isDeviceAlive(device) &&
                        (haManager.isDeviceHasData(device, "SWITCH_MULTILEVEL"))) {
                    // Shutters pass the raw multilevel value to getStateTextShutter, which does
                    // the clamping and percent scaling.
                    int functionValue = haManager.getMultiLevelSwitchValue(device);
                    description = getStateTextShutter(functionValue);
                } else {
                    description = fragmentActivity.getString(R.string.device_not_alive);
                }
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                // The specific type is the third comma-separated field of the type string, so
                // "A,B,SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK" selects the lock branch; with fewer
                // than three fields it stays empty and neither branch matches.
                String[] tmpSpecificSubClass = device.getType().split(",");
                String specificTypeStr = "";
                if (tmpSpecificSubClass.length > 2) {
                    specificTypeStr = tmpSpecificSubClass[2];
                }
                if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    // The lock text does not check liveness; any value above 0 reads as locked, 0
                    // or below as unlocked.
                    int functionValue = haManager.getDoorLockValue(device);
                    String lockState = functionValue > 0 ? fragmentActivity.getString(R.string.locked) : fragmentActivity.getString(R.string.unlocked);
                    String batteryStatus = getBatteryPercent(device);
                    // Result form: lock state, then the battery label and getBatteryPercent in
                    // parentheses, for example locked with 80 percent gives the locked string
                    // followed by "(" battary label ":80%)".
                    description = lockState + " (" + fragmentActivity.getString(R.string.battary) + ":" + batteryStatus + ")";
                } else if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    if (haManager.isDeviceAlive(device) &&
                            (haManager.isDeviceHasData(device, "BARRIER_OPERATOR_SET"))) {
                        // Barrier values map as 0 to closed, 255 to open and 253 to the door
                        // problem text; every other value also reads as open.
                        int functionValue = haManager.getFunctionValue(device, "BARRIER_OPERATOR_SET");
                        if (functionValue == 0) {
                            description = fragmentActivity.getString(R.string.closed);
                        } else if (functionValue == 255) {
                            description = fragmentActivity.getString(R.string.open);
                        } else if (functionValue == 253) {
                            description = fragmentActivity.getString(R.string.door_problem);
                        } else {
                            description = fragmentActivity.getString(R.string.open);
                        }
                    } else {
                        description = fragmentActivity.getString(R.string.device_not_alive);
                    }
                }
                break;
        }
        return description;
    }

    /**
     * Thermostat row: only the Set button is shown. A tap opens ThermostatFragment in
     * R.id.frame_container with the Device under the "DEVICE" key, and the transaction is added to
     * the back stack so Back returns to this list.
     */
    private void setChildViewByDeviceTypeClimateControl(ChildViewHolder childViewHolder, final Device device) {
        hideSeekBarAndLampShowOnOff(childViewHolder);
        childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
        childViewHolder.buttonOnOff.setText(R.string.set);
        childViewHolder.buttonOnOff.setSelected(false);
        childViewHolder.buttonOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Device is passed through a Bundle as a Parcelable, so the device must be
                // Parcelable for putParcelable to accept it.
                Bundle bundle = new Bundle();
                bundle.putParcelable("DEVICE", device);
                Fragment topFragment = new ThermostatFragment();
                topFragment.setArguments(bundle);
                String deviceDescription;
                // The title is the device name when non-empty, otherwise the product description;
                // getName must be non-null here since equals is called on it.
                if (!device.getName().equals("")) {
                    deviceDescription = device.getName();
                } else {
                    deviceDescription = device.getProductDescription();
                }
                // Pass data to ActionBar from the fragment which content will be displayed in it
                fragmentActivity.setTitle(deviceDescription);
                // The activity title and SharedState both receive the same literal title string,
                // with the resource id slot set to -1.
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(deviceDescription);
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, topFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // The button is colored through the holder's DesignController after its text and selection
        // are set.
        childViewHolder.designController.setButtonImageColor(childViewHolder.buttonOnOff);
    }

    /**
     * Shared visibility preset for rows that only need the text button; only the climate control
     * row calls it.
     */
    private void hideSeekBarAndLampShowOnOff(ChildViewHolder childViewHolder) {
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.GONE);
        childViewHolder.buttonOnOff.setVisibility(View.VISIBLE);
    }

    /**
     * Dimmer row with seek bar and lamp button. The seek bar position comes from
     * getMultiLevelSwitchValue, while getStateText uses getMultiLevelSwitchValueToShow. A lamp tap
     * toggles between 0 and 90 at once; a drag sends the released level one second after release.
     */
    private void setChildViewByDeviceMultiLevelSwitch(final ChildViewHolder childViewHolder, final Device device) {
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.VISIBLE);
        // The listener left by the previously bound device is removed before setProgress,
        // otherwise that listener would react to this programmatic change, reverting it or
        // rewriting the row's icon and text.
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(null);
        int level = haManager.getMultiLevelSwitchValue(device);
        childViewHolder.seekBarStrength.setProgress(level);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        // Set seek bar images according customer color
        RGSystem rgSystem = RGSystem.getInstance();
        RGColorMap rgColorMap = RGColorMap.getInstance();
        // Under any of the three design flags, and only when the color map has colors, the
        // progress drawable is tinted white with SRC_ATOP.
        if ((rgSystem.isFalckDesign() || rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign()) && rgColorMap.getColors().size() > 0) {
            Drawable drawable = childViewHolder.seekBarStrength.getProgressDrawable();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            childViewHolder.seekBarStrength.setProgressDrawable(drawable);
        }
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        // Enabled state is set in both branches because a recycled row may come from a device with
        // the opposite state.
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "SWITCH_MULTILEVEL"))) {
            childViewHolder.seekBarStrength.setEnabled(true);
            childViewHolder.imageViewMinus.setEnabled(true);
            childViewHolder.imageViewPlus.setEnabled(true);
            if (haManager.isSwitchDeviceOn(device, "SWITCH_MULTILEVEL")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }
        } else {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.seekBarStrength.setEnabled(false);
            childViewHolder.imageViewMinus.setEnabled(false);
            childViewHolder.imageViewPlus.setEnabled(false);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
        }
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
        relativeLayoutParams.setMargins(0, 0, 10, 0);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
        childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liveness and data are checked again at tap time, since the row may have been
                // bound while HAManager held older data.
                if (haManager.isDeviceAlive(device) &&
                        (haManager.isDeviceHasData(device, "SWITCH_MULTILEVEL"))) {
                    // Cancels any pending seek bar send for this uid so a delayed drag value
                    // cannot arrive after, and override, this toggle.
                    if (runnableHashMap.containsKey(device.getUid())) {
                        Runnable runnableRef = runnableHashMap.get(device.getUid());
                        childViewHolder.seekBarStrength.removeCallbacks(runnableRef);
                    }
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.seekBarStrength.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    // The stored value comes from HAManager, while the seek bar value is what the
                    // row currently shows.
                    int currentPosFromHaStorage = haManager.getMultiLevelSwitchValueToShow(device);
                    // In integer arithmetic p * 99 / 99 is p again, so this equals the seek bar
                    // progress, for example 37 gives 37.
                    int currentPosFromSeekProgress = Math.round(childViewHolder.seekBarStrength.getProgress() * 99 / 99);// hardcoded start from 0 to 99
                    // The three conditions reduce to: turn off when the seek bar is above 0 and
                    // the stored value is not negative, otherwise turn on. Example: stored 40 and
                    // bar 40 sends 0; stored 0 and bar 0 sends 90.
                    float newLevel;
                    // if the lamp is on, or the seek bar shows a level, turn it off
                    if (((currentPosFromHaStorage > 0 && currentPosFromHaStorage == currentPosFromSeekProgress) ||
                            (currentPosFromHaStorage > 0 && currentPosFromSeekProgress > 0) ||
                            (currentPosFromHaStorage == 0 && currentPosFromSeekProgress > 0))) {
                        childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                        childViewHolder.buttonViewLamp.setSelected(false);
                        childViewHolder.seekBarStrength.setProgress(0);
                        newLevel = 0;
                    } else {// otherwise turn it on with the default level
                        childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                        childViewHolder.buttonViewLamp.setSelected(true);
                        // Turning on always uses level 90 and sets the seek bar to match before
                        // the request is sent.
                        childViewHolder.seekBarStrength.setProgress(90);
                        newLevel = 90;
                    }
                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, newLevel, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                } else {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                }
            }
        });
        // Final alias of the holder, read by the anonymous listener and its delayed Runnable.
        final ChildViewHolder childViewHolderCanged = childViewHolder;
        // Name shown at bind time; the delayed send compares it with the row's current name to
        // tell whether the recycled row still belongs to this device.
        final String fText = childViewHolder.textViewName.getText().toString();
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Stays false until a touch starts on a live device; while it is false every progress
            // change is reverted to prevProgressValue.
            private boolean shouldHandle = false;
            // Starts as the progress set during bind, then is refreshed at each touch start.
            private int prevProgressValue = childViewHolderCanged.seekBarStrength.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Reverting here keeps a dead device's bar at its old position during a rejected
                // drag.
                if (!shouldHandle) {
                    seekBar.setProgress(prevProgressValue);
                    return;
                }

                String description = "";
                // progressValue is a field of this anonymous listener, declared further down.
                this.progressValue = progressValue;
                int currentPosFromHaStorage = progressValue;
                // 0 shows the off icon and text; any other level shows the on icon and the on,
                // dimmer and percent text, where the factor is 1 so 55 gives "55%".
                if (currentPosFromHaStorage == 0) {
                    childViewHolderCanged.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                    childViewHolderCanged.buttonViewLamp.setSelected(false);
                    description = fragmentActivity.getText(R.string.off).toString();
                } else {
                    childViewHolderCanged.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                    childViewHolderCanged.buttonViewLamp.setSelected(true);
                    double progressPercent = 99 / 99f;
                    int percents = (int) Math.round((currentPosFromHaStorage * progressPercent * 99) / 99f);
                    description = fragmentActivity.getText(R.string.on).toString() + ", " + fragmentActivity.getText(R.string.dimmer).toString() + " " + String.valueOf(percents) + "%";
                }
                childViewHolderCanged.textViewDescription.setText(description);
            }

            private int progressValue = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Disables list rebuilds for the duration of the drag, so a response for another
                // device cannot rebind this row while the user holds the thumb.
                mIsListUpdateDisabled = true;

                prevProgressValue = seekBar.getProgress();
                // device is not alive
                if (!haManager.isDeviceAlive(device)) {
                    shouldHandle = false;
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                } else {
                    shouldHandle = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Cleared before the shouldHandle check, so a rejected drag does not leave
                // rebuilds disabled.
                mIsListUpdateDisabled = false;

                if (!shouldHandle) {
                    return;
                }
                // The level is captured at release; later bar movements do not change what this
                // Runnable sends.
                final int value = seekBar.getProgress();
                // send the new level after a delay
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Both controls stop taking clicks while the request runs; the rebuild
                        // after the response restores them when the row is rebound.
                        childViewHolderCanged.buttonViewLamp.setClickable(false);
                        childViewHolderCanged.seekBarStrength.setClickable(false);
                        // If the device text name is the same one that called this device update - show the progress bar
                        if (childViewHolderCanged.textViewName.getText().toString().equals(fText)) {
                            // Shown only if the row still displays the same name captured at bind
                            // time, so a recycled row now bound to another device does not show
                            // this device's spinner.
                            childViewHolderCanged.progressBarActivate.setVisibility(View.VISIBLE);
                        }
                        DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                        makePostRequestUpdateDevices(newDeviceArray);
                    }
                };
                // Set value to HashMap and list from data set removing old object by the same id
                if (runnableHashMap.containsKey(device.getUid())) {
                    Runnable runnableRef = runnableHashMap.get(device.getUid());
                    childViewHolderCanged.seekBarStrength.removeCallbacks(runnableRef);
                }
                // Debounce by uid: release at 30 and then at 60 within one second removes the
                // first Runnable, so only 60 is sent.
                runnableHashMap.put(device.getUid(), runnable);
                childViewHolderCanged.seekBarStrength.postDelayed(runnable, 1000);
            }
        });
    }

    // Based on setChildViewByDeviceMultiLevelSwitch, adapted for shutters
    private void setChildViewByDeviceMultiLevelSwitchShutter(final ChildViewHolder childViewHolder, final Device device) {
        // Shutter row, built like the dimmer row but with levels 0..99: the bar and the minus and
        // plus icons are always enabled, the icon follows getDrawableResourceShutter, a tap
        // toggles between 0 and 99 checking only liveness, and drags do not set
        // mIsListUpdateDisabled.
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.VISIBLE);
        // for shutter we want to set 99 max
        int level = haManager.getMultiLevelSwitchValue(device);
        // Max 99 matches the shutter level range, so a fully open shutter fills the bar.
        childViewHolder.seekBarStrength.setMax(99);
        childViewHolder.seekBarStrength.setEnabled(true);
        childViewHolder.imageViewMinus.setEnabled(true);
        childViewHolder.imageViewPlus.setEnabled(true);
        // Clears the previous device's listener before setProgress, for the same reason as in the
        // dimmer row.
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(null);
        childViewHolder.seekBarStrength.setProgress(level);
        // The icon picks a level bucket, and the minus and plus icons are replaced with roller
        // down and up images.
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        // setting dynamic state image for shutter icon
        childViewHolder.buttonViewLamp.setImageResource(getDrawableResourceShutter(level));
        // setting icons for shutter roller button
        childViewHolder.imageViewMinus.setImageResource(R.drawable.ha_roller_down);
        // Because rows are recycled, a dimmer bound later to this row gets its own listener but
        // keeps these roller images and the max of 99.
        childViewHolder.imageViewPlus.setImageResource(R.drawable.ha_roller_up);
        // Set selected state for roller button
        if (level == 0) {
            // Any opening above 0 marks the button selected; a closed shutter clears it.
            childViewHolder.buttonViewLamp.setSelected(false);
        } else {
            childViewHolder.buttonViewLamp.setSelected(true);
        }
        // Set seek bar images according customer color
        RGSystem rgSystem = RGSystem.getInstance();
        // Unlike the dimmer row, this tint does not also require a non-empty color map.
        if (rgSystem.isFalckDesign() || rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign()) {
            Drawable drawable = childViewHolder.seekBarStrength.getProgressDrawable();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            childViewHolder.seekBarStrength.setProgressDrawable(drawable);
        }
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
        relativeLayoutParams.setMargins(0, 0, 10, 0);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
        childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only liveness is checked here; the dimmer row also requires SWITCH_MULTILEVEL
                // data.
                if (haManager.isDeviceAlive(device)) {
                    if (runnableHashMap.containsKey(device.getUid())) {
                        Runnable runnableRef = runnableHashMap.get(device.getUid());
                        childViewHolder.seekBarStrength.removeCallbacks(runnableRef);
                    }
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.seekBarStrength.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    float newLevel;
                    // The decision reads only the seek bar: any opening above 0 closes to 0, a
                    // closed bar opens to 99.
                    int currentPosFromSeekProgress = childViewHolder.seekBarStrength.getProgress();
                    // if the shutter is open at any level, close it
                    if (currentPosFromSeekProgress > 0) {
                        childViewHolder.buttonViewLamp.setImageResource(R.drawable.ha_roller_closed);
                        childViewHolder.buttonViewLamp.setSelected(false);
                        childViewHolder.seekBarStrength.setProgress(0);
                        newLevel = 0;
                    } else {// otherwise open it fully
                        childViewHolder.buttonViewLamp.setImageResource(R.drawable.ha_roller_open);
                        childViewHolder.buttonViewLamp.setSelected(true);
                        childViewHolder.seekBarStrength.setProgress(99);
                        newLevel = 99;
                    }

                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, newLevel, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                } else {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                }
            }
        });
        final ChildViewHolder childViewHolderCanged = childViewHolder;
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean shouldHandle = false;
            private int prevProgressValue = childViewHolderCanged.seekBarStrength.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (!shouldHandle) {
                    seekBar.setProgress(prevProgressValue);
                    return;
                }

                // Icon and text follow the drag; 60 gives the 60-percent roller image and the
                // value_opened text with 61, since round(60 × 1.010101) = 61.
                this.progressValue = progressValue;
                if (this.progressValue == 0) {
                    childViewHolderCanged.buttonViewLamp.setImageResource(R.drawable.ha_roller_closed);
                    childViewHolderCanged.buttonViewLamp.setSelected(false);
                } else {
                    childViewHolderCanged.buttonViewLamp.setImageResource(getDrawableResourceShutter(this.progressValue));
                    childViewHolderCanged.buttonViewLamp.setSelected(true);
                }
                String description = getStateTextShutter(this.progressValue);
                childViewHolderCanged.textViewDescription.setText(description);
            }

            private int progressValue = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // prevProgressValue is the level to revert to if the device is not alive.
                prevProgressValue = seekBar.getProgress();
                // device is not alive
                if (!haManager.isDeviceAlive(device)) {
                    shouldHandle = false;
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                } else {
                    shouldHandle = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike the dimmer row, no list-update flag is cleared here because none was set
                // at touch start.
                if (!shouldHandle) {
                    return;
                }
                // Captured at release so the delayed send uses the level the user let go at.
                final int value = seekBar.getProgress();
                // send the new level after a delay
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        childViewHolderCanged.buttonViewLamp.setClickable(false);
                        childViewHolderCanged.seekBarStrength.setClickable(false);
                        childViewHolderCanged.progressBarActivate.setVisibility(View.VISIBLE);
                        DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                        makePostRequestUpdateDevices(newDeviceArray);
                    }
                };
                // Set value to HashMap and list from data set removing old object by the same id
                if (runnableHashMap.containsKey(device.getUid())) {
                    Runnable runnableRef = runnableHashMap.get(device.getUid());
                    childViewHolderCanged.seekBarStrength.removeCallbacks(runnableRef);
                }
                // Same per-uid debounce as the dimmer row; here the spinner is shown without
                // checking whether the row still belongs to this device.
                runnableHashMap.put(device.getUid(), r);
                childViewHolderCanged.seekBarStrength.postDelayed(r, 1000);
            }
        });
    }

    /**
     * Fallback row for types without a dedicated layout: generic on and off images over
     * SWITCH_BINARY, with a tap toggle when the device is alive and has data.
     */
    private void setChildViewByDeviceTypeDefault(final ChildViewHolder childViewHolder, Device device) {
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        // Devices without SWITCH_BINARY data end up in the else branch even when alive, so their
        // tap only shows the unavailable dialog.
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
            if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            relativeLayoutParams.setMargins(0, 0, 10, 0);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    // Same inversion as the other binary rows: on sends 0, off sends 255.
                    float value = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? 0 : 255;
                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "SWITCH_BINARY", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                }
            });
        } else {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_off));
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                }
            });
        }
    }

    /**
     * Binary switch row: same flow as the default row but with lamp images, since these devices
     * sit under the lighting label.
     */
    private void setChildViewByDeviceTypeBinarySwitch(final ChildViewHolder childViewHolder, Device device) {
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
            if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            relativeLayoutParams.setMargins(0, 0, 10, 0);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    // The current state is read from HAManager at tap time so a tap always inverts
                    // the stored state, whatever the image shows.
                    float value = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? 0 : 255;
                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "SWITCH_BINARY", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                }
            });
        } else {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(view -> {
                DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message),
                        fragmentActivity.getString(R.string.general_error));
            });
        }
    }

    /**
     * Door lock row. The click behavior depends on liveness and DOOR_LOCK_OPERATION_SET data,
     * while the image below depends on data only: on shows the locked image and clears selection,
     * off or missing data shows unlocked and sets it.
     */
    private void setChildViewByDeviceTypeDoorLock(final ChildViewHolder childViewHolder, final Device device) {

        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "DOOR_LOCK_OPERATION_SET"))) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            relativeLayoutParams.setMargins(0, 0, 10, 0);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    // Locked, as reported by isSwitchDeviceOn, sends 0 and unlocked sends 255.
                    float value = haManager.isSwitchDeviceOn(device, "DOOR_LOCK_OPERATION_SET") ? 0 : 255;
                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "DOOR_LOCK_OPERATION_SET", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                }
            });
        } else {
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(view -> {
                DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message),
                        fragmentActivity.getString(R.string.general_error));
            });
        }
        // Runs after either branch, so even a dead device shows its last known lock image.
        if (haManager.isDeviceHasData(device, "DOOR_LOCK_OPERATION_SET")) {
            if (haManager.isSwitchDeviceOn(device, "DOOR_LOCK_OPERATION_SET")) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_locked));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_unlocked));
                childViewHolder.buttonViewLamp.setSelected(true);
            }
        } else {
            childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_unlocked));
            childViewHolder.buttonViewLamp.setSelected(true);
        }
    }

    /**
     * Garage door row: toggling follows the same pattern as the lock, and the image comes from the
     * BARRIER_OPERATOR_SET value whether or not the device is alive.
     */
    private void setChildViewByDeviceTypeGarageDoor(final ChildViewHolder childViewHolder, final Device device) {

        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(View.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(View.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        boolean isDeviceAlive = haManager.isDeviceAlive(device);
        if (isDeviceAlive &&
                (haManager.isDeviceHasData(device, "BARRIER_OPERATOR_SET"))) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            relativeLayoutParams.setMargins(0, 0, 10, 0);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                    float value = haManager.isSwitchDeviceOn(device, "BARRIER_OPERATOR_SET") ? 0 : 255;
                    DeviceArray newDeviceArray = haManager.buildDeviceArray(1, value, "BARRIER_OPERATOR_SET", device.getUid(), device.getStatus());
                    makePostRequestUpdateDevices(newDeviceArray);
                }
            });
        } else {
            childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                }
            });
        }
        // 0 shows closed, 255 open, 253 stopped; any other value shows open and selected, matching
        // the open text in getStateText.
        if (haManager.isDeviceHasData(device, "BARRIER_OPERATOR_SET")) {
            int functionValue = haManager.getFunctionValue(device, "BARRIER_OPERATOR_SET");
            if (functionValue == 0) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_closed));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else if (functionValue == 255) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_open));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else if (functionValue == 253) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_stopped));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_open));
                childViewHolder.buttonViewLamp.setSelected(true);
            }
        } else {
            // Without barrier data the row shows the closed image; selection is left as the branch
            // above set it.
            childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_closed));
        }
    }

    /**
     * Reads property 1 of the BATTERY function and truncates it to an int, so 87.6 gives "87%";
     * returns "N/A" when the function or property is missing.
     */
    private String getBatteryPercent(Device device) {
        String description = "N/A";
        // Set battery percent if it exists
        Function functionBattery = RGSystem.getInstance().getHaManager().getFunction(device, "BATTERY");
        if (functionBattery != null) {
            Property property = RGSystem.getInstance().getHaManager().getProperty(functionBattery, 1);
            if (property != null) {
                float rawValue = property.getValueFloat();
                int value = (int) rawValue;
                // 255 is shown as 0 percent.
                if (value == 255) {
                    value = 0;
                }
                // This value is shown as the unknown text instead of a percentage.
                if (value == -1914) {
                    description = fragmentActivity.getString(R.string.unknown);
                } else {
                    description = String.valueOf(value) + "%";
                }
            }
        }
        return description;
    }

    /**
     * Authenticates, then posts the device array to "device/" with the user's token, session and
     * site. A failed authentication rebuilds the rows and returns without a dialog.
     */
    private void makePostRequestUpdateDevices(final DeviceArray newDeviceArray) {

        // Only a weak reference reaches the background Runnable, and it is read again after the
        // request, so the request does not keep a closed activity in memory.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(fragmentActivity);

        // The authentication and the request run inside the Runnable handed to ICAPI.execute; row
        // rebuilds always go through organizeAndNotifyDataSetInvalidated, which posts to the UI
        // thread.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGUser rgUser = RGUser.getInstance();
                RGSystem rgSystem = RGSystem.getInstance();
                final ICAPI icapi = new ICAPI();
                String userName = rgUser.getUserName();
                String password = rgUser.getPassword();
                // Each send authenticates first with the stored user name and password.
                boolean isUserAuthenticated = icapi.authenticate(weakActivity.get(), userName, password);
                if (!isUserAuthenticated) {
                    // Rebuilding without a dialog returns the row from its spinner and unclickable
                    // state to the stored device state.
                    organizeAndNotifyDataSetInvalidated();
                    return;
                }
                // Token type, token, session id and site id are all looked up by the current user
                // name; the body is the serialized DeviceArray posted to "device/" at the URL from
                // RGSystem.
                final ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), "POST", "device/", newDeviceArray.toByteArray());
                final FragmentActivity fragmentActivity = weakActivity.get();
                // If the activity is gone or ICAPI reports that responses may not reach it, the
                // method returns without a dialog or a rebuild.
                if (fragmentActivity == null) {
                    return;
                }
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // A response body with no error means the server accepted the change.
                if (response.getResponse() != null) {
                    LogDebug.i(TAG, "makePostRequestUpdateDevices, onResponse, response=" + response);
                    if (!response.isError()) {
                        // HAManager is updated with the sent array before the rebuild, so the row
                        // shows the new state without fetching devices again.
                        RGSystem.getInstance().getHaManager().updateData(newDeviceArray);
                        organizeAndNotifyDataSetInvalidated();
                    } else {
                        // An error with a body shows the restricted operation dialog, then
                        // rebuilds the rows back to the stored state.
                        DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.restricted_operation),
                                fragmentActivity.getString(R.string.general_error));
                        organizeAndNotifyDataSetInvalidated();
                    }
                } else if (response.isError()) {
                    // No body but an error flag: a connection error. A response with neither a
                    // body nor an error flag falls past both branches, with no dialog and no
                    // rebuild.
                    final String message = response.getErrorResponse();
                    String title = fragmentActivity.getString(R.string.connection_error);
                    LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + message);
                    String errorMessage = message;
                    String errorTitle = title;
                    // On MainScreen without a connection, both message and title switch to the no
                    // network texts.
                    if (fragmentActivity instanceof MainScreen) {
                        MainScreen mainScreen = (MainScreen) fragmentActivity;
                        if (!mainScreen.isConnected()) {
                            errorMessage = fragmentActivity.getResources().getString(R.string.no_network_error);
                            errorTitle = fragmentActivity.getResources().getString(R.string.no_network);
                        }
                    }
                    // A null server message falls back to the general error text; the title stays
                    // connection error unless the network check replaced it.
                    if (errorMessage == null) {
                        errorMessage = fragmentActivity.getString(R.string.general_error);
                    }
                    DialogManager.getInstance().showErrorDialog(fragmentActivity, errorMessage, errorTitle);
                    organizeAndNotifyDataSetInvalidated();
                }
            }
        });
    }

    /**
     * Called from the response path and available to other classes. The rebuild and
     * notifyDataSetChanged run in the same UI-thread task, so the list never reads the new data
     * before the change notice.
     */
    public void organizeAndNotifyDataSetInvalidated() {
        // Skipped while the user is dragging a seek bar
        fragmentActivity.runOnUiThread(() -> {
            LogDebug.i(TAG, "organizeAndNotifyDataSetInvalidated");
            // A request that arrives during a drag is dropped, not queued; the rows catch up on
            // the next call.
            if (mIsListUpdateDisabled) {
                return;
            }
            // Update the list data
            organizeAndOrderDataList();
            // Notify to change data
            notifyDataSetChanged();
        });

    }

    // Helps to deal with dynamic drawable images for shutter plugin
    public static int getDrawableResourceShutter(int level) {
        // Maps a shutter level to an image: 0 or below gives closed, 1..25 the 20-percent image,
        // 26..50 the 40-percent one, 51..75 the 60-percent one, 76..98 the 80-percent one, and 99
        // or more the open image. Example: 30 gives the 40-percent image.
        int drawableResource = R.drawable.ha_roller_closed;
        // Clamping first lets any level above 99 fall into the open case.
        if (level > 99) {
            level = 99;
        }
        if ((level > 0) && (level <= 25)) {
            drawableResource = R.drawable.ha_roller_20_opened;
        } else if ((level > 25) && (level <= 50)) {
            drawableResource = R.drawable.ha_roller_40_opened;
        } else if ((level > 50) && (level <= 75)) {
            drawableResource = R.drawable.ha_roller_60_opened;
        } else if ((level > 75) && (level < 99)) {
            drawableResource = R.drawable.ha_roller_80_opened;
        } else if (level == 99) {
            drawableResource = R.drawable.ha_roller_open;
        }
        return drawableResource;
    }
}
