/*
 * Shows one air-conditioner device and sends the user's changes to it. onCreateView reads the
 * device from the arguments, picks a rule set for it, binds the climate control with this fragment
 * as its temperature, mode, fan-mode and on/off listener, and fills the title, room temperature
 * and battery panel. While the fragment is active it observes the home-automation manager's live
 * device list and swaps in the newer copy of the same device. Each change from the control goes
 * through the rules with a request whose success callback records the chosen value in local
 * storage and updates the control. The device field is shared: onChanged replaces it and every
 * handler reads it.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.homeguard.R;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnFanModeChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnModeChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnOnOff;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnTemperatureChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageMode;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules.ACAbstractRules;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules.ACRuleFactory;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Temperature;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.LocalStorage;

public class AirConditionerFragment extends Fragment implements Observer<RiscoProtoBuffer.DeviceArray>,
        OnTemperatureChangeEvent, OnModeChangeEvent, OnFanModeChangeEvent, OnOnOff {

    private static final String TAG = "AirConditionerFragment";

    /**
     * Set from the arguments in onCreateView, then replaced by onChanged whenever the live list
     * holds a device with the same uid; handlers always send requests for the current value.
     */
    private RiscoProtoBuffer.Device device = null;
    /**
     * Chosen once from the first device and kept for the fragment's lifetime, even when onChanged
     * replaces the device.
     */
    private ACAbstractRules rules;
    private RiscoClimateControl climateControl;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The arguments must hold a parcelable under "DEVICE"; without it the view cannot be built
        // and an IllegalArgumentException is thrown.
        Bundle bundle = getArguments();
        if (bundle == null)
            throw new IllegalArgumentException("Bundle cannot be null");
        device = bundle.getParcelable("DEVICE");
        if (device == null)
            throw new IllegalArgumentException("Device cannot be null");
        View view = inflater.inflate(R.layout.ha_air_conditioner_layout, container, false);
        rules = ACRuleFactory.getRules(device);
        // The fragment itself is the lifecycle owner, so updates stop when it is destroyed;
        // onResume observing again with the same owner and observer is ignored by LiveData.
        RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);
        ((GeneralTextView) view.findViewById(R.id.textViewTitleCameraFragment)).setText(device.getName());
        climateControl = (RiscoClimateControl) view.findViewById(R.id.climate_control);
        // Each setter returns the control, so the device, its rules and all four listeners are set
        // in one chain.
        climateControl.device(device, rules).setOnTemperatureChangeEvent(this).setOnModeChangeEvent(this).setOnFanModeChangeEvent(this).setOnOnOffEvent(this);
        ImageButton imageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackAcFragment);
        ImageView imageViewLogo = (ImageView) view.findViewById(R.id.image_menu);
        TextView tvBattery = (TextView) view.findViewById(R.id.tv_battery);
        ImageView imageBattery = (ImageView) view.findViewById(R.id.image_battery);
        // Without a multilevel temperature sensor the temperature row and its separator are
        // hidden; with one, a null room temperature from the rules leaves the text as the layout
        // sets it.
        if (Utils.getSensorMultilevelTemperature(this.device) == null) {
            view.findViewById(R.id.temperature_layout).setVisibility(View.GONE);
            view.findViewById(R.id.separator_layout).setVisibility(View.GONE);
        } else {
            Temperature roomTemp = rules.getRoomTemperature(device);
            TextView tvCurrentTemp = (TextView) view.findViewById(R.id.ac_current_temerature);
            if (roomTemp != null)
                tvCurrentTemp.setText(String.format("%.1f %s", roomTemp.getTemperature(), roomTemp.getUnit().getLabel()));
        }
        int batteryLevel = Utils.getBatteryLevel(device, 0);
        tvBattery.setText(batteryLevel + " %");
        // Picks the first threshold the level does not exceed: 25 or below shows the 25 icon, 40
        // the 50 icon, 70 the 75 icon and 76 or more the 100 icon.
        if (batteryLevel <= 25) {
            imageBattery.setImageResource(R.drawable.ha_battery_25);
        } else if (batteryLevel <= 50) {
            imageBattery.setImageResource(R.drawable.ha_battery_50);
        } else if (batteryLevel <= 75) {
            imageBattery.setImageResource(R.drawable.ha_battery_75);
        } else {
            imageBattery.setImageResource(R.drawable.ha_battery_100);
        }
        setAppLogo(imageViewLogo);
        imageButtonBack.setOnClickListener(view1 -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.onBackPressed();
        });
        DesignController designController = DesignController.getInstance(getContext());
        // Theme colours are applied only when a design controller exists: the header background,
        // the tabViewColor on the temperature and battery panel, the button icon colour on the
        // back button background, and the title font colour on the title and back icon.
        if (designController != null) {
            View rlHeader = view.findViewById(R.id.relativeLayoutHeaderPlayerFragment);
            designController.setGlobalGroupsToolBarBackground(rlHeader);
            ComplexColor cc = RGColorMap.getInstance().getColor("tabViewColor");
            if (cc != null) {
                View rl = view.findViewById(R.id.temperature_battery_ll);
                rl.setBackground(cc.getDrawableColor());
            }
            Drawable backgroundDrawable = view.findViewById(R.id.imageButtonBackAcFragment).getBackground();
            designController.setGlobalGroupsButtonIconColor(backgroundDrawable);
            cc = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (cc != null) {
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleCameraFragment);
                textViewTitle.setTextColor(cc.getHexColor());
                // The back button is an ImageButton, which extends ImageView, so this cast holds
                // and its drawable can be tinted.
                ImageView imageView = (ImageView) view.findViewById(R.id.imageButtonBackAcFragment);
                imageView.getDrawable().getCurrent().setTint(cc.getHexColor());
            }
        }
        return view;
    }

    /**
     * The logo view's layout params must be RelativeLayout params; the view is resized to wrap its
     * content and the logo is set as its background.
     */
    private void setAppLogo(ImageView imageView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(R.drawable.risco_small_logo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh is turned on here and off again in onPause, so it is only active while this
        // screen is shown.
        RGSystem.getInstance().setHomeAutomationRefreshState(true);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The host activity must be MainScreen, since its action bar is hidden and locked here.
        MainScreen mainScreen = (MainScreen) activity;
        mainScreen.actionBarHide();
        mainScreen.actionBarLock(true);
        HAManager haManager = RGSystem.getInstance().getHaManager();

        // With no manager or an empty device list there is nothing to control, so the whole back
        // stack is popped; a null name with POP_BACK_STACK_INCLUSIVE removes every entry.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RGSystem.getInstance().setHomeAutomationRefreshState(false);
        RGSystem.getInstance().getHaManager();
        // Any throwable from this chain, such as one caused by a missing manager, is caught and
        // dropped so pausing always finishes.
        try {
            RGSystem.getInstance().getHaManager().getLiveDevices().removeObserver(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onChanged(RiscoProtoBuffer.DeviceArray deviceArray) {

        // Matches on uid, not on object identity, so each update that contains this device
        // replaces the field and rebinds the control with the same rules.
        StreamUtils.getInstance()
                .ifPresent(deviceArray.getDeviceList(), device2 -> device2.getUid() == this.device.getUid(), device2 -> {
                    this.device = device2;
                    climateControl.device(device2, rules);
                });
    }

    @Override
    public boolean onTemperatureChange(@NonNull RiscoClimateControl sender, float newTemperature) {
        // The current nanoTime in base 32 serves as a tag, so the BEFORE and AFTER prints of one
        // change can be paired in the log.
        String msg = Long.toString(System.nanoTime(), 32);
        new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).print(msg, "BEFORE");
        // The rules turn the raw value into a Temperature carrying mode and unit; local storage is
        // written only in the success callback.
        Temperature temperature = rules.prepareSetTemperature(device, newTemperature, null);
        rules.setTemperature(getActivity(), device, temperature, new HAManager.OnPostRequestEvents.Builder()
                .defaultHandling(getActivity()).successEvent(() -> {
                    // The setpoint and unit are saved under the temperature's mode and that mode
                    // becomes the current one; a null unit is stored as Celsius.
                    new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage())
                            .currentTemperature(temperature.getMode(), temperature.getTemperature())
                            .currentMode(temperature.getMode())
                            .currentTemperatureUnit(temperature.getMode(), temperature.getUnit() == null ? ETemperatureUnit.CELCIUS : temperature.getUnit());
                    new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).print(msg, "AFTER");
                    climateControl.onOff(true, false);
                }, true).build());
        return true;
    }

    @Override
    public boolean onModeChange(@NonNull RiscoClimateControl sender, @NonNull EMode mode) {
        rules.setMode(getActivity(), device, mode, new HAManager.OnPostRequestEvents.Builder()
                .defaultHandling(getActivity()).successEvent(() -> {
                    // The mode is saved for every mode, but only heat and cool also update the
                    // setpoint storage and rebuild the control.
                    new LocalStorageMode(device.getUid(), LocalStorage.getLocalStorage()).currentMode(mode);
                    if (mode == EMode.HEAT || mode == EMode.COOL) {
                        new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).currentMode(mode);
                        // A local copy is updated so the control shows the new mode and setpoint.
                        // The stored device field follows the live devices (onChanged).
                        RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(device);
                        Utils.updateThermostatMode(builder, mode);
                        Utils.updateThermostatSetpointMode(builder, mode);
                        SetPointApi api = new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage());
                        Float temperatureValue = api.getCurrentTemperature(mode);
                        // The setpoint for the new mode is taken from local storage first and from
                        // the device's own setpoint data only when storage has none.
                        if (temperatureValue == null) {
                            api = new FunctionSetPoint(device);
                            temperatureValue = api.getCurrentTemperature(mode);
                        }
                        // With no value from either source the callback returns early, so the
                        // control keeps the device it had and onOff is not called.
                        if (temperatureValue == null) {
                            LogDebug.w(TAG, String.format("The localstorage and the device %d has no temperature fpr %s set at the moment and none are stored in local storage so no action taken. This should never happen!", device.getUid(), mode.name()));
                            return;
                        }
                        ETemperatureUnit unit = api.getCurrentTemperatureUnit(mode);
                        // A null unit falls back to Celsius, so a stored 24 without a unit becomes
                        // 24 Celsius for the new mode.
                        Temperature temperature = new Temperature(mode, temperatureValue, unit == null ? ETemperatureUnit.CELCIUS : unit);
                        Utils.updateThermostatSetpoint(builder, temperature);
                        climateControl.device(builder.build(), rules);
                        climateControl.onOff(true, false);
                    }
                }, true).build());
        return true;
    }

    @Override
    public boolean onFanModeChange(@NonNull RiscoClimateControl sender, @NonNull EFanMode mode) {
        RiscoProtoBuffer.DeviceArray devices = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        rules.setFanMode(getActivity(), device, mode, new HAManager.OnPostRequestEvents.Builder()
                .defaultHandling(getActivity()).successEvent(() -> {
                    // The fan mode is stored only after the request succeeds, then the control is
                    // switched on without a further request.
                    new LocalStorageFanMode(device.getUid(), LocalStorage.getLocalStorage()).currentMode(mode);
                    climateControl.onOff(true, false);
                }, true).build());
        return true;
    }

    @Override
    public boolean onOnOff(@NonNull RiscoClimateControl sender, boolean on) {
        // Here the success callback only refreshes the control; nothing is stored locally for
        // on/off.
        rules.turn(getActivity(), device, on, new HAManager.OnPostRequestEvents.Builder()
                .defaultHandling(getActivity()).successEvent(() -> climateControl.refresh(), true).build());
        return true;
    }
}
