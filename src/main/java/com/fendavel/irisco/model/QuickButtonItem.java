/*
 * Models one configurable quick-action button: it stores the target ids (partition, utility
 * output, home-automation device, rule, camera), turns its action-type code into a Runnable that
 * dispatches to QuickButtonUtils, and works out its label and icon from live state held by the
 * RGSystem singleton. Items are saved and restored as JSON objects. The static factories build a
 * QuickButtonItemV2 whenever the current HA manager is an HAManagerV2, so callers should create
 * items through them rather than the constructors. The item also acts as its own API listener:
 * each callback clears the loading flag and then passes the event on to an optional downstream
 * listener.
 */
package com.fendavel.irisco.model;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fendavel.irisco.PanicManager;
import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.wuws.ICAPIListener;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.LastCommand;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.DevicesListAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.smarthome.v2.SmartHomeCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ICAPIListener so it can be handed to QuickButtonUtils as the callback target. Results
 * then come back through this item, which can clear its own loading state before forwarding them.
 */
public class QuickButtonItem implements ICAPIListener {

    private static final String TAG = "QuickButtonItem";

    /**
     * Action-type codes stored in mActionType. These are the numbers toJSON writes and fromJSON
     * reads back, and setAction(int) switches on them. Renumbering a code changes how saved
     * buttons are read and which action they run.
     */
    public static final int ACTION_TYPE_FULL_ARM = 1;
    public static final int ACTION_TYPE_FULL_DISARM = 2;
    public static final int ACTION_TYPE_PARTIAL_ARM = 3;
    public static final int ACTION_TYPE_PERIMETER_ARM = 4;
    public static final int ACTION_TYPE_PARTITION_ARM = 5;
    public static final int ACTION_TYPE_PARTITION_DISARM = 6;
    public static final int ACTION_TYPE_UTILITY_OUTPUT = 7;
    public static final int ACTION_TYPE_UTILITY_OUTPUT_TOGGLE = 8;
    public static final int ACTION_TYPE_HA_DEVICE_BINARY_SWITCH = 9;
    public static final int ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH = 10;
    public static final int ACTION_TYPE_HA_DEVICE_BOILER = 11;
    public static final int ACTION_TYPE_HA_DEVICE_THERMOSTAT = 12;
    public static final int ACTION_TYPE_HA_DEVICE_SHUTTER = 13;
    public static final int ACTION_TYPE_HA_DEVICE_DOOR_LOCK = 14;
    public static final int ACTION_TYPE_HA_RULE = 15;
    public static final int ACTION_TYPE_PARTITION_PARTIAL_ARM = 16;
    public static final int ACTION_TYPE_HA_DEVICE_GARAGE_DOOR = 17;
    public static final int ACTION_TYPE_PANIC = 18;


    /**
     * Icon codes stored in mIconId. getQuickButtonDisplay selects the drawable by these codes,
     * separately from the action type. They are also written to JSON, so their values must stay
     * stable.
     */
    public static final int ICON_ID_SECURITY = 1;
    public static final int ICON_ID_ARMED = 2;
    public static final int ICON_ID_DISARMED = 3;
    public static final int ICON_ID_PARTIALARMED = 4;
    public static final int ICON_ID_PERIMETERARMED = 5;
    public static final int ICON_ID_UTILITY_OUTPUT = 6;
    public static final int ICON_ID_HA = 7;
    public static final int ICON_ID_HA_DEVICE = 8;
    public static final int ICON_ID_HA_RULE = 9;
    public static final int ICON_ID_PANIC = 10;


    private int mActionType;
    private String mLabel;
    private int mCameraId;
    /**
     * A value of -1 marks an id as unset. equals and hashCode treat any negative id as unset, and
     * fromJSON leaves the -1 in place when the key is absent or null.
     */
    private int mPartitionId = -1;
    private int mUtilityOutputDeviceId = -1;
    private int mHaDeviceUid = -1;
    private int mRuleUid = -1;
    /**
     * Defaults to 0, which matches no ICON_ID constant, so an item with no icon set falls into the
     * default branch of getQuickButtonDisplay.
     */
    private int mIconId;

