/*
 * Plays one day of an NVR channel's recordings: a timeline slider, a video surface and transport
 * buttons drive playback, and a chosen span can be saved to the gallery. onCreateView reads the
 * records set through setRecords to decide which controls start enabled, then wires the views, the
 * slider callbacks and the button listeners. SDK data callbacks push stream bytes into an IPlaySDK
 * play port that draws on the surface. A main-thread tick polls that port's on-screen time once a
 * second to move the slider and update the buttons. Downloads run on a single-thread executor that
 * waits on a CountDownLatch, which the SDK progress callback releases. mPlayPort and
 * mPlaybackHandle are read by SDK callbacks, and playbackStop resets both to zero.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogDatePicker;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogManuallyDownload;
import com.fendavel.irisco.dialogs.DialogManuallyPlay;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.TimerSliderItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RLog;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.CameraSurfaceView;
import com.fendavel.irisco.views.RiscoDownloadWindow;
import com.fendavel.irisco.views.RiscoPlaybackTimerSlider;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gets the slider's user scroll start and end through RiscoPlaybackTimerSliderListener, registered
 * on mTimerSlider in onCreateView.
 */
public class CameraNvrPlaybackFragment extends Fragment implements RiscoPlaybackTimerSlider.RiscoPlaybackTimerSliderListener {

    private static final String TAG = "CameraNvrPlaybackFragment";

    /**
     * Log tag used only by convertToMp4.
     */
    private static final String CONVERTER_TAG = "CONVERTER";

    private RelativeLayout mRelativeLayoutHeader;
    private ImageButton mImageButtonBack;
    private TextView mTextViewTitle;
    private CameraSurfaceView mSurfaceView;
    private ImageView mImageViewSurfacePlaceholder;
    TextView mTextViewTime;
    RiscoPlaybackTimerSlider mTimerSlider;

    private LinearLayout mLinearLayoutPlay;
    private ImageButton mImageButtonPrevious;
    private ImageButton mImageButtonRewind;
    private ImageButton mImageButtonPlay;
    private ImageButton mImageButtonForward;
    private ImageButton mImageButtonNext;
    private RelativeLayout mRelativeLayoutDownlaod;
    Button mButtonCalendar;
    private Button mButtonDownload;
    private Button mButtonSave;
    private Button mButtonCancel;
    private TextView mTextViewDate;
    private RelativeLayout mRelativeLayoutDownloadProgress;
    private TextView mTextViewDownload;
    private ProgressBar mProgressBarDownload;
    private ImageView mImageViewProgressDownload;

    private ImageView imageMenu;

    private Button mButtonDownloadCancel;
    private TextView mTvManually;
    private RelativeLayout mRlManually;
    private LinearLayout playbackTimerOverlay;
    private ProgressBar progressBarLoader;
    TextView errorTextview;
    private RelativeLayout relativeProgressLoading;
    private RelativeLayout relativeLayout;
    private boolean scrollEventHandled;

    /**
     * When true, playback, snapshots and downloads work on a time range of the channel
     * (PlayBackByTimeEx, DownloadByTimeEx). When false, they work on the record whose start is
     * nearest the slider pointer.
     */
    private boolean mIsContinuous;
    /**
     * Stays -1 until the constructor or saved state sets it. onCreateView looks up mIpCamera in
     * RGSystem by this id, and onSaveInstanceState stores it under "cameraid".
     */
    private int mCameraId = -1;

    RiscoDownloadWindow mDownloadWindow;
    /**
     * Latch the download executor thread waits on. The SDK progress callback, a failed download
     * start or the download-cancel button counts it down.
     */
    private CountDownLatch mCountDownLatchDownload;
    /**
     * Handle returned by the last DownloadBy call. It is zero after a failed start or a cancel,
     * and the save flow shows an error when it finds zero here.
     */
    private long mDownloadId;
    /**
     * Set on the UI thread by the cancel button and read by the executor loop between record
     * files.
     */
    private volatile boolean mDownloadCancelled;

    /**
     * True while a stream plays unpaused. The play button reads it together with isPaused to
     * choose between pause, resume and a fresh start.
     */
    public AtomicBoolean mIsPlaying = new AtomicBoolean();
    /**
     * SDK playback handle from PlayBackBy, or zero when nothing plays. Rewind and fast forward
     * pass it straight to the SDK.
     */
    private long mPlaybackHandle;
    /**
     * IPlaySDK port decoding the current stream, with 0 meaning closed. getOSDtime treats both 0
     * and -1 as no port. playbackStop closes the port and sets this back to 0.
     */
    private int mPlayPort;

    /**
     * Single worker, so downloads and snapshot requests run one after another off the UI thread.
     * It is shut down in onDestroyView.
     */
    ExecutorService mExecutorService;
    private Handler mHandlerMain;
    /**
     * Self-reposting one-second tick built in onCreateView. playbackStop and playbackPause(true)
     * remove it from mHandlerMain.
     */
    private Runnable mRunnableProgress;

    RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;

    /**
     * Records for the shown day, set by setRecords. setRecords, the previous and next buttons and
     * getRecordsBetween all work by list position, so the meaning of their results depends on the
     * list being in time order.
     */
    ArrayList<NET_RECORDFILE_INFO> mRecords = new ArrayList<>();
    ArrayList<NET_RECORDFILE_INFO> mRecordsCalendar;
    IpCamera mIpCamera;

    private IpCamera camera = null;
    /**
     * Seconds since midnight, derived in setRecords, with -1 meaning unset. updateControlsOnPlay
     * compares the playback position with these to enable previous, next and fast forward.
     */
    private long firstRecordEndTime = -1;
    private long lastRecordStartTime = -1;
    private long lastRecordEndTime = -1;
    /**
     * When true, the next play press stops the stream and starts again instead of resuming. It is
     * set by the no-argument playbackPause and cleared by that restart or when the manual-play
     * dialog opens.
     */
    private boolean isSurfacePlayPause = false;
    private long secondRecordFirstRecord = 0;
    /**
     * Top margin of the portrait surface. It is computed on the first portrait resize and then
     * reused, because it is only assigned while it is still zero.
     */
    private int margin = 0;


    /**
     * Day being viewed, initially the current moment. Methods that need a time on that day copy it
     * into a Calendar and overwrite the time fields.
     */
    Date mDate;

    /**
     * Debounced restart after a scroll. Each onScrolled call reposts it 500 ms later, so only the
     * last scroll in a burst reaches playbackScrolled.
     */
    private Runnable mRunnablePlaybackScrolled;

    /**
     * True between onUserScrollStart and onUserScrollEnd. While it is set, the tick skips reading
     * the OSD time and so does not move the slider under the user's drag.
     */
    boolean isScrolledByUser = false;
    /**
     * Layout params taken from the inflated surface in onCreateView. Portrait resizing builds
     * fresh params from their width and height.
     */
    private LinearLayout.LayoutParams paramsOfCameraSurfaceView;

    //Current screen name
    private String mScreenName = "NVR";

    /**
     * Last playback position pushed to the slider, in fractional minutes of the day.
     */
    float mProgressMinutes;
    /**
     * Orientation last seen by onConfigurationChanged. The post-download cleanup reads it to hide
     * the controls again in landscape.
     */
    AtomicBoolean isPortirate = new AtomicBoolean(true);
    /**
     * Last OSD time seen by isPlayedTimeChanged. While it is null, the next check counts as a
     * change.
     */
    private NET_TIME lastPlayedTime = null;
    /**
     * Number of ticks in a row with an unchanged OSD time. At 20, about 20 seconds at one tick per
     * second, the tick jumps to the next record.
     */
    private int noPlayedTimeCount = 0;
    private NET_RECORDFILE_INFO currentPlaybackInfo = null;
    /**
     * True after playbackPause(true) until it is resumed or stopped. While it is set, the tick
     * returns early without reposting itself.
     */
    private AtomicBoolean isPaused = new AtomicBoolean(false);

    /**
     * Main-looper handler that carries only the loading timeout, so removeCallbacks on it affects
     * nothing else.
     */
    private Handler loaderHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending loading timeout, or null. It is replaced each time the loader is shown.
     */
    private LoadingErrorCallback errorLoadingCallback = null;
    private LinearLayout mLinearLayoutSurface;
    /**
     * Screen width in pixels, read in onCreateView. Portrait sizing derives the 4:3 surface box
     * from it.
     */
    private float cameraImageWidth;
    private ImageView mErrorPlaceHolder;
    /**
     * Range passed to PlayBackByTimeEx for time-based playback and snapshots. The setters fill in
     * a start on the viewed day and an end at 23:59:59.
     */
    NET_TIME mTimeStart;
    NET_TIME mTimeEnd;
    /**
     * Range for time-based download, filled by setTimesDownload on the executor thread just before
     * the download starts.
     */
    private NET_TIME mTimeStartDownload;
    private NET_TIME mTimeEndDownload;

    /**
     * True while the loading overlay is up. It is set by getDisplayLoading and by the timeout, and
     * the tick disables slider scrolling while it holds.
     */
    private volatile boolean _isInLoading = false;
    private int mWidthVideo;
    private int mHeightVideo;
    /**
     * Height of the surface container, read after the first layout pass and used to centre the
     * portrait surface vertically.
     */
    private int mHeightLinear;

    /**
     * Used when the fragment is recreated. mCameraId then comes from the saved bundle in
     * onCreateView.
     */
    public CameraNvrPlaybackFragment() {
    }

    /**
     * Keeps the camera id. onCreateView looks the camera up again in RGSystem by that id and
     * replaces mIpCamera.
     */
    public CameraNvrPlaybackFragment(IpCamera ipCamera) {
        mCameraId = ipCamera.getId();
        mIpCamera = ipCamera;
    }

    /**
     * Stores the day's records, turning null into an empty list, and derives the second-of-day
     * boundaries used by updateControlsOnPlay. With one record both boundaries are -1, which turns
     * next and previous off. With two or more, the first record's end and the last record's start
     * are taken by position. An empty list leaves all three boundaries as they were.
     */
    public void setRecords(ArrayList<NET_RECORDFILE_INFO> records) {
        if (records != null) {
            mRecords = records;
        } else {
            mRecords = new ArrayList<>();
        }
        if (mRecords != null && !mRecords.isEmpty()) {
            if (mRecords.size() == 1) {
                firstRecordEndTime = -1;
                lastRecordStartTime = -1;
            } else if (mRecords.size() == 2) {
                firstRecordEndTime = getSeconds(mRecords.get(0).endtime);
                lastRecordStartTime = getSeconds(mRecords.get(1).starttime);
            } else {
                firstRecordEndTime = getSeconds(mRecords.get(0).endtime);
                lastRecordStartTime = getSeconds(mRecords.get(mRecords.size() - 1).starttime);
            }
            // Compute last event for multiple days
            NET_TIME startTime = mRecords.get(mRecords.size() - 1).starttime;
            NET_TIME endTime = mRecords.get(mRecords.size() - 1).endtime;
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set((int) startTime.dwYear, (int) startTime.dwMonth, (int) startTime.dwDay, 0, 0, 0);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set((int) endTime.dwYear, (int) endTime.dwMonth, (int) endTime.dwDay, 0, 0, 0);
            // If the last record ends on a later calendar day than it starts, its end time is set
            // to 23:59:59 of the start day on the record's own endtime object, so
            // lastRecordEndTime stays inside the day. For example, 23:40 to 00:10 gives 86399.
            if (endCalendar.getTimeInMillis() > startCalendar.getTimeInMillis()) {
                endTime.setTime(startTime.dwYear, startTime.dwMonth, startTime.dwDay, 23, 59, 59);
            }
            lastRecordEndTime = getSeconds(endTime);
        }
    }

    /**
     * Seconds since midnight, ignoring the date. For example, 01:02:03 gives 3723.
     */
    private long getSeconds(NET_TIME time) {
        return (time.dwHour * 60 * 60) + (time.dwMinute * 60)
                + time.dwSecond;
    }

    /**
     * Minutes since midnight with the seconds dropped. For example, 01:02:59 gives 62.
     */
    private int getMinutes(NET_TIME time) {
        return (int) (time.dwHour * 60 + time.dwMinute);
    }

    /**
     * True when the minute span [start, end] touches any record, endpoints included; an empty list
     * gives false. With start <= end, the end >= leftSide && start <= rightSide test is the
     * general overlap case and the other tests are special cases of it. For example, span 10..20
     * against a record 15..30 passes.
     */
    private boolean ifCanBeDownloaded(int start, int end) {
        if (mRecords != null && mRecords.size() > 0) {
            for (NET_RECORDFILE_INFO recordfileInfo : mRecords) {
                int leftSide = getMinutes(recordfileInfo.starttime);
                int rightSide = getMinutes(recordfileInfo.endtime);
                if (start >= leftSide && start <= rightSide)
                    return true;
                if (end >= leftSide && end <= rightSide) return true;
                if (end >= leftSide && start <= rightSide) return true;
                if (start >= leftSide && end <= rightSide) return true;
                if (leftSide >= start && rightSide <= end) return true;
            }
        }
        return false;
    }

