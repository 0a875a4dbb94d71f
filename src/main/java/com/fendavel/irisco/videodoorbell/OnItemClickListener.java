/*
 * Callback for a tapped area-of-interest item, given its view, position, item and state.
 */
package com.fendavel.irisco.videodoorbell;

import android.view.View;

import com.fendavel.irisco.videodoorbell.model.AreaOfInterestItem;

public interface OnItemClickListener{
    void onItemClick(final View view, final int position, final AreaOfInterestItem item, final int state);
}
