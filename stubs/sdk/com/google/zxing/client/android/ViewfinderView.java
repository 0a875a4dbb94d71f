package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for the ZXing Android client's ViewfinderView (not served by any registry): the view
 * drawn over the camera preview. The app's RiscoViewfinderView extends it and overrides each
 * member, so the base only redraws.
 */
public class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Asks for a redraw of the frame. */
    public void drawViewfinder() {
        invalidate();
    }

    /** Shows the decoded image over the preview; the base keeps nothing. */
    public void drawResultBitmap(Bitmap barcode) {
        invalidate();
    }

    /** Collects a point where a code was seen; the base keeps nothing. */
    public void addPossibleResultPoint(ResultPoint point) {
    }
}
