package com.fendavel.irisco.homeautomation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An arc-shaped seek bar for the thermostat set point: a 270 degree arc open at the bottom, filled from its start
 * to the progress, which the user drags along it. Progress runs from 0 to max.
 */
public class SeekArc extends View {

    /** Told when the user starts and stops dragging, and when the progress changes. */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(12f);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(12f);
        progressPaint.setColor(Color.rgb(230, 120, 30));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        if (progress > this.max) progress = this.max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / max, false, progressPaint);
    }

    /** Dragging moves the progress to the point of the arc nearest the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                updateProgress(Math.round(max * arcFraction(this, event.getX(), event.getY())), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(Math.round(max * arcFraction(this, event.getX(), event.getY())), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** How far along the arc (0..1) a point of the view lies, seen from its centre; the gap at the bottom snaps to the nearer end. */
    static float arcFraction(View view, float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - view.getHeight() / 2f, x - view.getWidth() / 2f));
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) along = along > (SWEEP_ANGLE + 360) / 2 ? 0 : SWEEP_ANGLE;
        return (float) (along / SWEEP_ANGLE);
    }
}
