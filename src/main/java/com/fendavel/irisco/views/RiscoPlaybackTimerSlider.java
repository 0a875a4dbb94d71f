/*
 * Draws a horizontal 24-hour timeline in which a pixel offset (mOffsetX) and a zoom value (mScale,
 * the number of minutes across the view width) place each minute at x = minute × (width / mScale)
 * − offset. Every draw, hit-test and move method uses that same mapping. Touch events go to a
 * pinch detector that changes the zoom and to a gesture detector that drags or flings the offset,
 * with OverScroller steps applied in computeScroll. Width and centers are read in a runnable
 * posted from construction, so positions computed before layout use a width of zero. Callers
 * supply recordings with setRecordings and follow the centered minute through moveTo and
 * getMinuteAtPointer.
 */
package com.fendavel.irisco.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.fendavel.irisco.model.TimerSliderItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class RiscoPlaybackTimerSlider extends View {

    public static final int kScaleMin = 10; // minimum number of minutes across the view
    public static final int kScaleSec = 30;
    public static final int kScaleMax = 1440; // a whole day across the view

    /**
     * onScaled is called when a pinch ends and onScrolled when a single tap lands; neither is
     * called from a drag or a fling.
     */
    public interface Callback {
        void onScaled(RiscoPlaybackTimerSlider slider);
        void onScrolled(RiscoPlaybackTimerSlider slider);
    }

    /**
     * onUserScrollStart fires on every touch-down and onUserScrollEnd on every up or cancel,
     * whether the gesture was a tap, a drag or a pinch.
     */
    public interface RiscoPlaybackTimerSliderListener {
        void onUserScrollStart();
        void onUserScrollEnd();
    }

    private Callback mCallback;

    private float mScale = kScaleMax; // default show the whole day in view
    private float mOffsetX; // scroll offset

    /**
     * Width of a padded sample label; getTimerSliderHours compares it with the pixel width of 10
     * and 60 minutes to pick the label step.
     */
    private float mLabelSpacing; // space between labels
    private boolean mIsScaling = false;
    /**
     * When false, drag and fling are ignored, but pinch zoom still works.
     */
    private boolean mIsScrolling = true; // allow user scrolling
    /**
     * While true, moveTo changes the offset without requesting a redraw.
     */
    private boolean mIsDownload = false; // controls state in playback download

    private int mColorBackground = Color.argb(255, 36, 48, 60);
    private int mColorText = Color.argb(255, 255, 255, 255);
    private int mColorCenterLine = Color.argb(255, 151, 151, 151);
    private int mColorRecordings = Color.argb(255, 150, 192, 206);

    /**
     * Size and centers stay zero until the runnable posted from initView runs after layout.
     */
    private int mHeightView;
    private int mWidthView;
    private int mHeightCenter;
    private int mWidthCenter;

    /**
     * Baseline of the hour labels, two hour-text sizes below the horizontal center line.
     */
    private int mTextY;
    private float mScreenDensity;
    private int mTextSizeHours;
    private int mTextSizeMinutes;

    private Paint mPaintHours;
    private Paint mPaintMinutes;
    private Paint mPaintCenterHorizontalLine;
    private Paint mPaintRecordings;

    private OverScroller mOverScroller;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public ArrayList<TimerSliderItem> mTimerSliderHours;
    public ArrayList<TimerSliderItem> mTimerSliderMinutes;
    private ArrayList<TimerSliderItem> mTimerSliderRecordings;
    /**
     * Pointer bracket around the horizontal center: two hour-text sizes wide, reaching from one
     * seventh to six sevenths of the height.
     */
    private Rect mRectTimeReferencePointer;

    private RiscoPlaybackTimerSliderListener userScrollListener = null;
    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void registerUserScroolEventListener(RiscoPlaybackTimerSliderListener listener){
        userScrollListener = listener;
    }

    public RiscoPlaybackTimerSlider(Context context) {
        super(context);
        initView(context);
    }

    public RiscoPlaybackTimerSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RiscoPlaybackTimerSlider(Context context, @Nullable AttributeSet attrs, int i) {
        super(context, attrs, i);
        initView(context);
    }

    public RiscoPlaybackTimerSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        mScreenDensity = context.getResources().getDisplayMetrics().density;
        mTextSizeHours = (int) (10 * mScreenDensity); // 10 dp
        mTextSizeMinutes = (int) (6 * mScreenDensity); // 6 dp

        mPaintHours = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintHours.setColor(mColorText);
        mPaintHours.setTextSize(mTextSizeHours);

        mPaintMinutes = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintMinutes.setColor(mColorText);
        mPaintMinutes.setTextSize(mTextSizeHours);

        mPaintCenterHorizontalLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCenterHorizontalLine.setColor(mColorCenterLine);

        mPaintRecordings = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintRecordings.setColor(mColorRecordings);
        mPaintRecordings.setTextSize(mTextSizeHours);

        mOverScroller = new OverScroller(context);

        // Built while the width is still zero, so every position here is 0; the posted runnable
        // rebuilds both lists after layout.
        mTimerSliderHours = getTimerSliderHours();
        mTimerSliderMinutes = getTimerSliderMinutes();
        mTimerSliderRecordings = new ArrayList<>();

        mRectTimeReferencePointer = new Rect();

        String timeLabelSample = " 00:00 "; // Space as padding
        mLabelSpacing = mPaintHours.measureText(timeLabelSample);

        final WeakReference<RiscoPlaybackTimerSlider> weakThis = new WeakReference<>(this);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Spreading the fingers gives a factor above 1, which shrinks the minutes shown,
                // so the view zooms in; for example 1440 with factor 2 gives 720.
                mScale = mScale / scaleFactor;
                // At either bound the scale is pinned and the offset is left untouched.
                if (mScale < kScaleMin) {
                    mScale = kScaleMin;
                } else if (mScale > kScaleMax) {
                    mScale = kScaleMax;
                } else {
                    // Multiplying the offset by the same factor as pixels per minute keeps the
                    // minute under the left edge at x = 0.
                    mOffsetX = mOffsetX * scaleFactor;
                }
                // Rebuilt because the label step chosen in getTimerSliderHours depends on pixels
                // per minute.
                mTimerSliderHours = getTimerSliderHours();
                mTimerSliderMinutes = getTimerSliderMinutes();
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Blocks drag and fling while two fingers are pinching.
                mIsScaling = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                RiscoPlaybackTimerSlider slider = weakThis.get();
                if (slider == null)
                    return;

                slider.mIsScaling = false;
                if (slider.mCallback != null)
                    slider.mCallback.onScaled(slider);
            }
        });

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Stops any running fling, so a new touch holds the timeline in place.
                mOverScroller.forceFinished(true);
                if(userScrollListener != null) userScrollListener.onUserScrollStart();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent event) {}

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                RiscoPlaybackTimerSlider slider = weakThis.get();
                if (slider == null)
                    return false;
                // A tap reports the current position through onScrolled.
                if (slider.mCallback != null)
                    slider.mCallback.onScrolled(slider);
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                RiscoPlaybackTimerSlider slider = weakThis.get();
                if (slider == null)
                    return false;

                if (!mIsScrolling) // no user scrolling allowed
                    return false;

                if (mIsScaling) // disable
                    return false;

                // distanceX is the previous x minus the current x, so dragging left adds to the
                // offset and brings later minutes toward the center.
                mOffsetX += distanceX;
                if (mOffsetX < -mWidthCenter) // min = start from 0:00 centered on timer slider
                    mOffsetX = -mWidthCenter;
                else if (mOffsetX > ((float) mWidthView / mScale) * kScaleMax - mWidthCenter) // max = ends 23:59 centered on timer slider
                    mOffsetX = ((float) mWidthView / mScale) * kScaleMax - mWidthCenter;

                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {}

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                if (!mIsScrolling) // no user scrolling allowed
                    return false;

                if (mIsScaling) // disable
                    return false;

                // No fling happens at either zoom bound.
                if (mScale == kScaleMax)
                    return false;

                if (mScale == kScaleMin)
                    return false;

                mOverScroller.forceFinished(true);
                // The fling runs in pixels from the touch point, with negated velocity and bounds
                // of 0..1440 on both axes; computeScroll uses only the change in its x.
                mOverScroller.fling((int) event2.getX(), (int) event2.getY(),
                        -(int) velocityX, -(int) velocityY,
                        0, kScaleMax,
                        0, kScaleMax);
                postInvalidateOnAnimation();
                return true;
            }
        });

        // Posted so that it runs after the view has been laid out and getWidth and getHeight
        // return real values.
        post(new Runnable() {
            @Override
            public void run() {
                RiscoPlaybackTimerSlider slider = RiscoPlaybackTimerSlider.this;
                slider.mWidthView = slider.getWidth();
                slider.mHeightView = slider.getHeight();

                slider.mHeightCenter = slider.mHeightView / 2;
                slider.mWidthCenter = slider.mWidthView / 2;

                slider.mTextY = slider.mHeightCenter + mTextSizeHours * 2;

                mRectTimeReferencePointer.left = slider.mWidthCenter - mTextSizeHours;
                mRectTimeReferencePointer.right = slider.mWidthCenter + mTextSizeHours;
                mRectTimeReferencePointer.top = slider.mHeightView / 7;
                mRectTimeReferencePointer.bottom = slider.mHeightView - slider.mHeightView / 7;

                // Rebuilt now that the width gives a nonzero pixels-per-minute value.
                slider.mTimerSliderHours = slider.getTimerSliderHours();
                slider.mTimerSliderMinutes = slider.getTimerSliderMinutes();
                slider.invalidate();
            }
        });
    }

    // reset to defaults
    public void reset() {
        // An offset of 0 places minute 0 at the left edge, not at the center.
        mOffsetX = 0;

        // Dividing by 1 keeps the current zoom; only the clamp that follows can change it.
        mScale /= 1;
        if (mScale < kScaleMin) {
            mScale = kScaleMin;
        } else if (mScale > kScaleMax) {
            mScale = kScaleMax;
        } else {
            mOffsetX = mOffsetX * 1;
        }
        mTimerSliderHours = getTimerSliderHours();
        mTimerSliderMinutes = getTimerSliderMinutes();
        postInvalidateOnAnimation();
    }

    public void setEnableScrolling(boolean enable) {
        mIsScrolling = enable;
    }

    public void setIsDownloadVisible(boolean isDownloadVisible){ mIsDownload = isDownloadVisible;}

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The scroller position is read before and after each step, so only the delta is added to
        // an offset that a drag may also have moved.
        final int oldX = mOverScroller.getCurrX();
        if (mOverScroller.computeScrollOffset()) {
            int newX = mOverScroller.getCurrX();
            mOffsetX += (newX - oldX);
            // Example: a width of 1080 and a scale of 1440 give 0.75 px per minute, so the offset
            // stays within -540..540, which puts anything from minute 0 to minute 1440 under the
            // center.
            if (mOffsetX < -mWidthCenter) // min = start from 0:00 centered on timer slider
                mOffsetX = -mWidthCenter;
            else if (mOffsetX > ((float) mWidthView / mScale) * kScaleMax - mWidthCenter) // max = ends 23:59 centered on timer slider
                mOffsetX = ((float) mWidthView / mScale) * kScaleMax - mWidthCenter;
            postInvalidateOnAnimation();
        }
    }

    // required for accessibility event
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only up and cancel mark the end of a touch sequence; every other action, pointer actions
        // included, falls to the default branch.
        boolean consume = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                consume = true;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }

        // Both detectors get every event, so a pinch and a drag can be recognised from the same
        // stream.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (consume) {
            // Each touch sequence ends with an accessibility click and the scroll-end notice.
            performClick();
            if(userScrollListener != null) userScrollListener.onUserScrollEnd();
        }

        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }

    // Draw the timer slider based on the scroll and scale of the user
    @Override
    protected void onDraw(Canvas canvas) {
        float pixelsPerMinute;

        canvas.drawColor(mColorBackground);

        // out-of-bounds scroll limits
        if (mOffsetX < -mWidthCenter) // min = start from 0:00 centered on timer slider
            mOffsetX = -mWidthCenter;
        else if (mOffsetX > ((float) mWidthView / mScale) * kScaleMax - mWidthCenter) // max = ends 23:59 centered on timer slider
            mOffsetX = ((float) mWidthView / mScale) * kScaleMax - mWidthCenter;

        // Truncated to whole pixels for item positioning, after the clamp above has bounded
        // offsets that moveTo, moveToSmooth or setScale may have left out of range.
        int offsetX = (int) mOffsetX;

        pixelsPerMinute = (float) mWidthView / mScale;
        // Hours and recordings are drawn first, so the center line and the pointer lines are
        // painted over them.
        drawHours(canvas, offsetX, pixelsPerMinute);
        drawRecordings(canvas, offsetX, pixelsPerMinute);

        //Draw center line
        canvas.drawLine(0, mHeightCenter, mWidthView, mHeightCenter, mPaintCenterHorizontalLine);

        // Draw lines representing the reference time lense to the timeline
        canvas.drawLine(mRectTimeReferencePointer.left + (mRectTimeReferencePointer.width() / 2),
                mRectTimeReferencePointer.top,
                mRectTimeReferencePointer.left + (mRectTimeReferencePointer.width() / 2),
                mRectTimeReferencePointer.bottom,
                mPaintMinutes);
        // Caps at the top and bottom of the pointer bracket; they use the minute paint, whose
        // color setColorText does not change.
        canvas.drawLine(mRectTimeReferencePointer.left, mRectTimeReferencePointer.top, mRectTimeReferencePointer.right,
                mRectTimeReferencePointer.top,
                mPaintMinutes);
        canvas.drawLine(mRectTimeReferencePointer.left, mRectTimeReferencePointer.bottom, mRectTimeReferencePointer.right,
                mRectTimeReferencePointer.bottom,
                mPaintMinutes);
    }

    /**
     * Minutes past midnight as HH:MM in the default locale; 90 gives 01:30 and 1440 gives 24:00.
     */
    private String getTextLabel(int minutes) {
        int hour = minutes / 60;
        int minute = minutes % 60;

        String textLabel = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        return textLabel;
    }

    /**
     * Rounds a number of minutes to the nearest full hour
     * @param minute  Number of minutes to round
     * @return        Nearest hour in minutes (30 min = 1 hour)
     */
    private int roundToHour(int minute) {
        int minPart = minute % 60;
        boolean toUpperHour = (minPart < 30) ? (false) : true;

        while ((minPart % 60) != 0) {
            if (toUpperHour)
                minute++;
            else
                minute--;

            minPart = minute % 60;
        }

        return minute;
    }

    /**
     * Label step: 10 minutes if a label fits in 10 minutes of width, otherwise 60 if it fits in an
     * hour, otherwise 180.
     */
    public ArrayList<TimerSliderItem> getTimerSliderHours() {
        // pixels per minute
        float pixelsPerMinute = getPixelsPerMinute();

        int offsetX = (int) mOffsetX;
        int minute = 0;

        int limit;
        int increment = 10;

        // Example: at 0.75 px per minute, 10 minutes span 7.5 px and 60 minutes span 45 px, so any
        // label wider than 45 px gets the 180-minute step.
        if (mLabelSpacing < 10 * pixelsPerMinute) { // if there is lots of space between 10 min space, increase timeslider items
            increment = 10; // 10 min
            limit = kScaleMax / increment;
        }
        else if (mLabelSpacing < 60 * pixelsPerMinute) { // if there is space between 60 min space, increase timeslider items
            increment = 60; // 1 hour
            limit = kScaleMax / increment;
        }
        else {
            increment = 180; // 3 hour
            limit = kScaleMax / increment;
        }

        ArrayList<TimerSliderItem> items = new ArrayList<>();

        // Minute 0 is added first, then limit minus 1 steps, then minute 1440; with a step of 180
        // the limit is 8, giving 0, 180, ..., 1260 and 1440, nine items.
        TimerSliderItem start = new TimerSliderItem(minute, -1);
        start.positionText = (int)((start.timeMinutes * pixelsPerMinute) - offsetX);
        start.setLabel(getTextLabel(start.timeMinutes));
        items.add(start);
        limit--;
        while (limit > 0) {
            TimerSliderItem item = new TimerSliderItem(kScaleMax - limit * increment, -1);
            item.positionText = (int)((item.timeMinutes * pixelsPerMinute) - offsetX);
            item.setLabel(getTextLabel(item.timeMinutes));
            items.add(item);
            limit--;
        }

        // The last label is pulled left by the hour text size plus one density unit.
        TimerSliderItem end = new TimerSliderItem(kScaleMax, -1);
        end.setLabel(getTextLabel(end.timeMinutes));
        end.positionText = (int)((end.timeMinutes * pixelsPerMinute) - offsetX - (mTextSizeHours + (int) mScreenDensity)); // calculate the start position of the text
        items.add(end);

        return items;
    }

    /**
     * Always 10-minute marks without labels: 0, 10, ..., 1430 and 1440, which is 145 items, with
     * the last one flagged offsetLast.
     */
    public ArrayList<TimerSliderItem> getTimerSliderMinutes() {
        // pixels per minute
        float pixelsPerMinute = getPixelsPerMinute();

        int offsetX = (int) mOffsetX;
        int minute = 0;

        int limit = kScaleMax / 10;
        int increment = 10; // 10 min

        ArrayList<TimerSliderItem> items = new ArrayList<>();

        TimerSliderItem start = new TimerSliderItem(minute, -1);
        start.positionText = (int)((start.timeMinutes * pixelsPerMinute) - offsetX);
        items.add(start);
        limit--;
        while (limit > 0) {
            TimerSliderItem item = new TimerSliderItem(kScaleMax - limit * increment, -1);
            item.positionText = (int)((item.timeMinutes * pixelsPerMinute) - offsetX);
            items.add(item);
            limit--;
        }

        TimerSliderItem end = new TimerSliderItem(kScaleMax, -1);
        end.positionText = (int)((end.timeMinutes * pixelsPerMinute) - offsetX - (mTextSizeHours + (int) mScreenDensity));
        end.offsetLast = true;
        items.add(end);

        return items;
    }

    /**
     * Each draw repositions the items with calculatePosition for the given offset and scale and
     * skips any that isInView rejects.
     */
    private void drawHours(Canvas canvas, int offsetX, float pixelsPerMinute) {
        // Tick marks start half a text size plus one minute-text size above the label baseline and
        // extend one hour-text size upward.
        int mScaleMinutesTop = mTextY - mTextSizeHours / 2 - mTextSizeMinutes;

        for (TimerSliderItem item : mTimerSliderHours) {
            item.calculatePosition(offsetX, pixelsPerMinute, kScaleMax, mTextSizeHours, mScreenDensity);
            if (!item.isInView(mWidthView)) // not within view
                continue;
            // The text is centered on positionText by subtracting half its measured width.
            canvas.drawText(item.label, item.positionText - mPaintHours.measureText(item.label)/2, mTextY, mPaintHours); // draw time
            canvas.drawLine(item.positionMark, mScaleMinutesTop, item.positionMark, mScaleMinutesTop - mTextSizeHours, mPaintHours); // draw separation line
        }
    }

    private void drawMinutes(Canvas canvas, int offsetX, float pixelsPerMinute) {
        int mScaleMinutesTop = mTextY - mTextSizeHours - (int) (3 * mScreenDensity);

        for (TimerSliderItem item : mTimerSliderMinutes) {
            item.calculatePosition(offsetX, pixelsPerMinute, kScaleMax, mTextSizeHours, mScreenDensity);
            if (!item.isInView(mWidthView)) // not within view
                continue;
            canvas.drawLine(item.positionMark, mScaleMinutesTop, item.positionMark, mScaleMinutesTop - mTextSizeMinutes, mPaintMinutes); // draw separation line
        }
    }

    private void drawRecordings(Canvas canvas, int offsetX, float pixelsPerMinute) {
        // position of the recording bar
        int mRecordingTop = mTextY - mTextSizeHours - mTextSizeMinutes*2;

        // Every recording is drawn with no in-view check; each bar starts at positionMark, spans
        // the item's duration times pixels per minute and is one hour-text size tall above
        // mRecordingTop.
        for (TimerSliderItem item : mTimerSliderRecordings) {
            item.calculatePosition(offsetX, pixelsPerMinute, kScaleMax, mTextSizeHours, mScreenDensity);

            // Draw the Recording item as a rectangular bar in the calculated position
            canvas.drawRect(item.positionMark,
                    (mRecordingTop - mTextSizeHours),
                    (item.positionMark + item.timeMinutesDuration * pixelsPerMinute),
                    mRecordingTop,
                    mPaintRecordings);
        }
    }

    /**
     * Only stored; it takes effect at the next redraw, which this method does not request.
     */
    public void setColorBackground(int color) {
        this.mColorBackground = color;
    }

    /**
     * Only the hour label paint changes; the pointer lines keep their color.
     */
    public void setColorText(int color) {
        this.mColorText = color;
        this.mPaintHours.setColor(this.mColorText);
    }

    public void setColorCenterLine(int color) {
        this.mColorCenterLine = color;
        this.mPaintCenterHorizontalLine.setColor(this.mColorCenterLine);
    }

    public void setColorRecordings(int color) {
        this.mColorRecordings = color;
        this.mPaintRecordings.setColor(this.mColorRecordings);
    }

    /**
     * Only the field changes, not any paint's text size; it shifts tick and bar geometry at the
     * next draw, and it moves the label baseline and the pointer only if set before the posted
     * layout runnable runs.
     */
    public void setTextSizeHours(int size) {this.mTextSizeHours = size;}

    public void setTextSizeMinutes(int size) {this.mTextSizeMinutes = size;}

    /**
     * Puts posMinute under the center; for example, 0.75 px per minute and a center of 540 give
     * offset 0 for minute 720. The offset is clamped in onDraw, not here.
     */
    public void moveTo (float posMinute) {
        float pixelsPerMinute = (float) mWidthView / mScale;
        mOffsetX = posMinute * pixelsPerMinute - mWidthCenter;
        if (!mIsDownload) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Animates the offset over 250 ms from its current value to the one that centers posMinute;
     * each frame sets the offset and requests a redraw, with no clamping until onDraw.
     */
    public void moveToSmooth (int posMinute) {
        // pixels per minute
        float pixelsPerMinute = (float) mWidthView / mScale;
        final float offset = posMinute * pixelsPerMinute - mWidthCenter;
        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(mOffsetX, offset);
        final WeakReference<RiscoPlaybackTimerSlider> weakThis = new WeakReference<>(this);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                RiscoPlaybackTimerSlider slider = weakThis.get();
                if (slider == null)
                    return;
                slider.mOffsetX = (float) animation.getAnimatedValue();
                slider.postInvalidateOnAnimation();
            }
        });
        offsetAnimator.setDuration(250);
        offsetAnimator.start();
    }

    /**
     * Get the minute at the location of the pointer
     * @return  The centered minute
     */
    public float getMinuteAtPointer() {
        // Inverse of moveTo: (offset + center) / pixels per minute, with the fraction kept.
        float pixelsPerMinute = (float) mWidthView / mScale;
        return (mOffsetX + mWidthCenter) / pixelsPerMinute;
    }

    /**
     * Minute under view x, truncated toward zero; near the start a negative offset can give 0 or a
     * negative result.
     */
    public int getMinuteAt (float x) {
        float pixelsPerMinute = (float) mWidthView / mScale;
        return (int)((mOffsetX + x) / pixelsPerMinute);
    }

    /**
     * The same mapping in seconds, at pixels per minute divided by 60 per second and floored at 0;
     * for example, 0.75 px per minute, offset 0 and x 540 give 43200.
     */
    public int getSecondAt(float x) {
        float pixelsPerSec = ((float) mWidthView / mScale) / 60;

        int second = (int) ((mOffsetX + x) / pixelsPerSec);
        if (second < 0)
            second = 0;

        return second;
    }

    /**
     * null empties the current list in place; otherwise the caller's list becomes the displayed
     * list, so later changes to it show at the next draw.
     */
    public void setRecordings(ArrayList<TimerSliderItem> items) {
        if (items == null) {
            if (mTimerSliderRecordings != null)
                mTimerSliderRecordings.clear();
        }
        else {
            mTimerSliderRecordings = items;
        }

        invalidate();
    }

    public ArrayList<TimerSliderItem> getRecordings() { return mTimerSliderRecordings; }

    public float getScale() {
        return mScale;
    }

    /**
     * No clamp, list rebuild or redraw happens here; the new value applies at the next draw or
     * gesture.
     */
    public void setScale(float scale){ mScale = scale; }

    /**
     * Zero until the width is known after layout.
     */
    public float getPixelsPerMinute () {
        return (float) mWidthView / mScale;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
