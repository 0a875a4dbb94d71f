/*
 * Runs a paged strip of quick buttons for one camera id. A ViewPager shows up to three buttons per
 * page, with page dots, an edit panel, a loading view and a hover overlay used for
 * drag-to-reorder. setupQuickButtonsView must run first: it binds views from the given root,
 * builds or reuses the adapter, and installs click, page-change, touch and lifecycle listeners,
 * plus two delayed page-flip runnables that later methods rely on. During a rearrange drag,
 * touches from the pager or from a single button go to onTouchMove, which moves the hover,
 * previews the shifted slots with animations and flips pages near the edges. onTouchUp then
 * reorders the user's button list in place, redraws the pages and sends a snapshot of the full map
 * to the server on a background job.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsAdapter;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.OnSystemRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class QuickButtonsDoorController implements QuickButtonsEditListener {
    private static final String TAG = "QuickButtonsController";
    /**
     * Delay in milliseconds between the finger entering a pager edge zone during a drag and the
     * page flip that onTouchMove schedules.
     */
    private static final int TIME_CHANGE_PAGE = 1000;
    /**
     * Minimum gap in milliseconds between two scheduled page flips. onTouchMove compares it with
     * mPostChangePageTime, so a finger held at an edge schedules at most one flip every two
     * seconds, and each flip lands one second after it is scheduled.
     */
    private static final int TIME_CHANGE_PAGE_TIMEOUT = 2000;

    private LinearLayout mLinearLayoutImageButtons;
    private LinearLayout mLinearLayoutAddQuickButtonsBg;
    private LinearLayout mLinearLayoutAddQuickButtons;
    private RelativeLayout mRelativeLayoutEditQuickButtons;
    private ImageButton mButtonAddQuickButtons;
    private Button mButtonApplyToAllQuickButtons;
    private ImageButton mButtonApplyQuickButtons;
    private RelativeLayout mRelativeLayoutQuickButtons;
    private RelativeLayout mRelativeLayoutQuickButtonHover;
    private ImageButton mImageButtonQuickButtonHover;
    private TextView mTextViewQuickButtonHover;
    private ImageButton mButtonEditQuickButtons;
    private TextView mTextViewMessage;

    private ViewPager mViewPagerQuickButtons;
    private ImageView mImageViewQuickButtonsPage1;
    private ImageView mImageViewQuickButtonsPage2;
    private ImageView mImageViewQuickButtonsPage3;

    private LinearLayout mLinearLayoutLoadingView;
    /**
     * Last touch position in pager coordinates. ACTION_DOWN, onTouchMove and onTouchQuickButtons
     * write it. onTouchUp reads x to pick the drop slot, and setQuickButtonsRearrangeMode uses y
     * as the hover's top margin.
     */
    private int mXTouchQuickButtons;
    private int mYTouchQuickButtons;
    /**
     * The hover overlay's layout params, captured in the runnable posted after the first layout
     * pass. They stay null until then. onTouchMove and setQuickButtonsRearrangeMode change its
     * margins in place and then request a layout.
     */
    private ViewGroup.MarginLayoutParams mLayoutParamsQuickButtonHover;
    private View mTouchCurrentViewQuickButtons;
    private View mTouchPreviosViewQuickButtons;
    /**
     * The item being dragged. setQuickButtonsRearrangeMode sets it, or the first onTouchMove over
     * an occupied slot sets it if it is still null. onTouchUp clears it at the end of every call.
     * List remove and indexOf match it by equals.
     */
    private QuickButtonItem mQuickButtonItemInitial;
    /**
     * This controller's own adapter. It is created in setupQuickButtonsView while null and cleared
     * by releaseResorces.
     */
    private QuickButtonsAdapter mAdapterQuickButtons;
    private Handler mHandlerMain;
    /**
     * Slot 0 to 2 whose preview was drawn last during a drag. The value -1 forces the next
     * onTouchMove to redraw. The page-flip runnables and onTouchUp reset it to -1 so that a new
     * page is previewed from scratch.
     */
    private int mPositionQuickButtonPrevious = -1;
    /**
     * Passed as the slot when onTouchUp leaves rearrange mode. With false,
     * setQuickButtonsRearrangeMode does not read the slot.
     */
    private int mPositionQuickButtonCurrent = -1;
    /**
     * While true, the pager's touch listener consumes down, move and other events, so the pager
     * does not swipe under the drag. Only setQuickButtonsRearrangeMode changes it.
     */
    private boolean mIsQuickButtonsRearangeMode;
    /**
     * Pixel height of the button row, read from resources. It is the lower clamp bound for the
     * hover's y position.
     */
    private int mHeightQuickButtons;
    private int mWidthQuickButtons;
    /**
     * One third of the measured row width, so each slot is this wide. For example, a row 1080 px
     * wide gives 360 px slots, and slot boundaries at 360 and 720.
     */
    private int mWidthQuickButton;
    /**
     * Equal to the slot width. Half of it marks the edge zones: with 360 px, the left zone is x <
     * 180 and the right zone is x > 900 on a 1080 px row.
     */
    private int mWidthQuickButtonHover;
    /**
     * Time in milliseconds when the last page flip was scheduled. It is the reference point for
     * TIME_CHANGE_PAGE_TIMEOUT.
     */
    private long mPostChangePageTime;
    private WeakReference<FragmentActivity> mWeakActivity;
    private WeakReference<Fragment> mWeakFragment;
    /**
     * The host fragment's child manager, where the lifecycle callbacks are registered.
     * onDestroyView unregisters them from the same manager.
     */
    private FragmentManager mChildFragmentManager;
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;
    /**
     * Child fragments currently attached, kept by the lifecycle callbacks. onTouchUp redraws each
     * QuickButtonsFragment found here after a drop.
     */
    private ArrayList<Fragment> mArrayFragments;

    private OnSystemRefresh mOnSystemRefreshListener;

    /**
     * Runnables posted by onTouchMove with the flip delay. They are removed again when the finger
     * leaves the edge zone, and always on touch up.
     */
    private Runnable mRunnablePerviousPage;
    private Runnable mRunnableNextPage;
    /**
     * The QuickButtonView under the last button touch. A pager ACTION_UP outside rearrange mode
     * cancels its pending long click.
     */
    private QuickButtonView mOnTouchQuickButtonsView;
    private int mCameraId;
    /**
     * Animation length in milliseconds, from resources. onTouchUp waits this long before redrawing
     * the current page.
     */
    private int mQuickButtonAnimationDuration;
    /**
     * Guard so that showQuickButtonsSelectionFragment opens the selection screen at most once.
     * Only setupQuickButtonsView sets it back to false.
     */
    boolean press = false;
    /**
     * Set from setup. When true, the edit button stays hidden, and an empty list does not show the
     * add background.
     */
    private boolean isIncoming;
    /**
     * The value -1 makes the selection screen replace frame_container. Any other value is the
     * container id it is added to, with a tag.
     */
    private int contentID = -1;

    /**
     * Uses -1, the frame_container path, for the selection screen.
     */
    public QuickButtonsDoorController(){
        contentID = -1;
    }

    /**
     * Adds the selection screen into the given container instead of replacing frame_container.
     */
    public QuickButtonsDoorController(int contentID){
        this.contentID = contentID;
    }

    /**
     * Must be called on the UI thread with a root that holds every id looked up here. Views are
     * bound before setupPageIndicators, which sets their visibility. A second call reuses the
     * existing adapter, registers new listeners, and sets press to false again. Widths stay zero
     * until the posted layout runnable runs, so drag handling before the first layout uses zero
     * sizes.
     */
    public void setupQuickButtonsView(final FragmentActivity activity, final Fragment fragment, View rootView, boolean isInc, int cameraId){
        mLinearLayoutImageButtons = (LinearLayout) rootView.findViewById(R.id.linearLayoutImageButtons);
        press = false;
        isIncoming = isInc;
        mLinearLayoutAddQuickButtonsBg = (LinearLayout) rootView.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment);
        mLinearLayoutAddQuickButtons = (LinearLayout) rootView.findViewById(R.id.linearLayoutAddQuickButtonsCameraFragment);
        mRelativeLayoutEditQuickButtons = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutEditQuickButtonsCameraFragment);
        mButtonAddQuickButtons = (ImageButton) rootView.findViewById(R.id.buttonAddQuickButtonsCameraFragment);
        mButtonApplyToAllQuickButtons = (Button) rootView.findViewById(R.id.buttonApplyToAllQuickButtonsCameraFragment);
        mButtonApplyQuickButtons = (ImageButton) rootView.findViewById(R.id.buttonApplyQuickButtonsCameraFragment);
        mRelativeLayoutQuickButtons = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutQuickButtonsCameraFragment);
        mRelativeLayoutQuickButtonHover = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutQuickButtonHoverCameraFragment);
        mImageButtonQuickButtonHover = (ImageButton) rootView.findViewById(R.id.imageButtonHoverQuickButtonsCameraFragment);
        mTextViewQuickButtonHover = (TextView) rootView.findViewById(R.id.textViewLabelHoverQuickButtonsCameraFragment);
        mButtonEditQuickButtons = (ImageButton) rootView.findViewById(R.id.buttonEditQuickButtonsCameraFragment);
        mTextViewMessage = (TextView) rootView.findViewById(R.id.textViewQuickButtonMessageCameraFragment);

        mViewPagerQuickButtons = (ViewPager) rootView.findViewById(R.id.viewPagerQuickButtonsFragmentCamera);
        mImageViewQuickButtonsPage1 = (ImageView) rootView.findViewById(R.id.imageViewPage1QuickButtonsCameraFragment);
        mImageViewQuickButtonsPage2 = (ImageView) rootView.findViewById(R.id.imageViewPage2QuickButtonsCameraFragment);
        mImageViewQuickButtonsPage3 = (ImageView) rootView.findViewById(R.id.imageViewPage3QuickButtonsCameraFragment);
        mLinearLayoutLoadingView = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoadingQuickButtonsCameraFragment);

        // Height of the quick button
        mHeightQuickButtons = (int) activity.getResources().getDimension(R.dimen.quickbutton_layout_height);
        mQuickButtonAnimationDuration = activity.getResources().getInteger(R.integer.quickbutton_animation_duration);


        // Initial visibility
        mRelativeLayoutQuickButtons.setVisibility(View.GONE);

        this.mCameraId = cameraId;
        mHandlerMain = new Handler(Looper.getMainLooper());
        mWeakActivity = new WeakReference<>(activity);
        mWeakFragment = new WeakReference<>(fragment);
        // Counts buttons with the same filterHA-then-filter chain that onTouchMove, onTouchUp and
        // notifyDataSetChanged use, so page indices computed anywhere agree with the count shown.
        setupPageIndicators(QuickButtonUtils.filter(activity,QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId))).size());


        // Only the first setup after a release creates the adapter. It is bound to that fragment's
        // child fragment manager.
        if (mAdapterQuickButtons == null) {
            mAdapterQuickButtons = new QuickButtonsAdapter(fragment.getChildFragmentManager(), mCameraId);
        }
        // The pager gets this controller's adapter each time, even when the adapter was kept from
        // an earlier setup.
        mViewPagerQuickButtons.setAdapter(mAdapterQuickButtons);

        final WeakReference<QuickButtonsDoorController> quickButtonsControllerWeakReference = new WeakReference<>(this);
        // Returns quietly when the controller, fragment or activity is no longer reachable.
        // Otherwise it posts notifyDataSetChanged to the UI thread, so view and adapter updates
        // run there whatever thread delivers the refresh.
        mOnSystemRefreshListener = system -> {
            final QuickButtonsDoorController quickButtonsController = quickButtonsControllerWeakReference.get();
            if (quickButtonsController == null) {
                return;
            }

            final Fragment fragement =  mWeakFragment.get();
            if (fragement == null) {
                return;
            }

            final FragmentActivity activit = mWeakActivity.get();
            if (activit == null) {
                return;
            }

            activit.runOnUiThread(() -> notifyDataSetChanged());
        };

        mLinearLayoutAddQuickButtons.setOnClickListener(v -> showQuickButtonsSelectionFragment());
        mButtonAddQuickButtons.setOnClickListener(v -> showQuickButtonsSelectionFragment());
        // Leaves edit mode first, then applies this camera's buttons to all cameras. The activity
        // comes from the weak reference and may be null by then.
        mButtonApplyToAllQuickButtons.setOnClickListener(v -> {
            setQuickButtonsEditMode(false);
            QuickButtonUtils.quickButtonsApplyToAll(mWeakActivity.get(), mCameraId, true);
        });

        mButtonApplyQuickButtons.setOnClickListener(v -> setQuickButtonsEditMode(false));
        mButtonEditQuickButtons.setOnClickListener(v -> setQuickButtonsEditMode(true));

        // Widths are read in a posted runnable because a view reports zero width before its first
        // layout. For example, with a 1080 px row the hover becomes 360 px wide, and its params
        // are kept for later margin changes.
        mRelativeLayoutQuickButtons.post(() -> {

            mWidthQuickButtons = mRelativeLayoutQuickButtons.getWidth();
            mWidthQuickButton = mWidthQuickButtons / 3;
            mWidthQuickButtonHover = mWidthQuickButton;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
            layoutParams.width = mWidthQuickButton;
            mRelativeLayoutQuickButtonHover.setLayoutParams(layoutParams);
            mLayoutParamsQuickButtonHover = (ViewGroup.MarginLayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
        });

        mViewPagerQuickButtons.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Updates the dots only when a page rests exactly, with zero pixel offset, not
                // during a swipe. Only positions 0 to 2 have a dot, so a higher position leaves
                // the dots unchanged.
                if (positionOffsetPixels != 0) {
                    return;
                }

                switch (position) {
                    case 0:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_white);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
                        break;

                    case 1:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_white);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
                        break;

                    case 2:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_white);
                        break;

                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe starts settling, the page it settles on is redrawn with the status
                // broadcast name, so its buttons show current state as it comes to rest.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    int position = mViewPagerQuickButtons.getCurrentItem();
                    QuickButtonsFragment fragment  = mAdapterQuickButtons.getFragmentForPosition(position);
                    if (fragment != null) {
                        fragment.displayButtons("risco.system.status.broadcast");
                    }
                }
            }
        });

        // Attach and detach callbacks keep mArrayFragments in step with the child manager.
        // Registration is not recursive, so only direct child fragments are tracked.
        mChildFragmentManager = fragment.getChildFragmentManager();
        mArrayFragments = new ArrayList<>();
        mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                mArrayFragments.add(f);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                mArrayFragments.remove(f);
            }
        };

        mChildFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);


        // Returning true consumes the event, which keeps the pager from swiping while rearranging.
        // Move offsets of minus half a slot and minus half the row height center the hover under
        // the finger. Outside rearrange mode, the only work is cancelling a pending long click on
        // lift.
        mViewPagerQuickButtons.setOnTouchListener((view, motionEvent) -> {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mXTouchQuickButtons = (int) motionEvent.getX();
                    mYTouchQuickButtons = (int) motionEvent.getY();
                    return mIsQuickButtonsRearangeMode;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mIsQuickButtonsRearangeMode) {
                        onTouchMove(motionEvent, - (mWidthQuickButton / 2), - (mHeightQuickButtons / 2));
                        return true;
                    }
                    return false;
                }

                case MotionEvent.ACTION_UP: {

                    if (mIsQuickButtonsRearangeMode) {
                        final int position = mViewPagerQuickButtons.getCurrentItem();
                        // Sets the page that was current at lift again 16 ms later without
                        // animation, so the pager rests on it after the drop.
                        mViewPagerQuickButtons.postDelayed(() -> {
                            mViewPagerQuickButtons.setCurrentItem(position, false);
                        }, 16);

                        onTouchUp();
                        return false;
                    }

                    if (mOnTouchQuickButtonsView != null) {
                        mOnTouchQuickButtonsView.cancelLongClick();
                    }
                    return false;
                }

                default:
                    return mIsQuickButtonsRearangeMode;
            }
        });

        // Flips one page back if one exists. Resetting the previewed slot makes the next move
        // redraw the preview on the new page.
        mRunnablePerviousPage = () -> {
            int position = mViewPagerQuickButtons.getCurrentItem();

            position--;
            if (position >= 0) {
                mViewPagerQuickButtons.setCurrentItem(position, true);
                mPositionQuickButtonPrevious = -1;
            }
        };

        // Flips one page forward only while the position stays below the adapter's count, so the
        // last page never flips further.
        mRunnableNextPage = () -> {
            int count = mAdapterQuickButtons.getCount();
            int position = mViewPagerQuickButtons.getCurrentItem();

            position++;
            if (position < count) {
                mViewPagerQuickButtons.setCurrentItem(position, true);
                mPositionQuickButtonPrevious = -1;
            }
        };
    }

    /**
     * Offsets are added to the finger position to place the hover's top-left corner. The caller
     * passes negative halves so that the hover is centered. This does nothing outside rearrange
     * mode, and it needs the layout params captured after the first layout.
     */
    private void onTouchMove(MotionEvent motionEvent, int offset, int offset2) {
        if (!mIsQuickButtonsRearangeMode) {
            return;
        }

        // On the first move after the hover was hidden, it is filled from the dragged item when
        // one is known, then shown.
        if (mRelativeLayoutQuickButtonHover.getVisibility() == View.INVISIBLE) {
            if (mQuickButtonItemInitial != null) {
                mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
                mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
                mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            }

            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
        }

        mXTouchQuickButtons = (int) motionEvent.getX();
        mYTouchQuickButtons = (int) motionEvent.getY();

        // Edge handling, for a 1080 px row with a 360 px hover: x 950 schedules the next-page flip
        // and x 100 schedules the previous-page flip, if more than 2000 ms have passed since the
        // last one. Between 180 and 900, both pending flips are removed. In the left zone, only a
        // pending next flip is removed.
        if (mXTouchQuickButtons > mWidthQuickButtons - (mWidthQuickButtonHover / 2) && System.currentTimeMillis() - mPostChangePageTime > TIME_CHANGE_PAGE_TIMEOUT) {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnableNextPage, TIME_CHANGE_PAGE);

        } else if (mXTouchQuickButtons < (mWidthQuickButtonHover / 2) && System.currentTimeMillis() - mPostChangePageTime > TIME_CHANGE_PAGE_TIMEOUT) {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnablePerviousPage, TIME_CHANGE_PAGE);

        } else {
            if (mXTouchQuickButtons < mWidthQuickButtons - (mWidthQuickButtonHover / 2)) {
                mHandlerMain.removeCallbacks(mRunnableNextPage);
                if (mXTouchQuickButtons > (mWidthQuickButtonHover / 2)) {
                    mHandlerMain.removeCallbacks(mRunnablePerviousPage);
                }
            }
        }

        // Slot from x, with 360 px slots: x above 720 is slot 2, x above 360 is slot 1, and
        // anything else is slot 0. For example, x 500 gives slot 1.
        int position = 0;
        if (mXTouchQuickButtons > mWidthQuickButton * 2) {
            position = 2;

        } else if (mXTouchQuickButtons > mWidthQuickButton) {
            position = 1;
        }

        QuickButtonsAdapter adapter = (QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter();
        // The current page view must carry its page index as an Integer tag. The cast to int
        // unboxes it, so a null tag would throw.
        RelativeLayout currentRelativeLayout = (RelativeLayout) adapter.getViewForPosition(mViewPagerQuickButtons.getCurrentItem());
        mTouchCurrentViewQuickButtons = QuickButtonsFragment.getQuickButtonView(position, currentRelativeLayout);

        int pageIndex = (int) currentRelativeLayout.getTag();

        // Rebuilds the shown list with the same filter chain used for counting, so the page index
        // times three points at the right item.
        ArrayList<QuickButtonItem> arrayQuickButtonsItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
        arrayQuickButtonsItems = QuickButtonUtils.filterHA(arrayQuickButtonsItems);
        arrayQuickButtonsItems = QuickButtonUtils.filter(mWeakActivity.get(), arrayQuickButtonsItems);
        ArrayList<QuickButtonItem> arrayQuickButtonsItemsByPage = new ArrayList<>();
        int itemCount = arrayQuickButtonsItems.size();

        // Collects items from the page's first shown index, which is 3 for page 1. Only the first
        // three entries of the result feed slots 0 to 2 below.
        for (int i = pageIndex * 3; i < itemCount; i++) {
            QuickButtonItem quickButtonItem = QuickButtonItem.fromQuickButtonItem(arrayQuickButtonsItems.get(i));
            arrayQuickButtonsItemsByPage.add(quickButtonItem);

            if ((i + 2) > itemCount) {
                break;
            }
        }

        // True when the hovered slot holds an item. For example, a page holding two items with the
        // finger over slot 2 gives false.
        boolean isPositionExistingItem = false;
        if (arrayQuickButtonsItemsByPage.size() > position) {
            isPositionExistingItem = true;
        }

        // A drag that began on the pager without a known item adopts the first occupied slot it
        // passes over as the dragged item.
        if (mQuickButtonItemInitial == null) {
            if (isPositionExistingItem) {
                mQuickButtonItemInitial = arrayQuickButtonsItemsByPage.get(position);
            }
        }

        // Redraws only when the hovered slot changes. The dragged item is moved within the page
        // list to that slot. For example, [A,B,C] with A dragged to slot 2 becomes [B,C,A], and to
        // slot 1 becomes [B,A,C]. If the item is not on this page, remove fails and the order
        // stays as it is.
        if (mPositionQuickButtonPrevious != position) {

            mPositionQuickButtonPrevious = position;
            if (arrayQuickButtonsItemsByPage.remove(mQuickButtonItemInitial)) {

                if (position < arrayQuickButtonsItemsByPage.size()) {
                    arrayQuickButtonsItemsByPage.add(position, mQuickButtonItemInitial);

                } else {
                    arrayQuickButtonsItemsByPage.add(mQuickButtonItemInitial);
                }
            }

            // The three slot views on the current page. The items that follow are read from the
            // previewed order and are null for empty slots.
            View quickButtonView0 = QuickButtonsFragment.getQuickButtonView(0, currentRelativeLayout);
            View quickButtonView1 = QuickButtonsFragment.getQuickButtonView(1, currentRelativeLayout);
            View quickButtonView2 = QuickButtonsFragment.getQuickButtonView(2, currentRelativeLayout);

            QuickButtonItem quickButtonItem0 = null;
            QuickButtonItem quickButtonItem1 = null;
            QuickButtonItem quickButtonItem2 = null;

            if (arrayQuickButtonsItemsByPage.size() > 0) {
                quickButtonItem0 = arrayQuickButtonsItemsByPage.get(0);
            }
            if (arrayQuickButtonsItemsByPage.size() > 1) {
                quickButtonItem1 = arrayQuickButtonsItemsByPage.get(1);
            }
            if (arrayQuickButtonsItemsByPage.size() > 2) {
                quickButtonItem2 = arrayQuickButtonsItemsByPage.get(2);
            }

            // Finger over slot 0: slots 1 and 2 are relabelled from the preview, and slot 0 stays
            // hidden under the hover.
            if (position == 0) {

                if (quickButtonItem1 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(1, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(1, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem1.getLabel());
                    }

                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem1.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem1.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (quickButtonItem2 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(2, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(2, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem2.getLabel());
                    }

                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem2.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem2.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                // Slot 1's tag is set to true while its slot 1 animation runs and to false when it
                // ends. A null tag means it never animated.
                Boolean isAnimating = (Boolean) quickButtonView1.getTag();
                if (isAnimating == null) {
                    isAnimating = false;
                }

                // Slides slot 0 right only when slot 0 is showing, and slot 1 is hidden or still
                // animating. The end state hides slot 0 and shows slot 1, unless it holds the
                // dragged item, and slot 2 when it has an item.
                if (quickButtonItem0 != null && quickButtonView0 != null && quickButtonView0.getVisibility() == View.VISIBLE && quickButtonItem1 != null && (quickButtonView1.getVisibility() == View.INVISIBLE || isAnimating == true)) {
                    Animation animationMoveLeft = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
                    QuickButtonItem fQuickButtonItem1 = quickButtonItem1;
                    QuickButtonItem fQuickButtonItem2 = quickButtonItem2;

                    animationMoveLeft.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            quickButtonView0.setVisibility(View.INVISIBLE);

                            if (fQuickButtonItem1 != null && fQuickButtonItem1 != mQuickButtonItemInitial) {
                                if (quickButtonView1 != null) {
                                    quickButtonView1.setVisibility(View.VISIBLE);
                                }
                            }

                            if (fQuickButtonItem2 != null) {
                                if (quickButtonView2 != null) {
                                    quickButtonView2.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    quickButtonView0.startAnimation(animationMoveLeft);

                } else {
                    // With no animation, the same end state is applied at once: slot 0 hidden,
                    // slot 1 shown unless it is the dragged item, and slot 2 shown when filled.
                    if (quickButtonItem0 != null && quickButtonView0 != null) {
                        quickButtonView0.setVisibility(View.INVISIBLE);
                    }


                    if (quickButtonItem1 != null && quickButtonItem1 != mQuickButtonItemInitial) {
                        if (quickButtonView1 != null) {
                            quickButtonView1.setVisibility(View.VISIBLE);
                        }
                    }

                    if (quickButtonItem2 != null) {
                        if (quickButtonView2 != null) {
                            quickButtonView2.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else if (position == 1) {
                // Finger over slot 1: slots 0 and 2 are relabelled from the preview, and slot 1
                // ends hidden under the hover.
                if (quickButtonItem0 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(0, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(0, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem0.getLabel());
                    }
                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem0.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem0.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (quickButtonItem2 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(2, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(2, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem2.getLabel());
                    }
                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem2.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem2.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }


                // A visible slot 1 slides toward whichever neighbour is hidden: left when slot 0
                // is hidden, right when slot 2 is hidden. If neither is hidden, no animation is
                // chosen.
                if (quickButtonItem1 != null && quickButtonView1 != null && quickButtonView1.getVisibility() == View.VISIBLE) {
                    Animation animationMoveLeft = null;
                    if (quickButtonView0 != null && quickButtonView0.getVisibility() == View.INVISIBLE) {
                        animationMoveLeft = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);

                    } else if (quickButtonView2 != null && quickButtonView2.getVisibility() == View.INVISIBLE) {
                        animationMoveLeft = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
                    }

                    if (animationMoveLeft != null) {
                        QuickButtonItem fQuickButtonItem0 = quickButtonItem0;
                        QuickButtonItem fQuickButtonItem2 = quickButtonItem2;
                        animationMoveLeft.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Marks slot 1 as moving, so the slot 0 branch can start its own
                                // slide while this one runs.
                                quickButtonView1.setTag(true);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // End state for slot 1: slot 0 shown if it has an item, slot 1
                                // hidden, slot 2 shown if filled, then the moving mark is cleared.
                                if (fQuickButtonItem0 != null) {
                                    if (quickButtonView0 != null) {
                                        quickButtonView0.setVisibility(View.VISIBLE);
                                    }
                                }

                                quickButtonView1.setVisibility(View.INVISIBLE);

                                if (fQuickButtonItem2 != null) {
                                    if (quickButtonView2 != null) {
                                        quickButtonView2.setVisibility(View.VISIBLE);
                                    }
                                }

                                quickButtonView1.setTag(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        quickButtonView1.startAnimation(animationMoveLeft);

                    } else {
                        // No neighbour was hidden, so the end state is applied directly. Slot 0 is
                        // shown only when slots 0 and 1 both hold items.
                        if (quickButtonItem0 != null && quickButtonItem1 != null && quickButtonView0 != null) {
                            quickButtonView0.setVisibility(View.VISIBLE);
                        }

                        if (quickButtonItem1 != null && quickButtonView1 != null) {
                            quickButtonView1.setVisibility(View.INVISIBLE);
                        }

                        if (quickButtonItem2 != null && quickButtonView2 != null) {
                            quickButtonView2.setVisibility(View.VISIBLE);
                        }
                    }


                } else {
                    // Slot 1 was already hidden or empty, so the same end state as the slot 1
                    // animation is set without motion.
                    if (quickButtonItem0 != null && quickButtonItem1 != null && quickButtonView0 != null) {
                        quickButtonView0.setVisibility(View.VISIBLE);
                    }

                    if (quickButtonItem1 != null && quickButtonView1 != null) {
                        quickButtonView1.setVisibility(View.INVISIBLE);
                    }

                    if (quickButtonItem2 != null && quickButtonView2 != null) {
                        quickButtonView2.setVisibility(View.VISIBLE);
                    }
                }

            } else if (position == 2) {

                // Finger over slot 2: slots 0 and 1 are relabelled from the preview, and slot 2
                // ends hidden under the hover.
                if (quickButtonItem0 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(0, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(0, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem0.getLabel());
                    }
                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem0.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem0.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (quickButtonItem1 != null) {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(1, currentRelativeLayout);
                    ImageButton imageButton = QuickButtonsFragment.getQuickButton(1, currentRelativeLayout);

                    if (textView != null) {
                        textView.setText(quickButtonItem1.getLabel());
                    }
                    if (imageButton != null) {
                        imageButton.setImageResource(quickButtonItem1.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(quickButtonItem1.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                // A visible slot 2 slides left. At the end, slot 0 is shown when slots 0 and 1
                // both have items, slot 1 is shown unless it is the dragged item, and slot 2 is
                // hidden.
                if (quickButtonItem2 != null && quickButtonView2 != null && quickButtonView2.getVisibility() == View.VISIBLE) {
                    Animation animationMoveRight = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
                    QuickButtonItem fQuickButtonItem0 = quickButtonItem0;
                    QuickButtonItem fQuickButtonItem1 = quickButtonItem1;

                    animationMoveRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (fQuickButtonItem0 != null && fQuickButtonItem1 != null) {
                                if (quickButtonView0 != null) {
                                    quickButtonView0.setVisibility(View.VISIBLE);
                                }
                            }

                            if (fQuickButtonItem1 != null && fQuickButtonItem1 != mQuickButtonItemInitial) {
                                if (quickButtonView1 != null) {
                                    quickButtonView1.setVisibility(View.VISIBLE);
                                }
                            }

                            quickButtonView2.setVisibility(View.INVISIBLE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    quickButtonView2.startAnimation(animationMoveRight);
                } else {
                    // Slot 2 was already hidden or empty, so the end state is set directly.
                    if (quickButtonItem0 != null && quickButtonItem1 != null && quickButtonView0 != null) {
                        quickButtonView0.setVisibility(View.VISIBLE);
                    }

                    if (quickButtonItem1 != null && quickButtonItem1 != mQuickButtonItemInitial) {
                        if (quickButtonView1 != null) {
                            quickButtonView1.setVisibility(View.VISIBLE);
                        }
                    }

                    if (quickButtonItem2 != null && quickButtonView2 != null) {
                        quickButtonView2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // Hover position from finger plus offsets. x is capped at width minus half the hover, with
        // no lower cap; y is held between 0 and the row height. For example, on a 1080 px row with
        // a 360 px hover, finger x 1100 with offset -180 gives 920, which is capped to 900.
        ViewGroup.MarginLayoutParams layoutParams = mLayoutParamsQuickButtonHover;
        int x = mXTouchQuickButtons + offset;
        int y = mYTouchQuickButtons + offset2;
        if (x > mWidthQuickButtons - (mWidthQuickButtonHover / 2)) {
            x = mWidthQuickButtons - (mWidthQuickButtonHover / 2);
        }
        if (y > mHeightQuickButtons) {
            y = mHeightQuickButtons;
        }
        if (y < 0) {
            y = 0;
        }
        // The params object belongs to the hover view, so setting margins and requesting a layout
        // moves it.
        layoutParams.setMargins(x, y, 0, 0);
        mRelativeLayoutQuickButtonHover.requestLayout();
    }

    /**
     * Pending flips are removed first, so the page cannot change after the drop. Leaving rearrange
     * mode through setQuickButtonsRearrangeMode also hands the refresh flag back to false. Drag
     * state is cleared even when not rearranging.
     */
    private void onTouchUp() {
        mHandlerMain.removeCallbacks(mRunnablePerviousPage);
        mHandlerMain.removeCallbacks(mRunnableNextPage);

        if (mIsQuickButtonsRearangeMode) {
            setQuickButtonsRearrangeMode(false, mQuickButtonItemInitial, mPositionQuickButtonCurrent);
            mRelativeLayoutQuickButtonHover.setVisibility(View.INVISIBLE);

            if (mTouchPreviosViewQuickButtons != null) {
                mTouchPreviosViewQuickButtons.setVisibility(View.VISIBLE);
                mTouchPreviosViewQuickButtons = null;
            }

            // Drop slot from the last x, with the same thresholds as onTouchMove.
            int position = 0;
            if (mXTouchQuickButtons > mWidthQuickButton * 2) {
                position = 2;

            } else if (mXTouchQuickButtons > mWidthQuickButton) {
                position = 1;
            }

            ViewPager viewPager = mViewPagerQuickButtons;
            QuickButtonsAdapter adapter = (QuickButtonsAdapter) viewPager.getAdapter();
            View currentView = adapter.getViewForPosition(viewPager.getCurrentItem());

            // Page 0 is assumed when the adapter has no view for the current item.
            int pageIndex = 0;
            if (currentView != null) {
                pageIndex = (int) currentView.getTag();
            }

            ArrayList<QuickButtonItem> arrayQuickButtonsItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
            // The drop edits the list returned for this camera in place: remove the dragged item,
            // then reinsert it before the shown item at page * 3 + slot. For example, page 1,
            // slot 2 gives shown index 5. A drop past the last shown item appends.
            arrayQuickButtonsItems.remove(mQuickButtonItemInitial);

            // The shown list is rebuilt after the removal, so its indices skip the dragged item.
            // Example: the full list is [A,H,B,C,D] with H filtered out, and A is dropped on page
            // 0, slot 2. The full list becomes [H,B,C,D], the shown list is [B,C,D], and index 2
            // is D. D sits at full index 3, so the result is [H,B,C,A,D].
            ArrayList<QuickButtonItem> arrayShownItems = QuickButtonUtils.filter(mWeakActivity.get(), QuickButtonUtils.filterHA(arrayQuickButtonsItems));
            int insertIndex = position + (pageIndex * 3);
            if (insertIndex < arrayShownItems.size()) {
                insertIndex = arrayQuickButtonsItems.indexOf(arrayShownItems.get(insertIndex));
            } else {
                insertIndex = arrayQuickButtonsItems.size();
            }
            arrayQuickButtonsItems.add(insertIndex, mQuickButtonItemInitial);

            // Each attached QuickButtonsFragment redraws from the reordered list. With no tracked
            // list, the count is zero.
            int count = mArrayFragments != null ? mArrayFragments.size() : 0;
            for (int i = 0; i < count; i++) {
                Fragment fragment = mArrayFragments.get(i);
                if (fragment instanceof QuickButtonsFragment) {
                    ((QuickButtonsFragment)fragment).displayButtons("risco.system.status.broadcast");
                }
            }

            // A copy of the map is taken on the UI thread before the background job starts. The
            // job then re-authenticates and sends it. canReturnResponseToActivity is checked both before
            // and after the network call, so no dialog is shown once responses may no longer reach
            // the screen.
            final HashMap mapQuickButtons = copyQuickButtonsMap(RGUser.getInstance().getQuickButtonItems());
            // The job runs off the UI thread, so it reaches the activity only through the weak
            // reference.
            ICAPI.execute(() -> {
                RGSystem system = RGSystem.getInstance();
                RGUser currentUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();

                if (ICAPI.canReturnResponseToActivity() == false) {
                    return;
                }

                String userName = currentUser.getUserName();
                String password = currentUser.getPassword();
                // Authenticates with the user's stored name and password. If this fails, the job
                // ends without a message.
                boolean isAuthentication = icapi.authenticate(mWeakActivity.get(), userName, password);

                if (isAuthentication == false) {
                    return;
                }

                String serverUrl = system.getElasURL();
                String authorizationTokenType = currentUser.getAuthorizationTokenType(userName);
                String authorizationToken = currentUser.getAuthorizationToken(userName);

                // Sends the snapshot map with the server URL and token. A nonzero result shows a
                // connection-error dialog on the UI thread, with the activity fetched again there
                // because it may be gone by then.
                AppSettingsSet appSettingsSet = icapi.appSettingsSetQuickButtons(serverUrl, authorizationTokenType, authorizationToken, mapQuickButtons);
                if (ICAPI.canReturnResponseToActivity()) {
                    int iResult = appSettingsSet.getResult();
                    if (iResult != 0) {
                        Activity activity = mWeakActivity.get();
                        if (activity == null) {
                            return;
                        }

                        activity.runOnUiThread(() -> {
                            Activity activit = mWeakActivity.get();
                            if(activit == null){
                                return;
                            }
                            String mainTitle = activit.getString(R.string.error);
                            String message = activit.getString(R.string.connection_error);
                            DialogManager.getInstance().showErrorDialog(activit, mainTitle, message);
                        });
                    }
                }
            });

            // Tells the pager that the list changed, after the fragments were already redrawn
            // above.
            mAdapterQuickButtons.notifyDataSetChanged();
        }

        // Cleared for every lift, so the next drag starts with no item and with a forced preview
        // redraw.
        mQuickButtonItemInitial = null;
        mPositionQuickButtonPrevious = -1;

        // Redraws the current page after one animation length, so the final order replaces the
        // visibility left by preview animations that were still running.
        mHandlerMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = mViewPagerQuickButtons.getCurrentItem();
                QuickButtonsFragment fragment  = mAdapterQuickButtons.getFragmentForPosition(position);
                if (fragment != null) {
                    fragment.displayButtons("risco.system.status.broadcast");
                }
            }
        }, mQuickButtonAnimationDuration);
    }

    /**
     * Returns null for null. Otherwise it copies the top-level map and puts each ArrayList value
     * into a new list. Other values and all keys are shared. Later in-place edits to those lists
     * on the UI thread therefore do not change what the background job sends.
     */
    private static HashMap copyQuickButtonsMap(HashMap map) {
        if (map == null) {
            return null;
        }
        HashMap copy = new HashMap();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            copy.put(key, value instanceof ArrayList ? new ArrayList((ArrayList) value) : value);
        }
        return copy;
    }

    /**
     * Counts map to views. 0 hides the row and shows the add background when not incoming. 2 shows
     * the row with no dots. 5 shows dots 1 and 2. 7 shows all three dots. A nonzero count does not
     * hide the add background here. When incoming, the edit button is hidden after every call.
     */
    private void setupPageIndicators(int buttonCount){
        if(buttonCount > 6){
            mImageViewQuickButtonsPage3.setVisibility(View.VISIBLE);
        }
        else{
            mImageViewQuickButtonsPage3.setVisibility(View.GONE);
        }

        if(buttonCount > 3){
            mImageViewQuickButtonsPage1.setVisibility(View.VISIBLE);
            mImageViewQuickButtonsPage2.setVisibility(View.VISIBLE);
        }
        else{
            mImageViewQuickButtonsPage1.setVisibility(View.GONE);
            mImageViewQuickButtonsPage2.setVisibility(View.GONE);
        }

        if(buttonCount == 0){
            mRelativeLayoutQuickButtons.setVisibility(View.GONE);
            if(!isIncoming) {
                mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
            }
        }
        else{
            mRelativeLayoutQuickButtons.setVisibility(View.VISIBLE);
        }

        if (isIncoming) {
            mButtonEditQuickButtons.setVisibility(View.GONE);
        }
    }

    /**
     * On: shows the edit panel and hides the edit button. Off: shows the image buttons and edit
     * button and hides the panel. The adapter gets the flag even when the host fragment is gone.
     * Page fragments are updated only while it exists.
     */
    @Override
    public void setQuickButtonsEditMode(boolean isQuickButtonsEditMode) {

        if (isQuickButtonsEditMode) {
            mRelativeLayoutEditQuickButtons.setVisibility(View.VISIBLE);
            mButtonEditQuickButtons.setVisibility(View.GONE);

        } else {
            mLinearLayoutImageButtons.setVisibility(View.VISIBLE);
            mRelativeLayoutEditQuickButtons.setVisibility(View.GONE);
            mButtonEditQuickButtons.setVisibility(View.VISIBLE);
        }

        if (mAdapterQuickButtons != null) {
            mAdapterQuickButtons.setQuickButtonsEditMode(isQuickButtonsEditMode);
        }

        Fragment fragement =  mWeakFragment.get();
        if (fragement == null) {
            return;
        }

        // Fragments are looked up by Integer keys 0 to size - 1, so the map is expected to be
        // keyed by page position.
        HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
        if(mapFragments == null){
            return;
        }
        int size = mapFragments.size();

        for (int i = 0; i < size; i++) {
            Fragment quickButtonsFragment = mapFragments.get(i).get();
            if (quickButtonsFragment instanceof QuickButtonsFragment) {
                ((QuickButtonsFragment) quickButtonsFragment).setEditMode(isQuickButtonsEditMode);
            }
        }
    }

    /**
     * Sets the flag and the dragged item together, and passes the flag to the refresh manager's
     * setRefreshingQuickButtonsDisabled. Turning it on needs a non-null item and the layout params
     * captured after the first layout.
     */
    @Override
    public void setQuickButtonsRearrangeMode(boolean isQuickButtonsRearangeMode, QuickButtonItem quickButtonItem, int position) {
        mIsQuickButtonsRearangeMode = isQuickButtonsRearangeMode;
        mQuickButtonItemInitial = quickButtonItem;

        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(isQuickButtonsRearangeMode);

        if (isQuickButtonsRearangeMode) {
            // Places the hover over the slot that was pressed. For example, slot 2 with 360 px
            // slots gives a left margin of 720, with the top at the last touch y.
            int offsetWidth = mWidthQuickButton * position;
            mLayoutParamsQuickButtonHover.setMargins(offsetWidth, mYTouchQuickButtons, 0,0 );
            mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
            mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
            mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
            mRelativeLayoutQuickButtonHover.requestLayout();

            // Hides the real button in that slot on the current page, so only the hover shows the
            // dragged item.
            View quickButtonView = QuickButtonsFragment.getQuickButtonView(position, (RelativeLayout) ((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter()).getViewForPosition(mViewPagerQuickButtons.getCurrentItem()));
            if (quickButtonView != null) {
                quickButtonView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Read by the pager's page fragments or adapter through the edit-listener interface.
     */
    @Override
    public boolean getQuickButtonsRearrangeMode() {
        return mIsQuickButtonsRearangeMode;
    }

    /**
     * Because press is set before the activity check, a missing activity still blocks later calls
     * until the next setup. After the transaction is committed, edit mode is turned off.
     */
    @Override
    public void showQuickButtonsSelectionFragment() {

        if(!press){
            press = true;

            QuickButtonsSelectionDoorFragment quickButtonsSelectionFragment = new QuickButtonsSelectionDoorFragment(mCameraId);

            FragmentActivity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }

            // With -1, the selection replaces frame_container. Otherwise it is added on top in
            // contentID under the tag INCOMING_VDB. Both go on the back stack.
            if (contentID == -1){
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, quickButtonsSelectionFragment, "")
                        .addToBackStack(null).commit();
            }
            else {

                activity.getSupportFragmentManager().beginTransaction()
                        .add(contentID, quickButtonsSelectionFragment, "INCOMING_VDB")
                        .addToBackStack(null).commit();
            }

            setQuickButtonsEditMode(false);
        }
    }

    /**
     * Only toggles the add background, with no change to the row or the dots.
     */
    @Override
    public void showQuickButtonsAddView(boolean isShow) {
        if (isShow) {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.GONE);
        }
    }

    /**
     * Only toggles the loading view.
     */
    @Override
    public void showQuickButtonsLoadingView(boolean isShow) {
        if (isShow) {
            mLinearLayoutLoadingView.setVisibility(View.VISIBLE);

        } else {
            mLinearLayoutLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * If the host fragment is gone or detached, the refresh listener is removed instead of
     * redrawing, so later refreshes stop calling in. Otherwise it recounts, redraws the dots with
     * the filtered count, keeps the current page and redraws every page fragment.
     */
    @Override
    public void notifyDataSetChanged() {
        Fragment fragement =  mWeakFragment.get();
        if (fragement == null || !fragement.isAdded()) {
            stopOnSystemRefreshListener();

        } else {
            if (mAdapterQuickButtons == null) {
                return;
            }
            // setupCount runs before notifyDataSetChanged, so the pager sees the new page count in
            // the same pass.
            mAdapterQuickButtons.setupCount();
            mAdapterQuickButtons.notifyDataSetChanged();
            setupPageIndicators(QuickButtonUtils.filter(mWeakActivity.get(), QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId))).size());

            int position = mViewPagerQuickButtons.getCurrentItem();
            mViewPagerQuickButtons.setCurrentItem(position);

            HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
            if(mapFragments == null){
                return;
            }
            int size = mapFragments.size();

            for (int i = 0; i < size; i++) {
                Fragment quickButtonsFragment = mapFragments.get(i).get();
                if (quickButtonsFragment != null) {
                    ((QuickButtonsFragment) quickButtonsFragment).displayButtons("risco.system.status.broadcast");
                }
            }
        }

    }

    /**
     * Acts only when the caller's page is the current page. On page 0 it still calls
     * setCurrentItem with 0. For example, current page 2 moves to 1 with animation.
     */
    @Override
    public void showPreviousPage(int currentItem) {
        int position = mViewPagerQuickButtons.getCurrentItem();
        if (currentItem == position) {
            if (position > 0) {
                position--;
            }
            mViewPagerQuickButtons.setCurrentItem(position, true);
        }
    }

    /**
     * The touched view's grandparent must be a QuickButtonView, and the cast fails otherwise.
     * Coordinates arrive relative to the button in the given slot and are shifted into pager
     * coordinates before the shared drag logic runs.
     */
    @Override
    public void onTouchQuickButtons(View view, MotionEvent motionEvent, int position) {
        mOnTouchQuickButtonsView = (QuickButtonView) view.getParent().getParent();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Down: x becomes slot offset plus local x, and y is reduced by a quarter. For
                // example, slot 1 with 360 px slots and local (100, 200) gives (460, 150).
                mXTouchQuickButtons = (int) (mWidthQuickButton * position + motionEvent.getX());
                mYTouchQuickButtons = (int) (motionEvent.getY() - motionEvent.getY() / 4);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int offsetX = mWidthQuickButton * position;

                // The event itself is moved to offset plus one and a half times local x. For
                // example, slot 1 and local x 100 give 360 + 150 = 510. The y offset passed is
                // minus a quarter of y.
                motionEvent.setLocation(offsetX + motionEvent.getX() + motionEvent.getX() / 2, motionEvent.getY());
                onTouchMove(motionEvent, - (mWidthQuickButton / 2), (int) - (motionEvent.getY() / 4));
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Lifting a finger on a button ends a drag the same way a lift on the pager does.
                onTouchUp();
            }
            break;
        }
    }

    /**
     * Shows the text at once. A runnable posted for 1000 ms later hides the view.
     */
    @Override
    public void displayMessage(String message) {

        mTextViewMessage.setText(message);
        mTextViewMessage.setVisibility(View.VISIBLE);

        mHandlerMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextViewMessage.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Does nothing after releaseResorces or before the first setup, when no adapter exists.
     */
    public void updateFragments(FragmentManager fragmentManager) {
        if (mAdapterQuickButtons != null) {
            mAdapterQuickButtons.updateFragments(fragmentManager);
        }
    }

    /**
     * The listener is built in setupQuickButtonsView, so these two calls only pass a real listener
     * after setup. notifyDataSetChanged calls the stop method itself when the host fragment is
     * gone.
     */
    public void startOnSystemRefreshListener() {
        RGSystem.getInstance().getSystemRefreshManager().addOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    public void stopOnSystemRefreshListener() {
        RGSystem.getInstance().getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    /**
     * Unregisters the refresh listener and the lifecycle callbacks. The adapter is kept
     * until releaseResorces.
     */
    public void onDestroyView() {
        RGSystem.getInstance().getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
        // mChildFragmentManager is assigned in setup, so calling this before setup throws a
        // NullPointerException.
        mChildFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
    }

    /**
     * Drops the adapter so the next setup builds a new one on the current fragment's child
     * fragment manager.
     */
    public void releaseResorces() {
        if (mAdapterQuickButtons != null) {
            // The adapter's finalize is called directly before the reference is dropped, so a
            // later setup builds a fresh adapter.
            mAdapterQuickButtons.finalize();
            mAdapterQuickButtons = null;
        }
    }

    /**
     * Compares touch state, sizes, timing, camera id and every view, listener and reference field,
     * using their own equals. press, isIncoming, contentID, mArrayFragments and the lifecycle
     * callbacks are not compared.
     */
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuickButtonsDoorController that = (QuickButtonsDoorController) o;

        // Primitive fields are compared first, before the reference fields are checked for null
        // and equality.
        if (mXTouchQuickButtons != that.mXTouchQuickButtons) return false;
        if (mYTouchQuickButtons != that.mYTouchQuickButtons) return false;
        if (mPositionQuickButtonPrevious != that.mPositionQuickButtonPrevious) return false;
        if (mPositionQuickButtonCurrent != that.mPositionQuickButtonCurrent) return false;
        if (mIsQuickButtonsRearangeMode != that.mIsQuickButtonsRearangeMode) return false;
        if (mHeightQuickButtons != that.mHeightQuickButtons) return false;
        if (mWidthQuickButtons != that.mWidthQuickButtons) return false;
        if (mWidthQuickButton != that.mWidthQuickButton) return false;
        if (mWidthQuickButtonHover != that.mWidthQuickButtonHover) return false;
        if (mPostChangePageTime != that.mPostChangePageTime) return false;
        if (mCameraId != that.mCameraId) return false;
        if (mQuickButtonAnimationDuration != that.mQuickButtonAnimationDuration) return false;
        if (mLinearLayoutImageButtons != null ? !mLinearLayoutImageButtons.equals(that.mLinearLayoutImageButtons) : that.mLinearLayoutImageButtons != null)
            return false;
        if (mLinearLayoutAddQuickButtonsBg != null ? !mLinearLayoutAddQuickButtonsBg.equals(that.mLinearLayoutAddQuickButtonsBg) : that.mLinearLayoutAddQuickButtonsBg != null)
            return false;
        if (mLinearLayoutAddQuickButtons != null ? !mLinearLayoutAddQuickButtons.equals(that.mLinearLayoutAddQuickButtons) : that.mLinearLayoutAddQuickButtons != null)
            return false;
        if (mRelativeLayoutEditQuickButtons != null ? !mRelativeLayoutEditQuickButtons.equals(that.mRelativeLayoutEditQuickButtons) : that.mRelativeLayoutEditQuickButtons != null)
            return false;
        if (mButtonAddQuickButtons != null ? !mButtonAddQuickButtons.equals(that.mButtonAddQuickButtons) : that.mButtonAddQuickButtons != null)
            return false;
        if (mButtonApplyToAllQuickButtons != null ? !mButtonApplyToAllQuickButtons.equals(that.mButtonApplyToAllQuickButtons) : that.mButtonApplyToAllQuickButtons != null)
            return false;
        if (mButtonApplyQuickButtons != null ? !mButtonApplyQuickButtons.equals(that.mButtonApplyQuickButtons) : that.mButtonApplyQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtons != null ? !mRelativeLayoutQuickButtons.equals(that.mRelativeLayoutQuickButtons) : that.mRelativeLayoutQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtonHover != null ? !mRelativeLayoutQuickButtonHover.equals(that.mRelativeLayoutQuickButtonHover) : that.mRelativeLayoutQuickButtonHover != null)
            return false;
        if (mImageButtonQuickButtonHover != null ? !mImageButtonQuickButtonHover.equals(that.mImageButtonQuickButtonHover) : that.mImageButtonQuickButtonHover != null)
            return false;
        if (mTextViewQuickButtonHover != null ? !mTextViewQuickButtonHover.equals(that.mTextViewQuickButtonHover) : that.mTextViewQuickButtonHover != null)
            return false;
        if (mButtonEditQuickButtons != null ? !mButtonEditQuickButtons.equals(that.mButtonEditQuickButtons) : that.mButtonEditQuickButtons != null)
            return false;
        if (mTextViewMessage != null ? !mTextViewMessage.equals(that.mTextViewMessage) : that.mTextViewMessage != null)
            return false;
        if (mViewPagerQuickButtons != null ? !mViewPagerQuickButtons.equals(that.mViewPagerQuickButtons) : that.mViewPagerQuickButtons != null)
            return false;
        if (mImageViewQuickButtonsPage1 != null ? !mImageViewQuickButtonsPage1.equals(that.mImageViewQuickButtonsPage1) : that.mImageViewQuickButtonsPage1 != null)
            return false;
        if (mImageViewQuickButtonsPage2 != null ? !mImageViewQuickButtonsPage2.equals(that.mImageViewQuickButtonsPage2) : that.mImageViewQuickButtonsPage2 != null)
            return false;
        if (mImageViewQuickButtonsPage3 != null ? !mImageViewQuickButtonsPage3.equals(that.mImageViewQuickButtonsPage3) : that.mImageViewQuickButtonsPage3 != null)
            return false;
        if (mLinearLayoutLoadingView != null ? !mLinearLayoutLoadingView.equals(that.mLinearLayoutLoadingView) : that.mLinearLayoutLoadingView != null)
            return false;
        if (mLayoutParamsQuickButtonHover != null ? !mLayoutParamsQuickButtonHover.equals(that.mLayoutParamsQuickButtonHover) : that.mLayoutParamsQuickButtonHover != null)
            return false;
        if (mTouchCurrentViewQuickButtons != null ? !mTouchCurrentViewQuickButtons.equals(that.mTouchCurrentViewQuickButtons) : that.mTouchCurrentViewQuickButtons != null)
            return false;
        if (mTouchPreviosViewQuickButtons != null ? !mTouchPreviosViewQuickButtons.equals(that.mTouchPreviosViewQuickButtons) : that.mTouchPreviosViewQuickButtons != null)
            return false;
        if (mQuickButtonItemInitial != null ? !mQuickButtonItemInitial.equals(that.mQuickButtonItemInitial) : that.mQuickButtonItemInitial != null)
            return false;
        if (mAdapterQuickButtons != null ? !mAdapterQuickButtons.equals(mAdapterQuickButtons) : mAdapterQuickButtons != null)
            return false;
        if (mHandlerMain != null ? !mHandlerMain.equals(that.mHandlerMain) : that.mHandlerMain != null)
            return false;
        if (mWeakActivity != null ? !mWeakActivity.equals(that.mWeakActivity) : that.mWeakActivity != null)
            return false;
        if (mWeakFragment != null ? !mWeakFragment.equals(that.mWeakFragment) : that.mWeakFragment != null)
            return false;
        if (mChildFragmentManager != null ? !mChildFragmentManager.equals(that.mChildFragmentManager) : that.mChildFragmentManager != null)
            return false;
        if (mOnSystemRefreshListener != null ? !mOnSystemRefreshListener.equals(that.mOnSystemRefreshListener) : that.mOnSystemRefreshListener != null)
            return false;
        if (mRunnablePerviousPage != null ? !mRunnablePerviousPage.equals(that.mRunnablePerviousPage) : that.mRunnablePerviousPage != null)
            return false;
        if (mRunnableNextPage != null ? !mRunnableNextPage.equals(that.mRunnableNextPage) : that.mRunnableNextPage != null)
            return false;
        return mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.equals(that.mOnTouchQuickButtonsView) : that.mOnTouchQuickButtonsView == null;
    }

    /**
     * Combines the same kind of fields with the usual multiplier of 31, starting from the first
     * layout field. press, isIncoming, contentID, mArrayFragments and the lifecycle callbacks are
     * left out here as well.
     */
    @Override
    public int hashCode() {
        int result = mLinearLayoutImageButtons != null ? mLinearLayoutImageButtons.hashCode() : 0;
        result = 31 * result + (mLinearLayoutAddQuickButtonsBg != null ? mLinearLayoutAddQuickButtonsBg.hashCode() : 0);
        result = 31 * result + (mLinearLayoutAddQuickButtons != null ? mLinearLayoutAddQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutEditQuickButtons != null ? mRelativeLayoutEditQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonAddQuickButtons != null ? mButtonAddQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonApplyToAllQuickButtons != null ? mButtonApplyToAllQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonApplyQuickButtons != null ? mButtonApplyQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutQuickButtons != null ? mRelativeLayoutQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutQuickButtonHover != null ? mRelativeLayoutQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mImageButtonQuickButtonHover != null ? mImageButtonQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mTextViewQuickButtonHover != null ? mTextViewQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mButtonEditQuickButtons != null ? mButtonEditQuickButtons.hashCode() : 0);
        result = 31 * result + (mTextViewMessage != null ? mTextViewMessage.hashCode() : 0);
        result = 31 * result + (mViewPagerQuickButtons != null ? mViewPagerQuickButtons.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage1 != null ? mImageViewQuickButtonsPage1.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage2 != null ? mImageViewQuickButtonsPage2.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage3 != null ? mImageViewQuickButtonsPage3.hashCode() : 0);
        result = 31 * result + (mLinearLayoutLoadingView != null ? mLinearLayoutLoadingView.hashCode() : 0);
        result = 31 * result + mXTouchQuickButtons;
        result = 31 * result + mYTouchQuickButtons;
        result = 31 * result + (mLayoutParamsQuickButtonHover != null ? mLayoutParamsQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mTouchCurrentViewQuickButtons != null ? mTouchCurrentViewQuickButtons.hashCode() : 0);
        result = 31 * result + (mTouchPreviosViewQuickButtons != null ? mTouchPreviosViewQuickButtons.hashCode() : 0);
        result = 31 * result + (mQuickButtonItemInitial != null ? mQuickButtonItemInitial.hashCode() : 0);
        result = 31 * result + mPositionQuickButtonPrevious;
        result = 31 * result + mPositionQuickButtonCurrent;
        result = 31 * result + (mIsQuickButtonsRearangeMode ? 1 : 0);
        result = 31 * result + mHeightQuickButtons;
        result = 31 * result + mWidthQuickButtons;
        result = 31 * result + mWidthQuickButton;
        result = 31 * result + mWidthQuickButtonHover;
        result = 31 * result + (mAdapterQuickButtons != null ? mAdapterQuickButtons.hashCode() : 0);
        // The long time is folded to an int by XORing its high and low 32 bits.
        result = 31 * result + (int) (mPostChangePageTime ^ (mPostChangePageTime >>> 32));
        result = 31 * result + mCameraId;
        result = 31 * result + (mHandlerMain != null ? mHandlerMain.hashCode() : 0);
        result = 31 * result + (mWeakActivity != null ? mWeakActivity.hashCode() : 0);
        result = 31 * result + (mWeakFragment != null ? mWeakFragment.hashCode() : 0);
        result = 31 * result + (mChildFragmentManager != null ? mChildFragmentManager.hashCode() : 0);
        result = 31 * result + (mOnSystemRefreshListener != null ? mOnSystemRefreshListener.hashCode() : 0);
        result = 31 * result + (mRunnablePerviousPage != null ? mRunnablePerviousPage.hashCode() : 0);
        result = 31 * result + (mRunnableNextPage != null ? mRunnableNextPage.hashCode() : 0);
        result = 31 * result + mQuickButtonAnimationDuration;
        result = 31 * result + (mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.hashCode() : 0);
        return result;
    }
}
