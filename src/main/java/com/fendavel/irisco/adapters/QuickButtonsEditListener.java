/*
 * Callbacks for a quick buttons host: switching edit and rearrange modes, showing the selection,
 * add and loading views, going back a page, showing messages, refreshing data and forwarding
 * touches.
 */
package com.fendavel.irisco.adapters;

import android.view.MotionEvent;
import android.view.View;

import com.fendavel.irisco.model.QuickButtonItem;

public interface QuickButtonsEditListener {
    void setQuickButtonsEditMode(boolean editMode);
    void showQuickButtonsSelectionFragment();
    void showQuickButtonsAddView(boolean visible);
    void setQuickButtonsRearrangeMode(boolean editMode, QuickButtonItem quickButtonItem, int position);
    boolean getQuickButtonsRearrangeMode();
    void showPreviousPage(int pageId);
    void displayMessage(String message);

    void notifyDataSetChanged();

    void onTouchQuickButtons(View view, MotionEvent motion, int position);
    void showQuickButtonsLoadingView(boolean show);
}
