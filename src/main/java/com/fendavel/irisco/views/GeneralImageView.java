/*
 * Image view whose image colour is set by the shared DesignController right after construction,
 * through setImageColor.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralImageView extends ImageView {
    private static final String TAG = "GeneralImageView";
    public GeneralImageView(Context context) {
        super(context);
        setStyle();
    }

    public GeneralImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Only the image present at construction is coloured. An image set later is not passed to the
     * controller.
     */
    private void setStyle(){
        Log.d(TAG, "setStyle() to image ");
        DesignController designController = DesignController.getInstance(getContext());
        if(designController!=null){
            designController.setImageColor(this);
        }
    }
}
