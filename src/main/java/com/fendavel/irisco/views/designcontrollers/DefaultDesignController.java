/*
 * Applies the app's default color scheme to Android views by looking up fixed color and drawable
 * resources through the inherited context and passing them to inherited helpers such as
 * setBackgroundColor, setBackground, setSelectorBackground and changeDrawableColor.
 * State-dependent looks are built as lists of SelectorColorElement or SelectorDrawableElement
 * pairs, each joining a state code to a color or drawable, and SelectorGenerator turns these into
 * a ColorStateList or drawable selector. Several icon methods tint a Drawable in place with a
 * SRC_IN color filter, so the caller's own drawable object changes. The boolean results vary: some
 * pass through a helper's result, others return a fixed true or false whatever was applied.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.SelectorDrawableElement;
import com.fendavel.irisco.views.selectors.SelectorGenerator;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no instance fields of its own and rereads resources on every call, so a short-lived
 * instance, like the ones ColoredDesignController creates, gives the same results as a long-lived
 * one.
 */
public class DefaultDesignController extends DesignController {

    private static final String TAG = "DefaultDesignController";

    public DefaultDesignController(Context context) {
        super(context);
    }

    @Override
    public boolean setImageLogo(ImageView imageView) {
        // Clears any color filter on the drawable so the logo is drawn in its own colors;
        // setDrawableToView's result becomes the return value.
        Drawable d = imageView.getResources().getDrawable(R.drawable.risco_splashscreen);
        d.clearColorFilter();
        return setDrawableToView(d,imageView);
    }

    @Override
    public boolean setScreenBackground(View view) {
        int backgroundColor = view.getResources().getColor(R.color.dark_27_34_41);

        // CardView draws its card shape through its own background, so the color goes through
        // setCardBackgroundColor instead of the generic helper, and the method reports true
        // directly.
        if (view instanceof CardView) {
            CardView v = (CardView)view;
            v.setCardBackgroundColor(backgroundColor);
            return true;
        }

        return setBackgroundColor(backgroundColor,view);
    }

    @Override
    public boolean setScreenSolidBackground(View view) {
        // Same color as setScreenBackground, but always through the generic helper with no
        // CardView case.
        int backgroundColor = view.getResources().getColor(R.color.dark_27_34_41);
        return setBackgroundColor(backgroundColor,view);
    }

    @Override
    public boolean setActionBarBackgroundDrawable(ActionBar actionBar) {
        // The framework and AppCompat overloads apply the same navigation_bar color and both
        // report true without checking the helper.
        setActionBarBackgroundColorDrawable(R.color.navigation_bar, actionBar);
        return true;
    }

