/*
 * Lets the user reorder camera tiles in a paged 2-by-3 gallery by long-pressing a tile and
 * dragging it, including onto other pages. customizeStart snapshots the list and installs a touch
 * listener on the ViewPager. A long press records the start tile, and each move onto a new cell
 * rebuilds a working copy in which the dragged tile and the hovered one trade places. Release
 * commits that copy and drops pages that hold only empty items, while holding the drag at either
 * edge posts delayed page changes and can append an empty page. customizeEnd either restores the
 * snapshot or writes the camera-id order to shared preferences, and returns the resulting list.
 */
package com.fendavel.irisco.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryAdapter;
import com.fendavel.irisco.adapters.PageIndicatorAdapter;
import com.fendavel.irisco.fragments.GalleryFragment;
import com.fendavel.irisco.fragments.GalleryLiveFragment;
import com.fendavel.irisco.fragments.GalleryPlaybackFragment;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds drag state between touch events: the committed list, the working copy, the start item and
 * page, and pixel sizes measured after layout. The ViewPager listener and the cell grid that the
 * touch paths read are both set up through customizeStart.
 */
public class GalleryCustomize implements View.OnTouchListener {

    /**
     * mGalleryItems is the committed order shown by the adapter. mGalleryItemsCopy is the working
     * order rebuilt during a drag and committed on release. mGalleryItemsRevert is the snapshot
     * taken at customizeStart and restored when customizeEnd is called without saving.
     */
    private ArrayList<GalleryItem> mGalleryItems, mGalleryItemsCopy, mGalleryItemsRevert;

    /**
     * False when the long press landed on an empty item; onTouchMove then ignores the whole drag.
     */
    private boolean mValidPosition;
    /**
     * Time of the last posted page change, so that at most one page change is posted per 2000 ms
     * while the finger stays at an edge.
     */
    private long mPostChangePageTime;
    /**
     * The hover size matches cell 1's container and the pager size matches the ViewPager; all are
     * read after layout in customizeStart and are 0 before that.
     */
    private int mImageViewHoverWidth, mImageViewHoverHeight, mViewPagerWidth, mViewPagerHeight;

    /**
     * Maps a column (0 left, 1 right) and a row (0 to 2) to a 1-based cell number counted left to
     * right, then top to bottom.
     */
    private int[][] mGrid;
    private ViewPager mViewPagerGallery;
    private ImageView mImageViewHover;
    private Handler mHandlerMain;
    private ImageButton mImageButtonCustomize;
    private WeakReference<FragmentActivity> mWeakActivity;
    private WeakReference<GalleryFragment> mWeakGalleryFragment;
    /**
     * Layout params of the hover image; its left and top margins place the dragged snapshot under
     * the finger.
     */
    private ViewGroup.MarginLayoutParams mParamsImageViewHover;

    /**
     * Cell number last hovered on the current page, or -1 for none. It is reset after a page
     * change and on release, so the next move counts as entering a new cell.
     */
    private int mPositionPrev = -1;
    private Runnable mRunnablePreviousPage;


    /**
     * Reports long presses: onDown clears the drag flag and onLongPress starts the drag, so a drag
     * begins only after the platform's long-press timeout.
     */
    private GestureDetectorCompat mGestureDetector;
    /**
     * True between a long press and the next down or release; the move and up paths drag only
     * while it is set.
     */
    private boolean mHasStartedCustomize;
    private FragmentManager mFragmentManager;
    private int mItemsPerPage;
    /**
     * The dragged item and its index in the full list, captured on the long press; every swap is
     * rebuilt relative to them.
     */
    private GalleryItem mGalleryItemStart;
    private int mStartIndex;
    /**
     * Size of the list given to setGalleryItems, empty items included. The next-page task adds a
     * page only while the target page index is below it.
     */
    private int mCamerasCount;
    private PageIndicatorAdapter mPageIndicatorAdapter;
    private int mViewPagerBottomMargin;

