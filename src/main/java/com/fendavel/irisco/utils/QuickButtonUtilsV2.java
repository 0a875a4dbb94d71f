/*
 * Adapts the quick-button helpers to devices classified by their main function. allowDevice admits
 * only barrier operators, door locks, roller shutters and binary switches, and decorateQuickButton
 * maps the same function to a button action type. The homeAutomationDevice handlers act on a
 * tapped button. Each handler looks the device up by UID through the home-automation manager of
 * the RGSystem singleton and runs the matching click listener from the module library straight
 * away.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.wuws.ICAPIListener;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.SmartHomeCategory;
import com.fendavel.iriscomodulelib.smarthome.v2.listeners.OnBarrierOperatorClick;
import com.fendavel.iriscomodulelib.smarthome.v2.listeners.OnDoorLockClick;
import com.fendavel.iriscomodulelib.smarthome.v2.listeners.OnRollerShutterClick;
import com.fendavel.iriscomodulelib.smarthome.v2.listeners.OnSwitchBinaryClick;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.util.Arrays;
import java.util.Collection;

public class QuickButtonUtilsV2 extends QuickButtonUtils {

    /**
     * This is the set that allowDevice checks, and the four cases in decorateQuickButton cover
     * exactly these functions.
     */
    private final static Collection<EFunctionName> ALLOWED_FUNCTIONS = Arrays.asList(EFunctionName.BARRIER_OPERATOR, EFunctionName.DOOR_LOCK, EFunctionName.ROLLER_SHUTTER, EFunctionName.SWITCH_BINARY);

    /**
     * A binary switch becomes a boiler button only when the category string equals WATER_HEATER's
     * name; otherwise it is a plain binary switch. Any other function leaves the item's action
     * type unchanged.
     */
    @Override
    protected void decorateQuickButton(@NonNull String deviceCategory, @NonNull QuickButtonItem item, @NonNull RiscoProtoBuffer.Device device) {
        EFunctionName functionName = Utils.getMainFunction(device);

        switch (functionName) {
            case SWITCH_BINARY:
                item.setActionType(SmartHomeCategory.WATER_HEATER.name().equals(deviceCategory) ? QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER : QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH);
                break;
            case ROLLER_SHUTTER:
                item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER);
                break;
            case DOOR_LOCK:
                item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK);
                break;
            case BARRIER_OPERATOR:
                item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR);
                break;
        }

    }

    /**
     * The category argument plays no part; the decision rests only on the device's main function.
     */
    @Override
    protected boolean allowDevice(@NonNull RiscoProtoBuffer.Device device, @NonNull String actualQuickButtonCategory) {
        EFunctionName functionName = Utils.getMainFunction(device);
        return ALLOWED_FUNCTIONS.contains(functionName);
    }

    /**
     * The device is looked up on every tap, so the listener acts on the manager's current copy.
     * The listener gets null as its second and fourth arguments, and run() is called directly
     * rather than posted.
     */
    @Override
    public void homeAutomationDeviceBinarySwitch(Activity context, int deviceInstance, ICAPIListener listener) {
        RiscoProtoBuffer.Device d = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(deviceInstance);
        OnSwitchBinaryClick o = new OnSwitchBinaryClick(d, null, context, null);
        o.run();
    }

    /**
     * Boiler buttons come from SWITCH_BINARY devices, so they take the same path as a binary
     * switch.
     */
    @Override
    public void homeAutomationDeviceBoiler(Activity context, int deviceInstance, ICAPIListener listener) {
        homeAutomationDeviceBinarySwitch(context, deviceInstance, listener);
    }

    @Override
    public void homeAutomationDeviceShutter(Activity context, int deviceInstance, ICAPIListener listener) {
        RiscoProtoBuffer.Device d = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(deviceInstance);
        OnRollerShutterClick o = new OnRollerShutterClick(d, null, context, null);
        o.run();
    }

    @Override
    public void homeAutomationDeviceDoorLock(Activity context, int deviceInstance, ICAPIListener listener) {
        RiscoProtoBuffer.Device d = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(deviceInstance);
        OnDoorLockClick o = new OnDoorLockClick(d, null, context, null);
        o.run();
    }

    @Override
    public void homeAutomationDeviceGarageDoor(Activity context, int deviceInstance, ICAPIListener listener) {
        RiscoProtoBuffer.Device d = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(deviceInstance);
        OnBarrierOperatorClick o = new OnBarrierOperatorClick(d, null, context, null);
        o.run();
    }
}
