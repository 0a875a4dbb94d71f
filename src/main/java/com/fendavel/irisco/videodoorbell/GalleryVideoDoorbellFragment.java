/*
 * Shows one page of the saved doorbell gallery (pictures and .mp4 clips) as a grid of up to six
 * tiles. onCreateView inflates a layout for the current orientation, restores the page number and
 * binds the six tiles to view holders. When a doorbell exists it then slices this page's items out
 * of the full saved list with setItemsAll. Each onResume runs refreshItems to show and label the
 * tiles, then shapshots to load their images. Tapping a tile turns its file into a DoorEvent and
 * opens a DoorbellEventFragment; tile i, holder i and mItems.get(i) share the zero-based index.
 */
package com.fendavel.irisco.videodoorbell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.NET_TIME;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DoorGalleryCameraViewHolder;
import com.fendavel.irisco.fragments.GalleryFragment;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.videodoorbell.model.DoorEvent;
import com.fendavel.irisco.videodoorbell.model.DoorbellGalleryItem;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class GalleryVideoDoorbellFragment extends Fragment implements SavedGalleryFragment.GalleryContentFragment {

    // ------ Statics ------

    private final static String TAG = "GalleryVideoDoorbellFragment";
    /**
     * Keys for the saved state bundle; onCreateView reads back only the position key, while
     * onSaveInstanceState writes all three.
     */
    private final static String GALLERYVIEWFRAGMENT_POSITION = "galleryvideodoorbellfragmentposition";
    private final static String GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE = "galleryvideodoorbellfragmentitemsperpage";
    private final static String GALLERYVIEWFRAGMENT_NVR_ID = "galleryvideodoorbellfragmentnvrid";
    private static final String HAS_SAVED_IMAGES = "hassavedimages";

    // ------ Data ------

    private Bitmap defaultThumbnailCamera=null;
    /**
     * Root of the inflated layout, kept as a ViewGroup.
     */
    private ViewGroup mView;

    /**
     * Taken from RGSystem in onCreateView and may be null; it supplies the camera account for
     * opened events and the id written to the saved state.
     */
    private RiscoDoorbell mDoorbell;

    /**
     * Tiles one to six; click handlers, refreshItems and the view holders treat tile n as mItems
     * index n-1, while getItem takes n itself.
     */
    private RelativeLayout mRelativeLayoutCamera1;
    private RelativeLayout mRelativeLayoutCamera2;
    private RelativeLayout mRelativeLayoutCamera3;
    private RelativeLayout mRelativeLayoutCamera4;
    private RelativeLayout mRelativeLayoutCamera5;
    private RelativeLayout mRelativeLayoutCamera6;

    /**
     * Border views inside each tile; refreshItems sets all of them to GONE and nothing in this
     * class shows them again.
     */
    private LinearLayout mLinearLayoutBorder1;
    private LinearLayout mLinearLayoutBorder2;
    private LinearLayout mLinearLayoutBorder3;
    private LinearLayout mLinearLayoutBorder4;
    private LinearLayout mLinearLayoutBorder5;
    private LinearLayout mLinearLayoutBorder6;

    /**
     * Message shown only when this page has no items at all.
     */
    private LinearLayout mLinearLayoutNoCamera;

    /**
     * Zero-based page number; the first item of the page is mPosition * mItemsPerPage in the full
     * gallery list.
     */
    private int mPosition;
    /**
     * This page's slice, at most mItemsPerPage entries, set by setItemsAll; it stays null until
     * that method runs.
     */
    private ArrayList<DoorbellGalleryItem> mItems;

    // ------ Data : Monitoring ------

    private ArrayList<DoorGalleryCameraViewHolder> mGalleryCameraViews;

    // ------ Data : Playback ------

    private int mItemsPerPage;
    private boolean mHasLoadedRecords;
    /**
     * The span from 00:00:00 to 23:59:59 of the current day, built fresh on each onCreateView.
     */
    private NET_TIME mTimeStart;
    private NET_TIME mTimeEnd;
    private ExecutorService mExecutorService;

    // ------ Constructors ------

    public GalleryVideoDoorbellFragment(int position) {

        // Page index that onCreateView uses to slice the saved gallery.
        mPosition = position;

    }

    /**
     * When the framework recreates the fragment through this constructor, mPosition stays 0 until
     * onCreateView restores it from the saved state.
     */
    public GalleryVideoDoorbellFragment() {

        //  required by the Framework

    }

    // ------ Lifecycle ------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only landscape and portrait inflate a layout; everything after the switch assumes one of
        // the two matched.
        View view = null;
        int orientationIdx = getResources().getConfiguration().orientation;

        defaultThumbnailCamera = BitmapFactory.decodeResource(getResources(), R.drawable.good_advice_image_1);

        switch (orientationIdx) {

            case Configuration.ORIENTATION_LANDSCAPE:

                view = inflater.inflate(R.layout.gallery_view_land, container, false);

                break;

            case Configuration.ORIENTATION_PORTRAIT:

                view = inflater.inflate(R.layout.door_gallery_view, container, false);

                break;


        }


        mView = (ViewGroup) view;

        //  Check if we have a doorbell.

        mDoorbell = RGSystem.getInstance().getRiscoDoorbell();

        // The stored position wins; the current mPosition is only the fallback when the key is
        // absent.
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_POSITION, mPosition);

        // Each of the six tiles is dereferenced right after this lookup, so both layouts need all
        // six ids as well as the border id inside each tile.
        mRelativeLayoutCamera1 = (RelativeLayout) view.findViewById(R.id.view1GalleryFragment);
        mRelativeLayoutCamera2 = (RelativeLayout) view.findViewById(R.id.view2GalleryFragment);
        mRelativeLayoutCamera3 = (RelativeLayout) view.findViewById(R.id.view3GalleryFragment);
        mRelativeLayoutCamera4 = (RelativeLayout) view.findViewById(R.id.view4GalleryFragment);
        mRelativeLayoutCamera5 = (RelativeLayout) view.findViewById(R.id.view5GalleryFragment);
        mRelativeLayoutCamera6 = (RelativeLayout) view.findViewById(R.id.view6GalleryFragment);

        mLinearLayoutBorder1 = (LinearLayout) mRelativeLayoutCamera1.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder2 = (LinearLayout) mRelativeLayoutCamera2.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder3 = (LinearLayout) mRelativeLayoutCamera3.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder4 = (LinearLayout) mRelativeLayoutCamera4.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder5 = (LinearLayout) mRelativeLayoutCamera5.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder6 = (LinearLayout) mRelativeLayoutCamera6.findViewById(R.id.linearLayoutBorderCameraView);

        mLinearLayoutNoCamera = (LinearLayout) view.findViewById(R.id.linearLayoutMessageFragmentGalleryView);

        // Holders are added in tile order, which lets getGalleryCameraViewHolder(i) stand for
        // mItems.get(i).
        mGalleryCameraViews = new ArrayList<>();
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera1));
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera2));
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera3));
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera4));
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera5));
        mGalleryCameraViews.add(new DoorGalleryCameraViewHolder(mRelativeLayoutCamera6));


        // A layout without a fifth tile gives four items per page, otherwise six; with six per
        // page, page 2 starts at item 12.
        if (mRelativeLayoutCamera5 == null)
            mItemsPerPage = 4;
        else
            mItemsPerPage = 6;

        // The slice is taken only once per instance; a later onCreateView on the same instance
        // keeps the earlier slice, and with no doorbell mItems stays unset.
        if (mItems == null) {

                if (mDoorbell != null) {

                    //  Take this page's items from the saved gallery
                    setItemsAll (SavedGalleryFragment.getGalleryItems(getActivity()), mPosition, mItemsPerPage);

            }

        }


        //  Display Date : Current Date

        Calendar c = Calendar.getInstance();
        // Uses the device's default time zone, so "today" is the local calendar day.
        c.setTime(new Date());

        //  Start Date : 00:00:00
        mTimeStart = new NET_TIME();

        mTimeStart.dwYear = c.get(Calendar.YEAR); // year
        mTimeStart.dwMonth = c.get(Calendar.MONTH) + 1; // month needs to be +1 because months are 0-based
        mTimeStart.dwDay = c.get(Calendar.DAY_OF_MONTH); // day of the month
        // Start of the day; the end below copies the same year, month and day and only changes the
        // time.
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;

        //  End Date : 23:59:59
        mTimeEnd = new NET_TIME();

        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;



        //  Set Click listeners : Cameras 1 - 6

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        // Weak references keep the listeners from holding the fragment or activity alive; a
        // collected fragment makes the tap a no-op, and a null activity is rejected in
        // displayCameraPlaybackFragment.
        final WeakReference<GalleryVideoDoorbellFragment> weakThis = new WeakReference<>(this);

        // Each listener passes its tile number minus one, so this tile opens mItems.get(0).
        mRelativeLayoutCamera1.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        0);

            }
        });

        mRelativeLayoutCamera2.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        1);

            }
        });

        mRelativeLayoutCamera3.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        2);

            }
        });

        mRelativeLayoutCamera4.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        3);

            }
        });

        // Tiles that refreshItems leaves INVISIBLE get no taps, which keeps indexes 4 and 5 inside
        // mItems on a short page.
        mRelativeLayoutCamera5.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        4);

            }
        });


        mRelativeLayoutCamera6.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                final GalleryVideoDoorbellFragment galleryVideoDoorbellFragment = weakThis.get ();

                if (galleryVideoDoorbellFragment == null)
                    return;

                galleryVideoDoorbellFragment.displayCameraPlaybackFragment(weakActivity.get(),
                        weakThis.get(),
                        5);

            }
        });

        return view;

    }

    /**
     * Fills in tile images for the page, walking mItems with a counter i that also selects the
     * view holder. Items that are empty or have a null path are skipped, but i still advances, so
     * every item keeps its own tile.
     */
    private void shapshots(){
        int i = 0;
        for (DoorbellGalleryItem item : mItems) {

            if (!item.isEmpty()) {
                // Logs the item's hashCode, not its path or label.
                LogDebug.i(TAG, "NVR: set snapshot for " + item.hashCode());

                DoorGalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(i);
                if (item.path != null) {
                    viewHolder.textViewCameraName.setText(item.label);
                    // The play icon is hidden first and shown again only for clips, so a tile that
                    // held a clip before does not keep the icon.
                    viewHolder.imageViewGalleryPlay.setVisibility(View.GONE);

                    // The kind of file is decided by ".mp4" appearing in the label, not in the
                    // path; displayCameraPlaybackFragment uses the same test to pick the event
                    // type.
                    if (item.label.contains(".mp4")){

                        // Decodes a frame from the video file synchronously on the calling thread;
                        // when no frame can be read the result is null, and setImageBitmap(null)
                        // leaves the tile blank.
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                        viewHolder.imageViewCenter.setImageBitmap(thumb);
                        viewHolder.imageViewGalleryPlay.setVisibility(View.VISIBLE);
                    } else {
                        // Pictures are loaded by the ImageView straight from the path string
                        // parsed as a Uri.
                        viewHolder.imageViewCenter.setImageURI(Uri.parse(item.path));
                    }




                }
            }

            i++;
        }
    }

    @Override
    public void onResume() {

        // refreshItems must run first to set tile visibility and labels, then shapshots adds the
        // images; mItems itself is not re-read here.
        super.onResume();

        refreshItems();
        shapshots();


    }

    @Override
    public void onStop() {

        super.onStop();


    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // This position is what onCreateView reads back to rebuild the same page after recreation.
        outState.putInt(GALLERYVIEWFRAGMENT_POSITION, mPosition);
        outState.putInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE, mItemsPerPage);
        outState.putInt(GALLERYVIEWFRAGMENT_NVR_ID, mDoorbell.getId());
        super.onSaveInstanceState(outState);

    }

    /**
     * Opens the saved file of tile cameraId (zero-based index into mItems) as a doorbell event.
     * The activity and fragment come from weak references and may be null, in which case nothing
     * happens.
     */
    private void displayCameraPlaybackFragment (FragmentActivity a, GalleryVideoDoorbellFragment galleryVideoDoorbellFragment, int cameraId) {


        if (a == null)
            return;

        if (galleryVideoDoorbellFragment == null)
            return;

        // Runs before the empty-item check below, so it takes effect even when the tap then opens
        // nothing.
        GalleryFragment.setShouldLogout(false);

        // Empty items and tiles whose centre image is not VISIBLE open nothing.
        if (galleryVideoDoorbellFragment.mItems.get(cameraId).isEmpty() || getGalleryCameraViewHolder(cameraId).imageViewCenter.getVisibility() != View.VISIBLE)
            return;

        // The saved file opens as a local event of the doorbell: type 1 for a clip, 0 for a picture.
        DoorbellGalleryItem item = galleryVideoDoorbellFragment.mItems.get(cameraId);
        File file = new File(item.path);
        DoorEvent event = new DoorEvent();
        event.setEventType(item.label.contains(".mp4") ? DoorEvent.EVENT_TYPE_VIDEO_RECORDED : DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN);
        // File.lastModified gives milliseconds, or 0 when the file is missing; dividing by 1000
        // gives seconds, so 90,500 ms becomes 90.
        event.setEventTime(file.lastModified() / 1000);
        event.setVideoInfoTimestamp(file.lastModified() / 1000);
        // The event is tied to the doorbell through getVdbUid.
        event.setCamAccount(mDoorbell.getVdbUid());
        // The local file path is the event's only thumbnail URL.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(item.path);
        event.setThumbUrls(urls);
        DoorbellEventFragment eventFragment = new DoorbellEventFragment();
        eventFragment.setDoorbell(mDoorbell);
        eventFragment.setDoorEvent(event);
        // Replaces whatever is in frame_container and adds the step to the back stack, so Back
        // returns to this gallery page; the commit runs asynchronously.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, eventFragment).addToBackStack(null).commit();
    }


    @Override
    public int getPosition(){

        // Zero-based page index of this fragment.
        return mPosition;

    }

    @Override
    public RelativeLayout getItem (int cameraId) {

        // Takes a one-based tile number: 1 to 6 return the matching tile, and any other value
        // returns null.
        RelativeLayout view = null;

        switch (cameraId) {

            case 1:

                view = mRelativeLayoutCamera1;

                break;

            case 2:

                view = mRelativeLayoutCamera2;

                break;

            case 3:

                view = mRelativeLayoutCamera3;

                break;

            case 4:

                view = mRelativeLayoutCamera4;

                break;

            case 5:

                view = mRelativeLayoutCamera5;

                break;

            case 6:

                view = mRelativeLayoutCamera6;

                break;

        }

        return view;

    }

    @Override
    public void refreshItems () {

        // Tiles are reset to INVISIBLE rather than GONE, so they keep their place in the grid;
        // with three items where the second is empty, tiles 1 and 3 show and tile 2 stays as blank
        // space.
        mRelativeLayoutCamera1.setVisibility(View.INVISIBLE);
        mRelativeLayoutCamera2.setVisibility(View.INVISIBLE);
        mRelativeLayoutCamera3.setVisibility(View.INVISIBLE);
        mRelativeLayoutCamera4.setVisibility(View.INVISIBLE);
        mRelativeLayoutCamera5.setVisibility(View.INVISIBLE);
        mRelativeLayoutCamera6.setVisibility(View.INVISIBLE);

        mLinearLayoutBorder1.setVisibility(View.GONE);
        mLinearLayoutBorder2.setVisibility(View.GONE);
        mLinearLayoutBorder3.setVisibility(View.GONE);
        mLinearLayoutBorder4.setVisibility(View.GONE);
        mLinearLayoutBorder5.setVisibility(View.GONE);
        mLinearLayoutBorder6.setVisibility(View.GONE);

        mLinearLayoutNoCamera.setVisibility(View.GONE);


        int count = 0;

        DoorbellGalleryItem item;


        // The count never exceeds mItemsPerPage, because setItemsAll caps the slice at one page.
        count = mItems.size();

        // An empty page shows only the message and leaves every tile hidden.
        if (count == 0) {

            mLinearLayoutNoCamera.setVisibility(View.VISIBLE);

            return;

        }

        //  Camera 1
        if (count > 0) {

            item = mItems.get(0);

            if (!item.isEmpty()) {

                mRelativeLayoutCamera1.setVisibility(View.VISIBLE);
                // Sets the label early; shapshots sets it again, but only for items that have a
                // path.
                getGalleryCameraViewHolder(0).textViewCameraName.setText(item.label);

            }

        }

        //  Camera 2
        if (count > 1) {

            item = mItems.get(1);

            if (!item.isEmpty()) {

                mRelativeLayoutCamera2.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(1).textViewCameraName.setText(item.label);

            }

        }

        //  Camera 3
        if (count > 2) {

            item = mItems.get(2);

            if (!item.isEmpty()) {

                mRelativeLayoutCamera3.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(2).textViewCameraName.setText(item.label);

            }

        }

        //  Camera 4
        if (count > 3) {

            item = mItems.get(3);

            if (!item.isEmpty()) {

                mRelativeLayoutCamera4.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(3).textViewCameraName.setText(item.label);

            }

        }

        //  Camera 5
        if (count > 4) {

            item = mItems.get(4);

            if (!item.isEmpty()) {

                // With four items per page the count never exceeds 4, so tiles 5 and 6 stay
                // invisible.
                mRelativeLayoutCamera5.setVisibility(View.VISIBLE);

                getGalleryCameraViewHolder(4).textViewCameraName.setText(item.label);

            }

        }

        //  Camera 6
        if (count > 5) {

            item = mItems.get(5);

            if (!item.isEmpty()) {

                mRelativeLayoutCamera6.setVisibility(View.VISIBLE);

                getGalleryCameraViewHolder(5).textViewCameraName.setText(item.label);

            }

        }


    }

    @Override
    public void setItemsAll (ArrayList<DoorbellGalleryItem> items, int pageNumber, int itemsPerPage) {

        // Copies one page from the full list: items from pageNumber * itemsPerPage, at most
        // itemsPerPage of them. With 14 items and 6 per page, page 1 takes 6 to 11 and stops at i
        // = 11 because 11 >= 6 + 6 - 1. Page 2 takes 12 and 13 when the list runs out, and a page
        // past the end gives an empty list.
        int itemsTotal = items.size();
        int itemIdx = pageNumber * itemsPerPage;
        ArrayList<DoorbellGalleryItem> camerasInSet = new ArrayList<>();

        for (int i = itemIdx; i < itemsTotal;++i) {

            camerasInSet.add(items.get(i));

            // With itemsPerPage 0 the window starts at 0 and this test is already true there, so
            // one item is still copied.
            if (i >= itemIdx + itemsPerPage-1) {

                //  We're at the end of a page of X...
                break;

            }

        }

        // The list is new, but its entries are the same objects as in the caller's list.
        mItems = camerasInSet;
    }


    @Override
    public DoorGalleryCameraViewHolder getGalleryCameraViewHolder (int idx) {

        // idx runs from 0 to 5; any other value makes the ArrayList throw
        // IndexOutOfBoundsException.
        return mGalleryCameraViews.get(idx);

    }

    @Override
    public ArrayList<DoorbellGalleryItem> getItems() {
        // Returns the fragment's own list, so changes made by the caller show up on the next
        // refresh.
        return mItems;
    }

}
