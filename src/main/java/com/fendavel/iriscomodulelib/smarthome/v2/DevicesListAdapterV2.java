/*
 * Drives an expandable list that shows the devices of one home-automation group, with one header
 * per device type and one row per device. organizeAndOrderDataList fills devicesTypesList from
 * HAManager's live device array, and getGroupView and getChildView read that list back. Each row
 * is filled from the newest live copy of its device and gets a name, a description, a primary
 * button or slider chosen by the device's functions, an optional long-press popup of secondary
 * functions, and multilevel sensor readings. A control change sends a request through Utils,
 * updates the row from a modified copy of the device, and passes refresh so the whole list can be
 * rebuilt from live data.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons.DummyButton;
import com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons.PopupButton;
import com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons.PopupButtonDialog;
import com.fendavel.iriscomodulelib.smarthome.v2.components.multilevel.RiscoMultilevel;
import com.fendavel.iriscomodulelib.smarthome.v2.listeners.OnSwitchBinaryClick;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.AirConditionerFragment;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules.ACRuleFactory;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMultilevelSensorType;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.StringResources;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.bi.BasicInformation;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adapter over devicesTypesList. The list must be rebuilt through organizeAndOrderDataList,
 * directly or via refresh, before the view can reflect new group membership or new device types.
 */
public class DevicesListAdapterV2 extends BaseExpandableListAdapter {
    private static final String TAG = "DevicesListAdapterV2";
    /**
     * Scale suffixes keyed as "sml_" plus a sensor property uid. The map is filled once by the
     * static block below and only read afterwards; it stays empty if loading fails.
     */
    private static final Map<String, String> SENSOR_SCALES = new ConcurrentHashMap<>();

    /**
     * Used to inflate both header and row layouts; inflation passes a null root.
     */
    private LayoutInflater inflater;
    /**
     * Supplies resources, strings and the support fragment manager for the thermostat screen.
     */
    private FragmentActivity fragmentActivity;
    /**
     * The group being shown. A reload swaps it for the copy with the same uid from HAManager.
     */
    private RiscoProtoBuffer.Group group;
    private final ExpandableListView parent;
    /**
     * One pair per device type: the type string and that type's devices, sorted by name. The view
     * callbacks read it by position, so it must only change together with a notify call.
     */
    private ArrayList<Pair<String, List<RiscoProtoBuffer.Device>>> devicesTypesList;