    public GalleryCustomize(FragmentActivity activity, GalleryFragment galleryFragment, View rootView, FragmentManager fragmentManager, int itemsPerPage) {
        mViewPagerGallery = rootView.findViewById(R.id.viewPagerGalleryFragment);
        mImageViewHover = rootView.findViewById(R.id.imageViewHoverGalleryFragment);
        mImageButtonCustomize = rootView.findViewById(R.id.imageButtonCustomizeGalleryFragment);
        mHandlerMain = new Handler(Looper.getMainLooper());
        mWeakActivity = new WeakReference<>(activity);
        mWeakGalleryFragment = new WeakReference<>(galleryFragment);
        mFragmentManager = fragmentManager;
        mItemsPerPage = itemsPerPage;
        mGestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each new gesture starts out not dragging, so a release without an earlier long
                // press leaves the order untouched.
                mHasStartedCustomize = false;
                return false;
            }
            @Override
            public void onShowPress(MotionEvent e) {

            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                // Picks up the tile at the press point. The flag is set even when that item is
                // empty, but mValidPosition then stops the moves from doing anything.
                onTouchDown(e);
                mHasStartedCustomize = true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        // Posted with a delay while the finger stays at the left edge. It steps back one page if
        // there is one and clears mPositionPrev, so the cell under the finger on the new page is
        // handled as a fresh hover.
        mRunnablePreviousPage = new Runnable() {
            public void run() {
                int currentItem = mViewPagerGallery.getCurrentItem();
                if (currentItem - 1 >= 0) {
                    mViewPagerGallery.setCurrentItem(currentItem - 1, true);
                    mPositionPrev = -1;
                }
            }
        };
        // Posted with a delay while the finger stays at the right edge. It moves forward one page,
        // first appending an empty page when no next page exists, the current page holds more than
        // one camera, and the next index is below mCamerasCount.
        mRunnableNextPage = new Runnable()	{
            @Override
            public void run() {
                int pages = mViewPagerGallery.getAdapter().getCount();
                int currentItem = mViewPagerGallery.getCurrentItem();
                int next = currentItem + 1;

                //count cameras on the current page
                int start = ((next - 1) * mItemsPerPage);
                // start equals the current page times mItemsPerPage, because next minus one is the
                // current page. The loop stops at the page's last index or at the list end,
                // whichever comes first.
                int size = mGalleryItems.size();
                int itemsCounted = 0;
                for (int j = start; j < size; j++) {
                    GalleryItem galleryItem = mGalleryItems.get(j);
                    if (!galleryItem.isEmpty()) {
                        itemsCounted++;
                    }

                    if (j >= (start + mItemsPerPage) - 1) {
                        break;
                    }
                }

                // Example with 6 per page: on page 0 of a one-page pager holding 3 cameras, with
                // mCamerasCount 6, next is 1. A page is added, pages becomes 2, and the pager
                // moves to page 1. With a single camera on the page, no page is added and nothing
                // moves.
                if (itemsCounted > 1 && next < mCamerasCount && next >= pages) {
                    addPage();
                    pages++;
                }

                if (next < pages) {
                    mViewPagerGallery.setCurrentItem(next, true);
                    mPositionPrev = -1;
                }
            }
        };
    }

    private Runnable mRunnableNextPage;

