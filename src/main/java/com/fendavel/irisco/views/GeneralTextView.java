/*
 * Text view whose text colour follows the shared DesignController. Each constructor runs setStyle
 * after the superclass is built.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralTextView  extends TextView {
    public GeneralTextView(Context context) {
        super(context);
        setStyle();
    }

    public GeneralTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle(){
        // In the layout editor preview the controller is not fetched, so the view shows its stock
        // colours.
        if (isInEditMode()) {
            return;
        }
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null){
            designController.setGeneralTextColor(this);
        }
    }
}
