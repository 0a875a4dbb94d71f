/*
 * Pages doorbell gallery items through a state-saving fragment pager; each page gets a new
 * fragment that receives the whole list plus its page index and page size. The fragment then picks
 * its own slice of the list.
 */
package com.fendavel.irisco.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fendavel.irisco.videodoorbell.GalleryVideoDoorbellFragment;
import com.fendavel.irisco.videodoorbell.model.DoorbellGalleryItem;

import java.util.ArrayList;

public class GalleryVideoDoorbellAdapter extends FragmentStatePagerAdapter implements DoorbellGalleryAdapter {

    private ArrayList<DoorbellGalleryItem> mItems;
    private int mItemsPerPage;

    public GalleryVideoDoorbellAdapter(FragmentManager fm) {
        super(fm);
        mItems = new ArrayList<DoorbellGalleryItem>();
    }

    @Override
    public Fragment getItem(int i) {
        GalleryVideoDoorbellFragment fragment = new GalleryVideoDoorbellFragment(i);
        fragment.setItemsAll(mItems,i,mItemsPerPage);
        return fragment;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last page still counts, e.g. 7 items at 3 per page gives
        // ceil(2.33) = 3 pages. This needs a positive page size set through setItemsPerPage first.
        return (int) Math.ceil((float)mItems.size()/ (float)mItemsPerPage);
    }

    @Override
    public void setItems(ArrayList<DoorbellGalleryItem> items) {
        mItems = items;
    }

    @Override
    public void setItemsPerPage(int count) {
        mItemsPerPage = count;
    }
}
