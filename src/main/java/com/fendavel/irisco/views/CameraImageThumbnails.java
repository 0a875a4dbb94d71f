/*
 * Image button used as a thumbnail that carries three values for whoever handles it: an image
 * number, a camera id and an optional video file name. The view draws nothing special. Callers set
 * the values through the four-argument constructor or the setters, and read them back later.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CameraImageThumbnails extends ImageButton {

    private int imageNum = 0;
    /**
     * Starts at -1 when no camera id is given, while imageNum starts at 0.
     */
    private int cameraId = -1;
    private String videoFileName;
    public CameraImageThumbnails(Context context) {
        super(context);
    }

    public CameraImageThumbnails(Context context, int imageNum, int cameraId, String videoFileName) {
        super(context);
        setImageNum(imageNum);
        setCameraId(cameraId);
        // Assigned directly rather than through the setter. A null here makes
        // isPlayFileVideoThumbnail return false.
        this.videoFileName = videoFileName;
    }



    public CameraImageThumbnails(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraImageThumbnails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getImageNum() {
        return imageNum;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    /**
     * True only when a video file name is set. An empty string still counts, because only null is
     * tested.
     */
    public boolean isPlayFileVideoThumbnail() {
        return (videoFileName != null);
    }


}
