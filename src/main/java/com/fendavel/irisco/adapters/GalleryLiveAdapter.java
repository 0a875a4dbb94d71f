/*
 * Pages a gallery of live camera tiles: each page is a GalleryLiveFragment that receives the whole
 * item list, its page index and the page size.
 */
package com.fendavel.irisco.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fendavel.irisco.fragments.GalleryLiveFragment;
import com.fendavel.irisco.model.GalleryItem;

import java.util.ArrayList;

public class GalleryLiveAdapter extends FragmentStatePagerAdapter implements GalleryAdapter {

    private ArrayList<GalleryItem> mItems = new ArrayList<>();
    /**
     * Must be set to a positive value before the pager asks for the count, since the item count is
     * divided by it.
     */
    private int mItemsPerPage;

    public GalleryLiveAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        GalleryLiveFragment fragment = new GalleryLiveFragment(position);
        fragment.setItemsAll(mItems, position, mItemsPerPage);
        return fragment;
    }

    @Override
    public int getCount() {
        // Rounds up so a partly filled last page still counts: 10 items at 4 per page give
        // ceil(2.5) = 3 pages.
        return (int) Math.ceil((float) mItems.size() / (float) mItemsPerPage);
    }

    @Override
    public void setItems(ArrayList<GalleryItem> items){
        // Changing the items or the page size does not refresh the pager; notifyDataSetChanged has
        // to follow.
        mItems = items;
    }

    @Override
    public void setItemsPerPage(int itemsPerPage) {
        mItemsPerPage =itemsPerPage;
    }
}
