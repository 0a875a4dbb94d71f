/*
 * Applies theme colors, looked up by string key in the RGColorMap singleton, to Android views,
 * drawables, menu items, action bars and a barcode scanner fragment. Each method reads one or more
 * ComplexColor entries and turns them into ARGB ints with getHexColor. It then tints a drawable
 * with a color filter, builds GradientDrawable or StateListDrawable backgrounds (often through
 * SelectorGenerator, with numeric state ids), or sets a color on the view directly. When a key is
 * missing, a method returns false, tries a second key, or delegates to a freshly built
 * DefaultDesignController. The class holds no fields of its own; it shares only the color map and
 * the inherited context, and most methods can be called in any order.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.SelectorDrawableElement;
import com.fendavel.irisco.views.selectors.SelectorGenerator;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Selector element state ids are the numeric ids understood by SelectorGenerator.
public class UnifiedDesignControllerV5 extends UnifiedDesignController {

    /**
     * Passes the context to the superclass; that context is later used for resources,
     * StoredImageFetcher and every DefaultDesignController fallback.
     */
    public UnifiedDesignControllerV5(Context context) {
        super(context);
    }

    @Override
    public boolean setActionBarBackgroundDrawable(ActionBar actionBar) {
        // Returns false without touching the action bar when the theme has no navigation bar
        // color, so callers can keep their own styling.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarColor");
        if (complexColor == null) {
            return false;
        }
        Drawable backgroundDrawable = new ColorDrawable(complexColor.getHexColor());
        actionBar.setBackgroundDrawable(backgroundDrawable);
        return true;
    }

    @Override
    public boolean setActionBarIcon(android.app.ActionBar actionBar) {
        // Overload for the framework ActionBar; both overloads forward the same logo key and 0.5f
        // to the inherited three-argument helper and return its result.
        return this.setActionBarIcon("navigation_bar_logo", 0.5f, actionBar);
    }

    @Override
    public boolean setActionBarIcon(ActionBar actionBar) {
        return setActionBarIcon("navigation_bar_logo", 0.5f, actionBar);
    }

    @Override
    public boolean setScreenBackground(View view) {
        // A null drawable from the inherited helper means the screen background key gave nothing
        // usable, so the work goes to a new DefaultDesignController and its result is returned.
        Drawable screenBackgroundDrawable = getDrawableFromComplexColor("screenBackgroundColor");
        if (screenBackgroundDrawable != null) {
            return setBackground(screenBackgroundDrawable, view);
        } else {
            DefaultDesignController defaultDesignController = new DefaultDesignController(context);
            return defaultDesignController.setScreenBackground(view);
        }
    }

    @Override
    public boolean setImageLogo(ImageView imageView) {
        StoredImageFetcher imageFetcher = new StoredImageFetcher(context);
        // The bitmap is fetched before the view is checked, so a null imageView still costs one
        // lookup; either null makes the method return false without changes.
        Bitmap logoBitmap = imageFetcher.getBitmap("splash_screen_logo");
        if (logoBitmap == null || imageView == null) {
            return false;
        }
        imageView.setImageBitmap(logoBitmap);
        return true;
    }

    @Override
    public boolean setActionBarMenuIconColor(MenuItem menuItem, int resIconId) {
        if (menuItem == null) {
            return false;
        }
        RGColorMap rgColorMap = RGColorMap.getInstance();
        ComplexColor color = rgColorMap.getColor("navigationBarIconColor");
        if (color == null) {
            return false;
        }
        // The inherited helper builds a tinted drawable from the resource id; a null result is
        // reported as false and the menu item keeps its current icon.
        Drawable drawable = changeDrawableColor(resIconId, color.getHexColor());
        if (drawable == null) {
            return false;
        }
        menuItem.setIcon(drawable);
        return true;
    }

    @Override
    public void setGlobalGroupsButtonIconColor(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        RGColorMap colorMap = RGColorMap.getInstance();
        ComplexColor color = colorMap.getColor("navigationBarIconColor");
        if (color != null) {
            changeDrawableColor(drawable, color.getHexColor());
        }
    }


    @Override
    public boolean setNavigationBarImageColor(ImageView imageView) {
        // change navigation bar menu image color
        if (imageView == null) {
            return false;
        }

        RGColorMap rgColorMap = RGColorMap.getInstance();

        // Prefers the menu-screen icon color and falls back to the general icon color; only when
        // both keys are missing is the existing filter cleared and false returned.
        ComplexColor templateColor = rgColorMap.getColor("menuScreenIconColor");
        if (templateColor == null) {
            templateColor = rgColorMap.getColor("iconColor");
            if (templateColor == null) {
                Drawable drawable = imageView.getDrawable();
                drawable.clearColorFilter();
                return false;
            }
        }
        int color = templateColor.getHexColor();
        Drawable drawable = imageView.getDrawable();
        // SRC_IN keeps the drawable's alpha shape and replaces its pixels with the theme color, so
        // an icon of any original color becomes a solid silhouette in that color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Sets the same drawable again so the ImageView picks up the new filter and redraws.
        imageView.setImageDrawable(drawable);
        return true;
    }

    @Override
    public boolean setAlertViewBackground(View alertsContainer) {
        Drawable drawable = getDrawableFromComplexColor("alertViewColor");
        // Success needs both a drawable from the key and a true result from setBackground; a null
        // drawable short-circuits to false.
        boolean isSuccess = drawable != null;
        if (isSuccess) {
            isSuccess = setBackground(drawable, alertsContainer);
        }
        return isSuccess;
    }

    @Override
    public boolean setDialogTitleBackground(View view) {
        // The dialog title reuses the tab view color key rather than a key of its own.
        Drawable drawable = getDrawableFromComplexColor("tabViewColor");
        boolean isSuccess = (drawable != null);
        if (isSuccess) {
            isSuccess = setBackground(drawable, view);
        }
        return isSuccess;
    }

    @Override
    public boolean setMainButtonBackground(MainButton button) {
        // All three colors must exist; the first missing one returns false before any drawable is
        // built.
        ComplexColor highlightedColor = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        if (highlightedColor == null) {
            return false;
        }
        ComplexColor mainButtonColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (mainButtonColor == null) {
            return false;
        }
        ComplexColor defaultStateColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (defaultStateColor == null) {
            return false;
        }

        // A gradient with the same color at both ends draws as a solid fill; each button state
        // gets its own GradientDrawable instance.
        GradientDrawable pressedGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        highlightedColor.getHexColor(),
                        highlightedColor.getHexColor()
                });

        GradientDrawable disabledGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        mainButtonColor.getHexColor(),
                        mainButtonColor.getHexColor()
                });

        GradientDrawable defaultStateGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        defaultStateColor.getHexColor(),
                        defaultStateColor.getHexColor()
                });

        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable picks the first entry whose states match, so order matters: a pressed
        // button takes the first entry, an unpressed disabled one the second, and the empty state
        // set, which matches everything, must stay last as the default.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedGradientDrawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledGradientDrawable);
        stateListDrawable.addState(new int[]{}, defaultStateGradientDrawable);

        return setBackground(stateListDrawable, button);
    }

    @Override
    public boolean setMainButtonTextColor(MainButton button) {
        ComplexColor textColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (textColor == null) {
            return false;
        }
        int color = textColor.getHexColor();
        // Sets one text color for all button states; a missing key leaves the button's text color
        // unchanged.
        button.setTextColor(color);
        return true;
    }

    @Override
    public void setMainButtonDrawableColor(Drawable drawable) {
        ComplexColor textColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (textColor == null) {
            drawable.clearColorFilter();
        } else {
            int color = textColor.getHexColor();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean setSecondaryButtonTextColor(SecondaryButton button) {
        // The secondary button's text takes the secondary button color key, not a font-color key.
        ComplexColor textColor = RGColorMap.getInstance().getColor("secondaryButtonColor");
        if (textColor == null) {
            return false;
        }
        int color = textColor.getHexColor();
        button.setTextColor(color);
        return true;
    }

    /**
     * Builds a three-entry selector list for SelectorGenerator from two color keys: the first
     * color goes to ids 2 and 17, the second to id 1. Returns null, not an empty list, when either
     * key is missing, and callers test for null to choose a fallback.
     */
    public static List<SelectorColorElement> getSimpleSelectorElements(String pressedColorId, String stateOffColorId) {
        RGColorMap rgColorMap = RGColorMap.getInstance();
        ComplexColor pressedColorComplex = rgColorMap.getColor(pressedColorId);
        if (pressedColorComplex == null) {
            return null;
        }
        ComplexColor stateOffColorComplex = rgColorMap.getColor(stateOffColorId);
        if (stateOffColorComplex == null) {
            return null;
        }
        int pressedColor = pressedColorComplex.getHexColor();
        int defaultColor = stateOffColorComplex.getHexColor();

        List<SelectorColorElement> elements = new ArrayList<>();
        SelectorColorElement pressedElement = new SelectorColorElement(2, pressedColor);
        elements.add(pressedElement);
        SelectorColorElement checkedElement = new SelectorColorElement(17, pressedColor);
        elements.add(checkedElement);
        SelectorColorElement defaultElement = new SelectorColorElement(1, defaultColor);
        elements.add(defaultElement);
        return elements;
    }

    @Override
    public boolean setSwitchButtonColors(SwitchButton switchButton) {
        // Needs the base, on and off switch colors; any missing key returns false before a
        // selector is built.
        ComplexColor switchColorComplex = RGColorMap.getInstance().getColor("switchColor");
        if (switchColorComplex == null) {
            return false;
        }


        RGColorMap rgColorMap = RGColorMap.getInstance();
        ComplexColor onColorComplex = rgColorMap.getColor("switchOnColor");
        if (onColorComplex == null) {
            return false;
        }
        ComplexColor offColorComplex = rgColorMap.getColor("switchOffColor");
        if (offColorComplex == null) {
            return false;
        }

        int switchColor = switchColorComplex.getHexColor();
        int onColor = onColorComplex.getHexColor();
        int offColor = offColorComplex.getHexColor();

        List<SelectorColorElement> colorElements = new ArrayList<>();
        // The base switch color is used for both ids 4 and 2, the on color for id 7 and the off
        // color for id 1; the ids are passed to SelectorGenerator as they stand.
        SelectorColorElement switchColorElement = new SelectorColorElement(4, switchColor);
        colorElements.add(switchColorElement);
        SelectorColorElement pressedColorElement = new SelectorColorElement(2, switchColor);
        colorElements.add(pressedColorElement);
        SelectorColorElement switchOnColorElement = new SelectorColorElement(7, onColor);
        colorElements.add(switchOnColorElement);
        SelectorColorElement switchOffColorElement = new SelectorColorElement(1, offColor);
        colorElements.add(switchOffColorElement);

        StateListDrawable selector = SelectorGenerator.createSelector(colorElements);

        // The inherited helper gets both the built selector and the raw base color and decides the
        // result.
        return setSwitchBackground(switchButton, selector, switchColor);
    }

    @Override
    public boolean setSwitchButtonColors(Switch switchButton) {
        // Same steps and ids as the SwitchButton overload, applied to a framework Switch.
        ComplexColor switchColorComplex = RGColorMap.getInstance().getColor("switchColor");
        if (switchColorComplex == null) {
            return false;
        }

        RGColorMap rgColorMap = RGColorMap.getInstance();

        ComplexColor onColorComplex = rgColorMap.getColor("switchOnColor");
        if (onColorComplex == null) {
            return false;
        }
        ComplexColor offColorComplex = rgColorMap.getColor("switchOffColor");
        if (offColorComplex == null) {
            return false;
        }

        int switchColor = switchColorComplex.getHexColor();
        int onColor = onColorComplex.getHexColor();
        int offColor = offColorComplex.getHexColor();

        List<SelectorColorElement> colorElements = new ArrayList<>();
        SelectorColorElement switchColorElement = new SelectorColorElement(4, switchColor);
        colorElements.add(switchColorElement);
        SelectorColorElement pressedColorElement = new SelectorColorElement(2, switchColor);
        colorElements.add(pressedColorElement);
        SelectorColorElement switchOnColorElement = new SelectorColorElement(7, onColor);
        colorElements.add(switchOnColorElement);
        SelectorColorElement switchOffColorElement = new SelectorColorElement(1, offColor);
        colorElements.add(switchOffColorElement);

        StateListDrawable selector = SelectorGenerator.createSelector(colorElements);

        return setSwitchBackground(switchButton, selector, switchColor);
    }

    @Override
    public boolean setScannerFrameColor(View view) {
        // The scanner frame reuses the navigation bar color so it matches the action bar.
        ComplexColor navigationBarColor = RGColorMap.getInstance().getColor("navigationBarColor");
        if (navigationBarColor == null) {
            return false;
        }
        return setBackgroundColor(navigationBarColor.getHexColor(), view);
    }

    @Override
    public boolean setAddNotificationTextColor(TextView textView) {
        // Reads the grayed-out font color key; a missing key returns false and leaves the text
        // color as it is.
        ComplexColor textColor = RGColorMap.getInstance().getColor("graydFontColor");
        if (textColor == null) {
            return false;
        }
        int color = textColor.getHexColor();
        textView.setTextColor(color);
        return true;
    }

    @Override
    public boolean setAlarmRedColor(TextView textView) {
        ComplexColor alarmRedColor = RGColorMap.getInstance().getColor("alarmRedColor");
        if (alarmRedColor == null) {
            return false;
        }
        int color = alarmRedColor.getHexColor();
        // Despite the TextView parameter, this sets the background color, not the text color.
        textView.setBackgroundColor(color);
        return true;
    }

    @Override
    public boolean setEditTextBackground(EditText editText) {
        // The border color key tints the text field's default background; with no key, the method
        // returns false and sets no background on the EditText.
        ComplexColor editTextBackgroundColor = RGColorMap.getInstance().getColor("textFieldBoarderColor");
        if (editTextBackgroundColor == null) {
            context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light).clearColorFilter();
            return false;
        }

        Drawable disabledDrawable = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_disabled_holo_light);
        Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);
        // Tinting happens before the version split, so both branches use the already tinted
        // default drawable; the disabled drawable is never tinted.
        defaultDrawable.setColorFilter(editTextBackgroundColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        // Below Lollipop (API 21) the field gets the single tinted drawable for every state; from
        // API 21 a selector is built instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return setBackground(defaultDrawable, editText);
        } else {
            List<SelectorDrawableElement> selectorDrawableElements = new ArrayList<>();
            // The same defaultDrawable instance backs ids 9, 11, 12, 5, 13 and 8, so the one tint
            // applies to every state except id 10, which uses the untinted disabled drawable.
            SelectorDrawableElement defaultElement = new SelectorDrawableElement(9, defaultDrawable);
            selectorDrawableElements.add(defaultElement);

            SelectorDrawableElement disabledElement = new SelectorDrawableElement(10, disabledDrawable);
            selectorDrawableElements.add(disabledElement);

            SelectorDrawableElement focusedElement = new SelectorDrawableElement(11, defaultDrawable);
            selectorDrawableElements.add(focusedElement);

            SelectorDrawableElement activatedElement = new SelectorDrawableElement(12, defaultDrawable);
            selectorDrawableElements.add(activatedElement);

            SelectorDrawableElement pressedElement = new SelectorDrawableElement(5, defaultDrawable);
            selectorDrawableElements.add(pressedElement);

            SelectorDrawableElement selectedElement = new SelectorDrawableElement(13, defaultDrawable);
            selectorDrawableElements.add(selectedElement);

            SelectorDrawableElement checkableElement = new SelectorDrawableElement(8, defaultDrawable);
            selectorDrawableElements.add(checkableElement);

            StateListDrawable selector = SelectorGenerator.createDrawableSelector(selectorDrawableElements);
            return setBackground(selector, editText);
        }
    }


    @Override
    public boolean setGlobalGroupsToolBarBackground(View view) {
        // Writes the navigation bar color straight to the view, with no drawable object in
        // between.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarColor");
        if (complexColor == null) {
            return false;
        }
        int color = complexColor.getHexColor();
        view.setBackgroundColor(color);
        return true;
    }

    @Override
    public boolean setScannerInnerFrameColor(BarCodeScannerFragment scannerFragment) {
        ComplexColor frameColor = RGColorMap.getInstance().getColor("scannerFrameColor");
        if (frameColor == null) {
            return false;
        }
        int color = frameColor.getHexColor();
        // The fragment receives the plain color int; how it draws the frame is left to the scanner
        // library.
        scannerFragment.setFrameColor(color);
        return true;
    }

    @Override
    public boolean setSpinnerBackground(Spinner spinner) {
        // Spinners reuse the text field border color key so they match EditText styling.
        ComplexColor spinnerBackgroundColor = RGColorMap.getInstance().getColor("textFieldBoarderColor");
        if (spinnerBackgroundColor == null) {
            context.getResources().getDrawable(R.drawable.apptheme_spinner_default_holo_light).clearColorFilter();
            return false;
        }
        Drawable disabledDrawable = context.getResources().getDrawable(R.drawable.apptheme_spinner_disabled_holo_light);
        Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.apptheme_spinner_default_holo_light);
        // As in setEditTextBackground, only the default drawable is tinted and the disabled one
        // keeps its resource colors.
        defaultDrawable.setColorFilter(spinnerBackgroundColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return setBackground(defaultDrawable, spinner);
        } else {
            List<SelectorDrawableElement> selectorDrawableElements = new ArrayList<>();

            // The disabled drawable gets id 4 and the tinted default is shared by ids 2, 14 and 1.
            SelectorDrawableElement disabledElement = new SelectorDrawableElement(4, disabledDrawable);
            selectorDrawableElements.add(disabledElement);

            SelectorDrawableElement defaultElement = new SelectorDrawableElement(2, defaultDrawable);
            selectorDrawableElements.add(defaultElement);

            SelectorDrawableElement focusedElement = new SelectorDrawableElement(14, defaultDrawable);
            selectorDrawableElements.add(focusedElement);

            SelectorDrawableElement pressedElement = new SelectorDrawableElement(1, defaultDrawable);
            selectorDrawableElements.add(pressedElement);

            StateListDrawable selector = SelectorGenerator.createDrawableSelector(selectorDrawableElements);

            return setBackground(selector, spinner);
        }
    }

    @Override
    public boolean setHintTextColor(EditText editText) {
        // The hint color comes from its own placeholder key; this method does not fall back to the
        // general font color.
        ComplexColor textColor = RGColorMap.getInstance().getColor("newPlaceholderColor");
        if (textColor == null) {
            return false;
        }
        int color = textColor.getHexColor();
        editText.setHintTextColor(color);
        return true;
    }

    @Override
    public boolean setLockTextColor(TextView textView) {
        // A missing lock font color returns false and leaves the text color unchanged.
        ComplexColor textColor = RGColorMap.getInstance().getColor("lockFontColor");
        if (textColor == null) {
            return false;
        }
        int color = textColor.getHexColor();
        textView.setTextColor(color);
        return true;
    }

    @Override
    public boolean setWellcomBackground(View view) {
        // The gradient runs from the screen background color at the top to the gradient end color
        // at the bottom; both keys are required.
        ComplexColor gradiantTopColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
        if (gradiantTopColor == null) {
            return false;
        }

        ComplexColor gradiantEndColor = RGColorMap.getInstance().getColor("gradiantEndColor");
        if (gradiantEndColor == null) {
            return false;
        }

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                gradiantTopColor.getHexColor(),
                gradiantEndColor.getHexColor(),
        });
        // A zero corner radius keeps the gradient rectangle square-cornered.
        drawable.setCornerRadius(0f);
        return setBackground(drawable, view);
    }

    @Override
    public boolean setSecuritySquareBackgroundColor(View view) {
        // The resulting boolean comes from the inherited setBackgroundColor helper.
        ComplexColor complexSquareColor = RGColorMap.getInstance().getColor("securitySquareBackgroundColor");
        if (complexSquareColor == null) {
            return false;
        }

        int color = complexSquareColor.getHexColor();

        return setBackgroundColor(color, view);
    }


    @Override
    public boolean setImageColor(ImageView imageView) {
        if (imageView == null) {
            return false;
        }

        // Delegates tinting to setIconColor, whose null return covers both a view without a
        // drawable and a missing icon color key.
        Drawable drawable = imageView.getDrawable();
        drawable = setIconColor(drawable);
        if (drawable == null) {
            return false;
        }

        imageView.setImageDrawable(drawable);
        return true;
    }

    /**
     * Tints the given drawable in place and returns that same instance. It returns null for a null
     * input and also when the icon color key is missing, after clearing any old filter, so a null
     * result does not say which case occurred.
     */
    @Override
    public Drawable setIconColor(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        ComplexColor iconColor = RGColorMap.getInstance().getColor("iconColor");

        if (iconColor == null) {
            drawable.clearColorFilter();
            return null;
        }
        drawable.setColorFilter(iconColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public boolean setTableSectionHeaderBackgroundColor(View view) {
        if (view == null) {
            return false;
        }
        // Section headers fall back to the screen background color, so with no header color they
        // blend into the screen.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
        if (complexColor == null) {
            complexColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
            if (complexColor == null) {
                return false;
            }
        }
        int color = complexColor.getHexColor();
        view.setBackgroundColor(color);
        return true;
    }

    @Override
    public boolean setTableSeparatorColor(View view) {
        if (view == null) {
            return false;
        }
        // Reads the same separator key as getListSeparatorColor, but here a missing key returns
        // false instead of falling back to the default controller.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("tableSeperatorColor");
        if (complexColor == null) {
            return false;
        }
        int color = complexColor.getHexColor();
        view.setBackgroundColor(color);
        return true;
    }

    /**
     * Always yields a color: the theme's separator color if present, otherwise whatever a new
     * DefaultDesignController reports.
     */
    @Override
    public int getListSeparatorColor() {
        ComplexColor tableSeparatorComplexColor = RGColorMap.getInstance().getColor("tableSeperatorColor");
        if (tableSeparatorComplexColor == null) {
            DefaultDesignController defaultDesignController = new DefaultDesignController(context);
            return defaultDesignController.getListSeparatorColor();
        } else {
            return tableSeparatorComplexColor.getHexColor();
        }
    }

    /**
     * Same contract as setIconColor but keyed on the selected tab color; the drawable must be
     * non-null because clearColorFilter or setColorFilter is called on it in both branches.
     */
    @Override
    public Drawable setSelectedTabColor(Drawable drawable) {
        ComplexColor selectedTabComplexColor = RGColorMap.getInstance().getColor("selectedTabColor");
        if (selectedTabComplexColor == null) {
            drawable.clearColorFilter();
            return null;
        }
        drawable.setColorFilter(selectedTabComplexColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public boolean setProgressBarColor(ProgressBar progressBar) {
        ComplexColor color = RGColorMap.getInstance().getColor("activityIndicatorColor");
        if (color == null) {
            progressBar.getIndeterminateDrawable().clearColorFilter();
            return false;
        }
        int colorInt = color.getHexColor();
        // MULTIPLY scales each channel of the spinner artwork by the color, so white parts take
        // the theme color and darker parts stay darker, unlike the SRC_IN tints used elsewhere.
        progressBar.getIndeterminateDrawable().setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
        return true;
    }

    @Override
    public int getGlobalGroupsColor() {
        // Three-step fallback: the navigation bar title font color, then the general font color,
        // then the default controller's value. For example, a theme with only the general font
        // color returns that color.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
        if (complexColor == null) {
            complexColor = RGColorMap.getInstance().getColor("generalFontColor");
            if (complexColor == null) {
                return new DefaultDesignController(context).getGlobalGroupsColor();
            } else {
                return complexColor.getHexColor();
            }
        } else {
            return complexColor.getHexColor();
        }
    }

    @Override
    public int getGrayedOutTextColor() {
        // Falls back to the default controller when the grayed font color key is missing, so an
        // int is always returned.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("graydFontColor");
        if (complexColor == null) {
            return new DefaultDesignController(context).getGrayedOutTextColor();
        } else {
            return complexColor.getHexColor();
        }
    }

    @Override
    public int getGeneralTextColor() {
        ComplexColor complexColor = RGColorMap.getInstance().getColor("generalFontColor");
        if (complexColor == null) {
            return new DefaultDesignController(context).getGeneralTextColor();
        } else {
            return complexColor.getHexColor();
        }
    }

    @Override
    public boolean setGeneralTextColor(TextView textView) {
        // The key is checked here only to pick a branch; the color actually applied comes from
        // getGeneralTextColor, which reads the same key again.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("generalFontColor");
        if (complexColor == null) {
            return new DefaultDesignController(context).setGeneralTextColor(textView);
        } else {
            textView.setTextColor(getGeneralTextColor());
            return true;
        }
    }

    @Override
    public boolean setMainPageButtonColors(Button button, int buttonId) {
        // get complex colors


        ComplexColor startGradientComplexColor = RGColorMap.getInstance().getColor("mainPageButtonGradiantStartColor");
        // The three button colors are fetched together and checked at once, so a missing gradient
        // or frame color returns false before the text color is read.
        ComplexColor endGradientComplexColor = RGColorMap.getInstance().getColor("mainPageButtonGradiantEndColor");
        ComplexColor frameComplexColor = RGColorMap.getInstance().getColor("mainPageButtonFrameColor");

        if (startGradientComplexColor == null || endGradientComplexColor == null || frameComplexColor == null) {
            return false;
        }

        // Text color prefers the main button font color and falls back to the general font color;
        // with neither, the method returns false before changing the button.
        ComplexColor textComplexColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (textComplexColor == null) {
            textComplexColor = RGColorMap.getInstance().getColor("generalFontColor");
            if (textComplexColor == null) {
                return false;
            }
        }

        int startGradientColor = startGradientComplexColor.getHexColor();
        int endGradientColor = endGradientComplexColor.getHexColor();
        int frameColor = frameComplexColor.getHexColor();
        int textColor = textComplexColor.getHexColor();

        // The text color is set before the backgrounds are built, so it stays applied even if
        // setBackground later reports failure.
        button.setTextColor(textColor);

        // The default state passes the end color and then the start color to the inherited
        // builder; the pressed state passes the end color in both slots. Both use the same frame
        // color and buttonId.
        GradientDrawable defaultDrawable = createDrawableForManePageButton(button, endGradientColor, startGradientColor, frameColor, buttonId);
        GradientDrawable pressedDrawable = createDrawableForManePageButton(button, endGradientColor, endGradientColor, frameColor, buttonId);

        List<SelectorDrawableElement> elements = new ArrayList<>();
        // The pressed drawable goes under id 2 and the default under id 1.
        SelectorDrawableElement pressedElement = new SelectorDrawableElement(2, pressedDrawable);
        elements.add(pressedElement);

        SelectorDrawableElement defaultElement = new SelectorDrawableElement(1, defaultDrawable);
        elements.add(defaultElement);

        StateListDrawable stateListDrawable = SelectorGenerator.createDrawableSelector(elements);
        return setBackground(stateListDrawable, button);
    }

    @Override
    public boolean setMainPageSystemStatusBackground(View statusView, RGSystem.SystemStatusCode code) {
        // The tab view color serves as the frame color; when it is missing, the whole job,
        // including the status fill, goes to a new DefaultDesignController.
        ComplexColor frameColor = RGColorMap.getInstance().getColor("tabViewColor");
        if (frameColor == null) {
            DefaultDesignController controller = new DefaultDesignController(context);
            return controller.setMainPageSystemStatusBackground(statusView, code);
        } else {
            int frameRgColor = frameColor.getHexColor();
            // The status fill comes from app color resources chosen by the status code, not from
            // the theme color map.
            int systemStatusRgColorId = getSystemStatusBackgroundColor(code);
            int systemStatusRgColor = context.getResources().getColor(systemStatusRgColorId);
            Drawable drawable = createMainPageSystemStatusBackground(systemStatusRgColor, frameRgColor);
            return setBackground(drawable, statusView);
        }
    }

    /**
     * Maps a system status to a color resource id. DISARMED, UNKNOWN and NOT_READY share the
     * green; any value not listed keeps the green set before the switch. The code must not be
     * null, because switching on a null enum throws NullPointerException.
     */
    private int getSystemStatusBackgroundColor(RGSystem.SystemStatusCode code) {
        int colorId = R.color.el_disarm_green;

        switch (code) {
            case DISARMED:
            case UNKNOWN:
            case NOT_READY:
                colorId = R.color.el_disarm_green;
                break;
            case ARMED:
                colorId = R.color.el_full_arm_red;
                break;
            case PARTIAL_ARMED:
                colorId = R.color.el_partial_arm_yellow;
                break;
            case PERIMETER_ARM:
                colorId = R.color.el_perimeter_arm_blue;
                break;
        }
        return colorId;
    }

    @Override
    public void setTabBackground(View tabView) {
        Resources resources = context.getResources();
        // The cast assumes this resource is a StateListDrawable; any other drawable type would
        // throw ClassCastException.
        StateListDrawable statesDrawable = (StateListDrawable) resources.getDrawable(R.drawable.actionbar_tab_background);
        ComplexColor selectedTabColor = RGColorMap.getInstance().getColor("selectedTabColor");
        // The tinted state list becomes the tab background only when the selected tab color
        // exists; otherwise its filter is cleared and the view's background is left untouched.
        if (selectedTabColor != null) {
            statesDrawable.setColorFilter(selectedTabColor.getHexColor(), PorterDuff.Mode.SRC_IN);
            setBackground(statesDrawable, tabView);
        } else {
            statesDrawable.clearColorFilter();
        }
    }

    @Override
    public int getScannerTextColor() {
        // Scanner text reuses the navigation bar title font color, matching the frame color taken
        // from the navigation bar.
        ComplexColor scannerTextColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
        if (scannerTextColor == null) {
            return new DefaultDesignController(context).getScannerTextColor();
        } else {
            return scannerTextColor.getHexColor();
        }
    }

    @Override
    public boolean setFlashButtonBackground(ToggleButton toggleButton) {
        RGColorMap rgColorMap = RGColorMap.getInstance();
        ComplexColor mainButtonHighlightedColor = rgColorMap.getColor("mainButtonHighlightedColor");
        if (mainButtonHighlightedColor == null) {
            return false;
        }

        ComplexColor mainButtonColor = rgColorMap.getColor("mainButtonColor");
        if (mainButtonColor == null) {
            return false;
        }

        // The main color is used for the default and pressed layers and the highlighted color for
        // the checked layer, so only the checked state changes color.
        int mainColor = mainButtonColor.getHexColor();
        int highlightedColor = mainButtonHighlightedColor.getHexColor();

        // Each layer is built from the toggle button's own context; the default and checked layers
        // share the R.drawable.a1 artwork and differ only in color.
        LayerDrawable defaultDrawable = createFlashLayerDrawable(toggleButton.getContext(), R.drawable.a1, mainColor);
        LayerDrawable pressedDrawable = createFlashLayerDrawable(toggleButton.getContext(), R.drawable.a2_p, mainColor);
        LayerDrawable checkedDrawable = createFlashLayerDrawable(toggleButton.getContext(), R.drawable.a1, highlightedColor);

        List<SelectorDrawableElement> elements = new ArrayList<>();
        // The drawables are registered under ids 15, 16 and 4 in that order for SelectorGenerator.
        SelectorDrawableElement defaultElement = new SelectorDrawableElement(15, defaultDrawable);
        elements.add(defaultElement);

        SelectorDrawableElement onElement = new SelectorDrawableElement(16, pressedDrawable);
        elements.add(onElement);

        SelectorDrawableElement checkedElement = new SelectorDrawableElement(4, checkedDrawable);
        elements.add(checkedElement);

        StateListDrawable flashButtonDrawable = SelectorGenerator.createDrawableSelector(elements);

        return setBackground(flashButtonDrawable, toggleButton);
    }

    @Override
    public boolean setSquareButtonBackground(SquareButton squareButton) {
        // Uses the shared two-key helper; a null list means a key is missing, and the default
        // controller then styles the button instead.
        List<SelectorColorElement> colorElements = getSimpleSelectorElements("squareButtonHeighlightedColor", "squareButtonColor");
        if (colorElements == null) {
            return new DefaultDesignController(context).setSquareButtonBackground(squareButton);
        }
        return setSelectorBackground(squareButton, colorElements);
    }

    @Override
    public boolean setCircularImageButtonBackground(CircularImageButton circularImageButton) {
        RGColorMap rgColorMap = RGColorMap.getInstance();
        // All three colors are needed; any missing key returns false before drawables are built.
        ComplexColor mainButtonOffColor = rgColorMap.getColor("buttonOffColor");
        ComplexColor squareButtonColor = rgColorMap.getColor("squareButtonColor");
        ComplexColor mainButtonColor = rgColorMap.getColor("mainButtonColor");

        if (mainButtonOffColor == null || squareButtonColor == null || mainButtonColor == null) {
            return false;
        }

        int mainButtonInt = mainButtonOffColor.getHexColor();
        int squareButtonInt = squareButtonColor.getHexColor();
        int mainButtonColorInt = mainButtonColor.getHexColor();

        // Each oval uses one color at both gradient ends, which gives a solid circle; the
        // orientation then has no visible effect.
        GradientDrawable drawableMaiButton = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                mainButtonInt,
                mainButtonInt,
        });
        drawableMaiButton.setShape(GradientDrawable.OVAL);

        GradientDrawable drawableSquareButton = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                squareButtonInt,
                squareButtonInt,
        });
        drawableSquareButton.setShape(GradientDrawable.OVAL);

        GradientDrawable drawableMainButtonColor = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                mainButtonColorInt,
                mainButtonColorInt,
        });
        drawableMainButtonColor.setShape(GradientDrawable.OVAL);

        List<SelectorDrawableElement> elements = new ArrayList<>();
        SelectorDrawableElement pressedElement = new SelectorDrawableElement(17, drawableMainButtonColor);
        elements.add(pressedElement);

        SelectorDrawableElement checkedElement = new SelectorDrawableElement(2, drawableSquareButton);
        elements.add(checkedElement);

        // The button-off oval is registered under both id 18 and id 1.
        SelectorDrawableElement switchOffElement = new SelectorDrawableElement(18, drawableMaiButton);
        elements.add(switchOffElement);

        SelectorDrawableElement defaultElement = new SelectorDrawableElement(1, drawableMaiButton);
        elements.add(defaultElement);

        StateListDrawable stateListDrawable = SelectorGenerator.createDrawableSelector(elements);

        // Sets the background directly on the view rather than through the inherited setBackground
        // helper, so the method returns true whenever all three colors exist.
        circularImageButton.setBackground(stateListDrawable);

        return true;
    }

    @Override
    public void styleEditText(final EditText editText) {

        // The posted Runnable holds the EditText only weakly, so a field destroyed before the
        // message runs can still be collected, and the Runnable then does nothing.
        final WeakReference<EditText> weakReferenceEditText = new WeakReference<>(editText);
        // post queues the styling on the view's UI thread, so it runs later and not inside this
        // call; callers should not expect the styles to be applied when this method returns.
        editText.post(new Runnable() {
            @Override
            public void run() {
                EditText editText = weakReferenceEditText.get();
                if (editText == null) {
                    return;
                }
                Drawable selector = editText.getResources().getDrawable(R.drawable.xml_edittext_selector, editText.getContext().getTheme());
                // The selector is tinted in place; if the icon color key is missing, setIconColor
                // clears its filter and the untinted selector is still set as the background.
                setIconColor(selector);
                editText.setBackground(selector);

                setGeneralTextColor(editText);

                // The hint reuses the general font color, so hint and typed text share one color;
                // a missing key leaves the existing hint color.
                ComplexColor placeHolderColor = RGColorMap.getInstance().getColor("generalFontColor");
                if (placeHolderColor != null) {
                    editText.setHintTextColor(placeHolderColor.getHexColor());
                }

                // getCompoundDrawables returns four slots (start or left, top, end or right,
                // bottom) and empty slots are null; setIconColor returns early on null, so the
                // loop needs no check of its own.
                Drawable[] drawables = editText.getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    setIconColor(drawable);
                }
            }
        });
    }

    @Override
    public void styleTextView(TextView textView) {
        // Unlike styleEditText, this runs at once on the calling thread and tints the view's
        // existing background in place instead of replacing it; a null background is skipped by
        // setIconColor.
        setIconColor(textView.getBackground());
        setGeneralTextColor(textView);

        // Each compound drawable is tinted with the icon color; null slots pass through
        // setIconColor with no effect.
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            setIconColor(drawable);
        }

    }

}
