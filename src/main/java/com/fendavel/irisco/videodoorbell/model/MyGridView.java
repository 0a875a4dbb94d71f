/*
 * GridView whose measured height fits all of its rows rather than the space its parent offers.
 */
package com.fendavel.irisco.videodoorbell.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Let the grid take the full height of all its rows instead of scrolling
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The AT_MOST bound is Integer.MAX_VALUE >> 2, the largest size that fits MeasureSpec's
        // 30-bit size field beside its two mode bits, so the spec stays valid.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
