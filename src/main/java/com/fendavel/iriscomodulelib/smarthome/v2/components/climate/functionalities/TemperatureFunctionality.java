/*
 * Holds the temperature state for a climate feature: the current value, its allowed minimum and
 * maximum, the unit and the mode the setpoint applies to. Fluent setters each store one value and
 * return this, so callers can configure it in one chain. The views come from the shared base
 * class.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;

public class TemperatureFunctionality extends AbstractFunctionality
{
    /**
     * Defaults used until the setters run: range 10 to 99, value 22, in Celsius, with the setpoint
     * tied to cooling mode.
     */
    private float minTemperature = 10;
    private float maxTemperature = 99;
    private float temperature = 22;
    private ETemperatureUnit unit = ETemperatureUnit.CELCIUS;
    private EMode setpoint = EMode.COOL;

    public TemperatureFunctionality(@NonNull final CircularImageButton button, @NonNull final TextView label, @NonNull final TextView text, @Nullable final View layout)
    {
        super(button, label, text, layout);
    }

    /**
     * Overridden only to narrow the return type for chained calls.
     */
    @Override
    public TemperatureFunctionality visibility(final int visibility)
    {
        super.visibility(visibility);
        return this;
    }

    @NonNull
    public ETemperatureUnit getUnit()
    {
        return unit;
    }

    @NonNull
    public TemperatureFunctionality unit(@NonNull final ETemperatureUnit unit)
    {
        this.unit = unit;
        return this;
    }

    public float getTemperature()
    {
        return temperature;
    }

    /**
     * The value is stored as given; nothing here compares it with minTemperature or
     * maxTemperature.
     */
    @NonNull
    public TemperatureFunctionality temperature(final float temperature, final boolean animate)
    {
        this.temperature = temperature;
        return this;
    }

    public float getMinTemperature()
    {
        return minTemperature;
    }

    /**
     * Minimum and maximum are independent setters; neither checks the other or the current
     * temperature.
     */
    @NonNull
    public TemperatureFunctionality minTemperature(final float minTemperature)
    {
        this.minTemperature = minTemperature;
        return this;
    }

    public float getMaxTemperature()
    {
        return maxTemperature;
    }

    @NonNull
    public TemperatureFunctionality maxTemperature(final float maxTemperature)
    {
        this.maxTemperature = maxTemperature;
        return this;
    }

    public EMode getSetpoint()
    {
        return setpoint;
    }

    /**
     * Records which operating mode the temperature applies to, for example COOL by default.
     */
    @NonNull
    public TemperatureFunctionality setpoint(@NonNull final EMode setpoint)
    {
        this.setpoint = setpoint;
        return this;
    }
}
