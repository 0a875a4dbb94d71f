/*
 * Shows and edits a thermostat set point. onCreateView reads the device from the arguments, takes
 * the minimum, maximum and current degree from property 1 of its set point function, and maps the
 * degree onto the arc as an offset from the minimum. Each progress change updates the degree and
 * its label. Letting go sends the degree on a background task that authenticates, posts the device
 * array and then updates the local device data or shows an error. The range and degree fields are
 * shared by the arc listener and sendSetPoint.
 */
package com.fendavel.irisco.homeautomation.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.SeekArc;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

/**
 * Set point of a Smart Home V1 thermostat (argument "DEVICE"): an arc over the device's THERMOSTAT_SETPOINT range,
 * whose new degree is sent to the gateway ("device/") when the user lets go of it.
 */
public class ThermostatFragment extends Fragment {
    private static final String TAG = "ThermostatFragment";

    private RiscoProtoBuffer.Device device;
    private TextView textViewTemperature;
    private int minTemp = 0;
    private int maxTemp = 30;
    /**
     * Current set point in whole degrees; it stays 0 when there is no property, which places the
     * arc at the start of 0..30.
     */
    private int temperature;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ha_thermostat_layout, container, false);
        device = getArguments().getParcelable(HAManager.DEVICE);
        textViewTemperature = rootView.findViewById(R.id.textViewTemperature);
        ((TextView) rootView.findViewById(R.id.textViewDeviceName)).setText(device.getName());
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Function function = haManager.getFunction(device, HAManager.FUNC_THERMOSTAT_SETPOINT);
        RiscoProtoBuffer.Property property = function == null ? null : haManager.getProperty(function, 1);
        // Without a set point property the range falls back to 0..30, as on the preset screen.
        if (property != null) {
            // The property values are floats and the casts truncate toward zero, so a minimum of
            // 17.5 becomes 17.
            minTemp = (int) property.getValueMin();
            maxTemp = (int) property.getValueMax();
            temperature = (int) property.getValueFloat();
        }
        SeekArc seekArc = rootView.findViewById(R.id.seekArcThermostat);
        // The arc counts from 0, so the range is shifted by the minimum: for 5..30, max is 25 and
        // a set point of 21 gives progress 16. setMax raises max to at least 1, so equal bounds
        // still draw.
        seekArc.setMax(maxTemp - minTemp);
        // setProgress clamps to 0..max. The listener is not attached yet, so no callback fires
        // here and showTemperature below draws the label once.
        seekArc.setProgress(temperature - minTemp);
        showTemperature();
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Continuing the example, progress 16 gives 5 + 16 = 21. This runs on every move,
                // so the label follows the finger while nothing is sent yet.
                temperature = minTemp + progress;
                showTemperature();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // Only release or cancel sends, so one drag makes a single request with the last
                // degree shown.
                sendSetPoint(temperature);
            }
        });
        return rootView;
    }

    private void showTemperature() {
        textViewTemperature.setText(temperature + "°C");
    }

    /** Posts the set point; on success the loaded device takes it, otherwise an error dialog tells why. */
    private void sendSetPoint(int value) {
        // The array is built on the UI thread before the background task; the same array is
        // applied to the local data on success.
        final RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager()
                .buildDeviceArray(1, value, HAManager.FUNC_THERMOSTAT_SETPOINT, device.getUid(), device.getStatus());
        // Held weakly so the background task does not keep the activity alive; it is checked for
        // null after the request.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        ICAPI.execute(() -> {
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            // When authentication fails, only the loading dialog is closed and no error is shown.
            if (!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
                DialogManager.getInstance().dismissDialog();
                return;
            }
            ResponseProtoBuf response = icapi.haRequest(RGSystem.getInstance().getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), "POST", "device/", deviceArray.toByteArray());
            // Dismissed before the activity check, so the loading dialog closes even when no
            // result is shown.
            DialogManager.getInstance().dismissDialog();
            FragmentActivity activity = weakActivity.get();
            // When the activity is gone or canReturnResponseToActivity is false, the result is
            // dropped and the local data is not updated.
            if (activity == null || !ICAPI.canReturnResponseToActivity()) {
                return;
            }
            LogDebug.i(TAG, "sendSetPoint, response=" + response);
            // Success needs a non-null response body and no error flag; only then is the sent
            // array applied to the local device data.
            if (response.getResponse() != null && !response.isError()) {
                RGSystem.getInstance().getHaManager().updateData(deviceArray);
            } else {
                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.restricted_operation),
                        activity.getString(R.string.general_error));
            }
        });
    }
}
