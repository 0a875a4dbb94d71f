/*
 * Shows a camera's still image or live stream, the stored images and clips of a logged event, or
 * the camera panel of an active alarm, and picks layout and behaviour by CameraScreenType.
 * onCreateView sizes the stacked camera views to a 4:3 box derived from the screen width. On
 * event-log and alarm screens it also starts a VideoEventManager, whose callbacks fill the
 * thumbnail strip held in mCameraViews and drawn by CameraAdapter. Live video starts in
 * showLiveVideo, which either routes the camera through an NVR channel or starts riscoCamView or
 * the ONVIF player; the live button's label then holds the Live View, Record and Stop state.
 * Callbacks that may arrive off the main thread post their UI work through runOnUiThread or
 * mHandlerMain, often behind weak references. Rotation swaps the portrait layout params captured
 * at creation for full-screen landscape ones and back.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.AlarmManager;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.CameraAdapter;
import com.fendavel.irisco.adapters.CameraView;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.PictureUtils;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.CameraImageThumbnails;
import com.fendavel.irisco.views.CameraImageView;
import com.fendavel.irisco.views.MediaPlayer.RiscoOnvifCameraPlayer;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoCamViewBase;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.CameraType;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.model.VideoEvent;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.response.MSDHandle;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Displays a camera image or live video, the image/video gallery of an event, or the camera view of an alarm.
 * Offers live video, taking and saving images, according to the type of camera.
 */

@TargetApi(11)
@SuppressLint("ValidFragment")
public class CameraFragment extends Fragment implements VideoEventManager.VideoEventListener, RiscoCamViewListener, RiscoAlertDialog.OnButtonPressedListener, CameraAdapter.CameraItemClick, SurfingAlarmLayout.SurfingAlarmLayoutListener {

    /**
     * Bundle key for cameraId in onSaveInstanceState and onCreateView; the private keys below
     * store the other restored values the same way.
     */
    public static final String kCameraid = "cameraid";

    /**
     * The screen type is stored as its enum ordinal and onCreateView maps 0, 1 and anything else
     * back by hand, so the value depends on the declaration order of CameraScreenType.
     */
    private static final String kScreenType = "screentype";
    private static final String kViuid = "viuid";
    private static final String kEventTime = "eventtime";
    private static final String kVideoEvent = "videoevent";
    private static final String TAG = "CameraFragment";
    /**
     * Delay in milliseconds between free-space checks while recording: 10 * 1000 = 10,000 ms.
     */
    private static final int kHasFreeSpaceCheckInterval = 10 * 1000;

    /**
     * Static, so one flag is shared by every CameraFragment instance. onCreateView and onResume
     * set it to true and setAtomicPause changes it from outside; onPause resets the live button to
     * Live View only while it is true.
     */
    static AtomicBoolean isPause = new AtomicBoolean(true);
    /**
     * This is set just before the storage permission request in callTakeImage, so that onResume
     * retries taking the image once after the permission dialog closes, if it was granted.
     * onResume and takeImage clear it.
     */
    static AtomicBoolean isCallPermission = new AtomicBoolean(false);

    /**
     * Static one-shot flag. onCreateView sets it for a camera screen whose camera is an IP camera,
     * and onResume clears it and starts live view, so such a camera begins streaming as soon as
     * the screen resumes.
     */
    private static boolean mShouldStartLive = false;
    /**
     * Set by record() when it must ask for storage permission first. The next onResume clears it
     * and puts the Record label back, and while it is set onPause skips its IP-camera label and
     * talk reset.
     */
    private static boolean shouldshowRecord = false;
    /**
     * Time in milliseconds of the last thumbnail click that onClickCameraItem accepted, used for
     * its 500 ms debounce; it starts at 0, so the first click always passes.
     */
    long lastThumbnailClicked;

    /**
     * In startLiveVideoFromNvrChannel this default sends cameras that are not NVR-only straight to
     * the direct stream instead of through the NVR.
     */
    private CameraScreenInitType initScreenType = CameraScreenInitType.CAMERAS_LIST_TYPE;
    private CameraScreenType screenType;
    /**
     * -1 means no camera is chosen yet: takeImageWasPressed refuses to act, and
     * setImageOnThumbnail and didFindCameraInfo adopt the first camera id they receive while it is
     * -1.
     */
    private int cameraId = -1;
    /**
     * Application media directory resolved in onCreate; deleteAllTemperoraryFiles removes it
     * recursively.
     */
    private File dirMedia;
    /**
     * True from takeImage until a snapshot result, a failure or didFinishOperation clears it;
     * onResume only logs it.
     */
    private AtomicBoolean isTakingImage = new AtomicBoolean(false);

    // realtime
    private String viuid;
    /**
     * Seeded in onCreateView from the global system status and then kept current by the broadcast
     * receiver while the fragment is resumed; setPortraitView leaves the action bar hidden on the
     * event-log screen while it is true.
     */
    private boolean isAlarmActivated = false;

    // event log
    private Date eventTime;
    /**
     * Source of the image and video counts that decide how many thumbnail slots exist and where
     * video thumbnails go.
     */
    private VideoEvent videoEvent;
    /**
     * Control panel log entry whose MSD can be reported; onPositiveButtonPressed sets its MSD to
     * null after a successful report.
     */
    private ControlPanelEvent tcpLogRecord;
    private String mScreenName = "Camera";

    private View view;
    private RecyclerView mRecyclerViewCameraFragment;
    private FrameLayout frameLayoutCameraView;
    private LinearLayout mLinearLayoutLoadingView;
    private TextView mTextViewLoading;
    private TextView mTextViewTitle;
    RelativeLayout mRelativeLayoutMissingVideoFragment;
    private Button mLiveViewButtonAlarm;
    private RelativeLayout mRelativeLayoutHeader;
    private ImageButton mImageButtonBack;
    private RelativeLayout mRelativeLayoutMissingCameraFragment;
    private RelativeLayout mRelativeLayoutPtzArrows;
    private ImageView mImageViewPtzInfoAnim;
    private Button mButtonPtzPreset1;
    private Button mButtonPtzPreset2;
    private Button mButtonPtzPreset3;
    private Button mButtonPtzPresetSet;
    private Button mButtonPtzPresetCompass;
    private Button mButtonPtzRotateCamera;
    private Button mButtonFlipCamera;
    private Button mButtonPtzInfo;
    private Button mImageButtonTalk;
    private ImageButton mImageButtonTalkAlarm;
    private ImageView mImageViewTalk;
    private ImageView mImageViewWifiStrength;
    private View mRelativelayoutTalk;
    private ImageView mImageViewThumbnailSelected;
    private RelativeLayout mRelativeLayoutThumbnailMissingImageSelected;
    private LinearLayout mLinearLayoutRecordingIndicator;
    private TextView mTextViewRecordingIndicator;
    private ImageView mImageViewRecordingIndicator;
    /**
     * Plays the riscoCamView-based live streams and the stored event clips;
     * mSurfaceViewRiscoCamView is its drawing surface, found inside it.
     */
    RiscoCamView riscoCamView;
    SurfaceView mSurfaceViewRiscoCamView;
    /**
     * Built in code rather than inflated and added to rootViewOfOnvifCameraPlayer;
     * playFileVideoStop(true) replaces it with a fresh instance.
     */
    private RiscoOnvifCameraPlayer riscoOnvifCameraPlayer;
    private FrameLayout rootViewOfOnvifCameraPlayer;
    /**
     * The player that was started last (riscoCamView or the ONVIF player); record() and the
     * free-space check start and stop recording on it.
     */
    private RiscoCamViewBase riscoCamViewBase;
    private ImageView imageMenu;

    private TextView textViewThumbnailNumbers;
    private RelativeLayout relativeLayoutCameraTitle;
    private RelativeLayout relativeLayoutCameraTitle2;
    private LinearLayout linearLayoutImageButtons;

    /**
     * One entry per thumbnail slot, where the list index is the strip position. CameraAdapter
     * reads the same list, so changes are followed by notifyDataSetChanged.
     */
    ArrayList<CameraView> mCameraViews;
    CameraAdapter cameraAdapter;
    /**
     * Entry of the last clicked thumbnail; whether its video file name is empty decides if play,
     * pause and save act on a clip.
     */
    CameraView mCameraView;
    /**
     * Last fully visible thumbnail position and horizontal scroll, saved when rotating to
     * landscape and restored 100 ms after the portrait layout is applied.
     */
    private int mIntegerCameraSelectedPos = 0;
    private int mScrollPositionThumbnails;

    /**
     * Thumbnail view of the selected slot. It stays null until a click, and setImageOnThumbnail
     * clears it when a new image arrives for a different camera.
     */
    private CameraImageThumbnails camerasImageThumbnailSelected;
    private FrameLayout mThumbnailSelected;

    CameraImageView cameraImageView;
    /**
     * Both widths come from calculateResolutionForCameraImageViewAndThumbnails: cameraImageWidth
     * sets the 4:3 camera box and thumbnailWidth is handed to CameraAdapter.
     */
    private float thumbnailWidth;
    private float cameraImageWidth;
    /**
     * Non-null while video is routed through an NVR channel; the stop, record and take-image paths
     * check it before the direct players.
     */
    private NvrCamera mNvrCamera;
    /**
     * NVR passed to the constructor, or the site NVR whose id matches the camera, found and cached
     * by startLiveVideoFromNvrChannel.
     */
    private NVR mNvrDevice;
    /**
     * Type of the current camera, refreshed on resume, on thumbnail clicks and on auto-selection;
     * stopRiscoCamVideo uses it to decide whether to tear down riscoCamView.
     */
    private int mCameraType;

    private Button liveButton;
    private Button takeImageButton;
    private Button saveButton;
    private RiscoAlertDialog reportToMSDDialog;
    private DialogPinCode mDialogPinCode;

    /**
     * Clip position saved on pause. 0 makes the next toggle start the clip from the beginning, and
     * stopRiscoCamVideo resets it to 0.
     */
    private float filePlayPosition;
    private boolean isFilePlaying;
    private Bitmap bitmapCamera;

    private CameraViewListener listener;
    private OnAlarmFragmentInteractionListener alarmInteractionListener;

    /**
     * Portrait layout params captured at the end of onCreateView's sizing. setLandscapeView gives
     * the views new MATCH_PARENT params, and setPortraitView and initVideoSize restore these or
     * build new params from their sizes and margins.
     */
    private LinearLayout.LayoutParams paramsOfFrameLayoutCameraView;
    private FrameLayout.LayoutParams paramsOfCameraImageView;
    private FrameLayout.LayoutParams paramsOfNewRiscoCamView;
    private FrameLayout.LayoutParams paramsOfRiscoCamView;
    private ViewGroup.MarginLayoutParams paramsOfImageButtonTalkAlarm;
    private FrameLayout.LayoutParams paramsOfLinearLayoutRecordingIndicator;

    /**
     * Last known video size, 0 meaning unknown. initVideoSize sets 1280x960, and stream end or
     * error reset both to 0; the rotation handlers reapply a size only when both are above 0.
     */
    private int mWidthVideo;
    private int mHeightVideo;
    Handler mHandlerMain;
    /**
     * True from showLiveVideo until the stream starts or a stop or failure path clears it. While
     * it is true, snapshot and thumbnail callbacks leave the loading overlay up.
     */
    boolean isLoadingVideo;
    /**
     * Display density, read in onCreateView before the width calculation, because the alarm width
     * formula divides by its integer part.
     */
    private float mScreenDensity;
    private int mStatusBarHeight;

    /**
     * Created for event-log and alarm screens in onCreateView and on demand in takeImage. onStop
     * and release() release it and set it to null; onResume and onPause switch its active state.
     */
    private VideoEventManager videoManager;
    /**
     * Exists only on the camera screen; release() tears it down and clears the global edit
     * listener.
     */
    private QuickButtonsController mQuickButtonsController;

