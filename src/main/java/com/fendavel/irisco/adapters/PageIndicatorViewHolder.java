/*
 * Holds the image view of one page indicator dot so the adapter can swap its drawable.
 */
package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

public class PageIndicatorViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageViewPageIndicator;
    public PageIndicatorViewHolder(View itemView) {
        super(itemView);
        imageViewPageIndicator = itemView.findViewById(R.id.imageViewPageIndicator);
    }
}
