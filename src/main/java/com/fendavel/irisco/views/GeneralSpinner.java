/*
 * Spinner styled by the shared DesignController as soon as any of its constructors finishes.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.fendavel.irisco.views.designcontrollers.DesignController;

    public class GeneralSpinner extends Spinner {
        public GeneralSpinner(Context context) {
            super(context);
            setStyle();
        }

        public GeneralSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
            setStyle();
        }

        public GeneralSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setStyle();
        }

        /**
         * If no controller comes back, the spinner keeps the look from its XML attributes or
         * theme.
         */
        private void setStyle(){
            DesignController designController = DesignController.getInstance(getContext());
            if( designController != null ) {
                designController.setSpinnerStyle(this);
            }
        }
}
