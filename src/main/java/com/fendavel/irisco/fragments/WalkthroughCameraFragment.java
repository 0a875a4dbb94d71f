/*
 * Shows one page of a walkthrough overlay for a camera screen, pointing at the control passed to
 * the constructor. onCreateView finds the overlay views and sets up a single-thread executor, a
 * main-thread handler and a spacing unit. onResume picks a layout from the id of the target view:
 * it places the position image, the arrow drawable and the label text, and for one target it
 * starts a looping frame animation. Every deferred step goes through View.post or the main handler
 * and first fetches the fragment from a weak reference, giving up if it is gone. onPause hides the
 * position image, which is also the signal that stops the animation loop.
 */
package com.fendavel.irisco.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The instance must be built with the five-argument constructor for onResume to draw anything,
 * because every branch depends on mView.
 */
public class WalkthroughCameraFragment extends Fragment
{
    private int mCornerRadius;
    /**
     * Spacing unit of 4 dp in pixels; the arrow and label offsets are multiples of it (2x, 3x or
     * 6x).
     */
    private int mPadding;
    private float mDensity;
    /**
     * Target rectangle, read by the preset-1, camera-view and fallback branches; the fallback
     * branch edits its top in place in landscape.
     */
    private Rect mRect;
    /**
     * Set after the landscape shift is applied to mRect, so that later onResume calls do not
     * subtract the action bar height again.
     */
    private boolean mIsRectShifted;
    private String mLabel;
    private int mPageIndex;
    /**
     * Drawn as the background of the position image only in the preset-1 branch.
     */
    private Bitmap mBitmap;
    private FrameLayout mFrameLayoutRoot;
    private TextView mTextViewLabel;
    private ImageView mImageViewPosition;
    private ImageView mImageViewArrow;
    /**
     * Runs playInfoAnimation's frame loop off the main thread. It is created in onCreateView and
     * shut down in onDestroyView.
     */
    private ExecutorService mExecutorService;
    /**
     * Posts frame changes and the end callback from the executor thread back to the UI thread.
     */
    private Handler mHandlerMain;
    /**
     * Control being explained; its id alone decides which layout branch onResume takes.
     */
    private View mView;
    private View mViewRoot;

    /**
     * With this constructor mView stays null, so onResume and onPause skip all of their work and
     * the page stays blank.
     */
    public WalkthroughCameraFragment()
    {

    }