    /**
     * Builds the cell grid, captures the hover layout params on a later main-loop pass, and
     * installs the ViewPager touch listener, which acts only in customize mode.
     */
    private void setupEdit() {
        mGrid = new int[2][];

        //cell numbers indexed by [column][row]
        mGrid[0] = new int[]{1, 3, 5};
        mGrid[1] = new int[]{2, 4, 6};

        mImageViewHover.post(new Runnable()	{
            @Override
            public void run() {
                mParamsImageViewHover = (ViewGroup.MarginLayoutParams) mImageViewHover.getLayoutParams();
            }
        });

        //ViewPager touch listener
        mViewPagerGallery.setOnTouchListener(new View.OnTouchListener()	{
            @Override
            public boolean onTouch(View rootView, MotionEvent event) {
                // Outside customize mode the listener returns false, so the ViewPager handles
                // touches as usual.
                if(isCustomizeMode())
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // onDown returns false, so the down event also reaches the ViewPager
                            // and it can still start a swipe.
                            return mGestureDetector.onTouchEvent(event);
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            // A release commits the drag before the detector sees the up. Feeding
                            // the up lets the detector drop its pending long press, and returning
                            // false lets the ViewPager finish its own gesture.
                            if (mHasStartedCustomize) {
                                onTouchUp();
                                mGestureDetector.onTouchEvent(event);
                                return false;
                            } else {
                                mGestureDetector.onTouchEvent(event);
                                return false;
                            }
                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            // During a drag the move is consumed, so the ViewPager does not swipe.
                            // The negative half-size offsets centre the snapshot horizontally on
                            // the finger.
                            if (mHasStartedCustomize) {
                                onTouchMove(event, -(mImageViewHoverWidth / 2), -(mImageViewHoverHeight / 2));
                                return true;
                            } else {
                                mGestureDetector.onTouchEvent(event);
                                return false;
                            }
                        }
                    }

                    // Other actions, such as cancel, are consumed in customize mode without
                    // reaching the ViewPager's own handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Same dispatch as the ViewPager listener, for any view that registers this object. The
     * difference is that actions other than down, up and move return whether customize mode is on.
     */
    @Override
    public boolean onTouch(View rootView, MotionEvent event) {

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (isCustomizeMode()) {
                    return mGestureDetector.onTouchEvent(event);
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (isCustomizeMode() && mHasStartedCustomize) {
                    onTouchUp();
                    mGestureDetector.onTouchEvent(event);
                    return false;
                } else {
                    mGestureDetector.onTouchEvent(event);
                    return false;
                }
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (isCustomizeMode() && mHasStartedCustomize) {
                    onTouchMove(event, -(mImageViewHoverWidth / 2), -(mImageViewHoverHeight / 2));
                    return true;
                } else {
                    mGestureDetector.onTouchEvent(event);
                    return false;
                }
            }
        }

        return isCustomizeMode();
    }

    /**
     * Maps the press to a cell and then to a list index on the current page, and stops with
     * mValidPosition false when that item is empty. Otherwise it records the start item, index and
     * page, shows the camera's cached snapshot as the hover image (no image if the cache file is
     * absent), and shows the border on the pressed cell.
     */
    private void onTouchDown(MotionEvent event) {
        int xMotion = (int) event.getX();
        int yMotion = (int) event.getY();

        //check for gallery type: Live / Playback
        GalleryFragment.GalleryContentFragment galleryContentFragment;
        if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
            galleryContentFragment = GalleryFragment.findLiveFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
        } else {
            galleryContentFragment = GalleryFragment.findPlaybackFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
        }

        int adapterGalleryPosition = getPosition(xMotion, yMotion);
        // Example: cell 4 on page 2 with 6 per page gives (4 - 1) + 2 * 6 = 15.
        int index_ = (adapterGalleryPosition - 1) + (galleryContentFragment.getPosition() * mItemsPerPage);
        GalleryItem galleryItem = mGalleryItems.get(index_);
        if (galleryItem.isEmpty()) {
            mValidPosition = false;
            return;
        } else {
            mValidPosition = true;
        }
        mGalleryItemStart = galleryItem;
        mStartIndex = index_;
        // Kept so onTouchUp can also redraw the page the drag began on when the drag ends on
        // another page.
        mStartPage = mViewPagerGallery.getCurrentItem();

        //check for snapshot
        int cameraId = galleryItem.getIpCamera().getId();
        File file = VideoEventManager.getFileInCacheDir(mWeakActivity.get(), "camera" + cameraId, "jpg");
        Bitmap bmp = null;
        if (file.exists()) {
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        RelativeLayout relativeLayoutContainer = galleryContentFragment.getItem(adapterGalleryPosition);

        // Centres the hover horizontally on the finger and puts its top edge at the finger.
        mParamsImageViewHover.setMargins(xMotion - (mImageViewHoverWidth / 2), yMotion, 0, 0);
        mImageViewHover.setImageBitmap(bmp);
        mImageViewHover.setVisibility(View.VISIBLE);
        mImageViewHover.requestLayout();
        relativeLayoutContainer.findViewById(R.id.linearLayoutBorderCameraView).setVisibility(View.VISIBLE);

        // Restores the previously hovered cell when the press lands on a different one.
        if (mPositionPrev != -1 && mPositionPrev != adapterGalleryPosition) {
            galleryContentFragment.refreshItem(mPositionPrev);
        }
        mPositionPrev = adapterGalleryPosition;
    }

    /**
     * Ends a drag. It cancels pending page changes, makes the working copy the committed list and
     * hands it to the adapter, hides the hover, and redraws the current page and, if different,
     * the start page. It then removes pages left holding only empty items.
     */
    private void onTouchUp() {
        mHandlerMain.removeCallbacks(mRunnableNextPage);
        mHandlerMain.removeCallbacks(mRunnablePreviousPage);

        // From here the committed list and the working copy are the same object until the next
        // hover change replaces the copy.
        mGalleryItems = mGalleryItemsCopy;

        GalleryAdapter galleryAdapter = (GalleryAdapter) mViewPagerGallery.getAdapter();
        galleryAdapter.setItems(mGalleryItems);
        mViewPagerGallery.getAdapter().notifyDataSetChanged();

        mHasStartedCustomize = false;
        mImageViewHover.setVisibility(View.GONE);
        mPositionPrev = -1;

        int currentPage = mViewPagerGallery.getCurrentItem();
        GalleryFragment.GalleryContentFragment galleryContentFragment;
        if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
            galleryContentFragment = GalleryFragment.findLiveFragment(mFragmentManager, currentPage);
        } else {
            galleryContentFragment = GalleryFragment.findPlaybackFragment(mFragmentManager, currentPage);
        }
        galleryContentFragment.setItemsAll(mGalleryItems, currentPage, mItemsPerPage);
        galleryContentFragment.refreshItems();

        //refresh live images
        if (currentPage != mStartPage) {
            if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                GalleryLiveFragment liveFragment = GalleryFragment.findLiveFragment(mFragmentManager, mStartPage);
                if (liveFragment != null) {
                    liveFragment.setItemsAll(mGalleryItems, mStartPage, mItemsPerPage);
                    liveFragment.refreshItems();
                    loadImages(mWeakActivity.get(), mGalleryItemsCopy, liveFragment);
                }
            } else {
                GalleryPlaybackFragment playbackFragment = GalleryFragment.findPlaybackFragment(mFragmentManager, mStartPage);
                if (playbackFragment != null) {
                    playbackFragment.setItemsAll(mGalleryItems, mStartPage, mItemsPerPage);
                    playbackFragment.refreshItems();
                }
            }
        }

