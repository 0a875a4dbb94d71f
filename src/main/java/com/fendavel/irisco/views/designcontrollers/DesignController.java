/*
 * Styles Android views from a color map shared across the app. getInstance creates one concrete
 * subclass, picked from the design flags on RGSystem, and keeps it in a static field until clear()
 * is called. The context passed to that first call is the one later used for resources, dp
 * conversion and image loading. Concrete methods here look up colors in RGColorMap by string key
 * and apply them as color filters, state lists, gradients or plain backgrounds. When a key has no
 * color, they usually clear the filter or leave the view as it is. The many abstract hooks let
 * each subclass decide its own colors and drawables, and several concrete methods route through
 * them.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.ScannerActivity;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.SelectorGenerator;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import java.util.List;

@SuppressLint("NewApi")
public abstract class DesignController {

	/**
	 * Cached instance. It is null before the first getInstance call and again after clear().
	 */
	private static DesignController designController;
	/**
	 * Context captured when the instance is built. Later getInstance arguments do not replace it.
	 */
	protected Context context;
	private static final String TAG = "DesignController";

	public DesignController(Context context) {
		super();
		this.context = context;
	}

	/**
	 * By default the navigation bar gets the same background as the menu, through the subclass's
	 * setMenuBackground.
	 */
	public boolean setNavigationBarBackground(View v) {
		return setMenuBackground(v);
	}

	public abstract boolean setAlertViewBackground(View v);

	public abstract boolean setActionBarBackgroundDrawable(ActionBar actionBar);

	public abstract boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar);

	public abstract boolean setActionBarBackgroundGallery(RelativeLayout header);

	public abstract boolean setActionBarIcon(ActionBar actionBar);

	public abstract boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar);

	public abstract boolean setActionBarMenuIconColor(MenuItem item, int padding);

	public abstract boolean setActionBarHamburgerIconColor(int padding);

	public abstract boolean setCustomHeaderBackgroundDrawable(View v);

	public abstract boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity);

	public abstract boolean setScreenBackground(View v);

	public abstract boolean setScreenSolidBackground(View v);

	public abstract boolean setImageLogo(ImageView imageView);

	public abstract boolean setNavigationBarItemBackground(View v);

	public abstract boolean setNavigationBarImageColor(ImageView imageView);

	public abstract boolean setWellcomBackground(View v);

	public abstract boolean setCircularImageButtonBackground(CircularImageButton btn);

	public abstract boolean setMainButtonBackground(MainButton btn);

	public abstract boolean setMainButtonTextColor(MainButton btn);

	public abstract boolean setSecondaryButtonTextColor(
			SecondaryButton secondaryButton);

	/**
	 * Returns a color int. setGeneralTextColor applies it as-is.
	 */
	public abstract int getGeneralTextColor();

	public abstract int getGrayedOutTextColor();

	/**
	 * The view must be non-null. Always returns true.
	 */
	public boolean setGeneralTextColor(TextView view) {
		view.setTextColor(getGeneralTextColor());
		return true;
	}

	public abstract boolean setLockTextColor(TextView view);

	public abstract boolean setAlarmRedColor(TextView view);

	public abstract boolean setTableSectionHeaderBackgroundColor(View v);

	public abstract boolean setTableSeparatorColor(View v);

	public abstract void setGlobalGroupsButtonIconColor(Drawable drawable);

	public abstract boolean setGlobalGroupsToolBarBackground(View v);

	public abstract boolean setMenuBackground(View v);

	public abstract boolean setSquareButtonBackground(SquareButton btn);

	public abstract boolean setSwitchButtonColors(SwitchButton btn);

	/**
	 * The base version styles nothing and reports false. Only subclasses that override it change a
	 * plain Switch.
	 */
	public boolean setSwitchButtonColors(Switch btn) {
		return false;
	}

	public abstract boolean setEditTextBackground(EditText et);

	public abstract boolean setHintTextColor(EditText et);

	public abstract boolean setProgressBarColor(ProgressBar bar);

	public abstract boolean setProgressBarIcon(ProgressBar spinnerKeyPad);

	public void styleMainButton(Button button) {
		// not implemented
	}

	/**
	 * Builds a three-state rounded background: pressed uses mainButtonHighlightedColor,
	 * not-enabled and the catch-all state both use mainButtonColor. The background is replaced
	 * only when all three lookups succeed. The font color and the first compound drawable are
	 * styled separately.
	 */
	public void styleMainButtonRounded(Button button) {
		ComplexColor highLightedColor = RGColorMap.getInstance().getColor(
				"mainButtonHighlightedColor");
		ComplexColor normalColor = RGColorMap.getInstance().getColor(
				"mainButtonColor");
		ComplexColor disabledColor = RGColorMap.getInstance().getColor(
				"mainButtonColor");

		// A StateListDrawable picks the first entry whose state spec matches, so the order of
		// addState calls below decides which drawable wins.
		StateListDrawable statelist = new StateListDrawable();
		// The corner radius is in pixels. For example, at density 2.0, 40 dp becomes 80 px.
		int round = dpToPx(Dimentions.MAIN_BUTTON_CORNERS_DP);

		if (highLightedColor != null) {
			// Giving both gradient stops the same color makes a solid fill that can still carry
			// rounded corners.
			GradientDrawable highlighted = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					highLightedColor.getHexColor(),
					highLightedColor.getHexColor() });
			highlighted.setCornerRadius(round);
			statelist
					.addState(
							new int[] { android.R.attr.state_pressed },
							highlighted);
		}

		if (normalColor != null) {
			GradientDrawable normal = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, 
					new int[] {
					normalColor.getHexColor(),
							normalColor.getHexColor()});
			normal.setCornerRadius(round);
			// A negative attribute matches when that state is absent, so this entry applies while
			// the button is disabled.
			statelist
					.addState(
							new int[] { -android.R.attr.state_enabled },
							normal);
		}

		if (disabledColor != null) {
			GradientDrawable disabled = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					disabledColor.getHexColor(),
					disabledColor.getHexColor() });
			disabled.setCornerRadius(round);
			// An empty state spec matches every state, so it has to be added last or it would hide
			// the pressed and disabled entries.
			statelist.addState(new int[] {}, disabled);
		}

		// If any color is missing, the list built above is dropped and the button keeps its
		// current background.
		if (highLightedColor != null && normalColor != null
				&& disabledColor != null) {
			setBackground(statelist, button);
		}

		ComplexColor fontColor = RGColorMap.getInstance().getColor(
				"mainButtonFontColor");
		if (fontColor != null) {
			button.setTextColor(fontColor.getHexColor());
		}

		// The array holds left, top, right and bottom drawables. The break means only the first
		// non-null one is recolored.
		Drawable[] drawables = button.getCompoundDrawables();

		for (Drawable drawable : drawables) {
			if (drawable != null) {
				setMainButtonDrawableColor(drawable);
				break;
			}
		}
	}

	public abstract void setMainButtonDrawableColor(Drawable drawable);

	public void styleRoundedCornerButton(Button button) {
		// not implemented
	}

	public void styleEditText(EditText editText) {
		// not implemented
	}

	public void styleTextView(TextView textView) {
		// not implemented
	}

	/**
	 * Uses the progress drawable, or the indeterminate one if there is none. A LayerDrawable has
	 * only layer 1 tinted, and only when it has at least two layers. Any other drawable is tinted
	 * whole. Without iconColor the same target has its filter cleared, which undoes an earlier
	 * tint.
	 */
	public void styleProgressBar(ProgressBar progressBar) {
		ComplexColor color = RGColorMap.getInstance().getColor("iconColor");

		if (color != null) {
			Drawable spinner = progressBar.getProgressDrawable();
			if (spinner == null)
				spinner = progressBar.getIndeterminateDrawable();

			if (spinner instanceof LayerDrawable) {
				LayerDrawable ldprogress = (LayerDrawable) spinner;
				if (ldprogress.getNumberOfLayers() > 1) {
					ldprogress.getDrawable(1).setColorFilter(
							color.getHexColor(), PorterDuff.Mode.SRC_IN);
					// The tinted drawable is set back as the progress drawable, even when it came
					// from getIndeterminateDrawable.
					progressBar.setProgressDrawable(ldprogress);
				}
			} else if (spinner != null) {
				spinner.setColorFilter(color.getHexColor(),
						PorterDuff.Mode.SRC_IN);
				progressBar.setProgressDrawable(spinner);
			}
		} else {
			Drawable spinner = progressBar.getProgressDrawable();
			if (spinner == null)
				spinner = progressBar.getIndeterminateDrawable();

			if (spinner instanceof LayerDrawable) {
				LayerDrawable ldprogress = (LayerDrawable) spinner;
				if (ldprogress.getNumberOfLayers() > 1) {
					ldprogress.getDrawable(1).clearColorFilter();
				}
			} else if (spinner != null) {
				spinner.clearColorFilter();
			}
		}
	}

	/**
	 * Same logic as the no-argument version, but the color-map key comes from the caller. An
	 * unknown key clears the filter.
	 */
	public void styleProgressBar(ProgressBar progressBar, String color) {
		ComplexColor colorObj = RGColorMap.getInstance().getColor(color);

		if (colorObj != null) {
			Drawable spinner = progressBar.getProgressDrawable();
			if (spinner == null)
				spinner = progressBar.getIndeterminateDrawable();

			if (spinner instanceof LayerDrawable) {
				LayerDrawable ldprogress = (LayerDrawable) spinner;
				if (ldprogress.getNumberOfLayers() > 1) {
					ldprogress.getDrawable(1).setColorFilter(
							colorObj.getHexColor(), PorterDuff.Mode.SRC_IN);
					progressBar.setProgressDrawable(ldprogress);
				}
			} else if (spinner != null) {
				spinner.setColorFilter(colorObj.getHexColor(),
						PorterDuff.Mode.SRC_IN);
				progressBar.setProgressDrawable(spinner);
			}
		} else {
			Drawable spinner = progressBar.getProgressDrawable();
			if (spinner == null)
				spinner = progressBar.getIndeterminateDrawable();

			if (spinner instanceof LayerDrawable) {
				LayerDrawable ldprogress = (LayerDrawable) spinner;
				if (ldprogress.getNumberOfLayers() > 1) {
					ldprogress.getDrawable(1).clearColorFilter();
				}
			} else if (spinner != null) {
				spinner.clearColorFilter();
			}
		}
	}

	/**
	 * Tints the image view's background, not its image. MULTIPLY darkens the existing pixels by
	 * the color instead of replacing them as SRC_IN does.
	 */
	public void styleProgressBar(ImageView imageView) {
		ComplexColor color = RGColorMap.getInstance().getColor(
				"activityIndicatorColor");

		if (color != null) {
			Drawable background = imageView.getBackground();
			if (background != null) {
				background.setColorFilter(color.getHexColor(),
						PorterDuff.Mode.MULTIPLY);
			}
		} else {
			Drawable background = imageView.getBackground();
			if (background != null) {
				background.clearColorFilter();
			}
		}
	}

	public abstract boolean setImageColor(ImageView imageView);

	public abstract Drawable setIconColor(Drawable iconDrawable);

	public abstract boolean setDialogTitleBackground(View v);

	/**
	 * Values are in dp. Callers convert them with dpToPx before use.
	 */
	public static class Dimentions {

		public static final int ROUNDED_BUTTON_CORNERS_DP = 5;
		public static final int MAIN_BUTTON_CORNERS_DP = 40;
		public static final int LIST_VIEW_DIVIDER_HEIGHT_DP = 1;

	}

	/**
	 * Tints the check box button for the enabled state from checkImageBackgroundColor. Passing a
	 * null tint list removes any earlier tint.
	 */
	public void styleCheckBox(CheckBox checkbox) {
		ComplexColor checkBoxOn = RGColorMap.getInstance().getColor("checkImageBackgroundColor");
		if (checkBoxOn != null) {

			int states[][] = {
					new int[] { android.R.attr.state_enabled }};
			int colors[] = new int[] {
					checkBoxOn.getHexColor() };
			ColorStateList colorStateList = new ColorStateList(states, colors);
			checkbox.setButtonTintList(colorStateList);
		} else {
			checkbox.setButtonTintList(null);
		}
	}

	/**
	 * Precondition: the background must be a StateListDrawable whose current drawable is a
	 * LayerDrawable, otherwise the casts fail. Only the layer with id xmlSwitchOnThumb in the
	 * drawable current at call time is tinted or cleared.
	 */
	public void styleCheckButton(CompoundButton checkButton) {
		ComplexColor onColor = RGColorMap.getInstance().getColor(
				"toggleThumbColorOnState");
		StateListDrawable drawable = (StateListDrawable) checkButton
				.getBackground();
		LayerDrawable layerDrawable = (LayerDrawable) drawable.getCurrent();
		Drawable switchThumb = layerDrawable
				.findDrawableByLayerId(R.id.xmlSwitchOnThumb);

		if (onColor != null && switchThumb != null) {
			switchThumb.setColorFilter(onColor.getHexColor(),
					PorterDuff.Mode.SRC_IN);
		} else if (switchThumb != null) {
			switchThumb.clearColorFilter();
		}
	}

	public abstract boolean setAddNotificationTextColor(TextView textView);

	/**
	 * Loads the tab background resource, lets the subclass recolor it through setSelectedTabColor,
	 * then sets the result as the tab's background.
	 */
	public void setTabBackground(View tabView) {
		setBackground(
				setSelectedTabColor(context.getResources().getDrawable(
						R.drawable.actionbar_tab_background)), tabView);

	}

	public abstract Drawable setSelectedTabColor(Drawable actionbarDrawable);

	public abstract boolean setTabViewBackgroundColor(View v);

	public abstract int getGlobalGroupsColor();

	/**
	 * Precondition: the button must have a right-hand compound drawable. That drawable and the
	 * text both get the subclass's global-groups color.
	 */
	public boolean setGlobalGroupsButtonColor(Button button) {
		Drawable[] drawables = button.getCompoundDrawables();
		int color = getGlobalGroupsColor();
		// index 2 is the right-hand compound drawable
		drawables[2].setColorFilter(color, PorterDuff.Mode.SRC_IN);
		button.setTextColor(color);
		return true;
	}

	/**
	 * Each non-null drawable is passed to setIconColor and the result is stored in the local
	 * array. The button is not given the array back, so the visible change depends on setIconColor
	 * acting on the drawable it receives.
	 */
	public boolean setButtonImageColor(Button button) {
		Drawable[] drawables = button.getCompoundDrawables();
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i] != null) {
				drawables[i] = setIconColor(drawables[i]);
			}
		}
		return true;
	}

	/**
	 * Creates a new ColorDrawable on each call, so the value returned here is never null.
	 */
	public Drawable getListSeparator() {
		Log.d(TAG, "getListSeparator()");
		Drawable separator = new ColorDrawable(getListSeparatorColor());
		return separator;
	}

	public boolean setListDivider(ListView listView) {
		Drawable drawable = getListSeparator();
		if (drawable == null) {
			return false;
		}

		// ListView.setDivider resets the divider height to the drawable's intrinsic height, so the
		// height has to be set after it.
		listView.setDivider(drawable);

		// it's expecting Dimentions.LIST_VIEW_DIVIDER_HEIGHT_DP pixels in DP
		listView.setDividerHeight(dpToPx(DesignController.Dimentions.LIST_VIEW_DIVIDER_HEIGHT_DP));
		return true;
	}

	public abstract int getListSeparatorColor();

	/**
	 * Spinner styling is the background only, as chosen by the subclass.
	 */
	public boolean setSpinnerStyle(Spinner spinner) {
		return setSpinnerBackground(spinner);
	}

	public abstract boolean setSpinnerBackground(Spinner spinner);

	/**
	 * The ids text_title, text1 and button_flash must exist in the activity. The two frame views
	 * are passed on unchecked, and the subclass decides what to do with a null. Returns true
	 * whatever the subclass calls report.
	 */
	public boolean setScannerActivityColors(ScannerActivity activity) {
		final View actionBar = activity.findViewById(R.id.action_bar);
		final View controls = activity.findViewById(R.id.layout_controls);

		setScannerFrameColor(actionBar);
		setScannerFrameColor(controls);

		TextView textTitle = ((TextView) activity.findViewById(R.id.text_title));
		TextView text1 = ((TextView) activity.findViewById(R.id.text1));
		int textColor = getScannerTextColor();
		textTitle.setTextColor(textColor);
		text1.setTextColor(textColor);
		setFlashButtonBackground(((ToggleButton) activity
				.findViewById(R.id.button_flash)));
		return true;
	}

	public abstract boolean setFlashButtonBackground(ToggleButton button);

	public abstract boolean setScannerFrameColor(View v);

	public abstract int getScannerTextColor();

	public abstract boolean setScannerInnerFrameColor(
			BarCodeScannerFragment fragment);

	public abstract boolean setMainPageButtonColors(Button button);

	public abstract boolean setMainPageButtonColors(Button button, int color);

	public abstract boolean setMainPageSystemStatusBackground(View v,
			RGSystem.SystemStatusCode statusCode);

	/**
	 * Flags are checked in order: V5 unified, unified, colored, the named design, then default.
	 * For example, a system with both unified flags set gets the V5 controller. If there is no
	 * RGSystem, the default controller is used. Once an instance exists, the context argument is
	 * ignored.
	 */
	public static DesignController getInstance(Context context) {
		if (designController == null) {
			RGSystem rg = RGSystem.getInstance();
			if (rg != null) {
				if (rg.isUnifiedDesignV5()) {
					designController = new UnifiedDesignControllerV5(context);
				}
				else if (rg.isUnifiedDesign()) {
					designController = new UnifiedDesignController(context);
				} else if (rg.isColoredDesign()) {
					designController = new ColoredDesignController(context);
				} else if (rg.isFalckDesign()) {
					designController = new FalckDesignController(context);
				} else {
					designController = new DefaultDesignController(context);
				}
			} else {
				designController = new DefaultDesignController(context);
			}

		}
		return designController;
	}

	/**
	 * Makes the next getInstance call choose and build a controller again, for example after the
	 * design flags change.
	 */
	public static void clear() {
		designController = null;
	}

	/**
	 * Returns false only for a null view. A null drawable is passed through and removes the
	 * background. Below API 16, the older setBackgroundDrawable is used.
	 */
	public static boolean setBackground(Drawable d, View view) {
		if (view == null) {
			return false;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(d);
		} else {
			view.setBackground(d);
		}
		return true;
	}

	/**
	 * Returns null when the key has no color in the map. Otherwise returns the color's own
	 * drawable form.
	 */
	public static Drawable getDrawableFromComplexColor(String colorKey) {
		ComplexColor complexColor = RGColorMap.getInstance().getColor(colorKey);
		if (complexColor == null) {
			return null;
		}
		return complexColor.getDrawableColor();
	}

	/**
	 * Returns false for a null view and leaves nothing changed.
	 */
	protected static boolean setBackgroundColor(int color, View view) {
		if (view == null) {
			return false;
		}
		view.setBackgroundColor(color);
		return true;
	}

	/**
	 * The image from storage is used first. Only when it is null does the manufacturer check run.
	 * That check returns the bundled logo only for the risco_small_logo name on SDK above 19, so
	 * any other missing image stays null and the call returns false.
	 */
	protected boolean setActionBarIcon(String customer_logo, float scale,
			ActionBar actionBar) {
		StoredImageFetcher imageFetcher = new StoredImageFetcher(context);
		Drawable image = imageFetcher.getImage(customer_logo, scale);
		if (image == null) {
			// workaround for the small logo on Huawei devices
			image = huaweiWorkAroundSmallLogo(customer_logo, image);
		}
		return setActionBarIcon(image, actionBar);
	}

	/**
	 * This overload has no fallback, so a missing stored image makes it return false.
	 */
	protected boolean setActionBarIcon(String customer_logo, float scale,
			androidx.appcompat.app.ActionBar actionBar) {
		StoredImageFetcher imageFetcher = new StoredImageFetcher(context);
		Drawable image = imageFetcher.getImage(customer_logo, scale);
		return setActionBarIcon(image, actionBar);
	}

	/**
	 * Returns the incoming image unchanged unless the manufacturer matches case-insensitively, the
	 * name matches, and the SDK is above 19.
	 */
	public Drawable huaweiWorkAroundSmallLogo(String customer_logo,
			Drawable image) {
		String manufacturer = Build.MANUFACTURER;
		int sdkVersion = Build.VERSION.SDK_INT;
		if (manufacturer != null && "HUAWEI".equalsIgnoreCase(manufacturer)) {
			if (customer_logo.equalsIgnoreCase("risco_small_logo")
					&& sdkVersion > 19) {
				image = ResourcesCompat.getDrawable(context.getResources(),
						R.drawable.risco_small_logo, context.getTheme());
			}
		}
		return image;
	}

	/**
	 * Without a custom view, the drawable becomes the action bar icon. With one, the custom view
	 * must contain logo_icon: the image goes there and the bar icon is set to a fixed logo
	 * resource.
	 */
	protected static boolean setActionBarIcon(Drawable drawable,
			ActionBar actionBar) {

		if (drawable == null) {
			return false;
		}
		View customView = actionBar.getCustomView();
		if (null == customView) {
			actionBar.setIcon(drawable);
		} else {
			ImageView imageView = (ImageView) customView
					.findViewById(R.id.logo_icon);

			imageView.setImageDrawable(drawable);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(R.drawable.risco_action_logo);
		}

		return true;
	}

	/**
	 * Unlike the framework ActionBar overload, any custom view is ignored and the drawable always
	 * becomes the icon.
	 */
	@SuppressLint("WrongConstant")
    protected static boolean setActionBarIcon(Drawable drawable,
			                                  androidx.appcompat.app.ActionBar actionBar) {

		if (drawable == null) {
			return false;
		}
		actionBar.setIcon(drawable);

		return true;
	}

	/**
	 * The color argument is a color resource id, resolved through getColor, not an ARGB value. The
	 * bar always gets the color first. A custom view, if present, gets it as well.
	 */
	protected boolean setActionBarBackgroundColorDrawable(int color,
			ActionBar actionBar) {
		int actionbarColor = context.getResources().getColor(color);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		View customView = actionBar.getCustomView();
		if (customView == null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		} else {
			customView.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		}
		return true;
	}

	/**
	 * Same resource-id contract and steps as the framework ActionBar overload.
	 */
	protected boolean setActionBarBackgroundColorDrawable(int color,
			androidx.appcompat.app.ActionBar actionBar) {
		int actionbarColor = context.getResources().getColor(color);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		View customView = actionBar.getCustomView();
		if (customView == null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		} else {
			customView.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		}
		return true;
	}

	/**
	 * The color argument is a color resource id. Always returns true.
	 */
	protected boolean setCustomHeaderBackgroundColorDrawable(int color,
			View customHeader) {
		int actionbarColor = context.getResources().getColor(color);
		customHeader.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		return true;
	}

	/**
	 * The color argument is a color resource id. Always returns true.
	 */
	protected boolean setActionBarBackgroundColorGallery(int color,
			RelativeLayout header) {
		int actionbarColor = context.getResources().getColor(color);
		header.setBackgroundDrawable(new ColorDrawable(actionbarColor));
		return true;
	}

	/**
	 * The color argument is an ARGB value. With a custom view, its R.id.title must exist; it is
	 * colored, but the method still returns false. Otherwise the platform's action_bar_title id is
	 * looked up at run time (0 if absent). The method returns true only when that view is found,
	 * colored and given a transparent background.
	 */
	protected static boolean setActionBarTitleTextColor(int color,
			ActionBar actionBar, FragmentActivity activity) {
		boolean descriptor = false;

		int id = Resources.getSystem().getIdentifier("action_bar_title", "id",
				"android");

		View customView = actionBar.getCustomView();
		if (customView != null) {
			TextView textView = (TextView) customView.findViewById(R.id.title);
			textView.setTextColor(color);

		} else {
			if (id > 0) {
				TextView textView = (TextView) activity.findViewById(id);
				if (textView != null) {
					textView.setTextColor(color);
					textView.setBackgroundColor(Color.TRANSPARENT);
					descriptor = true;
				}
			}
		}

		return descriptor;
	}

	/**
	 * The hamburger argument is a drawable resource id. The tinted drawable is not returned; the
	 * result only reports whether it loaded.
	 */
	protected boolean setActionBarHamburgerIconColor(int color, int hamburger) {
		Drawable hamburgerDrawable = changeDrawableColor(hamburger, color);
		return hamburgerDrawable != null;
	}

	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colors with the given color.
	 */
	protected Drawable changeDrawableColor(int drawId, int color) {
		Drawable drawable = context.getResources().getDrawable(drawId);
		if (drawable != null) {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return drawable;
	}

	protected Drawable changeDrawableColor(Drawable d, int color) {
		if (d != null) {
			d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return d;
	}

	/**
	 * Loads the image stored under the title. Returns false if either the image or the view is
	 * missing.
	 */
	protected boolean setImageToView(String title, ImageView logoImageView) {
		Drawable logo = new StoredImageFetcher(context).getImage(title);
		if (logo == null) {
			return false;
		}
		if (logoImageView == null) {
			return false;
		}
		logoImageView.setImageDrawable(logo);
		return true;
	}

	/**
	 * Returns false for a null drawable or view, without changing anything.
	 */
	protected static boolean setDrawableToView(Drawable drawable,
			ImageView iconImage) {
		if (drawable == null) {
			return false;
		}
		if (iconImage == null) {
			return false;
		}
		iconImage.setImageDrawable(drawable);
		return true;
	}

	/**
	 * SelectorGenerator builds the state list from the colors. Unlike setBackground, the view is
	 * not null-checked, and the result is always true.
	 */
	protected static boolean setSelectorBackground(View view,
			List<SelectorColorElement> colors) {
		final StateListDrawable sld = SelectorGenerator
				.createSelector(colors);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(sld);
		} else {
			view.setBackgroundDrawable(sld);
		}
		return true;
	}

	/**
	 * Same as the two-argument version, but the radius is also passed on to SelectorGenerator.
	 */
	protected static boolean setSelectorBackground(View view,
			List<SelectorColorElement> colors, int round) {
		final StateListDrawable sld = SelectorGenerator.createSelector(
				colors, round);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(sld);
		} else {
			view.setBackgroundDrawable(sld);
		}
		return true;
	}

	/**
	 * The color becomes the view background. The thumb drawable is replaced only on API 16 and
	 * above; below that the thumb is left as it is. Always returns true.
	 */
	protected static boolean setSwitchBackground(SwitchButton switchButton,
			Drawable drawable, int color) {
		setBackgroundColor(color, switchButton);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			switchButton.setThumbDrawable(drawable);
		}
		return true;
	}

	/**
	 * Same steps as the SwitchButton overload, for a platform Switch.
	 */
	protected static boolean setSwitchBackground(Switch switchButton, Drawable drawable, int color) {
		setBackgroundColor(color, switchButton);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			switchButton.setThumbDrawable(drawable);
		}
		return true;
	}



	/**
	 * Uses the logical display density, where 1.0 is the 160 dpi baseline. For example, density 2.0
	 * gives 40 dp * 2 = 80 px. The result is rounded to the nearest pixel.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}

	public GradientDrawable createDrawableForManePageButton(Button button, int onColor, int pressColor, int strokeColor, int strokeWidth
				) {


		// With BOTTOM_TOP, onColor is at the bottom edge and pressColor at the top.
		GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{onColor,pressColor} );
		normalDrawable.setStroke(dpToPx(3),  strokeColor );
		normalDrawable.setGradientCenter(0, (float) 2.7);
		// Integer division; for example, strokeWidth 50 at density 1.0 gives 50 px and a radius of
		// 25. The stroke width itself is fixed at 3 dp, whatever this argument is.
		normalDrawable.setCornerRadius(dpToPx(strokeWidth) / 2);
		return normalDrawable;
	}

	/**
	 * Draws a solid rectangle with a 6 dp stroke inside a one-layer LayerDrawable. Negative insets
	 * push the left, top and right edges 7 dp past the bounds. At density 2.0 that is a 12 px
	 * stroke and a -14 px inset, so only the bottom stroke lies inside the bounds.
	 */
	public Drawable createMainPageSystemStatusBackground(int strokeColor,	int solidColor) {
		GradientDrawable armStateDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{solidColor,solidColor});
		armStateDrawable.setStroke(dpToPx(6), strokeColor);
		armStateDrawable.setShape(GradientDrawable.RECTANGLE);
		Drawable[] layers = new Drawable[1];
		layers[0] = armStateDrawable;
		LayerDrawable mainArmStatusDrawable = new LayerDrawable(layers);
		int inset = -dpToPx(7);
		mainArmStatusDrawable.setLayerInset(0, inset, inset, inset, 0);
		return mainArmStatusDrawable;
	}

	/**
	 * On devices matched by isFaultyDevice, the drawable is loaded without a theme through the
	 * older API. All other devices use ResourcesCompat with the context's theme.
	 */
	public static Drawable ResourcesCompatSupport(Context context, int id) {
		if (isFaultyDevice()) {
			return context.getResources().getDrawable(id);
		} else {
			return ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme());
		}
	}

	/**
	 * True only for the same manufacturer match at SDK 19 or lower, which is the exact complement
	 * of the SDK check in huaweiWorkAroundSmallLogo.
	 */
	private static boolean isFaultyDevice() {
		String manufacturer = Build.MANUFACTURER;
		int sdkVersion = Build.VERSION.SDK_INT;
		return manufacturer != null
				&& "HUAWEI".equalsIgnoreCase(manufacturer)
				&& sdkVersion <= 19;
	}

	/**
	 * Layers draw in array order, so the bitmap sits on top of the colored oval. In the default
	 * nested padding mode, the oval's 10 dp padding insets the bitmap, for example 20 px per side
	 * at density 2.0. Resources come from the context argument, while dpToPx uses the stored
	 * context.
	 */
	public LayerDrawable createFlashLayerDrawable(Context context, int id, int color) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bm);
		ShapeDrawable shape = new ShapeDrawable(new OvalShape());
		shape.getPaint().setColor(color);
		int pad = dpToPx(10);
		shape.setPadding(pad, pad, pad, pad);
		Drawable[] drawables = new Drawable[] { shape, bitmapDrawable };
		return new LayerDrawable(drawables);
	}

	/**
	 * Returns the mapped ARGB value, or defaultColor when the key has no entry.
	 */
	public static int getColor(String key, int defaultColor) {
		ComplexColor complexColor = RGColorMap.getInstance().getColor(key);
		if (complexColor != null) {
			return complexColor.getHexColor();
		}
		return defaultColor;
	}

	/**
	 * A key with no color leaves the view's background untouched.
	 */
	public static void setColor(View view, String key) {
		if (view == null) {
			return;
		}
		ComplexColor complexColor = RGColorMap.getInstance().getColor(key);
		if (complexColor != null) {
			view.setBackgroundColor(complexColor.getHexColor());
		}
	}

	/**
	 * Tint priority: the mapped color, then noMapColor, then clearing the filter. The value -1
	 * means "no fallback". Because -1 is also opaque white, white cannot be given as the fallback.
	 */
	public static void setColor(Drawable drawable, String key, int noMapColor) {
		if (drawable == null) {
			return;
		}
		ComplexColor complexColor = RGColorMap.getInstance().getColor(key);
		if (key != null && complexColor != null) {
			drawable.setColorFilter(complexColor.getHexColor(), PorterDuff.Mode.SRC_IN);
		} else if (noMapColor != -1) {
			drawable.setColorFilter(noMapColor, PorterDuff.Mode.SRC_IN);
		} else {
			drawable.clearColorFilter();
		}
	}

	/**
	 * A null drawable is ignored. Otherwise the color replaces the drawable's colors while keeping
	 * its alpha.
	 */
	public static void setColor(Drawable drawable, int color) {
		if (drawable == null) {
			return;
		}
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Tinted copies of the view's current background are mapped by state: pressed uses
	 * keyColorPressed, not-enabled uses keyColorDisabled, and every other state uses
	 * keyColorEnabled. The method does nothing if the view, its background, or that background's
	 * constant state is null.
	 */
	public static void setStateListDrawable(View view, String keyColorPressed,
											String keyColorDisabled, String keyColorEnabled) {
		ComplexColor highLightedColor = RGColorMap.getInstance().getColor(
				keyColorPressed);
		ComplexColor normalColor = RGColorMap.getInstance().getColor(
				keyColorDisabled);
		ComplexColor disabledColor = RGColorMap.getInstance().getColor(
				keyColorEnabled);
		if (view == null || view.getBackground() == null
				|| view.getBackground().getConstantState() == null) {
			return;

		}
		// Three separate drawables are made from the constant state, so each one can carry its own
		// color filter.
		Drawable highlighted = view.getBackground().getConstantState()
				.newDrawable();
		Drawable normal = view.getBackground().getConstantState().newDrawable();
		Drawable disabled = view.getBackground().getConstantState()
				.newDrawable();

		if (highLightedColor != null) {
			highlighted.setColorFilter(highLightedColor.getHexColor(),
					PorterDuff.Mode.SRC_IN);
		} else {
			highlighted.clearColorFilter();
		}

		if (normalColor != null) {
			normal.setColorFilter(normalColor.getHexColor(),
					PorterDuff.Mode.SRC_IN);
		} else {
			normal.clearColorFilter();

		}

		if (disabledColor != null) {
			disabled.setColorFilter(disabledColor.getHexColor(),
					PorterDuff.Mode.SRC_IN);
		} else {
			disabled.clearColorFilter();
		}

		StateListDrawable statelist = new StateListDrawable();
		// Same order rule as in styleMainButtonRounded: pressed, then disabled, then the empty
		// catch-all spec last.
		statelist.addState(new int[]{android.R.attr.state_pressed}, highlighted);
		statelist.addState(new int[]{- android.R.attr.state_enabled}, normal);
		statelist.addState(new int[]{}, disabled);

		view.setBackground(statelist);
	}

	public static class Transparency {
		public static final int TableSectionHeader = 255;

	}

	public abstract boolean setSecuritySquareBackgroundColor(View v);
}
