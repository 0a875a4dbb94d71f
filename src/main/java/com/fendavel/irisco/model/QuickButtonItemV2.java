/*
 * Chooses a quick button's icon and on/off state from a smart-home device's main function,
 * overriding the base item's hook. Roller shutters, door locks, barrier operators and binary
 * switches each read property values, with defaults for missing data. Every other function gets a
 * generic icon, shown off.
 */
package com.fendavel.irisco.model;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.smarthome.DevicesListAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.SmartHomeCategory;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

public class QuickButtonItemV2 extends QuickButtonItem {


    public QuickButtonItemV2(Activity activity) {
        super(activity);
    }

    public QuickButtonItemV2(Activity activity, int viewType, String label, int actionType, int partitionId, int utilityOutputDeviceId, int haDeviceUid, int ruleUid) {
        super(activity, viewType, label, actionType, partitionId, utilityOutputDeviceId, haDeviceUid, ruleUid);
    }

    @Override
    protected QuickButtonDisplay getQuickButtonDisplay(@NonNull HAManager haManager, @NonNull RiscoProtoBuffer.Device device, @NonNull String deviceCategory) {
        QuickButtonDisplay quickButtonDisplay = null;
        boolean isSwitched = false;

        // Only the device's main function decides how the button is shown
        switch (Utils.getMainFunction(device)) {
            case ROLLER_SHUTTER:
                // Property 1 of the roller function, defaulting to 0. Any positive value counts as
                // on, and the list adapter picks the icon from the same value.
                int value = Utils.getPropertyValueAsInt(device, EFunctionName.ROLLER_SHUTTER, 1, 0);

                isSwitched = value > 0;
                quickButtonDisplay = new QuickButtonDisplay(
                        DevicesListAdapter.getDrawableResourceShutter(value),
                        isSwitched);
                break;
            case DOOR_LOCK:
                String doorLock = Utils.getPropertyValueAsString(device, EFunctionName.DOOR_LOCK, 1, "DOOR_UNSECURED");
                // A secured lock shows the locked icon and counts as off; any other state,
                // including the default used when the property is missing, shows unlocked and on.
                boolean switchedOff = "DOOR_SECURED".equals(doorLock);
                quickButtonDisplay = new QuickButtonDisplay(switchedOff ? R.drawable.ha_door_locked : R.drawable.ha_door_unlocked, !switchedOff);
                break;
            case BARRIER_OPERATOR:
                String barrierOperator = Utils.getPropertyValueAsString(device, EFunctionName.BARRIER_OPERATOR, 1, "CLOSED");

                // Property 2 of the barrier function, defaulting to -1 when absent; it reuses the
                // int declared in the roller case.
                value = Utils.getPropertyValueAsInt(device, EFunctionName.BARRIER_OPERATOR, 2, -1);
                boolean barrierClosed = "CLOSED".equals(barrierOperator);
                // Stopped means the state string is neither CLOSED nor OPEN and the number is
                // neither 0 nor 100. Example: another state with value 40 gives the stopped icon,
                // off. The same state with value 100 gives the open icon, on. With the value
                // missing (-1), it is stopped.
                boolean barrierStopped = !"CLOSED".equals(barrierOperator) && !"OPEN".equals(barrierOperator) && value != 0 && value != 100;
                if (barrierStopped) {
                    quickButtonDisplay = new QuickButtonDisplay(R.drawable.ha_garage_stopped, false);
                } else {
                    quickButtonDisplay = new QuickButtonDisplay(barrierClosed ? R.drawable.ha_garage_closed : R.drawable.ha_garage_open, !barrierClosed);
                }
                break;
            case SWITCH_BINARY:
                int switchOnOff = Utils.getPropertyValueAsInt(device, EFunctionName.SWITCH_BINARY, 1, 0);

                // A reading of -1 is treated as 100, so it shows as on; only exactly 0 is off.
                switchOnOff = switchOnOff == -1 ? 100 : switchOnOff;

                int switchDrawable;
                if (switchOnOff == 0) {
                    // Water heaters get boiler icons; every other category gets lamp icons.
                    if (SmartHomeCategory.WATER_HEATER.name().equals(deviceCategory))
                        switchDrawable = R.drawable.ha_boiler_off;
                    else
                        switchDrawable = R.drawable.ha_lamp_off;

                    quickButtonDisplay = new QuickButtonDisplay(switchDrawable, false);
                } else {
                    if (SmartHomeCategory.WATER_HEATER.name().equals(deviceCategory))
                        switchDrawable = R.drawable.ha_boiler_on;
                    else
                        switchDrawable = R.drawable.ha_lamp_on;

                    quickButtonDisplay = new QuickButtonDisplay(switchDrawable, true);
                }
                break;
            default:
                // Other functions get the generic device icon
                quickButtonDisplay = new QuickButtonDisplay(R.drawable.quickbuttons_devices, false);
                break;
        }

        return quickButtonDisplay;
    }
}
