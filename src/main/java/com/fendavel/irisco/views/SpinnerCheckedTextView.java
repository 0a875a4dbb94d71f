/*
 * Checked text view for spinner dropdown rows that takes its text color and check-mark color from
 * DesignController at construction. Styling is skipped in the layout editor's edit mode and when
 * getInstance returns no controller.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Style for Spinner dropdown view
 */
public class SpinnerCheckedTextView extends AppCompatCheckedTextView {
    public SpinnerCheckedTextView(Context context) {
        super(context);
        setStyle();

    }

    public SpinnerCheckedTextView(Context context, AttributeSet attr) {
        super(context, attr);
        setStyle();
    }

    public SpinnerCheckedTextView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        setStyle();
    }

    private void setStyle(){
        if(isInEditMode()){
            return;
        }
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null) {
            controller.setGeneralTextColor(this);
            // Colors the check-mark drawable through setColor, passing the key
            // checkImageBackgroundColor and white.
            DesignController.setColor(getCheckMarkDrawable(), "checkImageBackgroundColor", Color.WHITE);
        }
    }
}
