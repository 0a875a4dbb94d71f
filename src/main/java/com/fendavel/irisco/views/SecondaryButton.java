/*
 * Button whose text color is set at construction by the shared DesignController when getInstance
 * returns one; otherwise the button keeps the text color from its XML or theme.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class SecondaryButton extends Button {
    public SecondaryButton(Context context ) {
        super(context);
        setStyle();
    }
    public SecondaryButton(Context context, AttributeSet attr) {
        super(context, attr);
        setStyle();
    }

    public SecondaryButton(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        setStyle();
    }

    private void setStyle(){
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null) {
            controller.setSecondaryButtonTextColor(this);
        }
    }
}
