/*
 * Feeds a walkthrough pager with one fragment per page, built from parallel lists indexed by page
 * position.
 */
package com.fendavel.irisco.adapters;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendavel.irisco.fragments.WalkthroughCameraFragment;
import com.fendavel.irisco.views.RiscoCamView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class WalkthroughCameraAdapter extends FragmentPagerAdapter {

    private ArrayList<View> mArrayViews;
    private ArrayList<String> mArrayLabels;
    private ArrayList<Rect> mArrayRects;
    private HashMap<Integer, Bitmap> mMapBitmaps;
    private WeakReference<RiscoCamView> mWeakRiscoCamView;

    /**
     * Keeps the caller's lists and map as given; the camera view is held only weakly, so the
     * adapter does not keep it alive.
     */
    public WalkthroughCameraAdapter(FragmentManager fm, ArrayList<View> arrayViews, ArrayList<String> arrayLabels, ArrayList<Rect> arrayRects, RiscoCamView riscoCamView, HashMap<Integer, Bitmap> mapBitmaps) {
        super(fm);
        mArrayViews = arrayViews;
        mArrayLabels = arrayLabels;
        mArrayRects = arrayRects;
        mMapBitmaps = mapBitmaps;
        mWeakRiscoCamView = new WeakReference<>(riscoCamView);
    }

    @Override
    public Fragment getItem(int position) {
        // Page n takes element n of each list and the bitmap under key n, which is null when the
        // map has no such key.
        return new WalkthroughCameraFragment(position, mArrayViews.get(position), mArrayLabels.get(position), mArrayRects.get(position), mMapBitmaps.get(position));
    }

    @Override
    public int getCount() {
        // The page count comes from the labels, so the view and rect lists must hold at least as
        // many entries.
        return mArrayLabels.size();
    }
}
