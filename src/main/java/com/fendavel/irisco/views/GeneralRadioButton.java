/*
 * Radio button whose text colour follows the shared DesignController. Each constructor runs
 * setStyle once the superclass is built.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralRadioButton extends RadioButton {
    public GeneralRadioButton(Context context) {
        super(context);
        setStyle();
    }

    public GeneralRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle(){
        // Skips the controller in the layout editor preview, so stock colours show there.
        if (isInEditMode()) {
            return;
        }
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setGeneralTextColor(this);
        }
    }
}
