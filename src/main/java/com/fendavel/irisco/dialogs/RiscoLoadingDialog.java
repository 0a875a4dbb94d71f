/*
 * Shows a non-cancelable loading dialog with a title and either a rotating image or a progress
 * bar, recolored from the shared design settings. The constructor fixes the title. onCreate
 * inflates the layout, builds the rotation and applies the colors. show() can start the rotation
 * only after super.show() has run onCreate. onStart and onStop keep the instance's entry in the
 * static RiscoAlertDialog.dialogs list in step with its visibility.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class RiscoLoadingDialog extends AlertDialog {
    private String title="";
    /**
     * Built in onCreate and started in show(). It makes one full turn per second and repeats
     * without end.
     */
    private RotateAnimation rAnim;
    private ImageView loadingImage;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Each instance is added to the shared RiscoAlertDialog.dialogs list when it is created,
        // and leaves it as it stops.
        RiscoAlertDialog.dialogs.add(this);

        setContentView(R.layout.risco_loading_dialog);
        // Back presses and outside touches do not dismiss it, so the caller has to dismiss it.
        setCancelable(false);

        TextView titleView = findViewById(R.id.alertTitle);
        titleView.setText(title);
        final ProgressBar progressBar = findViewById(R.id.progressBarLoading);
        loadingImage = findViewById(R.id.alertLoadingImage);

        // The pivot at 0.5 of the view's own width and height turns the image around its center.
        rAnim = new RotateAnimation(0f, 359f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setDuration(1000);
        rAnim.setInterpolator(new LinearInterpolator());
        rAnim.setRepeatCount(Animation.INFINITE);

        setCancelable(false);

        // When the running app's package name equals this literal, the progress bar takes the
        // image's place. show() still starts the animation on the hidden image.
        if (getContext().getPackageName().equals("com.homeguardapp")) {
            loadingImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        DesignController designController = DesignController.getInstance(this.getContext());
        // Restyling happens only with a non-default design controller; otherwise the layout's own
        // colors stay.
        if (designController != null && !(designController instanceof DefaultDesignController))
        {
            ViewGroup alertView = findViewById(R.id.alertView);
            // The alertView background must be a GradientDrawable or this cast throws. Its color
            // filter is cleared so the colors set below show unchanged.
            GradientDrawable drawable = (GradientDrawable)alertView.getBackground();
            drawable.clearColorFilter();

            GradientDrawable gradientDrawable = null;
            // Only a gradient screen background is used as the dialog background; any other color
            // kind, or none, goes to the flat-color branch.
            ComplexColor complexColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
            if(complexColor != null) {
                Drawable screenBackgroundDrawable = complexColor.getDrawableColor();
                if(screenBackgroundDrawable instanceof GradientDrawable){
                    gradientDrawable = ((GradientDrawable)screenBackgroundDrawable);
                }
            }

            if(gradientDrawable != null)
            {
                int iconColor = DesignController.getColor("iconColor", -1);

                float r = 10;
                float d = getContext().getResources().getDisplayMetrics().density;
                // The corner radius is 10 dp in pixels, for example 30 px at density 3.0.
                gradientDrawable.setCornerRadius(r * d);

                // -1 means not configured. A configured opaque white is also -1, but it falls back
                // to the same white stroke. The stroke width of 4 is in pixels.
                if (iconColor != -1)
                {
                    gradientDrawable.setStroke(4, iconColor);
                }
                else
                {
                    gradientDrawable.setStroke(4, Color.WHITE);
                }

                alertView.setBackground(gradientDrawable);
            }
            else{
                int screenBackgroundColor = DesignController.getColor("screenBackgroundColor", -1);
                if (screenBackgroundColor != -1)
                {
                    drawable.setColor(screenBackgroundColor);
                }
                else
                {
                    drawable.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.dark_27_34_41, getContext().getTheme()));
                }

                int iconColor = DesignController.getColor("iconColor", -1);
                if (iconColor != -1)
                {
                    drawable.setStroke(4, iconColor);
                }
                else
                {
                    drawable.setStroke(4, Color.WHITE);
                }
            }

            // The image, progress drawable and title take their colors from the design controller
            // in both branches.
            designController.setImageColor(loadingImage);
            designController.setIconColor(progressBar.getIndeterminateDrawable());
            designController.setGeneralTextColor(titleView);
        }
    }

    /**
     * A null title becomes the loading string. onCreate reads the field, so the title is fixed
     * before the first show().
     */
    public RiscoLoadingDialog(Context context, String title) {
        super(context);
        if (title == null)
            title = context.getString(R.string.loading);
        this.title = title;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate already added the instance before the first onStart, so this check keeps a
        // single entry. After onStop has removed it, a restart adds it back.
        if (!RiscoAlertDialog.dialogs.contains(this)) {
            RiscoAlertDialog.dialogs.add(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        RiscoAlertDialog.dialogs.remove(this);
    }

    @Override
    public void show() {
        try {
            super.show();
            // loadingImage is assigned in onCreate, which super.show() runs on the first show, so
            // the animation must start after that call. An exception from showing is printed and
            // not passed to the caller.
            loadingImage.startAnimation(rAnim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
