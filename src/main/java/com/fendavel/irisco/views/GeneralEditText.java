/*
 * Text field styled by the shared DesignController when it is built. The controller sets its
 * background, text colour and hint colour, then tints each compound drawable.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GeneralEditText extends EditText {
    public GeneralEditText(Context context) {
        super(context);
        setStyle();
    }

    public GeneralEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public GeneralEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null ) {
            designController.setEditTextBackground(this);
            designController.setGeneralTextColor(this);
            designController.setHintTextColor(this);
            // Only drawables present at construction, such as those set in XML, are tinted. The
            // array holds left, top, right and bottom, and any side with no icon is passed on as
            // null.
            Drawable[] drawables = getCompoundDrawables();
            for(int i=0; i<drawables.length; i++){
                designController.setIconColor(drawables[i]);
            }
        }
    }
}
