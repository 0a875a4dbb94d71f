/*
 * Styles Android widgets from a named color palette: each method looks up one or more keys in the
 * RGColorMap singleton and applies the colors as a background, text color, color filter or
 * state-based selector. When a required key is missing, most methods build a new
 * DefaultDesignController on the same context and return whatever its matching method returns.
 * Some lookups first try a second key (for example menuScreenIconColor, then iconColor) before
 * handing off. Selectors are either built directly as a StateListDrawable or passed as lists of
 * SelectorColorElement or SelectorDrawableElement to SelectorGenerator or to inherited helpers.
 * The style* methods at the end run several of these setters for one widget.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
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
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields besides TAG and reads RGColorMap.getInstance() on every call, so a palette
 * change takes effect on the next styling call without building a new controller.
 */
public class UnifiedDesignController
    extends DesignController
{
    /**
     * Used only by the debug log in getListSeparatorColor.
     */
    private static final String TAG = "UnifiedDesignController";
    
    
    /**
     * Passes the context to DesignController; the methods below read the inherited context field
     * for resources and for each DefaultDesignController fallback.
     */
    public UnifiedDesignController(Context context)
    {
        super(context);
    }
    
    
    /**
     * Fills the framework action bar with a flat navigationBarColor and returns true; with no such
     * key, the default controller's result is returned instead.
     */
    @Override
    public boolean setActionBarBackgroundDrawable(ActionBar actionBar)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarBackgroundDrawable(actionBar);
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        return true;
    }
    
    
    /**
     * Same logic as the framework overload, repeated because android.app.ActionBar and the
     * AppCompat ActionBar are unrelated classes; a change to one overload should be mirrored in
     * the other.
     */
    @Override
    public boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarBackgroundDrawable(actionBar);
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        return true;
    }
    
    /**
     * Asks the inherited helper to show the navigation_bar_logo image with a 0.5 factor; any false
     * from that helper sends the action bar to the default controller.
     */
    @Override
    public boolean setActionBarIcon(ActionBar actionBar)
    {
        if (!setActionBarIcon("navigation_bar_logo", 0.5f, actionBar))
        {
            return new DefaultDesignController(context).setActionBarIcon(actionBar);
        }
        return true;
    }
    
    
    /**
     * AppCompat twin of the framework icon overload, with the same image key, the same 0.5 factor
     * and the same fallback.
     */
    @Override
    public boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar)
    {
        if (!setActionBarIcon("navigation_bar_logo", 0.5F, actionBar))
        {
            return new DefaultDesignController(context).setActionBarIcon(actionBar);
        }
        return true;
    }
    
    /**
     * Returns false, not the default controller's result, when a CardView is passed and
     * screenBackgroundColor is missing; other views fall back to the default controller.
     */
    @Override
    public boolean setScreenBackground(View view)
    {
        boolean result = false;
        
        // A CardView draws its own card surface, so it is colored through setCardBackgroundColor
        // rather than through a view background.
        if (view instanceof CardView)
        {
            CardView cardView = (CardView)view;
            // This only checks that the key exists; the next statement reads the color again
            // through getHexColor on the map.
            if (RGColorMap.getInstance().getColor("screenBackgroundColor") == null)
            {
                return false;
            }
            cardView.setCardBackgroundColor(ColorStateList.valueOf(RGColorMap.getInstance()
                .getHexColor("screenBackgroundColor")));
            return true;
        }
        
        // A null drawable means the palette gave nothing for the key, and the view is then handed
        // to the default controller.
        Drawable drawable = getDrawableFromComplexColor("screenBackgroundColor");
        result = drawable != null;
        if (result)
        {
            return setBackground(drawable, view);
        }
        return new DefaultDesignController(context).setScreenBackground(view);
    }
    
    
    /**
     * Uses a flat background color instead of the drawable from getDrawableFromComplexColor, so
     * any drawable the helper would build for this key is not used here.
     */
    @Override
    public boolean setScreenSolidBackground(View view)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("screenBackgroundColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setScreenSolidBackground(view);
        }
        int c = color.getHexColor();
        view.setBackgroundColor(c);
        return color != null;
    }
    
    /**
     * Loads splash_screen_logo into the image view through the inherited helper; a false result
     * from it defers to the default controller.
     */
    @Override
    public boolean setImageLogo(ImageView image)
    {
        if (!setImageToView("splash_screen_logo", image))
        {
            return new DefaultDesignController(context).setImageLogo(image);
        }
        return true;
    }
    
    /**
     * Returns the inherited setBackground result when menuScreenBackgroundColor gives a drawable,
     * otherwise the default controller's result.
     */
    @Override
    public boolean setMenuBackground(View view)
    {
        Drawable drawable = getDrawableFromComplexColor("menuScreenBackgroundColor");
        return drawable != null ? setBackground(drawable, view) : new DefaultDesignController(context).setMenuBackground(view);
    }
    
    
    /**
     * Both keys are required; if either is missing, nothing is applied here and the default
     * controller styles the item.
     */
    @Override
    public boolean setNavigationBarItemBackground(View view)
    {
        boolean result = false;
        ComplexColor selectedColor = RGColorMap.getInstance().getColor("menuScreenSelectedBackgroundColor");
        ComplexColor pressedColor = RGColorMap.getInstance().getColor("menuScreenBackgroundColor");
        if ((selectedColor == null) || (pressedColor == null))
        {
            return new DefaultDesignController(context).setNavigationBarItemBackground(view);
        }
        
        int selectedHexColor = selectedColor.getHexColor();
        int pressedHexColor = pressedColor.getHexColor();
        
        // State codes are the ones understood by SelectorGenerator
        List<SelectorColorElement> elements = new ArrayList<>();
        // The selected color is entered under two state codes and the menu background color under
        // the third, in this order.
        elements.add(new SelectorColorElement(2, selectedHexColor));
        elements.add(new SelectorColorElement(3, selectedHexColor));
        elements.add(new SelectorColorElement(1, pressedHexColor));
        
        result = setSelectorBackground(view, elements);
        
        return result;
    }
    
    
    /**
     * With navigationBarTitleFontColor present, the color int is passed to the inherited
     * three-argument overload and its result is returned.
     */
    @Override
    public boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarTitleTextColor(actionBar, activity);
        }
        return setActionBarTitleTextColor(color.getHexColor(), actionBar, activity);
    }
    
    
    /**
     * Returns true whenever navigationBarIconColor exists, regardless of what the inherited
     * int-based overload does with the resource.
     */
    @Override
    public boolean setActionBarHamburgerIconColor(int resourceId)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarIconColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarHamburgerIconColor(resourceId);
        }
        setActionBarHamburgerIconColor(color.getHexColor(), resourceId);
        return true;
    }
    
    
    /**
     * A null menu item returns false before the palette is read and without consulting the default
     * controller.
     */
    @Override
    public boolean setActionBarMenuIconColor(MenuItem menuItem, int resourceId)
    {
        boolean result = false;
        
        if (menuItem == null)
        {
            return result;
        }
        
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarIconColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarMenuIconColor(menuItem, resourceId);
        }
        // The inherited helper builds a recolored drawable from the resource id; if it returns
        // null, the menu icon stays as it was and false is returned.
        Drawable drawable = changeDrawableColor(resourceId, color.getHexColor());
        if (drawable != null)
        {
            menuItem.setIcon(drawable);
            result = true;
        }
        
        return result;
    }
    
    
    /**
     * Recolors the given drawable in place and returns nothing; a null drawable is ignored without
     * touching the palette.
     */
    @Override
    public void setGlobalGroupsButtonIconColor(Drawable drawable)
    {
        if (drawable == null)
        {
            return;
        }
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarIconColor");
        if (color == null)
        {
            new DefaultDesignController(context).setGlobalGroupsButtonIconColor(drawable);
        }
        else
        {
            changeDrawableColor(drawable, color.getHexColor());
        }
    }
    
    
    /**
     * Looks up three levels: menuScreenIconColor, then iconColor, then the default controller; a
     * null image view returns false first.
     */
    @Override
    public boolean setNavigationBarImageColor(ImageView view)
    {
        boolean result = false;
        if (view == null)
        {
            return result;
        }
        
        ComplexColor color = RGColorMap.getInstance().getColor("menuScreenIconColor");
        if (color == null)
        {
            color = RGColorMap.getInstance().getColor("iconColor");
            if (color == null)
            {
                return new DefaultDesignController(context).setNavigationBarImageColor(view);
            }
        }
        
        int hexColor = color.getHexColor();
        
        Drawable d = view.getDrawable();
        // SRC_IN keeps the drawable's alpha and replaces its colors with the filter color, so the
        // icon's shape is drawn as one flat color.
        d.setColorFilter(hexColor, PorterDuff.Mode.SRC_IN);
        view.setImageDrawable(d);
        result = true;
        
        return result;
    }
    
    
    /**
     * Uses alertViewColor as the alert background; a null drawable from the helper defers to the
     * default controller.
     */
    @Override
    public boolean setAlertViewBackground(View view)
    {
        boolean result = false;
        Drawable drawable = getDrawableFromComplexColor("alertViewColor");
        result = drawable != null;
        if (result)
        {
            return setBackground(drawable, view);
        }
        return new DefaultDesignController(context).setAlertViewBackground(view);
    }
    
    
    /**
     * Dialog titles share the tabViewColor key with setTabViewBackgroundColor and the main page
     * system status background.
     */
    @Override
    public boolean setDialogTitleBackground(View view)
    {
        boolean result = false;
        Drawable drawable = getDrawableFromComplexColor("tabViewColor");
        result = drawable != null;
        if (result)
        {
            return setBackground(drawable, view);
        }
        return new DefaultDesignController(context).setDialogTitleBackground(view);
    }
    
    
    /**
     * All three lookups must succeed or the default controller styles the button; colorDisable and
     * colorNormal both read mainButtonColor, so the disabled and normal states look the same.
     */
    @Override
    public boolean setMainButtonBackground(MainButton button)
    {
        boolean result = false;
        ComplexColor colorPressed = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        if (colorPressed == null)
        {
            return new DefaultDesignController(context).setMainButtonBackground(button);
        }
        ComplexColor colorDisable = RGColorMap.getInstance().getColor("mainButtonColor");
        if (colorDisable == null)
        {
            return new DefaultDesignController(context).setMainButtonBackground(button);
        }
        ComplexColor colorNormal = RGColorMap.getInstance().getColor("mainButtonColor");
        if (colorNormal == null)
        {
            return new DefaultDesignController(context).setMainButtonBackground(button);
        }
        
        // A two-stop gradient with the same color at both ends draws as a flat fill.
        GradientDrawable gdPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorPressed.getHexColor(), colorPressed.getHexColor()});
        GradientDrawable gdDisable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorDisable.getHexColor(), colorDisable.getHexColor()});
        GradientDrawable gdNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorNormal.getHexColor(), colorNormal.getHexColor()});
        
        // StateListDrawable uses the first entry whose states match, so pressed must come before
        // disabled, and the empty state set, which matches anything, must come last or it would
        // hide the others.
        StateListDrawable selectorProgress = new StateListDrawable();
        selectorProgress.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
        selectorProgress.addState(new int[] {-android.R.attr.state_enabled}, gdDisable);
        selectorProgress.addState(new int[] {}, gdNormal);
        
        result = setBackground(selectorProgress, button);
        return result;
    }
    
    
    /**
     * Sets mainButtonFontColor as the text color and returns true; with no such key, the default
     * controller's result is returned.
     */
    @Override
    public boolean setMainButtonTextColor(MainButton button)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setMainButtonTextColor(button);
        }
        button.setTextColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Callers must pass a non-null drawable when the key exists; styleMainButton and
     * styleRoundedCornerButton only pass non-null ones.
     */
    @Override
    public void setMainButtonDrawableColor(Drawable drawable)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (color == null)
        {
            new DefaultDesignController(context).setMainButtonDrawableColor(drawable);
        }
        else
        {
            drawable.setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_IN);
        }
    }
    
    
    /**
     * The secondary button's text takes secondaryButtonColor, the same key a button fill color
     * would use, not a font key.
     */
    @Override
    public boolean setSecondaryButtonTextColor(SecondaryButton button)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("secondaryButtonColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setSecondaryButtonTextColor(button);
        }
        button.setTextColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Returns null, not an empty list, when either key is missing; setSquareButtonBackground, its
     * only caller, tests for null to choose the default controller.
     */
    private static List<SelectorColorElement> getSimpleSelectorElements(String colorKey, String backgroundColorKey)
    {
        List<SelectorColorElement> result = null;
        
        ComplexColor color = RGColorMap.getInstance().getColor(colorKey);
        if (color == null)
        {
            return result;
        }
        
        ComplexColor backgroundColor = RGColorMap.getInstance().getColor(backgroundColorKey);
        if (backgroundColor == null)
        {
            return result;
        }
        
        result = new ArrayList<>();
        
        // The foreground color goes under two state codes and the background color under the last
        // one, in this order.
        result.add(new SelectorColorElement(2, color.getHexColor()));
        result.add(new SelectorColorElement(17, color.getHexColor()));
        result.add(new SelectorColorElement(1, backgroundColor.getHexColor()));
        
        return result;
    }
    
    
    /**
     * All three switch keys are required; each missing one defers to the default controller.
     */
    @Override
    public boolean setSwitchButtonColors(SwitchButton button)
    {
        ComplexColor switchComplexColor = RGColorMap.getInstance().getColor("switchColor");
        if (switchComplexColor == null)
        {
            return new DefaultDesignController(context).setSwitchButtonColors(button);
        }
        ComplexColor switchOnComplexColor = RGColorMap.getInstance().getColor("switchOnColor");
        if (switchOnComplexColor == null)
        {
            return new DefaultDesignController(context).setSwitchButtonColors(button);
        }
        ComplexColor switchOffComplexColor = RGColorMap.getInstance().getColor("switchOffColor");
        if (switchOffComplexColor == null)
        {
            return new DefaultDesignController(context).setSwitchButtonColors(button);
        }
        
        int switchColor = switchComplexColor.getHexColor();
        int switchOnColor = switchOnComplexColor.getHexColor();
        int switchOffColor = switchOffComplexColor.getHexColor();
        
        List<SelectorColorElement> elements = new ArrayList<>();
        // switchColor fills two state codes and is also passed on its own to setSwitchBackground.
        elements.add(new SelectorColorElement(4, switchColor));
        elements.add(new SelectorColorElement(2, switchColor));
        elements.add(new SelectorColorElement(7, switchOnColor));
        elements.add(new SelectorColorElement(1, switchOffColor));
        
        return setSwitchBackground(button, SelectorGenerator.createSelector(elements), switchColor);
    }
    
    
    /**
     * Unlike the SwitchButton overload, a missing key returns true with the switch left unstyled
     * and no default fallback.
     */
    @Override
    public boolean setSwitchButtonColors(Switch view)
    {
        ComplexColor switchComplexColor = RGColorMap.getInstance().getColor("switchColor");
        if (switchComplexColor == null)
        {
            return true;
        }
        ComplexColor switchOnComplexColor = RGColorMap.getInstance().getColor("switchOnColor");
        if (switchOnComplexColor == null)
        {
            return true;
        }
        ComplexColor switchOffComplexColor = RGColorMap.getInstance().getColor("switchOffColor");
        if (switchOffComplexColor == null)
        {
            return true;
        }
        
        int switchColor = switchComplexColor.getHexColor();
        int switchOnColor = switchOnComplexColor.getHexColor();
        int switchOffColor = switchOffComplexColor.getHexColor();
        
        List<SelectorColorElement> elements = new ArrayList<>();
        elements.add(new SelectorColorElement(4, switchColor));
        elements.add(new SelectorColorElement(2, switchColor));
        elements.add(new SelectorColorElement(7, switchOnColor));
        elements.add(new SelectorColorElement(1, switchOffColor));
        
        return setSwitchBackground(view, SelectorGenerator.createSelector(elements), switchColor);
    }
    
    
    /**
     * The scanner frame takes the navigation bar color, so it matches the action bar.
     */
    @Override
    public boolean setScannerFrameColor(View frame)
    {
        boolean result = false;
        
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setScannerFrameColor(frame);
        }
        
        result = setBackgroundColor(color.getHexColor(), frame);
        
        return result;
    }
    
    
    /**
     * Uses the graydFontColor key for the text color; getGrayedOutTextColor reads the same key.
     */
    @Override
    public boolean setAddNotificationTextColor(TextView view)
    {
        boolean result = false;
        
        ComplexColor color = RGColorMap.getInstance().getColor("graydFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setAddNotificationTextColor(view);
        }
        
        view.setTextColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Applies alarmRedColor as the view's background color, not its text color.
     */
    @Override
    public boolean setAlarmRedColor(TextView view)
    {
        boolean result = false;
        
        ComplexColor color = RGColorMap.getInstance().getColor("alarmRedColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setAlarmRedColor(view);
        }
        
        view.setBackgroundColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Only the default drawable is tinted with textFieldBoarderColor; the disabled drawable keeps
     * the colors from its resource.
     */
    @Override
    public boolean setEditTextBackground(EditText editText)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("textFieldBoarderColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setEditTextBackground(editText);
        }
        
        Drawable drawableDisabled = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_disabled_holo_light);
        Drawable drawableDefault = context.getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);
        drawableDefault.setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_IN);
        
        // Below Lollipop the tinted default drawable alone becomes the background, with no state
        // selector.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return setBackground(drawableDefault, editText);
        }
        
        // One tinted drawable object is reused for six of the seven state codes, so all of them
        // share its color filter; only one code maps to the disabled drawable.
        List<SelectorDrawableElement> elements = new ArrayList<>();
        elements.add(new SelectorDrawableElement(9, drawableDefault));
        elements.add(new SelectorDrawableElement(10, drawableDisabled));
        elements.add(new SelectorDrawableElement(11, drawableDefault));
        elements.add(new SelectorDrawableElement(12, drawableDefault));
        elements.add(new SelectorDrawableElement(5, drawableDefault));
        elements.add(new SelectorDrawableElement(13, drawableDefault));
        elements.add(new SelectorDrawableElement(8, drawableDefault));
        return setBackground(SelectorGenerator.createDrawableSelector(elements), editText);
    }
    
    
    /**
     * Paints the global groups toolbar with navigationBarColor and returns true; a missing key
     * defers to the default controller.
     */
    @Override
    public boolean setGlobalGroupsToolBarBackground(View view)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setGlobalGroupsToolBarBackground(view);
        }
        
        view.setBackgroundColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Pushes scannerFrameColor into the barcode fragment's frame color; the fragment must be
     * non-null once the key is found.
     */
    @Override
    public boolean setScannerInnerFrameColor(BarCodeScannerFragment barCodeFragment)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("scannerFrameColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setScannerInnerFrameColor(barCodeFragment);
        }
        barCodeFragment.setFrameColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Mirrors setEditTextBackground with spinner resources: only the default drawable is tinted,
     * and below Lollipop it is used alone.
     */
    @Override
    public boolean setSpinnerBackground(Spinner spinner)
    {
        ComplexColor colorRegular = RGColorMap.getInstance().getColor("textFieldBoarderColor");
        if (colorRegular == null)
        {
            return new DefaultDesignController(context).setSpinnerBackground(spinner);
        }
        
        Drawable drawableDisabled = context.getResources().getDrawable(R.drawable.apptheme_spinner_disabled_holo_light);
        Drawable drawableDefault = context.getResources().getDrawable(R.drawable.apptheme_spinner_default_holo_light);
        
        drawableDefault.setColorFilter(colorRegular.getHexColor(), PorterDuff.Mode.SRC_IN);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return setBackground(drawableDefault, spinner);
        }
        
        // The disabled drawable is entered first and the tinted default under the other three
        // codes.
        List<SelectorDrawableElement> elements = new ArrayList<>();
        elements.add(new SelectorDrawableElement(4, drawableDisabled));
        elements.add(new SelectorDrawableElement(2, drawableDefault));
        elements.add(new SelectorDrawableElement(14, drawableDefault));
        elements.add(new SelectorDrawableElement(1, drawableDefault));
        return setBackground(SelectorGenerator.createDrawableSelector(elements), spinner);
    }
    
    
    /**
     * A null view returns false before the palette is read.
     */
    @Override
    public boolean setTabViewBackgroundColor(View view)
    {
        if (view == null)
        {
            return false;
        }
        ComplexColor color = RGColorMap.getInstance().getColor("tabViewColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setTabViewBackgroundColor(view);
        }
        view.setBackgroundColor(color.getHexColor());
        
        return true;
    }
    
    
    /**
     * Sets newPlaceholderColor as the hint color and returns true; a missing key defers to the
     * default controller.
     */
    @Override
    public boolean setHintTextColor(EditText view)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("newPlaceholderColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setHintTextColor(view);
        }
        view.setHintTextColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Sets lockFontColor as the text color and returns true; a missing key defers to the default
     * controller.
     */
    @Override
    public boolean setLockTextColor(TextView view)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("lockFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setLockTextColor(view);
        }
        view.setTextColor(color.getHexColor());
        result = true;
        
        return result;
    }
    
    
    /**
     * Both screenBackgroundColor and gradiantEndColor are required; either one missing sends the
     * view to the default controller.
     */
    @Override
    public boolean setWellcomBackground(View view)
    {
        ComplexColor colorStart = RGColorMap.getInstance().getColor("screenBackgroundColor");
        if (colorStart == null)
        {
            return new DefaultDesignController(context).setWellcomBackground(view);
        }
        ComplexColor colorEnd = RGColorMap.getInstance().getColor("gradiantEndColor");
        if (colorEnd == null)
        {
            return new DefaultDesignController(context).setWellcomBackground(view);
        }
        // Blends from screenBackgroundColor at the top to gradiantEndColor at the bottom; a zero
        // corner radius keeps the corners square.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorStart.getHexColor(), colorEnd.getHexColor()});
        gradient.setCornerRadius(0f);
        return setBackground(gradient, view);
    }
    
    
    /**
     * Applies securitySquareBackgroundColor through the inherited setBackgroundColor helper and
     * returns that helper's result.
     */
    @Override
    public boolean setSecuritySquareBackgroundColor(View view)
    {
        boolean result = false;
        
        ComplexColor color = RGColorMap.getInstance().getColor("securitySquareBackgroundColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setSecuritySquareBackgroundColor(view);
        }
        result = setBackgroundColor(color.getHexColor(), view);
        
        return result;
    }
    
    
    /**
     * Returns false for a null view or when setIconColor returns null, which happens when the
     * image view has no drawable.
     */
    @Override
    public boolean setImageColor(ImageView view)
    {
        if (view == null)
        {
            return false;
        }
        Drawable drawable = view.getDrawable();
        // setIconColor may recolor the drawable here or hand it to the default controller;
        // whatever it returns goes back into the view.
        drawable = setIconColor(drawable);
        if (drawable == null)
        {
            return false;
        }
        view.setImageDrawable(drawable);
        
        return true;
    }
    
    
    /**
     * Changes the given drawable in place and returns that same object; only the fallback path can
     * return a different result.
     */
    @Override
    public Drawable setIconColor(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }
        ComplexColor imageColor = RGColorMap.getInstance().getColor("iconColor");
        if (imageColor == null)
        {
            return new DefaultDesignController(context).setIconColor(drawable);
        }
        drawable.setColorFilter(imageColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        
        return drawable;
    }
    
    
    /**
     * Tries tableSectionHeaderColor, then screenBackgroundColor, before deferring, so section
     * headers blend into the screen when no header color is set.
     */
    @Override
    public boolean setTableSectionHeaderBackgroundColor(View view)
    {
        if (view == null)
        {
            return false;
        }
        ComplexColor color = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
        if (color == null)
        {
            color = RGColorMap.getInstance().getColor("screenBackgroundColor");
            if (color == null)
            {
                return new DefaultDesignController(context).setTableSectionHeaderBackgroundColor(view);
            }
        }
        view.setBackgroundColor(color.getHexColor());
        
        return true;
    }
    
    
    /**
     * Reads tableSeperatorColor, the same key getListSeparatorColor uses, so separator views and
     * list dividers match.
     */
    @Override
    public boolean setTableSeparatorColor(View view)
    {
        if (view == null)
        {
            return false;
        }
        ComplexColor color = RGColorMap.getInstance().getColor("tableSeperatorColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setTableSeparatorColor(view);
        }
        view.setBackgroundColor(color.getHexColor());
        
        return true;
    }
    
    
    /**
     * Colors a custom header with navigationBarColor as a ColorDrawable, the same way the action
     * bar overloads color the action bar.
     */
    @Override
    public boolean setCustomHeaderBackgroundDrawable(View view)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setCustomHeaderBackgroundDrawable(view);
        }
        view.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        
        return true;
    }
    
    
    /**
     * Returns the color int itself, not a resource id, and logs each call at debug level.
     */
    @Override
    public int getListSeparatorColor()
    {
        Log.d(TAG, "getListSeparatorColor()");
        
        ComplexColor color = RGColorMap.getInstance().getColor("tableSeperatorColor");
        if (color == null)
        {
            return new DefaultDesignController(context).getListSeparatorColor();
        }
        return color.getHexColor();
    }
    
    
    /**
     * Tints and returns the same drawable; setTabBackground also uses the default controller's
     * version of this method as its fallback.
     */
    @Override
    public Drawable setSelectedTabColor(Drawable drawable)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("selectedTabColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setSelectedTabColor(drawable);
        }
        drawable.setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
    
    
    /**
     * Only the indeterminate drawable is tinted, so a determinate progress bar's progress drawable
     * is left unchanged.
     */
    @Override
    public boolean setProgressBarColor(ProgressBar progressBar)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("activityIndicatorColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setProgressBarColor(progressBar);
        }
        
        int hexColor = color.getHexColor();
        // MULTIPLY multiplies the drawable's own colors by the palette color: white areas take the
        // palette color and darker areas stay darker, unlike SRC_IN, which replaces the colors.
        progressBar.getIndeterminateDrawable().setColorFilter(hexColor, PorterDuff.Mode.MULTIPLY);
        
        result = true;
        
        return result;
    }
    
    
    @Override
    public boolean setProgressBarIcon(ProgressBar progressBar)
    {
        return true;
    }
    
    
    /**
     * Tries navigationBarTitleFontColor, then generalFontColor, then the default controller.
     */
    @Override
    public int getGlobalGroupsColor()
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
        if (color == null)
        {
            color = RGColorMap.getInstance().getColor("generalFontColor");
            if (color == null)
            {
                return new DefaultDesignController(context).getGlobalGroupsColor();
            }
        }
        return color.getHexColor();
    }
    
    
    /**
     * Returns graydFontColor as a color int, or the default controller's grayed-out color.
     */
    @Override
    public int getGrayedOutTextColor()
    {
        ComplexColor color = RGColorMap.getInstance().getColor("graydFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).getGrayedOutTextColor();
        }
        return color.getHexColor();
    }
    
    
    /**
     * Returns generalFontColor as a color int, or the default controller's general text color.
     */
    @Override
    public int getGeneralTextColor()
    {
        ComplexColor color = RGColorMap.getInstance().getColor("generalFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).getGeneralTextColor();
        }
        return color.getHexColor();
    }
    
    
    /**
     * Uses the button's current minimum height as the height for the two-argument overload.
     */
    @Override
    public boolean setMainPageButtonColors(Button button)
    {
        return setMainPageButtonColors(button, button.getMinHeight());
    }
    
    
    /**
     * The gradient start, gradient end and frame keys are all required; the text color tries
     * mainButtonFontColor, then generalFontColor, and any gap defers to the default controller.
     */
    @Override
    public boolean setMainPageButtonColors(Button button, int minHeight)
    {
        boolean result = false;
        ComplexColor gradiantStart = RGColorMap.getInstance().getColor("mainPageButtonGradiantStartColor");
        ComplexColor gradiantEnd = RGColorMap.getInstance().getColor("mainPageButtonGradiantEndColor");
        ComplexColor frameColor = RGColorMap.getInstance().getColor("mainPageButtonFrameColor");
        if ((gradiantStart == null) || (gradiantEnd == null) || (frameColor == null))
        {
            return new DefaultDesignController(context).setMainPageButtonColors(button, minHeight);
        }
        ComplexColor textColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (textColor == null)
        {
            textColor = RGColorMap.getInstance().getColor("generalFontColor");
            if (textColor == null)
            {
                return new DefaultDesignController(context).setMainPageButtonColors(button, minHeight);
            }
        }
        
        int gs = gradiantStart.getHexColor();
        int ge = gradiantEnd.getHexColor();
        int fc = frameColor.getHexColor();
        
        // The text color is set only after every lookup has passed, so a fallback leaves the
        // button's text untouched here.
        button.setTextColor(textColor.getHexColor());
        
        // The end color is passed before the start color: with start A and end B, the normal
        // drawable gets (B, A) and the selected one gets (B, B).
        GradientDrawable gdNormal = createDrawableForManePageButton(button, ge, gs, fc, minHeight);
        
        GradientDrawable gdSelected = createDrawableForManePageButton(button, ge, ge, fc, minHeight);
        
        List<SelectorDrawableElement> elements = new ArrayList<>();
        // The selected drawable is entered first, under its state code, and the normal drawable
        // under the other.
        elements.add(new SelectorDrawableElement(2, gdSelected));
        elements.add(new SelectorDrawableElement(1, gdNormal));
        
        result = setBackground(SelectorGenerator.createDrawableSelector(elements), button);
        
        return result;
    }
    
    
    /**
     * Combines tabViewColor with a fixed resource color picked from the alarm status code; a
     * missing tabViewColor defers to the default controller.
     */
    @Override
    public boolean setMainPageSystemStatusBackground(View view, RGSystem.SystemStatusCode statusCode)
    {
        ComplexColor color = RGColorMap.getInstance().getColor("tabViewColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setMainPageSystemStatusBackground(view, statusCode);
        }
        
        int colorHex = color.getHexColor();
        int backgroundColorCode = getSystemStatusBackgroundColor(statusCode);
        
        // The status maps to a color resource id, which is resolved to a color int here before the
        // inherited helper builds the background.
        return setBackground(createMainPageSystemStatusBackground(context.getResources().getColor(backgroundColorCode), colorHex), view);
    }
    
    
    /**
     * Defaults to the disarm green resource, so NOT_READY, UNKNOWN and any constant not listed all
     * get green; a null status code throws NullPointerException at the switch.
     */
    private int getSystemStatusBackgroundColor(RGSystem.SystemStatusCode statusCode)
    {
        int backgroundColorCode = R.color.el_disarm_green;
        switch (statusCode)
        {
            case DISARMED:
                backgroundColorCode = R.color.el_disarm_green;
                break;
            case ARMED:
                backgroundColorCode = R.color.el_full_arm_red;
                break;
            case PARTIAL_ARMED:
                backgroundColorCode = R.color.el_partial_arm_yellow;
                break;
            case PERIMETER_ARM:
                backgroundColorCode = R.color.el_perimeter_arm_blue;
                break;
            case NOT_READY:
            case UNKNOWN:
                backgroundColorCode = R.color.el_disarm_green;
                break;
        }
        return backgroundColorCode;
    }
    
    
    /**
     * The actionbar_tab_background resource must be a StateListDrawable or the cast throws; the
     * color filter on it tints every state at once.
     */
    @Override
    public void setTabBackground(View view)
    {
        StateListDrawable tabBackground = (StateListDrawable)context.getResources().getDrawable(R.drawable.actionbar_tab_background);
        ComplexColor color = RGColorMap.getInstance().getColor("selectedTabColor");
        if (color == null)
        {
            // With no selectedTabColor, the default controller tints the tab drawable and its
            // returned drawable becomes the background.
            setBackground(new DefaultDesignController(context).setSelectedTabColor(tabBackground), view);
        }
        else
        {
            tabBackground.setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_IN);
            setBackground(tabBackground, view);
        }
    }
    
    
    /**
     * The scanner text shares navigationBarTitleFontColor with the action bar title.
     */
    @Override
    public int getScannerTextColor()
    {
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
        if (color == null)
        {
            return new DefaultDesignController(context).getScannerTextColor();
        }
        return color.getHexColor();
    }
    
    
    /**
     * Needs mainButtonHighlightedColor and mainButtonColor; each layer drawable is built from the
     * button's own context rather than the controller's.
     */
    @Override
    public boolean setFlashButtonBackground(ToggleButton button)
    {
        ComplexColor pressedColor = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        if (pressedColor == null)
        {
            return new DefaultDesignController(context).setFlashButtonBackground(button);
        }
        ComplexColor normalColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (normalColor == null)
        {
            return new DefaultDesignController(context).setFlashButtonBackground(button);
        }
        
        int normal = normalColor.getHexColor();
        int pressed = pressedColor.getHexColor();
        
        // The normal and pressed states use the same a1 image with different colors, while the
        // checked state uses a2_p with the normal color.
        LayerDrawable ldNormal = createFlashLayerDrawable(button.getContext(), R.drawable.a1, normal);
        LayerDrawable ldChecked = createFlashLayerDrawable(button.getContext(), R.drawable.a2_p, normal);
        LayerDrawable ldPressed = createFlashLayerDrawable(button.getContext(), R.drawable.a1, pressed);
        
        List<SelectorDrawableElement> elements = new ArrayList<>();
        elements.add(new SelectorDrawableElement(15, ldNormal));
        elements.add(new SelectorDrawableElement(16, ldChecked));
        elements.add(new SelectorDrawableElement(4, ldPressed));
        
        return setBackground(SelectorGenerator.createDrawableSelector(elements), button);
    }
    
    
    /**
     * Uses squareButtonHeighlightedColor for the highlighted states and squareButtonColor for the
     * rest, by way of getSimpleSelectorElements.
     */
    @Override
    public boolean setSquareButtonBackground(SquareButton button)
    {
        List<SelectorColorElement> elements = getSimpleSelectorElements("squareButtonHeighlightedColor",
                "squareButtonColor");
        if (elements == null)
        {
            return new DefaultDesignController(context).setSquareButtonBackground(button);
        }
        
        return setSelectorBackground(button, elements);
    }
    
    
    /**
     * All three keys are required; once they exist, the method always returns true, because the
     * background is set directly on the button.
     */
    @Override
    public boolean setCircularImageButtonBackground(CircularImageButton button)
    {
        boolean result = false;
        ComplexColor switchColor = RGColorMap.getInstance().getColor("switchColor");
        ComplexColor squareButtonColor = RGColorMap.getInstance().getColor("squareButtonColor");
        ComplexColor squareButtonHeighlightedColor = RGColorMap.getInstance().getColor("squareButtonHeighlightedColor");
        
        if ((switchColor == null) || (squareButtonColor == null) || (squareButtonHeighlightedColor == null))
        {
            return new DefaultDesignController(context).setCircularImageButtonBackground(button);
        }
        
        int normal = switchColor.getHexColor();
        int normalBackground = squareButtonColor.getHexColor();
        int highlighted = squareButtonHeighlightedColor.getHexColor();
        
        // Each state is a flat oval: two stops of one color with the shape set to OVAL.
        GradientDrawable gdNormal = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {normal, normal});
        gdNormal.setShape(GradientDrawable.OVAL);
        
        GradientDrawable gdNormalBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {normalBackground, normalBackground});
        gdNormalBackground.setShape(GradientDrawable.OVAL);
        
        GradientDrawable gdHighlighted = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {highlighted, highlighted});
        gdHighlighted.setShape(GradientDrawable.OVAL);
        
        List<SelectorDrawableElement> elements = new ArrayList<>();
        // The highlighted oval, squareButtonColor's oval and the switchColor oval are entered
        // under their codes; switchColor appears twice, the second time under the last code.
        elements.add(new SelectorDrawableElement(17, gdHighlighted));
        elements.add(new SelectorDrawableElement(2, gdNormalBackground));
        elements.add(new SelectorDrawableElement(18, gdNormal));
        elements.add(new SelectorDrawableElement(1, gdNormal));
        
        button.setBackground(SelectorGenerator.createDrawableSelector(elements));
        result = true;
        
        return result;
    }
    
    
    /**
     * Has no default fallback: each available color adds its own state, but the background is
     * applied only when all three exist.
     */
    @Override
    public void styleMainButton(Button button)
    {
        ComplexColor colorPressed = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        ComplexColor colorDisable = RGColorMap.getInstance().getColor("mainButtonColor");
        ComplexColor colorNormal = RGColorMap.getInstance().getColor("mainButtonColor");
        
        StateListDrawable selectorProgress = new StateListDrawable();
        if (colorPressed != null)
        {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorPressed.getHexColor(), colorPressed.getHexColor()});
            selectorProgress.addState(new int[] {android.R.attr.state_pressed}, gd);
        }
        if (colorDisable != null)
        {
            GradientDrawable gdDisable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorDisable.getHexColor(), colorDisable.getHexColor()});
            selectorProgress.addState(new int[] {-android.R.attr.state_enabled}, gdDisable);
        }
        if (colorNormal != null)
        {
            GradientDrawable gdNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorNormal.getHexColor(), colorNormal.getHexColor()});
            selectorProgress.addState(new int[] {}, gdNormal);
        }
        // If any color is missing, the partly filled selector is dropped and the button keeps its
        // existing background; the text color below is still applied on its own.
        if ((colorPressed != null) && (colorDisable != null) && (colorNormal != null))
        {
            setBackground(selectorProgress, button);
        }
        
        ComplexColor colorFont = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (colorFont != null)
        {
            button.setTextColor(colorFont.getHexColor());
        }
        
        // getCompoundDrawables returns left, top, right and bottom in that order, and the break
        // recolors only the first non-null one; with icons on top and right, only the top icon is
        // tinted.
        Drawable[] drawables = button.getCompoundDrawables();
        for (Drawable drawable : drawables)
        {
            if (drawable != null)
            {
                setMainButtonDrawableColor(drawable);
                break;
            }
        }
    }
    
    
    /**
     * Same steps as styleMainButton, but every state drawable gets the same rounded corner radius.
     */
    @Override
    public void styleRoundedCornerButton(Button button)
    {
        ComplexColor colorPressed = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        ComplexColor colorDisable = RGColorMap.getInstance().getColor("mainButtonColor");
        ComplexColor colorNormal = RGColorMap.getInstance().getColor("mainButtonColor");
        
        StateListDrawable selectorProgress = new StateListDrawable();
        // The corner size is converted from dp to pixels once and shared by all three state
        // drawables.
        int cornerRadius = dpToPx(Dimentions.ROUNDED_BUTTON_CORNERS_DP);
        if (colorPressed != null)
        {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorPressed.getHexColor(), colorPressed.getHexColor()});
            gd.setCornerRadius(cornerRadius);
            selectorProgress.addState(new int[] {android.R.attr.state_pressed}, gd);
        }
        if (colorDisable != null)
        {
            GradientDrawable gdDisable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorDisable.getHexColor(), colorDisable.getHexColor()});
            gdDisable.setCornerRadius(cornerRadius);
            selectorProgress.addState(new int[] {-android.R.attr.state_enabled}, gdDisable);
        }
        if (colorNormal != null)
        {
            GradientDrawable gdNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorNormal.getHexColor(), colorNormal.getHexColor()});
            gdNormal.setCornerRadius(cornerRadius);
            selectorProgress.addState(new int[] {}, gdNormal);
        }
        if ((colorPressed != null) && (colorDisable != null) && (colorNormal != null))
        {
            setBackground(selectorProgress, button);
        }
        
        ComplexColor colorFont = RGColorMap.getInstance().getColor("mainButtonFontColor");
        if (colorFont != null)
        {
            button.setTextColor(colorFont.getHexColor());
        }
        
        Drawable[] drawables = button.getCompoundDrawables();
        for (Drawable drawable : drawables)
        {
            if (drawable != null)
            {
                setMainButtonDrawableColor(drawable);
                break;
            }
        }
    }
    
    
    /**
     * Runs the background, text color and hint setters in that order and ignores their results;
     * unlike the button stylers, every compound drawable is recolored, and setIconColor skips null
     * ones.
     */
    @Override
    public void styleEditText(EditText editText)
    {
        setEditTextBackground(editText);
        setGeneralTextColor(editText);
        setHintTextColor(editText);
        for (Drawable drawable : editText.getCompoundDrawables())
        {
            setIconColor(drawable);
        }
    }
    
    
    /**
     * Paints the gallery's RelativeLayout header with navigationBarColor and returns true, or
     * defers to the default controller when the key is missing.
     */
    @Override
    public boolean setActionBarBackgroundGallery(RelativeLayout view)
    {
        boolean result = false;
        ComplexColor color = RGColorMap.getInstance().getColor("navigationBarColor");
        if (color == null)
        {
            return new DefaultDesignController(context).setActionBarBackgroundGallery(view);
        }
        
        view.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        result = true;
        
        return result;
    }
    
}
