/*
 * Subclass of GeneralMultiselectionSpinner that adds no behaviour of its own apart from styling
 * again through the DesignController.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralMultiselectionSpinnerPartitions  extends GeneralMultiselectionSpinner {
    public GeneralMultiselectionSpinnerPartitions(Context context) {
        super(context);
        setStyle();
    }

    public GeneralMultiselectionSpinnerPartitions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralMultiselectionSpinnerPartitions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * The parent's setStyle is private, so this one does not override it. Both run:
     * setSpinnerStyle is called once by the parent constructor and again here.
     */
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null ) {
            designController.setSpinnerStyle(this);
        }
    }

    /**
     * Only delegates to the parent's click handling.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
