/*
 * Caches the name, icon and red-dot views of a camera list row, for use by the NVR rows.
 */
package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

public class NvrsRecyclerViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public ImageView imageView;
    public ImageView imageViewRedDot;

    public NvrsRecyclerViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.detectorImage);
        textView = itemView.findViewById(R.id.detectorName);
        // The red dot view is looked up here, but NvrsRecyclerAdapter never changes it.
        imageViewRedDot = itemView.findViewById(R.id.iv_red_dot);
    }
}
