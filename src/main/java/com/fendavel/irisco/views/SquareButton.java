package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * On/off button of the automation rule rows (shown selected when on), whose background is set by
 * DesignController at construction like CircularImageButton's; with no controller instance it
 * keeps its layout background.
 */
public class SquareButton extends Button {
    public SquareButton(Context context) {
        super(context);
        setStyle();
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle() {
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setSquareButtonBackground(this);
        }
    }
}
