/*
 * Runs a live doorbell video session inside a fragment, either answering an incoming ring or
 * opening a monitor session, and drives its speaker, microphone, snapshot, recording and
 * hang-up/replay controls. The lifecycle drives the session. onResume gets or opens a
 * DoorbellHandle and registers this fragment as its codec and termination listener. Decoded frames
 * arrive in onVideoDecoded and are drawn into the surface, while onPause, onTerminate,
 * onDestroyView and onDestroy stop or end the session. A 30-second timeout armed on resume ends
 * the session unless the first frame cancels it. Atomic flags such as isLiveStream, isLiveOnScreen
 * and isAnswered are shared between lifecycle methods and the handle's callbacks.
 */
package com.fendavel.irisco.videodoorbell;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.fragments.QuickButtonsDoorController;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.PictureUtils;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoCodec;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoSurface;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.notification.DoorbellIncomingActivity;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Serves three roles at once: codec listener receiving decoded frames, click listener for every
 * control button, and termination listener for the handle.
 */
public class CallLiveFragment extends Fragment implements DoorbellVideoCodec.DoorbellVideoCodecListener, View.OnClickListener, DoorbellHandle.DoorbellHandleTerminationListener {

    private static final String TAG = "VideoDoorbells";

    private View view;
    /**
     * Microphone toggle state: onClick passes the current value to setMute and then flips it, so
     * true here means the next click mutes.
     */
    private boolean isMuteOn = false;
    private DoorbellVideoSurface mDisplay;
    /**
     * Speaker toggle state. onResume resets it to true together with setSpeaker(true), so each
     * resumed session starts with the speaker on.
     */
    boolean isSpeakerOn = false;
    /**
     * True while a recording is believed to be running; onClick passes it to setRecord, where true
     * stops and false starts. onTerminate resets it to false.
     */
    boolean isRecordOn = false;
    AtomicBoolean isDestroyed = new AtomicBoolean(false);
    AtomicBoolean isCall = new AtomicBoolean(false);
    AtomicBoolean isLiveStream = new AtomicBoolean(false);

    /**
     * Set by setPortraitView and cleared by setLandscapeView, so it tracks the layout last
     * applied.
     */
    AtomicBoolean isPortrait = new AtomicBoolean(false);

    private boolean shouldBeRemovedOnCreate;

    private Runnable shutdown = null;

    /**
     * From the arguments; when true, onResume answers a ring instead of opening a monitor session.
     * stopSession clears it, so a later resume opens a monitor instead of answering again.
     */
    private boolean incommingCall;


    /**
     * Current session handle, or null when there is none. Audio, snapshot and record calls check
     * it for null before use.
     */
    private DoorbellHandle callHandler;


    /**
     * Main-looper handler that carries the 30-second timeout and the one-second recording tick, so
     * both can be cancelled with removeCallbacks.
     */
    private Handler mHandler;

    private boolean isSpeakerOnPref;
    private QuickButtonsDoorController mQuickButtonsController;

    ImageView ivTakePhoto;
    /** A snapshot asked for without a session (the storage answer comes while paused), taken once video runs again. */
    private boolean photoPending;
    ImageView ivCollapse,ivExpand;
    private View recorderTimerlayout;
    private ImageView ivSpeaker;
    private ImageView ivMute;
    private ImageView ivRecord;
    private TextView tvRecordTimer;
    RelativeLayout mRelativeLayoutHeader;
    private RelativeLayout relativeLayoutMissingVideoFragment;
    private TextView textViewTitleVideoDoorBell;
    private LinearLayout mLinearLayoutImageButtons;
    private Bundle bundle;
    private RelativeLayout relativeSurfaceView;
    RiscoDoorbell doorAccInfo;
    private Matrix mx;
    private RectF rfd;
    private RectF rfs;
    private Paint paint;
    /**
     * Target rectangle for each decoded frame, recomputed by initDisplay on every layout change.
     */
    private Rect mDisplayRect;
    private ProgressBar progressBar;
    private int colorBackground;
    private RelativeLayout relativeLoading;
    private ImageView ivDrop;
    LinearLayout mLinearFooter;
    /**
     * From the arguments of a call launch. When true, the footer and quick buttons are not set up,
     * and back leaves through the incoming activity or the launch activity instead of the back
     * stack.
     */
    private boolean appIsNotRunning;
    /**
     * Name of the most recent snapshot file. It is written from the snapshot worker thread.
     */
    String fileName;
    private ImageButton backButton;
    private DesignController designController;
    private ImageView imageMenu;
    private int iconColorDefault;
    private Activity activity;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Completion handed to closeMonitor. onDestroy posts it in place of stopping the handle
     * itself.
     */
    private Runnable closeMonitorRequestCompletion;


    /**
     * True from onResume until stopSession. It decides whether audio is enabled when a delayed
     * ring event arrives, and whether closeMonitor must leave the screen.
     */
    private AtomicBoolean isLiveOnScreen = new AtomicBoolean(false);

    /**
     * Guards against sending answer twice when onResume runs again for the same incoming call.
     */
    private AtomicBoolean isAnswered = new AtomicBoolean(false);

