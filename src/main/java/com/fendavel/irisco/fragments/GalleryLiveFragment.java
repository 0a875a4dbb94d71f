/*
 * Shows one page of up to six NVR camera tiles and streams a live thumbnail into each tile that
 * holds a camera. onCreateView inflates a layout for the current orientation, wraps the six tiles
 * in view holders, finds the NVR (from saved state or from the page's items) and slices this
 * page's items out of the full gallery list. onResume then refreshes tile visibility, registers
 * for alarm-overlay and network events, shows stored snapshots, starts a 20-second loading timeout
 * per tile, and 128 ms later calls nvr(), which starts one RiscoDahuaP2PCamera per non-empty tile
 * on the RiscoCamView executor. The cameras live in a map keyed by 0-based tile index and guarded
 * by synchronizing on that map. Network loss, customization and the alarm overlay stop every
 * stream; the matching recovery events restart them through nvr().
 */
package com.fendavel.irisco.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryCameraViewHolder;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.RiscoCameraListener;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.CameraSurfaceView;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as one page of the gallery and also receives NVR network up/down events and alarm overlay
 * shown/hidden events.
 */
public class GalleryLiveFragment extends Fragment implements GalleryFragment.GalleryContentFragment,
        RiscoDahuaP2PNvr.NetworkCallback, SurfingAlarmLayout.SurfingAlarmLayoutListener {
    private static final String TAG = "GalleryLiveFragment";
    /**
     * Bundle keys for the page index, the NVR id and the tile count, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String GALLERYVIEWFRAGMENT_POSITION = "galleryviewfragmentposition";
    private static final String GALLERYVIEWFRAGMENT_NVR_ID = "galleryviewfragmentnvrid";
    private static final String GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE = "galleryviewfragmentitemsperpage";
    /**
     * The six tile containers. getItem maps them 1-based (1..6), while mItems and
     * mGalleryCameraViews use 0-based indices.
     */
    private RelativeLayout mRelativeLayoutCamera1;
    private RelativeLayout mRelativeLayoutCamera2;
    private RelativeLayout mRelativeLayoutCamera3;
    private RelativeLayout mRelativeLayoutCamera4;
    private RelativeLayout mRelativeLayoutCamera5;
    private RelativeLayout mRelativeLayoutCamera6;
    /**
     * Per-tile border views found inside each tile; refreshItems hides all of them.
     */
    private LinearLayout mLinearLayoutBorder1;
    private LinearLayout mLinearLayoutBorder2;
    private LinearLayout mLinearLayoutBorder3;
    private LinearLayout mLinearLayoutBorder4;
    private LinearLayout mLinearLayoutBorder5;
    private LinearLayout mLinearLayoutBorder6;
    private LinearLayout mLinearLayoutNoCamera;
    /**
     * Only this page's items, sliced by setItemsAll, so index i here matches view holder i and
     * tile i + 1.
     */
    private ArrayList<GalleryItem> mItems;
    /**
     * Filled in tile order in onCreateView, so list index 0..5 is the tile's 0-based index.
     */
    private ArrayList<GalleryCameraViewHolder> mGalleryCameraViews;
    /**
     * Page index; setItemsAll starts this page at mPosition * mItemsPerPage.
     */
    private int mPosition;
    private int mItemsPerPage;
    private NVR mNvr;
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    /**
     * Tile index to its streaming camera. Every read and write synchronizes on this map because
     * streams start on the RiscoCamView executor, not the main thread.
     */
    private HashMap<Integer, RiscoDahuaP2PCamera> mRiscoDahuaP2PCameras;
    /**
     * Posts UI work to the main thread when doStartPlay runs on a background thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Placeholder picture decoded in onCreateView and shown when a camera has neither a cached nor
     * a stored snapshot.
     */
    private Bitmap defaultThumbnailCamera = null;
    /**
     * Set by hideAllCameras while the alarm overlay is up; doStartPlay does nothing while it is
     * true.
     */
    private boolean camerasHidden = false;

    /**
     * Lets alarmViewShown and alarmViewHidden act only on a real change of overlay state.
     */
    private boolean isAlarmShown = false;

    /**
     * Creates the page with the given page index.
     */
    public GalleryLiveFragment(int position) {
        mPosition = position;
    }

    /**
     * Used when the framework recreates the fragment; mPosition is then restored from the saved
     * Bundle in onCreateView.
     */
    public GalleryLiveFragment() {
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Landscape and portrait each have their own layout; any other orientation value leaves
        // view null.
        int orientation = getResources().getConfiguration().orientation;

        View view = null;
        // Decoded each time the view is created, because every fresh view needs the placeholder.
        defaultThumbnailCamera = BitmapFactory.decodeResource(getResources(), R.drawable.big_nvr_def_camera);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.gallery_view_land, container, false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = inflater.inflate(R.layout.gallery_view, container, false);
        }
        mRelativeLayoutCamera1 = view.findViewById(R.id.view1GalleryFragment);
        mRelativeLayoutCamera2 = view.findViewById(R.id.view2GalleryFragment);
        mRelativeLayoutCamera3 = view.findViewById(R.id.view3GalleryFragment);
        mRelativeLayoutCamera4 = view.findViewById(R.id.view4GalleryFragment);
        mRelativeLayoutCamera5 = view.findViewById(R.id.view5GalleryFragment);
        mRelativeLayoutCamera6 = view.findViewById(R.id.view6GalleryFragment);
        // Each tile contains a view with the same id, so each border lookup is scoped to its own
        // tile.
        mLinearLayoutBorder1 = mRelativeLayoutCamera1.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder2 = mRelativeLayoutCamera2.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder3 = mRelativeLayoutCamera3.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder4 = mRelativeLayoutCamera4.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder5 = mRelativeLayoutCamera5.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder6 = mRelativeLayoutCamera6.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutNoCamera = view.findViewById(R.id.linearLayoutMessageFragmentGalleryView);
        // Holders are added in tile order; getGalleryCameraViewHolder(i) depends on this order.
        mGalleryCameraViews = new ArrayList<GalleryCameraViewHolder>();
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera1));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera2));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera3));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera4));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera5));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera6));
        // On recreation the NVR object is not in the Bundle, so it is found again by id in the
        // site details. The loop stops at the first match; if none matches, mNvr stays null and
        // onResume skips streaming.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_POSITION);
            mItemsPerPage = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE);
            int nvrId = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_NVR_ID);
            SiteGetDetails siteDetail = RGSystem.getInstance().getSiteDetails();
            if (siteDetail != null) {
                ArrayList<NVR> nvrs = siteDetail.getNVRs();
                if (nvrs != null) {
                    int numberOfNvr = nvrs.size();
                    for (int i = 0; i < numberOfNvr; i++) {
                        NVR nvr = nvrs.get(i);
                        if (nvr != null && nvr.getId() == nvrId) {
                            mNvr = nvr;
                            break;
                        }
                    }
                }
            }
        } else {
            // On a fresh start the NVR comes from the items. getNvr reads mItems, so setItemsAll
            // must already have been called before the view is created.
            mNvr = getNvr();
        }
        mRiscoDahuaP2PCameras = new HashMap<Integer, RiscoDahuaP2PCamera>();
        // The tile count depends on whether the inflated layout contains a fifth tile.
        if (mRelativeLayoutCamera5 == null) {
            // Layout with 4 cameras
            mItemsPerPage = 4;
        } else {
            // Layout with 6 cameras
            mItemsPerPage = 6;
        }
        // Items are sliced here only when none were supplied, for example after recreation.
        // Example: page 1 with 6 per page takes items 6 to 11 of the NVR's gallery list.
        if (mItems == null && mNvr != null) {
            setItemsAll(GalleryFragment.getGalleryItems(getActivity(), mNvr.getId()), mPosition, mItemsPerPage);
        }

        // Weak references keep the click handlers from holding the activity or the fragment after
        // they are gone; displayCameraFragment ignores taps when either is null.
        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        // Each tile passes its 0-based index, which matches mItems and the view holders.
        mRelativeLayoutCamera1.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 0);
        });

        mRelativeLayoutCamera2.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 1);
        });

        mRelativeLayoutCamera3.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 2);
        });

        mRelativeLayoutCamera4.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 3);
        });

        mRelativeLayoutCamera5.setOnClickListener(v -> {

            displayCameraFragment(weakActivity.get(), weakThis.get(), 4);
        });

        mRelativeLayoutCamera6.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 5);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is refreshed first so that only tiles with cameras show. Without an NVR there
        // is nothing to stream, so the method returns early.
        refreshItems();
        if (mNvr == null) {
            return;
        }
        // The alarm listener is removed again in onPause and onStop, and the network callback in
        // onStop.
        SurfingAlarmLayout.addSurfingAlarmLayoutListener(this);
        // The shared NVR connection is fetched and bound to this page's NVR only once, on first
        // use.
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }
        mRiscoDahuaP2PNvr.addNetworkCallback(this);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Set true here and set false in displayCameraFragment just before a single-camera screen
        // opens.
        GalleryFragment.setShouldLogout(true);
        // Order matters: snapshots fill the tiles first, loading timeouts are armed next, and
        // streams start 128 ms later. The delay is posted through the sixth tile so nvr() starts
        // on the main thread. The weak reference makes the delayed task skip a fragment that has
        // been collected.
        shapshots();
        startProgressBar();
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        getItem(6).postDelayed(new Runnable() {
            @Override
            public void run() {
                GalleryLiveFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                fragment.nvr();
            }
        }, 128);
        // Keeps the screen on while the live tiles are visible; onPause clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both the alarm listener and the keep-screen-on flag are released when the page is no
        // longer in the foreground.
        SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        // Streams are stopped synchronously (false) so every camera is stopped before the
        // callbacks are removed and the fragment stops.
        stopPlay(false);
        SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);
        if (mRiscoDahuaP2PNvr != null) {
            mRiscoDahuaP2PNvr.removeNetworkCallback(this);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The NVR id is written only when an NVR is known; otherwise getInt returns 0 on restore.
        // The finally block makes sure the super call always runs, even if writing fails.
        try {
            outState.putInt(GALLERYVIEWFRAGMENT_POSITION, mPosition);
            outState.putInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE, mItemsPerPage);
            if (mNvr != null) {
                outState.putInt(GALLERYVIEWFRAGMENT_NVR_ID, mNvr.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * For each non-empty item, a snapshot cached in the NVR object is used first. Otherwise a JPEG
     * stored per NVR and channel is decoded, then kept on the camera and in the NVR cache. If
     * neither exists, the tile shows the camera name over the placeholder. Example: NVR 3, channel
     * 2 reads nvr/nvr_3/ch_2.jpeg under the app's external storage directory. With no NVR and no
     * cached snapshot, the tile is left unchanged.
     */
    private void shapshots() {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }
            IpCamera camera = galleryItem.getIpCamera();
            LogDebug.i(TAG, "NVR: set snapshot for " + camera.hashCode());
            GalleryCameraViewHolder vh = getGalleryCameraViewHolder(i);
            Bitmap snapshot = mRiscoDahuaP2PNvr.getSnapshot(camera.getId());
            if (snapshot != null) {
                vh.surfaceView.setSnapshot(snapshot);
            } else {
                if (mNvr != null) {
                    File snapshotFile = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + "nvr" + File.separator + "nvr_" + mNvr.getId() + File.separator + "ch_" + camera.getNvrChannelNo() + ".jpeg");
                    if (snapshotFile.exists()) {
                        BitmapFactory.Options optionsBitmap = new BitmapFactory.Options();
                        optionsBitmap.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap cameraSnapshotBitmap = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath(), optionsBitmap);
                        camera.setSnapshot(cameraSnapshotBitmap);
                        vh.surfaceView.setSnapshot(cameraSnapshotBitmap);
                        mRiscoDahuaP2PNvr.setSnapshot(camera.getId(), cameraSnapshotBitmap);
                    } else {
                        vh.surfaceView.setName(camera.getName());
                        vh.surfaceView.setDefaultSnapshot(defaultThumbnailCamera);
                    }
                }
            }
        }
    }

    /**
     * Arms a loading timeout for every tile. When a timeout fires, the tile shows "camera not
     * responding", hides the progress bar, shows the center icon and stops that tile's stream. Any
     * exception in that UI work still stops the stream.
     */
    private void startProgressBar() {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }
        int size = mItems.size();
        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        for (int i = 0; i < size; i++) {
            final int aItemIndex = i;
            startLoading(i, new Runnable() {
                @Override
                public void run() {
                    try {
                        GalleryLiveFragment fragment = weakThis.get();
                        if (fragment != null && fragment.isAdded()) {
                            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);
                            ImageView imageViewCenter = viewHolder.imageViewCenter;
                            ProgressBar progressBar = viewHolder.progressBar;
                            TextView textViewMessage = viewHolder.textViewMessage;
                            textViewMessage.setText(fragment.getString(R.string.camera_not_responding));
                            progressBar.setVisibility(View.GONE);
                            imageViewCenter.setVisibility(View.VISIBLE);
                            textViewMessage.setVisibility(View.VISIBLE);
                            stopRealPlay(aItemIndex);
                        }
                    } catch (Exception e) {
                        stopRealPlay(aItemIndex);
                    }
                }
            });
        }
    }

    /**
     * Indices past the item count and empty items get no loading view. Otherwise the center icon
     * is hidden and the progress animation starts.
     */
    private void startLoading(int aItemIndex, Runnable runnable) {
        if (aItemIndex >= mItems.size()) {
            return;
        }
        GalleryItem galleryItem = mItems.get(aItemIndex);
        if (galleryItem.isEmpty()) {
            return;
        }
        GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);
        viewHolder.imageViewCenter.setVisibility(View.INVISIBLE);
        AnimationDrawable animationProgressBar = (AnimationDrawable) viewHolder.progressBar.getBackground();
        animationProgressBar.start();
        // The timeout is stored on the holder so stopLoadingView can cancel it. When it fires, it
        // triggers the failure runnable only if the animation is still running, so a timeout whose
        // stored reference was replaced by a later call does nothing once loading has already
        // ended.
        viewHolder.loadingHandler.postDelayed(viewHolder.loadingCallback = new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationProgressBar = (AnimationDrawable) viewHolder.progressBar.getBackground();
                if (animationProgressBar == null || animationProgressBar.isRunning() == false) {
                    return;
                }
                stopLoadingView(aItemIndex);
                if (runnable != null) {
                    viewHolder.loadingHandler.post(runnable);
                }
            }
        }, 20000);
    }

    /**
     * Also removes the pending loading timeout.
     */
    private void stopLoadingView(int aItemIndex) {
        stopLoadingView(aItemIndex, false);
    }

    /**
     * With leaveCallback true, the pending timeout stays queued. In both cases the animation
     * stops, the progress bar, icon and message are hidden, and the surface is told that video has
     * stopped.
     */
    private void stopLoadingView(int aItemIndex, boolean leaveCallback) {
        if (mItems.size() <= aItemIndex) {
            return;
        }
        GalleryItem galleryItem = mItems.get(aItemIndex);
        if (galleryItem.isEmpty()) {
            return;
        }

        GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);
        if (!leaveCallback && viewHolder.loadingCallback != null) {
            viewHolder.loadingHandler.removeCallbacks(viewHolder.loadingCallback);
        }
        ImageView imageViewCenter = viewHolder.imageViewCenter;
        ProgressBar progressBar = viewHolder.progressBar;
        TextView textViewMessage = viewHolder.textViewMessage;

        AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
        animationProgressBar.stop();
        progressBar.setVisibility(View.GONE);
        imageViewCenter.setVisibility(View.GONE);
        textViewMessage.setVisibility(View.GONE);

        viewHolder.surfaceView.videoStopped();
    }

    /**
     * Stream start runs on the RiscoCamView executor and does nothing if the fragment is gone or
     * no longer added. Each non-empty item is paired with its tile, which getItem numbers from 1,
     * hence i + 1.
     */
    private void nvr() {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }
        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        RiscoCamView.execute(new Runnable() {
            @Override
            public void run() {
                GalleryLiveFragment fragment = weakThis.get();
                if (fragment == null || fragment.isAdded() == false) {
                    return;
                }
                int size = fragment.mItems.size();
                for (int i = 0; i < size; i++) {
                    GalleryItem galleryItem = mItems.get(i);
                    if (galleryItem.isEmpty()) {
                        continue;
                    }
                    startPlay(i, getItem(i + 1));
                }
            }
        });
    }

    /**
     * Catches any failure of a single tile's start and logs it, so the remaining tiles in nvr()'s
     * loop still start.
     */
    private void startPlay(int aItemIndex, final RelativeLayout aRelativeLayout) {
        try {
            doStartPlay(aItemIndex, aRelativeLayout);
        } catch (Exception e) {
            LogDebug.i(TAG, "startPlay fail on non main thread");
        }
    }

    /**
     * Nothing starts while the alarm overlay hides the cameras.
     */
    private void doStartPlay(int aItemIndex, final RelativeLayout aRelativeLayout) {
        if (isCamerasShouldBeHidden()) {
            return;
        }
        GalleryItem galleryItem = mItems.get(aItemIndex);
        IpCamera camera = galleryItem.getIpCamera();

        GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);

        // Views may only be touched on the main thread, so the progress setup runs directly when
        // already there and is posted otherwise. The stream start below continues on the current
        // thread without waiting for that UI work.
        long threadId = Thread.currentThread().getId();
        long mainThreadId = Looper.getMainLooper().getThread().getId();
        boolean performedInCurrentThread = threadId == mainThreadId;

        if (performedInCurrentThread) {
            setUpProgressBar(aItemIndex, aRelativeLayout);
        } else {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setUpProgressBar(aItemIndex, aRelativeLayout);
                    } catch (Exception e) {
                        LogDebug.i(TAG, "startPlay fail on non main thread");
                    }
                }
            });
        }

        startRealPlay(aItemIndex, camera, viewHolder.surfaceView, new WeakReference<RelativeLayout>(aRelativeLayout), mRiscoDahuaP2PNvr);
    }

    /**
     * Tile width and height are read when this method runs; the view work happens in a post to the
     * progress bar. That work shows the progress bar, arms a timeout that reports "camera not
     * responding", and makes the surface visible. Width and height are 0 before the tile is laid
     * out, so the surface buffer is fixed to the tile size only when both are non-zero.
     */
    private void setUpProgressBar(final int aItemIndex, final RelativeLayout aRelativeLayout) {
        int width = aRelativeLayout.getWidth();
        int height = aRelativeLayout.getHeight();
        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        getGalleryCameraViewHolder(aItemIndex).progressBar.post(new Runnable() {
            @Override
            public void run() {
                getGalleryCameraViewHolder(aItemIndex).progressBar.setVisibility(View.VISIBLE);
                startLoading(aItemIndex, new Runnable() {
                    @Override
                    public void run() {
                        GalleryLiveFragment fragment = weakThis.get();
                        if (fragment == null || fragment.isAdded() == false) {
                            return;
                        }

                        try {
                            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);
                            ImageView imageViewCenter = viewHolder.imageViewCenter;
                            ProgressBar progressBar = viewHolder.progressBar;
                            TextView textViewMessage = viewHolder.textViewMessage;
                            textViewMessage.setText(fragment.getString(R.string.camera_not_responding));
                            progressBar.setVisibility(View.GONE);
                            imageViewCenter.setVisibility(View.VISIBLE);
                            textViewMessage.setVisibility(View.VISIBLE);
                            stopRealPlay(aItemIndex);
                        } catch (Exception e) {
                            stopRealPlay(aItemIndex);
                        }
                    }
                });
                SurfaceView surfaceView = getGalleryCameraViewHolder(aItemIndex).surfaceView;
                surfaceView.setVisibility(View.VISIBLE);
                if (width != 0 && height != 0) {
                    surfaceView.getHolder().setFixedSize(width, height);
                }
            }
        });
    }

    /**
     * The new camera is built first. Any camera already registered for the same tile is stopped
     * outside the lock, so a slow stop does not block other map users. The new camera then
     * replaces it. If an exception occurs, it is logged and the map is left unchanged.
     */
    private void startRealPlay(int aItemIndex, IpCamera aIpCamera, SurfaceView aSurfaceView, WeakReference<RelativeLayout> aWeakRelativeLayout, RiscoDahuaP2PNvr aRiscoDahuaP2PNvr) {
        try {
            RiscoDahuaP2PCamera camera = setupCamera(aItemIndex, getActivity(), aIpCamera, aSurfaceView, aRiscoDahuaP2PNvr, aWeakRelativeLayout);
            RiscoDahuaP2PCamera cameraOld = null;
            synchronized (mRiscoDahuaP2PCameras) {
                cameraOld = mRiscoDahuaP2PCameras.get(aItemIndex);
            }
            if (cameraOld != null) {
                stopRealPlay(cameraOld);
            }
            synchronized (mRiscoDahuaP2PCameras) {
                mRiscoDahuaP2PCameras.put(aItemIndex, camera);
            }
        } catch (Exception e) {
            LogDebug.i(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Builds a camera bound to the shared NVR connection and the tile's surface, starts its
     * thumbnail stream, and returns it for registration in startRealPlay.
     */
    private RiscoDahuaP2PCamera setupCamera(int aItemIndex, FragmentActivity aActivity, IpCamera aIpCamera, SurfaceView aSurfaceView, RiscoDahuaP2PNvr aRiscoDahuaP2PNvr, WeakReference<RelativeLayout> aWeakRelativeLayout) {
        /**
         * Workflow to create video-stream from NVR
         */
        RiscoCamViewListener riscoCamViewListener = new RiscoCamViewListener() {
            @Override
            public void onStartStreamingSession() {

            }

            @Override
            public void onEndStreamingSession() {

            }

            // A streaming error stops this tile's registered stream and clears its loading view on
            // the tile's own UI queue.
            @Override
            public void onStreamingError(String message) {
                stopRealPlay(aItemIndex);
                aWeakRelativeLayout.get().post(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingView(aItemIndex);
                    }
                });
            }

            @Override
            public void onWifiSignalChanged(int level) {

            }

            @Override
            public void onVideoSizeChanged(int width, int height) {

            }

            @Override
            public void onPlayFileVideoStart() {

            }

            @Override
            public void onPlayFileVideoEnd() {

            }
        };

        // Setup order: create the camera, copy the connection from the NVR, select the NVR
        // channel, attach the play listener and the NVR device, start the thumbnail stream, then
        // prepare real play.
        RiscoDahuaP2PCamera dahuaP2PCamera = new RiscoDahuaP2PCamera(aActivity, aIpCamera.getId(),
                CameraFragment.CameraScreenType.CAMERA_TYPE,
                aSurfaceView, riscoCamViewListener);
        dahuaP2PCamera.setupFrom(aRiscoDahuaP2PNvr);
        dahuaP2PCamera.setChannel(aIpCamera.getNvrChannelNo());
        WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);
        dahuaP2PCamera.setRiscoCameraListener(new RiscoCameraListener() {

            @Override
            public void playCallback() {
                GalleryLiveFragment fragment = weakThis.get();
                if (fragment == null || fragment.isAdded() == false) {
                    return;
                }
                RiscoDahuaP2PCamera camera = null;
                synchronized (mRiscoDahuaP2PCameras) {
                    camera = mRiscoDahuaP2PCameras.get(aItemIndex);
                }
                if (camera == null) {
                    return;
                }
                Context context = fragment.getContext();
                if (context == null) {
                    return;
                }
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(aItemIndex);
                if (galleryCameraViewHolder != null) {
                    galleryCameraViewHolder.surfaceView.videoStarted();
                }
            }
        }, 0);
        dahuaP2PCamera.setNvrDevice(mNvr);

        // On completion, the current frame is kept as the camera's snapshot, and stopLoadingView
        // hides the overlays and cancels the timeout.
        boolean isThumbnail = dahuaP2PCamera.startThumbnailRealPlay(new RiscoDahuaP2PCamera.RiscoNvrThumbnailVideoStartComplition() {
            @Override
            public void run() {
                aIpCamera.setSnapshot(getSnapshot());
                RelativeLayout layout = aWeakRelativeLayout.get();

                GalleryLiveFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                stopLoadingView(aItemIndex);
            }
        });

        dahuaP2PCamera.setupForRealPlay();

        // A false result means the thumbnail stream did not start, so the tile shows "connection
        // error" on its UI queue. An item that is now empty is skipped.
        if (!isThumbnail) {
            aWeakRelativeLayout.get().post(new Runnable() {
                @Override
                public void run() {
                    GalleryLiveFragment fragment = weakThis.get();
                    if (fragment == null || fragment.isAdded() == false) {
                        return;
                    }
                    GalleryItem item = mItems.get(aItemIndex);
                    if (item.isEmpty()) {
                        return;
                    }

                    GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aItemIndex);
                    ImageView imageViewCenter = viewHolder.imageViewCenter;
                    ProgressBar progressBar = viewHolder.progressBar;
                    TextView textViewMessage = viewHolder.textViewMessage;

                    textViewMessage.setText(fragment.getString(R.string.connection_error));
                    AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
                    animationProgressBar.stop();
                    progressBar.setVisibility(View.GONE);
                    imageViewCenter.setVisibility(View.VISIBLE);
                    textViewMessage.setVisibility(View.VISIBLE);
                }
            });
        }

        return dahuaP2PCamera;
    }

    /**
     * Asynchronous stop, used for customization, network loss and hiding.
     */
    private void stopPlay() {
        stopPlay(true);
    }

    /**
     * With execute true, each camera stops on its own thread, named after the camera id; with
     * false, each stops on the calling thread. Loading views of all non-empty tiles are reset
     * inside the per-camera loop, so they are reset only when at least one camera is registered.
     * Map entries stay in place.
     */
    private void stopPlay(boolean execute) {
        /**
         * Workflow to finish stream video
         */
        synchronized (mRiscoDahuaP2PCameras) {
            for (Integer index : mRiscoDahuaP2PCameras.keySet()) {
                final RiscoDahuaP2PCamera camera = mRiscoDahuaP2PCameras.get(index);
                if (execute) {
                    new Thread("stop_real_play_" + camera.getCameraId()) {
                        @Override
                        public void run() {
                            stopRealPlay(camera);
                        }
                    }.start();
                } else {
                    stopRealPlay(camera);
                }
                int size = mItems.size();
                for (int i = 0; i < size; i++) {
                    GalleryItem galleryItem = mItems.get(i);
                    if (galleryItem.isEmpty()) {
                        continue;
                    }
                    stopLoadingView(i);
                }
            }
        }
    }

    /**
     * Stops streams synchronously on the caller's thread.
     */
    public void pauseItems() {
        stopPlay(false);
    }

    /**
     * Stops recording, talk, live play and file playback, in that order. A null camera is ignored.
     */
    private void stopRealPlay(RiscoDahuaP2PCamera aCamera) {
        if (aCamera != null) {
            aCamera.stopRecord();
            aCamera.stopTalk();
            aCamera.stopRealPlay();
            aCamera.stopFilePlay();
        }
    }

    /**
     * Looks the camera up under the map lock and stops it outside the lock.
     */
    private void stopRealPlay(int aItemIndex) {
        RiscoDahuaP2PCamera camera = null;
        synchronized (mRiscoDahuaP2PCameras) {
            camera = mRiscoDahuaP2PCameras.get(aItemIndex);
        }
        if (camera != null) {
            camera.stopRecord();
            camera.stopTalk();
            camera.stopRealPlay();
            camera.stopFilePlay();
        }
    }

    /**
     * Scans items in order and returns the site NVR whose id matches the camera of the first
     * non-empty item that has a match. Example: items [empty, camera with NVR id 7] gives NVR 7.
     * Returns null when the site has no NVR list or nothing matches.
     */
    private NVR getNvr() {
        int size = mItems.size();
        NVR nvrForReturn = null;
        ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
        if (nvrs == null) {
            return nvrForReturn;
        }
        for (int i = 0; i < size; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }
            IpCamera camera = galleryItem.getIpCamera();
            for (NVR nvr : nvrs) {
                if (nvr.getId() == camera.getNvrId()) {
                    nvrForReturn = nvr;
                    break;
                }
            }
            if (nvrForReturn != null) {
                break;
            }
        }
        return nvrForReturn;
    }

    /**
     * Null arguments come from cleared weak references, and the tap is ignored. A tap on a tile
     * whose progress bar is showing is also ignored. Otherwise a single-camera screen replaces the
     * container, reusing the shared NVR connection through an NvrCamera, and is added to the back
     * stack so Back returns here.
     */
    private void displayCameraFragment(FragmentActivity aActivity, GalleryLiveFragment aFragment, int aPosition) {
        if (aActivity == null || aFragment == null) {
            return;
        }
        GalleryFragment.setShouldLogout(false);
        GalleryItem item = aFragment.mItems.get(aPosition);
        if (!item.isEmpty()) {
            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(aPosition);
            if (viewHolder.progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        IpCamera camera = item.getIpCamera();
        FragmentManager fm = aActivity.getSupportFragmentManager();
        CameraFragment nvrFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE, camera.getId());
        NvrCamera nvrCamera = new NvrCamera(mRiscoDahuaP2PNvr, camera.getNvrChannelNo(), camera.getId());
        nvrFragment.setNvrCamera(nvrCamera);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frame_container, nvrFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Finds a holder by container identity; returns null when no holder wraps that container.
     */
    private GalleryCameraViewHolder getGalleryCameraViewHolder(RelativeLayout aRelativeLayoutCamera) {
        for (GalleryCameraViewHolder holder : mGalleryCameraViews) {
            if (holder.relativeLayout == aRelativeLayoutCamera) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    /**
     * aPosition is 1-based: position 2 shows or hides the second tile according to item index 1.
     */
    @Override
    public void refreshItem(final int aPosition) {
        RelativeLayout item = getItem(aPosition);
        if (mItems.size() > aPosition - 1) {
            GalleryItem galleryItem = mItems.get(aPosition - 1);
            if (galleryItem.isEmpty()) {
                item.setVisibility(View.INVISIBLE);
            } else {
                item.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the 1-based tile 1..6; any other value gives null.
     */
    @Override
    public RelativeLayout getItem(int aPosition) {
        switch (aPosition) {
            case 1:
                return mRelativeLayoutCamera1;
            case 2:
                return mRelativeLayoutCamera2;
            case 3:
                return mRelativeLayoutCamera3;
            case 4:
                return mRelativeLayoutCamera4;
            case 5:
                return mRelativeLayoutCamera5;
            case 6:
                return mRelativeLayoutCamera6;
        }
        return null;
    }

    /**
     * Hides every tile and border, then shows each tile that has a non-empty item, sets its label
     * and redraws its surface. Exceptions are swallowed, so a failure partway leaves the remaining
     * tiles hidden.
     */
    @Override
    public void refreshItems() {
        try {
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
            int size = mItems.size();
            if (size > 0) {
                GalleryItem galleryItem = mItems.get(0);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera1.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(0).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(0).surfaceView.invalidate();
                }
            }
            if (size > 1) {
                GalleryItem galleryItem = mItems.get(1);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera2.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(1).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(1).surfaceView.invalidate();
                }
            }
            if (size > 2) {
                GalleryItem galleryItem = mItems.get(2);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera3.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(2).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(2).surfaceView.invalidate();
                }
            }
            if (size > 3) {
                GalleryItem galleryItem = mItems.get(3);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera4.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(3).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(3).surfaceView.invalidate();
                }
            }
            if (size > 4) {
                GalleryItem galleryItem = mItems.get(4);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera5.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(4).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(4).surfaceView.invalidate();
                }
            }
            if (size > 5) {
                GalleryItem galleryItem = mItems.get(5);
                if (!galleryItem.isEmpty()) {
                    mRelativeLayoutCamera6.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(5).textViewCameraName.setText(galleryItem.label);
                    getGalleryCameraViewHolder(5).surfaceView.invalidate();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Takes at most aItemsPerPage items, starting at aPosition * aItemsPerPage. Example: 14 items,
     * page 2, 6 per page gives start 12 and takes items 12 and 13. A start past the end gives an
     * empty list.
     */
    @Override
    public void setItemsAll(ArrayList<GalleryItem> aItemsAll, int aPosition, int aItemsPerPage) {
        int numberOfItemsAll = aItemsAll.size();
        int startIndex = aPosition * aItemsPerPage;
        ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
        for (int i = startIndex; i < numberOfItemsAll; i++) {
            GalleryItem item = aItemsAll.get(i);
            result.add(item);
            if (i >= startIndex + aItemsPerPage - 1) {
                break;
            }
        }
        mItems = result;
    }

    /**
     * aPosition is 0-based, 0..5, in the order the holders were added.
     */
    @Override
    public GalleryCameraViewHolder getGalleryCameraViewHolder(int aPosition) {
        return mGalleryCameraViews.get(aPosition);
    }


    @Override
    public ArrayList<GalleryItem> getItems() {
        return mItems;
    }

    /**
     * Stops all streams asynchronously and blocks tile taps until customizeEnd.
     */
    @Override
    public void customizeStart() {
        stopPlay();
        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }

    /**
     * Resets each non-empty tile's overlays; the error text is set but left hidden. Streams then
     * restart through nvr() and taps are allowed again.
     */
    @Override
    public void customizeEnd() {
        int length = mItems.size();
        for (int i = 0; i < length; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }
            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(i);
            viewHolder.surfaceView.videoStopped();
            viewHolder.surfaceView.invalidate();
            ImageView imageViewCenter = viewHolder.imageViewCenter;
            ProgressBar progressBar = viewHolder.progressBar;
            TextView textViewMessage = viewHolder.textViewMessage;

            textViewMessage.setText(getString(R.string.connection_error));
            AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
            animationProgressBar.stop();
            progressBar.setVisibility(View.GONE);
            imageViewCenter.setVisibility(View.GONE);
            textViewMessage.setVisibility(View.GONE);
        }
        nvr();
        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);
    }

    /**
     * Allows taps again, clears the overlays of every non-empty tile, and restarts streaming.
     */
    @Override
    public void didNetworkUp(RiscoDahuaP2PNvr aRiscoDahuaP2PNvr) {
        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);
        int length = mItems.size();
        for (int i = 0; i < length; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }
            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(i);

            ImageView imageViewCenter = viewHolder.imageViewCenter;
            ProgressBar progressBar = viewHolder.progressBar;
            TextView textViewMessage = viewHolder.textViewMessage;

            AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
            animationProgressBar.stop();
            progressBar.setVisibility(View.GONE);
            imageViewCenter.setVisibility(View.GONE);
            textViewMessage.setVisibility(View.GONE);
        }
        nvr();
    }

    /**
     * Stops all streams asynchronously, shows "connection error" with the center icon on every
     * non-empty tile, and blocks taps until the network is back.
     */
    @Override
    public void didNetworkDown(RiscoDahuaP2PNvr aRiscoDahuaP2PNvr) {
        stopPlay();
        int length = mItems.size();
        for (int i = 0; i < length; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }
            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(i);
            viewHolder.surfaceView.videoStopped();
            viewHolder.surfaceView.invalidate();
            ImageView imageViewCenter = viewHolder.imageViewCenter;
            ProgressBar progressBar = viewHolder.progressBar;
            TextView textViewMessage = viewHolder.textViewMessage;

            textViewMessage.setText(getString(R.string.connection_error));
            AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
            animationProgressBar.stop();
            progressBar.setVisibility(View.GONE);
            imageViewCenter.setVisibility(View.VISIBLE);
            textViewMessage.setVisibility(View.VISIBLE);
        }
        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }

    private boolean isCamerasShouldBeHidden() {
        return camerasHidden;
    }

    /**
     * Does nothing when the state does not change. Hiding stops all streams and makes the surfaces
     * and overlays invisible. Invisible views keep their space, so the tiles do not shift. Showing
     * clears the overlays and shows the surfaces without restarting; alarmViewHidden restarts
     * streams afterwards through nvr().
     */
    private void hideAllCameras(boolean isHidden) {
        if (camerasHidden == isHidden) {
            return;
        }
        camerasHidden = isHidden;

        if (isHidden) {
            stopPlay(true);
        }

        int length = mItems.size();
        for (int i = 0; i < length; i++) {
            GalleryItem galleryItem = mItems.get(i);
            if (galleryItem.isEmpty()) {
                continue;
            }

            GalleryCameraViewHolder viewHolder = getGalleryCameraViewHolder(i);

            if (isHidden) {
                viewHolder.surfaceView.videoStopped();
                viewHolder.surfaceView.setVisibility(View.INVISIBLE);
                ImageView imageViewCenter = viewHolder.imageViewCenter;
                ProgressBar progressBar = viewHolder.progressBar;

                stopLoadingView(i);
                TextView textViewMessage = viewHolder.textViewMessage;

                textViewMessage.setText(getString(R.string.connection_error));
                AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
                animationProgressBar.stop();
                progressBar.setVisibility(View.INVISIBLE);
                imageViewCenter.setVisibility(View.INVISIBLE);
                textViewMessage.setVisibility(View.INVISIBLE);
            } else {
                ImageView imageViewCenter = viewHolder.imageViewCenter;
                ProgressBar progressBar = viewHolder.progressBar;
                TextView textViewMessage = viewHolder.textViewMessage;

                AnimationDrawable animationProgressBar = (AnimationDrawable) progressBar.getBackground();
                animationProgressBar.stop();
                progressBar.setVisibility(View.GONE);
                imageViewCenter.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);

                viewHolder.surfaceView.setVisibility(View.VISIBLE);
                viewHolder.surfaceView.videoStopped();
            }
        }
    }

    /**
     * Synchronized so overlay transitions do not interleave. Cameras are hidden only on the first
     * show.
     */
    @Override
    public synchronized void alarmViewShown() {
        if (isAlarmShown == false) {
            hideAllCameras(true);
            isAlarmShown = true;
        }
    }

    /**
     * Shows the cameras again and restarts their streams, but only if they were hidden by the
     * overlay.
     */
    @Override
    public synchronized void alarmViewHidden() {
        if (isAlarmShown == true) {
            hideAllCameras(false);
            nvr();
            isAlarmShown = false;
        }
    }
}
