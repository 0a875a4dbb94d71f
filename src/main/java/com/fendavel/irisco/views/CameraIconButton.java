/*
 * Button that, once built, asks the shared DesignController to colour its image. All three
 * constructors end in setStyle, so the styling is applied whether the button is created in code or
 * inflated from layout XML.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class CameraIconButton extends AppCompatButton {
    private static final String TAG = "CameraIconButton";
    public CameraIconButton(Context context) {
        super(context);
        setStyle();
    }

    public CameraIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public CameraIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle() {
        Log.d(TAG, "setStyle() to image ");
        // When no controller comes back, the button keeps its default look.
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setButtonImageColor(this);
        }
    }
}