    private AtomicBoolean incomingFlow = new AtomicBoolean(false);
    /**
     * Posted 30 s after a session starts; it ends the session through onTerminate unless
     * videoStarted removes it first.
     */
    private Runnable timeOutRunnable;
    /**
     * Seconds elapsed in the current recording, shown and advanced by setRecordingText.
     */
    private int mTimeRecording;
    private Runnable mRunnableRecording;
    private TcInputDataSaver tcData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();

        if (bundle != null) {

            // The selected doorbell is also stored in RGSystem, so other screens can read the same
            // current doorbell.
            doorAccInfo = (RiscoDoorbell) bundle.getSerializable("DOOR_DATA");
            RGSystem.getInstance().setRiscoDoorbell(doorAccInfo);

            // The call flags are read only when "DOOR_DATA_CALL" equals "yes", ignoring case.
            // Otherwise appIsNotRunning and incommingCall stay false and the fragment runs in
            // monitor mode. The null check keeps equalsIgnoreCase from throwing on a missing key.
            if (bundle.getString("DOOR_DATA_CALL") != null && bundle.getString("DOOR_DATA_CALL").equalsIgnoreCase("yes")) {

                appIsNotRunning = bundle.getBoolean("APP_IS_NOT_RUNNING");

                incommingCall = bundle.getBoolean("INCOMMING_CALL", false);
                isCall.set(true);

            }

        }

