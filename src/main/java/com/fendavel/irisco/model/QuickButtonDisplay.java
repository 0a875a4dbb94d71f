/*
 * Holds the icon and on/off state of a quick button and builds its round background. The design
 * controller is taken once, at construction, from the current activity, while
 * getBackgroundDrawable asks for the activity again on every call.
 */
package com.fendavel.irisco.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class QuickButtonDisplay {
    private int iconResourceId;
    private boolean isOn;
    /**
     * Fetched once in each constructor rather than on each drawing call.
     */
    private DesignController designController;

    /**
     * Leaves the icon id at 0 and the button off until the setters are called.
     */
    public QuickButtonDisplay()
    {
        designController = DesignController.getInstance(ConstantsRisco.getActivity());
    }

    public QuickButtonDisplay(int iconResourceId, boolean isOn) {
        this.iconResourceId = iconResourceId;
        this.isOn = isOn;
        designController = DesignController.getInstance(ConstantsRisco.getActivity());
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public Drawable getBackgroundDrawable() {

        Activity activity = ConstantsRisco.getActivity();
        // With no activity, no controller, or the default design, the built-in on and off circles
        // are used; with no activity they are read through the application.
        if (activity == null || designController == null || designController instanceof DefaultDesignController)
        {
            // Falls back to the application context so the resources can still be read when no
            // activity is current.
            Context context = activity != null ? activity : RiscoApplication.getCurrentInstance();
            return isOn ? ContextCompat.getDrawable(context, R.drawable.ha_ellipse_on) :
                    ContextCompat.getDrawable(context, R.drawable.xml_circle_black);
        }

        // For a custom design, the colour map may supply the on or off colour. A colour that is
        // found paints a fresh oval; a missing one falls back to the same built-in circle the
        // default design uses.
        if (isOn) {
            ComplexColor switchOnColor = RGColorMap.getInstance().getColor("switchOnColor");
            if (switchOnColor != null) {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                DesignController.setColor(drawable, switchOnColor.getHexColor());
                return drawable;
            }

            // The activity is non-null here, because the null case returned above.
            return ContextCompat.getDrawable(activity, R.drawable.ha_ellipse_on);
        } else {
            ComplexColor switchColor = RGColorMap.getInstance().getColor("switchColor");

            if (switchColor != null) {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                DesignController.setColor(drawable, switchColor.getHexColor());
                return drawable;
            }

            return ContextCompat.getDrawable(activity, R.drawable.xml_circle_black);
        }
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }
}
