/*
 * A composite climate-control view that shows one thermostat device as an on/off button, a
 * temperature arc with step buttons, and mode and fan-mode selectors sharing one list. device()
 * reads a protobuf device through ACAbstractRules, decides which of the three functionalities are
 * visible, fills their values and ranges, and ends with refresh() to redraw everything without
 * notifying. User actions (arc release, step buttons, list taps, on/off taps) update the matching
 * functionality and then fire the listener registered through the setters. The thermometer, mode
 * and fanMode objects hold the state; the views only reflect it.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnFanModeChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnModeChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnOnOff;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.events.OnTemperatureChangeEvent;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.functionalities.EnumFunctionality;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.functionalities.TemperatureFunctionality;
import com.fendavel.iriscomodulelib.smarthome.v2.components.enumlist.EnumAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.components.seekarc.SeekArc2;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.rules.ACAbstractRules;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Temperature;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The thermometer, mode and fan buttons act as tabs: the thermometer tab shows the arc, and the
 * other two hide it and fill the shared ListView with their own adapter.
 */
public class RiscoClimateControl extends LinearLayout {
    /**
     * Icon for each thermostat mode in the selector list and on the mode button; OFF reuses the
     * fan icon, and modes missing from this map fall back to the adapter's default drawable.
     */
    private static final Map<EMode, Integer> EMODE_TO_RES = new HashMap<EMode, Integer>() {
        {
            put(EMode.OFF, R.drawable.ha_ac_mode_fan_48);
            put(EMode.AUTO, R.drawable.ha_ac_mode_autonew_48);
            put(EMode.HEAT, R.drawable.ha_ac_mode_heat_48);
            put(EMode.DRY, R.drawable.ha_ac_mode_drynew_48);
            put(EMode.COOL, R.drawable.ha_ac_mode_cool_48);
            put(EMode.FAN, R.drawable.ha_ac_mode_fan_48);
            put(EMode.FURNACE, R.drawable.ha_ac_mode_furnace_48);
            put(EMode.MOIST, R.drawable.ha_ac_mode_moist_48);
            put(EMode.AUXILIARY, R.drawable.ha_ac_mode_auxiliary_48);
            put(EMode.AUTO_CHANGEOVER, R.drawable.ha_ac_mode_autochange_48);
            put(EMode.MANUFACTURER_SPECIFIC, R.drawable.ha_ac_mode_manufactur_48);
            put(EMode.ENERGY_COOL, R.drawable.ha_ac_mode_enery_cool_48);
            put(EMode.ENERGY_HEAT, R.drawable.ha_ac_mode_enery_heat_48);
            put(EMode.AWAY, R.drawable.ha_ac_mode_away_48);
            put(EMode.FULL_POWER, R.drawable.ha_ac_mode_muscle_48);
        }
    };

    /**
     * Icon for each fan mode; the adapter falls back to ha_fan_96 for fan modes not listed here.
     */
    private static final Map<EFanMode, Integer> EFANMODE_TO_RES = new HashMap<EFanMode, Integer>() {
        {
            put(EFanMode.AUTO_LOW, R.drawable.ha_ac_fan_mode_auto_low);
            put(EFanMode.AUTO_MEDIUM, R.drawable.ha_ac_fan_mode_auto_medium);
            put(EFanMode.AUTO_HIGH, R.drawable.ha_ac_fan_mode_auto_high);
            put(EFanMode.LOW, R.drawable.ha_ac_fan_mode_low);
            put(EFanMode.MEDIUM, R.drawable.ha_ac_fan_mode_medium);
            put(EFanMode.HIGH, R.drawable.ha_ac_fan_mode_high);
            put(EFanMode.CIRCULATION, R.drawable.ha_ac_fan_mode_circulation);
            put(EFanMode.HUMIDITY_CIRCULATION, R.drawable.ha_ac_fan_mode_humidity_circulation);
            put(EFanMode.LEFT_AND_RIGHT, R.drawable.ha_ac_fan_mode_left_right);
            put(EFanMode.UP_AND_DOWN, R.drawable.ha_ac_fan_mode_up_down);
            put(EFanMode.QUIET, R.drawable.ha_ac_fan_mode_quiet);
        }
    };