    @Override
    public boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar) {
        setActionBarBackgroundColorDrawable(R.color.navigation_bar, actionBar);
        return true;
    }

    @Override
    public boolean setActionBarIcon(ActionBar actionBar) {
        // Passes the logo name and 0.5f to the inherited helper and returns its result; the
        // AppCompat overload below discards the helper's result and always returns true.
        return setActionBarIcon("risco_small_logo", 0.5f, actionBar);
    }

    @Override
    public boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar) {
        setActionBarIcon("risco_small_logo", 0.5f, actionBar);
        return true;
    }

    @Override
    public boolean setMenuBackground(View backgroundView) {
        // The color is resolved through the view's own resources rather than the stored context,
        // as in setScreenBackground and the alert methods.
        return setBackgroundColor(backgroundView.getResources().getColor(R.color.menu_background), backgroundView);
    }

    @Override
    public boolean setNavigationBarItemBackground(View view) {
        // State codes 2 and 3 both map to the selected-element color and code 1 to the plain menu
        // background; setSelectorBackground applies the list and its result is returned.
        int selectedColor = context.getResources().getColor(R.color.menu_selected_element);
        int backgroundColor = context.getResources().getColor(R.color.menu_background);

        List<SelectorColorElement> colors = new ArrayList<>();
        colors.add(new SelectorColorElement(2, selectedColor));
        colors.add(new SelectorColorElement(3, selectedColor));
        colors.add(new SelectorColorElement(1, backgroundColor));

        return setSelectorBackground(view, colors);
    }

    @Override
    public boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity) {
        return setActionBarTitleTextColor(context.getResources().getColor(R.color.general_text), actionBar, activity);
    }

    @Override
    public boolean setActionBarHamburgerIconColor(int stringResId) {
        // The icon color is applied, but the method reports false whatever the helper did.
        setActionBarHamburgerIconColor(context.getResources().getColor(R.color.icons_color),stringResId);
        return false;
    }

    @Override
    public boolean setActionBarMenuIconColor(MenuItem item, int iconResource) {
        // A null menu item, or a null drawable from changeDrawableColor, ends with false and
        // leaves the item unchanged.
        if (item == null) {
            return false;
        }

        Drawable average;
        if ((average = changeDrawableColor(iconResource,context.getResources().getColor(R.color.icons_color))) == null) {
            return false;
        }

        item.setIcon(average);
        return true;
    }

    @Override
    public void setGlobalGroupsButtonIconColor(Drawable drawable) {
        if(drawable == null) return;
        // A null drawable returns early without calling the helper; the drawable returned by
        // changeDrawableColor is not used here.
        changeDrawableColor(drawable,context.getResources().getColor(R.color.icons_color));
    }

    @Override
    public boolean setNavigationBarImageColor(ImageView imageView) {
        // Same icons_color tint as setImageColor, applied to the view's current drawable.
        return setImageColor(imageView);
    }

    @Override
    public boolean setAlertViewBackground(View alertView) {
        return setBackgroundColor(alertView.getResources().getColor(R.color.new_alert_dialog_background), alertView);
    }

    @Override
    public boolean setDialogTitleBackground(View alertView) {
        return setBackgroundColor(alertView.getResources().getColor(R.color.dark_27_34_41), alertView);
    }

    @Override
    public boolean setMainButtonBackground(MainButton mainButton) {
        // Clears any color filter on the loaded drawable so the background keeps its own colors;
        // the Button overload below does the same for plain buttons and is not an override.
        Drawable tmp = context.getResources().getDrawable(R.drawable.new_main_button_background);
        //set not to fill the drawable
        tmp.clearColorFilter();
        return setBackground(tmp, mainButton);
    }
    public boolean setMainButtonBackground(Button mainButton) {
        Drawable tmp = context.getResources().getDrawable(R.drawable.new_main_button_background);
        //set not to fill the drawable
        tmp.clearColorFilter();
        return setBackground(tmp, mainButton);
    }


    @Override
    public boolean setMainButtonTextColor(MainButton mainButton) {
        // White text, as in the plain Button overload below.
        mainButton.setTextColor(context.getResources().getColor(R.color.white));
        return true;
    }

    public boolean setMainButtonTextColor(Button mainButton) {
        mainButton.setTextColor(context.getResources().getColor(R.color.white));
        return true;
    }

    @Override
    public void setMainButtonDrawableColor(Drawable drawable) {
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with white; the drawable
        // is changed in place and must not be null.
        drawable.setColorFilter(context.getResources().getColor(R.color.white),PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean setSecondaryButtonTextColor(SecondaryButton secondaryButton) {
        // Both entries use general_text, so the resulting ColorStateList gives the same text color
        // for code 2 and code 1.
        int selectedColor = context.getResources().getColor(R.color.general_text);
        int backgroundColor = context.getResources().getColor(R.color.general_text);

        List<SelectorColorElement> colors = new ArrayList<>();
        colors.add(new SelectorColorElement(2, selectedColor));
        colors.add(new SelectorColorElement(1, backgroundColor));

        ColorStateList selector = SelectorGenerator.createColorStateList(colors);
        secondaryButton.setTextColor(selector);

        return true;
    }

    @Override
    public boolean setSwitchButtonColors(SwitchButton switchButton) {
        // The switch drawable has its filter cleared, then goes with the switch_off color to
        // setSwitchBackground, whose result is returned.
        Drawable d = context.getResources().getDrawable(R.drawable.switch_background);
        d.clearColorFilter();
        return setSwitchBackground(switchButton, d,context.getResources().getColor(R.color.switch_off));
    }

    @Override
    public boolean setScannerFrameColor(View view) {
        return setBackgroundColor(context.getResources().getColor(R.color.riscostyle_background_dark), view);
    }

    @Override
    public boolean setAddNotificationTextColor(TextView tv) {
        tv.setTextColor(context.getResources().getColor(R.color.add_notification_text));
        return true;
    }

    @Override
    public boolean setAlarmRedColor(TextView label) {
        label.setBackgroundColor(context.getResources().getColor(R.color.alarm_red));
        return true;
    }

    @Override
    public boolean setEditTextBackground(EditText editText) {
        // Both drawables have their filters cleared first. Only state code 10 gets the disabled
        // drawable; codes 9, 11, 12, 5, 13 and 8 all reuse the one normal drawable instance.
        Drawable disabled = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_disabled_holo_light);
        Drawable normal = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);

        disabled.clearColorFilter();
        normal.clearColorFilter();

        List<SelectorDrawableElement> colors = new ArrayList<>();
        colors.add(new SelectorDrawableElement(9, normal));
        colors.add(new SelectorDrawableElement(10, disabled));
        colors.add(new SelectorDrawableElement(11, normal));
        colors.add(new SelectorDrawableElement(12, normal));
        colors.add(new SelectorDrawableElement(5, normal));
        colors.add(new SelectorDrawableElement(13, normal));
        colors.add(new SelectorDrawableElement(8, normal));

        return setBackground(SelectorGenerator.createDrawableSelector(colors),editText);
    }


    @Override
    public boolean setGlobalGroupsToolBarBackground(View view) {
        view.setBackgroundColor(context.getResources().getColor(R.color.navigation_bar));
        return true;
    }

    @Override
    public boolean setScannerInnerFrameColor(BarCodeScannerFragment scannerFragment) {
        // The color is handed to the scanner fragment's frame, and the method always reports true.
        scannerFragment.setFrameColor(context.getResources().getColor(R.color.scanner_inner_frame_color));

        return true;
    }

    @Override
    public boolean setSpinnerBackground(Spinner spinner) {
        Drawable tmp = context.getResources().getDrawable(R.drawable.apptheme_spinner_background_holo_light);
        tmp.clearColorFilter();
        return setBackground(tmp, spinner);
    }

    @Override
    public boolean setTabViewBackgroundColor(View tabView) {
        // A null tab view returns false instead of throwing; the table section header and
        // separator methods use the same guard.
        if (tabView == null) {
            return false;
        }

        tabView.setBackgroundColor(context.getResources().getColor(R.color.tab_view));
        return true;
    }
    @Override
    public boolean setHintTextColor(EditText editText) {
        editText.setHintTextColor(context.getResources().getColor(R.color.hint_color));
        return true;
    }

    @Override
    public boolean setLockTextColor(TextView noteText) {
        noteText.setTextColor(context.getResources().getColor(R.color.lock_color));
        return true;
    }

    @Override
    public boolean setWellcomBackground(View background) {
        return setBackgroundColor(context.getResources().getColor(R.color.screen_background), background);
    }

    @Override
    public boolean setSecuritySquareBackgroundColor(View securityView) {
        return setBackgroundColor(context.getResources().getColor(R.color.square_background), securityView);
    }

    @Override
    public boolean setImageColor(ImageView imageView) {
        // Returns false for a null view, or when the view has no drawable, because setIconColor
        // yields null for a null drawable; otherwise the tinted drawable is set back on the view.
        if (imageView == null) {
            return false;
        }
        Drawable d;
        if ((d = setIconColor(imageView.getDrawable())) == null) {
            return false;
        }

        imageView.setImageDrawable(d);
        return true;
    }

    @Override
    public Drawable setIconColor(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // Tints in place with SRC_IN, so every holder of this drawable instance sees icons_color;
        // the same object is returned, not a copy.
        drawable.setColorFilter(context.getResources().getColor(R.color.icons_color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public boolean setActionBarBackgroundGallery(RelativeLayout layout) {
        // Applies navigation_bar to the layout but always returns false.
        setActionBarBackgroundColorGallery(R.color.navigation_bar,layout);
        return false;
    }

    @Override
    public boolean setTableSectionHeaderBackgroundColor(View tableSectionHeaderLayout) {
        if (tableSectionHeaderLayout == null) {
            return false;
        }

        tableSectionHeaderLayout.setBackgroundColor(context.getResources().getColor(R.color.table_section_header));
        // setBackgroundColor can reuse an existing ColorDrawable background, so its alpha is reset
        // to 255, the maximum, so that any alpha set on it earlier does not carry over.
        tableSectionHeaderLayout.getBackground().setAlpha(255);
        return true;
    }

    @Override
    public boolean setTableSeparatorColor(View separatorView) {
        if (separatorView == null) {
            return false;
        }
        separatorView.setBackgroundColor(context.getResources().getColor(R.color.notifications_table_seperator));
        return true;
    }

    @Override
    public int getListSeparatorColor() {
        // Logs each call at debug level; setTableSeparatorColor and getListSeparator use the same
        // notifications_table_seperator color.
        Log.d(TAG, "getListSeparatorColor()");
        return context.getResources().getColor(R.color.notifications_table_seperator);
    }

    @Override
    public Drawable getListSeparator() {
        // A new ColorDrawable is built on every call, so callers never share one instance.
        return new ColorDrawable(context.getResources().getColor(R.color.notifications_table_seperator));
    }

    @Override
    public Drawable setSelectedTabColor(Drawable drawable) {
        // Unlike setIconColor there is no null check, so a null drawable throws
        // NullPointerException; the tint is applied in place and the same object is returned.
        drawable.setColorFilter(context.getResources().getColor(R.color.tab_selected_color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public int getGlobalGroupsColor() {
        // Resolves to general_text, the same value getScannerTextColor reads.
        return getGeneralTextColor();
    }

    @Override
    public int getGrayedOutTextColor() {
        return context.getResources().getColor(R.color.grayed_out_text);
    }

    @Override
    public int getGeneralTextColor() {
        return context.getResources().getColor(R.color.general_text);
    }

    @Override
    public boolean setProgressBarColor(ProgressBar progressBar){
        // Leaves the progress bar unchanged and reports success.
        return true;
    }

    @Override
    public boolean setProgressBarIcon(ProgressBar progressBar){
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.risco_central_circle));
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean setMainPageButtonColors(Button button) {
        // getMinHeight needs API level 16, and @SuppressLint silences lint's NewApi check for it;
        // the button's current minimum height becomes the explicit minHeight argument.
        return setMainPageButtonColors(button,button.getMinHeight());
    }

    @Override
    public boolean setMainPageButtonColors(Button button, int minHeight) {
        int selectedFocusedColor = context.getResources().getColor(R.color.main_page_button_gradiant_start_color);
        int focusedColor = context.getResources().getColor(R.color.main_page_button_gradiant_end_color);
        int pressedColor = context.getResources().getColor(R.color.el_button_border);


        // Text turns white before the background selector is replaced.
        button.setTextColor(context.getResources().getColor(R.color.white));

        // The normal drawable gets the end and start colors as separate arguments, while the
        // focused one gets the end color twice; both share pressedColor from el_button_border and
        // the same minHeight.
        GradientDrawable normalDrawable = createDrawableForManePageButton(button,focusedColor,selectedFocusedColor,pressedColor,minHeight);
        GradientDrawable focusedDrawable = createDrawableForManePageButton(button,focusedColor,focusedColor,pressedColor,minHeight);

        List<SelectorDrawableElement> colors = new ArrayList<>();
        // Code 2 maps to the focused drawable and code 1 to the normal one; SelectorGenerator
        // turns the pair into one selector set as the background.
        colors.add(new SelectorDrawableElement(2, focusedDrawable));
        colors.add(new SelectorDrawableElement(1, normalDrawable));

        return setBackground(SelectorGenerator.createDrawableSelector(colors), button);

    }

    @Override
    public boolean setMainPageSystemStatusBackground(View view, RGSystem.SystemStatusCode systemStatusCode){
        // The drawable is chosen by status code through the private lookup below, and
        // setBackground's result is returned.
        Drawable d = context.getResources().getDrawable(getSystemStatusBackgroundResource(systemStatusCode));
        return setBackground(d, view);
    }

    private int getSystemStatusBackgroundResource(RGSystem.SystemStatusCode systemStatusCode){
        // Switching on a null enum throws NullPointerException. DISARMED, UNKNOWN and NOT_READY
        // share the green drawable, and any value not listed falls through to the same green
        // default after the switch.
        switch (systemStatusCode) {
            case DISARMED:
                return R.drawable.el_system_status_backgroud_disram_green;
            case ARMED:
                return R.drawable.el_system_status_backgroud_arm_red;
            case PARTIAL_ARMED:
                return R.drawable.el_system_status_backgroud_partial_yellow;
            case PERIMETER_ARM:
                return R.drawable.el_system_status_backgroud_perimeter_blue;
            case UNKNOWN:
                return R.drawable.el_system_status_backgroud_disram_green;
            case NOT_READY:
                return R.drawable.el_system_status_backgroud_disram_green;
        }

        return R.drawable.el_system_status_backgroud_disram_green;
    }

    @Override
    public int getScannerTextColor(){
        return context.getResources().getColor(R.color.general_text);
    }

    @Override
    public boolean setFlashButtonBackground(ToggleButton button) {
        // Sets the drawable directly with View.setBackground rather than the inherited
        // setBackground helper, then reports true.
        button.setBackground(context.getResources().getDrawable(R.drawable.riscostyle_flsah_off_button_background));
        return true;
    }

    // ------- Unified Design - Default implementation
    @Override
    public boolean setSquareButtonBackground(SquareButton button){
        // Applies the selector drawable but reports false; setCircularImageButtonBackground below
        // does the same.
        setBackground(context.getResources().getDrawable(R.drawable.automation_pulse_selector),button);
        return false;
    }
    @Override
    public boolean setCircularImageButtonBackground(CircularImageButton button){
        setBackground(context.getResources().getDrawable(R.drawable.circular_button_selector),button);
        return false;
    }
    @Override
    public boolean setCustomHeaderBackgroundDrawable(View view) {
        // Uses navigation_bar, the same color as the action bar and the global groups toolbar.
        setCustomHeaderBackgroundColorDrawable(R.color.navigation_bar,view);
        return true;
    }

    @Override
    public boolean setSwitchButtonColors(Switch switchView) {
        // Leaves the plain Switch unchanged and reports true; styling for SwitchButton is in the
        // other overload.
        return true;
    }

}
