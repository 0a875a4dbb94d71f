/*
 * Text view whose text colour the shared DesignController sets through setLockTextColor right
 * after construction.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class LockTextView extends TextView {
    public LockTextView(Context context) {
        super(context);
        setStyle();
    }

    public LockTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public LockTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Unlike GeneralTextView, this does not skip the layout editor preview, so the controller is
     * fetched there too.
     */
    private void setStyle(){
        DesignController designController = DesignController.getInstance(getContext());
        if( designController != null){
            designController.setLockTextColor(this);
        }
    }
}