    /**
     * Fallback range of 10 to 30 degrees Celsius, handed to the rules when a device reports no
     * minimum or maximum of its own.
     */
    public static final Temperature DEFAULT_MIN_TEMP = new Temperature(EMode.COOL, 10.0F, ETemperatureUnit.CELCIUS);
    public static final Temperature DEFAULT_MAX_TEMP = new Temperature(EMode.COOL, 30.0F, ETemperatureUnit.CELCIUS);

    private ImageButton buttonAcButtonOnOff;
    private FrameLayout seekArcContainerAcTemperature;
    private TextView textViewTemperature;
    private TextView setpointModeText;
    private ListView ha_enum_list_list;
    private View ha_ac_temperature;
    private View xxhdpiSetpoint;
    private EnumFunctionality<EMode> mode;
    private EnumFunctionality<EFanMode> fanMode;
    private TextView deviceName;
    private TemperatureFunctionality thermometer;
    private SeekArc2 seekArcAcTemperature2;
    private TextView deviceOnOffState;

    /**
     * Starts as on; device() later sets it from the rules, and the on/off button flips it.
     */
    private boolean onOff = true;
    /**
     * When false, onOff() ignores every call and the on/off button is disabled.
     */
    private boolean supportOnOff = true;
    private boolean xxhdpi = false;

    /**
     * Shared color map read once in initControl() to tint the top panel and the temperature area.
     */
    RGColorMap colorMap;

    private OnTemperatureChangeEvent onTemperatureChangeEvent;
    private OnModeChangeEvent onModeChangeEvent;
    private OnFanModeChangeEvent onFanModeChangeEvent;
    private OnOnOff onOnOff;

    private static final String TAG = RiscoClimateControl.class.getSimpleName();

    /**
     * Built from code with no attributes, so xxhdpi keeps its field default.
     */
    public RiscoClimateControl(@NonNull Context context) {
        super(context);
        initControl();
    }

