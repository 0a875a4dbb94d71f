/*
 * Button whose colours are all set by the shared DesignController in one setMainPageButtonColors
 * call after construction.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class MainPageButton  extends Button {
    public MainPageButton(Context context) {
        super(context);
        setStyle();
    }

    public MainPageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public MainPageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * When no controller comes back, the button keeps the colours from its XML attributes or
     * theme.
     */
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if(designController != null){
            designController.setMainPageButtonColors(this);
        }
    }
}