    /**
     * Fields are stored as given. The layout branches in onResume read aRect without a null check,
     * so it is expected to be non-null for those targets.
     */
    public WalkthroughCameraFragment(int aPageIndex, View aView, String aLabel, Rect aRect, Bitmap aBitmap)
    {
        mPageIndex = aPageIndex;
        mView = aView;
        mLabel = aLabel;
        mRect = aRect;
        mBitmap = aBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves attaching the view to the fragment machinery; the view is still
        // used for its container's layout params.
        View view = inflater.inflate(R.layout.fragment_walkthrough_camera, container, false);
        mFrameLayoutRoot = view.findViewById(R.id.frameLayoutWalkthroughCameraFragment);
        mTextViewLabel = view.findViewById(R.id.textViewLabelWalkthroughCameraFragment);
        mImageViewPosition = view.findViewById(R.id.imageViewPositionWalkthroughCameraFragment);
        mImageViewArrow = view.findViewById(R.id.imageViewArrowWalkthroughCameraFragment);
        // A new executor is made for each view creation, which pairs with the shutdown in
        // onDestroyView.
        mExecutorService = Executors.newSingleThreadExecutor();
        mHandlerMain = new Handler(Looper.getMainLooper());
        mViewRoot = view;
        WeakReference<View> weakView = new WeakReference<>(view);
        mDensity = getResources().getDisplayMetrics().density;
        // Both values are 4 dp; with a density of 2.0 each becomes 8 px.
        mCornerRadius = (int)(4*mDensity);
        mPadding = (int)(4*mDensity);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // shutdown rejects new tasks but does not interrupt a running one. The frame loop stops
        // only when its visibility check fails.
        mExecutorService.shutdown();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hiding the position image with GONE makes the next visibility check in
        // playInfoAnimation's loop fail, which ends the camera-view animation.
        if(mView != null)
        {
            if(mView.getId() == R.id.RiscoCamView)
            {
                if(mView.getId() == R.id.RiscoCamView)
                {
                    mImageViewPosition.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each posted Runnable below fetches the fragment through this reference and returns early
        // if it has been collected.
        final WeakReference<WalkthroughCameraFragment> weakThis = new WeakReference<>(this);
        // A null target, as after the no-arg constructor, leaves the overlay as inflated.
        if(mView != null)
        {
            if(mView.getId() == R.id.buttonPreset1CameraFragment)
            {
                // The preset-1 case shows the supplied bitmap at the target's top-left corner at
                // its own size. The arrow is placed under the target, and the label is placed
                // later, after the arrow is laid out.
                ViewGroup.MarginLayoutParams marginLayoutParamsPosition = (ViewGroup.MarginLayoutParams)mImageViewPosition.getLayoutParams();
                marginLayoutParamsPosition.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                marginLayoutParamsPosition.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                marginLayoutParamsPosition.setMargins(mRect.left, mRect.top, 0, 0);
                ViewGroup.MarginLayoutParams marginLayoutParamsArrow = (ViewGroup.MarginLayoutParams)mImageViewArrow.getLayoutParams();
                marginLayoutParamsArrow.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                marginLayoutParamsArrow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Example with padding 8, rect left 100, top 200, width 60, height 40: the arrow
                // margins are (100 + 30 - 16, 200 + 40 + 16) = (114, 256), so the arrow sits below
                // the middle of the target.
                marginLayoutParamsArrow.setMargins(mRect.left + mRect.width()/2 - mPadding*2, mRect.top + mRect.height() + mPadding*2, 0, 0);

                mImageViewPosition.setLayoutParams(marginLayoutParamsPosition);
                mImageViewPosition.setBackground(new BitmapDrawable(getResources(), mBitmap));

                mImageViewArrow.setLayoutParams(marginLayoutParamsArrow);
                mImageViewArrow.setBackground(DesignController.ResourcesCompatSupport(getContext(), R.drawable.walkthrough_left_up));

                // The label position depends on the arrow's getX and getWidth, so it is computed
                // in a Runnable posted after the new layout params are set, not straight away.
                mImageViewArrow.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                        if(walkthroughCameraFragment == null)
                        {
                            return;
                        }

                        ViewGroup.MarginLayoutParams marginLayoutParamsLabel = (ViewGroup.MarginLayoutParams)mTextViewLabel.getLayoutParams();
                        marginLayoutParamsLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        marginLayoutParamsLabel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // Example with the arrow at x 114, y 256 and 48 px wide, padding 8: the
                        // label goes to (114 + 48 + 24, 256 - 48) = (186, 208), to the right of
                        // the arrow and slightly above it.
                        marginLayoutParamsLabel.setMargins((int)walkthroughCameraFragment.mImageViewArrow.getX() + walkthroughCameraFragment.mImageViewArrow.getWidth() + walkthroughCameraFragment.mPadding*3,
                                                           (int)walkthroughCameraFragment.mImageViewArrow.getY() - walkthroughCameraFragment.mPadding*6, 0, 0);

                        walkthroughCameraFragment.mTextViewLabel.setLayoutParams(marginLayoutParamsLabel);
                        walkthroughCameraFragment.mTextViewLabel.setText(mLabel);
                    }
                });
            }
            else if(mView.getId() == R.id.RiscoCamView)
            {
                // For the camera view the position image covers the rect exactly. There is no
                // arrow or label; the frame animation started at the end of onResume fills the
                // image.
                ViewGroup.MarginLayoutParams marginLayoutParamsPosition = (ViewGroup.MarginLayoutParams)mImageViewPosition.getLayoutParams();
                marginLayoutParamsPosition.width = mRect.width();
                marginLayoutParamsPosition.height = mRect.height();
                // The top margin is raised by 2 dp; at density 2.0 that is 4 px above rect.top.
                marginLayoutParamsPosition.setMargins(mRect.left, mRect.top-(int)(2*mDensity), 0, 0);

                mImageViewPosition.setLayoutParams(marginLayoutParamsPosition);
                mImageViewArrow.setBackground(null);
            }
            else if(mView.getId() == R.id.buttonPresetSetCameraFragment)
            {
                // Posting on the target view lets its getX and getY be read after it has been laid
                // out. The three nested posts place the pin, then the arrow, then the label,
                // because each step needs the size of the one before.
                mView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                        if(walkthroughCameraFragment == null)
                        {
                            return;
                        }

                        ViewGroup.MarginLayoutParams marginLayoutParamsPosition = (ViewGroup.MarginLayoutParams)walkthroughCameraFragment.mImageViewPosition.getLayoutParams();
                        marginLayoutParamsPosition.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        marginLayoutParamsPosition.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // The pin uses the target's own position in its parent, not mRect, so the
                        // parent is expected to share the overlay's coordinate origin.
                        marginLayoutParamsPosition.setMargins((int)walkthroughCameraFragment.mView.getX(), (int)walkthroughCameraFragment.mView.getY(), 0, 0);
                        walkthroughCameraFragment.mImageViewPosition.setLayoutParams(marginLayoutParamsPosition);
                        walkthroughCameraFragment.mImageViewArrow.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.walkthrough_right_up));
                        walkthroughCameraFragment.mImageViewPosition.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.push_pin));

                        walkthroughCameraFragment.mImageViewArrow.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                                if(walkthroughCameraFragment == null)
                                {
                                    return;
                                }

                                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)walkthroughCameraFragment.mImageViewArrow.getLayoutParams();
                                marginLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                marginLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                // Example with the target at x 300, y 100, 80 x 40 px, a 48 px
                                // wide arrow and padding 8: the arrow goes to (300 - 48 + 40 + 16,
                                // 100 + 40 + 16) = (308, 156), under the target.
                                marginLayoutParams.setMargins((int)walkthroughCameraFragment.mView.getX() - walkthroughCameraFragment.mImageViewArrow.getWidth() + walkthroughCameraFragment.mView.getWidth()/2 + walkthroughCameraFragment.mPadding*2,
                                                              (int)walkthroughCameraFragment.mView.getY() + walkthroughCameraFragment.mView.getHeight() + walkthroughCameraFragment.mPadding*2, 0, 0);
                                walkthroughCameraFragment.mImageViewArrow.setLayoutParams(marginLayoutParams);
                                walkthroughCameraFragment.mImageViewArrow.setBackground(DesignController.ResourcesCompatSupport(getContext(), R.drawable.walkthrough_right_up));

                                walkthroughCameraFragment.mImageViewArrow.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                                        if(walkthroughCameraFragment == null)
                                        {
                                            return;
                                        }

                                        ViewGroup.MarginLayoutParams marginLayoutParamsLabel = (ViewGroup.MarginLayoutParams)walkthroughCameraFragment.mTextViewLabel.getLayoutParams();
                                        marginLayoutParamsLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        marginLayoutParamsLabel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        // The label is shifted 180 dp left of the arrow (360 px at
                                        // density 2.0) so that it sits on the arrow's left side;
                                        // its top is 6 paddings above the arrow.
                                        marginLayoutParamsLabel.setMargins((int)walkthroughCameraFragment.mImageViewArrow.getX() - (int)(180*walkthroughCameraFragment.mDensity),
                                                                           (int)walkthroughCameraFragment.mImageViewArrow.getY() - walkthroughCameraFragment.mPadding*6, 0, 0);

                                        walkthroughCameraFragment.mTextViewLabel.setLayoutParams(marginLayoutParamsLabel);
                                        walkthroughCameraFragment.mTextViewLabel.setText(mLabel);
                                    }
                                });
                            }
                        });
                    }
                });
            }
            else
            {
                // Both images stay invisible while they are resized and repositioned across
                // several posts. They become visible only in the last Runnable, after the label is
                // placed.
                mImageViewPosition.setVisibility(View.INVISIBLE);
                mImageViewArrow.setVisibility(View.INVISIBLE);
                ViewGroup.MarginLayoutParams marginLayoutParamsPosition = (ViewGroup.MarginLayoutParams)mImageViewPosition.getLayoutParams();
                // mView's size is read straight away; if the target has not been laid out yet,
                // both values are 0.
                marginLayoutParamsPosition.width = mView.getWidth();
                marginLayoutParamsPosition.height = mView.getHeight();
                //In landscape the position is shifted up by the action bar height
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsRectShifted)
                {
                    int actionBarHeight = ConstantsRisco.getActionBarSize(getContext());
                    // Example: with mRect.top 400 and an action bar 112 px high, the top becomes
                    // 288 and mIsRectShifted blocks a second shift on the next resume.
                    mRect.top = mRect.top - actionBarHeight;
                    mIsRectShifted = true;
                }
                // The right and bottom margins are 0, so only left and top position the image
                // inside the FrameLayout.
                marginLayoutParamsPosition.setMargins(mRect.left,mRect.top, 0, 0);
                mImageViewPosition.setLayoutParams(marginLayoutParamsPosition);
                // The drawable choice runs after the size change above has been applied.
                mImageViewPosition.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                        if(walkthroughCameraFragment == null)
                        {
                            return;
                        }

                        // The compass target gets a left-down arrow with the label to its right;
                        // every other target in this branch gets the rotate drawable with the
                        // label to the left.
                        if(mView.getId() == R.id.buttonPtzCompassCameraFragment)
                        {
                            walkthroughCameraFragment.mImageViewPosition.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.compass));
                            walkthroughCameraFragment.mImageViewArrow.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.walkthrough_left_down));

                            walkthroughCameraFragment.mImageViewArrow.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ViewGroup.MarginLayoutParams marginLayoutParamsArrow = (ViewGroup.MarginLayoutParams)mImageViewArrow.getLayoutParams();
                                    marginLayoutParamsArrow.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    marginLayoutParamsArrow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    // The arrow is placed above the target and needs its own
                                    // height, so it runs after the new background is set. Example:
                                    // rect top 400, arrow 48 px high, padding 8 gives a top margin
                                    // of 400 - 48 - 16 = 336.
                                    marginLayoutParamsArrow.setMargins(mRect.left + mPadding*2, mRect.top - mImageViewArrow.getHeight() - mPadding*2, 0, 0);
                                    mImageViewArrow.setLayoutParams(marginLayoutParamsArrow);

                                    mImageViewArrow.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                                            if(walkthroughCameraFragment == null)
                                            {
                                                return;
                                            }

                                            ViewGroup.MarginLayoutParams marginLayoutParamsLabel = (ViewGroup.MarginLayoutParams)walkthroughCameraFragment.mTextViewLabel.getLayoutParams();
                                            marginLayoutParamsLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            marginLayoutParamsLabel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            // Example with the arrow at (116, 336), 48 x 48 px,
                                            // padding 8: the label goes to (116 + 48 + 16, 336 -
                                            // 48 - 16) = (180, 272).
                                            marginLayoutParamsLabel.setMargins((int)walkthroughCameraFragment.mImageViewArrow.getX() + walkthroughCameraFragment.mImageViewArrow.getWidth() + walkthroughCameraFragment.mPadding*2,
                                                                               (int)walkthroughCameraFragment.mImageViewArrow.getY() - walkthroughCameraFragment.mImageViewArrow.getHeight() - walkthroughCameraFragment.mPadding*2, 0, 0);
                                            walkthroughCameraFragment.mTextViewLabel.setLayoutParams(marginLayoutParamsLabel);
                                            walkthroughCameraFragment.mTextViewLabel.setText(mLabel);
                                            // Both images are shown only now, so they never appear
                                            // at their inflated positions.
                                            walkthroughCameraFragment.mImageViewPosition.setVisibility(View.VISIBLE);
                                            walkthroughCameraFragment.mImageViewArrow.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            walkthroughCameraFragment.mImageViewPosition.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.rotate_camera));
                            walkthroughCameraFragment.mImageViewArrow.setBackground(DesignController.ResourcesCompatSupport(walkthroughCameraFragment.getContext(), R.drawable.walkthrough_right_down));

                            walkthroughCameraFragment.mImageViewArrow.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ViewGroup.MarginLayoutParams marginLayoutParamsArrow = (ViewGroup.MarginLayoutParams)mImageViewArrow.getLayoutParams();
                                    marginLayoutParamsArrow.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    marginLayoutParamsArrow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    // The arrow starts 6 paddings left of the rect (48 px at
                                    // padding 8) and one arrow height plus 2 paddings above it.
                                    marginLayoutParamsArrow.setMargins(mRect.left - mPadding*6, mRect.top - mImageViewArrow.getHeight() - mPadding*2, 0, 0);
                                    mImageViewArrow.setLayoutParams(marginLayoutParamsArrow);

                                    mImageViewArrow.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                                            if(walkthroughCameraFragment == null)
                                            {
                                                return;
                                            }

                                            ViewGroup.MarginLayoutParams marginLayoutParamsLabel = (ViewGroup.MarginLayoutParams)walkthroughCameraFragment.mTextViewLabel.getLayoutParams();
                                            marginLayoutParamsLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            marginLayoutParamsLabel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            // As in the preset-set branch, the label sits 180 dp
                                            // left of the arrow. The vertical gap here is 3
                                            // paddings instead of 2.
                                            marginLayoutParamsLabel.setMargins((int)walkthroughCameraFragment.mImageViewArrow.getX() - (int)(180*walkthroughCameraFragment.mDensity),
                                                                               (int)walkthroughCameraFragment.mImageViewArrow.getY() - walkthroughCameraFragment.mImageViewArrow.getHeight() - walkthroughCameraFragment.mPadding*3, 0, 0);

                                            walkthroughCameraFragment.mTextViewLabel.setLayoutParams(marginLayoutParamsLabel);
                                            walkthroughCameraFragment.mTextViewLabel.setText(mLabel);
                                            walkthroughCameraFragment.mImageViewPosition.setVisibility(View.VISIBLE);
                                            walkthroughCameraFragment.mImageViewArrow.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }

        if(mView != null)
        {
            // The camera view also gets the looping arrow animation; the other targets show static
            // drawables.
            if(mView.getId() == R.id.RiscoCamView)
            {
                mImageViewPosition.setVisibility(View.VISIBLE);
                // 40 ms per frame is about 25 frames per second; one pass through indices 1 to 62
                // takes about 2.5 s.
                playInfoAnimation(weakThis, getInfoIds(), 40, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        WalkthroughCameraFragment walkthroughCameraFragment = null;
                        if(weakThis != null)
                        {
                            walkthroughCameraFragment = weakThis.get();
                        }
                        if(walkthroughCameraFragment == null)
                        {
                            return;
                        }

                        // The image is hidden again when the loop ends, whether the loop stopped
                        // because onPause set GONE or for another visibility change.
                        mImageViewPosition.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
            }
        }
    }

    /**
     * Plays aArrayIds as frames on the position image from the executor thread, so that loading
     * the drawables does not block the UI. Each drawable is loaded on the worker thread, and
     * setting it as the background is posted to the main thread. The loop repeats until the image
     * is no longer VISIBLE, then aAnimationListener.onAnimationEnd is called on the main thread
     * with a null animation. aArrayIds needs at least one entry.
     */
    private void playInfoAnimation(WeakReference<WalkthroughCameraFragment> weakThis, final int[] aArrayIds, final int aFrameTime, final Animation.AnimationListener aAnimationListener)
    {
        // On the single-thread executor, a second call queues behind a running loop instead of
        // running at the same time.
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                if(walkthroughCameraFragment == null)
                {
                    return;
                }

                // The fragment was checked above, so getResources and getContext are expected to
                // be non-null when the task starts.
                boolean isRunning = true;
                Resources resources = getResources();
                Resources.Theme theme = getContext().getTheme();
                final Drawable drawable;
                // Before Lollipop, the two-argument getDrawable(int, Theme) is not available, so
                // ContextCompat loads the frame with the activity's theme instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    drawable = ContextCompat.getDrawable(getActivity(), aArrayIds[0]);
                }
                else
                {
                    drawable = resources.getDrawable(aArrayIds[0], theme);
                }
                // Frame 0 is shown once at the start; the loop below begins at index 1.
                mHandlerMain.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                        if(walkthroughCameraFragment == null)
                        {
                            return;
                        }

                        setInfoViewBg(drawable);
                    }
                });
                // Marks when the last frame was posted, so that the loading time of the next frame
                // can be taken out of its wait.
                long currentTime = System.currentTimeMillis();

                //Frames repeat until the position view is no longer visible
                int arrayIdsLength = aArrayIds.length;
                // Each pass checks isRunning before loading the next frame. A loop that has ended
                // therefore posts no more frames.
                for(int i = 1; i < arrayIdsLength && isRunning; i++)
                {
                    final Drawable d;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        d = ContextCompat.getDrawable(getActivity(), aArrayIds[i]);
                    }
                    else
                    {
                        d = resources.getDrawable(aArrayIds[i], theme);
                    }
                    // Example: with aFrameTime 40, if loading took 15 ms, the wait is 25 ms; if it
                    // took 50 ms, the delay is -10 and the frame is posted at once.
                    long timeSpent = System.currentTimeMillis() - currentTime;
                    long delay = aFrameTime - timeSpent;

                    if (delay > 0)
                    {
                        try
                        {
                            // An interrupt only shortens this wait; the loop carries on.
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    // Background changes must happen on the UI thread, so each frame is handed to
                    // the main handler.
                    mHandlerMain.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            WalkthroughCameraFragment walkthroughCameraFragment = weakThis.get();
                            if(walkthroughCameraFragment == null)
                            {
                                return;
                            }

                            setInfoViewBg(d);
                        }
                    });

                    // The time is reset after posting, so the next wait is measured from this
                    // frame.
                    currentTime = System.currentTimeMillis();
                    // Visibility is what stops the loop: GONE from onPause or onAnimationEnd, or
                    // INVISIBLE, makes it exit after this frame.
                    isRunning = mImageViewPosition.getVisibility() == View.VISIBLE ? true : false;
                    // With 63 ids the last index is 62. Resetting i to 1 lets the loop's i++ make
                    // the next frame index 2, so each later cycle runs frames 2 to 62.
                    if(i == arrayIdsLength-1)
                    {
                        i = 1;
                    }
                }

                // Runs after the loop exits, even if the fragment has since been collected,
                // because this Runnable does not check the weak reference.
                mHandlerMain.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        aAnimationListener.onAnimationEnd(null);
                    }
                });
            }
        });
    }

    /**
     * Must run on the main thread; playInfoAnimation calls it only from Runnables posted to
     * mHandlerMain.
     */
    private void setInfoViewBg(Drawable drawable)
    {
        mImageViewPosition.setBackground(drawable);
    }

    /**
     * Returns a new array on each call. The index order is the frame order, with index 0 shown
     * only once per playInfoAnimation call.
     */
    private int[] getInfoIds()
    {
        return new int[]{R.drawable.arrows2_00000,R.drawable.arrows2_00001,R.drawable.arrows2_00002,R.drawable.arrows2_00003,R.drawable.arrows2_00004,R.drawable.arrows2_00005,R.drawable.arrows2_00006,R.drawable.arrows2_00007,R.drawable.arrows2_00008,R.drawable.arrows2_00009,R.drawable.arrows2_00010,R.drawable.arrows2_00011,R.drawable.arrows2_00012,R.drawable.arrows2_00013,R.drawable.arrows2_00014,R.drawable.arrows2_00015,R.drawable.arrows2_00016,R.drawable.arrows2_00017,R.drawable.arrows2_00018,R.drawable.arrows2_00019,R.drawable.arrows2_00020,R.drawable.arrows2_00021,R.drawable.arrows2_00022,R.drawable.arrows2_00023,R.drawable.arrows2_00024,R.drawable.arrows2_00025,R.drawable.arrows2_00026,R.drawable.arrows2_00027,R.drawable.arrows2_00028,R.drawable.arrows2_00029,R.drawable.arrows2_00030,R.drawable.arrows2_00031,R.drawable.arrows2_00032,R.drawable.arrows2_00033,R.drawable.arrows2_00034,R.drawable.arrows2_00035,R.drawable.arrows2_00036,R.drawable.arrows2_00037,R.drawable.arrows2_00038,R.drawable.arrows2_00039,R.drawable.arrows2_00040,R.drawable.arrows2_00041,R.drawable.arrows2_00042,R.drawable.arrows2_00043,R.drawable.arrows2_00044,R.drawable.arrows2_00045,R.drawable.arrows2_00046,R.drawable.arrows2_00047,R.drawable.arrows2_00048,R.drawable.arrows2_00049,R.drawable.arrows2_00050,R.drawable.arrows2_00051,R.drawable.arrows2_00052,R.drawable.arrows2_00053,R.drawable.arrows2_00054,R.drawable.arrows2_00055,R.drawable.arrows2_00056,R.drawable.arrows2_00057,R.drawable.arrows2_00058,R.drawable.arrows2_00059,R.drawable.arrows2_00060,R.drawable.arrows2_00061,R.drawable.arrows2_00062};
    }

}
