/*
 * Limits the quick-button device picker to four main functions: barrier operator, door lock,
 * roller shutter and binary switch. It also sets each item's action type and icon from that same
 * function. Both overridden hooks derive the function through Utils.getMainFunction, so any device
 * that passes allowDevice matches one of the cases in decorateQuickButton.
 */
package com.fendavel.irisco.fragments;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.SmartHomeCategory;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.util.Arrays;
import java.util.Collection;

public class QuickButtonsSelectionFragmentV2 extends QuickButtonsSelectionFragment {

    /**
     * Used by allowDevice for the membership test. Each entry has its own case below, so a
     * function added here without a matching case would reach the list with no action type or icon
     * set.
     */
    private static final Collection<EFunctionName> ALLOWED_FUNCTIONS = Arrays.asList(EFunctionName.BARRIER_OPERATOR, EFunctionName.DOOR_LOCK, EFunctionName.ROLLER_SHUTTER, EFunctionName.SWITCH_BINARY );

    public QuickButtonsSelectionFragmentV2() {
    }

    public QuickButtonsSelectionFragmentV2(int mode) {
        super(mode);
    }

    @Override
    protected void decorateQuickButton(@NonNull String category, @NonNull QuickButtonListItem quickButtonListItem, @NonNull RiscoProtoBuffer.Device device) {
        EFunctionName mainFunction = Utils.getMainFunction(device);
        switch (mainFunction) {
            case SWITCH_BINARY:
                quickButtonListItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH);
                // The icon depends on the category string: a WATER_HEATER category gets the boiler
                // icon, and any other category, such as a light, gets the light icon.
                quickButtonListItem.setIconResourceId(SmartHomeCategory.WATER_HEATER.name().equals(category)? R.drawable.quickbuttons_boiler: R.drawable.quickbuttons_light);
                break;
            case ROLLER_SHUTTER:
                quickButtonListItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER);
                quickButtonListItem.setIconResourceId(R.drawable.quickbuttons_rollershutter);
                break;
            case DOOR_LOCK:
                quickButtonListItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK);
                quickButtonListItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                break;
            case BARRIER_OPERATOR:
                quickButtonListItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR);
                // Garage-door barriers reuse the door-lock icon but keep their own action type.
                quickButtonListItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                break;
            // Functions outside the allowed list leave the item exactly as the caller passed it.
            default:
                break;
        }
    }

    @Override
    protected boolean allowDevice(@NonNull RiscoProtoBuffer.Device device, @NonNull String category) {
        EFunctionName mainFunction = Utils.getMainFunction(device);
        // The category argument plays no part here; only the device's main function decides.
        return ALLOWED_FUNCTIONS.contains(mainFunction);
    }

}
