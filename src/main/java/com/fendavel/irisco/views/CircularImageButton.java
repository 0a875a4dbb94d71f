/*
 * Image button whose background comes from the shared DesignController. Every constructor ends in
 * setStyle, which asks the controller for the circular button background. If no controller is
 * returned, the default background stays.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class CircularImageButton  extends ImageButton {
    public CircularImageButton(Context context) {
        super(context);
        setStyle();
    }

    public CircularImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public CircularImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }
    /**
     * Runs after the ImageButton constructor, so this background replaces any background set in
     * XML.
     */
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null ){
            designController.setCircularImageButtonBackground(this);
        }
    }
}
