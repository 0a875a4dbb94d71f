package com.fendavel.iriscomodulelib.smarthome.v2.components.multilevel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The level bar of a dimmer or roller shutter: a seek bar that reports the new level once the user lets go,
 * so one drag sends one command.
 */
public class RiscoMultilevel extends SeekBar {

    /** What the bar drives: a dimmer level or a shutter opening. */
    public enum DeviceType {
        MULTILEVEL, SHUTTER
    }

    /** Told the level the user released the bar at. */
    public interface ChangeValueListener {
        void onChangeValue(View view, int newValue);
    }

    private DeviceType type = DeviceType.MULTILEVEL;
    private ChangeValueListener changeValueListener;

    public RiscoMultilevel(Context context) {
        this(context, null);
    }

    public RiscoMultilevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeValueListener != null) changeValueListener.onChangeValue(RiscoMultilevel.this, getProgress());
            }
        });
    }

    public RiscoMultilevel max(int max) {
        setMax(max);
        return this;
    }

    public RiscoMultilevel progress(int progress) {
        setProgress(progress);
        return this;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public RiscoMultilevel changeValueListener(ChangeValueListener listener) {
        this.changeValueListener = listener;
        return this;
    }
}
