/*
 * Provides a horizontal selection window bounded by two draggable handle buttons whose margins
 * mark out a pixel span, which callers turn into minutes through a pixels-per-minute scale. The
 * layout is inflated once in init, and every width reading is posted because view widths are zero
 * until the first layout pass. Each handle's touch listener shifts its own margin, keeps the span
 * between mMinWidth and mMaxWidth, and reports the new start and end pixels through Callback. The
 * two listeners share the moving flags so only one handle drags at a time, and setPixelsPerMinute
 * and setSpanMinutes both re-centre the window through update.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.Date;

public class RiscoDownloadWindow extends RelativeLayout {

    /**
     * Receives the pixel start and end (inner edges of the two handles) after each accepted drag
     * step.
     */
    public interface Callback {
        void onSpanChanged(int spanStart, int spanEnd);
    }

    private RelativeLayout mRelativeLayout;
    private ImageButton mButtonLeft;
    private ImageButton mButtonRight;

    private ViewGroup.MarginLayoutParams mParamsLeft;
    private ViewGroup.MarginLayoutParams mParamsRight;

    /**
     * Cached measurements, zero until the first posted layout runnable; refreshed on each
     * ACTION_DOWN and in update.
     */
    private int mWidthView;
    private int mWidthLeft;
    private int mWidthRight;

    /**
     * Span bounds in pixels; setPixelsPerMinute overwrites both from MAX_MINUTES and MIN_MINUTES,
     * e.g. 20 px/min gives 200 and 40.
     */
    private int mMaxWidth = 180;
    private int mMinWidth = 18;

    /**
     * Shared by both listeners so a second finger on the other handle is refused while one drag is
     * active.
     */
    private boolean mIsMovingLeft;
    private boolean mIsMovingRight;
    private Callback mCallback;

    //mPixelsPerMinute stores how many pixels it takes to represent one minute.
    private float mPixelsPerMinute = 10;
    private float mSpanMinutes = 10;
    private Date fromDate;
    protected Date toDate;

    private static final int MIN_MINUTES = 2;
    private static final int MAX_MINUTES = 10;

    public RiscoDownloadWindow(Context context) {
        super(context);
        // In the layout editor preview init is skipped, so the view shows without inflated handles
        // or listeners.
        if (!isInEditMode()) init(context);
    }

    public RiscoDownloadWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init(context);
    }

    public RiscoDownloadWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) init(context);
    }

    public RiscoDownloadWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) init(context);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    private void init(final Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.download_window, this, true);
        }
        mRelativeLayout = findViewById(R.id.relativeLayoutDownloadWindow);
        mButtonLeft = findViewById(R.id.buttonLeftDownloadWindow);
        mButtonRight = findViewById(R.id.buttonRightDownloadWindow);

        // These are the same params objects the handles use, so later margin edits take effect
        // after requestLayout without reassigning them.
        mParamsLeft = (ViewGroup.MarginLayoutParams) mButtonLeft.getLayoutParams();
        mParamsRight = (ViewGroup.MarginLayoutParams) mButtonRight.getLayoutParams();

        DesignController mDesignController = DesignController.getInstance(getContext());
        // Themed colors are applied only for a non-default design controller; otherwise the colors
        // from the layout XML stay.
        if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
            ImageView buttonTopDownloadWindow = findViewById(R.id.buttonTopDownloadWindow);
            ImageView buttonBottomDownloadWindow = findViewById(R.id.buttonBottomDownloadWindow);
            // A result of -1 means no iconColor is configured, which falls back to the fixed blue
            // resource.
            if(DesignController.getColor("iconColor",-1) != -1){
                int iconColor  = DesignController.getColor("iconColor",-1);
                int check  = DesignController.getColor("checkBoxVIconColor",-1);
                int color = DesignController.getColor("iconColor",-1);
                // For this exact pair of icon and checkbox colors the handles use
                // checkImageBackgroundColor instead of iconColor.
                if(iconColor == -8681322 && check == -2645198){
                    color = DesignController.getColor("checkImageBackgroundColor",-1);
                }
                mButtonRight.setBackgroundColor(color);
                mButtonLeft.setBackgroundColor(color);
                buttonTopDownloadWindow.setBackgroundColor(color);
                buttonBottomDownloadWindow.setBackgroundColor(color);
            } else {
                mButtonRight.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_150_192_206));
                mButtonLeft.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_150_192_206));
                buttonTopDownloadWindow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_150_192_206));
                buttonBottomDownloadWindow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_150_192_206));
            }
        }



        // Centres a window of mMaxWidth once widths are known. Example: view 400, handles 20 wide,
        // max 180: leftMargin = (220/2) - 20 = 90, start 110, rightMargin = 400 - (110+180+20) =
        // 90, end 290, span 180.
        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                mWidthView = mRelativeLayout.getWidth();
                mWidthLeft = mButtonLeft.getWidth();
                mWidthRight = mButtonRight.getWidth();

                mParamsLeft.leftMargin = ((mWidthView - mMaxWidth) / 2) - mWidthLeft;
                // Relies on getStart reading the left margin set just above, so these two lines
                // must stay in this order.
                mParamsRight.rightMargin = mWidthView - (getStart() + mMaxWidth + mWidthRight);

                mButtonLeft.requestLayout();
                mButtonRight.requestLayout();
            }
        });

        View.OnTouchListener mTouchListener0 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Returning false on DOWN leaves the gesture unconsumed, so this handle
                        // gets no further events from it.
                        if (mIsMovingRight) return false;
                        mIsMovingLeft = true;
                        mWidthView = mRelativeLayout.getWidth();
                        mWidthLeft = mButtonLeft.getWidth();
                        mWidthRight = mButtonRight.getWidth();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mIsMovingRight) return false;
                        // getX is relative to the handle, so adding it to the margin moves the
                        // handle by the finger's offset from its left edge.
                        int x = (int) event.getX();
                        int leftMargin = mParamsLeft.leftMargin + x;
                        int spanSize = calculateSpanSize(leftMargin, mParamsRight.rightMargin);
                        // A move that would shrink the span below mMinWidth is consumed but
                        // ignored, leaving the handle where it was.
                        if (spanSize < mMinWidth) return true;
                        // The second clause is the same as requiring a positive span for the
                        // candidate left margin.
                        if (leftMargin > 0 && (mWidthView - (mWidthRight + leftMargin + mWidthLeft)) > mParamsRight.rightMargin) {
                            mParamsLeft.leftMargin = leftMargin;
                            // When the span would exceed the maximum, the right handle is pulled
                            // in to sit exactly mMaxWidth after the new start, so the window
                            // slides instead of growing.
                            if (getSpanSize() > mMaxWidth) {
                                mParamsRight.rightMargin = mWidthView - (getStart() + mMaxWidth + mWidthRight);
                            }
                            mButtonLeft.requestLayout();
                            if (mCallback != null) {
                                mCallback.onSpanChanged(getStart(), getEnd());
                            }
                        }
                        break;
                    }
                    // A cancelled gesture only clears the flag, with no click.
                    case MotionEvent.ACTION_CANCEL: {
                        mIsMovingLeft = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (mIsMovingRight) return false;
                        // The touch listener consumes the event, so the click is fired here to
                        // keep click and accessibility handling working.
                        v.performClick();
                        mIsMovingLeft = false;
                        break;
                    }
                }
                return true;
            }
        };

        mButtonLeft.setOnTouchListener(mTouchListener0);

        OnTouchListener mTouchListener1 = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (mIsMovingLeft) return false;
                        mIsMovingRight = true;
                        mWidthView = mRelativeLayout.getWidth();
                        mWidthLeft = mButtonLeft.getWidth();
                        mWidthRight = mButtonRight.getWidth();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (mIsMovingLeft) return false;
                        int x = (int) event.getX();
                        // A finger moving right (positive x) lowers the right margin, which widens
                        // the span.
                        int rightMargin = mParamsRight.rightMargin - x;
                        int spanSize = calculateSpanSize(mParamsLeft.leftMargin, rightMargin);
                        if (spanSize < mMinWidth) return true;
                        if (rightMargin > 0 && (mWidthView - (mWidthRight + rightMargin + mWidthLeft)) > mParamsLeft.leftMargin) {
                            mParamsRight.rightMargin = rightMargin;
                            if (getSpanSize() > mMaxWidth) {
                                // Over the maximum, the left handle is pulled along so the start
                                // sits mMaxWidth before the end.
                                mParamsLeft.leftMargin = getEnd() - (mMaxWidth + mWidthLeft);
                            }
                            mButtonRight.requestLayout();
                            if (mCallback != null) {
                                mCallback.onSpanChanged(getStart(), getEnd());
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        mIsMovingRight = false;
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (mIsMovingLeft) return false;
                        v.performClick();
                        mIsMovingRight = false;
                        break;
                    }

                }
                return true;
            }
        };
        mButtonRight.setOnTouchListener(mTouchListener1);
    }

    /**
     * Evaluates candidate margins without applying them, using the same formula as getEnd minus
     * getStart. Example: width 400, both margins 90, both handles 20: 400 - 110 - 110 = 180.
     */
    private int calculateSpanSize(int leftMargin, int rightMargin) {
        int left = leftMargin + mWidthLeft;
        return mWidthView - (rightMargin + mWidthRight) - left;
    }

    private int getSpanSize() {
        return getEnd() - getStart();
    }

    public float getSpanMinutes() {
        return mSpanMinutes;
    }

    public void setSpanMinutes(float span) {
        mSpanMinutes = span;
        update();
    }

    /**
     * X position just right of the left handle, based on the last measured handle width.
     */
    public int getStart() {
        return mParamsLeft.leftMargin + mWidthLeft;
    }

    /**
     * X position just left of the right handle, measured from the right edge of the view.
     */
    public int getEnd() {
        return mWidthView - (mParamsRight.rightMargin + mWidthRight);
    }

    public float getPixelsPerMinute() {
        return mPixelsPerMinute;
    }

    /**
     * The cast truncates, e.g. 12.5 px/min gives max 125 and min 25.
     */
    public void setPixelsPerMinute(float pixelsPerMinute) {
        mPixelsPerMinute = pixelsPerMinute;
        mMaxWidth = (int) (MAX_MINUTES * mPixelsPerMinute);
        mMinWidth = (int) (MIN_MINUTES * mPixelsPerMinute);
        update();
    }

    /**
     * Re-centres a window of mSpanMinutes * mPixelsPerMinute pixels without clamping it to the
     * min/max widths. Example: 5 min at 20 px/min is 100 px; with view 400 and handles 20,
     * leftMargin = 150 - 20 = 130 and rightMargin = 400 - (150+100+20) = 130.
     */
    public void update() {
        mRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                mWidthView = mRelativeLayout.getWidth();
                mWidthLeft = mButtonLeft.getWidth();
                mWidthRight = mButtonRight.getWidth();

                //Set width in pixels (set margins)
                float width = mSpanMinutes * mPixelsPerMinute;
                mParamsLeft.leftMargin = ((mWidthView - (int) width) / 2) - mWidthLeft;
                // Uses getStart, so the left margin must be set first.
                mParamsRight.rightMargin = mWidthView - (getStart() + (int) width + mWidthRight);
                mButtonLeft.requestLayout();
                mButtonRight.requestLayout();
            }
        });
    }


    /**
     * May be null; both listeners check before calling it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
