/*
 * Maps the app's integer state codes to the attribute arrays that StateListDrawable and
 * ColorStateList match against, and gives a few codes a readable name. In each array a positive
 * attribute must be present and a negated one must be absent. Every entry in a multi-attribute
 * array must hold for a match.
 */
package com.fendavel.irisco.views.selectors;

import android.util.StateSet;

public class State {
	public static final int NORMAL = 1;
	public static final int PRESSED = 2;
	public static final int ACTIVATED = 3;
	public static final int DISABLED = 4;
	public static final int ENABLED = 5;
	public static final int UNCHECKED = 6;
	public static final int CHECKED = 7;
	public static final int NO_NEED = 8;
	public static final int WINDOW_NO_FOCUS_ENABLED =9;
	public static final int WINDOW_NO_FOCUS_DISABLED =10;
	public static final int ENABLED_FOCUSED =11;
    public static final int ENABLED_ACTIVATED =12;
	public static final int FOCUSED =13;
	public static final int NOT_PRESSED_FOCUSED =14;
	public static final int ENABLED_UNCHECKED = 15;
	public static final int ENABLED_CHECKED = 16;
	public static final int SELECTED = 17;
	public static final int UN_SELECTED = 18;

	public static int[] getAttributes(int state) {
        int[] attributes;
		switch (state) {
			case NO_NEED:
                attributes = new int[] { android.R.attr.stateNotNeeded };
			    break;
			case PRESSED:
                attributes = new int[] { android.R.attr.state_pressed };
			    break;
			case ACTIVATED:
                attributes = new int[] { android.R.attr.state_activated };
			    break;
			case DISABLED:
                // DISABLED is the negated enabled attribute, so it matches any view that is not
                // enabled.
                attributes = new int[] { -android.R.attr.state_enabled };
			    break;
			case ENABLED:
                attributes = new int[] { android.R.attr.state_enabled };
			    break;
			case UNCHECKED:
                attributes = new int[] { -android.R.attr.state_checked };
			    break;
			case CHECKED:
                attributes = new int[] { android.R.attr.state_checked };
			    break;
			// NORMAL uses StateSet.WILD_CARD, which matches every state, so an entry built from it
			// must come last or it hides the entries after it.
			case NORMAL:
                attributes = StateSet.WILD_CARD;
			    break;
			case WINDOW_NO_FOCUS_ENABLED:
                // For example, WINDOW_NO_FOCUS_ENABLED matches only while the window lacks focus
                // and the view is enabled.
                attributes = new int[]{-android.R.attr.state_window_focused,android.R.attr.state_enabled};
				break;
			case WINDOW_NO_FOCUS_DISABLED:
                attributes = new int[]{-android.R.attr.state_window_focused,-android.R.attr.state_enabled};
				break;
			case ENABLED_FOCUSED:
                attributes = new int[]{android.R.attr.state_enabled,android.R.attr.state_focused};
				break;
            case ENABLED_ACTIVATED:
                attributes = new int[]{android.R.attr.state_enabled,android.R.attr.state_activated};
				break;
            case FOCUSED:
                attributes = new int[]{android.R.attr.state_focused};
                break;
			case NOT_PRESSED_FOCUSED:
                // Matches a focused view only while it is not pressed.
                attributes = new int[]{-android.R.attr.state_pressed,android.R.attr.state_focused};
				break;
			case ENABLED_UNCHECKED:
                attributes = new int[]{android.R.attr.state_enabled,-android.R.attr.state_checked};
				break;
			case ENABLED_CHECKED:
                attributes = new int[]{android.R.attr.state_enabled,android.R.attr.state_checked};
				break;
			case SELECTED:
                attributes = new int[]{android.R.attr.state_selected};
				break;
			case UN_SELECTED:
                attributes = new int[]{-android.R.attr.state_selected};
				break;
			// Unknown codes, such as 0 or 19, also fall back to the wildcard, so a mistyped code
			// silently acts like NORMAL.
			default:
                attributes = StateSet.WILD_CARD;
			    break;
		}

        return attributes;
    }

	/**
	 * Names only NO_NEED, PRESSED, ACTIVATED and NORMAL; every other code, including valid ones
	 * such as CHECKED, yields an empty string.
	 */
	public static String toString(int state) {
		switch (state) {
			case NO_NEED:
				return "NO_NEED";
			case PRESSED:
				return "PRESSED";
			case ACTIVATED:
				return "ACTIVATED";
			case NORMAL:
				return "NORMAL";
		}

		return "";
	}
}