    static {
        // Any failure while parsing the raw resource is logged and swallowed, so class loading
        // never fails here and sensor lines fall back to the property name.
        try {
            SENSOR_SCALES.putAll(
                    StringResources.parse(RiscoApplication.getCurrentInstance().getBaseContext(), R.raw.sml).getMap()
            );
        } catch (Throwable t) {
            LogDebug.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Error callback for device update requests. It picks the dialog text from a liveness flag
     * captured before the request was sent.
     */
    private static class RemoteErrorEvent implements HAManager.OnPostRequestEvents.OnErrorEvent {
        private final AtomicBoolean alive;
        private final Activity activity;

        /**
         * When no activity is given, the application's current activity is used, so dialogs still
         * have a host.
         */
        private RemoteErrorEvent(@NonNull final AtomicBoolean alive, @Nullable final Activity activity) {
            this.alive = alive;
            this.activity = activity == null ?
                    RiscoApplication.getCurrentInstance().getCurrentActivity() : activity;
        }

        @Override
        public void onError(final int i, @NonNull final String s, @NonNull final String s1) {
            // A device already seen as dead at click time gets the fixed unavailable message.
            // Otherwise the two strings from the error are shown, with s1 as the message and s as
            // the title, matching the argument order used for showErrorDialog elsewhere in this
            // class.
            if(!alive.get()) {
                DialogManager.getInstance().showErrorDialog(
                        activity,
                        activity.getString(R.string.device_unavailable_message),
                        activity.getString(R.string.general_error)
                );
            } else {
                DialogManager.getInstance().showErrorDialog(activity, s1, s);
            }
        }
    }

    /**
     * Checks liveness through Utils and shows the unavailable dialog itself as a side effect when
     * the device is not alive. Callers use only the boolean; most of them still send the request
     * and keep the result for RemoteErrorEvent.
     */
    private static boolean isDeviceAlive(
            @NonNull final Activity activity,
            @NonNull final RiscoProtoBuffer.Device device
    ) {
        if(!Utils.isDeviceAlive(device)) {
            DialogManager.getInstance().showErrorDialog(
                    activity,
                    activity.getString(R.string.device_unavailable_message),
                    activity.getString(R.string.general_error)
            );
            return false;
        }
        return true;
    }

    /**
     * Builds the list straight away from the given group without reloading it, so the adapter has
     * content before the first layout pass.
     */
    public DevicesListAdapterV2(LayoutInflater inflater, FragmentActivity fragmentActivity,
                                RiscoProtoBuffer.Group group, ExpandableListView parent) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.group = group;
        devicesTypesList = new ArrayList<>();
        this.parent = parent;
        organizeAndOrderDataList(false);
    }

    /**
     * Reports a fault when the device's AC rules give no current setpoint mode; createThermostat
     * then swaps its click action for an error dialog.
     */
    private boolean airCondFault(@NonNull final RiscoProtoBuffer.Device device) {
        return ACRuleFactory.getRules(device).getCurrentSetpointMode(device) == null;
    }

    private void organizeAndOrderDataList(boolean reloadGroup) {
        // With no group there is nothing to filter by, so the list keeps whatever it held (empty
        // right after construction).
        if (group == null) {
            LogDebug.e(TAG, "Group not set for organizeAndOrderDataList(boolean)");
            return;
        }

        // With reloadGroup the group is looked up again by uid so membership changes are picked
        // up. If no match is found, the previous group object is kept.
        if (reloadGroup) {
            final RiscoProtoBuffer.Group newGroup = StreamUtils.getInstance().filterFirst(
                    RGSystem.getInstance().getHaManager().getGroups(),
                    gr -> gr.getUid() == group.getUid()
            );
            if (newGroup == null) {
                LogDebug.w(TAG, "Group not found in organizeAndOrderDataList(boolean), using the last one.");
            } else {
                group = newGroup;
            }
        }

        final List<Integer> groupDevices = group.getDeviceList();
        final RiscoProtoBuffer.DeviceArray deviceArray =
                RGSystem.getInstance().getHaManager().getLiveDevices() == null ?
                        null : RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        // No live data yet: the method returns before clearing, so the previously built list stays
        // on screen.
        if (deviceArray == null) {
            return;
        }
        // Keeps only the live devices whose uid appears in the group's device uid list.
        final List<RiscoProtoBuffer.Device> devices = StreamUtils.getInstance().filterList(
                deviceArray.getDeviceList(),
                dev -> groupDevices.contains(dev.getUid())
        );

        final HAManager haManager = RGSystem.getInstance().getHaManager();
        // The TreeMap orders the headers by the type string from HAManager, so header order does
        // not depend on device order.
        final Map<String, List<RiscoProtoBuffer.Device>> deviceTypeDevicesMap =
                new TreeMap<>(
                        StreamUtils.getInstance().collectionToMapStringAndList(
                                devices,
                                haManager::getDeviceTypeStr
                        )
                );

        // Clearing happens only after all early returns, so the list is never left half-built.
        devicesTypesList.clear();
        devicesTypesList.addAll(
                StreamUtils.getInstance().adaptCollectionToList(
                        deviceTypeDevicesMap.entrySet(),
                        entry -> {
                            // Sorts each type's devices in place by lower-cased name, so "b" and
                            // "A" come out as "A", "b".
                            Collections.sort(
                                    entry.getValue(),
                                    (dev1, dev2) ->
                                            dev1.getName().toLowerCase().compareTo(dev2.getName().toLowerCase())
                            );
                            return new Pair<>(entry.getKey(), entry.getValue());
                        }
                )
        );
    }

    @Override
    public int getGroupCount() {
        return devicesTypesList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return devicesTypesList.get(groupPosition).second.size();
    }

    @Override
    public Pair<String, List<RiscoProtoBuffer.Device>> getGroup(int groupPosition) {
        return devicesTypesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return devicesTypesList.get(groupPosition).second.get(childPosition);
    }

    /**
     * Every group and child id is 0, which is why hasStableIds reports false; the list must not
     * rely on ids to match rows across data changes.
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

    /**
     * Recycles the header view through GroupViewHolder. The header layout's root is the
     * CheckedTextView itself.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_row, null);
            holder = new GroupViewHolder();
            holder.checkedTextView = (CheckedTextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // The design controller may be absent; in that case the header keeps the layout's own
        // background.
        DesignController designController = DesignController.getInstance(fragmentActivity);
        if (designController != null) {
            designController.setTabViewBackgroundColor(convertView);
        }

        Pair<String, List<RiscoProtoBuffer.Device>> deviceTypes = getGroup(groupPosition);

        holder.checkedTextView.setText(Utils.getDeviceTypeName(deviceTypes.first));
        // The checked state mirrors expansion, so the header's check indicator follows open and
        // closed groups.
        holder.checkedTextView.setChecked(isExpanded);

        return convertView;
    }

    /**
     * The device is taken from the cached list by position, then replaced by the live device with
     * the same uid when one exists, so state changes show without rebuilding the list.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        RiscoProtoBuffer.Device device = (RiscoProtoBuffer.Device) getChild(groupPosition, childPosition);
        View rowView;
        ChildViewHolder viewHolder;
        final int uid = device.getUid();
        final RiscoProtoBuffer.DeviceArray newArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        if (newArray != null && newArray.getDeviceList() != null) {
            final RiscoProtoBuffer.Device newDevice = StreamUtils.getInstance().filterFirst(
                    RGSystem.getInstance().getHaManager().getLiveDevices().getValue().getDeviceList(),
                    dev -> dev.getUid() == uid
            );
            if (newDevice != null) {
                device = newDevice;
            }
        }

        // Row views are recycled. Every binder below must set each view it touches, because a
        // recycled row carries the previous device's visibility, listeners and icons.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.smarthome2_listitem2, null);
            viewHolder = new ChildViewHolder(rowView);
            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ChildViewHolder) rowView.getTag();
        }

        // The order matters: the type binding below may overwrite the description later, but the
        // name and the base description are set first.
        setDeviceName(device, viewHolder);
        setDeviceDescription(device, viewHolder);
        setChildViewByDeviceType(viewHolder, device);

        return rowView;
    }

    private void setDeviceDescription(RiscoProtoBuffer.Device device, ChildViewHolder holder) {
        holder.deviceDecription.setText(BasicInformation.getBasicInfo(fragmentActivity, device));
    }

    /**
     * Falls back from name to product description to a generated label. For example, uid 42 with
     * both texts empty gives the device string followed by " #42".
     */
    private void setDeviceName(RiscoProtoBuffer.Device device, ChildViewHolder holder) {
        if (!TextUtils.isEmpty(device.getName())) {
            holder.deviceName.setText(device.getName());
        } else if (!TextUtils.isEmpty(device.getProductDescription())) {
            holder.deviceName.setText(device.getProductDescription());
        } else {
            holder.deviceName.setText(String.format("%s %s%d",
                    fragmentActivity.getString(R.string.device), "#", device.getUid()));
        }
    }

    /**
     * Picks an on or off icon by category. A missing or unknown category counts as LIGHT, so only
     * WATER_HEATER gets the boiler icons and every other category gets lamp icons.
     */
    private void setSwitchBinaryState(@NonNull final RiscoProtoBuffer.Device device,
                                      @NonNull final ImageButton button, final boolean state) {


        SmartHomeCategory category = SmartHomeCategory.LIGHT;
        if (device.hasCategory()) {
            category = SmartHomeCategory.byValue(device.getCategory());
            if (category == null) {
                category = SmartHomeCategory.LIGHT;
            }
        }

        button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                state ? (category == SmartHomeCategory.WATER_HEATER ? R.drawable.ha_boiler_on :
                        R.drawable.ha_lamp_on) :
                        (category == SmartHomeCategory.WATER_HEATER ? R.drawable.ha_boiler_off :
                                R.drawable.ha_lamp_off),
                null
        ));
        // The selected state follows the on state so state-based drawables and styles match.
        button.setSelected(state);
    }

    /**
     * Runs whenRoot whenever it is non-null. The root-device lookup only happens for sub-devices
     * with a non-zero sub-device id, and its result is not used here.
     */
    private void handleCall(@NonNull final RiscoProtoBuffer.Device device,
                            @Nullable final Runnable whenRoot) {
        if (device.hasProtocolId() && device.hasSubDeviceId() && device.getSubDeviceId() != 0) {
            Utils.getRootDevice(device.getProtocolId());
        }

        if (whenRoot != null) {
            whenRoot.run();
        }
    }

    /**
     * Binds a binary switch button. The shown state comes from property 1 of SWITCH_BINARY,
     * defaulting to 0 (off).
     */
    private void createSwitchBinary(@NonNull final RiscoProtoBuffer.Device device,
                                    @NonNull final ImageButton button,
                                    @NonNull final ChildViewHolder holder) {
        int state = Utils.getPropertyValueAsInt(
                device,
                EFunctionName.SWITCH_BINARY,
                1,
                0
        );
        // A value of -1 is treated as 100, so that device shows as on.
        state = state == -1 ? 100 : state;
        setSwitchBinaryState(device, button, state > 0);
        button.setEnabled(true);
        button.setOnClickListener(v -> {
            // The target is read again at click time from the device captured at bind: 0 becomes
            // 100 and any other value becomes 0.
            final int targetState = Utils.getPropertyValueAsInt(
                    device,
                    EFunctionName.SWITCH_BINARY,
                    1,
                    0
            ) == 0 ? 100 : 0;

            // OnSwitchBinaryClick receives the device, the success action, the activity and
            // refresh, and is run at once on each click.
            new OnSwitchBinaryClick(
                    device,
                    () -> {
                        setSwitchBinaryState(device, (ImageButton) v, targetState != 0);
                        // The description is rebuilt from a builder copy that carries the new
                        // value, so the row text changes before the live data arrives.
                        final RiscoProtoBuffer.Device.Builder devBuilder =
                                RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateIntProperty(
                                devBuilder,
                                EFunctionName.SWITCH_BINARY,
                                1,
                                targetState
                        );
                        setDeviceDescription(devBuilder.build(), holder);
                    },
                    fragmentActivity,
                    this::refresh
            ).run();
        });
    }

    /**
     * Generic on and off icon for BASIC devices; selected follows the state.
     */
    private void setBasicState(@NonNull final ImageButton button, final boolean state) {
        button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                state ? R.drawable.ha_generic_on : R.drawable.ha_generic_off,
                null
        ));
        button.setSelected(state);
    }

    /**
     * Binds a BASIC button. Any non-zero value of property 1 shows as on.
     */
    private void createBasic(@NonNull final RiscoProtoBuffer.Device device,
                             @NonNull final ImageButton button,
                             @NonNull final ChildViewHolder holder) {
        final int state = Utils.getPropertyValueAsInt(
                device,
                EFunctionName.BASIC,
                1,
                0
        );

        setBasicState(button, state != 0);
        button.setEnabled(true);

        button.setOnClickListener(v -> handleCall(device, () -> {
            // Liveness is checked and captured before the request. The request is still sent when
            // the device is dead; the flag only shapes the error dialog.
            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), device));
            // Toggle target: 0 becomes 100, anything else becomes 0, for example 37 gives 0.
            final int targetState = Utils.getPropertyValueAsInt(
                    device,
                    EFunctionName.BASIC,
                    1,
                    0
            ) == 0 ? 100 : 0;
            Utils.makeSynchronousPostRequestUpdateDevice(
                    Utils.createBasicCall(
                            device.getUid(),
                            targetState
                    ),
                    () -> {
                        setBasicState((ImageButton) v, targetState != 0);
                        // On success the icon and the description are updated from a modified copy
                        // of the bound device, not from the device object itself.
                        final RiscoProtoBuffer.Device.Builder devBuilder =
                                RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateIntProperty(
                                devBuilder,
                                EFunctionName.BASIC,
                                1,
                                targetState
                        );
                        setDeviceDescription(devBuilder.build(), holder);
                    },
                    new RemoteErrorEvent(alive, getActivity()),
                    fragmentActivity,
                    this::refresh
            );
        }));
    }

    /**
     * Locked and unlocked icons. The button is selected while unlocked, the reverse of the switch
     * buttons.
     */
    private void setDoorLockState(@NonNull final ImageButton button, final boolean locked) {
        button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                locked ? R.drawable.ha_door_locked : R.drawable.ha_door_unlocked,
                null
        ));
        button.setSelected(!locked);
    }

    private void createDoorLock(@NonNull final RiscoProtoBuffer.Device device,
                                @NonNull final ImageButton button,
                                @NonNull final ChildViewHolder holder) {
        // Only the exact string DOOR_SECURED counts as locked. A missing property defaults to
        // DOOR_UNSECURED, so the lock shows as unlocked.
        boolean locked = "DOOR_SECURED".equals(Utils.getPropertyValueAsString(
                device,
                EFunctionName.DOOR_LOCK,
                1,
                "DOOR_UNSECURED"
        ));
        // The target is fixed at bind time as the opposite of the current state. Until the row is
        // rebound, repeated clicks send the same target.
        final boolean targetState = !locked;
        setDoorLockState(button, locked);
        button.setEnabled(true);
        button.setOnClickListener(v -> {
            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), device));
            handleCall(device, () -> Utils.makeSynchronousPostRequestUpdateDevice(
                    Utils.createDoorLockCall(device.getUid(), targetState),
                    () -> {
                        // The success path writes DOOR_SECURED when targetState is true and
                        // DOOR_UNSECURED otherwise, keeping the copy in line with the icon.
                        setDoorLockState(button, targetState);
                        final RiscoProtoBuffer.Device.Builder devBuilder =
                                RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateStringProperty(
                                devBuilder,
                                EFunctionName.DOOR_LOCK,
                                1,
                                targetState ? "DOOR_SECURED" : "DOOR_UNSECURED"
                        );
                        setDeviceDescription(devBuilder.build(), holder);
                    },
                    new RemoteErrorEvent(alive, getActivity()),
                    fragmentActivity,
                    this::refresh));
        });
    }

    /**
     * The stopped icon takes priority over open and closed. Selection still depends only on
     * closed, so a stopped barrier counts as selected unless its state is CLOSED.
     */
    private void setBarrierOperatorState(@NonNull final ImageButton button,
                                         final boolean closed,
                                         final boolean stopped) {
        if (stopped) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_garage_stopped,
                    null
            ));
        } else {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    closed ? R.drawable.ha_garage_closed : R.drawable.ha_garage_open,
                    null
            ));
        }

        button.setSelected(!closed);
    }

    private void createBarrierOperator(@NonNull final RiscoProtoBuffer.Device device,
                                       @NonNull final ImageButton button,
                                       @NonNull final ChildViewHolder holder) {
        // Property 1 holds the state string, defaulting to CLOSED. Property 2 holds a level,
        // defaulting to -1 when absent.
        final String state = Utils.getPropertyValueAsString(
                device,
                EFunctionName.BARRIER_OPERATOR,
                1,
                "CLOSED"
        );
        final int level = Utils.getPropertyValueAsInt(
                device,
                EFunctionName.BARRIER_OPERATOR,
                2,
                -1
        );
        final boolean closed = "CLOSED".equals(state);
        // Stopped means the state is neither CLOSED nor OPEN and the level is not at either end.
        // For example, any other state with level 50 or -1 is stopped, while the same state with
        // level 100 is not.
        final boolean stopped =
                !"CLOSED".equals(state) && !"OPEN".equals(state) &&
                        level != 0 && level != 100;

        // targetState means closed after the command: a closed barrier sends false and on success
        // shows open and writes OPEN.
        final boolean targetState = !closed;
        setBarrierOperatorState(button, closed, stopped);
        button.setEnabled(true);
        button.setOnClickListener(v -> {
            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), device));
            handleCall(device, () -> Utils.makeSynchronousPostRequestUpdateDevice(
                    Utils.createBarrierOperatorCall(device.getUid(), targetState),
                    () -> {
                        // After a successful command the stopped flag is cleared, because the
                        // barrier is now known to be open or closed.
                        setBarrierOperatorState((ImageButton) v, targetState, false);
                        final RiscoProtoBuffer.Device.Builder devBuilder =
                                RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateStringProperty(
                                devBuilder,
                                EFunctionName.BARRIER_OPERATOR,
                                1,
                                targetState ? "CLOSED" : "OPEN"
                        );
                        setDeviceDescription(devBuilder.build(), holder);
                    },
                    new RemoteErrorEvent(alive, getActivity()),
                    fragmentActivity,
                    this::refresh
            ));
        });
    }

    /**
     * Maps a 0 to 100 position to one of six icons, with each band decided by the bounds passed to
     * Utils.in. A value outside every band, such as -5 or 150, falls into the final else and gets
     * the 40 percent icon.
     */
    @SuppressWarnings("all")
    private void setRollerShutterState(@NonNull final ImageButton button, final int state) {
        if (state == 0) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_closed,
                    null
            ));
        } else if (Utils.in(1, state, 39)) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_20_opened,
                    null
            ));
        } else if (Utils.in(40, state, 59)) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_40_opened,
                    null
            ));
        } else if (Utils.in(60, state, 79)) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_60_opened,
                    null
            ));
        } else if (Utils.in(80, state, 98)) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_80_opened,
                    null
            ));
        } else if (Utils.in(99, state, 100)) {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_open,
                    null
            ));
        } else {
            button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                    R.drawable.ha_roller_40_opened,
                    null
            ));
        }

        // Any position above 0 marks the button selected; only 0 counts as closed.
        button.setSelected(state > 0);
    }

    /**
     * Binds a roller shutter button from property 1 of ROLLER_SHUTTER, defaulting to 0 (closed).
     */
    private void createRollerShutter(@NonNull final RiscoProtoBuffer.Device device,
                                     @NonNull final ImageButton button,
                                     @NonNull final ChildViewHolder holder) {
        final int value = Utils.getPropertyValueAsInt(
                device,
                EFunctionName.ROLLER_SHUTTER,
                1,
                0
        );
        setRollerShutterState(button, value);
        // This handler does not go through handleCall; it calls the request helper directly.
        button.setOnClickListener(v -> {
            final AtomicInteger possibleValue = new AtomicInteger(0);
            // The tap acts as a full open or full close: 0 sends 100 and every other value sends
            // 0, for example 40 sends 0.
            if (value == 0) {
                possibleValue.set(100);
            } else if (value < 100 || value == 100) {
                possibleValue.set(0);
            }

            // The function used to update the local copy is looked up from the setter name of
            // ROLLER_SHUTTER, not taken from ROLLER_SHUTTER directly.
            final EFunctionName functionName = EFunctionName.getByFunctionName(
                    EFunctionName.ROLLER_SHUTTER.getSetter()
            );

            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), device));
            Utils.makeSynchronousPostRequestUpdateDevice(
                    Utils.createRollerShutterCall(device.getUid(), possibleValue.intValue()),
                    () -> {
                        final RiscoProtoBuffer.Device.Builder devBuilder =
                                RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateIntProperty(
                                devBuilder,
                                functionName,
                                1,
                                possibleValue.get()
                        );
                        setDeviceDescription(devBuilder.build(), holder);
                        // The slider is moved to match the new position, so the slider and the
                        // button agree without waiting for a rebind.
                        holder.multilevelSeekBar.progress(possibleValue.get());
                        setRollerShutterState(button, possibleValue.get());
                    },
                    new RemoteErrorEvent(alive, getActivity()),
                    fragmentActivity,
                    this::refresh
            );
        });
        // Enabling happens after the listener is set, unlike the other binders; the order has no
        // effect on the result.
        button.setEnabled(true);
    }

    /**
     * Only the selected state changes; the icon is set once in createThermostat.
     */
    private void setThermostatState(@NonNull final ImageButton button, final boolean state) {
        button.setSelected(state);
    }

    /**
     * Thermostat functions always use the air-conditioner icon, with selection showing whether the
     * AC rules report the device as on.
     */
    private void createThermostat(@NonNull final RiscoProtoBuffer.Device device,
                                  @NonNull final ImageButton button) {
        button.setEnabled(true);
        button.setImageDrawable(fragmentActivity.getResources().getDrawable(
                R.drawable.ha_air_conditioner_on,
                null
        ));

        setThermostatState(button, ACRuleFactory.getRules(device).isOn(device));

        // With no current setpoint mode, the click only explains the problem. The early return
        // keeps the fragment-opening listener from being set.
        if (airCondFault(device)) {
            button.setOnClickListener(
                    v -> DialogManager.getInstance().showErrorDialog(
                            getActivity(),
                            getActivity().getString(R.string.ac_master_missing_set_point_message),
                            getActivity().getString(R.string.ac_master_missing_set_point_title)
                    )
            );
            return;
        }

        // A dead device gets the unavailable dialog from isDeviceAlive and nothing opens.
        button.setOnClickListener(v -> {
            if(!isDeviceAlive(getActivity(), device)) {
                return;
            }
            handleCall(device, () -> {
                Bundle arguments = new Bundle();
                // The thermostat screen receives the device as a parcelable under the "DEVICE"
                // key.
                arguments.putParcelable("DEVICE", device);
                AirConditionerFragment fragment = new AirConditionerFragment();
                fragment.setArguments(arguments);
                // The title falls back to the product description when the name is empty; it is
                // set on the application's current activity.
                String deviceName =
                        !TextUtils.isEmpty(device.getName()) ? device.getName() : device.getProductDescription();
                ((RiscoApplication) fragmentActivity.getApplication())
                        .getCurrentActivity()
                        .setTitle(deviceName);
                FragmentTransaction fragmentTransaction =
                        fragmentActivity.getSupportFragmentManager().beginTransaction();
                // Replaces the contents of frame_container and adds the change to the back stack,
                // so back returns to this list.
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            });
        });
    }

    /**
     * Sends a function to its binder. Any unhandled function hides the button, so a recycled
     * button from another row never shows a stale control.
     */
    private void createScreenButton(@NonNull final RiscoProtoBuffer.Device device,
                                    @NonNull final EFunctionName functionName,
                                    @NonNull final ImageButton button,
                                    @NonNull final ChildViewHolder holder) {
        // A DummyButton stays hidden because it is only used as a scratch target whose icon,
        // listener and selection are copied into popup buttons.
        button.setVisibility(button instanceof DummyButton ? View.GONE : View.VISIBLE);

        switch (functionName) {
            case ROLLER_SHUTTER:
                createRollerShutter(device, button, holder);
                break;
            case BARRIER_OPERATOR:
                createBarrierOperator(device, button, holder);
                break;
            case DOOR_LOCK:
                createDoorLock(device, button, holder);
                break;
            case SWITCH_BINARY:
                createSwitchBinary(device, button, holder);
                break;
            // All three thermostat functions lead to the same AC screen button.
            case THERMOSTAT_FAN_MODE:
            case THERMOSTAT_MODE:
            case THERMOSTAT_SETPOINT:
                createThermostat(device, button);
                break;
            case BASIC:
                createBasic(device, button, holder);
                break;
            default:
                button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Caches the row's child views so recycled rows avoid repeated findViewById calls.
     */
    private static class ChildViewHolder {
        private TextView deviceName;
        private TextView deviceDecription;
        private RiscoMultilevel multilevelSeekBar;
        private ImageButton primaryButton;
        private TextView moreText;
        private DummyButton dummybutton;
        private TextView sensorsExpander;
        private TextView sensors;

        private ChildViewHolder(View view) {
            deviceName = (TextView) view.findViewById(R.id.sh2_device_name_text);
            deviceDecription = (TextView) view.findViewById(R.id.sh2_device_description_text);
            multilevelSeekBar = (RiscoMultilevel) view.findViewById(R.id.sh2_multilevel_seekbar);
            // The slider range is capped at 99, while the shutter band logic treats 99 and 100 as
            // open.
            multilevelSeekBar.max(99);
            primaryButton = (ImageButton) view.findViewById(R.id.sh2_primary_button);
            moreText = (TextView) view.findViewById(R.id.moreText);
            // The more text and the dummy button start hidden; binders show them only when needed.
            moreText.setVisibility(View.GONE);
            dummybutton = (DummyButton) view.findViewById(R.id.dummyButton);
            dummybutton.setVisibility(View.GONE);
            sensorsExpander = (TextView) view.findViewById(R.id.sensors_expander);
            sensors = (TextView) view.findViewById(R.id.sh2_sensor_text);
        }

        /**
         * Toggles between VISIBLE and GONE, so a hidden slider takes no space.
         */
        private void seekbarVisible(boolean visible) {
            if (visible) {
                multilevelSeekBar.setVisibility(View.VISIBLE);
            } else {
                multilevelSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the header view, which is the CheckedTextView that makes up the whole header layout.
     */
    static class GroupViewHolder {
        CheckedTextView checkedTextView;
    }

    /**
     * Portable slave devices get no controls: the slider, the primary button and the more text are
     * all hidden.
     */
    private void setChildViewByDeviceTypePhysical(ChildViewHolder viewHolder, RiscoProtoBuffer.Device device) {
        viewHolder.seekbarVisible(false);
        viewHolder.primaryButton.setVisibility(View.GONE);
        viewHolder.moreText.setVisibility(View.GONE);
    }

    /**
     * Builds the long-press popup for secondary functions on the primary button and shows the more
     * text as a hint.
     */
    private void setSecondaryFunctions(@NonNull final RiscoProtoBuffer.Device device,
                                       @NonNull final List<EFunctionName> functionNames,
                                       @NonNull final ChildViewHolder holder) {
        holder.moreText.setVisibility(View.VISIBLE);

        final List<PopupButton> popupButtons = new ArrayList<>();

        // At most five functions are taken (indexes 0 to 4); for example, seven secondary
        // functions give five popup buttons.
        for (int index = 0; index < functionNames.size() && index <= 4; ++index) {
            // The single dummy button is reused for each function, so its icon, listener and
            // selection must be copied right after binding, before the next pass overwrites them.
            createScreenButton(device, functionNames.get(index), holder.dummybutton, holder);
            popupButtons.add(
                    new PopupButton(
                            holder.dummybutton.getDrawable(),
                            holder.dummybutton.getOnClickListener(),
                            holder.dummybutton.isSelected()
                    )
            );
        }
        // The dummy is hidden again after being used as a scratch button.
        holder.dummybutton.setVisibility(View.GONE);

        // Holding the primary button for more than 5 seconds opens the popup with the secondary functions.
        final AtomicLong valueToCheck = new AtomicLong(-1);
        holder.primaryButton.setOnTouchListener((v, event) -> {
            LogDebug.i("AAA", "******* Action: " + event.getAction());
            // A press records its start time; the value is -1 when nothing has been recorded yet.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                valueToCheck.set(System.currentTimeMillis());
            } else  if (valueToCheck.get() != Long.MAX_VALUE) {
                // For example, a press at 1000 ms followed by a move event at 7000 ms is 6000 ms
                // apart, which is over 5000, so the popup opens.
                if ((System.currentTimeMillis() - valueToCheck.get()) > 5000) {
                    PopupButtonDialog dialog =
                            new PopupButtonDialog(getActivity(), device.getName(), popupButtons);
                    dialog.show();
                    // Long.MAX_VALUE marks the popup as shown, so later events skip this branch
                    // until a release or cancel resets the value.
                    valueToCheck.set(Long.MAX_VALUE);
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                valueToCheck.set(-1);
                return true;
            }
            // Returning false leaves the event to normal click handling. true is returned when the
            // popup opens and for the release that follows it.
            return false;
        });
    }

    /**
     * Binds the controls for non-portable devices: a slider for multilevel or shutter functions, a
     * primary button for the main function, and secondary functions.
     */
    private void setChildViewByDeviceTypeOther(ChildViewHolder viewHolder, RiscoProtoBuffer.Device device) {
        final boolean switchMultilevel = Utils.hasFunction(device, EFunctionName.SWITCH_MULTILEVEL);
        final boolean rollerShutter = Utils.hasFunction(device, EFunctionName.ROLLER_SHUTTER);

        if (switchMultilevel || rollerShutter) {
            // When a device has both functions, the slider type is MULTILEVEL.
            viewHolder.multilevelSeekBar.setType(switchMultilevel ?
                    RiscoMultilevel.DeviceType.MULTILEVEL : RiscoMultilevel.DeviceType.SHUTTER);
            viewHolder.seekbarVisible(true);

            // The starting value is read from ROLLER_SHUTTER whenever present, even when the
            // slider type is MULTILEVEL.
            final int value = Utils.getPropertyValueAsInt(
                    device,
                    rollerShutter ? EFunctionName.ROLLER_SHUTTER : EFunctionName.SWITCH_MULTILEVEL,
                    1,
                    0
            );
            viewHolder.multilevelSeekBar.progress(value);

            viewHolder.multilevelSeekBar.changeValueListener((view, newValue) -> {
                // Liveness is captured per slider change; the request is still sent when the
                // device is dead.
                final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), device));
                // The function to drive is the first of the two found in the device's function
                // list, so list order decides which call is made.
                final RiscoProtoBuffer.Function function = StreamUtils.getInstance().filterFirst(
                        device.getFunctionList(),
                        func -> EFunctionName.in(
                                func.getName(),
                                EFunctionName.SWITCH_MULTILEVEL,
                                EFunctionName.ROLLER_SHUTTER
                        )
                );
                if (function != null) {
                    final EFunctionName functionName =
                            EFunctionName.getByFunctionName(function.getName());
                    // A roller shutter gets a shutter call and anything else a multilevel call;
                    // both carry the slider's new value unchanged.
                    Utils.makeSynchronousPostRequestUpdateDevice(
                            functionName == EFunctionName.ROLLER_SHUTTER ?
                                    Utils.createRollerShutterCall(device.getUid(), newValue) :
                                    Utils.createSwitchMultilevelCall(device.getUid(), newValue),
                            () -> {
                                final RiscoProtoBuffer.Device.Builder devBuilder =
                                        RiscoProtoBuffer.Device.newBuilder(device);
                                Utils.updateIntProperty(
                                        devBuilder,
                                        functionName,
                                        1,
                                        newValue
                                );
                                setDeviceDescription(devBuilder.build(), viewHolder);
                                // Only shutters also refresh the primary button icon, which uses
                                // the shutter icon bands.
                                if(functionName == EFunctionName.ROLLER_SHUTTER)
                                    setRollerShutterState(viewHolder.primaryButton, newValue);
                            },
                            new RemoteErrorEvent(alive, getActivity()),
                            fragmentActivity,
                            this::refresh
                    );
                }
            });
        } else {
            // Without either function the slider is hidden, so a recycled row does not show one.
            viewHolder.seekbarVisible(false);
        }

        final EFunctionName mainFunction = Utils.getMainFunction(device);
        final EFunctionName executedFunction;

        // A BASIC main function is dropped when the slider exists, since the slider already
        // controls the device.
        if(mainFunction == EFunctionName.BASIC && (switchMultilevel || rollerShutter)) {
            executedFunction = null;
        } else {
            executedFunction = mainFunction;
        }

        if (executedFunction != null) {
            createScreenButton(device, executedFunction, viewHolder.primaryButton, viewHolder);
            final List<EFunctionName> functions = Utils.getSecondaryFunctions(device);
            // BASIC is removed from the secondary list, so the popup never offers it; this needs
            // the list from getSecondaryFunctions to be mutable.
            functions.remove(EFunctionName.BASIC);
            if (!functions.isEmpty()) {
                setSecondaryFunctions(
                        device,
                        functions,
                        viewHolder
                );
            } else {
                viewHolder.moreText.setVisibility(View.GONE);
                // Clearing the touch listener is needed because rows are recycled; otherwise a
                // popup from another device's row could open.
                viewHolder.primaryButton.setOnTouchListener(null);
            }
        } else {
            // With no main function the primary button is hidden along with the more text.
            viewHolder.moreText.setVisibility(View.GONE);
            viewHolder.primaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the controls by device kind, then binds sensor readings for every device that has
     * SENSOR_MULTILEVEL.
     */
    private void setChildViewByDeviceType(ChildViewHolder viewHolder, RiscoProtoBuffer.Device device) {
        if (Utils.isPortableSlave(device)) {
            setChildViewByDeviceTypePhysical(viewHolder, device);
        } else {
            setChildViewByDeviceTypeOther(viewHolder, device);
        }

        // Commons.
        if (Utils.hasFunction(device, EFunctionName.SENSOR_MULTILEVEL)) {
            // The current activity supplies both the package name for resource lookups and the
            // strings.
            final Activity activity = getActivity();
            final String packageName = activity.getPackageName();
            final List<RiscoProtoBuffer.Property> properties = Utils.getFunctionByName(
                    device,
                    EFunctionName.SENSOR_MULTILEVEL
            ).getPropertyList();
            final List<String> propertyList = StreamUtils.getInstance().adaptCollectionToList(
                    properties,
                    prop -> {
                        // The scale comes from the static map, falling back to the property name
                        // when the key is missing or the lookup throws.
                        String key = "sml_" + prop.getUid();
                        String scale = "";
                        try {
                            scale = SENSOR_SCALES.get(key);
                            if (scale == null) {
                                scale = prop.getName();
                            }
                        } catch (Throwable t) {
                            scale = prop.getName();
                        }
                        // The sensor type is the property uid shifted right by 8. For example, uid
                        // 0x0A02 gives type 10, and the byte cast passed to the enum keeps only
                        // the low 8 bits.
                        final int rawSensorType = prop.getUid() >> 8;
                        final EMultilevelSensorType value = EMultilevelSensorType.byValue(
                                (byte) rawSensorType
                        );
                        // The label is looked up by resource name, for example sensor_type_10.
                        // getIdentifier returns 0 when no such string exists.
                        final String resourceName = "sensor_type_" + rawSensorType;
                        final int id =
                                activity.getResources().getIdentifier(
                                        resourceName,
                                        "string",
                                        packageName
                                );
                        String label;
                        try {
                            // getString with id 0 throws, which routes missing labels to the
                            // fallback below.
                            label = activity.getString(id);
                        } catch (Throwable t) {
                            // The fallback uses the enum label when the type is known, otherwise
                            // the type in hex; type 10 gives "Unknown Type (0xa)".
                            label = value == null ?
                                    String.format(
                                            "Unknown Type (0x%s)",
                                            Integer.toHexString(rawSensorType)
                                    ) :
                                    value.getLabel();
                        }

                        // Each line reads label, colon, value and scale, with the float value at
                        // one decimal, so 21.46 becomes 21.5 under the default locale.
                        return label + ": " +
                                String.format("%.1f", prop.getValue().getFloatValue()) +
                                " " + scale;
                    },
                    true,
                    prop -> prop.getUid() < 0xFFFF
            );
            // Sensor lines are joined with newlines and shown expanded whenever the row is bound.
            final String sensors = StreamUtils.getInstance().toString(propertyList, "\n");
            viewHolder.sensors.setVisibility(View.VISIBLE);
            viewHolder.sensors.setText(sensors);
            // The expander listener holds the row holder only weakly and does nothing once the
            // holder is gone.
            final WeakReference<ChildViewHolder> reference =
                    new WeakReference<>(viewHolder);

            viewHolder.sensorsExpander.setVisibility(View.VISIBLE);
            viewHolder.sensorsExpander.setOnClickListener(v -> {
                final ChildViewHolder holder = reference.get();
                if (holder == null) {
                    return;
                }
                // Toggles the sensor text and swaps the chevron drawable: right when collapsed,
                // down when expanded.
                if (holder.sensors.getVisibility() == View.VISIBLE) {
                    holder.sensors.setVisibility(View.GONE);
                    holder.sensorsExpander
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.drawable.chevron_right_7x14, 0
                            );
                } else {
                    holder.sensors.setVisibility(View.VISIBLE);
                    holder.sensorsExpander
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.drawable.chevron_down_14x7, 0
                            );
                }
            });
        } else {
            // Devices without multilevel sensors hide both views, so a recycled row does not keep
            // another device's readings.
            viewHolder.sensors.setVisibility(View.GONE);
            viewHolder.sensorsExpander.setVisibility(View.GONE);
        }
    }

    /**
     * Reorganize the data list and notify that it has changed.
     */
    public void organizeAndNotifyDataSetInvalidated() {
        // Reloads the group by uid before rebuilding, so group membership changes are picked up,
        // then notifies the list to redraw.
        LogDebug.i(TAG, "organizeAndNotifyDataSetInvalidated");
        organizeAndOrderDataList(true);
        notifyDataSetChanged();
    }

    /**
     * Returns the application's current activity, which can differ from fragmentActivity; dialogs
     * and rows use it.
     */
    private Activity getActivity() {
        return ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();
    }

    /**
     * Rebuilds the adapter from live data. It is passed as the refresh callback to every device
     * request made in this class.
     */
    public void refresh() {
        // The list is copied, cleared and refilled with the same pairs; the rebuild itself comes
        // from the call at the end.
        final List<Pair<String, List<RiscoProtoBuffer.Device>>> list = new ArrayList<>(devicesTypesList);

        devicesTypesList.clear();
        devicesTypesList.addAll(list);

        organizeAndNotifyDataSetInvalidated();
    }

    /**
     * Adds up the devices of every type; with no data loaded it returns 0.
     */
    public int getDeviceCount() {
        int count = 0;
        for (final Pair<String, List<RiscoProtoBuffer.Device>> pair : devicesTypesList) {
            count += pair.second.size();
        }
        return count;
    }

    /**
     * Rows are not selectable, so taps are handled only by the controls inside each row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
