package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The thin line between two rows of a settings table. Its colour comes from the layout.
 */
public class TableSeparatorView extends View {
    public TableSeparatorView(Context context) {
        super(context);
    }

    public TableSeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableSeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
