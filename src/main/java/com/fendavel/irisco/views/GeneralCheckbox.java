/*
 * Checkbox whose text colour follows the shared DesignController. Each constructor runs setStyle
 * after the superclass has been built.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralCheckbox  extends CheckBox {
        public GeneralCheckbox(Context context) {
            super(context);
            setStyle();
        }

        public GeneralCheckbox(Context context, AttributeSet attrs) {
            super(context, attrs);
            setStyle();
        }

        public GeneralCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setStyle();
        }

        private void setStyle(){
            // In the layout editor preview the controller is not fetched, so the checkbox shows
            // its stock colours there.
            if (isInEditMode()) {
                return;
            }
            DesignController designController = DesignController.getInstance(getContext());
            if (designController != null) {
                designController.setGeneralTextColor(this);
            }
        }
}