        Log.d(RingEventProcess.TAG, "UI fragment on create");


    }

    public RiscoDoorbell getDoorAccInfo() {
        return doorAccInfo;
    }

    /**
     * Sizes a 16:9 frame area from the window metrics. Landscape uses six sevenths of the width: a
     * 2400 px width gives 2057 × 1157. Portrait uses the full width: 1080 px gives 1080 × 607,
     * with integer division dropping the fraction. For any other orientation value mDisplayRect
     * keeps its earlier value. It needs the fragment attached, since getActivity is used directly.
     */
    public void initDisplay() {


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);


        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "landspace widthPixels = " + metrics.widthPixels);
            Log.d(TAG, "landspace heightPixels = " + metrics.heightPixels);

            int width = 6 * metrics.widthPixels / 7;
            int height = width * 9 / 16;

            mDisplayRect = new Rect(0, 0, width, height);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "portrait");
            int width = metrics.widthPixels;
            int height = width * 9 / 16;

            mDisplayRect = new Rect(0, 0, width, height);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.call_live_view_frag, container, false);

        this.activity = getActivity();
        incomingFlow.set(this.activity instanceof DoorbellIncomingActivity);
        // The screen starts locked to portrait; only the expand button requests landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        designController=DesignController.getInstance(getActivity());
        mRelativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeader);
        mLinearFooter = (LinearLayout) view.findViewById(R.id.footer_root_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        designController.setProgressBarColor(progressBar);
        backButton = (ImageButton) view.findViewById(R.id.imageButtonBack);
        ivExpand = (ImageView) view.findViewById(R.id.iv_expand);
        ivCollapse = (ImageView) view.findViewById(R.id.iv_collapse);
        relativeSurfaceView = (RelativeLayout) view.findViewById(R.id.relativeSurface);
        relativeLoading = (RelativeLayout) view.findViewById(R.id.relativeloadingLayout);
        ivSpeaker = (ImageView) view.findViewById(R.id.iv_speaker);
        ivTakePhoto = (ImageView) view.findViewById(R.id.iv_photo);
        ivMute = (ImageView) view.findViewById(R.id.iv_mute);
        ivRecord = (ImageView) view.findViewById(R.id.iv_record);
        ivDrop = (ImageView) view.findViewById(R.id.iv_drop);
        tvRecordTimer = (TextView) view.findViewById(R.id.tv_record_timer);
        recorderTimerlayout = view.findViewById(R.id.ll_record_timer);
        textViewTitleVideoDoorBell = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
        relativeLayoutMissingVideoFragment = (RelativeLayout) view.findViewById(R.id.relativeLayoutMissingVideoFragment);
        imageMenu = (ImageView) view.findViewById(R.id.image_menu);
        mLinearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);

        // The timeout is posted for 30 s, so it holds the fragment only weakly. It does nothing
        // once the fragment is collected or no longer added.
        WeakReference<CallLiveFragment> fragmentWeakReference = new WeakReference<CallLiveFragment>(this);

        mHandler = new Handler(Looper.getMainLooper());

        ivTakePhoto.setOnClickListener(this);
        ivSpeaker.setOnClickListener(this);
        ivMute.setOnClickListener(this);
        ivRecord.setOnClickListener(this);
        ivDrop.setOnClickListener(this);
        view.findViewById(R.id.iv_gallery).setOnClickListener(this);

        mDisplay = view.findViewById(R.id.surface_view_id);

        colorBackground = getResources().getColor(R.color.dark_27_34_41, activity.getTheme());

        // Each tick reposts itself through setRecordingText, which builds a one-second loop while
        // the timer is visible.
        mRunnableRecording = () -> setRecordingText(mTimeRecording);

        timeOutRunnable = () -> {
            CallLiveFragment nowFragment = fragmentWeakReference.get();
            if (nowFragment == null || !(nowFragment.isAdded())) {
                return;
            }
            nowFragment.onTerminate();
        };


        // The title comes from doorAccInfo, so the arguments must carry "DOOR_DATA".
        initTitle();

        backButton.setOnClickListener((View view) -> {
            backButtonWasPressed();
        });


        // The footer is hidden by default and shown only when the app was already running. In that
        // case alone mQuickButtonsController is created, which is why other methods check it for
        // null.
        mLinearFooter.setVisibility(View.GONE);

        if (!appIsNotRunning) {
            mLinearFooter.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);

            if (getActivity() instanceof DoorbellIncomingActivity) {

                // Inside the incoming-call activity, the controller is given that activity's
                // content view id.
                mQuickButtonsController=new QuickButtonsDoorController(DoorbellIncomingActivity.CONTENT_VIEW_ID);
            }else {
                mQuickButtonsController=new QuickButtonsDoorController();
            }
            mQuickButtonsController.setupQuickButtonsView(getActivity(),this, view,incommingCall,doorAccInfo.getId());
            ConstantsRisco.setQuickButtonsEditListener(mQuickButtonsController);

        }

        setPortraitView();

        // Expand requests landscape; setView then picks the landscape layout from the
        // configuration.
        ivExpand.setOnClickListener(v -> {
            ivExpand.setVisibility(View.GONE);
            ivCollapse.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        });

        ivCollapse.setOnClickListener(v -> {
            ivExpand.setVisibility(View.VISIBLE);
            ivCollapse.setVisibility(View.GONE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Orientation stays locked to portrait after collapsing. If the system auto-rotate
            // setting is on (value 1), it is released to the sensor after 4 seconds, so the device
            // can rotate again without flipping straight back.
            int cnt = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

            if(cnt==1) {
                new Handler().postDelayed(() -> {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }, 4000);
            }

        });

        // The root view takes focus so the key listener set in onViewCreated receives the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        iconColorDefault = getResources().getColor(R.color.light_green, getActivity().getTheme());

        // The color map is created lazily before any design colors are read below.
        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(getContext());
        }
        RGColorMap.getInstance().getColors();

        // A custom design applies themed backgrounds and icon colors, each read by key with a
        // fallback color. The default design only sets the standard logo and the record icon tint.
        if (designController != null && !(designController instanceof DefaultDesignController)) {

            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            designController.setScreenBackground(view.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment));

            DesignController.setStateListDrawable(view.findViewById(R.id.textViewAddQuickButtonsCameraFragment), "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");

            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);
            // Both branches show imageMenu. They differ only in the quick-button pager background:
            // a fixed dark color when the icon color is white, the themed background otherwise.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
                imageMenu.setVisibility(View.VISIBLE);
                view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera).setBackgroundColor(getContext().getResources().getColor(R.color.dark_47_58_70));
            } else {

                imageMenu.setVisibility(View.VISIBLE);
                designController.setScreenBackground(view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera));


            }

            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            Size imageSize = storedImageFetcher.getImageSize("navigation_bar_logo");
            // With no stored logo size, imageMenu gets no background here. A logo within 260 × 100
            // is used at its stored size, and a larger one is requested scaled to 181 × 61. If the
            // fetch yields null, the design controller's fallback drawable is used.
            if (imageSize != null) {
                if (imageSize.getWidth() <= 260 && imageSize.getHeight() <= 100) {
                    Drawable d = storedImageFetcher.getImage("navigation_bar_logo");
                    if (d == null) {
                        d = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", d);
                    }

                    imageMenu.setBackground(d);
                } else {
                    Drawable d = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (d == null) {
                        d = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", d);
                    }
                    imageMenu.setBackground(d);
                }

            }

            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            designController.setGeneralTextColor(textViewTitleVideoDoorBell);
            ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (color != null) {
                textViewTitleVideoDoorBell.setTextColor(color.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

            // The record icon falls back to iconColorDefault (light green) while the other icons
            // fall back to white; setRecord and onTerminate reapply the same tint.
            DesignController.setColor(ivDrop.getDrawable(), "iconColor",Color.WHITE);
            DesignController.setColor(ivMute.getDrawable(), "iconColor",Color.WHITE);
            DesignController.setColor(ivRecord.getDrawable(), "iconColor",iconColorDefault);
            DesignController.setColor(ivSpeaker.getDrawable(), "iconColor",Color.WHITE);
            DesignController.setColor(ivTakePhoto.getDrawable(), "iconColor",Color.WHITE);


        } else {// for risco use logo
            setAppLogo();

            DesignController.setColor(ivRecord.getDrawable(), iconColorDefault);

        }

        return view;
    }

    /**
     * Wrap-content sizing lets the bundled logo drawable show at its own size.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(params);

        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }


    @Override
    public void onResume() {


        // Orientation is locked to portrait before super.onResume, so the layout below is built
        // for portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onResume();
        Log.d(RingEventProcess.TAG, "UI fragment onResume answered " + isAnswered.get());

        // Marks the screen live and registers it with FragmentUtils; onDestroy and closeMonitor
        // clear that registration.
        isLiveOnScreen.set(true);
        FragmentUtils.registerCallLiveFragment(this);

        // Cleared so the first frame of this session triggers videoStarted again.
        isLiveStream.set(false);

        // The screen stays on while the session is shown; onPause clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarLock(false);
            ((MainScreen) activity).actionBarHide();
            ((MainScreen) activity).actionBarLock(true);
        }

        if(mQuickButtonsController!=null){
            mQuickButtonsController.startOnSystemRefreshListener();
            mQuickButtonsController.updateFragments(getChildFragmentManager());
        }

        // The loading panel stays visible until videoStarted hides it on the first decoded frame.
        initDisplay();
        relativeLoading.setVisibility(View.VISIBLE);
        Log.d(RingEventProcess.TAG, "Starting main UI for handler = " + this.callHandler + ", it is incomming call " + (this.incommingCall ? "true" : "false"));

        try {
            // Without a handle there are three paths. An existing global handle (a ring already
            // connected) is answered or joined. An incoming call with no handle yet waits for the
            // ring event. A monitor call opens a new session. A kept handle is resumed instead,
            // for example when an incoming call was paused before video arrived, because
            // stopSession keeps the handle in that case.
            if (this.callHandler == null) {
                this.callHandler = DoorbellHandle.getCallHandler();
                if (this.callHandler != null) {

                    if (this.incommingCall) {
                        try {
                            if (!this.isAnswered.get()) {
                                Log.d(RingEventProcess.TAG, "Send answer");
                                this.callHandler.answer();
                                this.isAnswered.set(true);
                                // Listeners are attached after answering so termination and
                                // decoded frames reach this fragment; enableAudio comes last.
                                this.callHandler.setTerminateListener(this);
                                setView();
                                this.callHandler.setDoorbellVideoCodecListener(this);
                                this.callHandler.enableAudio();
                                Log.d(RingEventProcess.TAG, "UI complete");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        this.callHandler.setTerminateListener(this);
                        setView();
                        this.callHandler.setDoorbellVideoCodecListener(this);
                        this.callHandler.enableAudio();
                        Log.d(RingEventProcess.TAG, "UI complete");
                    }
                } else {
                    setView();
                    if (this.incommingCall) {
                        /*
                         *  Incomming call connection pending: Do stuff after connection established
                         * */
                        this.mainHandler.post(() -> {

                            RingEventProcess.getInstance().waitForEvent((ringEvent) -> {
                                try {
                                    this.callHandler = DoorbellHandle.getCallHandler();
                                    Log.d(RingEventProcess.TAG, "UI waitForEvent arrived handler is " + this.callHandler);
                                    Log.d(RingEventProcess.TAG, "Send answer");
                                    this.callHandler.answer();
                                    this.callHandler.setTerminateListener(this);
                                    this.callHandler.setDoorbellVideoCodecListener(this);
                                    if (isLiveOnScreen.get()) {
                                        this.callHandler.enableAudio();
                                    }

                                } catch (Exception e) {

                                    Log.d(RingEventProcess.TAG, "UI error on init " + e.getLocalizedMessage());
                                    e.printStackTrace();

                                }

                            });

                        });
                    } else {
                        // Monitor mode: openMonitor receives this fragment, and the codec listener
                        // is attached so frames start flowing to onVideoDecoded.
                        this.callHandler = DoorbellHandle.openMonitor(doorAccInfo, this);
                        setView();
                        this.callHandler.setDoorbellVideoCodecListener(this);
                    }
                }
            } else {
                this.callHandler.resume();
            }

            // Every resume restarts with the speaker on and the microphone open. isMuteOn is set
            // to true so the next mute click mutes.
            isSpeakerOn = true;
            isMuteOn = true;
            setSpeaker(true);
            setMute(false);

            // Removing first keeps a single pending timeout; without a first frame within 30 s,
            // onTerminate ends the session.
            mHandler.removeCallbacks(timeOutRunnable);
            mHandler.postDelayed(timeOutRunnable, 30000L);

        } catch (Exception e) {
            e.printStackTrace();

            onTerminate();
        }

        // Posted so the check runs after the current resume pass completes.
        this.mainHandler.post(() -> {
            if (this.shouldBeRemovedOnCreate) {
                decideToDrop();
                shouldBeRemovedOnCreate = false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_speaker) {
            // The speaker click flips isSpeakerOn and applies the matching state through
            // setSpeaker.
            if (!isSpeakerOn) {
                setSpeaker(true);
                isSpeakerOn = true;
                isSpeakerOnPref = true;
            } else {
                isSpeakerOn = false;
                setSpeaker(false);
                isSpeakerOnPref = false;

            }

        } else if (id == R.id.iv_gallery) {
            // The saved snapshots of this doorbell (the current one of RGSystem, set in onCreate).
            getParentFragmentManager().beginTransaction().replace(getId(), new SavedGalleryFragment()).addToBackStack(null).commit();
        } else if (id == R.id.iv_photo) {
            // The photo button stays disabled until a snapshot result re-enables it on the main
            // thread.
            ivTakePhoto.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                    // A permission result can come long after this click, so the deferred snapshot
                    // holds the fragment and activity weakly and does nothing if either is gone.
                    WeakReference<CallLiveFragment> fragmentWeakReference = new WeakReference<CallLiveFragment>(this);
                    WeakReference<Activity> activityWeakReference = new WeakReference<>(this.activity);

                    Runnable runnable = () -> {

                        Activity activityToU = activityWeakReference.get();

                        if (activityToU == null) {
                            return;
                        }

                        CallLiveFragment callLiveFragment = fragmentWeakReference.get();
                        if (callLiveFragment == null) {
                            return;
                        }

                        callLiveFragment.take_photo();

                    };

                    // The runnable is stored under the permission request code, so the permission
                    // result handler can find it and run the snapshot once access is granted.
                    SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);

                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    return;
                } else {
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        take_photo();
                    }
                }
            } else {
                take_photo();
            }

        } else if (id == R.id.iv_mute) {
            if (isMuteOn) {
                setMute(true);
                isMuteOn = false;
            } else {
                isMuteOn = true;
                setMute(false);

            }

        } else if (id == R.id.iv_record) {

            // Recording is offered only while the missing-video panel is hidden, that is, while a
            // session is loading or live.
            if (relativeLayoutMissingVideoFragment.getVisibility() != View.VISIBLE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheckWrite_External = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheckWrite_External != PackageManager.PERMISSION_GRANTED) {
                        // Without storage permission this only requests it; no action is queued,
                        // so recording starts on the next click after access is granted.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    }else{
                        // The flag flips right away, before the handle's callback reports whether
                        // start or stop succeeded.
                        if (isRecordOn) {

                            setRecord(true);
                            isRecordOn = false;
                        } else {
                            setRecord(false);
                            isRecordOn = true;
                        }
                    }

                } else {
                    if (isRecordOn) {

                        setRecord(true);
                        isRecordOn = false;
                    } else {
                        setRecord(false);
                        isRecordOn = true;
                    }
                }

            }

        } else if (id == R.id.iv_drop) {
            decideToDrop();
        }
    }

    /**
     * With live video, drop hangs up and leaves the screen. Without it, the drop button shows the
     * play icon set by onTerminate, and a click restarts the monitor session.
     */
    private void decideToDrop() {
        if (isLiveStream.get()) {

            stopDoorbell();
            backButtonWasPressed();

        } else {
            replay();
        }
    }

    /**
     * Stops any current session and opens a new monitor session, even for what began as an
     * incoming call. It then hides the missing-video panel, shows the stop icon and re-arms the
     * 30-second timeout.
     */
    private void replay() {
        stopDoorbell();
        relativeLoading.setVisibility(View.VISIBLE);
        this.callHandler = DoorbellHandle.openMonitor(doorAccInfo,this);
        this.callHandler.setDoorbellVideoCodecListener(this);
        relativeLayoutMissingVideoFragment.setVisibility(View.INVISIBLE);

        ivDrop.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.stop_call_icon));
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, 30000L);
    }

    /**
     * Asks the handle for a frame. A new thread saves it as a JPEG named after the doorbell, and
     * the outcome dialog and the button re-enable are posted to the main looper. Empty data or a
     * zero width or height only re-enables the button, with no dialog. A detached fragment (null
     * activity) skips the dialog. With no handle yet, the request is parked in photoPending, and
     * videoStarted serves it on the first frame.
     */
    public void take_photo() {

        if (this.callHandler != null) {

            CallLiveFragment callLiveFragment = this;

            this.callHandler.takeSnapshot((data, width, height) -> new Thread("") {
                public void run() {
                    try {

                        if (data != null && (width > 0) && (height > 0)) {

                            callLiveFragment.fileName = VideoEventManager.getDoorbellSnapshotFileName(callLiveFragment.doorAccInfo.getName(), "jpeg");
                            if (PictureUtils.getInstance().saveDoorbellImage(data, callLiveFragment.fileName)) {

                                new Handler(Looper.getMainLooper()).post(() -> {

                                    callLiveFragment.ivTakePhoto.setEnabled(true);

                                    Activity act = callLiveFragment.getActivity();
                                    if (act == null) {
                                        return;
                                    }
                                    String errorMessage = act.getString(R.string.save_image_success);
                                    DialogManager.getInstance().showErrorDialog(act, errorMessage, act.getString(R.string.save_image));
                                });

                            } else {

                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callLiveFragment.ivTakePhoto.setEnabled(true);
                                    Activity act = callLiveFragment.getActivity();
                                    if (act == null) {
                                        return;
                                    }
                                    String errorMessage = act.getString(R.string.save_image_failed);
                                    DialogManager.getInstance().showErrorDialog(act, errorMessage, act.getString(R.string.save_image));
                                });

                            }

                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> callLiveFragment.ivTakePhoto.setEnabled(true));
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(() -> {

                            callLiveFragment.ivTakePhoto.setEnabled(true);
                            Activity act = callLiveFragment.getActivity();
                            if (act == null) {
                                return;
                            }
                            String errorMessage = act.getString(R.string.save_image_failed);
                            DialogManager.getInstance().showErrorDialog(act, errorMessage, act.getString(R.string.save_image));


                        });

                    }
                }
            }.start());
        } else {
            photoPending = true;
        }

    }

    private void copyFiles(File file, String fileName) {


        File f = new File("/sdcard/DCIM/Camera/" + fileName);

        try {
            FileUtils.copyFile(file, f);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Only while the loading panel is visible, that is, before any video, it mutes both the
     * speaker and the microphone.
     */
    public void onClickSystemButton() {
        if (relativeLoading.getVisibility() == View.VISIBLE) {
            //mute speaker and mic

            isSpeakerOn = false;
            setSpeaker(false);
            isSpeakerOnPref = false;

            isMuteOn = true;
            setMute(true);

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Consumes the back key on release. In portrait it runs the normal back path. In landscape
        // the key is consumed with no action, so back does not leave fullscreen. Key-down events
        // are not consumed.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // handle back button's click listener

                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    backButtonWasPressed();
                }

                return true;
            }
            return false;
        });

    }

    @Override
    public void onVideoDecoded(Bitmap bitmap, int width, int height) {
        try {
            if ((!isLiveStream.get() || (mDisplayRect == null)) && !isLiveStream.get()) {
                videoStarted();
                isLiveStream.set(true);
            }
            mDisplay.setBitmap(mDisplayRect, bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        stopSession();
        isLiveStream.set(false);

        mainHandler.postDelayed(() -> {
            try {
                relativeLoading.setVisibility(View.GONE);
                ivRecord.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.live_screen_record_icon));
                ivDrop.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.video_clip_play_icon));
                if (mDisplay != null) {
                    mDisplay.showBlackBitmap();
                }
                if (designController != null && !(designController instanceof DefaultDesignController)) {
                    DesignController.setColor(ivRecord.getDrawable(), "iconColor",iconColorDefault);
                } else {
                    DesignController.setColor(ivRecord.getDrawable(), iconColorDefault);
                }

                relativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);

                isLiveStream.set(false);
                isRecordOn = false;

                RingEventProcess.getInstance().connectionTerminated();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.isDestroyed.set(true);


        // Orientation is released when the view goes away, since this screen locked it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        RingEventProcess.getInstance().connectionTerminated();

        DoorbellPushNotificationManager.getInstance().clearLast();

        // A handle owned here has its call ended. Otherwise any global handle is stopped, so no
        // session outlives the view.
        if (this.callHandler != null) {
            this.callHandler.endCall();
            this.callHandler = null;
        } else {
            this.callHandler = DoorbellHandle.getCallHandler();
            if (this.callHandler != null) {
                this.callHandler.stopSession();
                this.callHandler = null;
            }
        }

        RiscoApplication.getCurrentInstance().setViewerActivityShown(false);

        if (this.shutdown != null) {
            new Handler(Looper.getMainLooper()).postDelayed(this.shutdown, 1000);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if(mQuickButtonsController!=null){
                mQuickButtonsController.onDestroyView();
            }
        }

    }


    /**
     * Cancels the timeout at once, then applies the UI on the main handler only while the fragment
     * is attached. The speaker and mic states kept in the view tags are applied again so the new
     * handle gets the user's choice, and a parked snapshot is taken.
     */
    private void videoStarted() {

        mHandler.removeCallbacks(timeOutRunnable);

        mHandler.post(() -> {
            try {
                final FragmentActivity activity = getActivity();
                if (isAdded() && activity != null) {

                    Boolean booleanSpeaker = (Boolean) ivSpeaker.getTag();
                    if (booleanSpeaker != null) {
                        setSpeaker(booleanSpeaker);
                    }
                    Boolean booleanMute = (Boolean) ivMute.getTag();
                    if (booleanMute != null) {
                        setMute(booleanMute);
                    }

                    ivDrop.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.stop_call_icon));
                    mLinearLayoutImageButtons.setVisibility(View.VISIBLE);
                    relativeLayoutMissingVideoFragment.setVisibility(View.INVISIBLE);
                    relativeLoading.setVisibility(View.GONE);
                    setView();
                    if (photoPending) {
                        photoPending = false;
                        take_photo();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * @param speakerOn true to enable speaker, false  to disable
     * @return always 1
     */
    public int setSpeaker(boolean speakerOn) {

        if (speakerOn) {
            if (this.callHandler != null) {
                this.callHandler.unmuteSpeaker();
            }
            ivSpeaker.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.speaker_icon));

        } else {
            if (this.callHandler != null) {
                this.callHandler.muteSpeaker();
            }
            ivSpeaker.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.speaker_mute_icon));
        }


        // The tag keeps the chosen state so videoStarted can apply it again to the handle once
        // video begins.
        ivSpeaker.setTag(speakerOn);

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(ivSpeaker.getDrawable(), "iconColor",Color.WHITE);
        }
        return 1;
    }

    /**
     * true mutes the microphone and false opens it; the tag stores the value for videoStarted.
     */
    public void setMute(boolean isMuteOn) {

        if (!isMuteOn) {
            if (this.callHandler != null) {
                this.callHandler.unmuteMicrophone();
            }
            ivMute.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.mic_on));
        } else {
            if (this.callHandler != null) {
                this.callHandler.muteMicrophone();
            }
            ivMute.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.mic_mute));
        }


        ivMute.setTag(isMuteOn);

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(ivMute.getDrawable(), "iconColor",Color.WHITE);
        }

    }

    /**
     * true stops and false starts a recording. The button is disabled until the handle's callback
     * runs, and without a handle it stays disabled.
     */
    public void setRecord(boolean isRecordOn) {

        ivRecord.setEnabled(false);

        if (isRecordOn) {

            if (this.callHandler != null) {
                this.callHandler.stopRecord((success, error) -> {
                    if (success && error == null) {
                        // After a successful stop, the record icon returns with its green tint,
                        // the timer hides and the one-second tick is removed.
                        ivRecord.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.live_screen_record_icon));
                        recorderTimerlayout.setVisibility(View.INVISIBLE);
                        ivRecord.setColorFilter(getResources().getColor(R.color.light_green));
                        mHandler.removeCallbacks(mRunnableRecording);
                    }

                    ivRecord.setEnabled(true);
                });
            }

        } else {

            if (this.callHandler != null) {

                WeakReference<CallLiveFragment> fragmentWeakReference = new WeakReference<>(this);

                this.callHandler.startRecord((success, error) -> {
                    CallLiveFragment callLiveFragment = fragmentWeakReference.get();
                    // Start results can arrive after the fragment is gone, so the callback returns
                    // early unless the fragment is still added.
                    if (callLiveFragment == null || !callLiveFragment.isAdded()) {
                        return;
                    }

                    if (success) {
                        ivRecord.setImageDrawable(RiscoApplication.getCurrentInstance().getDrawable(R.drawable.live_screen_record_stop_icon));
                        // The timer must be visible before setRecordingText runs, because the tick
                        // loop only continues while it is visible.
                        recorderTimerlayout.setVisibility(View.VISIBLE);
                        ivRecord.setColorFilter(getResources().getColor(R.color.red));

                        mTimeRecording = 0;
                        setRecordingText(mTimeRecording);
                    }

                    ivRecord.setEnabled(true);
                });
            }

        }

        // This tint is applied right away, before either record callback has run.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(ivRecord.getDrawable(), "iconColor",iconColorDefault);

        }

    }



    /**
     * The loop runs only while the timer text is visible. The stopRecord callback or stopSession
     * ends it by removing mRunnableRecording. time counts seconds since recording started.
     */
    private void setRecordingText(int time) {

        if (tvRecordTimer.getVisibility() == View.VISIBLE) {

            String timeFormated = ConstantsRisco.formatHourMinutesSeconds(time);

            tvRecordTimer.setText(timeFormated);
            // The counter advances after display, so the call shown with 0 is followed one second
            // later by 1.
            mTimeRecording = mTimeRecording + 1;

            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.postDelayed(mRunnableRecording, 1000);
        }

    }


    /**
     * Clears the live flag and the recording tick. An incoming call without video returns early,
     * keeping the handle, isLiveStream, incommingCall and the timeout so a later resume can use
     * them again. In monitor mode the codec listener is detached before stopping so no late frame
     * reaches the UI.
     */
    private void stopSession() {

        this.isLiveOnScreen.set(false);
        mHandler.removeCallbacks(mRunnableRecording);

        if (this.incommingCall) {
            if (this.isLiveStream.get()) {

                if (this.callHandler != null) {
                    this.callHandler.stopSession();
                    this.callHandler = null;
                }
                mHandler.removeCallbacks(timeOutRunnable);
            } else {
                return;
            }
        } else {
            if (this.callHandler != null) {
                this.callHandler.setDoorbellVideoCodecListener(null);
                this.callHandler.stopSession();
                this.callHandler = null;
            }
            mHandler.removeCallbacks(timeOutRunnable);
        }

        this.isLiveStream.set(false);
        // Cleared so any later resume opens a monitor session instead of answering again.
        this.incommingCall = false;

        Log.d(RingEventProcess.TAG, "UI fragment onPause answered " + this.isAnswered.get());

    }

    @Override
    public void onPause() {
        super.onPause();
        stopSession();

        if(mQuickButtonsController!=null) {
            mQuickButtonsController.stopOnSystemRefreshListener();
        }


        // Ends the keep-screen-on set in onResume and lets the host action bar show again.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarLock(false);
            ((MainScreen) activity).actionBarShow();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FragmentUtils.registerCallLiveFragment(null);

        // A completion from closeMonitor is posted in place of stopping the handle here; otherwise
        // a leftover handle is stopped.
        if (this.closeMonitorRequestCompletion != null) {
            this.mainHandler.post(this.closeMonitorRequestCompletion);
            this.closeMonitorRequestCompletion = null;
        } else {
            if (this.callHandler != null) {
                this.callHandler.stopSession();
                this.callHandler = null;
            }
        }

    }

    /**
     * Stops the session and repaints the surface twice: once at once and once when the stop
     * completes. callHandler is not cleared here; replay replaces it.
     */
    public void stopDoorbell() {
        if (callHandler != null) {

            callHandler.stopSession(() -> {
                if (mDisplay != null) {
                    mDisplay.invalidate();
                }
            });
        }
        if (mDisplay != null) {
            mDisplay.invalidate();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the quick-button controller and clears the edit listener that onCreateView
        // registered globally.
        if(mQuickButtonsController!=null) {
            mQuickButtonsController.releaseResorces();
            mQuickButtonsController = null;

            ConstantsRisco.setQuickButtonsEditListener(null);
        }

    }


    /**
     * Any orientation other than landscape, including undefined, gets the portrait layout.
     */
    private void setView() {

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeView();
        } else {
            setPortraitView();
        }

    }
    private void setLandscapeView() {
        initDisplay();
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        ActionBar actionBar = act.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Landscape is fullscreen: window and system UI flags are set, header and footer are
        // hidden, and the surface margins are zeroed so it fills the screen.
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        mRelativeLayoutHeader.setVisibility(View.GONE);
        mLinearFooter.setVisibility(View.GONE);

        isPortrait.set(false);
        ivExpand.setVisibility(View.GONE);
        ivCollapse.setVisibility(View.VISIBLE);
        mLinearLayoutImageButtons.setBackgroundResource(0);
        ViewGroup.MarginLayoutParams marginLayoutParamsSurface = (ViewGroup.MarginLayoutParams) mDisplay.getLayoutParams();
        marginLayoutParamsSurface.bottomMargin = 0;
        marginLayoutParamsSurface.topMargin = 0;
        mDisplay.setLayoutParams(marginLayoutParamsSurface);
        mDisplay.requestLayout();



    }

    private void setPortraitView() {
        try {
            initDisplay();
            Activity act = getActivity();
            if (act == null) {
                return;
            }


            isPortrait.set(true);

            act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            DisplayMetrics displayMetricsNormalScreen = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetricsNormalScreen);

            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            mLinearFooter.setVisibility(View.VISIBLE);
            if (appIsNotRunning) {
                // When the app was not running, the footer is made invisible, not gone, so it
                // still holds its space under the surface.
                mLinearFooter.setVisibility(View.INVISIBLE);
            }
            ivExpand.setVisibility(View.VISIBLE);
            ivCollapse.setVisibility(View.GONE);
            mLinearLayoutImageButtons.setBackgroundResource(R.color.dark_27_34_41);
            ViewGroup.MarginLayoutParams marginLayoutParamsSurface = (ViewGroup.MarginLayoutParams) mDisplay.getLayoutParams();
            // Margins are given in dp and converted with the screen density: at density 3, the 68
            // dp bottom becomes 204 px and the 40 dp top becomes 120 px, leaving room for header
            // and footer.
            marginLayoutParamsSurface.bottomMargin = (int) (68 * getResources().getDisplayMetrics().density);
            marginLayoutParamsSurface.topMargin = (int) (40 * getResources().getDisplayMetrics().density);
            mDisplay.setLayoutParams(marginLayoutParamsSurface);
            mDisplay.requestLayout();

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Detcet system back button pressed and act accordinsly
     */
    private void backButtonWasPressed() {

        if (this.appIsNotRunning) {

            if (activity instanceof DoorbellIncomingActivity) {
                activity.finish();
            } else {
                // Outside the incoming activity, the fragment is removed and the launch activity
                // started. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                // application context, not an activity.
                FragmentUtils.removeFromStack(this);
                Intent intent = new Intent(RiscoApplication.getCurrentInstance(), AppLaunchActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                RiscoApplication.getCurrentInstance().startActivity(intent);
            }

        } else {
            activity.onBackPressed();
        }
    }

    private void initTitle() {
        String doorName = doorAccInfo.getName();

        textViewTitleVideoDoorBell.setText(doorName);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the host action bar show again once the screen is stopped.
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
        }
        Log.d(RingEventProcess.TAG, "UI fragment onStop");
    }

    /**
     * While the screen is live, or when forced, the completion is stored and the screen is left;
     * onDestroy later posts it. Otherwise the fragment only unregisters itself and posts the
     * completion at once. A null completion is skipped.
     */
    public void closeMonitor(Runnable completion, boolean force) {
        if (this.isLiveOnScreen.get() || force) {

            this.closeMonitorRequestCompletion = completion;

            if (activity instanceof DoorbellIncomingActivity) {
                activity.finish();
            } else {
                activity.onBackPressed();
            }

            return;
        }

        FragmentUtils.registerCallLiveFragment(null);

        if (completion != null) {
            new Handler(Looper.getMainLooper()).post(completion);
        }
    }
}
