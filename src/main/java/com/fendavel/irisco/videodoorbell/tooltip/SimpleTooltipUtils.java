package com.fendavel.irisco.videodoorbell.tooltip;

import android.content.res.Resources;

/** Size helpers of {@link SimpleTooltip}. */
public final class SimpleTooltipUtils {
    private SimpleTooltipUtils() {
    }

    /** dp in pixels of this screen. */
    public static float pxFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