    /**
     * Compares a new OSD time with the last one field by field and stores it when it differs.
     * While lastPlayedTime is null, the call reports a change and stores the time.
     */
    public boolean isPlayedTimeChanged(NET_TIME timeK) {
        if (lastPlayedTime == null) {
            lastPlayedTime = timeK;
            return true;
        }
        if (lastPlayedTime.dwYear != timeK.dwYear
                || lastPlayedTime.dwMonth != timeK.dwMonth
                || lastPlayedTime.dwDay != timeK.dwDay
                || lastPlayedTime.dwHour != timeK.dwHour
                || lastPlayedTime.dwMinute != timeK.dwMinute
                || lastPlayedTime.dwSecond != timeK.dwSecond) {
            lastPlayedTime = timeK;
            return true;
        }
        return false;
    }

    public void setIsContinuous(boolean isContinuous) {
        mIsContinuous = isContinuous;
    }

    /**
     * Stops the tick from moving the slider until onUserScrollEnd.
     */
    @Override
    public void onUserScrollStart() {
        RLog.DEBUG("SCROLL_ISSUE", " START");
        isScrolledByUser = true;
    }

    /**
     * On release, a paused stream is first stopped. Pausing had already cleared mIsPlaying, so
     * playbackScrolled then leaves it stopped, while a stream that was playing is restarted at the
     * pointer.
     */
    @Override
    public void onUserScrollEnd() {
        if (isPaused.get()) {
            playbackStop();
        }
        RLog.DEBUG("SCROLL_ISSUE", " STOP");
        playbackScrolled();
        isScrolledByUser = false;
        updateDownloadButtons();
        mTextViewTime.setVisibility(View.GONE);

    }

