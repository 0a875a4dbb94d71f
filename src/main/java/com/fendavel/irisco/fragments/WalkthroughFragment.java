/*
 * Hosts a ViewPager walkthrough whose pages come from WalkthroughCameraAdapter, with up to four
 * dot indicators that follow the settled page. The constructor stores the page lists, a bitmap
 * map, a snapshot of a caller's flag and a weak reference to a RiscoCamView. onCreateView wires
 * the adapter, hides unused dots and installs the page and close listeners. The close button pops
 * the fragment through the activity's back handling and then asks the camera view to play its
 * animation. onResume hides the action bar and onPause restores it, so the bar stays hidden only
 * while this fragment is resumed.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.WalkthroughCameraAdapter;
import com.fendavel.irisco.views.RiscoCamView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class WalkthroughFragment extends Fragment {
    public final static String TAG = "WalkthroughFragment";
    private ViewPager mViewPager;
    private ImageButton mButtonX;
    private ArrayList<View> mViews = new ArrayList<>();
    private ArrayList<String> mLabels = new ArrayList<>();
    private ArrayList<Rect> mRects;
    /**
     * Held weakly so this fragment never keeps the camera view alive; every use checks get() for
     * null.
     */
    private WeakReference<RiscoCamView> mWeakRiscoCamView = new WeakReference<>(null);
    private LinearLayout mLinearLayoutPages;
    private ImageView mImageViewPage1;
    private ImageView mImageViewPage2;
    private ImageView mImageViewPage3;
    private ImageView mImageViewPage4;
    private HashMap<Integer,Bitmap> mMapBitmaps;
    /**
     * Holds a copy of the flag's value taken at construction; later changes to the caller's
     * AtomicBoolean are not seen here.
     */
    AtomicBoolean atomicBoolean = new AtomicBoolean(false);


    /**
     * No-argument form the framework uses when it re-creates the fragment; then the lists stay
     * empty, mRects and mMapBitmaps stay null and the flag is false.
     */
    public WalkthroughFragment() {
    }

    public WalkthroughFragment(ArrayList<View> views, ArrayList<String> labels,
                               ArrayList<Rect> rects, RiscoCamView mWeakRiscoCamView, HashMap<Integer,Bitmap> mapBitmaps) {
    }

    public WalkthroughFragment(ArrayList<View> views, ArrayList<String> labels,
                               ArrayList<Rect> rects, RiscoCamView riscoCamView, HashMap<Integer,Bitmap> mapBitmaps, AtomicBoolean flag1) {
        // The lists and map are stored by reference, so the caller's later edits show up in this
        // fragment and its adapter.
        mViews = views;
        mLabels = labels;
        mRects = rects;
        mMapBitmaps = mapBitmaps;
        atomicBoolean.set(flag1.get());
        mWeakRiscoCamView = new WeakReference<>(riscoCamView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPagerWalkthroughFragment);
        mButtonX = (ImageButton) view.findViewById(R.id.buttonXWalkthroughFragment);
        mLinearLayoutPages = (LinearLayout) view.findViewById(R.id.linearLayoutPagesWalkthroughFragment);
        mImageViewPage1 = (ImageView) view.findViewById(R.id.imageViewPage1WalkthroughFragment);
        mImageViewPage2 = (ImageView) view.findViewById(R.id.imageViewPage2WalkthroughFragment);
        mImageViewPage3 = (ImageView) view.findViewById(R.id.imageViewPage3WalkthroughFragment);
        mImageViewPage4 = (ImageView) view.findViewById(R.id.imageViewPage4WalkthroughFragment);
        // The adapter gets whatever the weak reference holds right now, possibly null if the
        // camera view has been collected.
        WalkthroughCameraAdapter walkthroughCameraAdapter = new WalkthroughCameraAdapter(getChildFragmentManager(),
                mViews, mLabels, mRects,mWeakRiscoCamView.get(),mMapBitmaps);
        mViewPager.setAdapter(walkthroughCameraAdapter);

        // Hide page indicators beyond the number of pages (intentional fall-through).
        switch (mLabels.size()) {
            case 0: mImageViewPage1.setVisibility(View.GONE);
            case 1: mImageViewPage2.setVisibility(View.GONE);
            case 2: mImageViewPage3.setVisibility(View.GONE);
            case 3: mImageViewPage4.setVisibility(View.GONE);
            break;
        }
        // if in landscape mode - shift 16dp upwards.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Converts 16dp to pixels; at density 2.0 the bottom padding is 32 px.
            mLinearLayoutPages.setPadding(0,0,0,(int)(16 * getResources().getDisplayMetrics().density));
        }
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Mid-swipe callbacks are ignored; dots are only updated once the pager rests
                // exactly on a page (pixel offset 0).
                if (positionOffsetPixels != 0) {
                    return;
                }
                switch (position) {
                    case 0: {
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    }
                    case 1: {
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    }
                    case 2: {
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    }
                    case 3: {
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_white);
                        break;
                    }
                    // Position 4 has no dot of its own, so all four are shown gray.
                    case 4: {
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    }
                }

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before onBackPressed, which may detach the fragment and make getActivity()
                // return null.
                FragmentActivity activity = getActivity();
                // When the stored flag is false, the third view (if there are more than two) gets
                // the preset border drawable before the walkthrough closes.
                if (!atomicBoolean.get()){
                    if (mViews.size() > 2){
                        mViews.get(2).setBackground(ContextCompat.getDrawable(getContext(),R.drawable.xml_preset_button_border));
                    }

                }

                if (activity != null) {
                    activity.onBackPressed();
                    RiscoCamView view = mWeakRiscoCamView.get();
                    if (view != null){
                        view.ptzPlayInfoAnimation();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // A MainScreen host both hides and locks its action bar so nothing re-shows it while the
        // walkthrough is visible; other hosts only get the platform ActionBar hidden.
        if (activity instanceof MainScreen){
            ((MainScreen)activity).actionBarHide();
            ((MainScreen)activity).actionBarLock(true);
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes the host is a MainScreen, unlike onResume which also handles other activities.
        MainScreen activity = (MainScreen) getActivity();
        // Unlocks first so the following actionBarShow call can take effect.
        activity.actionBarLock(false);
        // Show action bar (only in portrait mode)
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            activity.actionBarShow();
        }

    }
}
