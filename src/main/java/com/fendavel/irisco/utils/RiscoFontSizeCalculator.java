package com.fendavel.irisco.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Works out text sizes for this device: a size in scaled pixels (sp) as pixels, after the user's font scale.
 */
public class RiscoFontSizeCalculator {

    private RiscoFontSizeCalculator() {
    }

    /** The pixel size of a font of the given sp on this device's display. */
    public static float calculateFont(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}
