/*
 * MultiSelectionSpinner that the shared DesignController styles right after construction, through
 * the same setSpinnerStyle call that GeneralSpinner uses.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralMultiselectionSpinner  extends MultiSelectionSpinner {
    public GeneralMultiselectionSpinner(Context context) {
        super(context);
        setStyle();
    }

    public GeneralMultiselectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralMultiselectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Runs after the MultiSelectionSpinner constructor has finished, so the controller sees a
     * fully built spinner.
     */
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null ) {
            designController.setSpinnerStyle(this);
        }
    }
}
