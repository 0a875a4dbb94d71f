/*
 * Uses the same paging as the live gallery, but builds each page as a GalleryPlaybackFragment.
 */
package com.fendavel.irisco.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.fragments.GalleryPlaybackFragment;
import com.fendavel.irisco.model.GalleryItem;

import java.util.ArrayList;

public class GalleryPlaybackAdapter extends GalleryLiveAdapter implements GalleryAdapter {

    /**
     * These fields hide the parent's fields of the same names, and every override below reads and
     * writes these copies.
     */
    private ArrayList<GalleryItem> mItems = new ArrayList<>();
    private int mItemsPerPage;

    public GalleryPlaybackAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        GalleryPlaybackFragment fragment = new GalleryPlaybackFragment(position);
        fragment.setItemsAll(mItems, position, mItemsPerPage);
        return fragment;
    }

    @Override
    public int getCount() {
        // Rounds up in the same way, so 7 items at 3 per page make 3 pages; the page size must be
        // set to a positive value first.
        return (int) Math.ceil((float) mItems.size() / (float) mItemsPerPage);
    }

    @Override
    public void setItems(ArrayList<GalleryItem> items){
        mItems = items;
    }

    @Override
    public void setItemsPerPage(int itemsPerPage) {
        mItemsPerPage = itemsPerPage;
    }
}
