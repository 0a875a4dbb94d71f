package com.fendavel.irisco.videodoorbell.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the doorbell's live picture: each decoded frame is drawn scaled into the rectangle the
 * screen gives with it. Frames may come from the decoder's thread; the latest one is kept and
 * drawn on the next pass of the UI thread.
 */
public class DoorbellVideoSurface extends View {
    private Bitmap frame;
    private Rect target;

    public DoorbellVideoSurface(Context context) {
        super(context);
    }

    public DoorbellVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows bitmap in rect (the whole view when rect is null). */
    public void setBitmap(Rect rect, Bitmap bitmap) {
        synchronized (this) {
            // The decoder reuses its bitmap, so a copy is kept.
            frame = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            target = rect;
        }
        postInvalidate();
    }

    /** Clears the picture to black. */
    public void showBlackBitmap() {
        setBitmap(null, null);
    }

    /** The picture shown now, or null while black. */
    public synchronized Bitmap getBitmap() {
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        synchronized (this) {
            if (frame != null) {
                canvas.drawBitmap(frame, null, target != null ? target : new Rect(0, 0, getWidth(), getHeight()), null);
            }
        }
    }
}
