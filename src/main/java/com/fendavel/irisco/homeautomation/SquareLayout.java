/*
 * A LinearLayout that always measures itself as a square, with the side taken as the smaller of
 * the two offered sizes, by rewriting both measure specs as EXACTLY before the normal LinearLayout
 * measurement runs.
 */
package com.fendavel.irisco.homeautomation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout{
    public SquareLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(final Context context) {
        super(context);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // If 400 wide and 300 high are offered, squareSize is 300, so both dimensions are forced
        // to 300.
        final int squareSize = Math.min(mWidth, mHeight);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY));
    }
}