        removeEmptyPages();
    }

    private int mStartPage;

    /**
     * Posts or cancels edge page changes, clamps the point, and moves the hover. On entering a new
     * cell it rebuilds the working copy from the committed list with the start item and the
     * hovered item swapped, then redraws the page in that order.
     */
    private void onTouchMove(MotionEvent event, int halfWidth, int halfHeight) {
        if (!mValidPosition) {
            return;
        }

        int xMotion = (int) event.getX();
        int yMotion = (int) event.getY();

        // At the right edge a next-page change is posted to run after 1000 ms. The 2000 ms window
        // since the last post stops a stream of moves from queueing several; the left edge works
        // the same way for the previous page.
        if (xMotion > mViewPagerWidth - (mImageViewHoverWidth / 2) &&
                ((System.currentTimeMillis()) - mPostChangePageTime) > 2000) {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnableNextPage, 1000);
        }
        else if (xMotion < (mImageViewHoverWidth / 2) &&
                ((System.currentTimeMillis()) - mPostChangePageTime) > 2000) {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnablePreviousPage, 1000);
        }
        else if (xMotion < mViewPagerWidth - (mImageViewHoverWidth / 2)) {
            mHandlerMain.removeCallbacks(mRunnableNextPage);

            if (xMotion > (mImageViewHoverWidth / 2)) {
                mHandlerMain.removeCallbacks(mRunnablePreviousPage);
            }
        }

        // Clamping x keeps the hover's right edge from passing the pager's right edge. y is then
        // kept between 0 and the pager height minus its bottom margin.
        if (xMotion > mViewPagerWidth - (mImageViewHoverWidth / 2)) {
            xMotion = mViewPagerWidth - (mImageViewHoverWidth / 2);
        }
        if (yMotion > mViewPagerHeight - mViewPagerBottomMargin) {
            yMotion = mViewPagerHeight - mViewPagerBottomMargin;
        }
        if (yMotion < 0) {
            yMotion = 0;
        }
        int adapterGalleryPosition = getPosition(xMotion, yMotion);
        mParamsImageViewHover.setMargins(xMotion + halfWidth, yMotion, 0, 0);
        mImageViewHover.setVisibility(View.VISIBLE);
        mImageViewHover.requestLayout();

        //show border when the hovered cell changes
        if (mPositionPrev != adapterGalleryPosition) {
            GalleryFragment.GalleryContentFragment galleryContentFragment;
            if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                galleryContentFragment = GalleryFragment.findLiveFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
            } else {
                galleryContentFragment = GalleryFragment.findPlaybackFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
            }
            RelativeLayout relativeLayoutContainer = galleryContentFragment.getItem(adapterGalleryPosition);
            relativeLayoutContainer.findViewById(R.id.linearLayoutBorderCameraView).setVisibility(View.VISIBLE);

            int index_ = (adapterGalleryPosition - 1) + (galleryContentFragment.getPosition() * mItemsPerPage);
            if (mPositionPrev > -1) {
                galleryContentFragment.refreshItem(mPositionPrev);
            }

            // The copy is rebuilt from the committed list on every cell change, so only one swap
            // is ever pending rather than a chain of them.
            mGalleryItemsCopy = new ArrayList<GalleryItem>(mGalleryItems);

            //swap items
            GalleryItem galleryItemToMove = null;
            // Example with [A, B, C, D], start index 0 and hovered index 2: removing C gives [A,
            // B, D], inserting it at 0 gives [C, A, B, D], removing A gives [C, B, D], and
            // inserting A at 2 gives [C, B, A, D], so A and C trade places. When the hovered index
            // equals the start index, the list comes back unchanged. An index past the list end
            // leaves the copy in committed order.
            if (index_ < mGalleryItemsCopy.size()) {
                galleryItemToMove = mGalleryItemsCopy.remove(index_);
            }
            if (galleryItemToMove != null) {
                mGalleryItemsCopy.add(mStartIndex, galleryItemToMove);
                // remove(Object) drops the first element equal to the start item, which after the
                // insert above may sit one place further right.
                mGalleryItemsCopy.remove(mGalleryItemStart);
                mGalleryItemsCopy.add(index_, mGalleryItemStart);

                galleryContentFragment.setItemsAll(mGalleryItemsCopy, mViewPagerGallery.getCurrentItem(), mItemsPerPage);
                galleryContentFragment.refreshItems();
                relativeLayoutContainer.findViewById(R.id.linearLayoutBorderCameraView).setVisibility(View.VISIBLE);
            }

            // Reloads snapshot backgrounds for the current page in the new order.
            loadImages(mWeakActivity.get(), mGalleryItemsCopy, null);
        }

        mPositionPrev = adapterGalleryPosition;
    }

    /**
     * Converts a point in pager coordinates to a cell number: x past half the width is the right
     * column, and y is split into thirds. Example with a 1000 by 1500 pager: x 700 and y 800 give
     * column 1 and, with slice 500, row 1, so cell 4. A point exactly on a boundary falls in the
     * left column or the upper row.
     */
    private int getPosition(int xMotion, int yMotion) {
        //get column
        int column;
        if (xMotion > mViewPagerWidth / 2) {
            column = 1;
        } else {
            column = 0;
        }

        //get row
        int row;
        int slice = mViewPagerHeight / 3;
        if (yMotion > slice * 2) {
            row = 2;
        } else if (yMotion > slice) {
            row = 1;
        } else {
            row = 0;
        }

        return mGrid[column][row];
    }

    /**
     * Appends one page of empty items labelled Empty, pushes the grown list to the adapter, and
     * rebuilds the page indicator with the first page marked selected.
     */
    private void addPage() {
        for (int j = 0; j < mItemsPerPage; j++) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.label = "Empty";
            mGalleryItems.add(galleryItem);
        }
        final GalleryAdapter galleryAdapter = (GalleryAdapter) mViewPagerGallery.getAdapter();
        galleryAdapter.setItems(mGalleryItems);
        mViewPagerGallery.getAdapter().notifyDataSetChanged();

        //set Page above gallery
        final int pages = mGalleryItems.size() / mItemsPerPage;
        boolean[] pagesSelection = new boolean[pages];
        if (pages > 0) {
            pagesSelection[0] = true;
        }
        for (int i = 1; i < pages; i++) {
            pagesSelection[i] = false;
        }
        mPageIndicatorAdapter.setPages(pagesSelection);
        mPageIndicatorAdapter.notifyDataSetChanged();
    }

    /**
     * Walks every page whose fragment exists and removes the items of any page where all items are
     * empty. It then updates the adapter and rebuilds the indicator with the current page
     * selected.
     */
    private void removeEmptyPages() {
        PagerAdapter pagerAdapter = mViewPagerGallery.getAdapter();
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            GalleryFragment.GalleryContentFragment fragment;
            if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                fragment = GalleryFragment.findLiveFragment(mFragmentManager, i);
            } else {
                fragment = GalleryFragment.findPlaybackFragment(mFragmentManager, i);
            }

            if (fragment != null) {
                int size = mGalleryItems.size();

                //get current page items
                int start = (i * mItemsPerPage);
                ArrayList<GalleryItem> galleryItemsToRemove =  new ArrayList<>();
                for (int j = start; j < size; j++) {
                    GalleryItem galleryItem = mGalleryItems.get(j);
                    galleryItemsToRemove.add(galleryItem);

                    if (j >= (start + mItemsPerPage) - 1) {
                        break;
                    }
                }

                //check for empty cameras
                boolean allEmpty = true;
                for (GalleryItem galleryItem : galleryItemsToRemove) {
                    if (!galleryItem.isEmpty()) {
                        allEmpty = false;
                        break;
                    }
                }

                //remove empty page
                if (allEmpty) {
                    mGalleryItems.removeAll(galleryItemsToRemove);
                    // Removing a page shifts the following pages down by one, so the same index is
                    // examined again and the page count shrinks. Example: 18 items at 6 per page
                    // with page 1 all empty leave 12 items, and page 1 is then checked again
                    // holding what was page 2.
                    i--;
                    count--;
                }
            }
        }

        //remove from current gallery
        ((GalleryAdapter) pagerAdapter).setItems(mGalleryItems);
        pagerAdapter.notifyDataSetChanged();

        count = pagerAdapter.getCount();
        int currentItem = mViewPagerGallery.getCurrentItem();
        boolean[] pagesSelection = new boolean[count];
        for (int i = 0; i < count; i++) {
            pagesSelection[i] = false;
        }
        // Marks only the current page; if it lies past the new count, no page is marked and a
        // message is printed.
        if (currentItem < pagesSelection.length) {
            pagesSelection[currentItem] = true;
        } else {
            System.out.println("PG: This should not be happened");
        }
        mPageIndicatorAdapter.setPages(pagesSelection);
        mPageIndicatorAdapter.notifyDataSetChanged();
    }

    /**
     * Enters edit mode with the given list. It stores the list, takes the revert snapshot and the
     * working copy, and for a non-empty list installs touch handling, measures views after layout
     * and loads snapshot backgrounds for the current page.
     */
    public void customizeStart(ArrayList<GalleryItem> galleryItems, PageIndicatorAdapter pageIndicatorAdapter) {
        setGalleryItems(galleryItems);

        mGalleryItemsRevert = new ArrayList<>(mGalleryItems);
        mGalleryItemsCopy = new ArrayList<>(mGalleryItems);
        mPageIndicatorAdapter = pageIndicatorAdapter;

        // Returns after the snapshots are taken, so for an empty list no touch listener is
        // installed and nothing is measured.
        if (mGalleryItems == null || mGalleryItems.size() == 0)
            return;

        setupEdit();

        // The posted tasks hold only weak references, so they do nothing once this object or the
        // activity has been collected.
        final WeakReference<GalleryCustomize> weakThis = new WeakReference<>(this);
        mViewPagerGallery.post(new Runnable()
        {
            @Override
            public void run()
            {
                final GalleryCustomize self = weakThis.get();
                if (self == null) {
                    return;
                }

                final FragmentActivity activity = self.mWeakActivity.get();
                if (activity == null) {
                    return;
                }

                final GalleryAdapter galleryAdapter = (GalleryAdapter) self.mViewPagerGallery.getAdapter();
                GalleryFragment.GalleryContentFragment fragemnt;
                if (galleryAdapter != null) {
                    if (self.mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                        fragemnt = GalleryFragment.findLiveFragment(self.mFragmentManager, self.mViewPagerGallery.getCurrentItem());
                    } else {
                        fragemnt = GalleryFragment.findPlaybackFragment(self.mFragmentManager, self.mViewPagerGallery.getCurrentItem());
                    }
                } else {
                    fragemnt = null;
                }

                // The hover takes the size of cell 1's container. That size is read in a further
                // post on the container, where the fragment is looked up again for whichever page
                // is current at that time.
                final RelativeLayout relativeLayoutContainer = fragemnt != null ? fragemnt.getItem(1) : null;
                if (relativeLayoutContainer != null) {
                    relativeLayoutContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            GalleryCustomize galleryCustomize = weakThis.get();
                            if (galleryCustomize == null) {
                                return;
                            }

                            RelativeLayout relativeLayoutContainer;
                            if (galleryCustomize.mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                                relativeLayoutContainer = GalleryFragment.findLiveFragment(galleryCustomize.mFragmentManager, galleryCustomize.mViewPagerGallery.getCurrentItem()).getItem(1);
                            } else {
                                relativeLayoutContainer = GalleryFragment.findPlaybackFragment(galleryCustomize.mFragmentManager, galleryCustomize.mViewPagerGallery.getCurrentItem()).getItem(1);
                            }
                            galleryCustomize.mImageViewHoverWidth = relativeLayoutContainer.getWidth();
                            galleryCustomize.mImageViewHoverHeight = relativeLayoutContainer.getHeight();

                            galleryCustomize.mImageViewHover.getLayoutParams().width = galleryCustomize.mImageViewHoverWidth;
                            galleryCustomize.mImageViewHover.getLayoutParams().height = galleryCustomize.mImageViewHoverHeight;
                        }
                    });
                }

                // The pager size read here drives getPosition and the edge checks in onTouchMove.
                self.mViewPagerWidth = self.mViewPagerGallery.getWidth();
                self.mViewPagerHeight = self.mViewPagerGallery.getHeight();

                ViewGroup.MarginLayoutParams layoutParamsPager = (ViewGroup.MarginLayoutParams)self.mViewPagerGallery.getLayoutParams();
                // The pager's bottom margin, already in pixels, is used as a y limit.
                self.mViewPagerBottomMargin = layoutParamsPager.bottomMargin;
            }
        });

        loadImages(mWeakActivity.get(), mGalleryItems, null);
    }

    /**
     * Leaves edit mode: without save the list from customizeStart is restored, and with save the
     * current order is written to shared preferences. Either way the returned list is the one to
     * display.
     */
    public ArrayList<GalleryItem> customizeEnd(boolean save) {
        if (!save) {
            mGalleryItems = mGalleryItemsRevert;
        }

        if (save) {
            //save items order to shared preferences
            int nvrId = -1;
            JSONArray jsonArray = new JSONArray();
            int size = mGalleryItems.size();
            for (int i = 0; i < size; i++) {
                GalleryItem galleryItem = mGalleryItems.get(i);
                if (galleryItem.isEmpty()) {
                    jsonArray.put(-1);
                } else {
                    jsonArray.put(galleryItem.getIpCamera().getId());
                    nvrId = galleryItem.getIpCamera().getNvrId();
                }
            }
           DataStorageManager.saveToSharedPreferences(mWeakActivity.get(), "nvrcameraorder" + nvrId, jsonArray.toString());
        }

        return mGalleryItems;
    }

    /**
     * Sets each camera slot on one page to show its stored snapshot as its background, or black
     * when the file is absent, and hides the slot's surface view either way. It uses the given
     * fragment, or the one for the current page and tab when none is given, and returns at once
     * when the activity is null.
     */
    private void loadImages(FragmentActivity activity, final ArrayList<GalleryItem> galleryItems, GalleryFragment.GalleryContentFragment fragment_) {
        if (activity == null) {
            return;
        }

        // Any exception inside the loop is caught and discarded, leaving the remaining slots as
        // they were.
        try {
            GalleryFragment.GalleryContentFragment fragment;
            if (fragment_ != null) {
                fragment = fragment_;
            } else {
                if (mWeakGalleryFragment.get().getSelectedTabIndex() == 0) {
                    fragment = GalleryFragment.findLiveFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
                } else {
                    fragment = GalleryFragment.findPlaybackFragment(mFragmentManager, mViewPagerGallery.getCurrentItem());
                }
            }

            fragment.customizeStart();

            for (int i = 0; i < mItemsPerPage; i++) {
                // index is the slot's place in the full list; posistion below always equals i.
                int index = i + (fragment.getPosition() * mItemsPerPage);
                GalleryItem galleryItem = galleryItems.get(index);
                IpCamera ipCamera = galleryItem.getIpCamera();
                if (ipCamera == null) {
                    continue;
                }
                int posistion = index - (fragment.getPosition() * mItemsPerPage);
                RelativeLayout relativeLayoutContainer = fragment.getGalleryCameraViewHolder(posistion).relativeLayout;

                // The path combines the NVR found by getNvr with the camera's channel number.
                File file = new File( RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + "nvr" + File.separator + "nvr_" +getNvr().getId() +
                        File.separator + "ch_" + ipCamera.getNvrChannelNo() + ".jpeg");

                //setup background for the container
                Bitmap bmp;
                if (!file.exists()) {
                    relativeLayoutContainer.setBackground(new ColorDrawable(Color.BLACK));
                    fragment.getGalleryCameraViewHolder(posistion).surfaceView.setVisibility(View.GONE);
                }else{
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    relativeLayoutContainer.setBackground(new BitmapDrawable(activity.getResources(), bmp));
                    fragment.getGalleryCameraViewHolder(posistion).surfaceView.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            //ignore
        }
    }

    public void setGalleryItems(ArrayList<GalleryItem> galleryItems) {
        mGalleryItems = galleryItems;
        mCamerasCount = mGalleryItems.size();
    }

    /**
     * Customize mode is on whenever the customize button is not visible, so touch handling follows
     * that button's visibility.
     */
    public boolean isCustomizeMode() {
        return mImageButtonCustomize.getVisibility() != View.VISIBLE;
    }



    /**
     * Returns the site NVR matching the first non-empty item whose NVR id appears in the site's
     * list. It returns null when that list is null or no item matches.
     */
    private NVR getNvr()
    {
        int size = mGalleryItems.size();
        ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
        if(nvrs == null) return null;
        NVR nvr=null;
        for (int i = 0; i < size; i++)
        {
            nvr=null;
            GalleryItem galleryItem = mGalleryItems.get(i);
            if (!galleryItem.isEmpty())
            {
                IpCamera cam = galleryItem.getIpCamera();
                for (NVR n : nvrs) {
                    if (n.getId() == cam.getNvrId()) {
                        nvr = n;
                        break;
                    }
                }
                if (nvr != null) {
                    break;
                }
            }
        }
        return nvr;

    }
}
