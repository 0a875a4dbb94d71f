/*
 * Draws a row of page dots from a boolean array, white for the selected page and gray for the
 * rest. selectPage moves the selection inside that same array.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorViewHolder> {

    private boolean[] mPages;
    private LayoutInflater mLayoutInflater;
    private Drawable mDrawableSelected;
    private Drawable mDrawableNotSelected;

    public PageIndicatorAdapter(Context context, boolean[] pages) {
        // The array is shared by reference, so selectPage also changes the caller's array.
        mPages = pages;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both drawables are loaded once and reused for every dot that is bound.
        mDrawableSelected = context.getDrawable(R.drawable.xml_circle_white);
        mDrawableNotSelected = context.getDrawable(R.drawable.xml_circle_gray);
    }

    @NonNull
    @Override
    public PageIndicatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cameraView = mLayoutInflater.inflate(R.layout.pageindicator_view, parent, false);
        return new PageIndicatorViewHolder(cameraView);
    }

    @Override
    public void onBindViewHolder(@NonNull PageIndicatorViewHolder holder, int position) {
        if (mPages[position]) {
            holder.imageViewPageIndicator.setImageDrawable(mDrawableSelected);
        } else {
            holder.imageViewPageIndicator.setImageDrawable(mDrawableNotSelected);
        }
    }

    @Override
    public int getItemCount() {
        return mPages.length;
    }

    /**
     * Only the array changes; the dots show the new selection when the adapter is next rebound.
     */
    public void selectPage(int position) {
        // Positions at or past the end are ignored and leave the selection as it was. Otherwise
        // exactly one entry ends up true, e.g. selectPage(2) on four pages gives false, false,
        // true, false.
        if (position < mPages.length) {
            for (int i = 0, l = mPages.length; i < l; i++) {
                mPages[i] = false;
            }
            mPages[position] = true;
        }
    }

    public void setPages(boolean[] pages) {
        mPages = pages;
    }
}