    /**
     * Built by setAction(int) and run by executeAction. It stays null after the one-argument
     * constructor until setAction is called, and executeAction does nothing while it is null.
     */
    private Runnable mRunnableAction;
    /**
     * Optional downstream listener. The ICAPIListener callbacks below forward to it after clearing
     * mIsLoadingVisible.
     */
    private ICAPIListener mICAPIListener;

    /**
     * Held weakly so the item does not keep a finished Activity alive. Every read can return null,
     * and each action and getLabel check for that case.
     */
    private WeakReference<Activity> mWeakActivity;
    /**
     * Set by callers while a request is in flight. Any of the four listener callbacks resets it to
     * false, whether the request succeeded or failed.
     */
    private boolean mIsLoadingVisible;

    /**
     * Leaves the action type at 0 and the action Runnable null. Callers such as fromJSON must set
     * the fields and then call setAction(int) themselves.
     */
    public QuickButtonItem(Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    public QuickButtonItem(Activity activity, int actionType, String label, int cameraId, int partitionId, int utilityOutputDeviceId, int haDeviceUid, int ruleUid) {
        mWeakActivity = new WeakReference<>(activity);
        mActionType = actionType;
        mLabel = label;
        mCameraId = cameraId;
        mPartitionId = partitionId;
        mUtilityOutputDeviceId = utilityOutputDeviceId;
        mHaDeviceUid = haDeviceUid;
        mRuleUid = ruleUid;
        // Builds the Runnable only after all ids are assigned. The lambdas read those fields when
        // they run, so the ids must be in place before the action is executed.
        setAction(mActionType);
    }

    public int getActionType() {
        return mActionType;
    }

    /**
     * Changes only the stored code. The Runnable built earlier is not rebuilt, so callers must
     * call setAction(int) afterwards for the button to run the new action.
     */
    public void setActionType(int actionType) {
        this.mActionType = actionType;
    }

    /**
     * Returns a localized label for the arm and disarm types and the panic type, and the stored
     * mLabel for all other types. The localized text needs a live Activity, so when the weak
     * reference has been cleared every type falls back to mLabel.
     */
    public String getLabel() {

        Activity activity = mWeakActivity.get();
        if (activity != null) {

            // Partition labels join the partition name from RGSystem with a localized verb. For
            // example, a partition named "Garage" with the partial-arm type gives "Garage "
            // followed by the partial_arm string.
            if (mActionType == ACTION_TYPE_PARTITION_PARTIAL_ARM) {
                return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.partial_arm);
            }

            if(mActionType == ACTION_TYPE_PANIC){
                return activity.getString(R.string.panic_button);
            }

            // Action types that are not listed here, such as utility outputs, HA devices and
            // rules, leave the switch and return the stored label.
            switch (mActionType) {

                case ACTION_TYPE_FULL_ARM:
                    return activity.getString(R.string.full_system_arm);

                case ACTION_TYPE_FULL_DISARM:
                    return activity.getString(R.string.all_system_disarmed);

                case ACTION_TYPE_PARTIAL_ARM:
                    return activity.getString(R.string.partial_arm);

                case ACTION_TYPE_PERIMETER_ARM:
                    return activity.getString(R.string.perimeter_arm);

                case ACTION_TYPE_PARTITION_ARM:
                    return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.arm);

                case ACTION_TYPE_PARTITION_DISARM:
                    return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.disarm);
            }
        }
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void setCameraId(int cameraId) {
        this.mCameraId = cameraId;
    }

    public int getPartitionId() {
        return mPartitionId;
    }

    public void setPartitionId(int partitionId) {
        this.mPartitionId = partitionId;
    }

    public int getUtilityOutputDeviceId() {
        return mUtilityOutputDeviceId;
    }

    public void setUtilityOutputDeviceId(int utilityOutputDeviceId) {
        this.mUtilityOutputDeviceId = utilityOutputDeviceId;
    }

    public int getHaDeviceUid() {
        return mHaDeviceUid;
    }

    public void setHaDeviceUid(int haDeviceUid) {
        this.mHaDeviceUid = haDeviceUid;
    }

    public int getRuleUid() {
        return mRuleUid;
    }

    public void setRuleUid(int ruleUid) {
        this.mRuleUid = ruleUid;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        this.mIconId = iconId;
    }

    /**
     * Chooses the drawable, and whether it is shown as on, from mIconId. Only the utility-output,
     * HA-device and panic icons depend on live state; the other icon codes map to a fixed drawable
     * that is always shown as off.
     */
    public QuickButtonDisplay getQuickButtonDisplay() {

        QuickButtonDisplay quickButtonDisplay;
        switch (mIconId) {

            case ICON_ID_SECURITY:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_security, false);
                break;

            case ICON_ID_ARMED:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_redlock, false);
                break;

            case ICON_ID_DISARMED:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_greenlock, false);
                break;

            case ICON_ID_PARTIALARMED:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_yellowlock, false);
                break;

            case ICON_ID_PERIMETERARMED:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_bluelock, false);
                break;

            case ICON_ID_UTILITY_OUTPUT:

                // Only the toggle action reflects the output's current state. A plain
                // utility-output action always shows the icon as off.
                if (mActionType == ACTION_TYPE_UTILITY_OUTPUT_TOGGLE) {
                    ArrayList<UtilityOutput> lArrayUtilityOutput = RGSystem.getInstance().getArrayUtilityOutput();
                    UtilityOutput utilityOutput = null;
                    int uoSize = lArrayUtilityOutput.size();
                    // Linear search through RGSystem's utility outputs, stopping at the first
                    // output whose device id matches.
                    for (int index = 0; index < uoSize; index++) {

                        UtilityOutput tempUtilityOutput = lArrayUtilityOutput.get(index);
                        if (tempUtilityOutput.getDeviceID() == mUtilityOutputDeviceId) {
                            utilityOutput = tempUtilityOutput;
                            break;
                        }
                    }

                    // If no output has that id, for example because it was removed, the icon is
                    // shown as off instead of failing.
                    if (null != utilityOutput) {
                        // last command 1 means the output is on
                        if (utilityOutput.getLastCommand() == LastCommand.True) {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_uo, true);
                        } else {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                        }
                    } else {
                        quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                    }

                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                }

                break;

            case ICON_ID_HA:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_smarthome, false);
                break;

            case ICON_ID_HA_DEVICE:
                // Finds the device by its stored uid and passes the device and its type string to
                // the overload below. Subclasses can override that overload to change how devices
                // are drawn.
                HAManager haManager = RGSystem.getInstance().getHaManager();
                RiscoProtoBuffer.Device haDevice = HAManager.findDeviceByUid(haManager.getDevices(), mHaDeviceUid);
                String strDeviceType = haManager.getDeviceTypeStr(haDevice);
                quickButtonDisplay = getQuickButtonDisplay(haManager, haDevice, strDeviceType);
                break;

            case ICON_ID_HA_RULE:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_rule, false);
                break;
                
            case ICON_ID_PANIC:
                // Shows a cancel icon while PanicManager reports that the panic can still be
                // cancelled, and the normal panic icon otherwise.
                if(PanicManager.getInstance().canCancel()) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.panic_cancel, false);
                }else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.panic_icon, false);
                }
                break;

            default:
                // Covers icon ids that match no constant, including the default of 0. A
                // perimeter-arm item still gets its blue lock; every other item gets a generic
                // icon.
                if (mActionType == ACTION_TYPE_PERIMETER_ARM) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_bluelock, false);
                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_generic_on, false);
                }
                break;

        }

        return quickButtonDisplay;
    }

    public Activity getActivity() {
        return mWeakActivity.get();
    }

    public void setActivity(Activity activity) {
        this.mWeakActivity = new WeakReference<>(activity);
    }

    public Runnable getAction() {
        return mRunnableAction;
    }

    public void setAction(Runnable runnableAction) {
        this.mRunnableAction = runnableAction;
    }

    /**
     * Sets the action type and stores a Runnable for it. Each lambda reads the id fields when it
     * runs, not when it is built, so changing an id later with a setter changes what the existing
     * action targets. A code with no case leaves any earlier Runnable unchanged.
     */
    public void setAction(int actionType) {

        mActionType = actionType;
        QuickButtonItem thiz = this;
        switch (mActionType) {

            case ACTION_TYPE_FULL_ARM:
                // The full-arm action takes its Activity from ConstantsRisco.getActivity() instead
                // of this item's weak reference. Every other case checks mWeakActivity.
                mRunnableAction = () -> {

                    Activity activity = ConstantsRisco.getActivity();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.fullArm(activity, thiz);
                };
                break;

            case ACTION_TYPE_FULL_DISARM:
                mRunnableAction = () -> {

                    // Returns quietly when the stored Activity has been collected, so a button
                    // whose screen is gone does nothing.
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.fullDisarm(activity, thiz);
                };
                break;

            case ACTION_TYPE_PARTIAL_ARM:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.partialArm(activity, thiz);
                };
                break;

            case ACTION_TYPE_PERIMETER_ARM:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.perimeterArm(activity, thiz);
                };
                break;

            case ACTION_TYPE_PARTITION_ARM:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.partitionArm(mPartitionId, activity, thiz);
                };
                break;

            case ACTION_TYPE_PARTITION_DISARM:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.partitionDisarm(mPartitionId, activity, thiz);
                };
                break;

            case ACTION_TYPE_UTILITY_OUTPUT:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    // The Activity is checked here but not passed on. The utility-output call
                    // takes only the device id and this item as its listener.
                    QuickButtonUtils.utilityOutputSwitch(mUtilityOutputDeviceId, thiz);
                };
                break;

            case ACTION_TYPE_UTILITY_OUTPUT_TOGGLE:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.utilityOutputToggle(mUtilityOutputDeviceId, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_BINARY_SWITCH:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    // Several HA calls go through QuickButtonUtils.getInstance(), while others are
                    // static calls. Each case must keep the call form used by that
                    // QuickButtonUtils method.
                    QuickButtonUtils.getInstance().homeAutomationDeviceBinarySwitch(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.homeAutomationDeviceMultilevelSwitch(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_BOILER:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.getInstance().homeAutomationDeviceBoiler(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_THERMOSTAT:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.getInstance().homeAutomationDeviceThermostat(activity,mHaDeviceUid,  thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_SHUTTER:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.getInstance().homeAutomationDeviceShutter(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_DOOR_LOCK:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.getInstance().homeAutomationDeviceDoorLock(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_DEVICE_GARAGE_DOOR:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.getInstance().homeAutomationDeviceGarageDoor(activity, mHaDeviceUid, thiz);
                };
                break;

            case ACTION_TYPE_HA_RULE:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.homeAutomationRuleSwitch(activity, mRuleUid, thiz);
                };
                break;

            case ACTION_TYPE_PARTITION_PARTIAL_ARM:
                mRunnableAction = () -> {

                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    QuickButtonUtils.partitionPartialArm(mPartitionId, activity, thiz);
                };
                break;

            // Unlike the other cases, panic passes the downstream listener instead of this item,
            // so its results do not pass through this item's callbacks and do not clear
            // mIsLoadingVisible. If no listener has been set when the action runs, null is passed.
            case ACTION_TYPE_PANIC:{
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.panicButton(activity, getICAPIListener());
                };

                break;
            }

        }
    }

    /**
     * Copies the field to a local before the null check and the call, so the Runnable that was
     * checked is the one that runs.
     */
    public void executeAction() {

        Runnable runnableAction = mRunnableAction;
        if (runnableAction != null) {
            runnableAction.run();
        }
    }

    public ICAPIListener getICAPIListener() {
        return mICAPIListener;
    }

    public void setICAPIListener(ICAPIListener ICAPIListener) {
        this.mICAPIListener = ICAPIListener;
    }

    public void setIsLoadingVisible(boolean isLoadingVisible){
        mIsLoadingVisible = isLoadingVisible;
    }

    public boolean getIsLoadingVisible(){
        return mIsLoadingVisible;
	}

    /**
     * Writes every persisted field under fixed keys, which fromJSON reads back. The Runnable, the
     * Activity, the listener and the loading flag are not saved. The stored mLabel is written, not
     * the localized text from getLabel.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("actionType", mActionType);
        jsonObject.put("label", mLabel);
        jsonObject.put("camId", mCameraId);
        jsonObject.put("partitionId", mPartitionId);
        jsonObject.put("uoDeviceId", mUtilityOutputDeviceId);
        jsonObject.put("haDeviceUid", mHaDeviceUid);
        jsonObject.put("iconId", mIconId);
        jsonObject.put("ruleUid", mRuleUid);

        return jsonObject;
    }

    /**
     * Rebuilds an item from the output of toJSON. The fields are applied first and the Runnable is
     * built last, from the final action type. Each key is optional, and a missing key keeps the
     * field's default.
     */
    public static QuickButtonItem fromJSON(Activity activity, JSONObject jsonObject) throws JSONException {

        QuickButtonItem quickButtonItem;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // Picks the subclass to match the current HA manager, so drawing and actions follow the V2
        // behavior when it is in use.
        if(haManager instanceof HAManagerV2) {
            quickButtonItem = new QuickButtonItemV2(activity);
        }else {
            quickButtonItem = new QuickButtonItem(activity);
        }

        // JSONObject.isNull is also true for a missing key, so older or partial objects load
        // without throwing on absent fields.
        if (!jsonObject.isNull("actionType")) {
            quickButtonItem.setActionType(jsonObject.getInt("actionType"));
        }

        if (!jsonObject.isNull("label")) {
            quickButtonItem.setLabel(jsonObject.getString("label"));
        }

        if (!jsonObject.isNull("camId")) {
            quickButtonItem.setCameraId(jsonObject.getInt("camId"));
        }

        if (!jsonObject.isNull("partitionId")) {
            quickButtonItem.setPartitionId(jsonObject.getInt("partitionId"));
        }

        if (!jsonObject.isNull("uoDeviceId")) {
            quickButtonItem.setUtilityOutputDeviceId(jsonObject.getInt("uoDeviceId"));
        }

        if (!jsonObject.isNull("haDeviceUid")) {
            int deviceUid = jsonObject.getInt("haDeviceUid");

            quickButtonItem.setHaDeviceUid(deviceUid);
            // Only V2 managers are checked. If the device exists and its type string is
            // WATER_HEATER, the stored action type is replaced, whatever it was before.
            if(haManager instanceof HAManagerV2) {
                // water heaters are handled with the boiler action
                RiscoProtoBuffer.Device device = haManager.getDeviceByDeviceUid(deviceUid);
                if (device != null) {
                    if (SmartHomeCategory.WATER_HEATER.name().equals(haManager.getDeviceTypeStr(device))) {
                        quickButtonItem.setActionType(ACTION_TYPE_HA_DEVICE_BOILER);
                    }
                }
            }
        }

        if (!jsonObject.isNull("ruleUid")) {
            quickButtonItem.setRuleUid(jsonObject.getInt("ruleUid"));
        }

        if (!jsonObject.isNull("iconId")) {
            quickButtonItem.setIconId(jsonObject.getInt("iconId"));
        }

        // Must run after actionType and haDeviceUid are applied, because the water-heater override
        // can change the type that decides which Runnable is built.
        quickButtonItem.setAction(quickButtonItem.getActionType());

        return quickButtonItem;
    }

    /**
     * Makes a new item of the class that matches the current HA manager, copying the fields, the
     * Activity and the listener, and builds a fresh Runnable bound to the new item.
     */
    public static QuickButtonItem fromQuickButtonItem(QuickButtonItem inQuickButtonItem) {

        QuickButtonItem quickButtonItem;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if(haManager instanceof HAManagerV2) {
            quickButtonItem = new QuickButtonItemV2(inQuickButtonItem.getActivity());
        }else {
            quickButtonItem = new QuickButtonItem(inQuickButtonItem.getActivity());
        }

        quickButtonItem.setActionType(inQuickButtonItem.getActionType());
        // Copies the result of getLabel, not the raw field. When the source's Activity is alive,
        // an arm, disarm or panic item's localized text becomes the copy's stored mLabel.
        quickButtonItem.setLabel(inQuickButtonItem.getLabel());
        quickButtonItem.setCameraId(inQuickButtonItem.getCameraId());
        quickButtonItem.setPartitionId(inQuickButtonItem.getPartitionId());
        quickButtonItem.setUtilityOutputDeviceId(inQuickButtonItem.getUtilityOutputDeviceId());
        quickButtonItem.setHaDeviceUid(inQuickButtonItem.getHaDeviceUid());
        quickButtonItem.setRuleUid(inQuickButtonItem.getRuleUid());
        quickButtonItem.setIconId(inQuickButtonItem.getIconId());
        quickButtonItem.setICAPIListener(inQuickButtonItem.getICAPIListener());
        quickButtonItem.setAction(inQuickButtonItem.getActionType());

        return quickButtonItem;
    }

    /**
     * Builds an item from a list entry. The camera id comes from the argument instead of the
     * entry, and no listener is set, so callbacks stop at the new item until setICAPIListener is
     * called.
     */
    public static QuickButtonItem fromQuickButtonListItem(Activity activity, int cameraId, QuickButtonListItem inQuickButtonListItem) {

        QuickButtonItem quickButtonItem;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if(haManager instanceof HAManagerV2) {
            quickButtonItem = new QuickButtonItemV2(activity);
        }else {
            quickButtonItem = new QuickButtonItem(activity);
        }

        quickButtonItem.setActionType(inQuickButtonListItem.getActionType());
        quickButtonItem.setLabel(inQuickButtonListItem.getLabel());
        quickButtonItem.setCameraId(cameraId);
        quickButtonItem.setPartitionId(inQuickButtonListItem.getPartitionId());
        quickButtonItem.setUtilityOutputDeviceId(inQuickButtonListItem.getUtilityOutputDeviceId());
        quickButtonItem.setHaDeviceUid(inQuickButtonListItem.getHaDeviceUid());
        quickButtonItem.setRuleUid(inQuickButtonListItem.getRuleUid());
        quickButtonItem.setIconId(inQuickButtonListItem.getIconId());
        quickButtonItem.setAction(inQuickButtonListItem.getActionType());

        return quickButtonItem;
    }

    /**
     * Serializes the items in list order. A JSONException from any item stops the loop and is
     * thrown to the caller, so no partial array is returned.
     */
    public static JSONArray toJSONArray(ArrayList<QuickButtonItem> arrQuickButtonItem) throws JSONException {

        JSONArray jsonArray = new JSONArray();

        int itemCount = arrQuickButtonItem.size();
        for (int i=0; i<itemCount; i++) {
            jsonArray.put(arrQuickButtonItem.get(i).toJSON());
        }

        return jsonArray;
    }

    /**
     * All four callbacks work the same way: they clear the loading flag, then forward to the
     * downstream listener if one is set.
     */
    @Override
    public void onRequestDone(Object params) {
        mIsLoadingVisible = false;
        if(mICAPIListener != null) {
            mICAPIListener.onRequestDone(params);
        }
    }

    @Override
    public void onRequestFailed(String command, Object params) {
        mIsLoadingVisible = false;
        if(mICAPIListener != null) {
            mICAPIListener.onRequestFailed(command, params);
        }
    }

    @Override
    public void onResponse(String message) {
        mIsLoadingVisible = false;
        if(mICAPIListener != null) {
            mICAPIListener.onResponse(message);
        }
    }

    @Override
    public void onErrorResponse(String command) {
        mIsLoadingVisible = false;
        if(mICAPIListener != null) {
            mICAPIListener.onErrorResponse(command);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "QuickButtonItem{" +
                "mActionType=" + mActionType +
                ", mLabel='" + mLabel + '\'' +
                ", mCameraId=" + mCameraId +
                ", mPartitionId=" + mPartitionId +
                ", mUtilityOutputDeviceId=" + mUtilityOutputDeviceId +
                ", mHaDeviceUid=" + mHaDeviceUid +
                ", mRuleUid=" + mRuleUid +
                ", mIconId=" + mIconId +
                '}';
    }

    /**
     * Two items are equal when their camera ids match and each optional id either matches or is
     * negative on both sides. Action type and label are not compared, so two buttons on the same
     * target with different actions are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj instanceof  QuickButtonItem) {
            QuickButtonItem otherItem = (QuickButtonItem)obj;
            // The camera id has no unset rule: -1 and -2 are different values here.
            if (mCameraId != otherItem.mCameraId) {
                return false;
            }

            // negative ids count as unset and match each other
            if ((mPartitionId < 0 && otherItem.mPartitionId < 0) || mPartitionId == otherItem.mPartitionId) {
                if ((mUtilityOutputDeviceId < 0 && otherItem.mUtilityOutputDeviceId < 0) || mUtilityOutputDeviceId == otherItem.mUtilityOutputDeviceId) {
                    if ((mHaDeviceUid < 0 && otherItem.mHaDeviceUid < 0) || mHaDeviceUid == otherItem.mHaDeviceUid) {
                        if ((mRuleUid < 0 && otherItem.mRuleUid < 0) || mRuleUid == otherItem.mRuleUid) {
                            if ((mIconId < 0 && otherItem.mIconId < 0) || mIconId == otherItem.mIconId) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Hashes the camera id plus only the non-negative optional ids, so items that equals treats as
     * equal get the same hash. For example, camera 2, partition -1, output 4, device -1, rule -3
     * and icon 6 hash the sequence 2, 4, 6, just as an item with partition -9 and rule -1 would.
     */
    @Override
    public int hashCode() {
        List<Integer> hashList = new ArrayList<>();
        hashList.add(mCameraId);
        if (mPartitionId >= 0) {
            hashList.add(mPartitionId);
        }
        if (mUtilityOutputDeviceId >= 0) {
            hashList.add(mUtilityOutputDeviceId);
        }
        if (mHaDeviceUid >= 0) {
            hashList.add(mHaDeviceUid);
        }
        if (mRuleUid >= 0) {
            hashList.add(mRuleUid);
        }
        if (mIconId >= 0) {
            hashList.add(mIconId);
        }
        return Objects.hash(hashList.toArray());
    }

    @NonNull
    protected QuickButtonDisplay getQuickButtonDisplay(@NonNull HAManager haManager, @NonNull RiscoProtoBuffer.Device haDevice, @NonNull String strDeviceType) {
        QuickButtonDisplay quickButtonDisplay = null;

        switch (strDeviceType) {

            case "BINARY_SWITCH":
                if (haManager.isSwitchDeviceOn(haDevice, "SWITCH_BINARY")) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_lamp_on, true);
                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_lamp_off, false);
                }
                break;

            case "MULTILEVEL_SWITCH":
                if (haManager.isSwitchDeviceOn(haDevice, "SWITCH_MULTILEVEL")) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_lamp_on, true);
                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_lamp_off, false);
                }
                break;

            // Boilers are read through the binary-switch function, like plain binary switches, but
            // use boiler drawables.
            case "BOILER":
                if (haManager.isSwitchDeviceOn(haDevice, "SWITCH_BINARY")) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_boiler_on, true);
                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_boiler_off, false);
                }
                break;

            case "THERMOSTAT":
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_climate, false);
                break;

            case "SHUTTER":
                // The shutter value chooses the icon through DevicesListAdapter. Any value above 0
                // marks the button as on; 0 or below leaves it off.
                int shutterValue = haManager.getMultiLevelSwitchValue(haDevice);
                quickButtonDisplay = new QuickButtonDisplay();
                quickButtonDisplay.setIconResourceId(DevicesListAdapter.getDrawableResourceShutter(shutterValue));
                if (shutterValue > 0) {
                    quickButtonDisplay.setOn(true);
                }
                break;

            case "GENERIC_TYPE_ENTRY_CONTROL":
            case "DOOR":
                // Door types are split by their specific type string, compared without regard to
                // case. Keypad locks and barrier add-ons get their own icons, and anything else
                // gets the generic device icon.
                String strSpecificType = HAManager.getDeviceTypeStrSpecific(haDevice);
                if (strSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    // The on flag is inverted for locks: a locked door is shown as off, and an
                    // unlocked door is shown as on.
                    if (haManager.isSwitchDeviceOn(haDevice, "DOOR_LOCK_OPERATION_SET")) {
                        quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_door_locked, false);
                    } else {
                        quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_door_unlocked, true);
                    }
                } else if (strSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    // A barrier with no BARRIER_OPERATOR_SET data is drawn as closed. A value
                    // outside the three listed below falls back to the generic device icon.
                    if (haManager.isDeviceHasData(haDevice, "BARRIER_OPERATOR_SET")) {
                        // barrier state: 0 closed, 255 open, 253 stopped
                        int barrierOperatorSet = haManager.getFunctionValue(haDevice, "BARRIER_OPERATOR_SET");
                        if (barrierOperatorSet == 0) {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_garage_closed, false);
                        } else if (barrierOperatorSet == 255) {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_garage_open, true);
                        } else if (barrierOperatorSet == 253) {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_garage_stopped, false);
                        } else {
                            quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_devices, false);
                        }
                    } else {
                        quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_garage_closed, false);
                    }

                } else {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_devices, false);
                }
                break;

            default:
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_devices, false);
                break;

        }

        return quickButtonDisplay;
    }
}
