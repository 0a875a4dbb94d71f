/*
 * Caches the views of one doorbell gallery tile: the center image, the play icon and the camera
 * name text, each found once in the given layout. The layout itself is kept too, so callers can
 * reach the whole tile through the holder.
 */
package com.fendavel.irisco.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;

public class DoorGalleryCameraViewHolder {
    public ImageView imageViewCenter;
    public ImageView imageViewGalleryPlay;
    public TextView textViewCameraName;
    public RelativeLayout relativeLayout;

    public DoorGalleryCameraViewHolder(RelativeLayout relativeLayout) {
        this.relativeLayout = relativeLayout;

        imageViewCenter = relativeLayout.findViewById(R.id.imageViewGalleryCameraView);
        textViewCameraName = relativeLayout.findViewById(R.id.textViewCameraNameGalleryCameraView);
        imageViewGalleryPlay = relativeLayout.findViewById(R.id.imageViewGalleryPlay);
    }
}
