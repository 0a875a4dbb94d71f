/*
 * Shows one page of camera tiles, four or six per page, for an NVR's playback gallery, counts each
 * channel's recordings for today, and opens a per-camera playback screen when a tile is tapped.
 * onCreateView binds the six tile layouts to view holders, picks the page size from whether a
 * fifth tile exists, cuts this page's items and sets the query window to today from 00:00:00 to
 * 23:59:59. onResume registers for network callbacks on the shared NVR object, draws labels,
 * spinners and snapshots, then runs nvr() after a short delay. nvr() queries record files and
 * posts counts, or a continuous-recording icon, back with runOnUiThread. Network up and down
 * callbacks switch tile clickability and status overlays, and onStop unregisters; item i of mItems
 * is drawn through view holder i throughout.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryCameraViewHolder;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.RiscoCameraListener;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.model.PirCam;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryPlaybackFragment extends Fragment implements GalleryFragment.GalleryContentFragment, RiscoDahuaP2PNvr.NetworkCallback
{
    private static final String TAG = "GalleryPlaybackFragment";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads back, so page index, page
     * size and NVR survive recreation of the fragment.
     */
    private static final String GALLERYVIEWFRAGMENT_POSITION = "galleryplaybackfragmentposition";
    private static final String GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE = "galleryplaybackfragmentitemsperpage";
    private static final String GALLERYVIEWFRAGMENT_NVR_ID = "galleryplaybackfragmentnvrid";
    private static final String HAS_SAVED_IMAGES = "hassavedimages";

    /**
     * Fallback picture decoded in onCreateView and drawn by shapshots on a tile whose camera has
     * neither an in-memory snapshot nor a saved jpeg file.
     */
    private Bitmap defaultThumbnailCamera = null;

    private ViewGroup mView;
    /**
     * Items of this page only, as cut by setItemsAll, so index 0 is the first tile and not the
     * first camera of the NVR.
     */
    private ArrayList<GalleryItem> mItems;
    /**
     * Set to 4 or 6 in onCreateView from the inflated layout, and multiplied with mPosition to
     * find where this page starts in the full item list.
     */
    private int mItemsPerPage;
    /**
     * Zero-based page index: with six items per page, page 2 starts at item 12.
     */
    private int mPosition;
    private RelativeLayout mRelativeLayoutCamera1;
    private RelativeLayout mRelativeLayoutCamera2;
    private RelativeLayout mRelativeLayoutCamera3;
    private RelativeLayout mRelativeLayoutCamera4;
    private RelativeLayout mRelativeLayoutCamera5;
    private RelativeLayout mRelativeLayoutCamera6;
    private LinearLayout mLinearLayoutBorder1;
    private LinearLayout mLinearLayoutBorder2;
    private LinearLayout mLinearLayoutBorder3;
    private LinearLayout mLinearLayoutBorder4;
    private LinearLayout mLinearLayoutBorder5;
    private LinearLayout mLinearLayoutBorder6;
    private LinearLayout mLinearLayoutNoCamera;
    /**
     * Holders in tile order, built in onCreateView: index 0 wraps tile 1, so
     * getGalleryCameraViewHolder(i) pairs with mItems.get(i).
     */
    private ArrayList<GalleryCameraViewHolder> mGalleryCameraViews;
    /**
     * Set by queryRecordings once every item has been queried; nvr() checks it so repeated calls
     * reuse the stored records instead of querying the NVR again.
     */
    private boolean mHasLoadedRecords;
    private NVR mNvr;
    /**
     * Single-thread executor created in onCreateView and used only by loadRecordings, so its
     * queries run one after another.
     */
    private ExecutorService mExecutorService;
    /**
     * Query window for record files, filled in onCreateView as the whole current day.
     */
    private NET_TIME mTimeStart;
    private NET_TIME mTimeEnd;
    /**
     * Live-play cameras keyed by item index; startRealPlay replaces and stops an earlier camera at
     * the same index, and the stop methods look cameras up here.
     */
    private HashMap<Integer, RiscoDahuaP2PCamera> mRiscoDahuaP2PCameras;
    /**
     * Shared NVR object fetched lazily; every place that fetches it also binds it to mNvr before
     * use.
     */
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;


    /**
     * No-argument constructor, which the fragment framework needs to recreate the fragment; the
     * page index then comes from the saved bundle.
     */
    public GalleryPlaybackFragment()
    {
        super();
    }


    /**
     * Sets the page index directly; it is not stored as a fragment argument, so after recreation
     * only onSaveInstanceState keeps it.
     */
    public GalleryPlaybackFragment(int position)
    {
        mPosition = position;
    }


    public int getPosition()
    {
        return mPosition;
    }


    /**
     * Maps a one-based tile number to its layout, and gives null for any other number; in a
     * four-tile layout tiles 5 and 6 are null as well, since findViewById found no view for them.
     */
    public RelativeLayout getItem(final int position)
    {
        switch(position)
        {
            case 1  :
                return mRelativeLayoutCamera1;
            case 2  :
                return mRelativeLayoutCamera2;
            case 3  :
                return mRelativeLayoutCamera3;
            case 4  :
                return mRelativeLayoutCamera4;
            case 5  :
                return mRelativeLayoutCamera5;
            case 6  :
                return mRelativeLayoutCamera6;
            default :
                return null;
        }
    }


    /**
     * Position is one-based, so refreshItem(3) reads mItems.get(2); a position past the end of
     * this page leaves the tile untouched.
     */
    public void refreshItem(final int position)
    {
        final RelativeLayout item = getItem(position);
        // Range check on the zero-based index: with two items, position 3 gives index 2, which
        // fails 2 > 2 and skips the tile.
        if (mItems.size() > position - 1)
        {
            final GalleryItem galleryItem = mItems.get(position - 1);
            if (!galleryItem.isEmpty())
            {
                item.setVisibility(View.VISIBLE);
            }
            else
            {
                item.setVisibility(View.INVISIBLE); // EMPTY
            }

            // The record count is redrawn only when a query has already stored records; a null
            // list keeps the tile's earlier count.
            if (galleryItem.getRecords() != null)
            {
                setupRecordings(position - 1, galleryItem.getRecords());
            }
        }
    }


    /**
     * Resets every tile to hidden and every border to gone, then shows only the non-empty items of
     * this page with their labels and finally redraws known record counts.
     */
    public void refreshItems()
    {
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

        final int size = mItems.size();
        // An empty page shows the no-camera message and returns before any view holder is touched.
        if (size == 0)
        {
            mLinearLayoutNoCamera.setVisibility(View.VISIBLE);
            return;
        }

        GalleryItem item;
        if (size > 0)
        {
            item = mItems.get(0);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera1.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(0).textViewCameraName.setText(item.label);
            }
        }

        if (size > 1)
        {
            item = mItems.get(1);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera2.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(1).textViewCameraName.setText(item.label);
            }
        }

        if (size > 2)
        {
            item = mItems.get(2);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera3.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(2).textViewCameraName.setText(item.label);
            }
        }

        if (size > 3)
        {
            item = mItems.get(3);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera4.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(3).textViewCameraName.setText(item.label);
            }
        }

        if (size > 4)
        {
            item = mItems.get(4);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera5.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(4).textViewCameraName.setText(item.label);
            }
        }

        if (size > 5)
        {
            item = mItems.get(5);
            if (!item.isEmpty())
            {
                mRelativeLayoutCamera6.setVisibility(View.VISIBLE);
                getGalleryCameraViewHolder(5).textViewCameraName.setText(item.label);
            }
        }

        // Second pass over the page: counts are drawn only for items that are not empty and
        // already carry records from an earlier query.
        for (int i = 0; i < size; ++i)
        {
            item = mItems.get(i);
            if (!item.isEmpty() && item.getRecords() != null)
            {
                setupRecordings(i, item.getRecords());
            }
        }
    }


    /**
     * Cuts one page out of the full list: start is position * itemsPerPage, then items are copied
     * until itemsPerPage are taken or the list ends. With 10 items, position 1 and 6 per page,
     * start is 6 and items 6 to 9 are copied, four in all; a start past the end gives an empty
     * page.
     */
    public void setItemsAll(ArrayList<GalleryItem> items, int position, int itemsPerPage)
    {
        final int size = items.size();
        final int startPosition = position * itemsPerPage;

        ArrayList<GalleryItem> display = new ArrayList<>();
        for (int i = startPosition; i < size; ++i)
        {
            display.add(items.get(i));
            // Stops once the last slot of the page is filled: start 6 with 6 per page breaks after
            // index 11.
            if (i >= startPosition + itemsPerPage - 1)
            {
                break;
            }
        }

        mItems = display;
    }


    public ArrayList<GalleryItem> getItems()
    {
        return mItems;
    }


    /**
     * Stops all live play first, then blocks taps on all six tiles; customizeEnd lifts the block
     * again.
     */
    public void customizeStart()
    {
        stopPlay();
        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }


    /**
     * Makes the six tiles clickable again, undoing customizeStart, before calling loadImages with
     * the current activity.
     */
    public void customizeEnd()
    {
        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);

        loadImages(getActivity(), this);
    }


    /*
        Set each camera's snapshot from memory, from the saved file, or a default thumbnail.
    */
    private void shapshots()
    {
        // Fetches the shared NVR object and binds it to this NVR, because loaded snapshots are
        // also stored in it below.
        if(mRiscoDahuaP2PNvr == null)
        {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        final int size = mItems.size();
        if (mRiscoDahuaP2PNvr == null)
        {
            mRiscoDahuaP2PNvr= RiscoDahuaP2PNvr.getInstance();
        }

        for (int i = 0; i < size; ++i)
        {
            GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                IpCamera camera = item.getIpCamera();
                LogDebug.i(TAG, "NVR: set snapshot for " + camera.hashCode());

                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
                Bitmap snapshot = camera.getSnapshot();
                // A snapshot already held in memory by the camera wins, so the file below is read
                // only when none is cached.
                if (snapshot != null)
                {
                    galleryCameraViewHolder.surfaceView.setSnapshot(snapshot);
                }
                else
                {
                    // The saved snapshot path is built from the NVR id and channel: NVR 7, channel
                    // 3 gives nvr/nvr_7/ch_3.jpeg under external storage.
                    File file = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator +
                            "nvr" + File.separator +
                            "nvr_" + mNvr.getId() + File.separator + "ch_" +
                            camera.getNvrChannelNo() + ".jpeg");
                    if (file.exists())
                    {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        // The decoded bitmap is stored on the camera and in the NVR object, so
                        // later calls find it in memory and skip the file read.
                        snapshot = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        camera.setSnapshot(snapshot);
                        galleryCameraViewHolder.surfaceView.setSnapshot(snapshot);

                        mRiscoDahuaP2PNvr.setSnapshot(camera.getId(), snapshot);
                    }
                    else
                    {
                        // With no snapshot anywhere, the tile shows the camera's name over the
                        // default picture.
                        galleryCameraViewHolder.surfaceView.setName(camera.getName());
                        galleryCameraViewHolder.surfaceView.setDefaultSnapshot(defaultThumbnailCamera);
                    }
                }
            }
        }
    }


    /**
     * Binds the shared NVR object if not yet done, then on each non-empty tile hides the center
     * icon and starts the spinner; the spinner's background must be an AnimationDrawable or the
     * cast throws.
     */
    private void startProgressBar()
    {
        if (mRiscoDahuaP2PNvr == null)
        {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        final int size = mItems.size();
        for (int i = 0; i < size; ++i)
        {
            GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
                galleryCameraViewHolder.imageViewCenter.setVisibility(View.INVISIBLE);
                ((AnimationDrawable) galleryCameraViewHolder.progressBar.getBackground()).start();
            }
        }
    }


    /**
     * Inflates the layout for the current orientation, binds the tiles and view holders, restores
     * or finds the NVR, cuts this page's items, sets today's query window and wires a tap listener
     * on each tile.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final int screenOrientation = getResources().getConfiguration().orientation;
        defaultThumbnailCamera = BitmapFactory.decodeResource(getResources(), R.drawable.big_nvr_def_camera);
        final View view;

           // Landscape uses gallery_view_land and portrait uses gallery_view; the two layouts can
           // hold different numbers of tiles, which sets mItemsPerPage below.
           if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
              view = inflater.inflate(R.layout.gallery_view_land, container, false);
           else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
               view = inflater.inflate(R.layout.gallery_view, container, false);
           else
               view = null;


        mView = (ViewGroup) view;
        mRelativeLayoutCamera1 = view.findViewById(R.id.view1GalleryFragment);
        mRelativeLayoutCamera2 = view.findViewById(R.id.view2GalleryFragment);
        mRelativeLayoutCamera3 = view.findViewById(R.id.view3GalleryFragment);
        mRelativeLayoutCamera4 = view.findViewById(R.id.view4GalleryFragment);
        mRelativeLayoutCamera5 = view.findViewById(R.id.view5GalleryFragment);
        mRelativeLayoutCamera6 = view.findViewById(R.id.view6GalleryFragment);

        // Every tile has a border view with the same id, so each lookup starts from its own tile
        // rather than from the root view.
        mLinearLayoutBorder1 = mRelativeLayoutCamera1.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder2 = mRelativeLayoutCamera2.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder3 = mRelativeLayoutCamera3.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder4 = mRelativeLayoutCamera4.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder5 = mRelativeLayoutCamera5.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder6 = mRelativeLayoutCamera6.findViewById(R.id.linearLayoutBorderCameraView);

        mLinearLayoutNoCamera = view.findViewById(R.id.linearLayoutMessageFragmentGalleryView);

            // Holders are added in tile order so that holder i serves mItems.get(i) everywhere
            // else in the class.
            mGalleryCameraViews = new ArrayList<>();
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera1));
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera2));
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera3));
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera4));
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera5));
            mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera6));

            if (savedInstanceState != null) // Restore value important
                {
                    // After recreation the page data comes from the bundle, and the NVR is found
                    // again by id in the site's NVR list; with no match mNvr stays null and
                    // onResume returns early.
                    mPosition = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_POSITION);
                    mItemsPerPage = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE);
                    final int nvrId = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_NVR_ID);
                    final RGSystem rgSystem = RGSystem.getInstance();
                    final ArrayList<NVR> nvrs = rgSystem.getSiteDetails().getNVRs();
                    if (nvrs != null)
                    {
                        for (NVR nvr : nvrs)
                        {
                            if (nvr != null && nvr.getId() == nvrId)
                            {
                                mNvr = nvr;      // Restore bundle
                                break;
                            }
                        }
                    }
                }
                else   // Do normal initialization.
                {
                    // On a fresh start the NVR is taken from the items; getNvr finds one only if
                    // setItemsAll was called before the view was created.
                    mNvr = getNvr();
                }

                mRiscoDahuaP2PCameras = new HashMap<>();
                mExecutorService= Executors.newSingleThreadExecutor();

                // A layout with no fifth tile is the four-tile one, so a page holds four items;
                // otherwise six.
                if (mRelativeLayoutCamera5 == null)
                    mItemsPerPage = 4;
                else
                    mItemsPerPage = 6;

                // Items are loaded here only when none were handed in and the NVR is known; the
                // page is cut with the size just chosen.
                if (mItems == null && mNvr != null)
                    setItemsAll(GalleryFragment.getGalleryItems(getActivity(), mNvr.getId()), mPosition, mItemsPerPage);

                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());

                // Set the starting time to 00:00:00 of this day.
                mTimeStart = new NET_TIME();
                mTimeStart.dwYear = calendar.get(Calendar.YEAR);
                // Calendar months are zero-based while NET_TIME months are one-based, hence the
                // +1; isContinuousRecordingType subtracts it again.
                mTimeStart.dwMonth = calendar.get(Calendar.MONTH) + 1;
                mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
                mTimeStart.dwHour = 0;
                mTimeStart.dwMinute = 0;
                mTimeStart.dwSecond = 0;

                // Set the ending time to 23:59:59 of this day.
                mTimeEnd = new NET_TIME();
                // The end time copies the start's date, so the window never crosses midnight.
                mTimeEnd.dwYear = mTimeStart.dwYear;
                mTimeEnd.dwMonth = mTimeStart.dwMonth;
                mTimeEnd.dwDay = mTimeStart.dwDay;
                mTimeEnd.dwHour = 23;
                mTimeEnd.dwMinute = 59;
                mTimeEnd.dwSecond = 59;

                // The tap listeners hold only weak references, so the views keep neither the
                // fragment nor the activity alive.
                final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
                final WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(this);
                // Each tile opens playback for its zero-based item index: tile 1 passes 0, tile 6
                // passes 5.
                mRelativeLayoutCamera1.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 0);
                    }
                });

                mRelativeLayoutCamera2.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 1);
                    }
                });

                mRelativeLayoutCamera3.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 2);
                    }
                });

                mRelativeLayoutCamera4.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 3);
                    }
                });

                // Tile 5 exists only in the six-tile layout and opens item index 4.
                mRelativeLayoutCamera5.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 4);
                    }
                });

                // Tile 6 opens item index 5.
                mRelativeLayoutCamera6.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        displayCameraPlaybackFragment((FragmentActivity) weakActivity.get(), weakThis.get(), 5);
                    }
                });

        return view;
    }


    /**
     * Without an NVR there is nothing to show or query, so the rest of onResume is skipped.
     */
    public void onResume()
    {
        super.onResume();

        if (mNvr == null)
        {
            return;
        }

        if(mRiscoDahuaP2PNvr == null)
        {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        // Registered here and removed in onStop, so didNetworkUp and didNetworkDown reach this
        // fragment only while it is started.
        mRiscoDahuaP2PNvr.addNetworkCallback(this);

        // The flag is set back to true on each resume; displayCameraPlaybackFragment clears it
        // just before opening the per-camera screen.
        GalleryFragment.setShouldLogout(true);
        // Order matters: tiles are made visible first, then spinners start on them, then snapshots
        // are drawn into their surfaces.
        refreshItems();
        startProgressBar();
        shapshots();

        final WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(this);
        // Runs nvr() 128 ms later through tile 6's message queue, so the record query starts after
        // onResume has returned.
        getItem(6).postDelayed(new Runnable()
        {
            public void run()
            {
                final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                if (galleryPlaybackFragment == null)
                {
                    return;
                }

                nvr();
            }
        },128);
    }


    public void onStop()
    {
        super.onStop();

        if (mRiscoDahuaP2PNvr != null)
        {
            mRiscoDahuaP2PNvr.removeNetworkCallback(this);
        }
    }


    /**
     * Stores page index, page size and, when known, the NVR id; on restore a missing NVR id reads
     * back as 0 from the bundle.
     */
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        try
        {
            // Save current browsing index.
            outState.putInt(GALLERYVIEWFRAGMENT_POSITION, mPosition);
            outState.putInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE, mItemsPerPage);
            if (mNvr != null)
            {
                outState.putInt(GALLERYVIEWFRAGMENT_NVR_ID, mNvr.getId());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Called in finally so the framework still saves its own state even if a put above
            // throws.
            super.onSaveInstanceState(outState);
        }
    }


    private void loadImages(FragmentActivity activity, GalleryPlaybackFragment galleryViewFragment)
    {}


    /**
     * Builds the full item list from IP cameras first and then from zones that have a PIR camera,
     * then cuts this page from it with the same rule as setItemsAll; zones without a PIR camera
     * add nothing.
     */
    private ArrayList<GalleryItem> getListItems()
    {
        final ArrayList<GalleryItem> items = new ArrayList<>();
        final RGSystem rgSystem = RGSystem.getInstance();
        final ArrayList<IpCamera> cameras = rgSystem.getArrayIpCameras();
        final ArrayList<Zone> zones = rgSystem.getArrayZones();
        int size = cameras != null ? cameras.size() : 0;

        // Add camera gallery items.
        for (int i = 0; i < size; ++i)
        {
            IpCamera camera = cameras.get(i);
            GalleryItem item = new GalleryItem();
            item.setIpCamera(camera);
            items.add(item);
        }

        // add camera gallery items from PIR cameras.
        size = zones != null ? zones.size() : 0;
        for (int i = 0; i < size; ++i)
        {
            final Zone zone = zones.get(i);
            final PirCam pirCam = zone.getPirCam();
            if (pirCam != null)
            {
                GalleryItem item = new GalleryItem();
                item.setPirCam(pirCam);
                items.add(item);
            }
        }

        size = items.size();
        // Start of the page in the combined list: page 1 with four per page starts at item 4.
        final int startPos = mPosition * mItemsPerPage; // get the range.

        // Get up to mItemsPerPage items.
        final ArrayList<GalleryItem> selections = new ArrayList<>();
        for (int i = startPos; i < size; ++i)
        {
            selections.add(items.get(i));
            if (i >= startPos + mItemsPerPage - 1)
            {
                break;
            }
        }

        return selections;
    }


    /**
     * Returns early when the fragment is detached; otherwise queries records once, unless they are
     * already loaded, and then draws counts and hides spinners on the UI thread.
     */
    private void nvr()
    {
        final FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        final
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final
        WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(this);

        if(mRiscoDahuaP2PNvr == null)
        {
            mRiscoDahuaP2PNvr= RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        RiscoCamView.execute(new Runnable()
        {
            public void run()
            {
                final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                if (galleryPlaybackFragment == null)
                {
                    return;
                }

                final FragmentActivity activity = weakActivity.get();
                if (activity == null)
                {
                    return;
                }

                loadImages(activity, weakThis.get());

                // Records are queried only on the first run; later runs, such as after a
                // network-up callback, redraw the stored records.
                if (!mHasLoadedRecords)
                {
                    queryRecordings(activity);
                }

                // View updates go through runOnUiThread because Android views may be changed only
                // on the main thread.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        final int size = mItems.size();
                        // For each non-empty tile the count is drawn first and then the spinner
                        // and overlays are hidden.
                        for (int i = 0; i < size; ++i)
                        {
                            final GalleryItem item = mItems.get(i);
                            if (!item.isEmpty())
                            {
                                setupRecordings(i, item.getRecords());
                                stopLoadingView(i);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Stops the spinner animation and hides the spinner, the center icon and the message on a
     * non-empty tile; empty items are left as they are, and i must be inside mItems.
     */
    private void stopLoadingView(final int i)
    {
        GalleryItem item = mItems.get(i);
        if (!item.isEmpty())
        {
            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
            ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
            ProgressBar progressBar = galleryCameraViewHolder.progressBar;
            TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

            ((AnimationDrawable) progressBar.getBackground()).stop();
            progressBar.setVisibility(View.GONE);
            imageViewCenter.setVisibility(View.GONE);
            textViewMessage.setVisibility(View.GONE);
        }
    }


    /**
     * Queries each non-empty item's channel over today's window with the NVR's login handle, and
     * stores both the records and the continuous flag on the item. Empty items keep what they had;
     * the loaded flag is set only after the whole loop.
     */
    private void queryRecordings(FragmentActivity activity)
    {
        if (activity == null)
        {
            return;
        }

        final int size = mItems.size();
        for (int i = 0; i < size; ++i)
        {
            final GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                final IpCamera ipCamera = item.getIpCamera();
                final ArrayList<NET_RECORDFILE_INFO> records = queryRecordFiles(mRiscoDahuaP2PNvr.getLoginHandle(),
                        ipCamera, mTimeStart, mTimeEnd);
                final boolean isContinuous = isContinuousRecordingType(records);
                item.setRecords(records);
                item.setContinuousRecord(isContinuous);
            }
        }

        mHasLoadedRecords = true;
    }


    /**
     * The continuous flag is cached on the item and computed from the records only while it is
     * still null. A continuous channel shows the infinity icon and no text; otherwise the record
     * count is shown with the icon cleared, and a null list shows 0. Three records with gaps under
     * two hours show the icon, while one gap of three hours shows 3.
     */
    private void setupRecordings(final int i, final ArrayList<NET_RECORDFILE_INFO> records)
    {
        final GalleryItem item = mItems.get(i);

        final Boolean isContinuousSaved = item.isContinuousRecord();
        final boolean isContinuous;

        if (isContinuousSaved != null)
        {
            isContinuous = isContinuousSaved;
        }
        else
        {
            isContinuous = isContinuousRecordingType(records);
            item.setContinuousRecord(isContinuous);
        }

        final GalleryCameraViewHolder holder = getGalleryCameraViewHolder(i);
        final TextView textViewRecordingsCount = holder.textViewRecordingsCount;

        if (isContinuous)
        {
            textViewRecordingsCount.setText("");
            textViewRecordingsCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_infinity, 0, 0, 0);
        }
        else
        {
            if (records != null)
            {
                textViewRecordingsCount.setText(String.valueOf(records.size()));
            }
            else
            {
                textViewRecordingsCount.setText(String.valueOf(0));
            }

            textViewRecordingsCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        textViewRecordingsCount.setVisibility(View.VISIBLE);
    }


    /**
     * Makes the tile's surface visible, posts the spinner and the surface's started state to the
     * UI queue, then starts live play for the item's camera.
     */
    private void startPlay(final int aItemIndex, RelativeLayout aView)
    {
        final RelativeLayout relativeLayout = aView;

        final IpCamera ipCamera = mItems.get(aItemIndex).getIpCamera();
        SurfaceView surfaceView = getGalleryCameraViewHolder(aItemIndex).surfaceView;
        surfaceView.setVisibility(View.VISIBLE);

        getGalleryCameraViewHolder(aItemIndex).progressBar.post(new Runnable()
        {
            public void run()
            {
                ProgressBar progressBar = getGalleryCameraViewHolder(aItemIndex).progressBar;
                getGalleryCameraViewHolder(aItemIndex).surfaceView.videoStarted();
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        startRealPlay(aItemIndex, ipCamera, surfaceView, new WeakReference<>(relativeLayout), mRiscoDahuaP2PNvr);
    }


    /**
     * Builds and starts the new camera before stopping the one stored at the same index, then
     * stores the new one, so the map holds at most one camera per index.
     */
    private void startRealPlay(final int aItemIndex, final IpCamera aCamera, final SurfaceView aSurfaceView,
            final WeakReference<RelativeLayout> aWeakRelativeLayout,final RiscoDahuaP2PNvr aNvr)
    {
        final RiscoDahuaP2PCamera camera = setupCamera(aItemIndex, getActivity(), aCamera, aSurfaceView, aNvr, aWeakRelativeLayout);
        final RiscoDahuaP2PCamera existingCamera = mRiscoDahuaP2PCameras.get(aItemIndex);
        if (existingCamera != null)
        {
            stopRealPlay(existingCamera);
        }

        mRiscoDahuaP2PCameras.put(aItemIndex, camera);
    }


    /**
     * Creates a camera bound to the tile's surface and this NVR's channel. A streaming error stops
     * play for the index and hides the spinner. The play callback saves the current frame to a
     * cache file, stops play and sets the frame as the tile's background, so play yields a single
     * still picture.
     */
    private RiscoDahuaP2PCamera setupCamera(final int aItemIndex, final FragmentActivity activity, final IpCamera aCamera, final SurfaceView aSurfaceView,
            final RiscoDahuaP2PNvr aNvr,final WeakReference<RelativeLayout> aWeakRelativeLayout)
    {
        final RiscoDahuaP2PCamera camera = new RiscoDahuaP2PCamera(activity, aCamera.getId(),
                CameraFragment.CameraScreenType.CAMERA_TYPE, aSurfaceView, new RiscoCamViewListener()
        {
            public void onStartStreamingSession()
            {}


            public void onEndStreamingSession()
            {}


            public void onVideoSizeChanged(int w, int h)
            {}


            public void onWifiSignalChanged(int level)
            {}


            public void onPlayFileVideoStart()
            {}


            public void onPlayFileVideoEnd()
            {}


            // On a streaming error the index's camera is stopped at once, and the spinner is
            // hidden later through the tile's own message queue.
            public void onStreamingError(String aMessage)
            {
                stopRealPlay(aItemIndex);
                aWeakRelativeLayout.get().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stopLoadingView(aItemIndex);
                    }
                });
            }
        });

        camera.setupFrom(aNvr);
        camera.setChannel(aCamera.getNvrChannelNo());
        final WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(this);
        camera.setRiscoCameraListener(new RiscoCameraListener()
        {
            public void playCallback()
            {
                final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                // The callback can come after the fragment has left its activity; getResources
                // below needs an attached fragment, so a detached one returns early.
                if (galleryPlaybackFragment == null || !galleryPlaybackFragment.isAdded())
                {
                    return;
                }

                // Only a camera still stored for this index is used; after a stop through the
                // map's earlier entry nothing is captured.
                final RiscoDahuaP2PCamera riscoDahuaP2PCamera = mRiscoDahuaP2PCameras.get(aItemIndex);
                if (riscoDahuaP2PCamera == null)
                {
                    return;
                }

                final Context context = galleryPlaybackFragment.getContext();
                if (context == null)
                {
                    return;
                }

                // Capture the current frame and use it as the item's background.
                final File file = VideoEventManager.getFileInCacheDir(context,"camera" + riscoDahuaP2PCamera.getCameraId(), "jpg");
                // Writes the frame of the camera's play port to the cache file, then stops play at
                // once, so only this still picture remains.
                IPlaySDK.PLAYCatchPic(riscoDahuaP2PCamera.getPlayPort(), file.getAbsolutePath());
                stopRealPlay(aItemIndex);

                // The file is read back only after play has stopped, and its bitmap replaces the
                // tile's background.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(galleryPlaybackFragment.getResources(),bitmap);
                getGalleryCameraViewHolder(aItemIndex).relativeLayout.setBackground(bitmapDrawable);
            }
        }, 0);

        camera.startRealPlay(false);
        camera.setupForRealPlay();

        // The spinner is hidden right after play starts, not when the first frame arrives.
        aWeakRelativeLayout.get().post(new Runnable()
        {
            @Override
            public void run()
            {
                stopLoadingView(aItemIndex);
            }
        });
        return camera;
    }


    /**
     * For each stored camera, stops it and then resets overlays on every non-empty tile; with no
     * stored cameras the tiles are not touched. Entries stay in the map, so a later stop by index
     * finds the same stopped camera.
     */
    private void stopPlay()
    {
        final Set<Integer> keys = mRiscoDahuaP2PCameras.keySet();
        for (final int key : keys)
        {
            final RiscoDahuaP2PCamera camera = mRiscoDahuaP2PCameras.get(key);
            stopRealPlay(camera);

            final int size = mItems.size();
            for (int i = 0; i < size; ++i)
            {
                GalleryItem item = mItems.get(i);
                if (!item.isEmpty())
                {
                    ImageView imageView = getGalleryCameraViewHolder(i).imageViewCenter;
                    getGalleryCameraViewHolder(i).surfaceView.videoStopped();
                    ProgressBar progressBar = getGalleryCameraViewHolder(i).progressBar;
                    TextView textViewMessage = getGalleryCameraViewHolder(i).textViewMessage;
                    ((AnimationDrawable) progressBar.getBackground()).stop();
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Stops recording, talk, live play and file play in this order; a null camera is ignored.
     */
    private void stopRealPlay(final RiscoDahuaP2PCamera aCamera)
    {
        if (aCamera != null)
        {
            aCamera.stopRecord();
            aCamera.stopTalk();
            aCamera.stopRealPlay();
            aCamera.stopFilePlay();
        }
    }


    /**
     * Same stop sequence for the camera stored at an item index; an index with no camera does
     * nothing.
     */
    private void stopRealPlay(final int aItemIndex)
    {
        final RiscoDahuaP2PCamera camera = mRiscoDahuaP2PCameras.get(aItemIndex);
        if (camera != null)
        {
            camera.stopRecord();
            camera.stopTalk();
            camera.stopRealPlay();
            camera.stopFilePlay();
        }
    }


    /**
     * Returns the NVR of the first non-empty item whose camera's NVR id is in the site's NVR list.
     * With items [empty, camera on NVR 5] and NVRs 3 and 5 it returns NVR 5; with no items, no
     * list or no match it returns null.
     */
    private NVR getNvr()
    {
        final int size = mItems == null ? 0 : mItems.size();
        if (size == 0)
        {
            return null;
        }

        final ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
        if (nvrs == null)
        {
            return null;
        }

        NVR nvr = null;
        for (int i = 0; i < size; ++i)
        {
            final GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                final IpCamera ipCamera = item.getIpCamera();
                for (NVR tmp : nvrs)
                {
                    if (tmp.getId() == ipCamera.getNvrId()) // Check NVR ID.
                    {
                        nvr = tmp;
                        break;
                    }
                }

                if (nvr != null)
                {
                    break;
                }
            }
        }

        return nvr;
    }


    /**
     * Finds a holder by its tile layout using identity comparison; a layout that is not one of the
     * six tiles gives null.
     */
    private GalleryCameraViewHolder getGalleryCameraViewHolder(RelativeLayout relativeLayout)
    {
        for (GalleryCameraViewHolder galleryCameraViewHolder : mGalleryCameraViews)
        {
            if (galleryCameraViewHolder.relativeLayout == relativeLayout)
            {
                return galleryCameraViewHolder;
            }
        }

        return null;
    }


    /**
     * Index must be 0 to 5, since there are six holders; any other value makes the list lookup
     * throw.
     */
    public GalleryCameraViewHolder getGalleryCameraViewHolder(int i)
    {
        return mGalleryCameraViews.get(i);
    }


    /**
     * Taps are ignored while a non-empty tile still shows its spinner. Otherwise the logout flag
     * is cleared and frame_container is replaced with the playback screen, given the item's
     * records and continuous flag, and the step is put on the back stack so Back returns here.
     */
    private void displayCameraPlaybackFragment(final FragmentActivity activity, final GalleryPlaybackFragment galleryViewFragment,final int aItemIndex )
    {
        if (activity == null || galleryViewFragment == null)
        {
            return;
        }

        // Records are read before the spinner check and can still be null if the query has not
        // finished.
        final ArrayList<NET_RECORDFILE_INFO> records = getItems().get(aItemIndex).getRecords();

        final GalleryItem galleryItem = galleryViewFragment.mItems.get(aItemIndex);
        if (!galleryItem.isEmpty())
        {
            final ProgressBar tmpBar = getGalleryCameraViewHolder(aItemIndex).progressBar;
            if(tmpBar.getVisibility()==View.VISIBLE) return;
        }
        GalleryFragment.setShouldLogout(false);

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final IpCamera ipCamera = galleryItem.getIpCamera();
        final CameraNvrPlaybackFragment fragment = new CameraNvrPlaybackFragment(ipCamera);
        fragment.setRecords(records);
        fragment.setIsContinuous(galleryItem.isContinuousRecord());

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
    }


    /**
     * Runs the same query and redraw as nvr() on this fragment's executor, but without the
     * loaded-records check, so every call queries the NVR again.
     */
    private void loadRecordings(FragmentActivity activity, GalleryPlaybackFragment galleryViewFragment)
    {
        final
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final
        WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(galleryViewFragment);

        mExecutorService.execute(new Runnable()
        {
            public void run()
            {
                final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                if (galleryPlaybackFragment == null)
                {
                    return;
                }

                final FragmentActivity activity = weakActivity.get();
                if (activity == null)
                {
                    return;
                }

                queryRecordings(activity);

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        final GalleryPlaybackFragment galleryPlaybackFragment = weakThis.get();
                        if (galleryPlaybackFragment == null)
                        {
                            return;
                        }

                        final int size = mItems.size();
                        for (int i = 0; i < size; ++i)
                        {
                            final GalleryItem item = mItems.get(i);
                            if (!item.isEmpty())
                            {
                                setupRecordings(i, item.getRecords());
                            }

                            // Called for every index, empty ones included; stopLoadingView itself
                            // skips empty items.
                            stopLoadingView(i);
                        }
                    }
                });
            }
        });
    }


    /**
     * Returns the first visible fragment of a FragmentActivity's manager, or null for any other
     * activity or when none is visible.
     */
    public static Fragment getVisibleFragment(Activity activity)
    {
        if (activity instanceof FragmentActivity)
        {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments != null)
            {
                for (Fragment fragment : fragments)
                {
                    if (fragment != null && fragment.isVisible())
                    {
                        return fragment;
                    }
                }
            }
        }

        return null;
    }


    public static ArrayList<NET_RECORDFILE_INFO> queryRecordFiles(long aLoginHandle, IpCamera aIpCamera,
                                                                  NET_TIME aTimeStart, NET_TIME aTimeEnd)
    {
        final long m_hLoginHandle = aLoginHandle;

        INetSDK.SetDeviceMode(m_hLoginHandle, 6, 0);

        // Every one of the 1000 slots gets an object before the call, and results are read back
        // from these same slots.
        NET_RECORDFILE_INFO[] outBuffers = new NET_RECORDFILE_INFO[1000];
        final int maxLength = outBuffers.length;
        for (int i = 0; i < maxLength; ++i)
        {
            outBuffers[i] = new NET_RECORDFILE_INFO();
        }

        final int timeout = 5000;
        final int channelId = aIpCamera.getNvrChannelNo();
        // This Integer is handed to the query as the output count, and recordCount is read from it
        // afterwards.
        final Integer retRecordCount = new Integer(0);

        final NET_TIME netStartTime = aTimeStart;
        final NET_TIME netEndTime = aTimeEnd;

        if (!INetSDK.QueryRecordFile(m_hLoginHandle,   /* Device login handle */
                                     channelId,        /* Query channel */
                                     0,                /* Record file type */
                                     netStartTime,     /* Start time of query */
                                     netEndTime,       /* Query end time */
                                     null,             /* card No */
                                     outBuffers,       /* Output buffer to store record file information */
                                     retRecordCount,   /* Output, actual returned number of records */
                                     timeout,          /* Waiting timeout */
                                     false))
        {
            // The error dialog is shown only while a gallery screen is the visible fragment, so a
            // failed query does not open it over other screens.
            final Activity aActivity = ConstantsRisco.getActivity();
            final Fragment visibleFragment = getVisibleFragment(aActivity);

            if (((visibleFragment != null && visibleFragment instanceof GalleryFragment) ||
                     visibleFragment instanceof GalleryPlaybackFragment) &&
                     aActivity != null)
            {
                 DialogManager.getInstance().showErrorDialog(aActivity.getString(R.string.connection_to_nvr_failed),
                aActivity.getString(R.string.name_of_app));
            }
        }

        int recordCount = retRecordCount;
        NET_RECORDFILE_INFO[] results;

        // While the buffer was filled completely, query again with a buffer twice as large.
        while (true)
        {
            // A buffer that was not filled holds every record: a 1000-slot buffer with 240 records
            // ends the loop and returns 240 items.
            if (recordCount != outBuffers.length)
            {
                results = outBuffers;
                break;
            }

            // A full buffer may have cut results short, so the query is repeated with twice as
            // many slots: 1000 gives 2000, the first 1000 copied over and the rest new objects.
            results = new NET_RECORDFILE_INFO[recordCount * 2];
            System.arraycopy(outBuffers, 0, results, 0, outBuffers.length);
            for (int i = outBuffers.length; i < results.length; ++i)
            {
                results[i] = new NET_RECORDFILE_INFO();
            }

            final Integer newRetRecordCount = new Integer(0);

            final boolean isQueried = INetSDK.QueryRecordFile(m_hLoginHandle,   /* Device login handle */
                                        channelId,        /* Query channel */
                                        0,                /* Record file type */
                                        netStartTime,     /* Start time of query */
                                        netEndTime,       /* Query end time */
                                        null,             /* card No */
                                        results,          /* Output buffer to store record file information */
                                        newRetRecordCount,   /* Output, actual returned number of records */
                                        timeout,          /* Waiting timeout */
                                        false);
            // On success the new count and buffer replace the old ones and the loop checks again:
            // 2000 slots holding 1530 records end on the next pass.
            if (isQueried)
            {
                recordCount = newRetRecordCount;
                outBuffers = results;
                continue;
            }

            // A failed re-query ends the loop. The records and count from the last successful
            // query are kept.
            results = outBuffers;
            final Activity aActivity = ConstantsRisco.getActivity();
            // This failure path finds the visible fragment through MainScreen rather than through
            // getVisibleFragment.
            final Fragment visibleFragment = aActivity instanceof MainScreen ? ((MainScreen) aActivity).getVisibleFragment() : null;

            if ((visibleFragment instanceof GalleryFragment ||
                 visibleFragment instanceof GalleryPlaybackFragment) &&
                 aActivity != null)
            {
                DialogManager.getInstance().showErrorDialog(aActivity.getString(R.string.connection_to_nvr_failed),
                aActivity.getString(R.string.name_of_app));
            }
            break;
        }

        // Only the first recordCount slots are copied; slots after the count are left out of the
        // result.
        final ArrayList<NET_RECORDFILE_INFO> objects = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; ++i)
        {
            objects.add(results[i]);
        }

        return objects;
    }


    /**
     * Compares each record's end time with the next record's start time in list order; a gap over
     * two hours makes the result false. A null or empty list gives false and a single record gives
     * true. A record ending 08:00:00 followed by one starting 10:00:01 is 7201 seconds apart, so
     * the result is false.
     */
    public static boolean isContinuousRecordingType(ArrayList<NET_RECORDFILE_INFO> infos)
    {
        boolean isContinuous = true;
        NET_RECORDFILE_INFO prev;
        NET_RECORDFILE_INFO curr;

        Calendar c1;
        Calendar c2;
        long timeInMillisecond1;
        long timeInMillisecond2;

        if (infos != null && !infos.isEmpty())
        {
            final int size = infos.size();
            for (int i = 1; i < size; )
            {
                prev = infos.get(i - 1);
                curr = infos.get(i);

                c1 = Calendar.getInstance();
                // Fields are read from the previous record's end time, with the one-based month
                // turned back into Calendar's zero-based month.
                c1.set(Calendar.YEAR, (int) prev.endtime.dwYear);
                c1.set(Calendar.MONTH, (int) prev.endtime.dwMonth - 1);
                c1.set(Calendar.DAY_OF_MONTH, (int) prev.endtime.dwDay);
                c1.set(Calendar.HOUR_OF_DAY, (int) prev.endtime.dwHour);
                c1.set(Calendar.MINUTE, (int) prev.endtime.dwMinute);
                c1.set(Calendar.SECOND, (int) prev.endtime.dwSecond);

                c2 = Calendar.getInstance();
                // The current record's start time is built the same way, so the two times can be
                // subtracted in milliseconds.
                c2.set(Calendar.YEAR, (int) curr.starttime.dwYear);
                c2.set(Calendar.MONTH, (int) curr.starttime.dwMonth - 1);
                c2.set(Calendar.DAY_OF_MONTH, (int) curr.starttime.dwDay);
                c2.set(Calendar.HOUR_OF_DAY, (int) curr.starttime.dwHour);
                c2.set(Calendar.MINUTE, (int) curr.starttime.dwMinute);
                c2.set(Calendar.SECOND, (int) curr.starttime.dwSecond);

                timeInMillisecond1 = c1.getTimeInMillis();
                timeInMillisecond2 = c2.getTimeInMillis();

                // Integer division drops partial seconds; an overlap or an out-of-order pair gives
                // a negative gap, which never exceeds the limit.
                long diffSeconds = (timeInMillisecond2 - timeInMillisecond1) / 1000;

                // A gap of more than two hours between records means recording is not continuous.
                if (diffSeconds > 2 * 60 * 60)
                {
                    isContinuous = false;
                    break;
                }

                // The counter grows at the end of the body, so a break on a gap leaves the loop
                // before the next pair.
                ++i;
            }
        }
        else
        {
            isContinuous = false;
        }

        return isContinuous;
    }


    /**
     * When the NVR link comes up, tiles become clickable, the spinner and error overlays are
     * cleared, and nvr() redraws counts from stored records or queries them if none were loaded
     * yet.
     */
    public void didNetworkUp(RiscoDahuaP2PNvr aNvr)
    {
        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);

        final int size = mItems.size();
        for (int i = 0; i < size; ++i)
        {
            GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

                ((AnimationDrawable) progressBar.getBackground()).stop();
                progressBar.setVisibility(View.GONE);
                imageViewCenter.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);
            }
        }

        nvr();
    }


    /**
     * When the NVR link goes down, each non-empty tile stops its video, shows the connection error
     * with the center icon, and all six tiles stop taking taps until didNetworkUp.
     */
    public void didNetworkDown(RiscoDahuaP2PNvr aNvr)
    {
        final int size = mItems.size();
        for (int i = 0; i < size; ++i)
        {
            GalleryItem item = mItems.get(i);
            if (!item.isEmpty())
            {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
                galleryCameraViewHolder.surfaceView.videoStopped();
                galleryCameraViewHolder.surfaceView.invalidate();
                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;
                // The message text is set before it is made visible, so the tile never shows an
                // older message.
                textViewMessage.setText(getString(R.string.connection_error));
                ((AnimationDrawable) progressBar.getBackground()).stop();
                progressBar.setVisibility(View.GONE);
                imageViewCenter.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.VISIBLE);
            }
        }

        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }
}
