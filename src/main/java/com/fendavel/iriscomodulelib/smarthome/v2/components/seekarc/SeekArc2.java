package com.fendavel.iriscomodulelib.smarthome.v2.components.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The air conditioner's temperature arc: a 270 degree arc open at the bottom whose progress is a float between
 * the minimum and maximum given by setmMinTemp/setmMaxTemp (the climate control uses 0..100 percent of its range).
 */
public class SeekArc2 extends View {

    /** Told when the user starts and stops dragging, and when the progress changes. */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc2 seekArc, float progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc2 seekArc);

        void onStopTrackingTouch(SeekArc2 seekArc);
    }

    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int mMinTemp = 0;
    private int mMaxTemp = 100;
    private float progress;
    private OnSeekArcChangeListener listener;

    public SeekArc2(Context context) {
        this(context, null);
    }

    public SeekArc2(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(14f);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(14f);
        progressPaint.setColor(Color.rgb(40, 120, 220));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setmMinTemp(int minTemp) {
        mMinTemp = minTemp;
        invalidate();
    }

    public void setmMaxTemp(int maxTemp) {
        mMaxTemp = maxTemp;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /** Moves the arc to a value without telling the listener it came from the user. */
    public void setProgressV2(float value) {
        updateProgress(value, false);
    }

    private void updateProgress(float value, boolean fromUser) {
        progress = Math.max(mMinTemp, Math.min(mMaxTemp, value));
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
        float range = Math.max(1, mMaxTemp - mMinTemp);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * (progress - mMinTemp) / range, false, progressPaint);
    }

    /** Dragging moves the progress to the point of the arc nearest the finger; lifting it ends the tracking. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                updateProgress(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float valueAt(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) along = along > (SWEEP_ANGLE + 360) / 2 ? 0 : SWEEP_ANGLE;
        return mMinTemp + (float) (along / SWEEP_ANGLE) * (mMaxTemp - mMinTemp);
    }
}
