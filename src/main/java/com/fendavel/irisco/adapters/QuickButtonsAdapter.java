/*
 * Pages a camera's quick buttons, three per page, through a fragment pager and tracks the live
 * page fragments by position. A map of weak references is filled when getItem or instantiateItem
 * produce a fragment. Fragment manager callbacks on attach and detach keep it in step, so callers
 * can look up a page's fragment or view without keeping it alive. The page count is computed
 * lazily from the user's filtered quick button list, and the current edit mode is pushed to each
 * fragment as the pager fetches it.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendavel.irisco.fragments.QuickButtonsFragment;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class QuickButtonsAdapter extends FragmentPagerAdapter {

    private static final String TAG = "QuickButtonsAdapter";

    private FragmentManager mFragmentManager;

    /**
     * With weak references, fragments can be collected once the fragment manager drops them;
     * lookups treat a cleared reference as absent.
     */
    private HashMap<Integer, WeakReference<QuickButtonsFragment>> mMapFragments;
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;

    /**
     * -1 marks the count as not yet computed; setupCount replaces it.
     */
    private int mCount = -1;
    private int mCameraId;

    private boolean mIsEditModeOn;

    public QuickButtonsAdapter(FragmentManager fm, int cameraId) {
        super(fm);
        mCameraId = cameraId;
        mMapFragments = new HashMap<>();

        mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                if (f instanceof QuickButtonsFragment){
                    mMapFragments.put(((QuickButtonsFragment) f).getPosition(), new WeakReference<>((QuickButtonsFragment) f));
                }
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                if (f instanceof QuickButtonsFragment){
                    mMapFragments.remove(((QuickButtonsFragment) f).getPosition());
                }
            }
        };

        mFragmentManager = fm;
        // Registered non-recursively, so only fragments attached directly to this manager update
        // the map. finalize unregisters the callbacks.
        mFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);
    }

    @Override
    public Fragment getItem(int position) {
        QuickButtonsFragment fragment = null;
        if (mMapFragments != null && mMapFragments.containsKey(position)){
            fragment = mMapFragments.get(position).get();
        }
        // A new fragment is created only when no live one is cached for the position.
        if (fragment == null) {
            fragment = new QuickButtonsFragment(position, mCameraId);
            mMapFragments.put(position, new WeakReference<>(fragment));
        }
        // Applied on every fetch so that a reused fragment also picks up the current edit mode.
        fragment.setEditMode(mIsEditModeOn);
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        QuickButtonsFragment createdFragment = null;
        try {
            // If the base call throws, the exception is swallowed and null is returned to the
            // pager.
            createdFragment = (QuickButtonsFragment) super.instantiateItem(container, position);
            if (createdFragment != null && mMapFragments != null){
                mMapFragments.put(position, new WeakReference<>(createdFragment));
            }
        } catch (Exception e){
            //Just in case super.instantiateItem throws an exception
        }


        return createdFragment;
    }


    @Override
    public int getCount() {
        if (mCount < 0) {
            setupCount();
        }

        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position);
    }

    /**
     * Only stored here; a fragment receives it the next time getItem returns that fragment.
     */
    public void setQuickButtonsEditMode(boolean editMode) {
        mIsEditModeOn = editMode;
    }

    public void setupCount() {
        ArrayList<QuickButtonItem> allItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
        allItems = QuickButtonUtils.filterHA(allItems);
        allItems = QuickButtonUtils.filter(null, allItems);
        // The buttons left after both filters are split into pages of three, e.g. 7 buttons give
        // ceil(2.33) = 3 pages and 0 buttons give 0 pages.
        mCount = (int) Math.ceil(allItems.size() / 3f);
    }

    public View getViewForPosition(int position) {
        View view = null;

        WeakReference<QuickButtonsFragment> weakFragment = mMapFragments.get(position);

        if (weakFragment != null) {
            Fragment fragment = weakFragment.get();
            if (fragment == null)
                return view;

            view = fragment.getView();
        }

        return view;
    }

    public QuickButtonsFragment getFragmentForPosition(int position) {
        QuickButtonsFragment fragment = null;
        WeakReference<QuickButtonsFragment> weakFragment = mMapFragments.get(position);

        if (weakFragment != null) {
            fragment = weakFragment.get();
            if (fragment == null)
                return fragment;

            // A fragment that is cached but not added to its host is reported as null.
            if (!fragment.isAdded()) {
                return null;
            }
        }

        return fragment;
    }

    public void updateFragments(FragmentManager fm) {
        // Asks the system refresh manager, through ICAPI.execute, to refresh the quick buttons
        // instead of rebuilding the pages here.
        ICAPI.execute(() -> {
            RGSystem.getInstance().getSystemRefreshManager().refreshQuickButtons();
        });

    }

    public HashMap<Integer, WeakReference<QuickButtonsFragment> > getMapFragments() {
        return mMapFragments;
    }

    @Override
    public void finalize() {
        mMapFragments = null;
        mFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
    }
}