    /**
     * Posted 10 s after recording starts and reposts itself while space remains. When space runs
     * out it stops recording, shows an error and restores the Record label; record(false) and
     * onStop remove it.
     */
    private Runnable mRunnableHasFreeSpace = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only in the else branch, so once space runs out the
            // checks stop until recording starts again.
            if (!VideoEventManager.hasFreeSpace()) {
                record(false);
                String title = getString(R.string.recording_stopped);
                DialogManager.getInstance().showErrorDialog(getActivity(),
                        title,
                        getString(R.string.not_enought_free_space));
                riscoCamViewBase.stopRecord();
                changeIcon(R.drawable.camera_record_button, R.string.record);
                liveButton.setEnabled(true);
            } else {
                mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
            }
        }
    };
    /**
     * Registered in onResume for the status broadcast and unregistered in onPause. It ignores the
     * intent's contents and re-reads the alarm state from RGSystem.
     */
    private BroadcastReceiver systemStatusBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RGSystem rgSystem = RGSystem.getInstance();
            isAlarmActivated = (rgSystem.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM);
        }
    };

    private boolean isThumnailIsNotDetectec = true;
    /**
     * Separate manager used only for alarm-screen snapshots, so that videoManager's own listener
     * can stay detached while the shot runs.
     */
    private VideoEventManager snapShotManager = null;
    private DesignController designController;

    /**
     * The framework uses this constructor when it recreates the fragment. Only the five values
     * written in onSaveInstanceState come back, from the Bundle in onCreateView; other fields keep
     * their defaults.
     */
    public CameraFragment() {
    }

    /**
     * Camera screen for one camera or zone id; setupHeader uses the id to choose between an IP
     * camera name and a zone name.
     */
    public CameraFragment(CameraScreenType screenType, int cameraId) {
        this.screenType = screenType;
        this.cameraId = cameraId;
    }

    /**
     * Same as the camera constructor, but startLiveVideoFromNvrChannel hands this NVR to the P2P
     * NVR instead of searching the site's NVR list.
     */
    public CameraFragment(CameraScreenType screenType, int cameraId, NVR nvr) {
        this.screenType = screenType;
        this.cameraId = cameraId;
        this.mNvrDevice = nvr;
    }

    /**
     * Lets the caller state where the screen was opened from, which changes how
     * startLiveVideoFromNvrChannel routes cameras that are not NVR-only.
     */
    public CameraFragment(CameraScreenType screenType, CameraScreenInitType initScreenType, int cameraId) {
        this.screenType = screenType;
        this.cameraId = cameraId;
        this.initScreenType = initScreenType;
    }

    /**
     * Event-log gallery. tcpLogRecord must be non-null because its log time is parsed at once; it
     * is also the record whose MSD can be reported.
     */
    public CameraFragment(CameraScreenType screenType, VideoEvent videoEvent, ControlPanelEvent tcpLogRecord) {
        this.screenType = screenType;
        this.videoEvent = videoEvent;
        this.eventTime = ICAPI.parseDate(tcpLogRecord.getLogTime(), null);
        this.tcpLogRecord = tcpLogRecord;
    }

    /**
     * Alarm screen; viuid identifies the video event fetched in onCreateView.
     */
    public CameraFragment(CameraScreenType screenType, String viuid) {
        this.screenType = screenType;
        this.viuid = viuid;
    }

    /**
     * Static, so the value reaches every instance through the shared isPause flag.
     */
    public static void setAtomicPause(boolean isPause) {
        CameraFragment.isPause.set(isPause);
    }

    /**
     * The cast is checked at attach time, so a host activity that does not implement
     * OnAlarmFragmentInteractionListener fails here rather than at the first focus change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            alarmInteractionListener = (OnAlarmFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so a fragment instance that is created again does not start out believing an
        // image is still being taken.
        isTakingImage.set(false);

        dirMedia = VideoEventManager.getAppMediaDirectory(getString(R.string.name_of_app));

        // Paired with the removal in onDestroyView under the same condition; alarm screens never
        // register for surfing-alarm notifications.
        if (screenType != CameraScreenType.ALARM_TYPE) {
            SurfingAlarmLayout.addSurfingAlarmLayoutListener(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_camera, container, false);
        designController = DesignController.getInstance(getActivity());
        // Pins the requested orientation to the current one while the view is built; onResume sets
        // it back to UNSPECIFIED once screenType is known.
        final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        getActivity().setRequestedOrientation((isLandscape) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
            isAlarmActivated = true;
        }

        // Main-looper handler for the delayed UI work: free-space checks, thumbnail posts, NVR
        // timeouts and file-play nudges. It must exist before onResume or record run.
        mHandlerMain = new Handler(Looper.getMainLooper());
        CameraFragment.isPause.set(true);

        mCameraViews = new ArrayList<>();

        mRelativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeaderCameraFragment);
        mImageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackCameraFragment);
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleCameraFragment);
        mRecyclerViewCameraFragment = (RecyclerView) view.findViewById(R.id.recyclerViewCameraFragment);
        frameLayoutCameraView = (FrameLayout) view.findViewById(R.id.frameLayoutCameraView);
        mLinearLayoutLoadingView = (LinearLayout) frameLayoutCameraView.findViewById(R.id.linearLayoutProgressBar);
        mTextViewLoading = (TextView) frameLayoutCameraView.findViewById(R.id.textViewTakingImage);
        cameraImageView = (CameraImageView) view.findViewById(R.id.CameraImageView);
        mRelativeLayoutMissingCameraFragment = (RelativeLayout) view.findViewById(R.id.relativeLayoutMissingCameraFragment);
        mRelativeLayoutMissingVideoFragment = (RelativeLayout) view.findViewById(R.id.relativeLayoutMissingVideoFragment);
        mRelativeLayoutPtzArrows = (RelativeLayout) view.findViewById(R.id.relativeLayoutPtzArrowsCameraFragment);
        mImageViewPtzInfoAnim = (ImageView) view.findViewById(R.id.imageViewPtzInfoAnimCameraFragment);
        mButtonPtzPreset1 = (Button) view.findViewById(R.id.buttonPreset1CameraFragment);
        mButtonPtzPreset2 = (Button) view.findViewById(R.id.buttonPreset2CameraFragment);
        mButtonPtzPreset3 = (Button) view.findViewById(R.id.buttonPreset3CameraFragment);
        mButtonPtzPresetSet = (Button) view.findViewById(R.id.buttonPresetSetCameraFragment);
        mButtonPtzPresetCompass = (Button) view.findViewById(R.id.buttonPtzCompassCameraFragment);
        mButtonPtzRotateCamera = (Button) view.findViewById(R.id.buttonPtzRotateCameraCameraFragment);
        mButtonFlipCamera = (Button) view.findViewById(R.id.buttonFlipCameraCameraFragment);
        imageMenu = (ImageView) view.findViewById(R.id.image_menu);
        saveButton = (Button) view.findViewById(R.id.saveImageButton);
        mButtonPtzInfo = (Button) view.findViewById(R.id.buttonPtzInfoCameraCameraFragment);
        mImageViewWifiStrength = (ImageView) view.findViewById(R.id.imageViewWifiStrengthCameraFragment);
        rootViewOfOnvifCameraPlayer = (FrameLayout) view.findViewById(R.id.rootViewOfOnvifCameraPlayer);
        // Created in code and attached to its own container, so playFileVideoStop(true) can swap
        // the instance by clearing and refilling that container.
        riscoOnvifCameraPlayer = new RiscoOnvifCameraPlayer(view.getContext());
        riscoOnvifCameraPlayer.setVisibility(View.GONE);
        rootViewOfOnvifCameraPlayer.addView(riscoOnvifCameraPlayer);
        riscoCamView = (RiscoCamView) view.findViewById(R.id.RiscoCamView);

        // riscoCamView needs to know where the screen was opened from before any stream is started
        // on it.
        riscoCamView.setInitScreenType(initScreenType);
        mSurfaceViewRiscoCamView = (SurfaceView) riscoCamView.findViewById(R.id.view_PlayWindow);
        textViewThumbnailNumbers = (TextView) view.findViewById(R.id.textViewThumbnailNumbers);
        relativeLayoutCameraTitle = (RelativeLayout) view.findViewById(R.id.relativeLayoutCameraTitle);
        relativeLayoutCameraTitle2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutCameraTitle2);
        linearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);
        TextView eventAndTime = (TextView) view.findViewById(R.id.textViewEventAndTime);
        mRelativelayoutTalk = view.findViewById(R.id.relativeLayoutTalkCameraFragment);
        mImageButtonTalk = (Button) view.findViewById(R.id.imageButtonTalkButtonCameraFragment);
        mImageViewTalk = (ImageView) view.findViewById(R.id.imageViewTalkRedCircleCameraFragment);
        mImageButtonTalkAlarm = (ImageButton) view.findViewById(R.id.imageButtonTalkAlarmCameraFragment);
        mLinearLayoutRecordingIndicator = (LinearLayout) view.findViewById(R.id.linearLayoutRecordingIndicatorCameraFragment);
        mTextViewRecordingIndicator = (TextView) view.findViewById(R.id.textViewRecordingIndicatorCameraFragment);
        mImageViewRecordingIndicator = (ImageView) view.findViewById(R.id.imageViewRecordingIndicatorCameraFragment);

        Typeface robotoBold = ConstantsRisco.getTypefaceRobotoBold(getActivity().getAssets());
        mButtonPtzPreset1.setTypeface(robotoBold);
        mButtonPtzPreset2.setTypeface(robotoBold);
        mButtonPtzPreset3.setTypeface(robotoBold);
        mButtonPtzPresetSet.setTypeface(robotoBold);

        mRecyclerViewCameraFragment.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerViewCameraFragment.setHasFixedSize(true);

        // Read before calculateResolutionForCameraImageViewAndThumbnails, whose alarm branch
        // divides by the integer part of this density.
        mScreenDensity = getActivity().getResources().getDisplayMetrics().density;

        // restore saved state
        if (savedInstanceState != null) {
            // Mirrors the ordinal written in onSaveInstanceState: 0 is the camera screen, 1 the
            // event log and any other value the alarm screen. If the key is missing, getInt
            // returns 0, which gives CAMERA_TYPE.
            int type = savedInstanceState.getInt(kScreenType);
            if (type == 0) {
                this.screenType = CameraScreenType.CAMERA_TYPE;
            } else if (type == 1) {
                this.screenType = CameraScreenType.EVENT_LOG_TYPE;
            } else {
                this.screenType = CameraScreenType.ALARM_TYPE;
            }
            this.cameraId = savedInstanceState.getInt(kCameraid);
            this.viuid = savedInstanceState.getString(kViuid);
            // Parsed back from the string that ICAPI.formatDate produced in onSaveInstanceState.
            this.eventTime = ICAPI.parseDate(savedInstanceState.getString(kEventTime), null);
            this.videoEvent = savedInstanceState.getParcelable(kVideoEvent);
        }

        // Must run before the views are sized below and before showThumbnails builds the adapter
        // with thumbnailWidth.
        calculateResolutionForCameraImageViewAndThumbnails(getResources().getConfiguration().orientation);
        // The gallery branch needs both the event time and the video event; without them an
        // event-log screen gets no strip and no fetch.
        if (screenType == CameraScreenType.EVENT_LOG_TYPE && eventTime != null && videoEvent != null) {
            // Top padding of the action bar height leaves room for the visible action bar in
            // portrait; setLandscapeView sets it to 0 and setPortraitView adds it again.
            view.setPadding(0, getActionBarSize(), 0, 0);

            // Pattern shows the short month name, day and year, two tab characters and then the
            // 24-hour time in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy\t\tHH:mm", Locale.getDefault());
            String dateTime = dateFormat.format(eventTime);
            eventAndTime.setText(dateTime);
            // Placeholder slots are created before the fetch starts, so the manager's callbacks
            // can fill them by index.
            showThumbnails();
            // this mean event, set loading frame view
            setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_image));
            // The manager reports back through this fragment's VideoEventListener methods:
            // didReceiveNewImages, didReceiveNewVideos, didFindCameraInfo and the others.
            videoManager = new VideoEventManager(getActivity(), this, CameraScreenType.EVENT_LOG_TYPE);
            videoManager.getImagesForEvent(videoEvent);
            saveButton.setVisibility(View.VISIBLE);
        } else if (screenType == CameraScreenType.ALARM_TYPE) {
            // The alarm screen hides the buttons and title rows, builds a placeholder strip and
            // fetches the alarm's event by viuid; didGetVideoEvent then stores the event.
            linearLayoutImageButtons.setVisibility(View.GONE);
            relativeLayoutCameraTitle.setVisibility(View.GONE);
            relativeLayoutCameraTitle2.setVisibility(View.GONE);
            if (designController != null) {
                designController.setMenuBackground(view);
            }

            setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_image));
            showThumbnails();
            videoManager = new VideoEventManager(getActivity(), this, CameraScreenType.ALARM_TYPE);
            videoManager.getVideoEventForAlarm(viuid);
        } else if (screenType == CameraScreenType.CAMERA_TYPE) {
            eventAndTime.setVisibility(View.INVISIBLE);
        }

        // custom camera image width, height
        cameraImageView.getLayoutParams().width = (int) cameraImageWidth;
        cameraImageView.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        mRelativeLayoutMissingCameraFragment.getLayoutParams().width = (int) cameraImageWidth;
        mRelativeLayoutMissingCameraFragment.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        mRelativeLayoutMissingVideoFragment.getLayoutParams().width = (int) cameraImageWidth;
        mRelativeLayoutMissingVideoFragment.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        frameLayoutCameraView.getLayoutParams().width = (int) cameraImageWidth;
        frameLayoutCameraView.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        riscoOnvifCameraPlayer.getLayoutParams().width = (int) cameraImageWidth;
        riscoOnvifCameraPlayer.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        riscoCamView.getLayoutParams().width = (int) cameraImageWidth;
        riscoCamView.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        mRelativeLayoutPtzArrows.getLayoutParams().width = (int) cameraImageWidth;
        mRelativeLayoutPtzArrows.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
        mImageViewPtzInfoAnim.getLayoutParams().width = (int) cameraImageWidth;
        mImageViewPtzInfoAnim.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;

        // Captured after the sizing above, so setPortraitView can return the views to these
        // portrait sizes after landscape replaced their params.
        paramsOfFrameLayoutCameraView = (LinearLayout.LayoutParams) frameLayoutCameraView.getLayoutParams();
        paramsOfCameraImageView = (FrameLayout.LayoutParams) cameraImageView.getLayoutParams();
        paramsOfNewRiscoCamView = (FrameLayout.LayoutParams) riscoOnvifCameraPlayer.getLayoutParams();
        paramsOfRiscoCamView = (FrameLayout.LayoutParams) riscoCamView.getLayoutParams();
        paramsOfImageButtonTalkAlarm = (ViewGroup.MarginLayoutParams) mImageButtonTalkAlarm.getLayoutParams();
        paramsOfLinearLayoutRecordingIndicator = (FrameLayout.LayoutParams) mLinearLayoutRecordingIndicator.getLayoutParams();

        // Non-camera screens get a framed look: a portrait background, 4 dp padding and margins of
        // 4 dp at the sides and 3 dp top and bottom. At density 3.0 that is 12 px of padding, 12
        // px side margins and 9 px vertical margins.
        if (screenType != CameraScreenType.CAMERA_TYPE) {
            // setup image view to look similar to old design
            cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
            riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
            riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
            mRelativeLayoutMissingCameraFragment.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));

            int background_padding = (int) (mScreenDensity * 4.0f);
            cameraImageView.setPadding(background_padding, background_padding, background_padding, background_padding);
            mRelativeLayoutMissingCameraFragment.setPadding(background_padding, background_padding, background_padding, background_padding);

            paramsOfCameraImageView.setMargins((int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity), (int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity));
            paramsOfNewRiscoCamView.setMargins((int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity), (int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity));
            paramsOfRiscoCamView.setMargins((int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity), (int) (4.0f * mScreenDensity), (int) (3.0f * mScreenDensity));
        }

        // On the alarm screen the outer frame carries the background and the inner views are
        // cleared, so a single frame is drawn around the video.
        if (screenType == CameraScreenType.ALARM_TYPE) {
            // setup image view to look similar to old design
            frameLayoutCameraView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));

            riscoOnvifCameraPlayer.setBackground(null);
            riscoCamView.setBackground(null);
            cameraImageView.setBackground(null);
            mRelativeLayoutMissingCameraFragment.setBackground(null);
            mRelativeLayoutMissingVideoFragment.setBackground(null);

            // The battery message is made 10 px narrower than the camera box, and each blank line
            // ("\n\n") becomes a single line break.
            TextView textViewMessage = (TextView) frameLayoutCameraView.findViewById(R.id.textViewCunsumingBatteryMessage);
            textViewMessage.getLayoutParams().width = (int) cameraImageWidth - 10;
            String newMessage = textViewMessage.getText().toString().replace("\n\n", "\n");
            textViewMessage.setText(newMessage);
        }

        // arrangeButtonsInView assigns takeImageButton and liveButton, which the lifecycle and
        // streaming callbacks use from here on.
        setupHeader();
        arrangeButtonsInView(view);

        // Focus in touch mode lets the key listener below receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        final CameraFragment self = this;
        // Acts only on the ACTION_UP of back. In portrait, alarm screens return false so back goes
        // to default handling, and other screens navigate and consume it. In landscape it
        // navigates only while the walkthrough is shown but consumes the key either way, so there
        // back does nothing without the walkthrough.
        view.setOnKeyListener((v, keyCode, event) -> {

            if (event.getAction() == KeyEvent.ACTION_UP) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (self.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                        if (screenType == CameraScreenType.ALARM_TYPE) {

                            return false;

                        }

                        backButtonWasPressed();

                    } else {

                        FragmentManager fragmentManager = self.getActivity().getSupportFragmentManager();
                        WalkthroughFragment walkthroughFragment = (WalkthroughFragment)
                                fragmentManager.findFragmentByTag("WalkthroughFragment");

                        if (walkthroughFragment != null) {

                            backButtonWasPressed();

                        }

                    }

                    return true;

                }

            }

            return false;

        });

        // Consumed by the next onResume, which starts live view for this IP camera.
        if (this.screenType == CameraScreenType.CAMERA_TYPE && VideoEventManager.isCameraIP(cameraId)) {

            mShouldStartLive = true;

        }

        // Alarm screens use the design background unless the controller is the default one,
        // otherwise a fixed dark colour; other screens also style the quick-buttons area, the
        // title row and the back icon.
        if (this.screenType == CameraScreenType.ALARM_TYPE) {

            if (designController != null && !(designController instanceof DefaultDesignController)) {

                designController.setScreenBackground(this.view.findViewById(R.id.linearLayoutRootCameraFragment));

            } else {

                this.view.findViewById(R.id.linearLayoutRootCameraFragment).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_27_34_41));

            }

        } else {

            if (designController != null && !(designController instanceof DefaultDesignController)) {

                designController.setScreenBackground(this.view.findViewById(R.id.linearLayoutRootCameraFragment));
                designController.setScreenBackground(this.view.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment));
                designController.setScreenSolidBackground(relativeLayoutCameraTitle2);
                DesignController.setStateListDrawable(view.findViewById(R.id.textViewAddQuickButtonsCameraFragment), "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
                DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", -1);

                // -1 is the default passed in when no icon colour is configured. Both branches
                // show the menu image and differ only in the quick-buttons pager background.
                final int iconColor = DesignController.getColor("iconColor", -1);

                if (iconColor == -1) {

                    imageMenu.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera).setBackgroundColor(getContext().getResources().getColor(R.color.dark_47_58_70));

                } else {

                    imageMenu.setVisibility(View.VISIBLE);
                    this.designController.setScreenBackground(view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera));

                }

                // A stored navigation logo at most 260 wide and 100 high is used as stored, and a
                // larger one is requested at 181x61. When the fetcher returns null, the design
                // controller's fallback method supplies the drawable; with no stored size the logo
                // is left alone.
                StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
                Size imageSizeX = storedImageFetcher.getImageSize("navigation_bar_logo");
                Drawable storedImage, bitmapDrawable;

                if (imageSizeX != null) {

                    if (imageSizeX.getHeight() <= 100 && imageSizeX.getWidth() <= 260) {

                        storedImage = storedImageFetcher.getImage("navigation_bar_logo");
                        bitmapDrawable = storedImage == null ? this.designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", storedImage) : storedImage;

                        imageMenu.setBackground(bitmapDrawable);

                    } else {

                        storedImage = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                        bitmapDrawable = storedImage == null ? this.designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", storedImage) : storedImage;

                        imageMenu.setBackground(bitmapDrawable);

                    }

                }

            } else {

                // The default design uses the bundled small logo at its own size.
                setAppLogo();

            }

        }

        // Only the camera screen gets quick buttons; the controller is also registered as the
        // global edit listener, which release() clears.
        if (screenType == CameraScreenType.CAMERA_TYPE) {
            mQuickButtonsController = new QuickButtonsController();
            mQuickButtonsController.setupQuickButtonsView(getActivity(), this, view, cameraId);
            ConstantsRisco.setQuickButtonsEditListener(mQuickButtonsController);

            if (designController != null && !(designController instanceof DefaultDesignController)) {

                designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeaderCameraFragment));
                designController.setGeneralTextColor(mTextViewTitle);

                // A configured title colour from the colour map overrides the general text colour
                // set just above.
                ComplexColor appBarComplex = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");

                if (appBarComplex != null) {

                    final int rightColor = appBarComplex.getHexColor();

                    mTextViewTitle.setTextColor(rightColor);

                }

                designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

            }

        }

        // Enables onOptionsItemSelected, where the home item is handled as back.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Lets the bundled logo take its own size by switching the image to WRAP_CONTENT before
     * setting it.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();

        imageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(imageLayoutParams);

        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Set the Take Image View icon according to Enable status
     */
    private void adjustTakeImageButton() {
        // getResources fails on a fragment that is not attached, so the icon update stops when
        // there is no activity. Callers go through takeImageButtonEnable, which sets the enabled
        // state first because this method reads it.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (takeImageButton == null) {
            return;
        }

        // An enabled button gets the coloured icon, tinted by a custom design; a disabled one gets
        // the grey icon.
        Drawable imageDrawable;
        if (takeImageButton.isEnabled()) {
            imageDrawable = getResources().getDrawable(R.drawable.cameras_stills_icon);

            if (designController != null && !(designController instanceof DefaultDesignController)) {

                designController.setIconColor(imageDrawable);
            }

        } else {
            imageDrawable = getResources().getDrawable(R.drawable.cameras_stills_icon_gray);
        }
        takeImageButton.setCompoundDrawablesWithIntrinsicBounds(null, imageDrawable, null, null);
    }

    /**
     * Set the Save Image View icon according to Enable status
     */
    private void adjustSaveImageButton() {
        // Same pattern as adjustTakeImageButton for the save button, reached through
        // saveImageButtonEnable.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (saveButton == null) {
            return;
        }

        Drawable imageDrawable;
        if (saveButton.isEnabled()) {
            imageDrawable = getResources().getDrawable(R.drawable.camera_download_icon);

            if (designController != null && !(designController instanceof DefaultDesignController)) {

                designController.setIconColor(imageDrawable);
            }

        } else {
            imageDrawable = getResources().getDrawable(R.drawable.camera_download_icon_gray);
        }
        saveButton.setCompoundDrawablesWithIntrinsicBounds(null, imageDrawable, null, null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Turns back on the manager callbacks that onPause turned off.
        if (videoManager != null) {
            videoManager.setActive(true);
        }

        // Resuming puts the shared pause flag back to true, which onPause later reads to decide
        // whether to reset the live label.
        CameraFragment.isPause.set(true);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean isLandscape = false;
        // Releases the orientation that onCreateView pinned while building the view.
        if (screenType != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Landscape hides the action bar. In portrait the camera screen hides and locks it and
        // shows its own header, while the other screens hide the header and rely on the action
        // bar.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            ((MainScreen) activity).actionBarHide();
        } else {
            if (screenType == CameraScreenType.CAMERA_TYPE) {
                ((MainScreen) activity).actionBarHide();
                ((MainScreen) activity).actionBarLock(true);
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            } else {
                mRelativeLayoutHeader.setVisibility(View.GONE);
            }
        }

        // Paired with the unregisterReceiver call in onPause.
        IntentFilter lockFilter = new IntentFilter("risco.system.status.broadcast");
        activity.registerReceiver(systemStatusBroadcastReciver, lockFilter);

        // The quick-buttons system refresh listener runs only between onResume and onPause.
        if (mQuickButtonsController != null) {
            mQuickButtonsController.startOnSystemRefreshListener();
            mQuickButtonsController.updateFragments(getChildFragmentManager());
        }

        Log.i(TAG, "On Resume isLoadingVideo: " + isLoadingVideo);
        // Removes a leftover overlay unless a live stream is still loading.
        if (!isLoadingVideo) {
            setLoadingImageViewVisibility(View.GONE, null);
        }
        Log.i(TAG, "On Resume isTakingImage: " + isTakingImage.get());

        // getAndSet(false) means the retry runs at most once per permission request, and only if
        // storage permission was granted.
        if (CameraFragment.isCallPermission.getAndSet(false)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                callTakeImage();
            }
        }

        // Rebuilding the view produces portrait sizes, so landscape is applied again here.
        if (isLandscape) {
            setLandscapeView();
        }
        // Refreshes the camera type, which may have changed in the global system since the screen
        // was built.
        IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
        if (camera != null) {
            mCameraType = camera.getType();
        }

        // The flag is cleared before live view starts, so the automatic start happens once.
        if (mShouldStartLive) {
            mShouldStartLive = false;
            onVideoSizeChanged(1280, 720);
            liveWasPressed();

        }

        // After a record permission request the label goes back to Record, so the next press on
        // the live button tries recording again.
        if (shouldshowRecord) {
            shouldshowRecord = false;
            changeIcon(R.drawable.camera_record_button, R.string.record);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Done before the layout changes: the last fully visible thumbnail is stored for the
        // scroll restore in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIntegerCameraSelectedPos = ((LinearLayoutManager) mRecyclerViewCameraFragment.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        }
        super.onConfigurationChanged(newConfig);
        // Open dialogs from the shared manager are dismissed on rotation.
        DialogManager.getInstance().dismissDialog();

        // On the camera screen a rotation removes the walkthrough by popping the back stack.
        if (screenType == CameraScreenType.CAMERA_TYPE) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            WalkthroughFragment walkthroughFragment = (WalkthroughFragment)
                    fragmentManager.findFragmentByTag("WalkthroughFragment");

            if (walkthroughFragment != null) {
                fragmentManager.popBackStack();

            }
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Portrait restores the position 100 ms later, first with scrollToPosition and then
            // with scrollTo using the saved x offset.
            mScrollPositionThumbnails = mRecyclerViewCameraFragment.getScrollX();
            setLandscapeView();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitView();
            mRecyclerViewCameraFragment.postDelayed(() -> {
                mRecyclerViewCameraFragment.scrollToPosition(mIntegerCameraSelectedPos);
                mRecyclerViewCameraFragment.scrollTo(mScrollPositionThumbnails, 0);
            }, 100);

        }

        // After 96 ms the action bar title colour is applied again; the activity is read inside
        // the runnable because the fragment may have been detached by then.
        view.postDelayed(() -> {

            FragmentActivity activitySafe = getActivity();

            if (designController != null && activitySafe != null) {

                designController.setActionBarTitleTextColor(activitySafe.getActionBar(), activitySafe);

            }

        }, 96);

    }

    @Override
    public void onPause() {

        // The manager stops delivering callbacks while the fragment is paused; onResume turns them
        // back on.
        if (videoManager != null) {
            videoManager.setActive(false);
        }

        // The camera screen unlocks the action bar locked in onResume, hands focus to ALARM_TYPE,
        // resets the live label while isPause holds, and stops two-way talk.
        if (screenType == CameraScreenType.CAMERA_TYPE) {
            ((MainScreen) getActivity()).actionBarLock(false);
            alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
            if (CameraFragment.isPause.get()) {
                changeIcon(R.drawable.live_view_button, R.string.live_view);
            }
            riscoCamView.stopTalk();
        }
        // Paired with the registration in onResume.
        getActivity().unregisterReceiver(systemStatusBroadcastReciver);

        RGSystem rgSystem = RGSystem.getInstance();
        // When there is no alarm, or RGSystem reports that particular design, the action bar is
        // shown again. If neither the camera nor the gallery fragment, found by their enum-name
        // tags, is visible, portrait is forced as well.
        if (rgSystem.getSystemStatusCode() != RGSystem.SystemStatusCode.ALARM || RGSystem.getInstance().isFeenstraDesign()) {
            FragmentManager fragmentMan = getActivity().getSupportFragmentManager();
            CameraFragment cameraFragment = (CameraFragment) fragmentMan.findFragmentByTag(CameraScreenType.CAMERA_TYPE.name());
            CameraFragment galleryFragment = (CameraFragment) fragmentMan.findFragmentByTag(CameraScreenType.EVENT_LOG_TYPE.name());

            if ((cameraFragment != null && cameraFragment.isVisible()) || (galleryFragment != null && galleryFragment.isVisible())) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((MainScreen) activity).actionBarShow();
                }
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ((MainScreen) activity).actionBarShow();
                }
            }
        }

        if (mQuickButtonsController != null) {
            mQuickButtonsController.stopOnSystemRefreshListener();

        }

        // A walkthrough left on top is popped when this screen pauses.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        WalkthroughFragment walkthroughFragment = (WalkthroughFragment)
                fragmentManager.findFragmentByTag("WalkthroughFragment");

        if (walkthroughFragment != null) {
            fragmentManager.popBackStack();
        }

        // Repeats the label and talk reset for IP camera screens unless a record permission
        // request is pending.
        if (this.screenType == CameraScreenType.CAMERA_TYPE && VideoEventManager.isCameraIP(cameraId) && !shouldshowRecord) {

            if (CameraFragment.isPause.get()) {
                changeIcon(R.drawable.live_view_button, R.string.live_view);
            }

            if (riscoCamView != null) {
                riscoCamView.stopTalk();
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown order: the manager is released, then the free-space check is removed so it
        // cannot fire on a stopped recording, then clip and live playback stop, the MSD dialog
        // closes, the label resets and release() frees the NVR and quick buttons.
        if (videoManager != null) {
            videoManager.releaseResources();
            videoManager = null;
        }
        videoManager = null;

        mHandlerMain.removeCallbacks(mRunnableHasFreeSpace);
        playFileVideoStop();
        stopRiscoCamVideo();
        dismissReportToMSDDialog();
        changeIcon(R.drawable.live_view_button, R.string.live_view);
        release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Mirrors the condition under which onCreate registered the listener.
        if (screenType != CameraScreenType.ALARM_TYPE) {
            SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);
        }
        // The adapter is detached from the RecyclerView before it is released and dropped.
        if (mRecyclerViewCameraFragment != null) {
            mRecyclerViewCameraFragment.setAdapter(null);
        }
        if (cameraAdapter != null) {
            cameraAdapter.release();
            cameraAdapter = null;
        }
        // Children of the camera frame are removed when the view is destroyed.
        if (view != null) {
            View frameLayoutInner = view.findViewById(R.id.frameLayoutCameraView);
            if (frameLayoutInner != null && frameLayoutInner instanceof FrameLayout) {
                ((FrameLayout) frameLayoutInner).removeAllViews();
            }
        }
    }

    /**
     * Synchronized, and each block sets to null the field it frees, so a second call skips what
     * the first already released.
     */
    private synchronized void release() {

        if (videoManager != null) {
            videoManager.releaseResources();
            videoManager = null;
        }
        // On the NVR camera recording stops before real-time play.
        if (mNvrCamera != null) {
            mNvrCamera.stopRecord();
            mNvrCamera.stopRealPlay();
            mNvrCamera = null;
        }

        if (mQuickButtonsController != null) {
            mQuickButtonsController.onDestroyView();
            mQuickButtonsController = null;
            ConstantsRisco.setQuickButtonsEditListener(null);
        }

        if (mQuickButtonsController != null) {
            mQuickButtonsController.releaseResorces();
            mQuickButtonsController = null;
            ConstantsRisco.setQuickButtonsEditListener(null);

        }
        // dismissPinCodeDialog also clears the portrait lock set while a PIN dialog was shown.
        dismissPinCodeDialog();

        final Activity activity = getActivity();

        // Clears the full-screen flag that setLandscapeView adds; an exception is only logged.
        if (activity != null) {

            try {

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled as back and consumed on non-alarm screens; alarm screens leave
        // every item to the activity.
        if (screenType != CameraScreenType.ALARM_TYPE) {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    backButtonWasPressed();
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onPlayFileVideoStart() {

    }

    @Override
    public void didFinishOperation() {
        // Called when a manager operation completes, possibly off the main thread, so all UI work
        // is posted and dropped if the activity is gone.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        WeakReference<Activity> fWeakActivity = new WeakReference<>(activity);
        activity.runOnUiThread(() -> {
            if (fWeakActivity.get() == null) {
                return;
            }
            isTakingImage.set(false);

            if (this.takeImageButton != null) {
                takeImageButtonEnable(true);
            }
            setConsumingBatteryMessageViewVisibility(View.GONE);
            setLoadingImageViewVisibility(View.GONE, null);

            // Slot 0 is refreshed only if its holder is attached and still shows its loading text;
            // passing a null path marks it as loaded without an image.
            if (mRecyclerViewCameraFragment != null && cameraAdapter != null) {
                if (mRecyclerViewCameraFragment.findViewHolderForAdapterPosition(0) == null) {
                    return;
                }
                FrameLayout itemView = (FrameLayout) mRecyclerViewCameraFragment.findViewHolderForAdapterPosition(0).itemView;
                if (itemView != null) {
                    TextView textViewLoading = (TextView) itemView.findViewById(R.id.textViewLoading);

                    if (textViewLoading.getVisibility() == View.VISIBLE) {
                        setImageOnThumbnail(0, null, cameraId, null);
                    }
                }
            }
            // The null arguments leave the live and save button states to the listener unchanged,
            // as in the other buttonsStatusHasChanged calls here.
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(null, true, null);
            }
        });
    }

    @Override
    public void didReceiveNewImages(ArrayList<Pair<Integer, String>> array) {
        if (cameraAdapter == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // On the alarm screen, receiving images makes the alarm manager of the shared main screen
        // show its take-picture button.
        if (array.size() > 0) {
            activity.runOnUiThread(() -> {
                MainScreen mainScreen = SharedState.getInstance().getMainScreen();
                if (mainScreen != null) {
                    AlarmManager alarmManager = mainScreen.getAlarmManager();
                    if (alarmManager != null) {
                        if (screenType == CameraScreenType.ALARM_TYPE) {
                            alarmManager.setTakePictureButtonVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(activity);

        // The pairs are copied before posting, so the posted work iterates its own list.
        ArrayList<Pair<Integer, String>> finalArray = new ArrayList<>();
        finalArray.addAll(array);

        activity.runOnUiThread(() -> {
            if (fWeakActivity.get() == null) {
                return;
            }

            // Slots are filled in list order from 0: the third pair goes to slot 2. Each pair
            // holds the camera id first and the image path second.
            int counter = 0;
            if (finalArray.size() > 0 && !isLoadingVideo) {
                setLoadingImageViewVisibility(View.GONE, null);
            }
            for (Pair<Integer, String> item : finalArray) {
                int cameraId = item.first;
                setImageOnThumbnail(counter++, item.second, cameraId, null);

            }
        });
    }

    /**
     * Makes a thumbnail for one recorded clip. The file is opened on a free IPlaySDK port, the
     * first decoded frame is captured to a JPEG next to it, and the slot after the event's images
     * is filled on the main thread.
     */
    @Override
    public void didReceiveNewVideos(int imageNum, Pair<Integer, String> array) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A pair with an empty file name skips the decoding and falls through to the final post
        // with a null path.
        if (!TextUtils.isEmpty(array.second)) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            final File videoFilesDir = VideoEventManager.getVideoFilesDir(activity);
            final String videoFile = new File(videoFilesDir, array.second).getAbsolutePath();

            // PLAYOpenFile returns non-zero when the file opened. Playing with a null surface
            // decodes without drawing anything.
            final int port = IPlaySDK.PLAYGetFreePort();
            int openFile = IPlaySDK.PLAYOpenFile(port, videoFile);
            if (openFile != 0) {
                IPlaySDK.PLAYPlay(port, (SurfaceView) null);

                final File videoFilesDirForImage = VideoEventManager.getVideoFilesDir(activity);
                // The thumbnail path is the clip name with ".jpg" appended, in the same video
                // directory.
                final File imagePathSnapPicture = new File(videoFilesDirForImage, array.second + ".jpg");
                if (imagePathSnapPicture.exists()) {
                    // The event log reuses an existing JPEG and closes the port at once; other
                    // screens delete it so a new frame is captured.
                    if (this.screenType == CameraScreenType.EVENT_LOG_TYPE) {
                        final WeakReference<Activity> fWeakActivity = new WeakReference<>(activity);
                        mHandlerMain.post(() -> {
                            if (fWeakActivity.get() == null) {
                                return;
                            }
                            // Video slots come after the image slots: with 3 images, imageNum 1
                            // goes to slot 3 + 1 = 4.
                            int imageNumber = VideoEventManager.numberOfImagesInEvent(videoEvent);
                            if (!isLoadingVideo) {
                                setLoadingImageViewVisibility(View.GONE, null);
                            }
                            setImageOnThumbnail(imageNumber + imageNum, imagePathSnapPicture.getAbsolutePath(), array.first, array.second);

                        });

                        IPlaySDK.PLAYStop(port);
                        IPlaySDK.PLAYCloseFile(port);
                        return;
                    }
                    imagePathSnapPicture.delete();
                }
                final String imagePath = imagePathSnapPicture.getAbsolutePath();
                // grab the first decoded frame of the video as its thumbnail
                IPlaySDK.PLAYSetDisplayCallBack(port, (nPort, pBuf, nSize, nWidth, nHeight, nStamp, nType, pUserData) -> {
                    // The callback unregisters itself first, so only the first frame is captured,
                    // and it releases the latch after writing the picture.
                    IPlaySDK.PLAYSetDisplayCallBack(port, null, 0L);

                    IPlaySDK.PLAYCatchPic(port, imagePath);

                    countDownLatch.countDown();
                }, 0L);

                try {

                    // The wait ends after 1000 ms whether or not a frame arrived, and it blocks
                    // the calling thread for that time.
                    countDownLatch.await(1000, TimeUnit.MILLISECONDS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The port is stopped and its file closed whatever the capture did; exceptions are
                // only logged.
                try {
                    IPlaySDK.PLAYStop(port);
                    IPlaySDK.PLAYCloseFile(port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final WeakReference<Activity> fWeakActivity = new WeakReference<>(activity);
                mHandlerMain.post(() -> {
                    if (fWeakActivity.get() == null) {
                        return;
                    }
                    int imageNumber = VideoEventManager.numberOfImagesInEvent(videoEvent);
                    if (!isLoadingVideo) {
                        setLoadingImageViewVisibility(View.GONE, null);
                    }
                    setImageOnThumbnail(imageNumber + imageNum, imagePath, array.first, array.second);
                });
                return;
            }

        }
        // Reached when the name is empty or the file did not open: the slot is filled with the
        // clip name but no thumbnail path.
        final WeakReference<Activity> fWeakActivity = new WeakReference<>(activity);
        mHandlerMain.post(() -> {
            if (fWeakActivity.get() == null) {
                return;
            }
            int imageNumber = VideoEventManager.numberOfImagesInEvent(videoEvent);
            if (!isLoadingVideo) {
                setLoadingImageViewVisibility(View.GONE, null);
            }
            setImageOnThumbnail(imageNumber + imageNum, null, array.first, array.second);

        });

    }

    @Override
    public void didFinishSnapshot(int cameraId, String url) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A snapshot from a P2P camera runs over its live stream, so that stream is stopped
            // once the image arrives.
            IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
            if (camera != null) {
                if (camera.getType() == CameraType.DAHUA_P2P) {
                    stopRiscoCamVideo();
                }
            }
            // The taking flag and overlay are cleared only when no live video is loading, so a
            // pending stream keeps its loading overlay.
            if (!isLoadingVideo) {
                isTakingImage.set(false);
                setLoadingImageViewVisibility(View.GONE, null);
            }
            setConsumingBatteryMessageViewVisibility(View.GONE);
            takeImageButtonEnable(true);

            // A null URL keeps the old image and leaves save disabled. The NVR path also calls
            // this method, with its snapshot session id as the camera id.
            if (url != null) {
                cameraImageView.setImageURI(Uri.parse(url));
                saveButton.setEnabled(true);
                saveImageButtonEnable(true);
            }
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(null, true, null);
            }
        });

    }

    /**
     * Same flow as didFinishSnapshot, for results delivered as a Bitmap.
     */
    @Override
    public void didFinishSnapshotImage(int cameraId, Bitmap bitmap) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
            if (camera != null) {
                if (camera.getType() == CameraType.DAHUA_P2P) {
                    stopRiscoCamVideo();
                }
            }
            if (!isLoadingVideo) {
                isTakingImage.set(false);
                setLoadingImageViewVisibility(View.GONE, null);
            }
            setConsumingBatteryMessageViewVisibility(View.GONE);
            takeImageButtonEnable(true);

            if (bitmap != null) {
                cameraImageView.setImageBitmap(bitmap);
                saveButton.setEnabled(true);
                saveImageButtonEnable(true);
            }
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(null, true, null);
            }
        });

    }

    @Override
    public void didGetVideoEvent(VideoEvent videoEvent) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            this.videoEvent = videoEvent;
            // Without an event, or with an event that has no images, no image callback will hide
            // the overlay, so it is hidden here.
            if (this.videoEvent == null || VideoEventManager.numberOfImagesInEvent(this.videoEvent) == 0) {
                setLoadingImageViewVisibility(View.GONE, null);
            }
        });
    }

    @Override
    public void didFailOperation(int cameraId, String message, int exception) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The UI reset is posted to the main thread, while the dialog is requested right away from
        // the calling thread.
        activity.runOnUiThread(() -> {
            setLoadingImageViewVisibility(View.GONE, null);
            setConsumingBatteryMessageViewVisibility(View.GONE);
            takeImageButtonEnable(true);
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(null, true, null);
            }
        });
        // A non-zero exception code picks the dialog by code. Otherwise the message is shown, and
        // an empty message becomes the request-timed-out text.
        if (exception != 0) {
            DialogManager.getInstance().showErrorDialog(getActivity(), exception, getString(R.string.connection_error));
        } else {

            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.request_timed_out);
            }

            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.connection_error));
        }
    }

    @Override
    public void didFindCameraInfo(int cameraId) {
        // A camera screen opened without a camera adopts the first id reported, together with its
        // type.
        if (screenType == CameraScreenType.CAMERA_TYPE && this.cameraId == -1) {
            this.cameraId = cameraId;
            IpCamera camera = RGSystem.getInstance().getCamera(this.cameraId);
            if (camera != null) {
                mCameraType = camera.getType();
            }
        }
        // With a thumbnail selected, IP status is reported to the listener only for the selected
        // thumbnail's camera; info for other cameras is ignored.
        if (camerasImageThumbnailSelected != null) {

            isThumnailIsNotDetectec = false;
            if (camerasImageThumbnailSelected.getCameraId() != cameraId) {
                return;
            }
            if (VideoEventManager.isCameraIP(cameraId)) {
                if (this.listener != null) {
                    this.listener.hasIpCameraInEvent(true);
                }
            } else {
                if (this.listener != null) {
                    this.listener.hasIpCameraInEvent(false);
                }
            }
        }
    }

    @Override
    public void alarmViewShown() {
        // When the alarm overlay appears over a non-alarm screen, playback stops: the clip on the
        // event log, live video on the camera screen.
        if (this.screenType != CameraScreenType.ALARM_TYPE) {
            if (this.screenType == CameraScreenType.EVENT_LOG_TYPE) {
                playFileVideoStop();
            } else {
                stopRiscoCamVideo();
            }
        }
    }

    @Override
    public void alarmViewHidden() {
        // When the overlay hides, the event log reports the selected thumbnail's IP status again,
        // so the host can restore its buttons.
        if (this.screenType == CameraScreenType.EVENT_LOG_TYPE) {
            if (camerasImageThumbnailSelected != null) {
                if (VideoEventManager.isCameraIP(camerasImageThumbnailSelected.getCameraId())) {
                    if (this.listener != null) {
                        this.listener.hasIpCameraInEvent(true);
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.hasIpCameraInEvent(false);
                    }

                }
            }
        }
    }

    @Override
    public void onStreamingError(String errorMessage) {
        // A streaming error stops the stream, shows the missing-video panel outside alarm screens,
        // enables the buttons again, resets the label, hides the talk control and forgets the
        // video size.
        if (this.getActivity() != null) {
            stopRiscoCamVideo();
            setLoadingImageViewVisibility(View.INVISIBLE, null);
            if (screenType != CameraScreenType.ALARM_TYPE && mRelativeLayoutMissingVideoFragment != null) {
                mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
            }
            liveButton.setEnabled(true);
            takeImageButtonEnable(true);
            changeIcon(R.drawable.live_view_button, R.string.live_view);
            if (screenType == CameraScreenType.ALARM_TYPE) {
                mImageButtonTalkAlarm.setVisibility(View.INVISIBLE);
            } else {
                mRelativelayoutTalk.setVisibility(View.GONE);
            }

            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(true, null, null);
            }

            mWidthVideo = 0;
            mHeightVideo = 0;
        }
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
    }

    @Override
    public void onWifiSignalChanged(int strength) {
        // Signal thresholds: 30 or less is poor, 31 to 60 good and above 60 excellent; for example
        // 45 shows the good icon.
        if (strength <= 30) {
            mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_poor);
        } else if (strength <= 60) {
            mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_good);
        } else {
            mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_excellent);
        }
        mImageViewWifiStrength.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartStreamingSession() {
        // Gated on isLoadingVideo, so only the first start after showLiveVideo acts; the flag is
        // cleared at once.
        if (this.getActivity() != null && isLoadingVideo) {
            isLoadingVideo = false;
            if (riscoCamView != null) {
                riscoCamView.onStreamPlayStarted();
            }
            setLoadingImageViewVisibility(View.GONE, null);
            liveButton.setEnabled(true);

            takeImageButtonEnable(true);
            if (screenType != CameraScreenType.EVENT_LOG_TYPE) {
                liveButton.setVisibility(View.VISIBLE);
            }
            // The Record label means the next press of the live button starts recording, because
            // liveWasPressed compares the label.
            changeIcon(R.drawable.camera_record_button, R.string.record);
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(true, null, true);
            }

            // While streaming, save is enabled only on the event log; other screens disable it.
            if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
                saveButton.setEnabled(true);
                saveImageButtonEnable(true);
            } else {
                saveImageButtonEnable(false);
            }
        }
    }

    @Override
    public void onEndStreamingSession() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final WeakReference<Activity> fWeakActivity = new WeakReference<>(activity);

        activity.runOnUiThread(() -> {

            // Skipped once the fragment is no longer added, because the posted work touches its
            // views and listener.
            if (fWeakActivity.get() == null || !this.isAdded()) {
                return;
            }

            riscoOnvifCameraPlayer.closePlayer();
            if (screenType != CameraScreenType.EVENT_LOG_TYPE) {
                liveButton.setVisibility(View.VISIBLE);
                liveButton.setEnabled(true);
            }
            if (screenType == CameraScreenType.ALARM_TYPE) {
                mImageButtonTalkAlarm.setVisibility(View.INVISIBLE);
            } else {
                mRelativelayoutTalk.setVisibility(View.GONE);
            }
            // Outside the event log, save is disabled only when the still image is hidden, so a
            // snapshot on screen stays saveable.
            if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
                saveImageButtonEnable(true);
            } else {
                if (cameraImageView.getVisibility() != View.VISIBLE) {
                    saveImageButtonEnable(false);
                }
            }
            changeIcon(R.drawable.live_view_button, R.string.live_view);
            if (this.listener != null) {
                this.listener.buttonsStatusHasChanged(true, true, false);
            }
            // Focus returns to ALARM_TYPE and the known video size is reset to 0 when the stream
            // ends.
            alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);

            mWidthVideo = 0;
            mHeightVideo = 0;
        });

    }

    @Override
    public void onPlayFileVideoEnd() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(activity);
        activity.runOnUiThread(() -> {
            if (fWeakActivity.get() == null) {
                return;
            }
            // When a clip ends, playback is stopped and the selected thumbnail's image is shown
            // again in the camera box.
            playFileVideoStop();
            cameraImageView.setImageDrawable(camerasImageThumbnailSelected.getDrawable());
        });
    }

    public void initVideoSize() {
        // Does nothing once the fragment is detached, being removed or has no riscoCamView.
        if (isDetached() || isRemoving() || getActivity() == null || riscoCamView == null) {
            return;
        }
        // A 1280x960 video is assumed here; the stream's real size is not read.
        mWidthVideo = 1280;
        mHeightVideo = 960;
        Resources resources = getResources();
        // In landscape only the recording indicator is moved, to the end with its original
        // margins; the portrait fitting below is skipped.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams recordingIndicatorParams = new FrameLayout.LayoutParams(paramsOfLinearLayoutRecordingIndicator.width, paramsOfLinearLayoutRecordingIndicator.height);
            recordingIndicatorParams.setMargins(paramsOfLinearLayoutRecordingIndicator.leftMargin,
                    paramsOfLinearLayoutRecordingIndicator.topMargin,
                    paramsOfLinearLayoutRecordingIndicator.rightMargin,
                    paramsOfLinearLayoutRecordingIndicator.bottomMargin);
            recordingIndicatorParams.gravity = Gravity.END;
            mLinearLayoutRecordingIndicator.setLayoutParams(recordingIndicatorParams);
            return;
        }

        // Falls back to the screen width, and three quarters of it, when the camera box width has
        // not been computed.
        int viewWidth = (int) cameraImageWidth;
        int viewHeight = (int) (cameraImageWidth * 3.0f / 4.0f);
        if (viewWidth <= 0) {
            viewWidth = resources.getDisplayMetrics().widthPixels;
        }
        if (viewHeight <= 0) {
            viewHeight = resources.getDisplayMetrics().widthPixels * 3 / 4;
        }

        // fit the video size into the view, keeping the aspect ratio
        float videoHeight = 960;
        // For a 1080x810 box: scale = 960 / 810 ≈ 1.185, giving round(1280 / 1.185) = 1080 by 810.
        // For a 1000x800 box the width comes out as 1067 and is too wide, so it is refitted by
        // width: 1280 / 1000 = 1.28 gives 1000x750.
        float scale = videoHeight / viewHeight;
        float videoWidth = 1280;
        int scaledWidth = Math.round(videoWidth / scale);
        int scaledHeight = Math.round(videoHeight / scale);
        if (scaledWidth > viewWidth) {
            float widthScale = videoWidth / viewWidth;
            scaledWidth = Math.round(videoWidth / widthScale);
            scaledHeight = Math.round(videoHeight / widthScale);
        }
        riscoCamView.getLayoutParams().width = scaledWidth;
        riscoCamView.getLayoutParams().height = scaledHeight;

        // The offsets centre the video in the box. In the 1000x800 example offsetY = (800 - 750) /
        // 2 = 25, which moves the talk button's bottom margin and the indicator's top margin by 25
        // px.
        int offsetX = (viewWidth - scaledWidth) / 2;
        int offsetY = (viewHeight - scaledHeight) / 2;

        FrameLayout.LayoutParams talkAlarmParams = new FrameLayout.LayoutParams(paramsOfImageButtonTalkAlarm.width, paramsOfImageButtonTalkAlarm.height);
        talkAlarmParams.setMargins(paramsOfImageButtonTalkAlarm.leftMargin + offsetX, 0, 0, paramsOfImageButtonTalkAlarm.bottomMargin + offsetY);
        talkAlarmParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        mImageButtonTalkAlarm.setLayoutParams(talkAlarmParams);

        FrameLayout.LayoutParams recordingIndicatorParams = new FrameLayout.LayoutParams(paramsOfLinearLayoutRecordingIndicator.width, paramsOfLinearLayoutRecordingIndicator.height);
        recordingIndicatorParams.setMargins(paramsOfLinearLayoutRecordingIndicator.leftMargin + offsetX,
                paramsOfLinearLayoutRecordingIndicator.topMargin + offsetY,
                paramsOfLinearLayoutRecordingIndicator.rightMargin,
                paramsOfLinearLayoutRecordingIndicator.bottomMargin);
        recordingIndicatorParams.gravity = Gravity.END;
        mLinearLayoutRecordingIndicator.setLayoutParams(recordingIndicatorParams);

        // The PTZ arrows and the info animation are sized to cover exactly the scaled video.
        mRelativeLayoutPtzArrows.getLayoutParams().width = riscoCamView.getLayoutParams().width;
        mRelativeLayoutPtzArrows.getLayoutParams().height = riscoCamView.getLayoutParams().height;
        mImageViewPtzInfoAnim.getLayoutParams().width = riscoCamView.getLayoutParams().width;
        mImageViewPtzInfoAnim.getLayoutParams().height = riscoCamView.getLayoutParams().height;

        // Below Android N the surface buffer is fixed to the scaled size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mSurfaceViewRiscoCamView.getHolder().setFixedSize(scaledWidth, scaledHeight);
        }
    }

    @Override
    public void onPositiveButtonPressed() {
        // Reports only while the record still has an MSD that has not expired; this matches the
        // check in onReportToMSDClick that opened the dialog.
        if (tcpLogRecord.getMsd() != null && !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
            DialogManager.getInstance().showLoadingDialog(getActivity(), null);
            WeakReference<Activity> fWeakActivity = new WeakReference<>(getActivity());
            // Runs off the main thread: it authenticates with the stored user credentials and
            // stops there on failure, then sends the MSD tag with this user's token, session and
            // site.
            ICAPI.execute(() -> {

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                boolean isSuccess = icapi.authenticate(fWeakActivity.get(), user.getUserName(), user.getPassword());

                if (!isSuccess) {
                    return;
                }

                MSDHandle handle = icapi.msdHandle(rgSystem.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()), tcpLogRecord.getMsd().getMsdTag());

                Activity activity = fWeakActivity.get();
                // The response state is checked before the activity null check, and the result
                // dialog is shown on the main thread.
                boolean isError = ICAPI.isError(activity, handle.getResponseState());
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (fWeakActivity.get() == null) {
                        return;
                    }
                    DialogManager.getInstance().dismissDialog();
                    if (!isError) {
                        new RiscoAlertDialog(CameraFragment.this.getActivity(), getString(R.string.alerts),
                                getString(R.string.event_reported, tcpLogRecord.getEventName()), getString(R.string.ok), false).show();
                        // After a successful report the MSD is removed, so a later
                        // onReportToMSDClick shows the expired message instead of reporting twice.
                        tcpLogRecord.setMsd(null);
                    }
                });

            });
        }
    }

    @Override
    public void onNegativeButtonPressed() {

    }

    public void playFileVideoStop() {
        // Live video is stopped, the overlay hidden and focus handed back on every call; the rest
        // runs only while a clip is playing.
        stopRiscoCamVideo();
        setLoadingImageViewVisibility(View.GONE, null);
        alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
        if (!isFilePlaying) {
            return;
        }
        isFilePlaying = false;
        if (camerasImageThumbnailSelected != null) {
            cameraImageView.setImageDrawable(camerasImageThumbnailSelected.getDrawable());
        }
        // The thumbnail gets its play icon back, and the model is marked as not playing, only when
        // the selected slot holds a clip.
        if (camerasImageThumbnailSelected != null && !TextUtils.isEmpty(mCameraView.getVideoFileName())) {

            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            Drawable imageDrawable = DesignController.ResourcesCompatSupport(activity, R.drawable.live_view_button);

            mImageViewThumbnailSelected.setImageDrawable(imageDrawable);

            if (designController != null) {

                designController.setImageColor(mImageViewThumbnailSelected);

            }

            mCameraView.setPlaying(false);
            cameraAdapter.notifyDataSetChanged();
        }

    }

    public void playFileVideoStop(boolean destroy) {
        // With destroy set, riscoCamView stops all its actions first if it is showing; afterwards
        // a fresh ONVIF player replaces the old one in its container.
        if (destroy && riscoCamView.getVisibility() == View.VISIBLE) {
            riscoCamView.stopAllActions();
        }
        playFileVideoStop();
        rootViewOfOnvifCameraPlayer.removeAllViews();
        riscoOnvifCameraPlayer = new RiscoOnvifCameraPlayer(view.getContext());
        riscoOnvifCameraPlayer.setVisibility(View.GONE);
        rootViewOfOnvifCameraPlayer.addView(riscoOnvifCameraPlayer);
    }

    private void playFileVideoToggle() {
        // Three cases: a playing clip pauses, a clip paused at a position above 0 resumes there,
        // and a clip at position 0 starts from the beginning.
        if (this.isFilePlaying) {
            playFileVideoPause();
        } else if (filePlayPosition > 0.0f) {
            playFileVideoResume(filePlayPosition);
        } else if (!this.isFilePlaying && filePlayPosition == 0.0f) {
            playFileVideoStart(mCameraView.getVideoFileName(), true);
        }
    }

    private void playFileVideoPause() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The position is kept only when above 0, so a 0 returned here does not erase a saved
        // position.
        float newFilePlayPosition = riscoCamView.pauseFilePlay();

        if (newFilePlayPosition > 0.0f) {
            filePlayPosition = newFilePlayPosition;
        }

        isFilePlaying = false;
        // A paused clip gives focus back to ALARM_TYPE and shows the play icon on the thumbnail.
        alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);

        Drawable imageDrawable = DesignController.ResourcesCompatSupport(activity, R.drawable.live_view_button);

        mImageViewThumbnailSelected.setImageDrawable(imageDrawable);

        if (designController != null) {
            designController.setImageColor(mImageViewThumbnailSelected);

        }

        mCameraView.setPlaying(false);
        cameraAdapter.notifyDataSetChanged();
    }

    private void playFileVideoResume(float filePlayPosition) {
        if (getActivity() == null) {
            return;
        }

        // Resumes at the saved position, takes focus for this screen type and shows the pause
        // icon.
        riscoCamView.resumeFilePlay(filePlayPosition, true);
        isFilePlaying = true;
        mImageViewThumbnailSelected.setImageResource(R.drawable.camera_pause_button);
        alarmInteractionListener.setNewCameraFragmentFocus(this.screenType);

        if (designController != null) {

            designController.setImageColor(mImageViewThumbnailSelected);

        }

        mCameraView.setPlaying(true);
        cameraAdapter.notifyDataSetChanged();
    }

    private void playFileVideoStart(String fileName, boolean startPlaying) {

        // Returns silently for a null name, a missing activity or a file that does not exist in
        // the video directory.
        if (fileName == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        final File videoFilesDir = VideoEventManager.getVideoFilesDir(getActivity());
        final File file = new File(videoFilesDir, fileName);
        if (!file.exists()) {
            return;
        }
        final String filePath = file.getAbsolutePath();
        // Clip playback uses riscoCamView and its surface, so the ONVIF player and the still image
        // are hidden.
        riscoOnvifCameraPlayer.setVisibility(View.GONE);
        cameraImageView.setVisibility(View.GONE);
        riscoCamView.setVisibility(View.VISIBLE);
        mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
        riscoCamView.requestLayout();
        riscoCamViewBase = riscoCamView;
        // initialize runs on the main thread after passing through riscoCamView's executor, so
        // isFilePlaying becomes true only when that posted work runs; the icon and model flags
        // below change at once.
        riscoCamView.getExecutorService().execute(() -> {
            riscoCamView.post(() -> {
                isFilePlaying = true;
                riscoCamView.initialize(getActivity(), this, filePath, startPlaying, cameraId);
            });
        });
        // Every slot's playing flag is cleared before the current one is marked.
        resetPlayCameraAdapter();
        alarmInteractionListener.setNewCameraFragmentFocus(this.screenType);
        mImageViewThumbnailSelected.setImageResource(R.drawable.camera_pause_button);

        if (designController != null) {

            designController.setImageColor(mImageViewThumbnailSelected);

        }

        mCameraView.setPlaying(true);
        cameraAdapter.notifyDataSetChanged();
    }

    private void resetPlayCameraAdapter() {

        for (CameraView view : mCameraViews) {
            view.setPlaying(false);
        }

        cameraAdapter.notifyDataSetChanged();
    }

    //region Set Actions on Elements
    public void takeImageWasPressed() {

        // Does nothing while the button is disabled or no camera is chosen (cameraId is -1).
        if (!takeImageButton.isEnabled() || cameraId == -1) {
            return;
        }

        // On the camera screen focus goes to ALARM_TYPE, and talk and live video stop before the
        // snapshot.
        if (screenType == CameraScreenType.CAMERA_TYPE) {
            alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
        }
        if (riscoCamView != null) {
            riscoCamView.stopTalk();
        }
        stopRiscoCamVideo();
        // When RGSystem requires a PIN, orientation is locked to portrait while the dialog is open
        // and unlocked on both outcomes; only a correct PIN goes on to callTakeImage.
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            lockOrientationChanges();
            DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    unlockOrientationChanges();
                    callTakeImage();
                }

                @Override
                public void onPINCodeCancel() {
                    unlockOrientationChanges();
                }
            });
            if (getActivity() == null) {

                return;

            }

            dialogPinCode.show(getActivity().getSupportFragmentManager(), null);
        } else {
            callTakeImage();
        }

    }

    final void callTakeImage() {

        Log.i(TAG, "callTakeImage: ");
        final FragmentActivity fragmentActivity = getActivity();
        // From Android M on, storage permission is checked at runtime; older releases take the
        // image directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                final WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(fragmentActivity);
                final WeakReference<CameraFragment> fWeakFragment = new WeakReference<>(this);
                // The runnable re-checks the permission and that the activity and fragment still
                // exist before it takes the image.
                Runnable runnable = () -> {
                    Activity activity = fWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    CameraFragment fragment = fWeakFragment.get();
                    if (fragment == null) {
                        return;
                    }

                    int checkSelfPermission1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (checkSelfPermission1 != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    takeImage();

                };
                // Set before the request, so onResume retries once after the permission dialog
                // closes.
                CameraFragment.isCallPermission.set(true);

                // The runnable is stored under the request code in the shared state map; running
                // it is left to whoever handles the permission result.
                SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);
                ActivityCompat.requestPermissions(fragmentActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
                return;
            } else if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                takeImage();
            }
        } else {
            takeImage();
        }
    }

    private void lockOrientationChanges() {
        // Locks to portrait while a PIN dialog is open; exceptions are ignored.
        try {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }
    }

    final void unlockOrientationChanges() {
        // Returns the orientation to UNSPECIFIED; called on both PIN outcomes and from
        // dismissPinCodeDialog.
        try {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e) {
        }
    }

    public void liveWasPressed() {
        try {
            setConsumingBatteryMessageViewVisibility(View.GONE);
            // The take-image button is enabled at the start of every press, before the live
            // button's own state is checked.
            takeImageButton.setEnabled(true);
            if (!liveButton.isEnabled()) {
                return;
            }
            // An ONVIF player left in its background state is brought back before it is used
            // again.
            if (riscoOnvifCameraPlayer.isInBackground()) {
                riscoOnvifCameraPlayer.setInBackground(false);
            }
            // On the alarm screen a camera that is not an IP camera has no live stream, so the
            // press only stops video.
            if (screenType == CameraScreenType.ALARM_TYPE && !VideoEventManager.isCameraIP(cameraId)) {
                stopRiscoCamVideo();
                return;
            }

            // the live button toggles between live view, record and stop
            String buttonText = liveButton.getText().toString();
            // The label works as a state machine and is compared to the localized strings ignoring
            // case: Record starts recording, Stop ends it and clears the button's animation, and
            // any other label (Live View) starts live video.
            if (buttonText.equalsIgnoreCase(getString(R.string.record))) {
                record(true);
                return;
            }
            if (buttonText.equalsIgnoreCase(getString(R.string.stop))) {
                record(false);
                liveButton.clearAnimation();
                return;
            }

            // With a PIN required, the fragment is held weakly, so a fragment that is gone by the
            // time the PIN is entered is skipped.
            if (RGSystem.getInstance().shouldEnterPinCode()) {
                lockOrientationChanges();
                final WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<>(this);
                DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        unlockOrientationChanges();
                        CameraFragment fragment = fWeakCameraFragment.get();
                        if (fragment == null) {
                            return;
                        }
                        fragment.showLiveVideo(fragment);
                    }

                    @Override
                    public void onPINCodeCancel() {
                        unlockOrientationChanges();
                    }
                });
                if (getActivity() == null) {
                    return;
                }
                dialogPinCode.show(getActivity().getSupportFragmentManager(), null);
            } else {
                showLiveVideo(this);
            }
        } catch (Exception e) {
            // Exceptions from the whole press are printed and swallowed.
            e.printStackTrace();
        }
    }

    //endregion

    public void dismissPinCodeDialog() {
        // Orientation is unlocked even when no dialog is held.
        if (mDialogPinCode != null && mDialogPinCode.isVisible()) {
            mDialogPinCode.dismiss();
        }
        mDialogPinCode = null;
        unlockOrientationChanges();
    }

    public void setCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension; 0 when the resource does not exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    // displays "Report to MS" dialog allowing the user to send the MSD to Monitoring Services
    protected void onReportToMSDClick() {
        // The dialog is offered only while the record has an unexpired MSD; otherwise, including
        // when it has no MSD, the expired error is shown.
        if (tcpLogRecord != null && tcpLogRecord.getMsd() != null && !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
            reportToMSDDialog = new RiscoAlertDialog(getActivity(), getString(R.string.report_to_ms),
                    getString(R.string.report_to_ms_alert_text, tcpLogRecord.getEventName()),
                    getString(R.string.yes), true);
            reportToMSDDialog.setButtonListener(this);
            reportToMSDDialog.show();
        } else {
            DialogManager.getInstance().showErrorDialog(getActivity(),
                    getActivity().getString(R.string.ms_event_expired_error),
                    getActivity().getString(R.string.report_to_ms));
        }
    }

    protected void unSelectedPreviousThumbnailImage() {
        // Talk stops, and the selection is cleared in the model for every slot and in the views of
        // the attached rows.
        if (riscoCamView != null) {
            riscoCamView.stopTalk();
        }
        for (CameraView cameraView : mCameraViews) {
            cameraView.setSelect(false);
        }
        // Only rows currently attached to the RecyclerView are visited, and the loop stops after
        // the first selected missing-image overlay.
        for (int i = 0; i < mRecyclerViewCameraFragment.getChildCount(); i++) {
            View child = mRecyclerViewCameraFragment.getChildAt(i);
            CameraImageThumbnails thumbnail = (CameraImageThumbnails) child.findViewById(R.id.cameraImageThumbnail);
            RelativeLayout missingThumbnail = (RelativeLayout) child.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
            if (thumbnail.isSelected()) {
                thumbnail.setSelected(false);
            }
            if (missingThumbnail.isSelected()) {
                missingThumbnail.setSelected(false);
                break;
            }
        }
        cameraAdapter.notifyDataSetChanged();
    }

    private void addThumbnailsToThumbnailsStripe(int photoPosition) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A placeholder slot with flag 0 and no file; setImageOnThumbnail later fills it and sets
        // flag 1.
        CameraView cameraView = new CameraView();
        cameraView.setIndex(photoPosition);
        cameraView.setFlag(0);
        cameraView.setVideoFileName(null);
        cameraView.setSelect(false);
        cameraView.setSelectFirst(false);

        mCameraViews.add(cameraView);
    }

    private synchronized void onThumbnailClick(CameraView cameraView) {
        // Used when only the model entry is known; nothing happens unless the entry has a bound
        // holder.
        CameraAdapter.ViewHolder holder = cameraView.getHolder();
        if (holder != null) {
            onThumbnailClick(holder.camerasImageButton, cameraView);
        }
    }

    private synchronized void onThumbnailClick(View view, CameraView cameraView) {
        this.mCameraView = cameraView;
        CameraImageThumbnails thumbnail;
        // A click on the missing-image overlay is redirected to the thumbnail view that sits in
        // the same parent frame.
        if (view instanceof RelativeLayout) {
            thumbnail = (CameraImageThumbnails) ((FrameLayout) ((RelativeLayout) view).getParent())
                    .findViewById(R.id.cameraImageThumbnail);
        } else {
            thumbnail = (CameraImageThumbnails) view;
        }
        cameraId = cameraView.getCamId();
        IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
        if (camera != null) {
            mCameraType = camera.getType();
        }
        mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);
        // A thumbnail that is not yet selected becomes the new selection; clicking the selected
        // one again toggles its clip.
        if (!thumbnail.isSelected()) {
            unSelectedPreviousThumbnailImage();
            thumbnail.setSelected(true);
            cameraView.setSelect(true);
            cameraAdapter.notifyDataSetChanged();
            // A clip that is playing is stopped before the display switches to the new slot.
            playFileVideoStop();
            camerasImageThumbnailSelected = thumbnail;
            if (camerasImageThumbnailSelected != null) {
                if (VideoEventManager.isCameraIP(camerasImageThumbnailSelected.getCameraId())) {
                    if (listener != null) {
                        listener.hasIpCameraInEvent(true);
                    }
                } else if (listener != null) {
                    listener.hasIpCameraInEvent(false);
                }
            }
            mThumbnailSelected = (FrameLayout) camerasImageThumbnailSelected.getParent();
            mImageViewThumbnailSelected = (ImageView) mThumbnailSelected.findViewById(R.id.imageViewPlayThumbnail);
            mRelativeLayoutThumbnailMissingImageSelected = (RelativeLayout) mThumbnailSelected.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
            String videoFileName = thumbnail.getVideoFileName();
            // A null video name means a still image: the thumbnail's drawable is shown, or drawn
            // "loading" text when the drawable is missing, and a hidden thumbnail shows the
            // missing-image panel.
            if (videoFileName == null) {
                if (thumbnail.getVisibility() == View.VISIBLE) {
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
                    cameraImageView.setVisibility(View.VISIBLE);
                    if (thumbnail.getDrawable() != null) {
                        saveButton.setVisibility(View.VISIBLE);
                        ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
                        cameraImageView.setImageDrawable(thumbnail.getDrawable());
                    } else {
                        saveButton.setVisibility(View.GONE);
                        cameraImageView.setImageDrawable(writeOnDrawable(getString(R.string.loading)));
                    }
                } else {
                    saveButton.setVisibility(View.GONE);
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
                    cameraImageView.setVisibility(View.GONE);
                    cameraImageView.setImageDrawable(null);
                }
                saveButton.setText(R.string.announcement_desc10);
            } else if (videoFileName.equals("")) {
                mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
                cameraImageView.setVisibility(View.GONE);
                saveButton.setText(R.string.announcement_desc10);
                saveButton.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.VISIBLE);
                mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
                if (mLiveViewButtonAlarm != null) {
                    mLiveViewButtonAlarm.setVisibility(View.GONE);
                }
                playFileVideoStart(videoFileName, true);
            }
            updateTextViewThumbnailText(thumbnail.getImageNum());
            setLoadingImageViewVisibility(View.INVISIBLE, null);
            // Live is enabled again except on the event log, and the alarm screen reports live and
            // take-image as enabled and save as disabled.
            if (screenType != CameraScreenType.EVENT_LOG_TYPE) {
                liveButton.setEnabled(true);
            }
            if (screenType == CameraScreenType.ALARM_TYPE && listener != null) {
                listener.buttonsStatusHasChanged(true, true, false);
            }
        } else {
            camerasImageThumbnailSelected = thumbnail;
            mThumbnailSelected = (FrameLayout) camerasImageThumbnailSelected.getParent();
            mImageViewThumbnailSelected = (ImageView) mThumbnailSelected.findViewById(R.id.imageViewPlayThumbnail);
            mRelativeLayoutThumbnailMissingImageSelected = (RelativeLayout) mThumbnailSelected.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
            // For an already selected slot the views are looked up again, and playback toggles
            // only when the slot holds a clip.
            if (!TextUtils.isEmpty(this.mCameraView.getVideoFileName())) {
                playFileVideoToggle();
            }
        }
    }

    public BitmapDrawable writeOnDrawable(String text) {
        final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        // Draws white text centred on a black bitmap the size of the camera image. For an 800x600
        // view and text 120 px wide and 30 px high, the left edge is (800 - 120) / 2 = 340 and the
        // top (600 - 30) / 2 = 285, with the baseline at top minus ascent.
        int width = cameraImageView.getWidth();
        int height = cameraImageView.getHeight();

        Rect bounds = new Rect(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setTextSize(UiUtils.sp2px(18.0f));

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(bounds, paint);

        RectF textBounds = new RectF(bounds);
        textBounds.right = paint.measureText(text, 0, text.length());
        textBounds.bottom = paint.descent() - paint.ascent();
        textBounds.left += (bounds.width() - textBounds.right) / 2.0f;
        textBounds.top += (bounds.height() - textBounds.bottom) / 2.0f;

        paint.setColor(0xFFFFFFFF);
        canvas.drawText(text, textBounds.left, textBounds.top - paint.ascent(), paint);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * set image buttons (live, still image, save, msd) according to type of event
     */
    private void arrangeButtonsInView(View view) {
        takeImageButton = (Button) view.findViewById(R.id.takePictureButton);
        // Both buttons are assigned here, and later code relies on them being non-null; a press on
        // live first clears the still image.
        takeImageButton.setOnClickListener(v -> takeImageWasPressed());
        liveButton = (Button) view.findViewById(R.id.liveViewButton);
        liveButton.setOnClickListener(v -> {
            cameraImageView.setImageBitmap(null);
            liveWasPressed();
        });
        if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
            saveImageButtonEnable(true);
        } else {
            saveImageButtonEnable(true);
        }
        saveButton.setOnClickListener(v -> saveImageButtonWasPressed());
        // The camera screen shows take-image and save, with save disabled until there is an image,
        // and shows live only for IP cameras.
        if (screenType == CameraScreenType.CAMERA_TYPE) {
            takeImageButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            saveImageButtonEnable(false);
            if (VideoEventManager.isCameraIP(cameraId)) {
                liveButton.setVisibility(View.VISIBLE);
            }
        } else if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
            // The event log offers the report-to-MS button only when an on-demand setting exists
            // and the record has an unexpired MSD; live is then hidden.
            if (RGUser.getInstance().getMSOnDemandSetting() != null && tcpLogRecord != null && tcpLogRecord.getMsd() != null && !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
                final Button msdButton = (Button) view.findViewById(R.id.msdButton);
                msdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.report_to_ms_drawable_icon, 0, 0);
                msdButton.setVisibility(View.VISIBLE);
                msdButton.setOnClickListener(v -> onReportToMSDClick());
                liveButton.setVisibility(View.GONE);
            }
        }
    }

    private void saveImageButtonWasPressed() {
        // A slot with missing media cannot be saved, so an error is shown.
        if (mRelativeLayoutMissingCameraFragment.getVisibility() == View.VISIBLE) {
            String title = getString(R.string.announcement_desc10);
            DialogManager.getInstance().showErrorDialog(getActivity(), title, getString(R.string.general_error));
            return;
        }

        // While riscoCamView shows the selected slot's clip, saving goes through saveImage, which
        // reads the stored file.
        if (riscoCamView.getVisibility() == View.VISIBLE && camerasImageThumbnailSelected != null) {
            saveImage();
            return;
        }

        // Otherwise the displayed still image is saved under a timestamp name (month, day, year,
        // then hours to milliseconds), and the result is reported in a dialog.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) cameraImageView.getDrawable();
        if (bitmapDrawable == null) {
            String message = getString(R.string.download_image_failed);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.general_error));
            return;
        }
        try {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS");
            String format = dateFormat.format(new Date());
            String fileName = format + "..jpeg";
            if (PictureUtils.getInstance().saveCameraImage(bitmap, fileName)) {
                String message = getActivity().getString(R.string.save_image_success);
                DialogManager.getInstance().showErrorDialog(getActivity(), message,
                        getActivity().getString(R.string.save_image));
            } else {
                String message = getActivity().getString(R.string.save_image_failed);
                DialogManager.getInstance().showErrorDialog(getActivity(), message,
                        getActivity().getString(R.string.save_image));
            }
        } catch (Exception e) {
            String message = getActivity().getString(R.string.save_image_failed);
            DialogManager.getInstance().showErrorDialog(getActivity(), message,
                    getActivity().getString(R.string.save_image));
        }
    }

    /**
     * restores the title of the previous screen and navigates back
     */
    private void backButtonWasPressed() {
        FragmentActivity activity = getActivity();

        // Screens outside MainScreen can always go back; inside it, MainScreen decides.
        boolean canGoBack = true;
        if (activity instanceof MainScreen) {
            canGoBack = ((MainScreen) activity).canGoBack();
        }

        // Leaving the event log switches the action bar to tabs, selects the first tab and
        // restores that screen's title.
        if (screenType == CameraScreenType.EVENT_LOG_TYPE && canGoBack) {

            final ActionBar actionBar = activity.getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            if (actionBar.getTabCount() > 0) {
                actionBar.selectTab(actionBar.getTabAt(0));
            }

            activity.setTitle(getResources().getString(R.string.nav_drawer_items_4));
            SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_4);
        } else if (screenType == CameraScreenType.CAMERA_TYPE && canGoBack) {
            FragmentManager fragmentMan = activity.getSupportFragmentManager();
            WalkthroughFragment walkthroughFragment = (WalkthroughFragment) fragmentMan.findFragmentByTag("WalkthroughFragment");
            if (walkthroughFragment == null) {
                activity.setTitle(getResources().getString(R.string.nav_drawer_items_1));
                SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_1);
            } else {
                if (riscoCamView != null) {
                    riscoCamView.ptzPlayInfoAnimation();
                }
            }
        }

        if (this.designController != null) {
            designController.setActionBarTitleTextColor(activity.getActionBar(), activity);
        }

        // Back is always delegated to the activity after the titles are adjusted.
        activity.onBackPressed();
    }

    /**
     * calculate the width of the camera image and of the thumbnails from the screen size
     *
     * @param orientation
     */
    private void calculateResolutionForCameraImageViewAndThumbnails(int orientation) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDisplayWidth = metrics.widthPixels;

        // The narrower side is used: a 2340x1080 landscape display gives 1080, the same width as
        // in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || metrics.widthPixels > metrics.heightPixels) {
            mDisplayWidth = metrics.heightPixels;
        }

        // Non-camera screens lose 30 px to the frame. On a 1080 px display that is 1050 px, while
        // the camera screen keeps 1080.
        if (screenType != CameraScreenType.CAMERA_TYPE) {
            cameraImageWidth = mDisplayWidth - 30;
        } else {
            cameraImageWidth = mDisplayWidth;
        }

        // Alarm screens subtract 120 divided by the integer part of the density: at density 2.75
        // that is 120 / 2 = 60, giving 1020, and at 3.0 it is 40, giving 1040.
        if (screenType == CameraScreenType.ALARM_TYPE) {
            cameraImageWidth = mDisplayWidth - 120 / (int) mScreenDensity;
        }

        // Thumbnails are 7/24 of the width in integer math: 1080 * 7 / 24 = 315. A landscape
        // request whose metrics still report width below height uses the reported width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.widthPixels < metrics.heightPixels) {
            thumbnailWidth = metrics.widthPixels * 7 / 24;
        } else {
            thumbnailWidth = mDisplayWidth * 7 / 24;
        }
    }

    /**
     * change LiveView/Record image to record/stop button regarding
     */
    private synchronized void changeIcon(int drawable, int recorde) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Sets the live button's label and top icon. The Live View label gets 7 dp icon padding
        // and the Record and Stop labels 9 dp, which is 21 or 27 px at density 3.0.
        String recorde_view_text = getString(recorde);
        liveButton.setText(recorde_view_text);
        liveButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawable, 0, 0);
        float density = activity.getResources().getDisplayMetrics().density;
        if (recorde != R.string.live_view) {
            liveButton.setCompoundDrawablePadding((int) (9 * density));
        } else {
            liveButton.setCompoundDrawablePadding((int) (7 * density));
        }
        // The design tint is applied for the three listed designs, or whenever the label is not
        // Record.
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign() || rgSystem.isFalckDesign() || recorde != R.string.record) {
            if (designController != null) {
                designController.setButtonImageColor(liveButton);
            }
        }
        // The alarm screen's external live button mirrors the same label, icon and tint and is
        // enabled again.
        if (mLiveViewButtonAlarm != null) {
            mLiveViewButtonAlarm.setText(recorde_view_text);
            mLiveViewButtonAlarm.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawable, 0, 0);
            if (recorde != R.string.live_view) {
                mLiveViewButtonAlarm.setCompoundDrawablePadding((int) (9 * density));
            } else {
                mLiveViewButtonAlarm.setCompoundDrawablePadding((int) (7 * density));
            }
            if (rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign() || rgSystem.isFalckDesign() || recorde != R.string.record) {
                if (designController != null) {
                    designController.setButtonImageColor(mLiveViewButtonAlarm);
                }
            }
            mLiveViewButtonAlarm.setEnabled(true);
        }
    }

    private void dismissReportToMSDDialog() {
        // Closes the report dialog if it is showing, and drops the reference either way.
        if (reportToMSDDialog != null && reportToMSDDialog.isShowing()) {
            reportToMSDDialog.dismiss();
        }
        reportToMSDDialog = null;
    }

    private int getActionBarSize() {
        // Reads the theme's action bar height, 0 when the attribute is missing; the TypedArray
        // must be recycled after use.
        TypedArray actionSize = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int size = (int) actionSize.getDimension(0, 0);
        actionSize.recycle();
        return size;
    }

    /**
     * Host callbacks. Callers pass null for the buttons whose state they do not change, and
     * hasIpCameraInEvent reports whether the selected slot's camera is an IP camera.
     */
    public interface CameraViewListener {
        void buttonsStatusHasChanged(Boolean liveEnabled, Boolean takeImageEnabled, Boolean saveEnabled);

        void hasIpCameraInEvent(boolean hasCamera);
    }

    /**
     * Receives the screen type that should have focus: a screen's own type while it plays video,
     * ALARM_TYPE when it stops.
     */
    public interface OnAlarmFragmentInteractionListener {
        void setNewCameraFragmentFocus(CameraScreenType eventLogType);
    }

    private void record(boolean isRecord) {

        // The live button stays disabled while recording starts or stops, and each exit path
        // enables it again.
        liveButton.setEnabled(false);

        // Nothing can record until one of the players or an NVR camera exists.
        if (riscoCamViewBase == null && mNvrCamera == null) {
            liveButton.setEnabled(true);
            return;
        }

        if (isRecord) {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                liveButton.setEnabled(true);
                return;
            }

            int checkSelfPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without storage permission it requests it, marks shouldshowRecord so onResume
            // restores the Record label, and returns without recording.
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
                liveButton.setEnabled(true);
                shouldshowRecord = true;
                return;
            }

            // Recording does not start without free space; the periodic check covers space that
            // runs out later.
            if (!VideoEventManager.hasFreeSpace()) {

                String title = getString(R.string.recording_cannot_start);
                DialogManager.getInstance().showErrorDialog(getActivity(),
                        title,
                        getString(R.string.not_enought_free_space));
                liveButton.setEnabled(true);
                return;
            }

            if (mNvrCamera != null) {

                // The NVR path records to a new mp4 file. On success the label becomes Stop, the
                // free-space check is scheduled and riscoCamView shows the indicator with the file
                // name; on failure recording is stopped and the label reset.
                String fileName = RiscoCamViewBase.getNewFileName(getContext(), "mp4");

                if (mNvrCamera.startRecord(fileName, activity, new NvrCamera.Callback() {

                    @Override
                    public void onSnapPicture(int snapshotResultSessionId, Bitmap bitmap) {

                    }

                    @Override
                    public void onSnapPictureError(int snapshotResultSessionId) {
                    }

                    @Override
                    public void onError(String strResult) {
                    }
                })) {
                    changeIcon(R.drawable.camera_stop_button, R.string.stop);
                    mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
                    riscoCamView.startRecordIndicator(true, getActivity());
                    riscoCamView.setRecordFileName(fileName);
                } else {
                    mNvrCamera.stopRecord();
                    changeIcon(R.drawable.camera_record_button, R.string.record);
                }
            } else {
                // The direct path records on whichever player started last.
                boolean startRecord = riscoCamViewBase.startRecord();
                if (startRecord) {
                    changeIcon(R.drawable.camera_stop_button, R.string.stop);
                    mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
                } else {
                    riscoCamViewBase.stopRecord();
                    changeIcon(R.drawable.camera_record_button, R.string.record);
                }
            }
        } else {
            // Stopping cancels the free-space check first; the NVR path also hides riscoCamView's
            // recording indicator.
            mHandlerMain.removeCallbacks(mRunnableHasFreeSpace);
            if (mNvrCamera != null) {
                mNvrCamera.stopRecord();
                riscoCamView.startRecordIndicator(false, getActivity());
            } else {
                riscoCamViewBase.stopRecord();
            }
            changeIcon(R.drawable.camera_record_button, R.string.record);
        }

        liveButton.setEnabled(true);

    }

    private void setConsumingBatteryMessageViewVisibility(int visibility) {
        // Hiding a visible battery message also hides the loading overlay.
        if (visibility == View.GONE && frameLayoutCameraView.findViewById(R.id.textViewCunsumingBatteryMessage).getVisibility() == View.VISIBLE) {
            setLoadingImageViewVisibility(View.GONE, null);
            frameLayoutCameraView.findViewById(R.id.textViewCunsumingBatteryMessage).setVisibility(visibility);
        } else {
            frameLayoutCameraView.findViewById(R.id.textViewCunsumingBatteryMessage).setVisibility(visibility);
        }
    }

    private void setImageOnThumbnail(int imageNumberInEvent, String videoFilePath, int cameraId, String videoFileName) {

        try {

            if (cameraAdapter == null) {
                return;
            }
            // On the alarm screen, when the index is past the last slot, one new slot is appended.
            if (screenType == CameraScreenType.ALARM_TYPE && mCameraViews.size() - 1 < imageNumberInEvent) {
                CameraView cameraView = new CameraView();
                cameraView.setIndex(imageNumberInEvent);
                cameraView.setFlag(0);
                cameraView.setVideoFileName(null);
                cameraView.setSelect(false);
                cameraView.setSelectFirst(false);
                mCameraViews.add(cameraView);
            }

            mCameraViews.get(imageNumberInEvent).setBitmap(videoFilePath);
            mCameraViews.get(imageNumberInEvent).setCamId(cameraId);
            mCameraViews.get(imageNumberInEvent).setVideoFileName(videoFileName);
            // Flag 1 marks the slot as filled, as opposed to the flag 0 placeholders.
            mCameraViews.get(imageNumberInEvent).setFlag(1);
            cameraAdapter.notifyDataSetChanged();

            // For a selected slot with a path, the selection is redone through onThumbnailClick
            // when the thumbnail selected so far belongs to another camera.
            if (mCameraViews.get(imageNumberInEvent).isSelect() && videoFilePath != null && !videoFilePath.equalsIgnoreCase("")) {

                if (camerasImageThumbnailSelected != null) {
                    if (camerasImageThumbnailSelected.getCameraId() != cameraId) {
                        camerasImageThumbnailSelected = null;
                        Log.d(TAG, "Selected thumnail is not like added");
                        if (mCameraViews.get(imageNumberInEvent).getHolder() != null) {
                            onThumbnailClick(mCameraViews.get(imageNumberInEvent));
                        }
                    }
                }

                // A null clip name shows the still image from the path, an empty one the missing
                // panel, and any other name plays the clip.
                if (videoFileName == null) {
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
                    cameraImageView.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    if (videoFilePath != null) {
                        cameraImageView.setImageURI(Uri.parse(videoFilePath));
                    }
                } else if (videoFileName.equals("")) {
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
                    cameraImageView.setVisibility(View.GONE);
                    saveButton.setText(R.string.announcement_desc10);
                    saveButton.setVisibility(View.GONE);
                } else {
                    saveButton.setVisibility(View.GONE);
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
                    if (mLiveViewButtonAlarm != null) {
                        mLiveViewButtonAlarm.setVisibility(View.GONE);
                    }
                    playFileVideoStart(videoFileName, true);
                }
            } else if (mCameraViews.get(imageNumberInEvent).isSelect()) {
                saveButton.setVisibility(View.GONE);
                mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
                cameraImageView.setVisibility(View.GONE);
                cameraImageView.setImageDrawable(null);
            }
            // Auto select the first thumbnail
            if (imageNumberInEvent == 0 && this.cameraId == -1) {
                // Auto-selection happens once: only for slot 0 while no camera is chosen, and it
                // reports the camera's IP status unless a thumbnail is already selected.
                if (camerasImageThumbnailSelected == null) {
                    if (VideoEventManager.isCameraIP(cameraId)) {
                        if (this.listener != null) {
                            this.listener.hasIpCameraInEvent(true);
                        }
                    } else {
                        if (this.listener != null) {
                            this.listener.hasIpCameraInEvent(false);
                        }
                    }
                }
                // The first slot is selected and its camera and type adopted, so later calls skip
                // this block.
                mCameraViews.get(0).setSelect(true);
                mCameraViews.get(0).setSelectFirst(true);
                cameraAdapter.notifyDataSetChanged();
                this.cameraId = cameraId;
                IpCamera camera = RGSystem.getInstance().getCamera(this.cameraId);
                if (camera != null) {
                    mCameraType = camera.getType();
                }
                // Slot 0 without an image shows the missing panel; otherwise its path is shown as
                // a URI.
                if (mCameraViews.get(0).getBitmap() == null) {
                    saveButton.setVisibility(View.GONE);
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
                    cameraImageView.setVisibility(View.GONE);
                    cameraImageView.setImageDrawable(null);
                } else {
                    mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
                    cameraImageView.setVisibility(View.VISIBLE);
                    cameraImageView.setImageURI(Uri.parse(mCameraViews.get(0).getBitmap()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final void setLoadingImageViewVisibility(int visibility, String title) {
        Log.i(TAG, "setLoadingImageViewVisibility: ");
        Log.i(TAG, "visibility: " + visibility);
        Log.i(TAG, "text: " + title);

        // A null title keeps the previous loading text.
        if (this.mLinearLayoutLoadingView != null && this.mTextViewLoading != null) {
            this.mLinearLayoutLoadingView.setVisibility(visibility);
            if (title != null) {
                this.mTextViewLoading.setText(title);
            }
        } else if (this.mLinearLayoutLoadingView != null) {
            this.mLinearLayoutLoadingView.setVisibility(visibility);
        }

        // The missing-video panel is hidden whatever visibility was requested.
        if (mRelativeLayoutMissingVideoFragment != null) {
            mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);
        }

    }

    private void onConfigurationChangeResumeFilePlay() {

        // Acts only when a clip slot is selected and riscoCamView or the NVR camera is set up.
        if (camerasImageThumbnailSelected == null || TextUtils.isEmpty(mCameraView.getVideoFileName())) {
            return;
        }

        if (!this.camerasImageThumbnailSelected.isSelected()) {
            return;
        }

        if (riscoCamView.getRiscoCamera() == null && mNvrCamera == null) {
            return;
        }

        // A playing clip is paused and resumed 288 ms later slightly ahead: with a clip time of 30
        // (also the fallback for 0 or less) the position grows by (1 / 30) / 10 ≈ 0.0033.
        if (isFilePlaying) {
            playFileVideoPause();
            int fileTime = riscoCamView.getFileTime();

            if (fileTime <= 0) {
                fileTime = 30;
            }

            float copyFilePlayPosition = filePlayPosition;
            copyFilePlayPosition = copyFilePlayPosition + (1.0f / fileTime) / 10.0f;
            float finalCopyFilePlayPosition = copyFilePlayPosition;
            mHandlerMain.postDelayed(() -> {
                playFileVideoResume(finalCopyFilePlayPosition);
            }, 288);
        } else {
            float finalFilePlayPosition = filePlayPosition;
            // play briefly and pause again so the current frame is redrawn
            riscoCamView.resumeFilePlay(finalFilePlayPosition, false);
            isFilePlaying = true;
            // The resume-pause cycle then runs on timers: pause at 288 ms, resume 256 ms later and
            // pause again 256 ms after that, where the saved position is put back.
            mHandlerMain.postDelayed(() -> {
                playFileVideoPause();
                mHandlerMain.postDelayed(() -> {
                    riscoCamView.resumeFilePlay(finalFilePlayPosition, false);
                    isFilePlaying = true;
                    mHandlerMain.postDelayed(() -> {
                        playFileVideoPause();
                        filePlayPosition = finalFilePlayPosition;
                    }, 256);
                }, 256);
            }, 288);
        }
    }

    private void setLandscapeView() {

        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        ((MainScreen) activity).actionBarHide();
        // Landscape hides the header and action bar and sets the full-screen window flag and
        // system UI flag; setPortraitView and release() clear them.
        mRelativeLayoutHeader.setVisibility(View.GONE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The event log and camera screens drop the top padding and title rows, the camera screen
        // also hides its buttons, and the alarm screen hides the strip.
        if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
            view.setPadding(0, 0, 0, 0);
            relativeLayoutCameraTitle.setVisibility(View.GONE);
            relativeLayoutCameraTitle2.setVisibility(View.GONE);
        } else if (screenType == CameraScreenType.ALARM_TYPE) {
            mRecyclerViewCameraFragment.setVisibility(View.GONE);
        } else if (screenType == CameraScreenType.CAMERA_TYPE) {
            view.setPadding(0, 0, 0, 0);
            relativeLayoutCameraTitle.setVisibility(View.GONE);
            relativeLayoutCameraTitle2.setVisibility(View.GONE);
            linearLayoutImageButtons.setVisibility(View.GONE);
        }
        // The camera frame and the stacked views fill the parent through new MATCH_PARENT params;
        // the saved portrait params stay untouched for setPortraitView.
        frameLayoutCameraView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        frameLayoutCameraView.invalidate();
        FrameLayout.LayoutParams layoutParamsImageView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cameraImageView.setLayoutParams(layoutParamsImageView);
        mRelativeLayoutMissingCameraFragment.setLayoutParams(layoutParamsImageView);
        mRelativeLayoutMissingVideoFragment.setLayoutParams(layoutParamsImageView);
        FrameLayout.LayoutParams paramsOfRiscoCamView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        riscoOnvifCameraPlayer.setLayoutParams(paramsOfRiscoCamView);
        riscoCamView.setLayoutParams(paramsOfRiscoCamView);
        mRelativeLayoutPtzArrows.setLayoutParams(layoutParamsImageView);
        mImageViewPtzInfoAnim.setLayoutParams(layoutParamsImageView);

        // After 224 ms, once the new layout has settled, a known video size is reapplied to the
        // visible player unless a clip is playing, and the PTZ arrows are shown.
        frameLayoutCameraView.postDelayed(() -> {
            if (riscoOnvifCameraPlayer.getVisibility() == View.VISIBLE) {
                riscoOnvifCameraPlayer.post(() -> {
                    if (!isFilePlaying) {
                        if (mWidthVideo > 0 && mHeightVideo > 0) {
                            onVideoSizeChanged(mWidthVideo, mHeightVideo);
                        }
                    }
                });
            } else if (riscoCamView.getVisibility() == View.VISIBLE) {
                riscoCamView.post(() -> {
                    if (!isFilePlaying) {
                        if (mWidthVideo > 0 && mHeightVideo > 0) {
                            onVideoSizeChanged(mWidthVideo, mHeightVideo);
                        }
                    }
                });
            }
            if (riscoCamView != null) {
                riscoCamView.ptzArrowsShow();
            }
        }, 200 + 24);


        // The alarm talk button gets 16 dp more bottom margin than in portrait, 48 px at density
        // 3.0.
        FrameLayout.LayoutParams paramsOfImageButtonTalkAlarm = new FrameLayout.LayoutParams(this.paramsOfImageButtonTalkAlarm.width, this.paramsOfImageButtonTalkAlarm.height);
        paramsOfImageButtonTalkAlarm.setMargins(this.paramsOfImageButtonTalkAlarm.leftMargin, 0, 0, this.paramsOfImageButtonTalkAlarm.bottomMargin + (int) (16 * mScreenDensity));
        paramsOfImageButtonTalkAlarm.gravity = Gravity.BOTTOM | Gravity.START;
        mImageButtonTalkAlarm.setLayoutParams(paramsOfImageButtonTalkAlarm);

        // Non-camera screens switch to landscape frame drawables on a black frame.
        if (screenType != CameraScreenType.CAMERA_TYPE) {
            // setup image view to look similar to old design
            cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape));
            riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape));
            riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape));
            frameLayoutCameraView.setBackgroundColor(0xFF000000);
        }
        onConfigurationChangeResumeFilePlay();

        // An active ONVIF player rebuilds its view for the new size.
        if (riscoOnvifCameraPlayer.isActive()) {
            riscoOnvifCameraPlayer.initPlayerView();
        }
    }

    private void setPortraitView() {
        try {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Portrait shows the system UI again and clears the full-screen flag.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
                view.setPadding(0, getActionBarSize(), 0, 0);
                // The action bar comes back on the event log only while no alarm is active.
                if (!isAlarmActivated) {

                    ((MainScreen) activity).actionBarShow();
                }

                relativeLayoutCameraTitle.setVisibility(View.VISIBLE);
                relativeLayoutCameraTitle2.setVisibility(View.VISIBLE);
            } else if (screenType == CameraScreenType.ALARM_TYPE) {
                // The alarm screen recomputes the width and sizes its frame at 0.75 of it, then
                // shows the strip again.
                calculateResolutionForCameraImageViewAndThumbnails(Configuration.ORIENTATION_PORTRAIT);

                paramsOfFrameLayoutCameraView.width = (int) (cameraImageWidth);
                paramsOfFrameLayoutCameraView.height = (int) (cameraImageWidth * 0.75f);
                mRecyclerViewCameraFragment.setVisibility(View.VISIBLE);
            } else if (screenType == CameraScreenType.CAMERA_TYPE) {
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                relativeLayoutCameraTitle.setVisibility(View.VISIBLE);
                relativeLayoutCameraTitle2.setVisibility(View.VISIBLE);
                linearLayoutImageButtons.setVisibility(View.VISIBLE);
                if (mQuickButtonsController != null) {
                    mQuickButtonsController.setQuickButtonsEditMode(false);
                }
            }

            // The portrait params saved in onCreateView go back on the views, and their sizes are
            // recomputed for the current display.
            frameLayoutCameraView.setLayoutParams(paramsOfFrameLayoutCameraView);
            frameLayoutCameraView.invalidate();
            cameraImageView.setLayoutParams(paramsOfCameraImageView);
            mRelativeLayoutMissingCameraFragment.setLayoutParams(paramsOfCameraImageView);
            mRelativeLayoutMissingVideoFragment.setLayoutParams(paramsOfCameraImageView);
            riscoCamView.setLayoutParams(paramsOfRiscoCamView);
            riscoOnvifCameraPlayer.setLayoutParams(paramsOfNewRiscoCamView);
            mImageButtonTalkAlarm.setLayoutParams(paramsOfImageButtonTalkAlarm);
            calculateResolutionForCameraImageViewAndThumbnails(Configuration.ORIENTATION_PORTRAIT);
            cameraImageView.getLayoutParams().width = (int) cameraImageWidth;
            cameraImageView.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
            mRelativeLayoutMissingCameraFragment.getLayoutParams().width = (int) cameraImageWidth;
            mRelativeLayoutMissingCameraFragment.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
            mRelativeLayoutMissingVideoFragment.getLayoutParams().width = (int) cameraImageWidth;
            mRelativeLayoutMissingVideoFragment.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
            riscoOnvifCameraPlayer.getLayoutParams().width = (int) cameraImageWidth;
            riscoOnvifCameraPlayer.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;
            riscoCamView.getLayoutParams().width = (int) cameraImageWidth;
            riscoCamView.getLayoutParams().height = (cameraImageView.getLayoutParams().width * 3) / 4;

            // The PTZ overlays take riscoCamView's params and then its width and height, so they
            // cover the video box.
            mRelativeLayoutPtzArrows.setLayoutParams(paramsOfRiscoCamView);
            mRelativeLayoutPtzArrows.getLayoutParams().width = riscoCamView.getLayoutParams().width;
            mRelativeLayoutPtzArrows.getLayoutParams().height = riscoCamView.getLayoutParams().height;
            mImageViewPtzInfoAnim.setLayoutParams(paramsOfRiscoCamView);
            mImageViewPtzInfoAnim.getLayoutParams().width = riscoCamView.getLayoutParams().width;
            mImageViewPtzInfoAnim.getLayoutParams().height = riscoCamView.getLayoutParams().height;

            if (screenType != CameraScreenType.CAMERA_TYPE) {
                // setup image view to look similar to old design
                final int background_padding = (int) (4.0f * getResources().getDisplayMetrics().density);
                // The padding is posted, so it is applied after the params change has been laid
                // out.
                cameraImageView.post(() -> cameraImageView.setPadding(background_padding, background_padding, background_padding, background_padding));
                if (screenType == CameraScreenType.ALARM_TYPE) {
                    frameLayoutCameraView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
                    riscoCamView.setBackground(null);
                    cameraImageView.setBackground(null);
                    riscoOnvifCameraPlayer.setBackground(null);

                } else {

                    cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
                    riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
                    riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
                }
            }


            // A known live size is reapplied when no clip plays; otherwise the clip's frame is
            // refreshed.
            if (!isFilePlaying && mWidthVideo > 0 && mHeightVideo > 0) {
                onVideoSizeChanged(mWidthVideo, mHeightVideo);
            } else {
                onConfigurationChangeResumeFilePlay();
            }

            if (riscoCamView != null) {
                riscoCamView.ptzArrowsShow();
            }

            if (riscoOnvifCameraPlayer.isActive()) {
                riscoOnvifCameraPlayer.initPlayerView();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    private boolean startLiveVideoFromNvrChannel(IpCamera camera, RiscoCamViewListener listener) {
        // Returns true when the NVR path took over the request and false when the caller should
        // start the camera directly.
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final boolean onlyViaNvr = camera.isOnlyViaNvr();
        // Opened from the cameras list, a camera that is not NVR-only drops any NVR camera and
        // streams directly.
        if (!onlyViaNvr && initScreenType == CameraScreenInitType.CAMERAS_LIST_TYPE) {
            setNvrCamera(null);
            riscoCamView.setInitScreenType(initScreenType);
            return false;
        }

        // A camera that is not NVR-only also streams directly when it has no NVR id or the P2P NVR
        // is offline.
        if (!onlyViaNvr && (camera.getNvrId() <= 0 || RiscoDahuaP2PNvr.getInstance().isOffline())) {
            if (mNvrCamera != null) {
                setNvrCamera(null);
            }
            return false;
        }
        // The NVR camera is created once, for the camera's channel and id, and reused on later
        // starts.
        if (mNvrCamera == null) {
            setNvrCamera(new NvrCamera(RiscoDahuaP2PNvr.getInstance(), camera.getNvrChannelNo(), camera.getId()));
        }
        WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<>(this);
        riscoOnvifCameraPlayer.setVisibility(View.GONE);
        riscoCamView.setVisibility(View.VISIBLE);
        // The camera parameters are parsed as key-value pairs, and the model value decides
        // riscoCamView's onViv mode.
        HashMap<String, String> nvrParams = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());
        String modelRaw = nvrParams.get("model");
        boolean onViv = riscoCamView.isOnViv(modelRaw);
        riscoCamView.setHasMic(false);
        riscoCamView.setOnViv(onViv);
        riscoCamView.setTalkButton(mRelativelayoutTalk, mImageButtonTalk, mImageViewTalk);
        riscoCamView.setRecordingIndicator(mLinearLayoutRecordingIndicator, mTextViewRecordingIndicator, mImageViewRecordingIndicator);
        riscoCamView.setRelativeLayoutPtzArrows(mRelativeLayoutPtzArrows);
        riscoCamView.setPtzInfoView(mImageViewPtzInfoAnim);
        riscoCamViewBase = riscoCamView;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The alarm screen uses its own muted mic button and fits the video right away; other
        // screens get the PTZ preset buttons and the screen type.
        if (screenType == CameraScreenType.ALARM_TYPE) {
            mImageButtonTalkAlarm.setBackgroundResource(R.drawable.mic_mute_alarm);
            mImageButtonTalkAlarm.setEnabled(true);
            riscoCamView.setTalkButton(mImageButtonTalkAlarm);
            initVideoSize();
        }
        if (screenType != CameraScreenType.ALARM_TYPE) {
            riscoCamView.setRelativeLayoutPtzPresets(mButtonPtzPreset1, mButtonPtzPreset2, mButtonPtzPreset3, mButtonPtzPresetSet, mButtonPtzPresetCompass, mButtonPtzRotateCamera, mButtonFlipCamera, mButtonPtzInfo);
            riscoCamView.setScreenType(screenType);
        }

        // riscoCamViewBase is riscoCamView here, initialized with the display height before the
        // width.
        riscoCamViewBase.initialize(activity, listener, camera.getId(), metrics.heightPixels, metrics.widthPixels, true, null);
        // An NVR-only camera whose NVR is offline shows the missing-video panel after 3000 ms and
        // ends the session.
        if (onlyViaNvr && RiscoDahuaP2PNvr.getInstance().isOffline()) {
            mHandlerMain.postDelayed(() -> {
                CameraFragment fragment = fWeakCameraFragment.get();
                if (fragment == null) {
                    return;
                }
                fragment.isLoadingVideo = false;
                fragment.setLoadingImageViewVisibility(View.GONE, null);
                fragment.riscoCamView.setVisibility(View.GONE);
                fragment.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
                fragment.cameraImageView.setVisibility(View.GONE);
                fragment.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
                fragment.onEndStreamingSession();
                Log.d(TAG, "NO CAMERA CONNECTED");
            }, 3000);
            return true;
        }

        // The NVR handed to the P2P NVR is the one from the constructor or the site NVR whose id
        // matches the camera, which is then cached.
        RiscoDahuaP2PNvr nvrp2p = RiscoDahuaP2PNvr.getInstance();
        if (mNvrDevice != null) {
            nvrp2p.setNvr(mNvrDevice);
        } else {
            ArrayList<NVR> NVRs = RGSystem.getInstance().getSiteDetails().getNVRs();
            if (NVRs != null) {
                for (final NVR nvr : NVRs) {
                    if (nvr.getId() == camera.getNvrId()) {
                        mNvrDevice = nvr;
                        nvrp2p.setNvr(nvr);
                        break;
                    }
                }
            }
        }
        // Without a login, a callback is registered before login starts; an existing login
        // connects the channel on the next main-loop turn.
        if (!nvrp2p.isLoggedIn()) {
            nvrp2p.addCallback(new CameraNvrCallback(this, fWeakCameraFragment, camera));
            nvrp2p.login();
        } else {
            mHandlerMain.post(() -> {
                CameraFragment fragment = fWeakCameraFragment.get();
                if (fragment == null) {
                    return;
                }
                fragment.onNvrChannelConnected(camera);
            });
        }
        // Save stays disabled while the NVR stream starts.
        saveImageButtonEnable(false);
        return true;
    }

    final void onNvrChannelConnectFail() {
        // Ends the streaming session UI when connecting the NVR channel fails.
        onEndStreamingSession();
    }

    final void onNvrChannelConnected(IpCamera camera) {

        try {

            final Activity activity = getActivity();
            if (activity == null) {
                stopRiscoCamVideo();
                playFileVideoStop();
                return;
            }

            WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<>(this);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSurfaceViewRiscoCamView.getHolder().setFixedSize(height, width);
            }
            // riscoCamViewBase gets the P2P NVR's login handle before the surface is shown.
            riscoCamViewBase.setNvrLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());
            riscoCamViewBase.setVisibility(View.VISIBLE);
            mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
            // After 200 ms, startRealPlay runs on a new thread because it blocks, and its result
            // is handled back on the main thread.
            mSurfaceViewRiscoCamView.postDelayed(() -> {
                CameraFragment fragment = fWeakCameraFragment.get();
                if (fragment == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mSurfaceViewRiscoCamView.getHolder().setFixedSize(height, width);
                }
                try {
                    new Thread(() -> {
                        try {
                            final CameraFragment fragment1 = fWeakCameraFragment.get();
                            if (fragment1 == null) {
                                return;
                            }
                            boolean startRealPlay = fragment1.mNvrCamera.startRealPlay(getActivity(), camera, mSurfaceViewRiscoCamView, fragment1);
                            getActivity().runOnUiThread(() -> {
                                try {
                                    // Success fits the video, splits the camera views and shows
                                    // the mic button with no mic; failure clears loading, shows
                                    // the missing-video panel and ends the session.
                                    if (startRealPlay) {
                                        fragment.initVideoSize();
                                        fragment.riscoCamView.splitCameras(fragment1.mNvrCamera.getmRiscoDahuaP2PCamera());
                                        fragment.riscoCamView.setHasMic(false);
                                        fragment.riscoCamView.setVisibleMicButton();
                                    } else {
                                        fragment.isLoadingVideo = false;
                                        fragment.setLoadingImageViewVisibility(View.GONE, null);
                                        fragment.riscoCamView.setVisibility(View.GONE);
                                        fragment.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
                                        fragment.cameraImageView.setVisibility(View.GONE);
                                        fragment.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
                                        fragment.onEndStreamingSession();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                } catch (Exception e) {
                    try {
                        fragment.isLoadingVideo = false;
                        fragment.setLoadingImageViewVisibility(View.GONE, null);
                        fragment.riscoCamView.setVisibility(View.GONE);
                        fragment.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
                        fragment.cameraImageView.setVisibility(View.GONE);
                        fragment.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
                        fragment.onEndStreamingSession();
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                }
            }, 200);

        } catch (Exception e) {

        }

    }

    private void showLiveVideo(RiscoCamViewListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Focus goes to this screen type, and the live button stays disabled while the stream
        // loads.
        alarmInteractionListener.setNewCameraFragmentFocus(this.screenType);

        liveButton.setEnabled(false);
        takeImageButtonEnable(true);
        setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_video));
        isLoadingVideo = true;
        if (this.listener != null) {
            this.listener.buttonsStatusHasChanged(false, null, null);
        }

        int cameraId = this.cameraId;
        // A camera id unknown to RGSystem stops here and enables live again.
        final IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
        if (camera == null) {
            isLoadingVideo = false;
            liveButton.setEnabled(true);
            return;
        }
        mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);
        // The NVR path, when it takes the camera, handles the rest.
        if (startLiveVideoFromNvrChannel(camera, listener)) {
            return;
        }
        mCameraType = camera.getType();
        cameraImageView.setVisibility(View.GONE);
        mSurfaceViewRiscoCamView.setVisibility(View.GONE);
        boolean onvifCam = false;
        // One riscoCamView-based type streams with the flag passed to initialize set to false, the
        // P2P type with it set to true, and other types use the ONVIF player.
        if (camera.getType() == CameraType.DAHUA_IP) {
            riscoOnvifCameraPlayer.setVisibility(View.GONE);
            riscoCamView.setVisibility(View.VISIBLE);
            mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
            riscoCamViewBase = riscoCamView;
        } else if (camera.getType() == CameraType.DAHUA_P2P) {
            riscoOnvifCameraPlayer.setVisibility(View.GONE);
            riscoCamView.setVisibility(View.VISIBLE);
            mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
            riscoCamViewBase = riscoCamView;
            onvifCam = true;
        } else {
            onvifCam = false;
            riscoOnvifCameraPlayer.setVisibility(View.VISIBLE);
            riscoCamView.setVisibility(View.GONE);
            mSurfaceViewRiscoCamView.setVisibility(View.GONE);
            riscoCamViewBase = riscoOnvifCameraPlayer;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The alarm screen talks through its own mic button; other screens use the talk layout.
        if (screenType == CameraScreenType.ALARM_TYPE) {
            mImageButtonTalkAlarm.setBackgroundResource(R.drawable.mic_mute_alarm);
            mImageButtonTalkAlarm.setEnabled(true);
            riscoCamView.setTalkButton(mImageButtonTalkAlarm);
        } else {
            riscoCamView.setTalkButton(mRelativelayoutTalk, mImageButtonTalk, mImageViewTalk);
        }
        riscoCamView.setRecordingIndicator(mLinearLayoutRecordingIndicator, mTextViewRecordingIndicator, mImageViewRecordingIndicator);
        riscoCamView.setRelativeLayoutPtzArrows(mRelativeLayoutPtzArrows);
        riscoCamView.setPtzInfoView(mImageViewPtzInfoAnim);

        riscoCamView.setRelativeLayoutPtzPresets(mButtonPtzPreset1, mButtonPtzPreset2, mButtonPtzPreset3, mButtonPtzPresetSet, mButtonPtzPresetCompass, mButtonPtzRotateCamera, mButtonFlipCamera, mButtonPtzInfo);
        riscoCamView.setScreenType(screenType);
        //set according to cam type
        riscoCamViewBase.initialize(activity, listener, cameraId, metrics.heightPixels, metrics.widthPixels, onvifCam, null);
        // Live is enabled again as soon as the player is initialized; save stays off and the video
        // is fitted to the box.
        riscoCamViewBase.setVisibility(View.VISIBLE);

        liveButton.setEnabled(true);
        saveImageButtonEnable(false);
        initVideoSize();
    }

    private void showThumbnails() {
        // Slots cover the event's images and videos, with at least one, so an empty or missing
        // event still shows a placeholder.
        int numberOfPhotos = VideoEventManager.numberOfImagesInEvent(videoEvent) + VideoEventManager.numberOfVideosInEvent(videoEvent);
        if (numberOfPhotos == 0) {
            numberOfPhotos = 1;
        }
        for (int i = 0; i < numberOfPhotos; i++) {
            addThumbnailsToThumbnailsStripe(i);
        }
        // The adapter takes thumbnailWidth, so the width calculation must run before this.
        cameraAdapter = new CameraAdapter(getActivity(), R.layout.thumbnail_frame_layout, mCameraViews, thumbnailWidth, this);
        mRecyclerViewCameraFragment.setAdapter(cameraAdapter);
        updateTextViewThumbnailText(0);
    }

    final void stopRiscoCamVideo() {

        try {

            RGSystem rgSystem = RGSystem.getInstance();
            // During an alarm, unless RGSystem reports that particular design, an NVR stream is
            // stopped, the session ended and riscoCamView torn down, and the method returns early.
            if ((rgSystem.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) && !RGSystem.getInstance().isFeenstraDesign()) {
                if (mNvrCamera != null) {
                    mNvrCamera.stopRecord();
                    riscoCamView.startRecordIndicator(false, getActivity());
                    mNvrCamera.stopRealPlay();
                    isLoadingVideo = false;
                    onEndStreamingSession();

                    if (mCameraType == CameraType.DAHUA_P2P || mCameraType == CameraType.DAHUA_IP || riscoCamView.getVisibility() == View.VISIBLE) {

                        filePlayPosition = 0.0f;

                        if (riscoCamView != null) {

                            riscoCamView.stopAllActions();
                            riscoCamView.setVisibility(View.GONE);

                        }

                        if (mSurfaceViewRiscoCamView != null) {

                            mSurfaceViewRiscoCamView.setVisibility(View.GONE);

                        }

                        if (cameraImageView != null) {

                            cameraImageView.setVisibility(View.VISIBLE);

                        }
                    }

                    changeIcon(R.drawable.live_view_button, R.string.live_view);

                    return;
                }
            }
            // Outside that case an NVR stream is stopped with its recording and indicator, and the
            // still image comes back.
            if (mNvrCamera != null) {

                mNvrCamera.stopRecord();
                if (riscoCamView != null) {
                    riscoCamView.startRecordIndicator(false, getActivity());
                }
                mNvrCamera.stopRealPlay();
                isLoadingVideo = false;

                if (riscoCamView != null) {
                    riscoCamView.setVisibility(View.GONE);
                }

                if (mSurfaceViewRiscoCamView != null) {
                    mSurfaceViewRiscoCamView.setVisibility(View.GONE);
                }
                if (cameraImageView != null) {
                    cameraImageView.setVisibility(View.VISIBLE);
                }
                isLoadingVideo = false;
                onEndStreamingSession();
            }
            // A visible ONVIF player is stopped and the still image shown instead.
            if (riscoOnvifCameraPlayer != null && riscoOnvifCameraPlayer.getVisibility() == View.VISIBLE) {
                riscoOnvifCameraPlayer.stopAllActions();
                riscoOnvifCameraPlayer.setVisibility(View.GONE);
                cameraImageView.setVisibility(View.VISIBLE);
            }

            // For the riscoCamView-based camera types, or when riscoCamView is showing, the clip
            // position is reset to 0 and riscoCamView stopped and hidden.
            if (mCameraType == CameraType.DAHUA_P2P || mCameraType == CameraType.DAHUA_IP || riscoCamView.getVisibility() == View.VISIBLE) {

                filePlayPosition = 0.0f;

                if (riscoCamView != null) {

                    riscoCamView.stopAllActions();
                    riscoCamView.setVisibility(View.GONE);

                }

                if (mSurfaceViewRiscoCamView != null) {

                    mSurfaceViewRiscoCamView.setVisibility(View.GONE);

                }

                if (cameraImageView != null) {

                    cameraImageView.setVisibility(View.VISIBLE);

                }

            }

        } catch (Exception e) {

            // On any exception only the loading flag is cleared.
            isLoadingVideo = false;

        }

    }

    private void takeImage() {
        Log.i(TAG, "takeImage: ");
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The permission retry flag is cleared here, so onResume will not take the image a second
        // time.
        CameraFragment.isCallPermission.set(false);
        isTakingImage.set(true);
        Log.i(TAG, "takeImage: " + isTakingImage.get());
        setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.taking_image));
        int cameraId = this.cameraId;
        // Cameras that are not IP cameras also show the battery-consumption message while the
        // image is taken.
        if (!VideoEventManager.isCameraIP(cameraId)) {
            setConsumingBatteryMessageViewVisibility(View.VISIBLE);
        }
        takeImageButtonEnable(false);
        saveImageButtonEnable(false);
        if (this.listener != null) {
            this.listener.buttonsStatusHasChanged(null, false, null);
        }
        // The manager is released but kept; the last branch below reuses it and attaches this
        // fragment as its listener again.
        if (this.videoManager != null) {
            this.videoManager.releaseResources();
        }

        IpCamera camera = RGSystem.getInstance().getCamera(this.cameraId);
        // P2P cameras without an NVR take the picture through riscoCamView; the listener forwards
        // stream errors and session end to the fragment through weak references.
        if (camera != null && camera.getType() == CameraType.DAHUA_P2P && mNvrCamera == null) {
            final WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(activity);
            final WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<CameraFragment>(this);
            int cameraIdFinal = this.cameraId;
            int width = cameraImageView.getWidth();
            int height = cameraImageView.getHeight();

            changeIcon(R.drawable.live_view_button, R.string.live_view);
            riscoCamView.takeImage(activity, cameraIdFinal, width, height, new RiscoCamViewListener() {
                @Override
                public void onWifiSignalChanged(final int RSSIValue) {

                }

                @Override
                public void onStreamingError(String errorMessage) {
                    takeImageButtonEnable(true);
                    saveImageButtonEnable(false);
                    if (fWeakActivity.get() == null) {
                        return;
                    }
                    CameraFragment fragment = fWeakCameraFragment.get();
                    if (fragment != null) {
                        fragment.onStreamingError(errorMessage);
                    }
                }

                @Override
                public void onStartStreamingSession() {
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                }

                @Override
                public void onEndStreamingSession() {
                    if (fWeakActivity.get() == null) {
                        return;
                    }
                    CameraFragment fragment = fWeakCameraFragment.get();
                    if (fragment != null) {
                        fragment.onEndStreamingSession();
                    }
                }

                @Override
                public void onPlayFileVideoStart() {

                }

                @Override
                public void onPlayFileVideoEnd() {

                }


            }, this);

        } else if (mNvrCamera != null && camera != null) {

            // NVR cameras snap at the image view's size. The bitmap is written as a JPEG at
            // quality 100 to a new gallery file, and the session id is passed on as the camera id.
            int w = cameraImageView.getWidth();
            int h = cameraImageView.getHeight();
            mNvrCamera.snap(activity, w, h, new NvrCamera.Callback() {
                @Override
                public void onSnapPicture(int snapshotResultSessionId, Bitmap bitmap) {
                    File videoFileInGallery = VideoEventManager.getNewFileInGallery(activity.getString(R.string.name_of_app));
                    try {
                        videoFileInGallery.createNewFile();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] bitmapdata = byteArrayOutputStream.toByteArray();
                        try (FileOutputStream fos = new FileOutputStream(videoFileInGallery)) {
                            fos.write(bitmapdata);
                            fos.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    didFinishSnapshot(snapshotResultSessionId, videoFileInGallery.getAbsolutePath());
                }

                @Override
                public void onSnapPictureError(int snapshotResultSessionId) {
                    didFailOperation(snapshotResultSessionId, "", 0);
                }

                @Override
                public void onError(String strResult) {

                }
            });
        } else {
            // Other cameras use the VideoEventManager, created on demand; an active ONVIF player
            // is stopped first.
            if (videoManager == null) {
                videoManager = new VideoEventManager(getActivity(), this, screenType);
            } else {
                videoManager.setVideoEventListener(this);
            }
            if (riscoOnvifCameraPlayer.isActive()) {
                riscoOnvifCameraPlayer.stopAllActions();
            }
            // Non-alarm screens snap through videoManager.
            if (screenType != CameraScreenType.ALARM_TYPE) {
                videoManager.takeImageWithCamera(cameraId);
            } else {

                // The alarm screen detaches videoManager's listener and snaps through a separate
                // manager. Its adapter forwards results only while videoManager still exists and
                // then reattaches this fragment.
                videoManager.setVideoEventListener(null);
                snapShotManager = new VideoEventManager(getActivity(), new VideoEventManager.VideoEventAdapter() {

                    @Override
                    public void didFinishSnapshot(int cameraId, String url) {
                        if (videoManager != null) {
                            CameraFragment.this.didFinishSnapshot(cameraId, url);
                            videoManager.setVideoEventListener(CameraFragment.this);
                        }
                        takeImageButtonEnable(true);
                        saveImageButtonEnable(true);
                    }

                    @Override
                    public void didFinishSnapshotImage(int cameraId, Bitmap bitmap) {
                        if (videoManager != null) {
                            CameraFragment.this.didFinishSnapshotImage(cameraId, bitmap);
                            videoManager.setVideoEventListener(CameraFragment.this);
                        }
                        takeImageButtonEnable(true);
                        saveImageButtonEnable(true);
                    }

                    @Override
                    public void didFailOperation(int cameraId, String message, int exception) {
                        if (videoManager != null) {
                            CameraFragment.this.didFailOperation(cameraId, message, exception);
                            videoManager.setVideoEventListener(CameraFragment.this);
                        }
                        takeImageButtonEnable(true);
                        saveImageButtonEnable(false);
                    }

                    @Override
                    public void didFindCameraInfo(int cameraId) {
                        if (videoManager != null) {
                            CameraFragment.this.didFindCameraInfo(cameraId);
                        }

                    }

                }, this.screenType);
                // On the alarm screen the take-image button is enabled again right after the
                // request is sent.
                snapShotManager.takeImageWithCamera(cameraId);
                takeImageButtonEnable(true);

            }

        }


        // Live is enabled again once the request has been sent, whichever branch was taken.
        liveButton.setEnabled(true);
    }

    private void takeImageButtonEnable(boolean enable) {
        if (takeImageButton == null) {
            return;
        }
        takeImageButton.setEnabled(enable);
        adjustTakeImageButton();
    }

    private void saveImageButtonEnable(boolean enable) {
        if (saveButton == null) {
            return;
        }
        saveButton.setEnabled(enable);
        adjustSaveImageButton();
    }

    private void updateTextViewThumbnailText(int position) {
        // Shows a one-based position over the adapter's item count: position 0 of 5 items shows
        // 1/5.
        textViewThumbnailNumbers.setText(String.valueOf(position + 1) + "/" + String.valueOf(cameraAdapter.getItemCount()));
    }

    @Override
    public void onClickCameraItem(View view, CameraView mCameraView) {
        long ms = System.currentTimeMillis();

        // super quick debounce solution, should be good enough
        if (ms - lastThumbnailClicked < 500) {
            return;
        }
        lastThumbnailClicked = ms;

        // The model selection is set before onThumbnailClick, which itself checks the thumbnail
        // view's selected state.
        for (CameraView cameraViews : mCameraViews) {
            if (mCameraView.getIndex() == cameraViews.getIndex()) {
                cameraViews.setSelect(true);
            } else {
                cameraViews.setSelect(false);
            }
        }
        cameraAdapter.notifyDataSetChanged();

        onThumbnailClick(view, mCameraView);
    }

    public void saveImage() {
        final FragmentActivity activity = getActivity();
        // Without storage permission it stores a retry runnable under the request code and asks
        // for permission.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<>(this);
            final WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(activity);
            Runnable runnable = () -> {
                if (fWeakActivity.get() == null) {
                    return;
                }
                CameraFragment fragment = fWeakCameraFragment.get();
                if (fragment == null) {
                    return;
                }
                fragment.saveImage();
            };
            SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // A null gallery file gives a video or an image failure message, depending on the selected
        // file's extension.
        File fileInGallery = VideoEventManager.getNewFileInGallery(getString(R.string.name_of_app));
        if (fileInGallery == null) {
            String imageFailed = getString(R.string.download_image_failed);
            String message = isVideoFile(getFileName()) ? getString(R.string.save_video_failed) : imageFailed;
            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.general_error));
            return;
        }

        File videoFilesDir = VideoEventManager.getVideoFilesDir(getActivity());
        File file = new File(videoFilesDir, mCameraView.getVideoFileName());
        if (!file.exists()) {
            String imageFailed = getString(R.string.download_image_failed);
            // A missing source file is reported as a video failure when the name contains .mp4 or
            // .avi, and as an image failure otherwise.
            String message = mCameraView.getVideoFileName().contains(".mp4") || mCameraView.getVideoFileName().contains(".avi")
                    ? getString(R.string.save_video_failed) : imageFailed;
            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.general_error));
            return;
        }

        // A selected clip is saved with saveClip; otherwise riscoCamView writes a picture from the
        // file into the gallery file.
        if (getFileName() != null) {
            saveClip();
        } else {
            riscoCamView.savePicture(file.getAbsolutePath(), fileInGallery.getAbsolutePath());
        }
    }

    private boolean isVideoFile(String fileName) {
        // Matches names without whitespace that end in one of the listed extensions, ignoring
        // case: "clip.MP4" matches, "my clip.mp4" does not.
        return Pattern.compile("([^\\s]+(\\.(?i)(webm|mpg|oog|mp4|m4p|m4v|avi|wmv|mov|flv))$)").matcher(fileName).matches();
    }

    private void saveClip() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final WeakReference<CameraFragment> fWeakCameraFragment = new WeakReference<>(this);
            final WeakReference<Activity> fWeakActivity = new WeakReference<Activity>(activity);
            Runnable runnable = () -> {
                if (fWeakActivity.get() == null) {
                    return;
                }
                CameraFragment fragment = fWeakCameraFragment.get();
                if (fragment == null) {
                    return;
                }
                fragment.saveClip();
            };
            SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // The selected thumbnail's file name is required; without it a failure alert is shown.
        String fileName = getFileName();
        if (fileName == null) {
            saveClipDispalyAlert(false);
            return;
        }

        String extension = null;
        // The extension is the text after the last dot: "abcd.mp4" gives "mp4".
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf != -1 && lastIndexOf < fileName.length()) {
            lastIndexOf++;
            extension = fileName.substring(lastIndexOf);
        }
        String newFileName = VideoEventManager.createFileName(extension);
        File file = new File(getMediaPathSaved(), newFileName);
        // While the file exists, a counter is inserted before the last four characters: "abcd.mp4"
        // becomes "abcd0.mp4", then "abcd1.mp4".
        int i = 0;
        while (file.exists()) {
            file = new File(getMediaPathSaved(),
                    fileName.substring(0, fileName.length() - 4) + i + fileName.substring(fileName.length() - 4));
            i++;
        }

        // The source clip in the video directory is copied to a new file from RiscoCamViewBase,
        // and the success or failure alert follows.
        File videoFilesDir = VideoEventManager.getVideoFilesDir(getActivity());
        File sourceFile = new File(videoFilesDir, fileName);
        File destinationFile = RiscoCamViewBase.getNewFileWithName(getContext(), fileName);
        PictureUtils.getInstance().saveVideo(sourceFile, destinationFile,
                () -> saveClipDispalyAlert(true),
                () -> saveClipDispalyAlert(false));
    }

    private File getMediaPathSaved() {
        // Up to Android P the external storage directory is used, and later releases use the
        // literal /sdcard path; both point to DCIM/Camera.
        String path = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? Environment.getExternalStorageDirectory() : new File("/sdcard")).getPath();
        return new File(path + "/DCIM/Camera/");
    }

    private String getFileName() {
        // Only rows attached to the RecyclerView are searched, so null is returned when no
        // attached thumbnail is selected.
        for (int i = 0; i < mRecyclerViewCameraFragment.getChildCount(); i++) {
            CameraImageThumbnails thumbnail = (CameraImageThumbnails) mRecyclerViewCameraFragment.getChildAt(i)
                    .findViewById(R.id.cameraImageThumbnail);
            if (thumbnail.isSelected()) {
                return thumbnail.getVideoFileName();
            }
        }
        return null;
    }

    private void saveClipDispalyAlert(boolean success) {
        // Success and failure both use the shared error-dialog helper, with different texts and
        // titles.
        if (success) {
            String message = getString(R.string.video_saved_in_gallaery);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.save));
        } else {
            String message = getString(R.string.save_clip_failed);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.general_error));
        }
    }

    public void setLiveViewButtonAlarm(Button mLiveViewButtonAlarm) {
        // The alarm screen's external live button, which changeIcon and the clip and thumbnail
        // paths update together with liveButton.
        this.mLiveViewButtonAlarm = mLiveViewButtonAlarm;
    }

    public boolean isPlaying() {
        // True while riscoCamView is showing, for both live streams and clips.
        return (riscoCamView.getVisibility() == View.VISIBLE);
    }

    public void setNvrCamera(NvrCamera mNvrCamera) {
        // null switches live video back to the direct players.
        this.mNvrCamera = mNvrCamera;
    }

    private void setupHeader() {
        String title = null;
        // The id names an IP camera or a zone, so the title is the camera's name or the zone's
        // name, and stays null when neither exists.
        if (VideoEventManager.isCameraIP(cameraId)) {
            IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
            if (camera != null) {
                title = camera.getName();
            }
        } else {
            Zone zone = RGSystem.getInstance().getZone(cameraId);
            if (zone != null) {
                title = zone.getZoneName();
            }
        }
        mTextViewTitle.setText(title);
        mImageButtonBack.setOnClickListener(v -> backButtonWasPressed());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The screen type is stored by ordinal and only when set; the event time is stored as an
        // ICAPI-formatted string.
        if (this.screenType != null) {
            outState.putInt(kScreenType, this.screenType.ordinal());
        }
        outState.putInt(kCameraid, this.cameraId);
        outState.putString(kViuid, this.viuid);
        outState.putString(kEventTime, ICAPI.formatDate(this.eventTime));
        outState.putParcelable(kVideoEvent, this.videoEvent);

        super.onSaveInstanceState(outState);
    }

    public void deleteAllTemperoraryFiles() {
        // Deletes the media directory resolved in onCreate, including its contents.
        if (dirMedia != null) {
            deleteDirectory(dirMedia);
        }

    }

    public boolean deleteDirectory(File path) {
        // Deletes depth-first and returns the result of deleting the top directory; a missing path
        // is logged and its deletion returns false.
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        } else {
            Log.e(TAG, "deleteDirectory: Path does not exist");
        }

        return (path.delete());
    }

    /**
     * Declaration order matters: the saved screen type is the ordinal, mapped back by position in
     * onCreateView.
     */
    public enum CameraScreenType {
        CAMERA_TYPE, EVENT_LOG_TYPE, ALARM_TYPE
    }

    /**
     * Where the screen was opened from; startLiveVideoFromNvrChannel uses CAMERAS_LIST_TYPE to
     * stream cameras that are not NVR-only directly.
     */
    public enum CameraScreenInitType {
        CAMERAS_LIST_TYPE, NVR_GALLERY_TYPE
    }

}
