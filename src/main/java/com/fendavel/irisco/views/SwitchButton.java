package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * On/off switch whose track colour and thumb are set by DesignController at construction
 * (setSwitchButtonColors); with no controller instance it keeps the platform look.
 */
public class SwitchButton extends Switch {
    public SwitchButton(Context context) {
        super(context);
        setStyle();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle() {
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setSwitchButtonColors(this);
        }
    }
}
