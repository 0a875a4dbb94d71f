/*
 * Button styled by the shared DesignController when it is built. The controller sets the
 * background and text colour, then tints a compound icon. Icons are looked up in the absolute
 * left, top, right, bottom set, and also in the start, top, end, bottom set on newer API levels.
 */
package com.fendavel.irisco.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class MainButton  extends Button {
    public MainButton(Context context) {
        super(context);
        setStyle();
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    @SuppressLint("NewApi")
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if(designController != null){
            designController.setMainButtonBackground(this);
            designController.setMainButtonTextColor(this);

            // Only the first non-null drawable is tinted. For left, top, right, bottom of null,
            // icon, null, null, only the top icon is passed on.
            Drawable[] drawables = getCompoundDrawables();
            setDrawableColor(designController, drawables);

            // Relative drawables exist only from API 17. The lint suppression covers that call,
            // and the version check guards it at runtime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                drawables = getCompoundDrawablesRelative();
                setDrawableColor(designController, drawables);
            }
        }
    }
    /**
     * Stops at the first non-null entry, so at most one drawable from each array is tinted. An
     * array of all nulls tints nothing.
     */
    private void setDrawableColor(DesignController designController, Drawable[] drawables){
        for(int i = 0; i< drawables.length; i++){
            if(drawables[i] != null){
                designController.setMainButtonDrawableColor(drawables[i]);
                break;
            }
        }
    }
}
