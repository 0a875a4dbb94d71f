/*
 * Displays one doorbell event: the doorbell name, the event date, a horizontal strip of
 * thumbnails, a large preview of the first thumbnail, and either a delete or a save button
 * depending on the event type. The caller hands in the doorbell, the event and its videos through
 * the setters before the view is created, because onCreateView reads them once to build the
 * screen. A single background thread first resolves every thumbnail path into thumbnailFilePaths,
 * then pairs each video with the thumbnail at the same index. For each pair it posts
 * setImageOnThumbnail to the main thread, which fills the matching CameraView slot and refreshes
 * the adapter. Tapping a slot selects it and, when it has a local video file, replaces this screen
 * with a PlayerFragment. Deleting runs on the same background thread and then removes the slot's
 * entries from the parallel lists on the main thread.
 */
package com.fendavel.irisco.videodoorbell;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.CameraAdapter;
import com.fendavel.irisco.adapters.CameraView;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.PlayerFragment;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.videodoorbell.model.DoorEvent;
import com.fendavel.irisco.videodoorbell.model.DoorEventVideo;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fields set by the setters live on the fragment, not on the view, so they outlast a view rebuild;
 * mCameraViews is replaced only by setDoorEventVideos.
 */
public class DoorbellEventFragment extends Fragment {

    private ImageButton mButtonBack;
    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    /**
     * Shows the selected position over the slot count, for example "2/3" when the second of three
     * slots is selected.
     */
    private TextView mTextViewThumbnailNumbers;
    private ImageView mImageView;
    private RecyclerView mRecyclerView;
    private Button mButtonDeleteImage;
    private Button mButtonSaveImage;

    private Handler mHandlerMain;
    private ExecutorService mExecutorService;

    private DesignController mDesignController;
    /**
     * Pixel widths computed from the screen size; thumbnailWidth is handed to CameraAdapter, so it
     * must be set before setupThumbnails runs.
     */
    private float cameraImageWidth;
    private float thumbnailWidth;

    private RiscoDoorbell mDoorbell;
    private DoorEvent mDoorEvent;
    /**
     * Written on the executor thread in the order of the event's thumbnail URLs and read back by
     * position in downloadVideos, so entry i belongs to video i; entries can be null when no file
     * was found.
     */
    private ArrayList<DoorEventVideo> mDoorEventVideos;
    private ArrayList<String> thumbnailFilePaths;

