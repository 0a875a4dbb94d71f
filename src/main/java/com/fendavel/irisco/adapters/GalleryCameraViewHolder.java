/*
 * Caches the views of one gallery camera tile: the camera surface view, the center image, the
 * message, bottom message, name and recordings count texts, and a progress bar. Each view is found
 * once in the tile layout passed to the constructor.
 */
package com.fendavel.irisco.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CameraSurfaceView;

public class GalleryCameraViewHolder {
    public ImageView imageViewCenter;
    public TextView textViewMessage;
    public TextView textViewBottomMessage;
    public TextView textViewCameraName;
    public TextView textViewRecordingsCount;
    public ProgressBar progressBar;
    public CameraSurfaceView surfaceView;
    public RelativeLayout relativeLayout;

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread, where these views
     * may be changed. loadingCallback starts as null and gives callers a place to keep a posted
     * runnable so they can later remove it from this handler.
     */
    public Handler loadingHandler = new Handler(Looper.getMainLooper());
    public Runnable loadingCallback = null;

    public GalleryCameraViewHolder(RelativeLayout relativeLayout) {
        this.relativeLayout = relativeLayout;
        surfaceView = (CameraSurfaceView) relativeLayout.findViewById(R.id.surfaceViewGalleryCameraView);
        textViewCameraName = (TextView) relativeLayout.findViewById(R.id.textViewCameraNameGalleryCameraView);
        imageViewCenter = (ImageView) relativeLayout.findViewById(R.id.imageViewGalleryCameraView);
        textViewMessage = (TextView) relativeLayout.findViewById(R.id.textViewMessageGalleryCameraView);
        textViewBottomMessage = (TextView) relativeLayout.findViewById(R.id.textViewBottomMessageGalleryCameraView);
        textViewRecordingsCount = (TextView) relativeLayout.findViewById(R.id.textViewRecordingsCountGalleryCameraView);
        progressBar = (ProgressBar) relativeLayout.findViewById(R.id.progressBarGalleryCameraView);
    }
}
