/*
 * Button styled by the shared DesignController when it is built. The controller sets the button
 * colour and recolours its right-hand compound icon.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GlobalGroupsButton extends Button {
    private static final String TAG = "CameraIconButton";

    public GlobalGroupsButton(Context context) {
        super(context);
        setStyle();
    }

    public GlobalGroupsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GlobalGroupsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }
    private void setStyle(){
        Log.d(TAG, "setStyle() to image ");
        DesignController designController = DesignController.getInstance(getContext());
        if(designController!=null){
            designController.setGlobalGroupsButtonColor(this);
            // Index 2 is the right-hand drawable in Android's left, top, right, bottom order, so
            // only that icon is recoloured. It is null when the layout sets none.
            designController.setGlobalGroupsButtonIconColor( getCompoundDrawables()[2] );
        }
    }
}