    /**
     * Inflates the layout, keeps portrait while building, and resolves the camera and its cached
     * snapshot. It then builds the tick and scroll runnables, sets up the header, buttons, slider
     * and download window, and applies theme colours. Last, it enables or disables the controls
     * depending on whether mRecords has entries.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_playback, container, false);
        mRelativeLayoutHeader = view.findViewById(R.id.relativeLayoutHeaderCameraPlaybackFragment);
        mImageButtonBack = view.findViewById(R.id.imageButtonBackCameraPlaybackFragment);
        mTextViewTitle = view.findViewById(R.id.textViewTitleCameraPlaybackFragment);
        mSurfaceView = view.findViewById(R.id.surfaceViewCameraPlaybackFragment);
        mImageViewSurfacePlaceholder = view.findViewById(R.id.imageViewSurfacePlaceholder);
        imageMenu = view.findViewById(R.id.image_menu);
        mTextViewTime = view.findViewById(R.id.textViewTimeCameraPlaybackFragment);
        mTimerSlider = view.findViewById(R.id.riscoPlaybackTimerSliderCameraPlaybackFragment);
        playbackTimerOverlay = view.findViewById(R.id.playbackTimerOverlay);
        mDownloadWindow = view.findViewById(R.id.riscoDownloadWindowCameraPlaybackFragment);
        mLinearLayoutPlay = view.findViewById(R.id.linearLayoutPlayCameraPlaybackFragment);
        mImageButtonPrevious = view.findViewById(R.id.imageButtonPreviousCameraPlaybackFragment);
        mImageButtonRewind = view.findViewById(R.id.imageButtonRewindCameraPlaybackFragment);
        mImageButtonPlay = view.findViewById(R.id.imageButtonPlayCameraPlaybackFragment);
        mImageButtonForward = view.findViewById(R.id.imageButtonForwardCameraPlaybackFragment);
        mImageButtonNext = view.findViewById(R.id.imageButtonNextCameraPlaybackFragment);
        mRelativeLayoutDownlaod = view.findViewById(R.id.relativeLayoutDownloadCameraPlaybackFragment);
        mButtonCalendar = view.findViewById(R.id.buttonCalendarCameraPlaybackFragment);
        mButtonDownload = view.findViewById(R.id.buttonDownloadCameraPlaybackFragment);
        mButtonSave = view.findViewById(R.id.buttonSaveCameraPlaybackFragment);
        mButtonCancel = view.findViewById(R.id.buttonCancelCameraPlaybackFragment);
        mTextViewDate = view.findViewById(R.id.textViewDateCameraPlaybackFragment);
        mRelativeLayoutDownloadProgress = view.findViewById(R.id.relativeLayoutDownloadProgressCameraPlaybackFragment);
        mTextViewDownload = view.findViewById(R.id.textViewDownloadCameraPlaybackFragment);
        mProgressBarDownload = view.findViewById(R.id.progressBarDownloadCameraPlaybackFragment);
        mImageViewProgressDownload = view.findViewById(R.id.imageViewProgressFrameDialogSiteLocked);
        mButtonDownloadCancel = view.findViewById(R.id.buttonDownloadCancelCameraPlaybackFragment);
        relativeLayout = view.findViewById(R.id.rl_errorLoading);
        relativeProgressLoading = view.findViewById(R.id.rl_progressLoading);
        progressBarLoader = view.findViewById(R.id.progressBar);
        errorTextview = view.findViewById(R.id.textView_error);
        mRlManually = view.findViewById(R.id.rl_manually);
        mTvManually = view.findViewById(R.id.tv_manullay);
        mLinearLayoutSurface = view.findViewById(R.id.linearLayoutSurface);
        mLinearLayoutSurface.setBackgroundColor(Color.BLACK);

        mErrorPlaceHolder = view.findViewById(R.id.imageViewErrorPlaceholder);

        paramsOfCameraSurfaceView = (LinearLayout.LayoutParams) mSurfaceView.getLayoutParams();

        mTimerSlider.registerUserScroolEventListener(this);

        final FragmentActivity deviceActivity = getActivity();
        // After recreation the constructor argument is gone, so the id comes from the bundle
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt("cameraid");
        }

        // Portrait is forced here and released to unspecified in onResume.
        deviceActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mHandlerMain = new Handler(Looper.getMainLooper());

        // find camera width
        cameraImageWidth = calculateCameraWidth(deviceActivity);

        // set default snapshot for camera NVR
        mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
        // mIpCamera is resolved by id, so it is restored after recreation even though the
        // one-argument constructor was not called.
        mIpCamera = RGSystem.getInstance().getCamera(mCameraId);

        if (null != mSurfaceView) {
            // A cached snapshot from RiscoDahuaP2PNvr becomes the surface snapshot and the
            // placeholder image. Without one, the surface gets the bundled default image and the
            // placeholder stays hidden.
            Bitmap bitmap = null;
            if (null != mIpCamera)
                bitmap = mRiscoDahuaP2PNvr.getSnapshot(mIpCamera.getId());

            if (bitmap != null) {
                mSurfaceView.setSnapshot(bitmap);
                mImageViewSurfacePlaceholder.setImageBitmap(bitmap);
                mImageViewSurfacePlaceholder.setVisibility(View.VISIBLE);
                mErrorPlaceHolder.setVisibility(View.GONE);
            } else {
                mSurfaceView.setDefaultSnapshot(BitmapFactory.decodeResource(getResources(), R.drawable.nvr_def_camera), 116, 68);
                mImageViewSurfacePlaceholder.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nvr_def_camera));
                mImageViewSurfacePlaceholder.setVisibility(View.GONE);
                mErrorPlaceHolder.setVisibility(View.GONE);
            }
        }
        // videoStopped then shows the error placeholder and hides the snapshot image view.
        videoStopped();

        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        mDate = new Date();
        mExecutorService = Executors.newSingleThreadExecutor();
        // Once a second, unless the user is dragging, reads the OSD time from the play port. A
        // changed time moves the slider and updates the buttons, hides the loader and closes an
        // open download window. An unchanged time counts up, and the 20th unchanged tick starts
        // the next record. A paused stream ends the tick without reposting, and every other path
        // reposts it.
        mRunnableProgress = () -> {
            CameraNvrPlaybackFragment cameraNvrPlaybackFragment = refThis.get();
            if (null == cameraNvrPlaybackFragment) {
                return;
            }
            if (!isScrolledByUser) {
                // Scrolling is allowed only while no load is running, and this is checked again on
                // every tick.
                mTimerSlider.setEnableScrolling(!isInLoading());
                NET_TIME osDTime = getOSDtime();
                if (osDTime != null) {
                    if (isPaused.get()) {
                        noPlayedTimeCount = 0;
                        return;
                    }
                    if (isPlayedTimeChanged(osDTime)) {
                        noPlayedTimeCount = 0;
                        long dwOsdTimeSeconds2 = (osDTime.dwHour * 60 * 60) + (osDTime.dwMinute * 60)
                                + osDTime.dwSecond;
                        // Any new second gives a different fraction, for example 3723 s gives
                        // 62.05 min. So this block runs on nearly every change and keeps the
                        // loader hidden and the pause icon shown.
                        if (cameraNvrPlaybackFragment.mProgressMinutes != (float) dwOsdTimeSeconds2 /
                                60) {
                            getDisplayLoading(View.GONE);
                            if (cameraNvrPlaybackFragment.mTextViewDownload.getVisibility() == View.VISIBLE) {
                                cameraNvrPlaybackFragment.mTextViewDownload.setVisibility(View.GONE);
                            }

                            if (getActivity() != null && isAdded()) {
                                if (mDownloadWindow.getVisibility() == View.VISIBLE) {
                                    displayDownload(false);
                                    reset();
                                }
                                setButtonPlayDrawable(getActivity(), R.drawable.nvr_play_pause);
                            }
                        }
                        // Position in fractional minutes, the slider's unit, so 01:02:03 becomes
                        // 62.05.
                        cameraNvrPlaybackFragment.mProgressMinutes = (float) dwOsdTimeSeconds2 / 60;
                        mTimerSlider.moveTo(cameraNvrPlaybackFragment.mProgressMinutes);
                        updateControlsOnPlay(dwOsdTimeSeconds2);
                    } else {
                        noPlayedTimeCount++;
                        // The test is == 20, so it fires once per stall. The counter keeps growing
                        // past 20 until a changed reading or a pause resets it.
                        if (noPlayedTimeCount == 20) {
                            startNextFile();
                        }
                    }
                }

            }
            cameraNvrPlaybackFragment.mHandlerMain.postDelayed(cameraNvrPlaybackFragment.mRunnableProgress, 1000);
        };

        mRunnablePlaybackScrolled = () -> {
            CameraNvrPlaybackFragment cameraNvrPlaybackFragment = refThis.get();
            if (null == cameraNvrPlaybackFragment) {
                return;
            }
            playbackScrolled();
        };

        // mTimeStart and mTimeEnd start out covering the whole current day.
        setTimes(mDate);

        setupHeader();
        setupButtons();
        setupTimerSlider();
        setupDownloadWindow(deviceActivity);
        setDateText(mDate);

        // The surface buffer size is given as the display's height by its width, the two swapped.
        DisplayMetrics display = new DisplayMetrics();
        deviceActivity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(display);
        mSurfaceView.getHolder()
                .setFixedSize(display.heightPixels, display.widthPixels);

        // The default design shows the bundled logo. Any other design takes colours and the header
        // logo from the theme maps.
        DesignController designController = DesignController.getInstance(deviceActivity);
        if (designController != null) {
            if (designController instanceof DefaultDesignController) {
                imageMenu.setVisibility(View.VISIBLE);
                setAppLogo();

            } else {
                designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
                DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
                designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeaderCameraPlaybackFragment));
                designController.setGeneralTextColor(mTextViewTitle);
                designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
                designController.setScreenBackground(mLinearLayoutSurface);
                int iconColor = DesignController.getColor("iconColor", Color.WHITE);
                int mColor = Color.argb(255, 36, 48, 60);
                // A non-white icon colour switches the slider to the theme's menu background with
                // white recordings. Otherwise the fixed dark background and grey recordings stay.
                mColor = iconColor != Color.WHITE ? RGColorMap.getInstance().getColor("menuScreenBackgroundColor").getHexColor() : mColor;
                int mColorSecond = Color.argb(255, 151, 151, 151);
                mColorSecond = iconColor != Color.WHITE ? ContextCompat.getColor(getContext(),R.color.white) : mColorSecond;
                mTimerSlider.setColorBackground(mColor);
                mTimerSlider.setColorRecordings(mColorSecond);
                ComplexColor colorComplex = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
                if (colorComplex != null) {
                    mTextViewTitle.setTextColor(colorComplex.getHexColor());
                }
                StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
                Size bgSize = storedImageFetcher.getImageSize("navigation_bar_logo");

                if (bgSize != null) {
                    // Logos within 260 by 100 are used as stored, and larger ones are requested at
                    // 181 by 61.
                    if (bgSize.getWidth() <= 260 && bgSize.getHeight() <= 100) {
                        Drawable drawable3 = storedImageFetcher.getImage("navigation_bar_logo");

                        if (drawable3 == null)
                            drawable3 = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable3);

                        imageMenu.setBackground(drawable3);

                    } else {
                        Drawable drawable3 = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));

                        if (drawable3 == null)
                            drawable3 = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable3);

                        imageMenu.setBackground(drawable3);
                    }
                }
            }
        }

        // With records present, play, download and manual are enabled while next, previous and
        // fast forward stay off. This post queues after the one from setupTimerSlider, so the
        // pointer ends at minute 0.
        if (mRecords.size() > 0) {
            toggleLoadingError(View.GONE);
            setDownloadButton(true);
            setManualButton(true);
            setFastForwardButton(false);
            setPreviousButton(false);
            setNextButton(false);
            setPlayButton(true);
            mTimerSlider.setEnableScrolling(true);
            mTimerSlider.post(() -> mTimerSlider.moveTo(0.0f));
        } else {
            // Without records every control is disabled, the slider is cleared and
            // toggleLoadingError shows the no-recordings message.
            toggleLoadingError(View.VISIBLE);
            errorTextview.setShadowLayer(10, 0, 0, Color.BLACK);
            setDownloadButton(false);
            setManualButton(false);
            setFastForwardButton(false);
            setPreviousButton(false);
            setNextButton(false);
            setPlayButton(false);
            mTimerSlider.setEnableScrolling(false);
            mTimerSlider.post(new Runnable() {
                @Override
                public void run() {
                    mTimerSlider.setRecordings(null);
                }
            });
        }

        // The container height is only known after layout, so the first resize is posted.
        mLinearLayoutSurface.post(() -> {
            mHeightLinear = mLinearLayoutSurface.getHeight();
            onVideoSizeChanged();
        });

        // The manual link serves both play-at-time and download-at-time, chosen by which mode is
        // showing; the calendar button is visible only outside the download view. The current
        // stream is stopped before the play dialog opens.
        mTvManually.setOnClickListener(view1 -> {
            if (mButtonCalendar.getVisibility() == View.VISIBLE) {
                playbackStop();
                videoStopped();
                isSurfacePlayPause = false;
                WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
                WeakReference<CameraNvrPlaybackFragment> refFragment = new WeakReference<>(this);
                DialogManuallyPlay mDialogManuallyPlay = DialogManuallyPlay.newINSTANCE();
                mDialogManuallyPlay.setmOnManualTimeListener(new CameraNvrPlaybackManualPlayListener(this, refActivity, refFragment));
                if (null == getActivity()) {
                    return;
                }
                mDialogManuallyPlay.show(getActivity().getSupportFragmentManager(), null);

            } else {
                WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
                WeakReference<CameraNvrPlaybackFragment> refFragment = new WeakReference<>(this);
                DialogManuallyDownload mDialogManuallyDownload = DialogManuallyDownload.newINSTANCE();
                mDialogManuallyDownload.setmOnManualTimeListener(new CameraNvrPlaybackManualDownloadListener(this));
                if (null == getActivity()) {
                    return;
                }
                mDialogManuallyDownload.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        return view;
    }

    /**
     * Lets the header logo take the bundled drawable's own size.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Moment on the viewed day at the given minute of the day. The lenient Calendar rolls minutes
     * over, so 90 gives 01:30 and 1440 gives the next midnight.
     */
    final Date getDateFrommin(int min) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(mDate);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, min);
        startCalendar.set(Calendar.SECOND, 0);
        return startCalendar.getTime();
    }

    /**
     * Posts the jump to the main handler. If doStartNextFile finds no next record or fails,
     * playback is stopped.
     */
    private void startNextFile() {
        mHandlerMain.post(() -> {
            if (!doStartNextFile()) {
                playbackStop();
            }
        });
    }

    /**
     * Takes the record nearest the pointer, plays the one after it in list order and moves the
     * pointer to its start minute. The loader is shown with a 5-second timeout that stops playback
     * unless the loader is hidden first. Returns false at the end of the list, and also on any
     * exception, which is swallowed.
     */
    private boolean doStartNextFile() {
        try {
            NET_RECORDFILE_INFO p = getRecordAtPointer();
            if (p == null) {
                return false;
            }
            // getRecordAtPointer returns an element of mRecords itself, so indexOf finds it.
            int index = mRecords.indexOf(p);
            index++;
            if (index < mRecords.size()) {
                getDisplayLoading(View.VISIBLE, () -> playbackStop(), 5000);
                mImageButtonPrevious.setEnabled(true);
                p = mRecords.get(index);
                playbackStop();
                mTimerSlider.moveTo((int) (p.starttime.dwHour * 60 + p.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
                return true;
            } else {
                mImageButtonNext.setEnabled(false);
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Queries the play port with type 1 into a 25-byte buffer and reads six 32-bit values, lowest
     * byte first: year, month, day, hour, minute and second at byte offsets 0, 4, 8, 12, 16 and
     * 20. For example, hour bytes 14, 0, 0, 0 give 14. Returns null without a port or when the
     * query returns 0.
     */
    public NET_TIME getOSDtime() {
        if (mPlayPort == 0 || mPlayPort == -1) {
            return null;
        }
        byte[] dst = new byte[25];
        Integer newLength1 = new Integer(0);
        int result = IPlaySDK.PLAYQueryInfo(mPlayPort, 1, dst, dst.length, newLength1);
        if (result != 0) {
            long dwOsdYear = ((long) (0xFF & dst[3]) << 24) + ((long) (0xFF & dst[2]) << 16)
                    + ((long) (0xFF & dst[1]) << 8) + ((long) (0xFF & dst[0]));

            long dwOsdMonth = ((long) (0xFF & dst[7]) << 24) + ((long) (0xFF & dst[6]) << 16)
                    + ((long) (0xFF & dst[5]) << 8) + ((long) (0xFF & dst[4]));
            long dwOsdDay = ((long) (0xFF & dst[11]) << 24) + ((long) (0xFF & dst[10]) << 16)
                    + ((long) (0xFF & dst[9]) << 8) + ((long) (0xFF & dst[8]));
            long dwOsdHour = ((long) (0xFF & dst[15]) << 24) + ((long) (0xFF & dst[14]) << 16)
                    + ((long) (0xFF & dst[13]) << 8) + ((long) (0xFF & dst[12]));
            long dwOsdMinute = ((long) (0xFF & dst[19]) << 24) + ((long) (0xFF & dst[18]) << 16)
                    + ((long) (0xFF & dst[17]) << 8) + ((long) (0xFF & dst[16]));
            long dwOsdSecond = ((long) (0xFF & dst[23]) << 24) + ((long) (0xFF & dst[22]) << 16)
                    + ((long) (0xFF & dst[21]) << 8) + ((long) (0xFF & dst[20]));

            NET_TIME time = new NET_TIME();
            time.dwYear = dwOsdYear;
            time.dwMonth = dwOsdMonth;
            time.dwDay = dwOsdDay;
            time.dwHour = dwOsdHour;
            time.dwMinute = dwOsdMinute;
            time.dwSecond = dwOsdSecond;

            // If the year, month or day field is below that of the first record's start, the first
            // record's start time is returned instead.
            NET_TIME firstTimeOfDay = mRecords.get(0).starttime;

            if (time.dwYear < firstTimeOfDay.dwYear ||
                    time.dwMonth < firstTimeOfDay.dwMonth ||
                    time.dwDay < firstTimeOfDay.dwDay) return firstTimeOfDay;

            return time;
        }
        RLog.ERROR("PlaybackPlayerIssue", "This should not happen");
        return null;
    }

    /**
     * Instans/ Activity Method calls
     **/
    @Override
    public void onResume() {
        // Releases the portrait lock set in onCreateView and keeps the screen on. It then hides
        // the activity's action bar between an unlock and a relock call.
        super.onResume();
        final FragmentActivity deviceActivity = getActivity();
        if (deviceActivity == null) return;

        deviceActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        deviceActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainScreen deviceScreen = (MainScreen) deviceActivity;
        deviceScreen.actionBarLock(false);
        deviceScreen.actionBarHide();
        deviceScreen.actionBarLock(true);
        mRelativeLayoutHeader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Returns to portrait, lets the screen sleep again and stops the stream when the fragment
        // leaves the foreground.
        super.onPause();
        FragmentActivity mActivity = getActivity();
        if (mActivity instanceof MainScreen) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (null == mActivity) return;
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playbackStop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // With no open port, playbackStop only resets isPaused and posts the play icon, so a
        // second stop after onPause changes nothing else.
        playbackStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shuts down the executor: queued work still runs and new submissions are refused.
        mExecutorService.shutdown();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mRelativeLayoutDownloadProgress.getVisibility() == View.VISIBLE) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRelativeLayoutHeader.setVisibility(View.GONE);
                mButtonDownloadCancel.setVisibility(View.GONE);
                mTimerSlider.setVisibility(View.GONE);
                mDownloadWindow.setVisibility(View.GONE);
                mLinearLayoutPlay.setVisibility(View.GONE);
                mRelativeLayoutDownlaod.setVisibility(View.GONE);
                isPortirate.set(false);
                onVideoSizeChanged();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mButtonDownloadCancel.setVisibility(View.VISIBLE);
                mDownloadWindow.setVisibility(View.VISIBLE);
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                mTimerSlider.setVisibility(View.VISIBLE);
                mLinearLayoutPlay.setVisibility(View.INVISIBLE);
                mRelativeLayoutDownlaod.setVisibility(View.INVISIBLE);
                onVideoSizeChanged();
                isPortirate.set(true);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRelativeLayoutHeader.setVisibility(View.GONE);
                displayDownloadCancel(false);
                mTimerSlider.setVisibility(View.GONE);
                mDownloadWindow.setVisibility(View.GONE);
                mLinearLayoutPlay.setVisibility(View.GONE);
                mRelativeLayoutDownlaod.setVisibility(View.GONE);
                mTvManually.setVisibility(View.GONE);

                onVideoSizeChanged();
                isPortirate.set(false);

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                mTimerSlider.setVisibility(View.VISIBLE);
                mLinearLayoutPlay.setVisibility(View.VISIBLE);
                mRelativeLayoutDownlaod.setVisibility(View.VISIBLE);
                if (mButtonSave.getVisibility() == View.VISIBLE) {
                    mDownloadWindow.setVisibility(View.VISIBLE);
                }
                mTvManually.setVisibility(View.VISIBLE);
                onVideoSizeChanged();
                isPortirate.set(true);

            }
        }
    }

    /**
     * Display width in pixels, or 0 for a null activity. onVideoSizeChanged falls back to the
     * resources' width when this is 0.
     */
    public static float calculateCameraWidth(FragmentActivity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        int width = 0;

        if (context != null) {
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            width = displayMetrics.widthPixels;
        }

        return width;
    }


    /**
     * The title is the IP camera's name when the id belongs to an IP camera, otherwise the zone's
     * name. If the lookup finds nothing, the title is empty.
     */
    private void setupHeader() {
        String name = null;

        if (VideoEventManager.isCameraIP(mCameraId)) {
            IpCamera ipCamera = RGSystem.getInstance().getCamera(mCameraId);
            if (null != ipCamera) {
                name = ipCamera.getName();
            }
        } else {
            Zone zone = RGSystem.getInstance().getZone(mCameraId);
            if (null != zone) {
                name = zone.getZoneName();
            }
        }

        mTextViewTitle.setText(name);

        WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
        mImageButtonBack.setOnClickListener(v -> {
            FragmentActivity fragmentActivity = refActivity.get();
            if (null == fragmentActivity) {
                return;
            }
            fragmentActivity.onBackPressed();
        });
    }

    /**
     * Wires the transport, calendar and download controls. Previous and next step through mRecords
     * by position, starting from the record nearest the pointer. Rewind and fast forward call the
     * SDK on the current handle. Play pauses, resumes or starts fresh, and Save runs the download
     * on the executor.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
        WeakReference<CameraNvrPlaybackFragment> refFragment = new WeakReference<>(this);
        mImageButtonPrevious.setEnabled(mIsContinuous);
        mImageButtonNext.setEnabled(mIsContinuous);
        mImageButtonPrevious.setOnClickListener(v -> {
            NET_RECORDFILE_INFO p = getRecordAtPointer();
            if (p == null) {
                return;
            }
            // The index > 0 check stops the first record from stepping back, and reaching index 0
            // disables the button.
            int index = mRecords.indexOf(p);
            if (index > 0) {
                mImageButtonNext.setEnabled(true);
                index--;
                p = mRecords.get(index);
                playbackStop();
                mTimerSlider.moveTo((int) (p.starttime.dwHour * 60 + p.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
            }
            if (index == 0) {
                mImageButtonPrevious.setEnabled(false);
            }
        });

        mImageButtonNext.setOnClickListener(v -> {
            NET_RECORDFILE_INFO p = getRecordAtPointer();
            if (p == null) {
                return;
            }
            int index = mRecords.indexOf(p);
            index++;
            if (index < mRecords.size()) {
                mImageButtonPrevious.setEnabled(true);
                p = mRecords.get(index);
                playbackStop();
                mTimerSlider.moveTo((int) (p.starttime.dwHour * 60 + p.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
            } else {
                mImageButtonNext.setEnabled(false);

            }
        });

        // A tap on rewind passes false and a long press passes true to PlayBackControlDirection on
        // the current handle.
        mImageButtonRewind.setOnClickListener(v -> INetSDK.PlayBackControlDirection(mPlaybackHandle, false));

        mImageButtonRewind.setOnLongClickListener(v -> {
            INetSDK.PlayBackControlDirection(mPlaybackHandle, true);
            return true;
        });

        // Fast forward lasts while the button is held: down starts it and up stops it, each only
        // with a live handle and port. Returning true consumes the event, so no click follows.
        // Without a live stream, the touch gets normal handling.
        mImageButtonForward.setOnTouchListener((v, event) -> {
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && (mPlaybackHandle != 0) && (mPlayPort != 0)) {
                mRiscoDahuaP2PNvr.startFastForward(mPlaybackHandle, mPlayPort);
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_UP && mPlaybackHandle != 0 && mPlayPort != 0) {
                mRiscoDahuaP2PNvr.stopFastForward(mPlaybackHandle, mPlayPort, mSurfaceView);
                return true;
            }
            return false;
        });

        // Three states. While playing, the port is paused. While paused, the port resumes and the
        // tick restarts. Otherwise a new stream starts at the pointer, by time range in continuous
        // mode or by the nearest record, behind a loader whose 10-second timeout resets the icon
        // to play.
        mImageButtonPlay.setOnClickListener(v -> {
            FragmentActivity activity = refActivity.get();
            if (activity == null) return;
            if (mIsPlaying.get()) {
                playbackPause(true);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
                videoStopped();
            } else if (isPaused.get()) {
                mIsPlaying.set(true);
                playbackPause(false);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_pause);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            } else {
                // An open download window is closed first, which returns the slider to the
                // full-day scale.
                if (mDownloadWindow.getVisibility() == View.VISIBLE) {
                    displayDownload(false);
                    reset();
                }
                if (isSurfacePlayPause) {
                    playbackStop();
                    videoStopped();
                    isSurfacePlayPause = false;
                }
                getDisplayLoading(View.VISIBLE, () -> {
                    if (activity != null) {
                        setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
                    }
                });
                if (mIsContinuous) {
                    setTimeStart(mDate);
                    playbackStartByTime(mRiscoDahuaP2PNvr.getLoginHandle(), mIpCamera, mSurfaceView, mTimeStart, mTimeEnd);

                    mProgressMinutes = mTimerSlider.getMinuteAtPointer();
                } else {
                    NET_RECORDFILE_INFO p = getRecordAtPointer();
                    if (p == null) {
                        getDisplayLoading(View.GONE);
                        return;
                    }
                    // Non-continuous playback snaps the pointer to the record's start minute; a
                    // record starting at 13:45:30 gives 825.
                    mProgressMinutes = (float) p.starttime.dwHour * 60 + p.starttime.dwMinute;
                    mTimerSlider.moveTo(mProgressMinutes);
                    playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
                }
                setButtonPlayDrawable(activity, R.drawable.nvr_play_pause);
                // Removing first leaves a single pending tick.
                mHandlerMain.removeCallbacks(mRunnableProgress);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            }
        });
        // Stops the stream and disables the calendar button until updateButtonsOnChangeDay enables
        // it again.
        mButtonCalendar.setOnClickListener(v -> {
            FragmentActivity activity = refActivity.get();
            if (null == activity) {
                return;
            }
            playbackStop();
            setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
            mButtonCalendar.setEnabled(false);
            displayCalendar(activity, mRecordsCalendar);
        });
        // Pauses rather than stops, so the position is kept while the download span is chosen.
        mButtonDownload.setOnClickListener(v -> {
            FragmentActivity activity = refActivity.get();
            if (null == activity) {
                return;
            }
            if (mIsPlaying.get()) {
                playbackPause(true);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
            }
            displayDownload(true);
        });
        mButtonSave.setOnClickListener(v -> {
            FragmentActivity activity = refActivity.get();
            if (null == activity) {
                return;
            }
            CameraNvrPlaybackFragment fragment = refFragment.get();
            if (null == fragment) {
                return;
            }

            // Without storage permission, this press only makes the request and starts no
            // download.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                fragment.playbackTimerOverlay.setVisibility(View.VISIBLE);
                fragment.mDownloadCancelled = false;
                fragment.displayDownloadCancel(true);
                // The slider converts the window's pixel edges to seconds of the day. An empty
                // span is widened to 30 seconds.
                int leftOffset = fragment.mDownloadWindow.getStart();
                int rightOffset = fragment.mDownloadWindow.getEnd();
                int sStart = fragment.mTimerSlider.getSecondAt(leftOffset);
                int sEnd = fragment.mTimerSlider.getSecondAt(rightOffset);
                if (sStart == sEnd) {
                    sEnd = sEnd + 30;
                }
                // Both dates start at midnight of mDate and add the seconds; for example, sStart
                // 3600 and sEnd 3720 give 01:00:00 to 01:02:00.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(fragment.mDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date dateStart = new Date(calendar.getTimeInMillis());
                Date dateEnd = new Date(calendar.getTimeInMillis());

                dateStart.setTime(dateStart.getTime() + TimeUnit.MILLISECONDS.convert(sStart, TimeUnit.SECONDS));
                dateEnd.setTime(dateEnd.getTime() + TimeUnit.MILLISECONDS.convert(sEnd, TimeUnit.SECONDS));
                // Runs on the executor because each download blocks on its latch until the SDK
                // reports completion.
                mExecutorService.execute(() -> {
                    FragmentActivity activity1 = refActivity.get();
                    if (null == activity1) {
                        return;
                    }

                    CameraNvrPlaybackFragment fragment1 = refFragment.get();
                    if (null == fragment1) {
                        return;
                    }
                    // One .avi path serves the whole save, including every record file in
                    // non-continuous mode.
                    String path = VideoEventManager.getNewFileInGallery(getString(R.string.name_of_app), "avi").getAbsolutePath();
                    fragment1.mDownloadId = 0;
                    // Continuous mode downloads one time range. It prefers the from and to dates
                    // stored on the download window and clears them after use, and otherwise uses
                    // the slider span.
                    if (fragment1.mIsContinuous) {
                        if (mDownloadWindow.getFromDate() == null || mDownloadWindow.getToDate() == null) {
                            setTimesDownload(dateStart, dateEnd);
                        } else {
                            setTimesDownload(mDownloadWindow.getFromDate(), mDownloadWindow.getToDate());
                            mDownloadWindow.setFromDate(null);
                            mDownloadWindow.setToDate(null);
                        }
                        fragment1.mCountDownLatchDownload = new CountDownLatch(1);
                        fragment1.mDownloadId = fragment1.downloadRecordTime(fragment1.mRiscoDahuaP2PNvr.getLoginHandle(), fragment1.mIpCamera.getNvrChannelNo(),
                                fragment1.mTimeStartDownload, fragment1.mTimeEndDownload, path, fragment1.mProgressBarDownload, fragment1.mCountDownLatchDownload);
                        try {
                            fragment1.mCountDownLatchDownload.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Non-continuous mode downloads, one after another, each record from the
                        // first overlapping the span to the last, each with a new latch. The
                        // cancel flag is checked before each record.
                        ArrayList<NET_RECORDFILE_INFO> records = getRecordsBetween(dateStart, dateEnd, fragment1.mRecords);
                        for (int i = 0, size = records.size(); i < size; i++) {
                            if (fragment1.mDownloadCancelled) {
                                break;
                            }
                            fragment1.mCountDownLatchDownload = new CountDownLatch(1);
                            NET_RECORDFILE_INFO recordfileInfo = records.get(i);
                            fragment1.mDownloadId = fragment1.downloadRecordFile(fragment1.mRiscoDahuaP2PNvr.getLoginHandle(), recordfileInfo, path, fragment1.mProgressBarDownload, fragment1.mCountDownLatchDownload);
                            try {
                                fragment1.mCountDownLatchDownload.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Back on the UI thread, a zero mDownloadId, which is the last started
                    // download's handle, is shown as an error. Otherwise the completion text stays
                    // for 2 seconds before the download view closes.
                    activity1.runOnUiThread(() -> {
                        CameraNvrPlaybackFragment fr = refFragment.get();
                        if (fr != null && isAdded()) {

                            fr.playbackTimerOverlay.setVisibility(View.INVISIBLE);
                            fr.mProgressBarDownload.setVisibility(View.INVISIBLE);
                            fr.mImageViewProgressDownload.setVisibility(View.INVISIBLE);
                            if (fr.mDownloadId == 0) {
                                fr.getDisplayLoading(View.INVISIBLE);
                                fr.mTextViewDownload.setText(getString(R.string.error));
                                fr.displayDownloadCancel(false);
                                fr.displayDownload(false);
                                reset();
                            } else {

                                fr.mTextViewDownload.setText(getString(R.string.download_complete));
                                mHandlerMain.postDelayed(() -> {
                                    try {
                                        CameraNvrPlaybackFragment fragmentLocal = refFragment.get();
                                        if (fragmentLocal == null) return;

                                        fragmentLocal.mTimerSlider.reset();
                                        fragmentLocal.mButtonCancel.callOnClick();
                                        fragmentLocal.displayDownloadCancel(false);
                                        fragmentLocal.displayDownload(false);
                                        reset();

                                        activity1.runOnUiThread(() -> {
                                            // The cleanup just above made the portrait controls
                                            // visible, so in landscape they are hidden again.
                                            if (!isPortirate.get()) {
                                                mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
                                                mButtonDownloadCancel.setVisibility(View.GONE);
                                                mRelativeLayoutDownlaod.setVisibility(View.GONE);
                                                mRelativeLayoutHeader.setVisibility(View.GONE);
                                                mButtonDownloadCancel.setVisibility(View.GONE);
                                                mTimerSlider.setVisibility(View.GONE);
                                                mDownloadWindow.setVisibility(View.GONE);
                                                mLinearLayoutPlay.setVisibility(View.GONE);
                                                mRelativeLayoutDownlaod.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (Exception e) {
                                    }

                                }, 2000);
                            }

                        }
                    });

                });
            }
        });
        mButtonCancel.setOnClickListener(v -> {
            displayDownload(false);
            reset();
        });
        // Stops the SDK download, sets the cancel flag and counts the latch down, so the executor
        // thread stops waiting and the record loop exits at its next check.
        mButtonDownloadCancel.setOnClickListener(v -> {
            displayDownloadCancel(false);
            displayDownload(false);
            reset();
            if (mDownloadId != 0) {
                INetSDK.StopDownload(mDownloadId);
                mDownloadId = 0;
            }
            mDownloadCancelled = true;
            if (null != mCountDownLatchDownload) {
                mCountDownLatchDownload.countDown();
            }
            mTimerSlider.reset();
        });
    }

    private void reset() {
        mTimerSlider.reset();
    }

    /**
     * Enables buttons by comparing the position in seconds with the boundaries from setRecords:
     * previous after the first record's end, next before the last record's start, fast forward
     * before the last record's end. For example, records 08:00–08:10 and 09:00–09:30 at 08:05
     * (29100 s) give previous off, next on and fast forward on. With both boundaries at -1, next
     * and previous go off and fast forward is left as is.
     */
    final void updateControlsOnPlay(long currentTime) {
        if (firstRecordEndTime == -1 && lastRecordStartTime == -1) {
            setNextButton(false);
            setPreviousButton(false);
            return;
        }

        long timeInSeconds = currentTime;
        if (timeInSeconds > firstRecordEndTime) {
            setPreviousButton(true);
        } else {
            setPreviousButton(false);
            RLog.DEBUG("5205", "currentTimeInSeconds : " + currentTime);
            RLog.DEBUG("5205", "firstRecord  : start : " + mRecords.get(0).starttime + ": " + ((mRecords.get(0).starttime.dwHour * 60 * 60) + (mRecords.get(0).starttime.dwMinute * 60)
                    + mRecords.get(0).starttime.dwSecond));
            RLog.DEBUG("5205", "firstRecord  : end   : " + mRecords.get(0).endtime + ": " + ((mRecords.get(0).endtime.dwHour * 60 * 60) + (mRecords.get(0).endtime.dwMinute * 60)
                    + mRecords.get(0).endtime.dwSecond));
            RLog.DEBUG("5205", "secondRecord : start : " + mRecords.get(1).starttime + ": " + ((mRecords.get(1).starttime.dwHour * 60 * 60) + (mRecords.get(1).starttime.dwMinute * 60)
                    + mRecords.get(1).starttime.dwSecond));
            RLog.DEBUG("5205", "secondRecord : end   : " + mRecords.get(1).endtime + ": " + ((mRecords.get(1).endtime.dwHour * 60 * 60) + (mRecords.get(1).endtime.dwMinute * 60)
                    + mRecords.get(1).endtime.dwSecond));
        }
        if (timeInSeconds < lastRecordStartTime) {
            setNextButton(true);
        } else {
            setNextButton(false);
        }
        if (timeInSeconds < lastRecordEndTime) {
            setFastForwardButton(true);
        } else {
            setFastForwardButton(false);
        }
    }

    /**
     * Only while the download window shows: converts its edges to minutes of the day, clamps
     * negatives to 0 and enables Save only if the span touches a record. A span lying wholly at or
     * before minute 0 disables Save.
     */
    final void updateDownloadButtons() {
        if (mDownloadWindow.getVisibility() == View.VISIBLE) {
            int leftOffset = mDownloadWindow.getStart();
            int rightOffset = mDownloadWindow.getEnd();
            int leftSide = mTimerSlider.getMinuteAt(leftOffset);
            int rightSide = mTimerSlider.getMinuteAt(rightOffset);

            if (leftSide <= 0) leftSide = 0;
            if (rightSide <= 0) rightSide = 0;
            if (leftSide <= 0 && rightSide <= 0)
                mButtonSave.setEnabled(false);
            else
                mButtonSave.setEnabled(ifCanBeDownloaded(leftSide, rightSide));
        }
    }

    /**
     * Opening the download view zooms the slider in and shows a 2-minute window at the remembered
     * pointer. The scale is set again after layout and the move is posted, so they take effect
     * after layout. Closing it restores the full-day scale (1440 = 24 × 60) and restarts the tick.
     * mDate, mRecords and the date label stay as they are.
     */
    private void displayDownload(boolean toDownload) {
        if (toDownload) {
            mButtonSave.setEnabled(true);
            final float progress = mTimerSlider.getMinuteAtPointer();
            mTimerSlider.setScale(RiscoPlaybackTimerSlider.kScaleMin);
            mTimerSlider.invalidate();
            mTimerSlider.setIsDownloadVisible(true);
            mTimerSlider.post(() -> {
                mTimerSlider.setScale(RiscoPlaybackTimerSlider.kScaleMin);
                mTimerSlider.invalidate();
                mTimerSlider.post(() -> {
                    mTimerSlider.moveTo(progress);
                    float ppm = mTimerSlider.getPixelsPerMinute();
                    mDownloadWindow.setSpanMinutes(2);
                    mDownloadWindow.setPixelsPerMinute(ppm);
                    mButtonCalendar.setVisibility(View.GONE);
                    mButtonDownload.setVisibility(View.GONE);
                    mRlManually.setVisibility(View.VISIBLE);
                    mButtonSave.setVisibility(View.VISIBLE);
                    mButtonCancel.setVisibility(View.VISIBLE);
                    mDownloadWindow.setVisibility(View.VISIBLE);
                    updateDownloadButtons();
                });
            });
        } else {
            mButtonCalendar.setVisibility(View.VISIBLE);
            mButtonDownload.setVisibility(View.VISIBLE);
            mRlManually.setVisibility(View.VISIBLE);
            mButtonSave.setVisibility(View.GONE);
            mButtonCancel.setVisibility(View.GONE);
            playbackTimerOverlay.setVisibility(View.INVISIBLE);
            mDownloadWindow.setVisibility(View.INVISIBLE);
            mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
            mButtonDownloadCancel.setVisibility(View.GONE);
            WeakReference<CameraNvrPlaybackFragment> refFragment = new WeakReference<>(this);
            mTimerSlider.invalidate();
            mTimerSlider.setScale(RiscoPlaybackTimerSlider.kScaleMax);
            mTimerSlider.setIsDownloadVisible(false);
            // Clearing isScrolledByUser lets the restarted tick move the slider again.
            if (mHandlerMain != null && mRunnableProgress != null) {
                isScrolledByUser = false;
                mHandlerMain.removeCallbacks(mRunnableProgress);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            }
            // Redraws the recordings and moves the pointer to the earliest record start.
            setupTimerSlider();
        }
    }

    /**
     * Shows the progress panel with the bar reset to 0 and hides the transport and manual controls
     * while a save runs. false hides the panel and shows the controls again.
     */
    private void displayDownloadCancel(boolean toDownloadCancel) {
        if (toDownloadCancel) {
            mRelativeLayoutDownloadProgress.setVisibility(View.VISIBLE);
            mButtonDownloadCancel.setVisibility(View.VISIBLE);
            mProgressBarDownload.setProgress(0);
            mProgressBarDownload.setVisibility(View.VISIBLE);
            mImageViewProgressDownload.setVisibility(View.VISIBLE);
            mTextViewDownload.setText(getString(R.string.downloading));
            mTextViewDownload.setVisibility(View.VISIBLE);
            mLinearLayoutPlay.setVisibility(View.INVISIBLE);
            mRelativeLayoutDownlaod.setVisibility(View.INVISIBLE);
            mTvManually.setVisibility(View.INVISIBLE);
        } else {
            mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
            mButtonDownloadCancel.setVisibility(View.GONE);
            mLinearLayoutPlay.setVisibility(View.VISIBLE);
            mRelativeLayoutDownlaod.setVisibility(View.VISIBLE);
            mTvManually.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the date picker on the current day and camera, with a
     * CameraNvrPlaybackDatePickerCallback as its interface.
     */
    private void displayCalendar(FragmentActivity activity, ArrayList<NET_RECORDFILE_INFO> records) {
        WeakReference<FragmentActivity> refActivity = new WeakReference<>(activity);
        DialogDatePicker mDialogDatePicker = new DialogDatePicker();
        mDialogDatePicker.setDate(mDate);
        mDialogDatePicker.setCameraId(mCameraId);
        mDialogDatePicker.setInterface(new CameraNvrPlaybackDatePickerCallback(this, refActivity));
        mDialogDatePicker.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * The calendar is enabled again whatever the day. false disables the other controls, but true
     * only enables play and leaves the rest to later calls.
     */
    final void updateButtonsOnChangeDay(boolean isEnable) {
        mButtonCalendar.setEnabled(true);
        mImageButtonPlay.setEnabled(isEnable);
        if (!isEnable) {
            mImageButtonForward.setEnabled(false);
            mImageButtonNext.setEnabled(false);
            mButtonDownload.setEnabled(false);
            mTvManually.setEnabled(false);
        }
    }

    /**
     * A null activity is ignored, so callers can pass a WeakReference's get() directly.
     */
    final void setButtonPlayDrawable(FragmentActivity activity, @DrawableRes int resid) {
        if (activity == null || activity.getResources() == null) return;
        mImageButtonPlay.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), resid, activity.getTheme()));
    }

    /**
     * Builds one slider item per record from its start minute of the day and its length in whole
     * minutes, taken from the full start and end dates. For example, 10:00:00 to 10:02:59 gives 2,
     * and 10:00:00 to 10:00:40 gives 1 instead of 0. Null records are skipped. After layout the
     * pointer moves to the earliest start, or to 0 for an empty list.
     */
    final void setupTimerSlider() {
        if (mRecords == null) {
            return;
        }
        int sz = mRecords.size();
        ArrayList<TimerSliderItem> recordings = new ArrayList<>(sz);
        int playTo = Integer.MAX_VALUE;
        for (int i = 0; i < sz; i++) {
            NET_RECORDFILE_INFO r = mRecords.get(i);
            if (r == null) {
                continue;
            }
            int timeStart = (int) (r.starttime.dwHour * 60 + r.starttime.dwMinute);
            if (timeStart < playTo) {
                playTo = timeStart;
            }
            Calendar calendarEndTime = Calendar.getInstance();
            calendarEndTime.set(Calendar.YEAR, (int) r.endtime.dwYear);
            calendarEndTime.set(Calendar.MONTH, (int) r.endtime.dwMonth - 1);
            calendarEndTime.set(Calendar.DAY_OF_MONTH, (int) r.endtime.dwDay);
            calendarEndTime.set(Calendar.HOUR_OF_DAY, (int) r.endtime.dwHour);
            calendarEndTime.set(Calendar.MINUTE, (int) r.endtime.dwMinute);
            calendarEndTime.set(Calendar.SECOND, (int) r.endtime.dwSecond);

            Calendar calendarStartTime = Calendar.getInstance();
            calendarStartTime.set(Calendar.YEAR, (int) r.starttime.dwYear);
            calendarStartTime.set(Calendar.MONTH, (int) r.starttime.dwMonth - 1);
            calendarStartTime.set(Calendar.DAY_OF_MONTH, (int) r.starttime.dwDay);
            calendarStartTime.set(Calendar.HOUR_OF_DAY, (int) r.starttime.dwHour);
            calendarStartTime.set(Calendar.MINUTE, (int) r.starttime.dwMinute);
            calendarStartTime.set(Calendar.SECOND, (int) r.starttime.dwSecond);

            long timeInMillis = calendarEndTime.getTimeInMillis() - calendarStartTime.getTimeInMillis();

            long minutes = TimeUnit.MINUTES.convert(timeInMillis, TimeUnit.MILLISECONDS);
            if (minutes == 0 && timeInMillis > 0) {
                minutes = 1;
            }

            TimerSliderItem item = new TimerSliderItem(timeStart, timeStart, (int) minutes);
            recordings.add(item);
        }

        mTimerSlider.setRecordings(recordings);

        final int playToFinal = playTo;
        mTimerSlider.post(() -> {
            if (mRecords.size() <= 0) {
                mTimerSlider.moveTo(0.0f);
            } else {
                mTimerSlider.moveTo(playToFinal);
            }
        });
    }

    /**
     * Keeps the download window's pixels per minute in step with the slider, once after layout and
     * on every zoom. Each slider scroll refreshes Save and reschedules the debounced restart for
     * 500 ms later. Each window drag refreshes Save.
     */
    private void setupDownloadWindow(FragmentActivity activity) {
        mTimerSlider.post(new Runnable() {
            @Override
            public void run() {
                mDownloadWindow.setPixelsPerMinute(mTimerSlider.getPixelsPerMinute());
                mDownloadWindow.invalidate();
            }
        });
        WeakReference<CameraNvrPlaybackFragment> weakThis = new WeakReference<>(this);
        mTimerSlider.setCallback(new RiscoPlaybackTimerSlider.Callback() {
            @Override
            public void onScaled(RiscoPlaybackTimerSlider source) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) return;
                float ppm = mTimerSlider.getPixelsPerMinute();
                mDownloadWindow.setPixelsPerMinute(ppm);
            }

            @Override
            public void onScrolled(RiscoPlaybackTimerSlider source) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) return;
                updateDownloadButtons();
                mHandlerMain.removeCallbacks(mRunnablePlaybackScrolled);
                mHandlerMain.postDelayed(mRunnablePlaybackScrolled, 500);
            }
        });
        mDownloadWindow.setCallback(new RiscoDownloadWindow.Callback() {
            @Override
            public void onSpanChanged(int left, int right) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) return;
                updateDownloadButtons();
            }
        });
    }

    /**
     * Full-day range for dateArg's day, 00:00:00 to 23:59:59, with the month made 1-based.
     */
    final void setTimes(Date dateArg) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateArg);
        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = calendar.get(Calendar.YEAR);
        mTimeStart.dwMonth = calendar.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;
        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    private void setTimesCalendar(Date dateArg) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateArg);
        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = calendar.get(Calendar.YEAR);
        mTimeStart.dwMonth = calendar.get(Calendar.MONTH);
        mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;
        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth + 1;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Start at the given time on mDate and end at 23:59:59 the same day. The lenient Calendar
     * rolls values over, so minute 75 becomes the next hour plus 15.
     */
    final void setManualTimeStart(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = calendar.get(Calendar.YEAR);
        mTimeStart.dwMonth = calendar.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        mTimeStart.dwMinute = calendar.get(Calendar.MINUTE);
        mTimeStart.dwSecond = calendar.get(Calendar.SECOND);
        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Splits the pointer position into hours, minutes and seconds. mTimeStart becomes that moment
     * on dateArg and mTimeEnd becomes 23:59:59. For example, pointer 62.5 min gives 3750 s, which
     * is 01:02:30. At exactly 3600 s the else branch gives minute 60, which Calendar rolls to
     * 01:00:00.
     */
    private void setTimeStart(Date dateArg) {
        int second = (int) (mTimerSlider.getMinuteAtPointer() * 60);
        int h = 0, m = 0, s = 0;
        if (second > 3600) {
            h = second / 3600;
            second = second % 3600;
            if (second != 0) {
                if (second > 60) {
                    m = second / 60;
                    second = second % 60;
                    if (second != 0) {
                        s = second;
                    }
                } else {
                    s = second;
                }
            }
        } else {
            m = second / 60;
            second = second % 60;
            if (second != 0) {
                s = second;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateArg);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, s);
        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = calendar.get(Calendar.YEAR);
        mTimeStart.dwMonth = calendar.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        mTimeStart.dwMinute = calendar.get(Calendar.MINUTE);
        mTimeStart.dwSecond = calendar.get(Calendar.SECOND);
        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Record whose start is nearest to the pointer's whole minute on mDate, before or after it;
     * Collections.min keeps the earlier list element on a tie. Returns null for an empty list.
     */
    private NET_RECORDFILE_INFO getRecordAtPointer() {
        if (mRecords == null || mRecords.size() == 0) return null;

        int timeAtPlayBack = (int) mTimerSlider.getMinuteAtPointer();
        int hours = timeAtPlayBack / 60;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, timeAtPlayBack - (hours * 60));
        final long dateInMillis = calendar.getTime().getTime();
        return Collections.min(mRecords, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO lhs, NET_RECORDFILE_INFO rhs) {
                return Long.compare(Math.abs(toDate(lhs.starttime).getTime() - dateInMillis),
                        Math.abs(toDate(rhs.starttime).getTime() - dateInMillis));
            }
        });
    }

    /**
     * Same nearest-start rule, applied to any date and list.
     */
    private NET_RECORDFILE_INFO getRecordAt(Date date, ArrayList<NET_RECORDFILE_INFO> recordfileInfos) {
        if (recordfileInfos == null || recordfileInfos.size() == 0) return null;

        final long dateInMillis = date.getTime();
        return Collections.min(recordfileInfos, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO lhs, NET_RECORDFILE_INFO rhs) {
                return Long.compare(Math.abs(toDate(lhs.starttime).getTime() - dateInMillis),
                        Math.abs(toDate(rhs.starttime).getTime() - dateInMillis));
            }
        });
    }

    /**
     * Returns the records from the first record ending at or after date1 through the last record
     * starting at or before date2, as a contiguous slice by list position. This relies on mRecords
     * being ordered by start time. An empty input returns null, not an empty list.
     */
    private ArrayList<NET_RECORDFILE_INFO> getRecordsBetween(Date date1, Date date2, ArrayList<NET_RECORDFILE_INFO> recordfileInfos) {
        if (recordfileInfos == null || recordfileInfos.size() == 0) return null;

        ArrayList<NET_RECORDFILE_INFO> recordfileInfoArrayList = new ArrayList<>();
        final long dateInMillis1 = date1.getTime();
        final long dateInMillis2 = date2.getTime();
        NET_RECORDFILE_INFO p = Collections.min(recordfileInfos, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO lhs, NET_RECORDFILE_INFO rhs) {
                long dist1 = toDate(lhs.endtime).getTime() - dateInMillis1;
                long dist2 = toDate(rhs.endtime).getTime() - dateInMillis1;
                // Records ending before date1 are pushed to Long.MAX_VALUE so they are never
                // picked. If every record ends before date1, all compare equal and
                // Collections.min returns the first element.
                dist1 = dist1 < 0 ? Long.MAX_VALUE : dist1;
                dist2 = dist2 < 0 ? Long.MAX_VALUE : dist2;

                return Long.compare(dist1, dist2);
            }
        });
        // p2 is the record that starts at or before date2 and nearest to it. Records starting
        // later map to Long.MAX_VALUE.
        NET_RECORDFILE_INFO p2 = Collections.min(recordfileInfos, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO lhs, NET_RECORDFILE_INFO rhs) {
                long dist1 = toDate(lhs.starttime).getTime() - dateInMillis2;
                long dist2 = toDate(rhs.starttime).getTime() - dateInMillis2;
                dist1 = dist1 > 0 ? Long.MAX_VALUE : dist1;
                dist2 = dist2 > 0 ? Long.MAX_VALUE : dist2;

                dist1 = Math.abs(dist1);
                dist2 = Math.abs(dist2);
                return Long.compare(dist1, dist2);
            }
        });
        int index1 = recordfileInfos.indexOf(p);
        int index2 = recordfileInfos.indexOf(p2);

        // If p comes after p2 in the list, the loop adds nothing and an empty list is returned.
        while (index1 <= index2) {
            recordfileInfoArrayList.add(recordfileInfos.get(index1));
            index1++;
        }
        return recordfileInfoArrayList;
    }

    /**
     * Converts a NET_TIME with a 1-based month to a Date in the default time zone. Milliseconds
     * are left at those of the moment of the call.
     */
    private Date toDate(NET_TIME time) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, (int) time.dwYear);
        calendar.set(Calendar.MONTH, (int) time.dwMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, (int) time.dwDay);
        calendar.set(Calendar.HOUR_OF_DAY, (int) time.dwHour);
        calendar.set(Calendar.MINUTE, (int) time.dwMinute);
        calendar.set(Calendar.SECOND, (int) time.dwSecond);
        return calendar.getTime();
    }

    private void setTimesDownload(Date date1, Date date2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        mTimeStartDownload = new NET_TIME();
        mTimeStartDownload.dwYear = calendar.get(Calendar.YEAR);
        mTimeStartDownload.dwMonth = calendar.get(Calendar.MONTH) + 1;
        mTimeStartDownload.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStartDownload.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        mTimeStartDownload.dwMinute = calendar.get(Calendar.MINUTE);
        mTimeStartDownload.dwSecond = calendar.get(Calendar.SECOND);
        calendar = Calendar.getInstance();
        calendar.setTime(date2);
        mTimeEndDownload = new NET_TIME();
        mTimeEndDownload.dwYear = mTimeStartDownload.dwYear;
        mTimeEndDownload.dwMonth = mTimeStartDownload.dwMonth;
        mTimeEndDownload.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeEndDownload.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        mTimeEndDownload.dwMinute = calendar.get(Calendar.MINUTE);
        mTimeEndDownload.dwSecond = calendar.get(Calendar.SECOND);
    }

    /**
     * Backslash is not a pattern letter, so it is copied as text and then replaced by "/". Day 5
     * of month 3 becomes "05/3/" followed by the year. "Today" is added when less than 24 hours
     * separate now and dateArg, and also for any later dateArg.
     */
    final void setDateText(Date dateArg) {
        SimpleDateFormat format = new SimpleDateFormat("dd\\M\\yyyy");
        String text = format.format(dateArg);

        long timeInMillis = new Date().getTime() - dateArg.getTime();
        long differDays = TimeUnit.DAYS.convert(timeInMillis, TimeUnit.MILLISECONDS);
        if (differDays < 1) { // today
            text += "\n" + getString(R.string.today);
        }

        text = text.replace("\\", "/");
        mTextViewDate.setText(text);
    }

    /**
     * Runs through RiscoDahuaP2PNvr.executeCommand and starts SDK time-range playback, with a data
     * callback that feeds the play port. It then opens a free port with a 100 MiB buffer and
     * starts video and sound on the surface. The first displayed frame hides the loader. Playing
     * state, the pause icon and the tick are set on the main thread. A failed step posts
     * playbackStop, and a zero handle shows the not-responding error.
     */
    private void playbackStartByTime(long lLoginID, final IpCamera ipCamera, final SurfaceView surfaceView, final NET_TIME time1, final NET_TIME time2) {
        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        RiscoDahuaP2PNvr.getInstance().executeCommand(() -> {
            INetSDK.SetDeviceMode(lLoginID, 6, 0);
            INetSDK.SetDeviceMode(lLoginID, 8, 0);
            CB_fDownLoadPosCallBack cbDownLoadPos = (lPlayHandle, dwTotalSize, dwDownLoadSize) -> {
            };
            CB_fDataCallBack cbData = (lPlayHandle, dwDataType, pBuffer, dwBufSize) -> {
                CameraNvrPlaybackFragment fragment = refThis.get();
                if (fragment == null) return 0;
                // The callback reads fragment.mPlayPort on every call, so it follows whichever
                // port is current.
                IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);
                return 1;
            };
            long p = INetSDK.PlayBackByTimeEx(lLoginID, ipCamera.getNvrChannelNo(), time1, time2, cbDownLoadPos, cbData);
            // Inside the lambda this is the fragment, so this block and playbackStop hold the same
            // monitor while changing mPlaybackHandle and mPlayPort.
            synchronized (this) {
            mPlaybackHandle = p;
            if (p != 0) {
                // A port left from an earlier stream is closed before a new free port is taken.
                if (mPlayPort > 0) {
                    RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
                    IPlaySDK.PLAYCloseStream(mPlayPort);
                }

                mPlayPort = IPlaySDK.PLAYGetFreePort();
                int open = IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 1024 * 100);
                if (open != 0) {
                    IPlaySDK.PLAYSetStreamOpenMode(mPlayPort, 1);
                    int play = IPlaySDK.PLAYPlay(mPlayPort, surfaceView);
                    if (play != 0) {
                        int playSound = IPlaySDK.PLAYPlaySound(mPlayPort);
                        if (playSound == 0) {
                            mHandlerMain.post(() -> playbackStop());
                        } else {
                            // The display callback removes itself on the first frame, so the
                            // loader is hidden once per start.
                            IPlaySDKCallBack.fDisplayCBFun callBack = (nPort, pBuf, nSize, width, height, stamp, type, pUser) -> {
                                IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, 0);
                                CameraNvrPlaybackFragment fragment = refThis.get();
                                if (null == fragment || !fragment.isAdded()) {
                                    return;
                                }
                                mHandlerMain.post(() -> {
                                    getDisplayLoading(View.GONE);
                                });
                            };
                            IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, callBack, 0);

                            WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
                            mHandlerMain.post(() -> {
                                mIsPlaying.set(true);
                                setButtonPlayDrawable(refActivity.get(), R.drawable.nvr_play_pause);
                                videoStarted();
                                mHandlerMain.removeCallbacks(mRunnableProgress);
                                mHandlerMain.postDelayed(mRunnableProgress, 1000);
                            });
                        }
                    } else {
                        mHandlerMain.post(() -> playbackStop());
                    }
                } else {
                    mHandlerMain.post(() -> playbackStop());
                }
            } else {
                displayPlaybackError();
            }
            }
        });

    }

    /**
     * Same sequence as playbackStartByTime, but for one record, run directly on the calling thread
     * without the monitor. It records the file as currentPlaybackInfo. On success it calls
     * videoStarted and restarts the tick directly instead of through a post.
     */
    private void playbackStartByFile(long loginID, NET_RECORDFILE_INFO record, final SurfaceView videoSurface1) {
        currentPlaybackInfo = record;
        INetSDK.SetDeviceMode(loginID, 6, 0);
        INetSDK.SetDeviceMode(loginID, 8, 0);
        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        long p = INetSDK.PlayBackByRecordFileEx(loginID, record, (lPlayHandle, dwTotalSize, dwDownLoadSize) -> {
        }, (lPlayHandle, dwDataType, pBuffer, dwBufSize) -> {
            CameraNvrPlaybackFragment fragment = refThis.get();
            if (fragment == null) return 0;
            IPlaySDK.PLAYInputData(mPlayPort, pBuffer, pBuffer.length);
            return 1;
        });

        mPlaybackHandle = p;
        if (p != 0) {
            if (mPlayPort > 0) {
                RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
                IPlaySDK.PLAYCloseStream(mPlayPort);
            }

            mPlayPort = IPlaySDK.PLAYGetFreePort();
            int open = IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 1024 * 100);
            if (open != 0) {
                IPlaySDK.PLAYSetStreamOpenMode(mPlayPort, 1);
                int play = IPlaySDK.PLAYPlay(mPlayPort, videoSurface1);
                if (play != 0) {
                    int playSound = IPlaySDK.PLAYPlaySound(mPlayPort);
                    if (playSound == 0) {
                        playbackStop();
                    } else {
                        IPlaySDKCallBack.fDisplayCBFun callBack = (nPort, pBuf, nSize, width, height, stamp, type, pUser) -> {
                            IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, 0);
                            CameraNvrPlaybackFragment fragment = refThis.get();
                            if (null == fragment || !fragment.isAdded()) {
                                return;
                            }
                            mHandlerMain.post(() -> getDisplayLoading(View.GONE));
                        };
                        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, callBack, 0);

                        videoStarted();
                        mHandlerMain.removeCallbacks(mRunnableProgress);
                        mHandlerMain.postDelayed(mRunnableProgress, 1000);
                    }
                } else {
                    playbackStop();
                }
            } else {
                playbackStop();
            }
        } else {
            displayPlaybackError();
        }
    }

    /**
     * Opens time-range playback on a free port with a 500 KiB buffer and no sound, then stops it
     * once the first frame is displayed. Failures to open or play post playbackStop, and a zero
     * handle shows the not-responding error.
     */
    private void snapshotByTime(long lLoginID, IpCamera ipCamera, final SurfaceView videoSurface1, NET_TIME time1, NET_TIME time2) {
        INetSDK.SetDeviceMode(lLoginID, 6, 0);
        INetSDK.SetDeviceMode(lLoginID, 8, 0);
        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        CB_fDownLoadPosCallBack cbDownLoadPos = (lPlayHandle, dwTotalSize, dwDownLoadSize) -> {
        };
        CB_fDataCallBack cbData = (lPlayHandle, dwDataType, pBuffer, dwBufSize) -> {
            CameraNvrPlaybackFragment fragment = refThis.get();
            if (null == fragment) {
                return 0;
            }
            IPlaySDK.PLAYInputData(mPlayPort, pBuffer, pBuffer.length);
            return 1;
        };

        long p = INetSDK.PlayBackByTimeEx(lLoginID, ipCamera.getNvrChannelNo(), time1, time2, cbDownLoadPos, cbData);

        mPlaybackHandle = p;
        if (p != 0) {
            if (mPlayPort > 0) {
                RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
                IPlaySDK.PLAYCloseStream(mPlayPort);
            }
            mPlayPort = IPlaySDK.PLAYGetFreePort();
            int open = IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 500 * 1024);
            if (open != 0) {
                int play = IPlaySDK.PLAYPlay(mPlayPort, videoSurface1);
                if (play != 0) {
                    // port is copied so the callback clears the display callback on the port it
                    // was set on, even if mPlayPort changes meanwhile.
                    int port = mPlayPort;
                    IPlaySDKCallBack.fDisplayCBFun callBack = new IPlaySDKCallBack.fDisplayCBFun() {
                        @Override
                        public void invoke(int nPort, byte[] pBuf, int nSize, int width, int height, int stamp, int type, long pUser) {
                            IPlaySDK.PLAYSetDisplayCallBack(port, null, 0);
                            CameraNvrPlaybackFragment fragment = refThis.get();
                            if (fragment == null) return;
                            mHandlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    CameraNvrPlaybackFragment fragment = refThis.get();
                                    if (fragment == null) return;
                                    playbackStop();
                                }
                            });
                        }
                    };

                    IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, callBack, 0);
                } else {
                    mHandlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraNvrPlaybackFragment fragment = refThis.get();
                            if (fragment == null) return;
                            playbackStop();
                        }
                    });
                }
            } else {
                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraNvrPlaybackFragment fragment = refThis.get();
                        if (fragment == null) return;
                        playbackStop();
                    }
                });
            }
        } else {
            displayPlaybackError();
        }
    }

    /**
     * Posted to the main handler: hides the loader, resets the play icon and shows the error panel
     * with the not-responding text.
     */
    private void displayPlaybackError() {
        if (mHandlerMain != null) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    getDisplayLoading(View.GONE);
                    WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());
                    FragmentActivity fragmentActivity = activityWeakReference.get();
                    if (null == fragmentActivity) {
                        return;
                    }
                    setButtonPlayDrawable(fragmentActivity, R.drawable.nvr_play_icon);
                    if (relativeLayout != null) {
                        relativeLayout.setVisibility(View.VISIBLE);
                        TextView textView = relativeLayout.findViewById(R.id.textView_error);
                        textView.setText(R.string.camera_not_responding);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main handler after whatever is already queued there. VISIBLE shows the
     * no-recordings message and disables manual entry, and any other value hides the panel.
     */
    final void toggleLoadingError(int visibility) {
        if (mHandlerMain != null) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    if (visibility == View.VISIBLE) {
                        relativeLayout.setVisibility(View.VISIBLE);
                        setManualButton(false);
                        TextView textView = relativeLayout.findViewById(R.id.textView_error);
                        textView.setText(R.string.no_recordings_for_the_day_new);
                    } else {
                        relativeLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Record-based version of snapshotByTime. Its data callback reads the fragment's current
     * mPlayPort.
     */
    private void snapshotByFile(long loginID, NET_RECORDFILE_INFO record, final SurfaceView videoSurface1) {
        INetSDK.SetDeviceMode(loginID, 6, 0);
        INetSDK.SetDeviceMode(loginID, 8, 0);

        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        long p = INetSDK.PlayBackByRecordFileEx(loginID, record, new CB_fDownLoadPosCallBack() {

            @Override
            public void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {
            }
        }, new CB_fDataCallBack() {

            @Override
            public int invoke(long lPlayHandle, int dwDataType, byte[] pBuffer, int dwBufSize) {
                CameraNvrPlaybackFragment fragment = refThis.get();
                if (fragment == null) return 0;
                IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);
                return 1;
            }
        });

        mPlaybackHandle = p;
        if (p != 0) {
            if (mPlayPort > 0) {
                RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
                IPlaySDK.PLAYCloseStream(mPlayPort);
            }
            mPlayPort = IPlaySDK.PLAYGetFreePort();
            int open = IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 500 * 1024);
            if (open != 0) {
                int play = IPlaySDK.PLAYPlay(mPlayPort, videoSurface1);
                if (play != 0) {
                    int port = mPlayPort;
                    IPlaySDKCallBack.fDisplayCBFun callBack = new IPlaySDKCallBack.fDisplayCBFun() {
                        @Override
                        public void invoke(int nPort, byte[] pBuf, int nSize, int width, int height, int stamp, int type, long pUser) {
                            IPlaySDK.PLAYSetDisplayCallBack(port, null, 0);
                            CameraNvrPlaybackFragment fragment = refThis.get();
                            if (fragment == null) return;
                            mHandlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    CameraNvrPlaybackFragment fragment = refThis.get();
                                    if (fragment == null) return;
                                    playbackStop();
                                }
                            });
                        }
                    };

                    IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, callBack, 0);
                } else {
                    mHandlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraNvrPlaybackFragment fragment = refThis.get();
                            if (fragment == null) return;
                            playbackStop();
                        }
                    });
                }
            } else {
                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraNvrPlaybackFragment fragment = refThis.get();
                        if (fragment == null) return;
                        playbackStop();
                    }
                });
            }
        } else {
            displayPlaybackError();
        }
    }

    /**
     * Shows a loading dialog, then after slider layout runs the snapshot request on the executor:
     * by time at the pointer in continuous mode, or by the nearest record otherwise. playbackStop
     * dismisses the dialog when it closes a port.
     */
    private void snapshot(final FragmentActivity activity) {
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));
        WeakReference<CameraNvrPlaybackFragment> refThis = new WeakReference<>(this);
        mTimerSlider.post(new Runnable() {
            @Override
            public void run() {
                CameraNvrPlaybackFragment fragment = refThis.get();
                if (fragment == null) return;

                fragment.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        CameraNvrPlaybackFragment fragment = refThis.get();
                        if (fragment == null) return;

                        if (mIsContinuous) {
                            setTimeStart(mDate);
                            snapshotByTime(mRiscoDahuaP2PNvr.getLoginHandle(), mIpCamera, mSurfaceView, mTimeStart, mTimeEnd);
                        } else {
                            NET_RECORDFILE_INFO p = getRecordAtPointer();
                            if (p != null) {
                                snapshotByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops with no follow-up action.
     */
    final void playbackStop() {
        playbackStop(null);
    }

    /**
     * Pauses or resumes only the IPlaySDK port; the SDK playback handle keeps running. Pausing
     * also stops shared sound, clears mIsPlaying, removes the tick and dismisses the loading
     * dialog. Without an open port nothing changes, isPaused included.
     */
    final void playbackPause(boolean pause) {
        if (mPlayPort != 0) {
            IPlaySDK.PLAYPause(mPlayPort, pause ? (short) 1 : (short) 0);
            if (pause) {
                mIsPlaying.set(false);
                IPlaySDK.PLAYStopSoundShare(mPlayPort);
                mHandlerMain.removeCallbacks(mRunnableProgress);
                DialogManager.getInstance().dismissDialogLoading();
            } else {
                IPlaySDK.PLAYPlaySoundShare(mPlayPort);
            }
            isPaused.set(pause);
        }
    }

    /**
     * Under the fragment's monitor, closes the port, stops SDK playback and clears the handle,
     * port and playing state. It then posts the play icon and the completion to the main thread.
     * The completion is posted whether or not a port was open, which playbackScrolled relies on to
     * restart after the stop.
     */
    private void playbackStop(final Runnable comletion) {
        isPaused.set(false);
        final WeakReference<FragmentActivity> refActivity = new WeakReference<>(getActivity());
        synchronized (this) {
        if (mPlayPort != 0) {

            IPlaySDK.PLAYStop(mPlayPort);
            IPlaySDK.PLAYStopSoundShare(mPlayPort);
            IPlaySDK.PLAYCloseStream(mPlayPort);
            INetSDK.StopPlayBack(mPlaybackHandle);
            videoStopped();
            mPlayPort = 0;
            mPlaybackHandle = 0;
            mIsPlaying.set(false);
            mHandlerMain.removeCallbacks(mRunnableProgress);
            DialogManager.getInstance().dismissDialogLoading();
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    setButtonPlayDrawable(refActivity.get(), R.drawable.nvr_play_icon);
                    if (comletion != null) {
                        comletion.run();
                    }
                }
            });
        } else {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    setButtonPlayDrawable(refActivity.get(), R.drawable.nvr_play_icon);
                    if (comletion != null) {
                        comletion.run();
                    }
                }
            });
        }
        }
    }

    /**
     * Pauses both the decoder port and the SDK stream, and marks the next play press to restart
     * from scratch.
     */
    private void playbackPause() {
        if (mPlaybackHandle == 0) return;
        IPlaySDK.PLAYPause(mPlayPort, (short) 1);
        INetSDK.PausePlayBack(mPlaybackHandle, true);
        mIsPlaying.set(false);
        isSurfacePlayPause = true;
    }

    /**
     * Resumes both the decoder port and the SDK stream.
     */
    private void playbackResume() {
        if (mPlaybackHandle == 0) return;
        IPlaySDK.PLAYPause(mPlayPort, (short) 0);
        INetSDK.PausePlayBack(mPlaybackHandle, false);
        mIsPlaying.set(true);
    }

    /**
     * Reads the nearest record and the playing flag before stopping, then restarts only if
     * playback was running: by time from the pointer in continuous mode, or from the start of the
     * nearest record otherwise. The loader's timeout does nothing beyond hiding it, scrolling
     * stays locked until it clears, and the tick resumes after 3 seconds.
     */
    private void playbackScrolled() {
        NET_RECORDFILE_INFO p = getRecordAtPointer();
        boolean isPlaying = mIsPlaying.get();
        playbackStop(() -> {
            if (isPlaying) {
                getDisplayLoading(View.VISIBLE, () -> {
                });
                mTimerSlider.setEnableScrolling(false);
                if (mIsContinuous) {
                    setTimeStart(mDate);
                    playbackStartByTime(mRiscoDahuaP2PNvr.getLoginHandle(), mIpCamera, mSurfaceView, mTimeStart, mTimeEnd);
                    mProgressMinutes = mTimerSlider.getMinuteAtPointer();
                } else {
                    if (p == null) return;
                    mProgressMinutes = (float) p.starttime.dwHour * 60 + p.starttime.dwMinute;
                    mTimerSlider.moveTo(mProgressMinutes);
                    playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), p, mSurfaceView);
                }
                mHandlerMain.postDelayed(mRunnableProgress, 3000L);
            }
        });
    }

    /**
     * Starts a record download to saveFile. The progress callback posts the percentage to the bar,
     * for example 512 of 2048 gives 25. It counts the latch down when the sizes match or the size
     * reported is -1; for -1 it first runs convertToMp4 on the callback's thread. A zero handle
     * counts the latch down at once so the waiting thread does not block.
     */
    private long downloadRecordFile(final long lLoginID, final NET_RECORDFILE_INFO record, final String saveFile,
                                    final ProgressBar progressBar1, final CountDownLatch countDownLatch) {

        WeakReference<ProgressBar> refProgressBar = new WeakReference<>(progressBar1);
        long r = INetSDK.DownloadByRecordFileEx(lLoginID, record, saveFile, new CB_fDownLoadPosCallBack() {

            @Override
            public void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {
                ProgressBar progressBar = refProgressBar.get();
                if (null == progressBar) {
                    return;
                }
                int percentage = (int) (((float) dwDownLoadSize / (float) dwTotalSize) * 100);


                if (dwDownLoadSize == -1) {
                    convertToMp4(saveFile);
                    percentage = 100;

                }
                int finalPercentage1 = percentage;
                progressBar1.post(() -> {
                    ProgressBar progressBar2 = refProgressBar.get();
                    if (null == progressBar2) {
                        return;
                    }
                    progressBar2.setProgress(finalPercentage1);
                });
                if (dwDownLoadSize == dwTotalSize || dwDownLoadSize == -1) {
                    countDownLatch.countDown();
                }
            }
        }, null, null);
        if (r == 0) {
            countDownLatch.countDown();
        }
        return r;
    }

    /**
     * Time-range version of downloadRecordFile, with the channel number passed as parameter.
     * Progress, conversion and latch release follow the same rules.
     */
    private long downloadRecordTime(long lLoginID, int parameter, NET_TIME startTime, NET_TIME endTime, final String saveFile1,
                                    final ProgressBar progressBar1, final CountDownLatch countDownLatch) {
        INetSDK.SetDeviceMode(lLoginID, 6, 0);
        WeakReference<ProgressBar> refProgressBar = new WeakReference<>(progressBar1);

        long r = INetSDK.DownloadByTimeEx(lLoginID, parameter, 0, startTime, endTime, saveFile1,
                (lPlayHandle, totalSize, downLoadSize, index, recordfileinfo) -> {
                    ProgressBar progressBar = refProgressBar.get();
                    if (null == progressBar) {
                        return;
                    }
                    int percentage = (int) (((float) downLoadSize / (float) totalSize) * 100);
                    if (downLoadSize == -1) {
                        percentage = 100;
                        convertToMp4(saveFile1);
                    }
                    int finalPercentage = percentage;
                    progressBar1.post(() -> {
                        ProgressBar progressBar2 = refProgressBar.get();
                        if (null == progressBar2) {
                            return;
                        }
                        progressBar2.setProgress(finalPercentage);
                    });
                    if (downLoadSize == totalSize || downLoadSize == -1) {
                        countDownLatch.countDown();
                    }
                }, null, null);
        if (r == 0) {
            countDownLatch.countDown();
        }
        return r;
    }

    /**
     * Feeds the downloaded file into a free play port in 100 KiB chunks, 100 ms apart, while the
     * port records to a new .mp4 gallery file. It waits 2 seconds before stopping. A 10 MiB file
     * takes 103 chunks, about 12 seconds in all. The source file is deleted only if the output
     * reached at least 1 KiB. Exceptions are caught and printed.
     */
    private void convertToMp4(final String filePathToConvert) {
        try {
            Log.d(CONVERTER_TAG, "convertToMp4 =>");
            String targetFilePath = VideoEventManager
                    .getNewFileInGallery(
                            RiscoApplication.getCurrentInstance().getString(R.string.name_of_app),
                            "mp4").getAbsolutePath();

            File inputFile = new File(filePathToConvert);
            int port = IPlaySDK.PLAYGetFreePort();
            if (port != 0) {
                Log.d(CONVERTER_TAG, "convertToMp4 => playPort " + port);
                IPlaySDK.PLAYSetStreamOpenMode(port, 1);
                IPlaySDK.PLAYOpenStream(port, null, 0, 1024 * 1024 * 10);
                IPlaySDK.PLAYPlay(port, (Surface) null);
                IPlaySDK.PLAYStartDataRecord(port, targetFilePath, 5, null, 0);

                try (FileInputStream stream = new FileInputStream(inputFile)) {
                byte[] buffer = new byte[1024 * 100];
                int readed = 0;
                // available() drives the loop, and a read of 0 or less also ends it.
                while (stream.available() > 0) {
                    readed = stream.read(buffer, 0, buffer.length);
                    if (readed <= 0) {
                        Log.d(CONVERTER_TAG, "convertToMp4 => finish");
                        break;
                    }
                    Log.d(CONVERTER_TAG, "convertToMp4 => readed " + readed);
                    IPlaySDK.PLAYInputData(port, buffer, readed);
                    Thread.sleep(100);
                }
                }
                Thread.sleep(2000);
                IPlaySDK.PLAYStopDataRecord(port);
                IPlaySDK.PLAYStop(port);
                IPlaySDK.PLAYCloseStream(port);
                File outFile = new File(targetFilePath);
                long length = outFile.length();
                int lengthKb = Integer.parseInt(String.valueOf(length / 1024));
                Log.d(CONVERTER_TAG, "convertToMp4 => finish output size is " + lengthKb + " kb");
                if (lengthKb > 0 && inputFile.exists()) {
                    inputFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading Screen
     **/

    private boolean isInLoading() {
        return _isInLoading;
    }

    /**
     * Uses no timeout action and the 10-second default timeout.
     */
    final void getDisplayLoading(int visibilitty) {
        getDisplayLoading(visibilitty, null);
    }

    private void getDisplayLoading(int visibilitty, Runnable runnable) {
        getDisplayLoading(visibilitty, runnable, 10000);
    }

    /**
     * VISIBLE marks loading, locks slider scrolling, replaces any pending timeout with a new one
     * after timeOut ms, hides the error panel, starts the spinner and disables download and
     * manual. Any other value, INVISIBLE included, cancels the timeout, stops the spinner and
     * enables those controls again.
     */
    private void getDisplayLoading(int visibility, Runnable runnable, int timeOut) {
        if (visibility == View.VISIBLE) {
            _isInLoading = true;
            mTimerSlider.setEnableScrolling(false);
            if (errorLoadingCallback != null) {
                loaderHandler.removeCallbacks(errorLoadingCallback);
            }
            errorLoadingCallback = new LoadingErrorCallback();
            errorLoadingCallback.setOnTimeoutCallback(runnable);
            loaderHandler.postDelayed(errorLoadingCallback, timeOut);

            if ((relativeLayout != null) && (relativeLayout.getVisibility() == View.VISIBLE)) {
                relativeLayout.setVisibility(View.GONE);
            }
            relativeProgressLoading.setVisibility(View.VISIBLE);
            AnimationDrawable animation = ((AnimationDrawable) progressBarLoader.getBackground());
            animation.start();
            setDownloadButton(false);
            setManualButton(false);
        } else {
            if (errorLoadingCallback != null) {
                loaderHandler.removeCallbacks(errorLoadingCallback);
                errorLoadingCallback = null;
            }
            AnimationDrawable animation = ((AnimationDrawable) progressBarLoader.getBackground());
            if (animation.isRunning()) {
                animation.stop();
            }
            relativeProgressLoading.setVisibility(View.GONE);
            mTimerSlider.setEnableScrolling(true);
            _isInLoading = false;
            setDownloadButton(true);
            setManualButton(true);
        }
    }

    /**
     * Loading timeout. It hides the error layout if shown, then hides the loading overlay and
     * restores the controls before running runnable.
     */
    private class LoadingErrorCallback implements Runnable {
        private Runnable onTimeoutCallback = null;

        public Runnable getOnTimeoutCallback() {
            return this.onTimeoutCallback;
        }

        public void setOnTimeoutCallback(Runnable onTimeoutCallback) {
            this.onTimeoutCallback = onTimeoutCallback;
        }

        @Override
        public void run() {
            if (relativeLayout != null && (relativeLayout.getVisibility() == View.VISIBLE)) {
                relativeLayout.setVisibility(View.GONE);
            }
            Runnable cb = this.onTimeoutCallback;
            getDisplayLoading(View.GONE);
            if (cb != null) {
                cb.run();
            }
            // getDisplayLoading(GONE) already did these, but cb may have changed them, so they are
            // repeated after it.
            mTimerSlider.setEnableScrolling(true);
            this.onTimeoutCallback = null;
            _isInLoading = false;
        }
    }

    /**
     * Disabled at half alpha or enabled at full alpha; the other set…Button methods below follow
     * the same pattern.
     */
    final void setNextButton(boolean b) {
        if (b) {
            mImageButtonNext.setAlpha(1f);
            mImageButtonNext.setEnabled(true);
        } else {
            mImageButtonNext.setAlpha(0.5f);
            mImageButtonNext.setEnabled(false);
        }
    }

    final void setPreviousButton(boolean b) {

        if (b) {
            mImageButtonPrevious.setAlpha(1f);
            mImageButtonPrevious.setEnabled(true);
        } else {
            mImageButtonPrevious.setAlpha(0.5f);
            mImageButtonPrevious.setEnabled(false);
        }
    }

    final void setFastForwardButton(boolean b) {
        if (b) {
            mImageButtonForward.setAlpha(1f);
            mImageButtonForward.setEnabled(true);
        } else {
            mImageButtonForward.setAlpha(0.5f);
            mImageButtonForward.setEnabled(false);
        }
    }

    final void setPlayButton(boolean b) {
        if (b) {
            mImageButtonPlay.setAlpha(1f);
            mImageButtonPlay.setEnabled(true);
        } else {
            mImageButtonPlay.setAlpha(0.5f);
            mImageButtonPlay.setEnabled(false);
        }
    }

    final void setDownloadButton(boolean b) {
        if (b) {
            mButtonDownload.setAlpha(1f);
            mButtonDownload.setEnabled(true);
        } else {
            mButtonDownload.setAlpha(0.5f);
            mButtonDownload.setEnabled(false);
        }
    }

    final void setManualButton(boolean b) {
        if (b) {
            mTvManually.setAlpha(1f);
            mTvManually.setEnabled(true);
        } else {
            mTvManually.setAlpha(0.5f);
            mTvManually.setEnabled(false);
        }
    }

    /**
     * Resizes the video surface for the current orientation.
     */
    public void onVideoSizeChanged() {
        if (null == mSurfaceView) {
            return;
        }

        // Sizing assumes a fixed 1280 by 960 (4:3) source.
        mWidthVideo = 1280;
        mHeightVideo = 960;

        Resources r = getResources();
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            mSurfaceView.setLayoutParams(params);
            mImageViewSurfacePlaceholder.setLayoutParams(params);
        } else {
            int w = (int) cameraImageWidth;
            int h = (int) (cameraImageWidth * 0.75f); // 3:4 ratio
            if (w <= 0) {
                w = r.getDisplayMetrics().widthPixels;
            }
            if (h <= 0) {
                h = (int) (r.getDisplayMetrics().widthPixels * 0.75f); // 3:4 ratio
            }

            // The box is scaled to height h at 4:3, then to width w if that is too wide. For w
            // 1080, h is 810 and X is 1280 × 810 / 960 = 1080, which fits.
            float xProp = mWidthVideo / (mHeightVideo / (float) h);
            float yProp = mHeightVideo / (mHeightVideo / (float) h);
            int X = Math.round(xProp);
            int Y = Math.round(yProp);
            if (X > w) {
                X = Math.round(mWidthVideo / (mWidthVideo / (float) w));
                Y = Math.round(mHeightVideo / (mWidthVideo / (float) w));
            }
            mSurfaceView.getLayoutParams().width = X;
            mSurfaceView.getLayoutParams().height = Y;
            mImageViewSurfacePlaceholder.getLayoutParams().width = X;
            mImageViewSurfacePlaceholder.getLayoutParams().height = Y;

            // The top margin centres the box in the container height read after layout; a
            // container of 1200 with Y 810 gives 195.
            int marginTop = mHeightLinear - Y;
            if (margin == 0) {
                margin = marginTop / 2;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paramsOfCameraSurfaceView.width, paramsOfCameraSurfaceView.height);
            params.setMargins(0, margin, 0, 0);
            mSurfaceView.setLayoutParams(params);
            mImageViewSurfacePlaceholder.setLayoutParams(params);
        }
    }

    /**
     * Hides both placeholders once frames are being drawn.
     */
    private void videoStarted() {
        mSurfaceView.videoStarted();
        mImageViewSurfacePlaceholder.setVisibility(View.GONE);
        mErrorPlaceHolder.setVisibility(View.GONE);
    }

    /**
     * Shows the error placeholder over the stopped surface and hides the snapshot image.
     */
    final void videoStopped() {
        mSurfaceView.videoStopped();
        mErrorPlaceHolder.setVisibility(View.VISIBLE);
        mImageViewSurfacePlaceholder.setVisibility(View.GONE);
    }

}
