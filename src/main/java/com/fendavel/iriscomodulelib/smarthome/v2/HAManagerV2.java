/*
 * Smart-home manager that publishes device arrays through LiveData. It derives each device's type
 * name from the device's category or, when none is set, from its capabilities.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

public class HAManagerV2 extends HAManager {

    /**
     * Holds the latest device array, and observers receive each update on the main thread.
     */
    private MutableLiveData<RiscoProtoBuffer.DeviceArray> deviceArray = new MutableLiveData<>();

    @NonNull
    @Override
    public String getDeviceTypeStr(RiscoProtoBuffer.Device device) {

        SmartHomeCategory category;
        // An explicit category wins. Otherwise the checks run in this order, so a portable slave
        // that is also a light becomes CONTROLS. An unknown code such as 7 makes byValue return
        // null, which ends as "OTHER", while 18 gives "CLIMATE".
        if (device.hasCategory())
            category = SmartHomeCategory.byValue(device.getCategory());
        else if (Utils.isPortableSlave(device))
            category = SmartHomeCategory.CONTROLS;
        else if (Utils.isClimateControl(device))
            category = SmartHomeCategory.CLIMATE;
        else if (Utils.isShutter(device))
            category = SmartHomeCategory.BLINDS;
        else if (Utils.isLock(device))
            category = SmartHomeCategory.DOOR;
        else if (Utils.isLight(device))
            category = SmartHomeCategory.LIGHT;
        else
            category = SmartHomeCategory.OTHER;

        return (category == null ? SmartHomeCategory.OTHER : category).name();
    }

    @Override
    public void getHADevices(Context context) {

    }

    @Override
    public void updateData(RiscoProtoBuffer.DeviceArray deviceArray) {
        // Posts to the main looper because LiveData.setValue must run on the main thread, which
        // lets updateData be called from any thread.
        new Handler(Looper.getMainLooper()).post(() -> this.deviceArray.setValue(deviceArray));
    }

    @NonNull
    @Override
    public LiveData<RiscoProtoBuffer.DeviceArray> getLiveDevices() {
        return deviceArray;
    }

    /**
     * A device without a status counts as alive; otherwise only status 1 does.
     */
    @Override
    public boolean isDeviceAlive(RiscoProtoBuffer.Device device) {
        return device.hasStatus() ? device.getStatus() == 1 : true;
    }

}