    public RiscoClimateControl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }

    public RiscoClimateControl(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }

    public RiscoClimateControl(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }


    /**
     * Inflates the layout into this view, binds the child views, and wires every click and arc
     * listener; later methods depend on all the fields set here being non-null.
     */
    public void initControl() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        colorMap = RGColorMap.getInstance();
        xxhdpi = false;
        View parentView = inflater.inflate(R.layout.shv2_comp_climate_control, this);
        buttonAcButtonOnOff = parentView.findViewById(R.id.buttonAcButtonOnOff);
        deviceOnOffState = parentView.findViewById(R.id.deviceOnOffState);
        // Each tap asks for the opposite of the current state and notifies the listener.
        buttonAcButtonOnOff.setOnClickListener(v -> onOff(!onOff, true));
        seekArcContainerAcTemperature = parentView.findViewById(R.id.seekArcContainerAcTemperature);
        deviceName = parentView.findViewById(R.id.deviceName);
        seekArcAcTemperature2 = parentView.findViewById(R.id.seekArcAcTemperature2);
        seekArcAcTemperature2.setOnSeekArcChangeListener(new SeekArc2.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc2 seekArc, float progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekArc2 seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc2 seekArc) {
                // Converts the arc's percent position back to degrees, snapped to half a degree.
                float temp = translateToThermostatTemperature(seekArc.getProgress());
                LogDebug.i(TAG,"Stop Tracking Thermostat: "+temp);
                // Fires the change only when the release lands on a new value, so a tap that
                // leaves the value unchanged sends no event.
                if(temp!=getThermometer().getTemperature()) {
                    thermometer.temperature(temp, true);
                }
            }
        });

        ha_enum_list_list = parentView.findViewById(R.id.list);
        // In the layout editor preview the list is shown so it can be inspected; at runtime it
        // stays hidden until a mode or fan tab is chosen.
        if(!isInEditMode()) {
            ha_enum_list_list.setVisibility(GONE);
        }else{
            ha_enum_list_list.setVisibility(VISIBLE);
        }
        ha_ac_temperature = parentView.findViewById(R.id.ha_ac_temperature);
        seekArcContainerAcTemperature.setVisibility(VISIBLE);
        textViewTemperature = findViewById(R.id.textViewTemperature);
        setpointModeText = findViewById(R.id.setpointModeText);
        // This anonymous subclass keeps the arc, the big temperature label and the thermometer
        // button text in step with every temperature, range and setpoint change.
        thermometer = new TemperatureFunctionality(parentView.findViewById(R.id.buttonAcThermometer),parentView.findViewById(R.id.buttonAcThermometerLabelTextView),parentView.findViewById(R.id.buttonAcThermometerTextView),null){

            @NonNull
            @Override
            public TemperatureFunctionality temperature(float value, boolean notify) {
                // The arc works in percent of the min..max temperature range
                float progressValue = ((value - getMinTemperature())/(getMaxTemperature() -  getMinTemperature()))*100.00f;
                    // Example: min 10, max 30, value 22.5 gives (12.5 / 20) * 100 = 62.5 percent
                    // along the arc.
                    seekArcAcTemperature2.setProgressV2(progressValue);

                String text = String.format("%.1f %s", value, thermometer.getUnit().getLabel());
                textViewTemperature.setText(text);
                thermometer.getText().setText(text);
                // The parent stores the value; the listener is called afterwards and only when
                // notify is true, so refreshes done by code stay silent.
                super.temperature(value, notify);
                if (notify) {
                    if (onTemperatureChangeEvent != null) {
                        onTemperatureChangeEvent.onTemperatureChange(RiscoClimateControl.this, value);
                    }
                }
                return this;
            }
            @NonNull
            @Override
            public TemperatureFunctionality minTemperature(float minTemperature) {
                // The arc always runs from 0 to 100 because progress is in percent; the real
                // minimum is kept by the parent and used in the percent conversion.
                seekArcAcTemperature2.setmMinTemp(0);
                return super.minTemperature(minTemperature);
            }

            @NonNull
            @Override
            public TemperatureFunctionality maxTemperature(float maxTemperature) {
                // Same as for the minimum: the arc end is fixed at 100 and the real maximum lives
                // in the parent.
                seekArcAcTemperature2.setmMaxTemp(100);
                return super.maxTemperature(maxTemperature);
            }

            @NonNull
            @Override
            public TemperatureFunctionality setpoint(@NonNull EMode mode) {
                // Modes without a setpoint name leave the label as it was.
                if(mode.getSetpointName()!=null) {
                    setpointModeText.setText(Utils.capitalize(Utils.translate(getContext(), mode.getSetpointName())));
                }
                return super.setpoint(mode);
            }
        }.visibility(GONE);

        // COOL is the setpoint until device() picks one from the rules.
        thermometer.setpoint(EMode.COOL); //DEFAULT SETPOINT

        // Mode and fan selectors start hidden; device() shows each one only if the device exposes
        // the matching function.
        mode = new EnumFunctionality<EMode>(parentView.findViewById(R.id.buttonAcMode),parentView.findViewById(R.id.buttonModeLabelName),
                parentView.findViewById(R.id.buttonModeName), findViewById(R.id.ll_mode)).visibility(GONE);
        fanMode = new EnumFunctionality<EFanMode>(parentView.findViewById(R.id.buttonAcFan),parentView.findViewById(R.id.buttonFunModeLabelName), parentView.findViewById(R.id.buttonFunModeName), findViewById(R.id.ll_fan)).visibility(GONE);

        // Thermometer tab: brings back the arc, hides the shared list, and marks only the
        // thermometer button as selected.
        thermometer.getButton().setOnClickListener(v -> {
            seekArcContainerAcTemperature.setVisibility(VISIBLE);

            if(xxhdpiSetpoint!=null) {
                xxhdpiSetpoint.setVisibility(VISIBLE);
            }
            ha_enum_list_list.setVisibility(GONE);
            thermometer.getButton().setBackground(getContext().getDrawable(R.drawable.bg_selected));
            mode.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setSelected(false);
            fanMode.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
        });
        thermometer.getButton().setBackground(getContext().getDrawable(R.drawable.bg_selected));

        // Mode tab: hides the arc and fills the shared list with the device's modes; the adapter
        // and item listener are rebuilt on each tap, which replaces any fan-mode listener left on
        // the list.
        mode.getButton().setOnClickListener(v -> {

            mode.getButton().setSelected(true);
            seekArcContainerAcTemperature.setVisibility(GONE);
            if(xxhdpiSetpoint!=null) {
                xxhdpiSetpoint.setVisibility(GONE);
            }

            List<EMode> modes = getMode().getEnums();
            EnumAdapter<EMode> adapter = new EnumAdapter(inflater, modes, EMODE_TO_RES, R.drawable.ha_ac_mode_fan_48, getContext());
            // indexOf gives -1 when the current mode is not in the list, so nothing is shown as
            // selected.
            adapter.setSelected(modes.indexOf(getMode().getValue()));
            ha_enum_list_list.setAdapter(adapter);
            ha_enum_list_list.setOnItemClickListener((parent, view, position, id) -> {
                EMode value = adapter.getItem(position);
                // Stores the choice first, because the label, setpoint and icon below all read it
                // back through mode.getValue().
                mode.value(value);

                mode.getText().setText(Utils.capitalize(Utils.translate(getContext(),mode.getValue().name())));
                // Choosing a mode that has its own setpoint also moves the thermometer to that
                // setpoint, so the setpoint label follows the mode.
                if(mode.getValue().getSetpointName() != null) {
                    thermometer.setpoint(mode.getValue());
                }
                if(onModeChangeEvent != null) {
                    onModeChangeEvent.onModeChange(RiscoClimateControl.this ,value);
                }
                mode.getButton().setBackground(getContext().getDrawable(R.drawable.bg_selected));
                mode.getButton().setImageDrawable(getContext().getDrawable(EMODE_TO_RES.get(EMode.valueOf(mode.getValue().name()))));
                adapter.setSelected(position);
                // Setting the same adapter again makes the list redraw with the new selection.
                ha_enum_list_list.setAdapter(adapter);
            });
            thermometer.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            fanMode.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            ha_enum_list_list.setVisibility(VISIBLE);

        });

        // Fan tab: same pattern as the mode tab but with fan modes, their icon map and ha_fan_96
        // as the fallback icon; it replaces the list's adapter and item listener.
        fanMode.getButton().setOnClickListener(v -> {
            seekArcContainerAcTemperature.setVisibility(GONE);
            if(xxhdpiSetpoint!=null) {
                xxhdpiSetpoint.setVisibility(GONE);
            }

            List<EFanMode> modes = getFanMode().getEnums();
            EnumAdapter<EFanMode> adapter = new EnumAdapter(inflater, modes, EFANMODE_TO_RES, R.drawable.ha_fan_96, getContext());
            adapter.setSelected(modes.indexOf(getFanMode().getValue()));
            ha_enum_list_list.setAdapter(adapter);
            ha_enum_list_list.setOnItemClickListener((parent, view, position, id) -> {
                EFanMode value = adapter.getItem(position);
                fanMode.value(value);

                fanMode.getText().setText(Utils.capitalize(Utils.translate(getContext(),fanMode.getValue().name())));
                if(onFanModeChangeEvent != null) {
                    onFanModeChangeEvent.onFanModeChange(RiscoClimateControl.this, value);
                }
                fanMode.getButton().setBackground(getContext().getDrawable(R.drawable.bg_selected));
                fanMode.getButton().setImageDrawable(getContext().getDrawable(EFANMODE_TO_RES.get(EFanMode.valueOf(fanMode.getValue().name()))));
                adapter.setSelected(position);
                ha_enum_list_list.setAdapter(adapter);
            });
            thermometer.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setBackground(getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setSelected(false);
            fanMode.getButton().setBackground(getContext().getDrawable(R.drawable.bg_selected));
            ha_enum_list_list.setVisibility(VISIBLE);
        });

        ((ImageButton)findViewById(R.id.buttonIncrease)).setOnClickListener(v -> increaseThermostatTemperature(true));
        ((ImageButton)findViewById(R.id.buttonDecrease)).setOnClickListener(v -> increaseThermostatTemperature(false));

        // The top panel and temperature area are tinted only when the color map has a camera
        // background color; otherwise both keep their layout backgrounds.
        ComplexColor complexColor = colorMap.getColor("cameraControlViewBackgroundColor");
        if (complexColor != null) {
            parentView.findViewById(R.id.ha_top_pannel).setBackground(complexColor.getDrawableColor());
            complexColor = colorMap.getColor("screenBackgroundColor");
            parentView.findViewById(R.id.ha_ac_temperature).setBackground(complexColor.getDrawableColor());
        }
    }

    public boolean isOnOff() {
        return onOff;
    }

    public boolean isSupportOnOff() {
        return supportOnOff;
    }

    /**
     * Also enables or disables the on/off button so the user cannot tap it when toggling is not
     * supported.
     */
    public RiscoClimateControl supportOnOff(boolean support) {
        supportOnOff = support;
        buttonAcButtonOnOff.setEnabled(supportOnOff);
        return this;
    }

    @NonNull
    public RiscoClimateControl onOff(boolean onOff, boolean notify) {
        // Unsupported devices keep their current text, icon and state; the call is a no-op.
        if(!supportOnOff) {
            return this;
        }
        deviceOnOffState.setText(onOff ? R.string.on : R.string.off);
        // The xxhdpi layout shows the on/off icon as the background, the others as the image
        // content.
        if(xxhdpi) {
            buttonAcButtonOnOff.setBackgroundResource(onOff ? R.drawable.ha_on_48 : R.drawable.ha_off_48);
        }else{
            buttonAcButtonOnOff.setImageResource(onOff ? R.drawable.ha_on_48 : R.drawable.ha_off_48);
        }
        this.onOff = onOff;
        // Listener is only told when notify is true, so code-driven updates such as refresh() do
        // not echo back as user actions.
        if(notify) {
            if(onOnOff!=null) {
                onOnOff.onOnOff(this, onOff);
            }
        }
        return this;
    }

    /**
     * Only sets the title text; device() passes an empty string when the device has no name.
     */
    @NonNull
    public RiscoClimateControl deviceName(@NonNull String name) {
        deviceName.setText(name);
        return this;
    }

    @NonNull
    public TemperatureFunctionality getThermometer() {
        return thermometer;
    }

    @NonNull
    public EnumFunctionality<EMode> getMode() {
        return mode;
    }

    @NonNull
    public EnumFunctionality<EFanMode> getFanMode() {
        return fanMode;
    }


    // Maps arc progress (0-100) to a temperature in 0.5 degree steps
    private float translateToThermostatTemperature(float progress) {
        float max = thermometer.getMaxTemperature();
        float min = thermometer.getMinTemperature();
        float diff = max - min;
        float temp = min + (diff / 100f) * progress;
        // Casting to int drops the fraction of a half-step; the modulo leaves any count under 200
        // half-steps (100 degrees) as it is.
        int temp05 = (int) (temp * 2);
        int temp05div05 = temp05 % 200;
        temp = (float) (temp05div05 * 0.5);
        return temp;
    }

    /**
     * Moves the temperature by one half-degree step; bounds are inclusive, so with max 30, 29.5
     * goes up to 30 but 30 does not go to 30.5 and the tap is ignored.
     */
    private void increaseThermostatTemperature(boolean up) {
        float temp = thermometer.getTemperature();
        temp = temp + (up ? 0.5f : -0.5f);
        if(temp >= thermometer.getMinTemperature() && temp <= thermometer.getMaxTemperature()) {
            thermometer.temperature(temp, true);
        }
    }


    /**
     * Redraws every part of the control from the stored values without firing any listener;
     * device() calls it last.
     */
    public void refresh() {
        onOff(isOnOff(), false);

        // Mode and fan labels are only rewritten when a value is set; a mode with a setpoint name
        // also moves the thermometer to that setpoint.
        EMode mode = this.mode.getValue();
        if(mode!=null) {
            this.mode.getText().setText(Utils.capitalize(Utils.translate(getContext(), mode.name())));
            if(mode.getSetpointName()!=null) {
                thermometer.setpoint(mode);
            }
        }
        EFanMode fanMode = this.fanMode.getValue();
        if(fanMode!=null) {
            this.fanMode.getText().setText(Utils.capitalize(Utils.translate(getContext(), fanMode.name())));
        }
        // Maximum and minimum are reapplied before the temperature, because the temperature
        // override converts to arc percent using both bounds.
        thermometer.maxTemperature(thermometer.getMaxTemperature());
        thermometer.minTemperature(thermometer.getMinTemperature());
        thermometer.temperature(thermometer.getTemperature(), false);
        thermometer.setpoint(thermometer.getSetpoint());
        thermometer.unit(thermometer.getUnit());
    }

    /**
     * Configures the whole control from one device: fan mode, then mode, then setpoint and range,
     * then on/off, then a full refresh; the setpoint step reuses the mode list built just before
     * it.
     */
    public RiscoClimateControl device(@NonNull RiscoProtoBuffer.Device device, @NonNull ACAbstractRules rules) {
        deviceName(device.hasName() ? device.getName() : "");
        // A section is shown only if the device has the matching function; otherwise its values
        // are left untouched.
        RiscoProtoBuffer.Function function = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE);
        getFanMode().visibility(function != null ? View.VISIBLE : View.GONE);
        if(function != null) {
            List<EFanMode> fanModes = rules.getFanModes(device);
            if(fanModes != null) {
                EFanMode currentFanMode = rules.getCurrentFanMode(device);
                // When the rules report no current fan mode, the first listed one is shown; an
                // empty list leaves the value unset.
                if (currentFanMode == null && !fanModes.isEmpty()) {
                    currentFanMode = fanModes.get(0);
                }
                if (currentFanMode != null) {
                    getFanMode().value(currentFanMode);
                }
                getFanMode().setEnums(fanModes);
                if (currentFanMode != null) {
                    getFanMode().getButton().setImageDrawable(getContext().getDrawable(EFANMODE_TO_RES.get(currentFanMode)));
                }
            }
        }
        function = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE);
        getMode().visibility(function != null ? View.VISIBLE : View.GONE);
        List<EMode> modes = null;
        if(function != null) {
            modes = Utils.getThermostatModes(device);
            if (modes != null) {
                // OFF and RESUME are removed from the mode list so the selector never offers them.
                StreamUtils.getInstance().removeIf(modes, m -> m == EMode.OFF || m == EMode.RESUME);
                getMode().setEnums(modes);
                EMode currentMode = rules.getCurrentMode(device);
                if (currentMode == null && !modes.isEmpty()) {
                    currentMode = modes.get(0);
                }
                // A current mode that was filtered out or is missing falls back to the last mode
                // stored on EMode; a valid one is shown with its icon and recorded as the new last
                // mode.
                if (currentMode != null && modes.contains(currentMode)) {
                    getMode().value(currentMode);
                    getMode().getButton().setImageDrawable(getContext().getDrawable(EMODE_TO_RES.get(currentMode)));
                    EMode.setLastMode(currentMode);
                }else{
                    getMode().value(EMode.getLastMode());
                }
            }
        }
        function = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        getThermometer().visibility(function != null ? View.VISIBLE : View.GONE);
        if(function != null) {
            // Setpoint is chosen by falling back in order: the rules' setpoint mode, the current
            // mode if it has a setpoint name, the first listed mode with a setpoint name, the
            // first setpoint mode of the device, and finally COOL.
            EMode currentSetpoint = rules.getCurrentSetpointMode(device);
            if(currentSetpoint == null) {
                EMode currentMode = rules.getCurrentMode(device);
                if(currentMode!=null && currentMode.getSetpointName()!=null) {
                    currentSetpoint = currentMode;
                }
                if(currentSetpoint == null && modes != null) {
                    currentSetpoint = StreamUtils.getInstance().filterFirst(modes, m -> m.getSetpointName() != null);
                }
            }
            if(currentSetpoint == null) {
                List<EMode> setpoints = Utils.getThermostatSetpointModes(device);
                if(setpoints!=null && !setpoints.isEmpty()) {
                    currentSetpoint = setpoints.get(0);
                }else {
                    currentSetpoint = EMode.COOL;
                }
            }

            // The setpoint is set before reading the range, because the rules look up minimum and
            // maximum per setpoint.
            getThermometer().setpoint(currentSetpoint);

            Temperature minimumTemperature = rules.getMinimumTemperature(device, currentSetpoint, DEFAULT_MIN_TEMP);
            getThermometer().minTemperature(minimumTemperature.getTemperature());
            // The unit comes from the minimum temperature only; the maximum's unit is not read.
            getThermometer().unit(minimumTemperature.getUnit());

            Temperature maximumTemperature = rules.getMaximumTemperature(device, currentSetpoint, DEFAULT_MAX_TEMP);
            getThermometer().maxTemperature(maximumTemperature.getTemperature());

            Temperature temperature = rules.getTemperature(device);
            // With no reported temperature, the thermometer keeps its previous value.
            if(temperature!=null) {
                getThermometer().temperature(temperature.getTemperature(), false);
            }
        }
        // Support is stored before calling onOff(), since onOff() returns at once when support is
        // false.
        supportOnOff = rules.canTurnOnOff(device);
        supportOnOff(supportOnOff);
        // For devices that cannot be toggled the argument is true, but the call does nothing;
        // otherwise the rules decide on or off, with no listener notified.
        onOff(!supportOnOff || rules.isOn(device) ,false);
        refresh();
        return this;
    }

    /**
     * Passing null removes the listener; temperature changes then go unreported.
     */
    public RiscoClimateControl setOnTemperatureChangeEvent(@Nullable OnTemperatureChangeEvent onTemperatureChangeEvent) {
        this.onTemperatureChangeEvent = onTemperatureChangeEvent;
        return this;
    }

    /**
     * Called after a mode is picked from the list; null removes the listener.
     */
    public RiscoClimateControl setOnModeChangeEvent(@Nullable OnModeChangeEvent onModeChangeEvent) {
        this.onModeChangeEvent = onModeChangeEvent;
        return this;
    }

    /**
     * Called after a fan mode is picked from the list; null removes the listener.
     */
    public RiscoClimateControl setOnFanModeChangeEvent(@Nullable OnFanModeChangeEvent onFanModeChangeEvent) {
        this.onFanModeChangeEvent = onFanModeChangeEvent;
        return this;
    }

    /**
     * Called when onOff() runs with notify true, which includes on/off button taps; null removes
     * the listener.
     */
    public RiscoClimateControl setOnOnOffEvent(@Nullable OnOnOff onOnOff) {
        this.onOnOff = onOnOff;
        return this;
    }
}
