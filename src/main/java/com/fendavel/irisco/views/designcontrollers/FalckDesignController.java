/*
 * Supplies a branded look for the app's views by overriding DesignController. The action bar, the
 * custom header and the screen backgrounds take the falck_action_bar and falck_background
 * drawables. Most other styling calls are handed to a new DefaultDesignController built on the
 * same context, and that call's result is returned. A few overrides change nothing: they return
 * true (logo, progress icon, both action bar icons) or false (gallery action bar). Each delegating
 * call builds its own default controller, so nothing is kept between calls and calls may come in
 * any order.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

/**
 * Declares no fields besides the log tag; every resource lookup goes through the context inherited
 * from DesignController.
 */
public class FalckDesignController extends DesignController {

    private static final String TAG = "FalckDesignController";

    /**
     * The context is handed to DesignController and reused for resource lookups and for every
     * DefaultDesignController created below, so it must stay valid for as long as this controller
     * is used.
     */
    public FalckDesignController(Context context) {
        super(context);
    }

    /**
     * Framework ActionBar variant: loads falck_action_bar through the context's resources on every
     * call and returns true; the AppCompat overload below does the same for the support action
     * bar.
     */
    @Override
    public boolean setActionBarBackgroundDrawable(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.falck_action_bar));
        return true;
    }

    @Override
    public boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.falck_action_bar));
        return true;
    }

    /**
     * Logs, then fetches falck_background through the view's own resources rather than the stored
     * context, and returns whatever the inherited setBackground helper reports.
     */
    @Override
    public boolean setScreenBackground(View view) {
        Log.d(TAG, "setScreenBackground()");
        return setBackground(view.getResources().getDrawable(R.drawable.falck_background), view);
    }
    /**
     * Uses the same drawable as setScreenBackground, so solid and normal screen backgrounds look
     * identical here; this one does not log.
     */
    @Override
    public boolean setScreenSolidBackground(View view) {
        return setBackground(view.getResources().getDrawable(R.drawable.falck_background), view);
    }

    /**
     * Leaves the ImageView untouched and reports true, so this controller sets no logo.
     */
    @Override
    public boolean setImageLogo(ImageView imageView) {
        Log.d(TAG, "setImageLogo()");
        return true;
    }

    /**
     * Pattern used by most methods below: a new DefaultDesignController is built for this one call
     * with the same context, its return value (or, for void methods, its effect) is passed
     * straight through, and the instance is dropped afterwards.
     */
    @Override
    public boolean setMenuBackground(View view) {
        Log.d(TAG, "setMenuBackground()");
        return new DefaultDesignController(context).setMenuBackground(view);
    }

    @Override
    public boolean setNavigationBarItemBackground(View view) {
        Log.d(TAG, "setNavigationBarItemBackground()");
        return new DefaultDesignController(context).setNavigationBarItemBackground(view);
    }

    @Override
    public boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity) {
        Log.d(TAG, "setActionBarTitleTextColor()");
        return new DefaultDesignController(context).setActionBarTitleTextColor(actionBar, activity);
    }

    /**
     * The resource id is forwarded as given; this controller applies no colour of its own to the
     * hamburger icon.
     */
    @Override
    public boolean setActionBarHamburgerIconColor(int iconColorResId) {
        Log.d(TAG, "setActionBarIconsColor()");
        return new DefaultDesignController(context).setActionBarHamburgerIconColor(iconColorResId);
    }

    @Override
    public boolean setActionBarMenuIconColor(MenuItem menuItem, int iconResId) {
        Log.d(TAG, "setActionBarMenuIconColor()");
        return new DefaultDesignController(context).setActionBarMenuIconColor(menuItem, iconResId);
    }

    /**
     * Void hook: the drawable is forwarded, and whatever the default controller does to it is the
     * only effect.
     */
    @Override
    public void setGlobalGroupsButtonIconColor(Drawable drawable) {
        Log.d(TAG, "setGlobalGroupsButtonIconColor()");
        new DefaultDesignController(context).setGlobalGroupsButtonIconColor(drawable);
    }

    @Override
    public boolean setNavigationBarImageColor(ImageView view) {
        Log.d(TAG, "setNavigationBarImageColor()");
        return new DefaultDesignController(context).setNavigationBarImageColor(view);
    }

    @Override
    public boolean setAlertViewBackground(View view) {
        Log.d(TAG, "setAlertViewBackground()");
        return new DefaultDesignController(context).setAlertViewBackground(view);
    }

    @Override
    public boolean setDialogTitleBackground(View view) {
        Log.d(TAG, "setDialogTitleBackground()");
        return new DefaultDesignController(context).setDialogTitleBackground(view);
    }

    /**
     * Main, secondary, square and switch buttons all get the default styling, since none of the
     * button overrides here uses a branded resource.
     */
    @Override
    public boolean setMainButtonBackground(MainButton btn) {
        Log.d(TAG, "setMainButtonBackground()");
        return new DefaultDesignController(context).setMainButtonBackground(btn);
    }

    @Override
    public boolean setMainButtonTextColor(MainButton btn) {
        Log.d(TAG, "setMainButtonTextColor()");
        return new DefaultDesignController(context).setMainButtonTextColor(btn);
    }

    @Override
    public void setMainButtonDrawableColor(Drawable drawable) {
        Log.d(TAG, "setMainButtonDrawableColor()");
        new DefaultDesignController(context).setMainButtonDrawableColor(drawable);
    }

    @Override
    public boolean setSecondaryButtonTextColor(SecondaryButton btn) {
        Log.d(TAG, "setSecondaryButtonTextColor()");
        return new DefaultDesignController(context).setSecondaryButtonTextColor(btn);
    }

    @Override
    public boolean setSquareButtonBackground(SquareButton btn) {
        Log.d(TAG, "setSquareButtonBackground()");
        return new DefaultDesignController(context).setSquareButtonBackground(btn);
    }

    @Override
    public boolean setSwitchButtonColors(SwitchButton btn) {
        Log.d(TAG, "setSwitchButtonColors()");
        return new DefaultDesignController(context).setSwitchButtonColors(btn);
    }

    @Override
    public boolean setScannerFrameColor(View view) {
        Log.d(TAG, "setScannerFrameColor()");
        return new DefaultDesignController(context).setScannerFrameColor(view);
    }

    @Override
    public boolean setAddNotificationTextColor(TextView view) {
        Log.d(TAG, "setAddNotificationTextColor()");
        return new DefaultDesignController(context).setAddNotificationTextColor(view);
    }

    @Override
    public boolean setAlarmRedColor(TextView view) {
        Log.d(TAG, "setAlarmRedColor()");
        return new DefaultDesignController(context).setAlarmRedColor(view);
    }

    @Override
    public boolean setEditTextBackground(EditText text) {
        Log.d(TAG, "setEditTextBackgroundColor()");
        return new DefaultDesignController(context).setEditTextBackground(text);
    }

    @Override
    public boolean setGlobalGroupsToolBarBackground(View view) {
        Log.d(TAG, "setGlobalGroupsToolBarBackground()");
        return new DefaultDesignController(context).setGlobalGroupsToolBarBackground(view);
    }

    /**
     * The scanner fragment itself is passed on, so the default controller decides how its inner
     * frame is coloured.
     */
    @Override
    public boolean setScannerInnerFrameColor(BarCodeScannerFragment scannerFragment) {
        Log.d(TAG, "setScannerInnerFrameColor()");
        return new DefaultDesignController(context).setScannerInnerFrameColor(scannerFragment);
    }

    @Override
    public boolean setSpinnerBackground(Spinner spinner) {
        Log.d(TAG, "setSpinnerBackground()");
        return new DefaultDesignController(context).setSpinnerBackground(spinner);
    }

    @Override
    public boolean setTabViewBackgroundColor(View view) {
        Log.d(TAG, "setTabViewBackgroundColor()");
        return new DefaultDesignController(context).setTabViewBackgroundColor(view);
    }

    @Override
    public boolean setHintTextColor(EditText text) {
        Log.d(TAG, "setHintTextColor()");
        return new DefaultDesignController(context).setHintTextColor(text);
    }

    @Override
    public boolean setLockTextColor(TextView view) {
        Log.d(TAG, "setLockTextColor()");
        return new DefaultDesignController(context).setLockTextColor(view);
    }

    @Override
    public boolean setWellcomBackground(View view) {
        Log.d(TAG, "setWellcomBackground()");
        return new DefaultDesignController(context).setWellcomBackground(view);
    }

    @Override
    public boolean setSecuritySquareBackgroundColor(View view) {
        Log.d(TAG, "setSecuritySquareBackgroundColor()");
        return new DefaultDesignController(context).setSecuritySquareBackgroundColor(view);
    }

    @Override
    public boolean setImageColor(ImageView imageView) {
        Log.d(TAG, "setImageColor()");
        return new DefaultDesignController(context).setImageColor(imageView);
    }

    /**
     * Returns whatever Drawable the default controller gives back for the input, so the caller
     * gets that object rather than necessarily the one it passed in.
     */
    @Override
    public Drawable setIconColor(Drawable drawable) {
        Log.d(TAG, "setIconColor()");
        return new DefaultDesignController(context).setIconColor(drawable);
    }

    /**
     * Unlike the other hooks that change nothing, this one reports false and leaves the
     * RelativeLayout unchanged.
     */
    @Override
    public boolean setActionBarBackgroundGallery(RelativeLayout actionBar) {
        Log.d(TAG, "setActionBarBackgroundGallery()");

        return false;
    }

    @Override
    public boolean setTableSectionHeaderBackgroundColor(View view) {
        Log.d(TAG, "setTableSectionHeaderBackgroundColor()");
        return new DefaultDesignController(context).setTableSectionHeaderBackgroundColor(view);
    }

    @Override
    public boolean setTableSeparatorColor(View view) {
        Log.d(TAG, "setTableSeparatorColor()");
        return new DefaultDesignController(context).setTableSeparatorColor(view);
    }

    /**
     * Reuses the action bar drawable for custom headers, loaded through the stored context, and
     * returns true after setting it with View.setBackgroundDrawable.
     */
    @Override
    public boolean setCustomHeaderBackgroundDrawable(View view) {
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.falck_action_bar));
        return true;
    }

    /**
     * The colour getters below return the default controller's int values unchanged, so the list
     * separator, global groups, greyed-out, general and scanner text colours all match the default
     * design.
     */
    @Override
    public int getListSeparatorColor() {
        Log.d(TAG, "getListSeparatorColor()");
        return new DefaultDesignController(context).getListSeparatorColor();
    }

    @Override
    public Drawable setSelectedTabColor(Drawable drawable) {
        Log.d(TAG, "setSelectedTabColor()");
        return new DefaultDesignController(context).setSelectedTabColor(drawable);
    }

    @Override
    public boolean setProgressBarColor(ProgressBar progressBar) {
        Log.d(TAG, "setProgressBarColor()");
        return new DefaultDesignController(context).setProgressBarColor(progressBar);
    }

    @Override
    public int getGlobalGroupsColor() {
        Log.d(TAG, "getGlobalGroupsColor()");
        return new DefaultDesignController(context).getGlobalGroupsColor();
    }

    @Override
    public int getGrayedOutTextColor() {
        Log.d(TAG, "getGrayedOutTextColor()");
        return new DefaultDesignController(context).getGrayedOutTextColor();
    }

    @Override
    public int getGeneralTextColor() {
        Log.d(TAG, "getGeneralTextColor()");
        return new DefaultDesignController(context).getGeneralTextColor();
    }

    /**
     * Reports true without touching the ProgressBar, while setProgressBarColor above still
     * forwards to the default controller.
     */
    @Override
    public boolean setProgressBarIcon(ProgressBar progressBar) {
        Log.d(TAG, "setProgressBarIcon()");
        return true;
    }

    @Override
    public boolean setMainPageButtonColors(Button button) {
        Log.d(TAG, "setMainPageButtonColors()");
        return new DefaultDesignController(context).setMainPageButtonColors(button);
    }

    /**
     * The status code is passed through unchanged, so any choice of background per status is made
     * by the default controller.
     */
    @Override
    public boolean setMainPageSystemStatusBackground(View view, RGSystem.SystemStatusCode systemStatus) {
        Log.d(TAG, "setMainPageSystemStatusBackground()");
        return new DefaultDesignController(context).setMainPageSystemStatusBackground(view, systemStatus);
    }

    /**
     * Overload that carries a position; like the one-argument form, it forwards both values and
     * returns the default controller's result.
     */
    @Override
    public boolean setMainPageButtonColors(Button button, int pos) {
        Log.d(TAG, "setMainPageButtonColors()");
        return new DefaultDesignController(context).setMainPageButtonColors(button, pos);
    }

    @Override
    public int getScannerTextColor() {
        Log.d(TAG, "getScannerTextColor()");
        return new DefaultDesignController(context).getScannerTextColor();
    }

    @Override
    public boolean setFlashButtonBackground(ToggleButton button) {
        Log.d(TAG, "setFlashButtonBackground()");
        return new DefaultDesignController(context).setFlashButtonBackground(button);
    }

    /**
     * Forwards without logging, unlike most of its neighbours.
     */
    @Override
    public boolean setCircularImageButtonBackground(CircularImageButton button) {
        return new DefaultDesignController(context).setCircularImageButtonBackground(button);
    }

    /**
     * Both setActionBarIcon overloads return true and set no icon on either action bar type.
     */
    @Override
    public boolean setActionBarIcon(ActionBar actionBar) {
        return true;
    }

    @Override
    public boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar) {
        return true;
    }


}