    /**
     * One slot per thumbnail; each slot's index is kept equal to its list position because the
     * click handler, the counter text and updateAfterDeleted all work by index.
     */
    private ArrayList<CameraView> mCameraViews;
    private CameraAdapter cameraAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorbellevent, container, false);

        mButtonBack = view.findViewById(R.id.buttonBack);
        mTextViewTitle = view.findViewById(R.id.textViewTitle);
        mTextViewDate = view.findViewById(R.id.textViewDate);
        mTextViewThumbnailNumbers = view.findViewById(R.id.textViewThumbnailNumbers);
        mImageView = view.findViewById(R.id.imageView);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mButtonDeleteImage = view.findViewById(R.id.deleteImage);
        mButtonSaveImage = view.findViewById(R.id.saveImage);

        // Work done on the executor thread posts its view changes through this handler, since
        // views may only be touched on the main thread.
        mHandlerMain = new Handler(Looper.getMainLooper());
        // A single thread runs tasks in submission order, so a delete queued later never overlaps
        // the download task.
        mExecutorService = Executors.newSingleThreadExecutor();

        mDesignController = DesignController.getInstance(getActivity());
        thumbnailFilePaths = new ArrayList<>();

        // setDoorEventVideos may already have built the slot list before the view exists, so it is
        // kept rather than replaced here.
        if (mCameraViews == null) {
            mCameraViews = new ArrayList<>();
        }

        String doorbellName = "";
        if (mDoorbell != null) {
            doorbellName = mDoorbell.getName();
        }

        if (mDoorEvent != null) {
            DoorEvent.getLabel(getActivity(), mDoorEvent.getEventType());
        }

        mTextViewTitle.setText(doorbellName + "");

        // The counter starts at the first slot, e.g. "1/3" for three videos.
        if (mDoorEventVideos != null && mDoorEventVideos.size() > 0) {
            mTextViewThumbnailNumbers.setText("1/" + mDoorEventVideos.size());
        } else if (mDoorEvent != null && (mDoorEvent.getEventType() == DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN || mDoorEvent.getEventType() == DoorEvent.EVENT_TYPE_VIDEO_RECORDED)) {
            mTextViewThumbnailNumbers.setText("1/1");
        } else {
            mTextViewThumbnailNumbers.setVisibility(View.GONE);
        }

        if (mDoorEvent != null) {
            // Formats with the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            // The event time is in seconds; the long literal keeps the product in long arithmetic,
            // so 1700000000 becomes 1700000000000 ms without int overflow.
            Date h = new Date(mDoorEvent.getEventTime() * 1000L);
            String sdate = sdf.format(h);
            mTextViewDate.setText(sdate);

            // Snapshot and recorded-video events offer delete and hide save; every other event
            // type offers save and hides delete.
            if (mDoorEvent.getEventType() == DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN || mDoorEvent.getEventType() == DoorEvent.EVENT_TYPE_VIDEO_RECORDED) {
                if (mCameraViews == null) {
                    mCameraViews = new ArrayList<>();
                }
                // Guarantees a slot at index 0, which downloadVideos fills through
                // setImageOnThumbnail(0, ...) when the event has no video entries.
                if (mCameraViews.size() == 0) {
                    CameraView cameraView = new CameraView();
                    cameraView.setIndex(mCameraViews.size());
                    cameraView.setFlag(0);
                    cameraView.setVideoFileName(null);
                    cameraView.setSelect(false);
                    cameraView.setSelectFirst(false);
                    mCameraViews.add(cameraView);
                }
                mButtonDeleteImage.setVisibility(View.VISIBLE);
                mButtonSaveImage.setVisibility(View.GONE);
            } else {
                mButtonDeleteImage.setVisibility(View.GONE);
                mButtonSaveImage.setVisibility(View.VISIBLE);
            }
        }

        // Listeners and background tasks hold only weak references and check isAdded before
        // touching views, so they neither keep a closed screen alive nor update a detached one.
        final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoorbellEventFragment wThis = weakThis.get();
                if (wThis != null && wThis.isAdded()) {
                    wThis.backButtonWasPressed();
                }
            }
        });

        mButtonDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity wActivity = weakActivity.get();
                if (wActivity == null) {
                    return;
                }
                // Button index 0 is taken as the confirming choice and starts the delete; any
                // other index only dismisses the dialog.
                DialogManager.getInstance().showDialogDelete(wActivity, null, null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoorbellEventFragment wThis = weakThis.get();
                        if (wThis != null && wThis.isAdded()) {
                            if (which == 0) {
                                wThis.deleteImage();
                            } else {
                                DialogManager.getInstance().dismissDialog();
                            }
                        }
                    }
                });
            }
        });

        mButtonSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoorbellEventFragment wThis = weakThis.get();
                if (wThis != null && wThis.isAdded()) {
                    FragmentActivity wActivity = weakActivity.get();
                    if (wActivity == null) {
                        return;
                    }

                    // getBitmap returns a file path; the first selected slot's path is saved, and
                    // if no slot is selected or its thumbnail has not arrived yet, an error dialog
                    // is shown instead.
                    String imageFilePth = null;
                    for (CameraView cameraView : mCameraViews) {
                        if (cameraView.isSelect()) {
                            imageFilePth = cameraView.getBitmap();
                            break;
                        }
                    }
                    if (imageFilePth == null) {
                        String title = getString(R.string.save);
                        DialogManager.getInstance().showErrorDialog(wActivity, title, getString(R.string.general_error));
                        return;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFilePth);

                    File imgFile = new File(imageFilePth);
                    // The copy goes into a snapshots directory keyed by the app name and the
                    // camera account, keeping the source file's name.
                    File snapshotsDir = VideoEventManager.getDoorbellSnapshotsDir(getString(R.string.name_of_app), mDoorEvent.getCamAccount());

                    File destFile = new File(snapshotsDir, imgFile.getName());

                    VideoEventManager.saveImage(wActivity, bitmap, destFile);
                }
            }
        });

        // The root view must be focusable and focused for the key listener below to receive the
        // hardware back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on key release makes one press trigger one back action instead of
                // two, one for down and one for up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        backButtonWasPressed();
                        return true;
                    }
                }
                return false;
            }
        });

        cameraImageWidth = PlayerFragment.calculateCameraWidth(getActivity());

        // Theme colors are applied only for a non-default design controller; the default one keeps
        // the layout's own styling.
        if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
            mDesignController.setScreenBackground(view.findViewById(R.id.linearLayoutRootCameraFragment));
            DesignController.setStateListDrawable(view.findViewById(R.id.textViewAddQuickButtonsCameraFragment),
                    "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
            DesignController.setColor(mButtonBack.getDrawable(), "navigationBarIconColor", -1);

            ComplexColor complexColor = RGColorMap.getInstance().getColor("iconColor");
            if (complexColor != null) {
                mTextViewDate.setTextColor(complexColor.getHexColor());
            }
        }

        setHasOptionsMenu(true);

        // Runs before setupThumbnails because the adapter takes thumbnailWidth at construction.
        calculateResolutionForCameraImageViewAndThumbnails(getResources().getConfiguration().orientation);

        setupThumbnails();

        // Both steps run in one task, thumbnails first, so downloadVideos sees the finished
        // thumbnailFilePaths list.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                DoorbellEventFragment wThis = weakThis.get();
                if (wThis != null && wThis.isAdded()) {
                    wThis.downloadThumbnails(mDoorEvent, weakThis);
                    wThis.downloadVideos(mDoorEventVideos, weakThis);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mExecutorService != null) {
            // shutdownNow interrupts a running task; a wait inside takeImageFromVideo then ends
            // early through its InterruptedException handler.
            mExecutorService.shutdownNow();
        }
    }

    private void backButtonWasPressed() {
        FragmentActivity parent = getActivity();
        // getActivity returns null once the fragment is detached; every caller checks isAdded
        // first.
        parent.onBackPressed();
    }

    private void setupThumbnails() {

        // Thumbnails scroll sideways in one row.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setHasFixedSize(true);

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);

        cameraAdapter = new CameraAdapter(getActivity(), R.layout.thumbnail_frame_layout, mCameraViews, thumbnailWidth,
                new CameraAdapter.CameraItemClick() {
                    @Override
                    public void onClickCameraItem(View v, CameraView clickedCameraView) {
                        DoorbellEventFragment wThis = weakThis.get();
                        if (wThis != null && wThis.isAdded()) {
                            // Keeps a single selection: only the slot whose index matches the
                            // tapped slot stays selected.
                            for (CameraView cameraView : mCameraViews) {
                                if (clickedCameraView.getIndex() == cameraView.getIndex()) {
                                    cameraView.setSelect(true);
                                } else {
                                    cameraView.setSelect(false);
                                }
                            }
                            cameraAdapter.notifyDataSetChanged();

                            // Index is zero-based, so tapping index 1 of three slots shows "2/3".
                            mTextViewThumbnailNumbers.setText((clickedCameraView.getIndex() + 1) + "/" + cameraAdapter.getItemCount());

                            // A slot without a video path, or whose file is gone, only changes the
                            // selection; otherwise the player opens.
                            if (!TextUtils.isEmpty(clickedCameraView.getVideoFileName())) {
                                FragmentActivity wActivity = weakActivity.get();
                                if (wActivity == null) {
                                    return;
                                }
                                File videoFilePath = new File(clickedCameraView.getVideoFileName());
                                if (!videoFilePath.exists()) {
                                    return;
                                }

                                Date date = new Date();
                                // Offset of the default time zone at this moment, in seconds, e.g.
                                // 7200 for UTC+2.
                                int timeZoneOffsetSeconds = TimeZone.getDefault().getOffset(date.getTime()) / 1000;

                                VideoClipRowItemData videoClipRowItemData = new VideoClipRowItemData();
                                // Subtracts the local offset and converts to milliseconds: a
                                // timestamp of 1700007200 at UTC+2 gives 1700000000000.
                                videoClipRowItemData.setCreateTimestamp((mDoorEvent.getVideoInfoTimestamp() - timeZoneOffsetSeconds) * 1000L);
                                videoClipRowItemData.setFileName(mDoorEvent.getCamAccount());
                                videoClipRowItemData.setFullPath(videoFilePath.getAbsolutePath());
                                videoClipRowItemData.setSize(videoFilePath.length());

                                final FragmentManager fm = wActivity.getSupportFragmentManager();
                                final PlayerFragment fragment = new PlayerFragment();
                                fragment.setVideoData(videoClipRowItemData);
                                fragment.setDoorEvent(mDoorEvent);
                                fragment.setDoorBell(mDoorbell);
                                Bundle bundle = new Bundle();
                                // The setters above hold data only on this instance, while the
                                // arguments bundle is kept by the framework if the player fragment
                                // is recreated.
                                bundle.putSerializable("videoData", videoClipRowItemData);
                                fragment.setArguments(bundle);

                                // Added to the back stack so pressing back returns to this event
                                // screen.
                                fm.beginTransaction().
                                        replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                            }
                        }
                    }
                });
        mRecyclerView.setAdapter(cameraAdapter);
    }

    /**
     * Calculates resolution for camera ImageView and thumbnails
     */
    private void calculateResolutionForCameraImageViewAndThumbnails(int orientation) {
        // Uses the display width, or the height when the device is landscape or wider than tall,
        // so the base width is normally the shorter screen side.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                metrics.widthPixels > metrics.heightPixels) {
            width = metrics.heightPixels;
        }

        cameraImageWidth = width - 30; // add 15 pixels margin to left and right sides
        // Landscape reported while the metrics are still taller than wide uses the width, which is
        // then the shorter side; e.g. 1080 px gives 1080 * 7 / 24 = 315 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.widthPixels < metrics.heightPixels) {
            thumbnailWidth = (metrics.widthPixels * 7) / 24;
        } else {
            // Integer division before the float store, so a 1080 px side gives 315, the fraction
            // dropped; cameraImageWidth above gives 1050 for the same side.
            thumbnailWidth = (width * 7) / 24;
        }
    }

    /**
     * Runs on the main thread; thumbnailIndex must already exist in mCameraViews. Stores the
     * thumbnail path, player id and video path on the slot and moves its flag from 0 to 1.
     */
    private void setImageOnThumbnail(int thumbnailIndex, String thumbnailFilePath, int playerId, String videoFilePath) {
        mCameraViews.get(thumbnailIndex).setBitmap(thumbnailFilePath);
        mCameraViews.get(thumbnailIndex).setCamId(playerId);
        mCameraViews.get(thumbnailIndex).setVideoFileName(videoFilePath);
        mCameraViews.get(thumbnailIndex).setFlag(1);
        cameraAdapter.notifyDataSetChanged();

        // The first slot is selected automatically and its thumbnail is shown in the large image
        // view.
        if (thumbnailIndex == 0) {
            mCameraViews.get(thumbnailIndex).setSelect(true);
            mCameraViews.get(thumbnailIndex).setSelectFirst(true);
            cameraAdapter.notifyDataSetChanged();

            final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);
            // Handler() binds to the calling thread's looper, which is the main thread here, so
            // the preview update runs on the main thread after the adapter refresh queued above.
            Handler temp = new Handler();
            temp.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DoorbellEventFragment wThis = weakThis.get();
                    if (wThis != null && wThis.isAdded()) {
                        // A slot without a thumbnail clears the preview; otherwise the stored path
                        // is turned into a Uri and loaded.
                        if (mCameraViews.get(0).getBitmap() == null) {
                            mImageView.setImageDrawable(null);
                        } else {
                            mImageView.setVisibility(View.VISIBLE);
                            mImageView.setImageURI(Uri.parse(mCameraViews.get(0).getBitmap()));
                        }
                    }
                }
            }, 1);
        }
    }

    /**
     * Runs on the executor thread and appends one entry per thumbnail URL. A null URL list appends
     * a single null, so downloadVideos still sees one entry.
     */
    private void downloadThumbnails(DoorEvent doorEvent, final WeakReference<DoorbellEventFragment> weakThis) {

        DoorbellEventFragment thisFragment = weakThis.get();
        if (thisFragment == null || !thisFragment.isAdded()) {
            return;
        }

        if (doorEvent == null) {
            return;
        }
        ArrayList<String> thumbUrls = doorEvent.getThumbUrls();
        if (thumbUrls == null) {
            thisFragment.thumbnailFilePaths.add(null);
            return;
        }
        int countThumbnailUrls = thumbUrls.size();
        File videoFilesDir = VideoEventManager.getVideoFilesDir(getActivity());

        for (int i = 0; i < countThumbnailUrls; i++) {
            String imageUrl = thumbUrls.get(i);

            File imageFile = null;
            // For snapshots the URL is already a local image path. For recorded videos it is the
            // local video path, and a frame is extracted first, blocking up to 5 seconds per
            // entry; the stored path stays the video path. Other types are resolved through
            // DoorbellHistoryFragment.getVideoFromUrl in the video files directory.
            if (doorEvent.getEventType() == DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN) {
                imageFile = new File(imageUrl);
            } else if (doorEvent.getEventType() == DoorEvent.EVENT_TYPE_VIDEO_RECORDED) {
                imageFile = new File(imageUrl);
                takeImageFromVideo(getActivity(), imageUrl);

            } else {
                imageFile = DoorbellHistoryFragment.getVideoFromUrl(videoFilesDir, imageUrl);
            }

            // Checked again after each possibly slow step, so the loop stops as soon as the
            // fragment is detached.
            thisFragment = weakThis.get();
            if (thisFragment != null && thisFragment.isAdded()) {
                if (imageFile != null) {
                    thisFragment.thumbnailFilePaths.add(imageFile.getAbsolutePath());
                } else {
                    thisFragment.thumbnailFilePaths.add(null);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Runs on the executor thread after downloadThumbnails; it posts one setImageOnThumbnail per
     * video, pairing video i with thumbnail i.
     */
    private void downloadVideos(ArrayList<DoorEventVideo> doorEventVideos, final WeakReference<DoorbellEventFragment> weakThis) {

        DoorbellEventFragment thisFragment = weakThis.get();
        if (thisFragment == null || !thisFragment.isAdded()) {
            return;
        }
        // Without video entries only slot 0 is filled. For a recorded-video event the thumbnail is
        // the frame file named by takeImageFromVideo and the video is the first stored path; for
        // other events the first stored path is the thumbnail and there is no video.
        if (doorEventVideos == null || doorEventVideos.size() == 0) {
            String thumbnailFilePath = null;
            String videoFilePath = null;
            File t = null;
            if (thisFragment.thumbnailFilePaths.size() > 0) {
                if (thisFragment.mDoorEvent.getEventType() == DoorEvent.EVENT_TYPE_VIDEO_RECORDED) {
                    t = new File(thisFragment.thumbnailFilePaths.get(0));
                    File videoFilesDir = VideoEventManager.getVideoFilesDir(thisFragment.getContext());
                    File imageFile = new File(videoFilesDir, t.getName() + "jpg");
                    thumbnailFilePath = imageFile.getAbsolutePath();

                } else {
                    thumbnailFilePath = thisFragment.thumbnailFilePaths.get(0);
                }
            }
            if (t != null) {
                videoFilePath = t.getAbsolutePath();
            } else {
                videoFilePath = null;
            }

            final String finalThumbnailFilePaths = thumbnailFilePath;
            final String finalVideoFilePaths = videoFilePath;
            thisFragment.mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    DoorbellEventFragment wThis = weakThis.get();
                    if (wThis != null && wThis.isAdded()) {
                        wThis.setImageOnThumbnail(0, finalThumbnailFilePaths, -1, finalVideoFilePaths);
                    }
                }
            });
            return;
        }

        int countVideoUrls = doorEventVideos.size();
        File videoFilesDir = VideoEventManager.getVideoFilesDir(getActivity());

        for (int i = 0; i < countVideoUrls; i++) {
            String videoUrl = doorEventVideos.get(i).getVideoUrl();

            File videoFile = DoorbellHistoryFragment.getVideoFromUrl(videoFilesDir, videoUrl);

            thisFragment = weakThis.get();
            if (thisFragment != null && thisFragment.isAdded()) {

                String thumbnailFilePath = null;
                // When there are fewer thumbnails than videos, the extra slots get a null
                // thumbnail.
                if (thisFragment.thumbnailFilePaths.size() > i) {
                    thumbnailFilePath = thisFragment.thumbnailFilePaths.get(i);
                }
                String videoFilePath = null;
                if (videoFile != null) {
                    videoFilePath = videoFile.getAbsolutePath();
                }

                final int finalIndex = i;
                final String finalThumbnailFilePaths = thumbnailFilePath;
                final String finalVideoFilePaths = videoFilePath;
                thisFragment.mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        DoorbellEventFragment wThis = weakThis.get();
                        if (wThis != null && wThis.isAdded()) {
                            // setDoorEventVideos creates one slot per video, so finalIndex always
                            // has a matching slot in mCameraViews.
                            wThis.setImageOnThumbnail(finalIndex, finalThumbnailFilePaths, -1, finalVideoFilePaths);
                        }
                    }
                });

            } else {
                return;
            }
        }
    }

    /**
     * The loading dialog stays up while the background thread deletes; a successful delete
     * dismisses it and hands the index to updateAfterDeleted.
     */
    private void deleteImage() {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                DoorbellEventFragment wThis = weakThis.get();
                if (wThis != null && wThis.isAdded()) {
                    FragmentActivity wActivity = weakActivity.get();
                    if (wActivity == null) {
                        return;
                    }

                    // Uses the first selected slot and prefers its video path, falling back to its
                    // thumbnail path; indexSelect stays 0 if no slot is selected, but then the
                    // path is null and an error is shown.
                    int indexSelect = 0;
                    String ImageVideoFilePath = null;
                    for (CameraView cameraView : mCameraViews) {
                        if (cameraView.isSelect()) {
                            indexSelect = cameraView.getIndex();
                            ImageVideoFilePath = cameraView.getVideoFileName();
                            if (ImageVideoFilePath == null) {
                                ImageVideoFilePath = cameraView.getBitmap();
                            }
                            break;
                        }
                    }
                    if (ImageVideoFilePath == null) {
                        String title = getString(R.string.delete);
                        DialogManager.getInstance().showErrorDialog(wActivity, title, getString(R.string.general_error));
                        return;
                    }

                    File imgFile = new File(ImageVideoFilePath);
                    File snapshotsDir = VideoEventManager.getDoorbellSnapshotsDir(getString(R.string.name_of_app), mDoorEvent.getCamAccount());

                    // Only the file with the same name in the snapshots directory is deleted; a
                    // false result from delete, e.g. for a missing file, shows an error dialog.
                    File destFile = new File(snapshotsDir, imgFile.getName());

                    boolean result = destFile.delete();
                    if (result == false) {
                        String title = getString(R.string.delete);
                        DialogManager.getInstance().showErrorDialog(wActivity, title, getString(R.string.general_error));
                    } else {
                        DialogManager.getInstance().dismissDialogOnUiThread();
                        updateAfterDeleted(indexSelect);
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread. With one slot left the screen simply closes; otherwise index i is
     * removed from the four parallel lists, each only if it is in range.
     */
    private void updateAfterDeleted(int i) {
        final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);
        mHandlerMain.post(new Runnable() {
            @Override
            public void run() {
                DoorbellEventFragment thisFragment = weakThis.get();
                if (thisFragment == null || !thisFragment.isAdded()) {
                    return;
                }

                if (mCameraViews.size() == 1) {
                    backButtonWasPressed();
                } else {
                    if (thumbnailFilePaths.size() > i) {
                        thumbnailFilePaths.remove(i);
                    }
                    if (mCameraViews.size() > i) {
                        mCameraViews.remove(i);
                    }
                    // Renumbers so each slot's index again equals its position, e.g. after
                    // removing index 1 of three slots the old index 2 becomes 1.
                    for (int k = 0; k < mCameraViews.size(); k++) {
                        mCameraViews.get(k).setIndex(k);
                    }
                    if (mDoorEvent.getThumbUrls().size() > i) {
                        mDoorEvent.getThumbUrls().remove(i);
                    }
                    if (mDoorEventVideos.size() > i) {
                        mDoorEventVideos.remove(i);
                    }

                    // Selection moves to the first remaining slot.
                    mCameraViews.get(0).setSelect(true);
                    cameraAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Extracts one frame of a local video into a JPEG next to the video files and blocks until it
     * is written, or for at most 5 seconds when the video cannot be opened or shows no frame. The
     * latch is released only by a runnable posted to the main handler, so this must run off the
     * main thread or it always waits the whole 5 seconds. The output name is the video file name
     * with "jpg" appended and no dot, so "clip.dav" becomes "clip.davjpg".
     */
    private File takeImageFromVideo(FragmentActivity wActivity, String videoFilePath) {
        // Opens the video on a free play port and plays it with no surface, so frames only reach
        // the display callback registered below.
        int camID = IPlaySDK.PLAYGetFreePort();
        IPlaySDK.PLAYOpenFile(camID, videoFilePath);
        IPlaySDK.PLAYPlay(camID, (SurfaceView) null);
        final File t = new File(videoFilePath);
        File destFile = VideoEventManager.getVideoFilesDir(wActivity);
        final File imageFile = new File(destFile, t.getName() + "jpg");

        if (imageFile.exists()) {
            imageFile.delete();
        }
        final String imageFilePath = imageFile.getAbsolutePath();
        final CountDownLatch latch = new CountDownLatch(1);
        final WeakReference<DoorbellEventFragment> weakThis = new WeakReference<>(this);
        // capture a picture once the first frame has been displayed
        IPlaySDK.PLAYSetDisplayCallBack(camID, new IPlaySDKCallBack.fDisplayCBFun() {
            @Override
            public void invoke(final int port, byte[] buffer, final int size, final int width, final int height, final int stamp, final int type, final long user) {
                // The callback unregisters itself on its first call, so only the first frame is
                // captured and later frames post nothing more.
                IPlaySDK.PLAYSetDisplayCallBack(camID, null, 0);
                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        IPlaySDK.PLAYCatchPic(camID, imageFilePath);
                        IPlaySDK.PLAYStop(camID);
                        IPlaySDK.PLAYCloseFile(camID);
                        latch.countDown();
                    }
                });
            }
        }, 0);
        try {
            // The wait's result is not checked, so the returned File can name an image that was
            // not written if the capture did not finish in time.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * Replaces the slot list with one empty, unselected slot per video, e.g. three videos give
     * slots 0, 1 and 2. A null list becomes an empty list so later code can call size() without a
     * null check.
     */
    public void setDoorEventVideos(ArrayList<DoorEventVideo> doorEventVideos) {
        this.mDoorEventVideos = doorEventVideos;
        if (mDoorEventVideos == null) {
            mDoorEventVideos = new ArrayList<>();
        }
        mCameraViews = new ArrayList<>();
        for (int i = 0; i < mDoorEventVideos.size(); i++) {
            CameraView cameraView = new CameraView();
            cameraView.setIndex(i);
            cameraView.setFlag(0);
            cameraView.setVideoFileName(null);
            cameraView.setSelect(false);
            cameraView.setSelectFirst(false);
            mCameraViews.add(cameraView);
        }
        // No videos still yields one slot, so the screen always has a slot at index 0.
        if (mDoorEventVideos.size() == 0) {
            CameraView cameraView = new CameraView();
            cameraView.setIndex(mCameraViews.size());
            cameraView.setFlag(0);
            cameraView.setVideoFileName(null);
            cameraView.setSelect(false);
            cameraView.setSelectFirst(false);
            mCameraViews.add(cameraView);
        }
    }

    /**
     * Read once in onCreateView and by the background tasks, so it must be set before the view is
     * created.
     */
    public void setDoorEvent(DoorEvent doorEvent) {
        this.mDoorEvent = doorEvent;
    }

    /**
     * Supplies the title text and is passed on to the player fragment.
     */
    public void setDoorbell(RiscoDoorbell doorbell) {
        this.mDoorbell = doorbell;
    }
}
