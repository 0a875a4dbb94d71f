/*
 * Keeps all standard expandable list behaviour except item-click dispatch, which it wraps.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * This custom expandable list view overrides performItemClick to catch exceptions
 * thrown while handling an item click.
 */
public class RiscoExpandableListView extends ExpandableListView {

    public RiscoExpandableListView(Context context) {
        super(context);
    }

    public RiscoExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiscoExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        try {
            return super.performItemClick(view, position, id);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

}
