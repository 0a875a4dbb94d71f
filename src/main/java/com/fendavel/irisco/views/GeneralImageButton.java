/*
 * Image button whose image is coloured by the shared DesignController as soon as the button is
 * constructed. It uses the same setImageColor call as GeneralImageView.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralImageButton extends ImageButton {
    private static final String TAG = "GeneralImageView";

    public GeneralImageButton(Context context) {
        super(context);
        setStyle();
    }

    public GeneralImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Logs each call at debug level. The image is left uncoloured when no controller comes back.
     */
    private void setStyle() {
        Log.d(TAG, "setStyle() to image ");
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setImageColor(this);
        }
    }
}
