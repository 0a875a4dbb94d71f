/*
 * Surface view for a camera feed that paints a placeholder over the surface until live video
 * starts. Callers supply a snapshot, a default image and a name. Each setter stores its value and
 * calls invalidate so that onDraw runs again. onDraw prefers the last snapshot, blurred and
 * stretched over the whole view. Without a snapshot it draws the default image centred, with the
 * name in the top left corner. After videoStarted, onDraw adds nothing, so the surface content
 * shows.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.fendavel.irisco.utils.UiUtils;

public class CameraSurfaceView extends SurfaceView {
    private Bitmap snapshot = null;
    private Bitmap default_snapshot = null;
    private boolean isRealVideoStarted = false;

    private String name = "";

    private Paint textPaint;

    private float dp12,dp15, dp24;

    public CameraSurfaceView(Context context) {
        super(context);
        // SurfaceView skips onDraw by default. Clearing the will-not-draw flag lets the
        // placeholder be painted.
        setWillNotDraw(false);
        initResources();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initResources();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        initResources();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        initResources();
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
        invalidate();
    }

    public void setDefaultSnapshot(Bitmap default_snapshot) {
        this.default_snapshot = default_snapshot;
        invalidate();
    }

    /**
     * Keeps a scaled copy at the given size, made without bitmap filtering. onDraw centres this
     * copy by its own width and height.
     */
    public void setDefaultSnapshot(Bitmap img, int width, int height) {

        default_snapshot = Bitmap.createScaledBitmap(img, width, height, false);
        invalidate();
    }

    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    public void videoStarted(){
        isRealVideoStarted = true;
        invalidate();
    }

    /**
     * Only clears the flag. The placeholder comes back at the next redraw, for example when a
     * setter calls invalidate.
     */
    public void videoStopped(){
        isRealVideoStarted = false;
    }
    private void initResources() {
        dp12 = UiUtils.dipToPixels(12);
        dp15 = UiUtils.dipToPixels(15);
        dp24 = UiUtils.dipToPixels(24);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp12);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isRealVideoStarted) {
            if (snapshot != null) {
                Paint p = new Paint();
                // The blur radius is 8 pixels. The bitmap is stretched to the full view, so its
                // aspect ratio is not kept.
                p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
                canvas.drawBitmap(snapshot, null, new RectF(0, 0, getWidth(), getHeight()), p);
            }
            else {
                if (default_snapshot != null ) {
                    int width = default_snapshot.getWidth();
                    int height = default_snapshot.getHeight();
                    if (name != null) {
                        canvas.drawText(name, dp15, dp24, textPaint);
                    }
                    // Centring uses integer division: a 100 by 50 image in a 400 by 300 view lands
                    // at left 150, top 125. The name is drawn first, so the image covers it where
                    // the two overlap.
                    canvas.drawBitmap(default_snapshot, getWidth() / 2 - width / 2, getHeight() / 2 - height / 2, null);
                }
            }
        }
    }
}
