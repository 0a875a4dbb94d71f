/*
 * Hosts a camera video surface that either streams live video or plays a recorded file, and lays
 * talk, recording, seek-bar and PTZ controls over it. The setup, stop and capture bodies run one
 * at a time on a static single-thread executor shared by every instance, and each first joins any
 * running talk thread. Each then hands view work to the UI thread and blocking camera calls to a
 * loader or talk thread. The host must pass in its talk, recording and PTZ widgets through the
 * setters before those features work. The flags isInLoadingProccess, isInStopProccess and
 * mStopActions are shared across these threads and gate touches, talk presses and the login step.
 */
package com.fendavel.irisco.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.WalkthroughFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoCamera;
import com.fendavel.irisco.utils.RiscoCameraFactory;
import com.fendavel.irisco.utils.RiscoCameraListener;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("UseValueOf")
public class RiscoCamView extends RiscoCamViewBase implements RiscoCameraListener {
    private static final String TAG = RiscoCamView.class.getSimpleName();
    public static final int CAMERA_DETAILS_PLAY_ERROR_CODE = 25;
    private final int TIMEOUT = 30000;
    private final int TRY_NUMBER = 1;
    /**
     * Duration in milliseconds of the alpha fades used for the seek bar and the alarm talk button.
     */
    private final int ANIM_TIME_SEEKBAR = 250;
    /**
     * Preset slot numbers passed as bytes to isPtzPresetExists, ptzPresetMoveTo and ptzPresetSet;
     * after a preset button is tapped, mPtzPresetSelected holds one of them.
     */
    private final byte PRESET_1 = 1;
    private final byte PRESET_2 = 2;
    private final byte PRESET_3 = 3;

    /**
     * Main-looper handler created in the private initialize. It carries the delayed PTZ hide,
     * preset-expiry and recording-tick runnables, so removeCallbacks can cancel them by identity.
     */
    private Handler mHandler;

    private RiscoCamViewListener mRiscoCamViewListener;
    /**
     * Says whether the view shows a live stream or a local file; the surface touch listener
     * toggles the alarm talk button only in LIVE.
     */
    private RiscoCamViewType screenType;

    /**
     * Strong activity reference used for UI-thread posts, strings and permission checks.
     * Background lambdas read mWeakActivity instead and give up when it has been collected.
     */
    private Activity mActivity;
    WeakReference<Activity> mWeakActivity;
    /**
     * Camera backend built by RiscoCameraFactory; it is null until a public initialize or
     * takeImage creates it. startRealPlay, startFilePlay and the other plain delegations
     * dereference it directly, so one of those calls must have succeeded first.
     */
    RiscoCamera mRiscoCamera;

    private SurfaceView m_PlayView;
    private SeekBar seekBar;
    /**
     * Playback position as a percentage from 0 to 100, derived from the SDK's fractional position;
     * the seek bar is also reset to this value when it is shown or hidden.
     */
    private int mPlayProgress;
    /**
     * Thread that starts or stops two-way audio. waitForInitializationToBeDone joins it, so
     * executor work never overlaps a talk toggle.
     */
    private Thread talkThread;

    private boolean onViv;
    private boolean hasMic;
    /**
     * Runs the login or image capture off the UI thread; it is created and started from a
     * UI-thread post.
     */
    private Thread loader;
    /**
     * Set from the start of setup until the loader thread ends. While it is set, surface touches
     * are swallowed, talk presses are ignored and isLoggedIn reports true.
     */
    private boolean isInLoadingProccess;
    /**
     * Path of the recording in progress. When recording stops, the file is added to the gallery
     * and this is cleared, so the file is added only once.
     */
    private String recordFileName;

    private Button mTalkButton;
    ImageButton mTalkButtonAlarm;
    private View mRelativeLayoutTalk;
    private RelativeLayout mRelativeLayoutPtzArrows;
    /**
     * Hides the PTZ arrow layout and the preset buttons. ptzRunnableInit creates it once; it is
     * posted either at once or after kPtzVisibilityMs, and a new touch removes it to keep the
     * controls up.
     */
    private Runnable mRunnablePtzArrows;
    /**
     * Clears the preset selection once kPtzPresetSelectionMs have passed; setPresetSelected
     * creates it lazily the first time a button is selected.
     */
    private Runnable mRunnablePtzPresetSelectionTime;
    private SharedPreferences mPrefs;
    private ImageView mRecordingIndicator;
    private LinearLayout mLinearLayoutRecordingIndicator;
    private TextView mTextViewRecordingIndicator;
    /**
     * Per-second tick that refreshes the recording timer text; mTimeRecordingIndicator counts the
     * elapsed seconds shown and is reset to 0 when recording starts.
     */
    private Runnable mRunnableRecordingIndicator;
    private int mTimeRecordingIndicator;

    private ImageView mImageViewTalk;
    private ImageView mImageViewRecordingIndicator;

    /**
     * Set on the loader thread after login when the camera reports PTZ support; every PTZ gesture
     * path checks it.
     */
    private boolean mIsPtz;

    /**
     * Screen kind set by the host. PTZ arrows, gestures and the walkthrough work only on
     * CAMERA_TYPE.
     */
    private CameraFragment.CameraScreenType mScreenType;

    /**
     * Selected-preset drawable, loaded once and reused to render each highlighted preset button.
     */
    private Drawable mDrawablePresets;
    private Button mButtonPtzPreset1;
    private Button mButtonPtzPreset2;
    private Button mButtonPtzPreset3;
    private Button mButtonPtzPresetSet;
    private Button mButtonPtzPresetCompass;
    private Button mButtonPtzRotateCamera;
    private Button mButtonFlipCamera;
    private Button mButtonPtzInfo;
    private ImageView mImageViewPtzArrowsUp;
    private ImageView mImageViewPtzArrowsDown;
    private ImageView mImageViewPtzArrowsLeft;
    private ImageView mImageViewPtzArrowsRight;
    private ImageView mImageViewPtzActionCompletedSuccess;
    private ImageView mImageViewPtzInfoView;

    /**
     * Display density, used to turn dp offsets into pixels for the drag threshold, the walkthrough
     * rectangles and the preset text baseline.
     */
    private float mDensity;
    private int mPtzPresetSelected;
    /**
     * Preset UI state. These fields are volatile because executor tasks write mPtzShowOverwrite
     * while the UI thread reads all three. mPtzPresetExists marks the selected slot as already
     * stored. mPtzShowSet and mPtzShowOverwrite decide which pin state returns when the arrows
     * reappear.
     */
    private volatile boolean mPtzPresetExists;
    private volatile boolean mPtzShowSet;
    private volatile boolean mPtzShowOverwrite;
    /**
     * Time in ms of the last preset selection; it is 0 until then. A value of 0 keeps every
     * "within kPtzPresetSelectionMs" check false, so the expiry runnable is never posted before it
     * exists.
     */
    private long mPtzPresetsSelectionTime;
    /**
     * Keeps the preset expiry runnable from being posted more than once. A preset button tap
     * removes the pending post and clears this flag.
     */
    private volatile boolean mIsPtzPresetSelectionTimeScheduled;
    /**
     * Last touch point of a surface drag in view pixels; the next move is measured from here.
     */
    private float mPtzX;
    private float mPtzY;
    /**
     * Time of the last accepted drag step. Moves within kPtzDelayMs of it are dropped. It is reset
     * to 0 on release, so the next drag responds at once.
     */
    private long mPtzStart;
    /**
     * Last direction code sent to the camera. -2 means none since the last release; it differs
     * from -1 (no direction), so the first computed value always counts as a change and is
     * recorded.
     */
    private int mPtzDirection = -2;
    /**
     * Set while a pinch zoom command is active. Surface drags are ignored until the release, or
     * until the 250 ms zoom stop clears the flag.
     */
    volatile boolean mPtzZoomIn;
    volatile boolean mPtzZoomOut;
    private ScaleGestureDetector mPtzScaleDetector;
    /**
     * Set by stopAllActions until its executor task finishes. While it is set, isLoggedIn returns
     * false and talk presses are blocked. The file-play initialize also clears it.
     */
    private volatile boolean isInStopProccess;

    /**
     * One background thread shared by every instance, so camera commands, logins, stops and the
     * info-animation loop run strictly one after another.
     */
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Number of preset slots, matching PRESET_1 to PRESET_3.
     */
    public static final int kPresetCount = 3;
    /** PTZ zoom commands, the codes RiscoDahuaP2PCamera.ptzZoomIn/ptzZoomOut send. */
    public static final int PTZ_DIRECTION_ZOOM_IN = 4, PTZ_DIRECTION_ZOOM_OUT = 5;
    /**
     * Preset selection lifetime. Within 60000 ms of a selection, a PTZ move or a compass tap
     * schedules the selection to clear.
     */
    private final int kPtzPresetSelectionMs = 60000;
    /**
     * Throttle interval. Drag steps closer than 250 ms apart are skipped, and pinch zoom commands
     * are stopped 250 ms after they start.
     */
    private final long kPtzDelayMs = 250;
    /**
     * How long the PTZ controls stay up after the last interaction, 5000 ms, before
     * mRunnablePtzArrows hides them.
     */
    private final int kPtzVisibilityMs = 5000;

    /**
     * Number of stopAllActions calls whose executor work is still pending. A loader thread that
     * sees it above 0 skips login.
     */
    private AtomicInteger mStopActions = new AtomicInteger(0);

    /**
     * Loop flag for PlayProgressRunnable. Clearing it ends the poller after its current one-second
     * sleep.
     */
    private volatile boolean playProgressShouldRun;
    private Thread playProgressThread;

    /**
     * Becomes true once the user taps a preset button. It is shared with WalkthroughFragment, and
     * showWalkthrough reads it to decide whether to highlight preset 1.
     */
    AtomicBoolean isButtonClick =new AtomicBoolean(false);

    /**
     * Polls the file player once a second and moves the seek bar; for example, a play position of
     * 0.37 becomes progress 37. A position of exactly 0 leaves mPlayProgress at its last value.
     * The loop exits when playProgressShouldRun is cleared or the camera no longer reports a
     * playing file, so pause and stop end it and resume starts a new one.
     */
    class PlayProgressRunnable implements Runnable {

        @Override
        public void run() {
            while (playProgressShouldRun) {
                try {
                    Thread.sleep(1000);
                    // Checked again after the sleep, because a pause or stop may have cleared the
                    // flag in the meantime.
                    if (playProgressShouldRun && mRiscoCamera.isFilePlaying()) {
                        mActivity.runOnUiThread(() -> {
                            float floatPos = IPlaySDK.PLAYGetPlayPos(mRiscoCamera.getFilePlayPort());
                            if (floatPos != 0) {
                                mPlayProgress = (int) (floatPos * 100);
                            }
                            seekBar.setProgress(mPlayProgress);
                        });
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, and the loop carries on with the next tick.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both constructors run the private initialize with no size and no event listener. The layout
     * is therefore inflated and the play surface has its touch listener before any public
     * initialize is called.
     */
    public RiscoCamView(Context context) {
        super(context);
        initialize(null, null, null);
    }

    public RiscoCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(null, null, null);
    }

    /**
     * Live-stream setup. The body is queued on the shared executor and waits for any talk toggle
     * to finish. It then does all view and factory work on the UI thread and finally starts the
     * loader thread that logs in. The caller returns at once, and isInLoadingProccess covers the
     * whole span. If the activity has been collected before the task runs, nothing happens.
     */
    @Override
    public void initialize(Activity activity, RiscoCamViewListener listener, int cameraId, int width, int height, boolean fromCounter,
                           VideoEventManager.VideoEventListener videoEventListener) {
        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        this.mActivity = activity;
        this.mWeakActivity = new WeakReference<>(activity);
        sExecutorService.execute(() -> {
            Activity activity1 = mWeakActivity.get();
            if (activity1 == null) {
                return;
            }
            waitForInitializationToBeDone();
            // Counted down on every exit path of the UI and loader work; this method does not wait
            // on it.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            activity1.runOnUiThread(() -> {
                isInLoadingProccess = true;
                mRiscoCamViewListener = listener;
                screenType = RiscoCamViewType.LIVE;
                SharedState.getInstance().setVideoEventListenerSnap(videoEventListener);
                // The camera's parameter string becomes a key/value map, and its model entry
                // decides hasMic and onViv. If no camera is found, the previous flag values stay.
                HashMap<String, String> deviceMap = null;
                IpCamera ipCamera = RGSystem.getInstance().getCamera(cameraId);
                if (ipCamera != null) {
                    deviceMap = GeneralMethods.getMapFromKeyVal(ipCamera.getCameraParameters());
                    // An exception from the map or the model checks is printed only in debug
                    // builds, and setup continues.
                    try {
                        hasMic = isCameraHasSpeaker(deviceMap.get("model"));
                        onViv = isOnViv(deviceMap.get("model"));
                    } catch (Exception e) {
                        if (LogDebug.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }

                // Must run before the factory call, because it sets m_PlayView, which the factory
                // receives along with the base class's screenInitType.
                initialize(width, height, videoEventListener);

                mRiscoCamera = RiscoCameraFactory.getRiscoCamera(cameraId, mWeakActivity.get(), mScreenType, m_PlayView, screenInitType, mRiscoCamViewListener);
                if (mRiscoCamera == null) {
                    // An empty code is reported when no camera backend could be created; the
                    // listener receives the connection-failed text.
                    reportError("");
                    isInLoadingProccess = false;
                    countDownLatch.countDown();
                    return;
                }
                mRiscoCamera.setPreLogin();
                loader = new Thread(() -> {
                    // A stopAllActions that arrived after this setup was queued, but before its
                    // loader ran, has raised mStopActions; login is then skipped entirely.
                    if (mStopActions.get() > 0) {
                        isInLoadingProccess = false;
                        countDownLatch.countDown();
                        return;
                    }

                    // Runs on the loader thread and passes this view as the camera's
                    // RiscoCameraListener.
                    mRiscoCamera.login(cameraId, RiscoCamView.this);
                    // If a stop was requested during login, streaming is torn down straight away.
                    if (mRiscoCamera.isShouldStop()) {
                        stopRealPlay();
                        isInLoadingProccess = false;
                        countDownLatch.countDown();
                        return;
                    }
                    // PTZ support is known only after login, so the pinch detector and the hide
                    // runnable are created here; the detector itself is built on the main thread.
                    if (mRiscoCamera.isPtz()) {
                        mIsPtz = true;
                        ptzScaleDetectorInit();
                        ptzRunnableInit(weakThis);
                    }
                    isInLoadingProccess = false;
                    countDownLatch.countDown();
                });
                loader.start();
            });
        });
    }

    /**
     * Local-file playback setup, run on the caller's thread. It reuses an existing camera backend
     * or creates one for playPort, starts a fresh progress poller and then starts playback. The
     * poller sleeps a second before its first isFilePlaying check, which gives startFilePlay time
     * to begin. If the factory fails, it clears isInStopProccess and returns without playing.
     */
    @Override
    public void initialize(Activity activity, RiscoCamViewListener listener, String filePath,
                           boolean isReadyToBeDeleted, int playPort) {
        mActivity = activity;
        mWeakActivity = new WeakReference<>(activity);
        mRiscoCamViewListener = listener;
        screenType = RiscoCamViewType.LOCAL_FILE;

        if (mRiscoCamera == null) {
            mRiscoCamera = RiscoCameraFactory.getRiscoCamera(playPort, mWeakActivity.get(), mScreenType, m_PlayView, mRiscoCamViewListener);
            if (mRiscoCamera == null) {
                isInStopProccess = false;
                return;
            }
        }

        mPlayProgress = 0;
        playProgressThread = new Thread(new PlayProgressRunnable());
        playProgressShouldRun = true;
        playProgressThread.start();
        startFilePlay(filePath, isReadyToBeDeleted);
        isInStopProccess = false;
    }

    /**
     * Only a RiscoDahuaP2PCamera takes an NVR login handle; for any other backend, or none, the
     * call does nothing.
     */
    @Override
    public void setNvrLoginHandle(long loginHandle) {
        if (mRiscoCamera != null && mRiscoCamera instanceof RiscoDahuaP2PCamera) {
            ((RiscoDahuaP2PCamera) mRiscoCamera).setLoginHandle(loginHandle);
        }
    }

    /**
     * Shared view setup. It inflates the layout into this view, creates the main handler, reads
     * density and preferences and wires the seek bar. It then either prepares the play surface or,
     * when a video event listener is given, drops the surface. The constructors call it, and the
     * live initialize and takeImage call it again, so the listeners are set anew each time.
     */
    private void initialize(Integer width, Integer height,
                            VideoEventManager.VideoEventListener videoEventListener) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_risco_cam_layout, this, true);
        mHandler = new Handler(Looper.getMainLooper());
        mDensity = getResources().getDisplayMetrics().density;
        mPrefs = getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        if (sExecutorService == null) {
            sExecutorService = Executors.newSingleThreadExecutor();
        }

        // The talk views arrive through setTalkButton. If they are already set, the talk row
        // starts hidden until playCallback or setVisibleMicButton shows it.
        if (mTalkButton != null) {
            mRelativeLayoutTalk.setVisibility(View.GONE);
            mTalkButton.setOnClickListener(v -> talkButtonWasPressed());
        }

        if (mTalkButtonAlarm != null) {
            mTalkButtonAlarm.setVisibility(View.INVISIBLE);
            mTalkButtonAlarm.setOnClickListener(v -> talkButtonWasPressed());
        }

        seekBar = view.findViewById(R.id.playSeekBar);
        // Only user drags seek the player, to progress/100 of the file; progress 50 seeks to 0.5.
        // Progress set by the poller arrives with fromUser false, so it never feeds back into a
        // seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float floatPos = seekBar.getProgress() / 100F;
                    IPlaySDK.PLAYSetPlayPos(mRiscoCamera.getFilePlayPort(), floatPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar.setAlpha(1f);
        seekBar.setVisibility(View.GONE);

        // Tints the bar and thumb with mainButtonColor when the color map defines it; otherwise
        // the default drawables stay.
        ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (complexColor != null) {
            Drawable progressDrawable = seekBar.getProgressDrawable();
            Drawable thumbDrawable = seekBar.getThumb();
            progressDrawable.setColorFilter(complexColor.getHexColor(), PorterDuff.Mode.SRC_IN);
            thumbDrawable.setColorFilter(complexColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        }

        if (videoEventListener == null) {
            m_PlayView = view.findViewById(R.id.view_PlayWindow);
            // Fixes the buffer size only on API 24 and up, and only when both dimensions are
            // given; the constructors pass null and keep the surface's own size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && width != null && height != null) {
                m_PlayView.getHolder().setFixedSize(width, height);
            }
            m_PlayView.setKeepScreenOn(true);
            // The listener reads fields through a weak reference so that it does not keep the view
            // alive.
            WeakReference<RiscoCamView> reference = new WeakReference<>(this);
            m_PlayView.setOnTouchListener((v, event) -> {
                RiscoCamView riscoCamView = reference.get();
                if (riscoCamView == null) {
                    return false;
                }
                // While loading, every touch is consumed and ignored, so PTZ gestures cannot reach
                // a camera that is still logging in.
                if (riscoCamView.isInLoadingProccess) {
                    return true;
                }
                // Every event goes to ptzAction first; it returns early unless this is a PTZ
                // camera on CAMERA_TYPE showing live video.
                ptzAction(reference, event);
                // In live mode, each release toggles the alarm talk button when it exists and the
                // camera has a mic. The button fades out if visible and fades in otherwise, over
                // ANIM_TIME_SEEKBAR.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (riscoCamView.screenType == RiscoCamViewType.LIVE) {
                        if (riscoCamView.mTalkButtonAlarm != null && riscoCamView.hasMic) {
                            Animation fadeAnimation = null;
                            // Captured once so the end callback knows which way this animation
                            // went, even though the start callback forces the button visible.
                            final boolean fadeOut = riscoCamView.mTalkButtonAlarm.getVisibility() == View.VISIBLE;
                            if (riscoCamView.mTalkButtonAlarm.getVisibility() == View.VISIBLE
                                    && riscoCamView.screenType == RiscoCamViewType.LIVE) {
                                fadeAnimation = new AlphaAnimation(1f, 0f);
                            } else {
                                fadeAnimation = new AlphaAnimation(0f, 1f);
                            }
                            fadeAnimation.setDuration(ANIM_TIME_SEEKBAR);
                            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    RiscoCamView riscoCamView = reference.get();
                                    if (riscoCamView == null) {
                                        return;
                                    }
                                    if (riscoCamView.screenType == RiscoCamViewType.LIVE) {
                                        riscoCamView.mTalkButtonAlarm.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    RiscoCamView riscoCamView = reference.get();
                                    if (riscoCamView == null) {
                                        return;
                                    }
                                    // Ends visible after a fade-in; ends invisible after a
                                    // fade-out or if the view has left live mode meanwhile.
                                    if (riscoCamView.screenType == RiscoCamViewType.LIVE && !fadeOut) {
                                        riscoCamView.mTalkButtonAlarm.setVisibility(View.VISIBLE);
                                    } else {
                                        riscoCamView.mTalkButtonAlarm.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            riscoCamView.mTalkButtonAlarm.startAnimation(fadeAnimation);
                        }
                    }
                    // Returning true for every event, ACTION_DOWN included, keeps the move and up
                    // events of the gesture coming to this listener.
                    return true;
                }
                return true;
            });
        } else {
            // With an event listener the view works without a surface; any old listener is cleared
            // first, so it no longer reacts to touches.
            if (m_PlayView != null) {
                m_PlayView.setOnTouchListener(null);
            }
            m_PlayView = null;
        }
    }

    @Override
    public boolean startRealPlay() {
        return mRiscoCamera.startRealPlay();
    }

    @Override
    public void stopRealPlay() {
        mRiscoCamera.stopRealPlay();
    }

    /**
     * Synchronized against concurrent stop calls. The UI part hides the talk and PTZ controls at
     * once. The executor part waits for any talk toggle, logs out, then stops and registers a
     * recording. It then tells the listener the session ended, clears isInStopProccess and
     * decrements mStopActions. Setup work queued earlier on the executor runs before this logout.
     */
    @Override
    public synchronized void stopAllActions() {
        isInStopProccess = true;
        mStopActions.getAndIncrement();
        if (mRelativeLayoutTalk != null) {
            mRelativeLayoutTalk.setVisibility(View.GONE);
        }
        if (mTalkButtonAlarm != null) {
            mTalkButtonAlarm.setVisibility(View.INVISIBLE);
        }
        if (mImageViewPtzInfoView != null) {
            mImageViewPtzInfoView.setVisibility(View.GONE);
        }
        if (mRelativeLayoutPtzArrows != null) {
            // Posted rather than run, so the hide happens on the main thread whatever thread
            // called stop.
            mHandler.post(mRunnablePtzArrows);
        }
        sExecutorService.execute(() -> {
            waitForInitializationToBeDone();
            if (mRiscoCamera != null) {
                mRiscoCamera.logout();
            }
            stopRecord();
            if (mRiscoCamViewListener != null) {
                mRiscoCamViewListener.onEndStreamingSession();
            }
            isInStopProccess = false;
            mStopActions.getAndDecrement();
        });
    }

    /**
     * Copies state from the other backend only when both refer to the same camera id; otherwise
     * this view's camera is left unchanged.
     */
    @Override
    public void splitCameras(RiscoDahuaP2PCamera riscoCamera) {
        if (mRiscoCamera != null && mRiscoCamera.getCameraId() == riscoCamera.getCameraId()) {
            mRiscoCamera.copyFrom(riscoCamera);
        }
    }

    /**
     * Starts playback through the camera and shows the seek bar at the current progress;
     * PlayProgressRunnable updates the bar from then on.
     */
    @Override
    public void startFilePlay(String mFileName, boolean isReadyToBeDeleted) {
        mRiscoCamera.startFilePlay(mFileName, isReadyToBeDeleted, mRiscoCamViewListener);
        seekBar.setProgress(mPlayProgress);
        seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is cleared first so the poller exits after its sleep. The seek bar reset is posted
     * to the UI thread because this can be called from another thread, and it is skipped if the
     * activity is gone.
     */
    @Override
    public void stopFilePlay() {
        playProgressShouldRun = false;
        mRiscoCamera.stopFilePlay();
        Activity activity = mWeakActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            seekBar.setProgress(mPlayProgress);
            seekBar.setVisibility(View.GONE);
        });
    }

    /**
     * Stops the progress poller and returns the position the camera paused at, or 0 when there is
     * no camera; the caller passes that value back to resumeFilePlay. The seek bar is hidden at
     * once.
     */
    public float pauseFilePlay() {
        playProgressShouldRun = false;
        float playPos = 0;
        if (mRiscoCamera != null) {
            playPos = mRiscoCamera.pauseFilePlay();
        }
        seekBar.setVisibility(View.GONE);
        // Seek bar fade animation
        Animation fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(ANIM_TIME_SEEKBAR);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                seekBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return playPos;
    }

    /**
     * Resumes at mPlayPos and starts a new poller thread, because the previous one exited when the
     * flag was cleared. The seek bar is made visible directly.
     */
    public void resumeFilePlay(float mPlayPos, boolean bRefreshPlay) {
        mRiscoCamera.resumeFilePlay(mPlayPos, bRefreshPlay);
        playProgressShouldRun = true;
        playProgressThread = new Thread(new PlayProgressRunnable());
        playProgressThread.start();
        seekBar.setVisibility(View.VISIBLE);

        // Seek bar fade animation
        Animation fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(ANIM_TIME_SEEKBAR);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                seekBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void pauseRealPlay() {
        mRiscoCamera.pauseRealPlay();
    }

    @Override
    public void resumeRealPlay() {
        mRiscoCamera.resumeRealPlay();
    }

    /**
     * Total file time from the play SDK for the current play port, or 0 when nothing is playing.
     */
    public int getFileTime() {
        if (mRiscoCamera != null && mRiscoCamera.isFilePlaying()) {
            return IPlaySDK.PLAYGetFileTime(mRiscoCamera.getFilePlayPort());
        }
        return 0;
    }

    /**
     * Asks the base class for a new .mp4 path; null means no recording and a false result. On
     * success the blinking indicator animation starts and the timer row restarts from 0, after
     * which setRecordingIndicatorText ticks every second.
     */
    @Override
    public boolean startRecord() {
        boolean isRecording = false;
        recordFileName = getNewFileName(getContext(), "mp4");
        if (recordFileName != null) {
            isRecording = mRiscoCamera.startRecord(recordFileName);
            if (isRecording) {
                if (mRecordingIndicator != null) {
                    mRecordingIndicator.setVisibility(View.VISIBLE);
                    Animation infiniteAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.record_indicator_animation);
                    mRecordingIndicator.startAnimation(infiniteAnimation);
                }
            }
            if (isRecording) {
                if (mLinearLayoutRecordingIndicator != null) {
                    mTimeRecordingIndicator = 0;
                    mLinearLayoutRecordingIndicator.setVisibility(View.VISIBLE);
                    setRecordingIndicatorText(mTimeRecordingIndicator);
                }
            }
        }
        return isRecording;
    }

    /**
     * Indicator-only path for callers that start or stop recording themselves. Stopping adds the
     * file named by recordFileName (see setRecordFileName) to the gallery once, then hides the
     * indicators and cancels the tick on the UI thread. A null activity does nothing.
     */
    public void startRecordIndicator(boolean isRecording, FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        if (isRecording) {
            if (mRecordingIndicator != null) {
                mRecordingIndicator.setVisibility(View.VISIBLE);
                Animation infiniteAnimation = AnimationUtils.loadAnimation(activity, R.anim.record_indicator_animation);
                mRecordingIndicator.startAnimation(infiniteAnimation);
            }
            if (mLinearLayoutRecordingIndicator != null) {
                mTimeRecordingIndicator = 0;
                mLinearLayoutRecordingIndicator.setVisibility(View.VISIBLE);
                setRecordingIndicatorText(mTimeRecordingIndicator);
            }
        } else {
            if (recordFileName != null) {
                File file = new File(recordFileName);
                VideoEventManager.galleryAddPic(activity, file);
                recordFileName = null;
            }
            activity.runOnUiThread(() -> {
                if (mRecordingIndicator != null) {
                    mRecordingIndicator.clearAnimation();
                    mRecordingIndicator.setVisibility(View.GONE);
                }

                if (mLinearLayoutRecordingIndicator != null) {
                    mLinearLayoutRecordingIndicator.setVisibility(View.GONE);
                    mHandler.removeCallbacks(mRunnableRecordingIndicator);
                }
            });

        }
    }

    /**
     * Works without a camera or a recording. The gallery add runs on the calling thread, and the
     * indicator teardown is posted to the main looper. The handler is created here in case this
     * runs before the private initialize made it.
     */
    @Override
    public void stopRecord() {
        if (mRiscoCamera != null) {
            mRiscoCamera.stopRecord();
        }
        if (recordFileName != null) {
            File file = new File(recordFileName);
            VideoEventManager.galleryAddPic(mActivity, file);
            recordFileName = null;
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(() -> {
            if (mRecordingIndicator != null) {
                mRecordingIndicator.clearAnimation();
                mRecordingIndicator.setVisibility(View.GONE);
            }
            if (mLinearLayoutRecordingIndicator != null) {
                mLinearLayoutRecordingIndicator.setVisibility(View.GONE);
                mHandler.removeCallbacks(mRunnableRecordingIndicator);
            }
        });
    }

    /**
     * Posts the error to the listener on the UI thread. The message is the connection-failed
     * string followed by the code in parentheses.
     */
    @Override
    public void reportError(String error) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = mActivity.getString(R.string.camera_connection_failed) + " " + "(Code: " + error + ")";
                if (mRiscoCamViewListener != null) {
                    mRiscoCamViewListener.onStreamingError(errorMsg);
                }
            }
        });
    }

    /**
     * Blocks the calling executor task until the last talk thread has finished, so setup, stop and
     * capture never run during a talk start or stop. If interrupted, it prints the exception and
     * the wait ends.
     */
    private void waitForInitializationToBeDone() {
        try {
            if (talkThread != null) {
                talkThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on talkThread. After the camera call, both talk controls are refreshed on the UI thread
     * from m_bRecordStatus: the mic_on or mic_mute icon, and the talk image shown or hidden. Both
     * are then re-enabled, ending the disabled state set by talkButtonWasPressed.
     */
    private void startTalk() {
        mRiscoCamera.startTalk();
        mActivity.runOnUiThread(() -> {
            if (mTalkButton != null) {
                Drawable iconDraw = mRiscoCamera.m_bRecordStatus
                        ? ContextCompat.getDrawable(getContext(), R.drawable.mic_on)
                        : ContextCompat.getDrawable(getContext(), R.drawable.mic_mute);

                if (mRiscoCamera.m_bRecordStatus) {
                    if (mImageViewTalk != null) {
                        mImageViewTalk.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mImageViewTalk != null) {
                        mImageViewTalk.setVisibility(View.GONE);
                    }
                }

                // setCompoundDrawables needs explicit bounds, so the drawable's intrinsic size is
                // set before it is tinted and placed above the text.
                iconDraw.setBounds(0, 0, iconDraw.getIntrinsicWidth(), iconDraw.getIntrinsicHeight());
                DesignController.setColor(iconDraw, "iconColor", ContextCompat.getColor(getContext(), R.color.icons_color));
                mTalkButton.setCompoundDrawables(null, iconDraw, null, null);
                mTalkButton.setEnabled(true);
            }

            if (mTalkButtonAlarm != null) {
                int drawableResId = mRiscoCamera.m_bRecordStatus
                        ? R.drawable.mic_on_alarm
                        : R.drawable.mic_mute_alarm;
                mTalkButtonAlarm.setBackgroundResource(drawableResId);
                mTalkButtonAlarm.setEnabled(true);
            }
        });
    }

    /**
     * Mirror of startTalk for the stop direction, and public so the host can end talk directly.
     * Does nothing without a camera.
     */
    public void stopTalk() {
        if (mRiscoCamera != null) {
            mRiscoCamera.stopTalk();
            mActivity.runOnUiThread(() -> {
                if (mTalkButton != null) {
                    Drawable iconDraw = mRiscoCamera.m_bRecordStatus
                            ? ContextCompat.getDrawable(getContext(), R.drawable.mic_on)
                            : ContextCompat.getDrawable(getContext(), R.drawable.mic_mute);

                    if (mRiscoCamera.m_bRecordStatus) {
                        if (mImageViewTalk != null) {
                            mImageViewTalk.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mImageViewTalk != null) {
                            mImageViewTalk.setVisibility(View.GONE);
                        }
                    }

                    iconDraw.setBounds(0, 0, iconDraw.getIntrinsicWidth(), iconDraw.getIntrinsicHeight());
                    DesignController.setColor(iconDraw, "iconColor", ContextCompat.getColor(getContext(), R.color.icons_color));
                    mTalkButton.setCompoundDrawables(null, iconDraw, null, null);
                    mTalkButton.setEnabled(true);
                }

                if (mTalkButtonAlarm != null) {
                    int drawableResId = mRiscoCamera.m_bRecordStatus
                            ? R.drawable.mic_on_alarm
                            : R.drawable.mic_mute_alarm;
                    mTalkButtonAlarm.setBackgroundResource(drawableResId);
                    mTalkButtonAlarm.setEnabled(true);
                }
            });
        }
    }

    /**
     * Toggles two-way audio. Presses are ignored while loading or stopping, and while a control is
     * still disabled by an unfinished toggle. Without RECORD_AUDIO permission, it stores a
     * runnable that repeats this press under the PERMISSION_RECORD_AUDIO code, requests the
     * permission and returns. Otherwise it disables both controls and starts talkThread, which
     * starts talk when m_TalkHandle is 0 and stops it otherwise.
     */
    private void talkButtonWasPressed() {
        if (isInLoadingProccess || isInStopProccess) {
            return;
        }

        if (mTalkButton != null && !mTalkButton.isEnabled()) {
            return;
        }

        if (mTalkButtonAlarm != null && !mTalkButtonAlarm.isEnabled()) {
            return;
        }

        // The atomic pause flag is raised before the permission check; only the permission-request
        // path lowers it again here.
        CameraFragment.setAtomicPause(true);
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            CameraFragment.setAtomicPause(false);
            WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
            WeakReference<Activity> weakActivity = new WeakReference<>(mActivity);
            // Holds weak references so a stored retry cannot keep the view or activity alive; it
            // does nothing if either is gone.
            Runnable runnable = () -> {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                RiscoCamView view = weakThis.get();
                if (view == null) {
                    return;
                }
                view.talkButtonWasPressed();
            };
            SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_RECORD_AUDIO, runnable);
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                    ConstantsRisco.PERMISSION_RECORD_AUDIO);
            return;
        }

        // Both controls are disabled before the thread starts, so a second press cannot start
        // another toggle; startTalk or stopTalk re-enables them.
        if (mTalkButton != null) {
            mTalkButton.setEnabled(false);
        }

        if (mTalkButtonAlarm != null) {
            mTalkButtonAlarm.setEnabled(false);
        }

        talkThread = new Thread(() -> {
            if (mRiscoCamera.m_TalkHandle == 0) {
                startTalk();
            } else {
                stopTalk();
            }
        });
        talkThread.start();
    }

    /**
     * Saves a still image to mCapturedImagePath. During file playback it grabs the current frame
     * from the play port and shows a success dialog for a positive SDK result, or a failure dialog
     * otherwise. Otherwise it opens mCapturedFilePath on a free port with no surface and seeks to
     * the seek-bar position (progress 40 gives 0.4). It then waits for the first decoded frame.
     */
    public void savePicture(String mCapturedFilePath, String mCapturedImagePath) {
        if (mRiscoCamera != null && mRiscoCamera.isFilePlaying()) {
            int snapResult = IPlaySDK.PLAYCatchPic(mRiscoCamera.getFilePlayPort(), mCapturedImagePath);
            Activity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            if (snapResult > 0) {
                String msg = activity.getString(R.string.save_image_success);
                DialogManager.getInstance().showErrorDialog(activity, msg, activity.getString(R.string.save_image));
            } else {
                String msg = activity.getString(R.string.save_image_failed);
                DialogManager.getInstance().showErrorDialog(activity, msg, activity.getString(R.string.general_error));
            }
        } else {
            float mPlayPos = (float) seekBar.getProgress() / 100;
            int mFilePlayPort = IPlaySDK.PLAYGetFreePort();
            IPlaySDK.PLAYOpenFile(mFilePlayPort, mCapturedFilePath);
            IPlaySDK.PLAYPlay(mFilePlayPort, (SurfaceView) null);
            IPlaySDK.PLAYSetPlayPos(mFilePlayPort, mPlayPos);
            // The callback unregisters itself on the first frame so that only one save is
            // scheduled. It then posts SaveImageRunnable to the main handler 32 ms later, with the
            // port and target path.
            IPlaySDK.PLAYSetDisplayCallBack(mFilePlayPort, (nPort, pBuf, nSize, nWidth, nHeight, nStamp, nType, nReserved) -> {
                IPlaySDK.PLAYSetDisplayCallBack(mFilePlayPort, null, 0);
                mHandler.postDelayed(new SaveImageRunnable(this, mFilePlayPort, mCapturedImagePath), 32);
            }, 0);
        }
    }

    /**
     * Acts only when the PTZ controls are hidden. It shows the preset buttons and the pin when
     * presets are supported, then the four arrows, and 5000 ms later makes sure the hide runnable
     * exists.
     */
    private void showPtzOnStart() {
        if (mRelativeLayoutPtzArrows != null && mRelativeLayoutPtzArrows.getVisibility() != View.VISIBLE) {
            mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
            if (mRiscoCamera.isSupportsPresets()) {
                mButtonPtzPreset1.setVisibility(View.VISIBLE);
                mButtonPtzPreset2.setVisibility(View.VISIBLE);
                mButtonPtzPreset3.setVisibility(View.VISIBLE);
                if (mPtzPresetExists && mPtzShowOverwrite) {
                    presetOverwrite();
                } else {
                    if (mPtzShowSet) {
                        presetSet();
                    }
                }
            }
            mImageViewPtzArrowsUp.setVisibility(View.VISIBLE);
            mImageViewPtzArrowsDown.setVisibility(View.VISIBLE);
            mImageViewPtzArrowsRight.setVisibility(View.VISIBLE);
            mImageViewPtzArrowsLeft.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> ptzRunnableInit(new WeakReference<>(this)), kPtzVisibilityMs);
        }
    }

    /**
     * Shows the PTZ controls for a live PTZ camera on CAMERA_TYPE while this view is visible, then
     * schedules the hide kPtzVisibilityMs later. With presets, the pin returns through
     * presetOverwrite after a successful move away from a stored preset, or through presetSet when
     * mPtzShowSet is on.
     */
    public void ptzArrowsShow() {
        if (mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
            if (mRiscoCamera != null) {
                if (!mRiscoCamera.isFilePlaying() && mIsPtz && getVisibility() == View.VISIBLE) {
                    if (mRiscoCamera.isSupportsPresets()) {
                        mButtonPtzPreset1.setVisibility(View.VISIBLE);
                        mButtonPtzPreset2.setVisibility(View.VISIBLE);
                        mButtonPtzPreset3.setVisibility(View.VISIBLE);
                        if (mPtzPresetExists && mPtzShowOverwrite) {
                            presetOverwrite();
                        } else {
                            if (mPtzShowSet) {
                                presetSet();
                            }
                        }
                    }
                    mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
                    mRelativeLayoutPtzArrows.postDelayed(mRunnablePtzArrows, kPtzVisibilityMs);
                }
            }
        }
    }

    /**
     * Only schedules the hide and does not cancel an earlier pending one, so whichever scheduled
     * run comes first hides the controls.
     */
    public void ptzArrowsHide() {
        mRelativeLayoutPtzArrows.postDelayed(mRunnablePtzArrows, kPtzVisibilityMs);
    }

    /**
     * Shows every preset control whether or not presets are supported; it is used before the first
     * walkthrough.
     */
    public void ptzArrowsShowAll() {
        mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
        mButtonPtzPreset1.setVisibility(View.VISIBLE);
        mButtonPtzPreset2.setVisibility(View.VISIBLE);
        mButtonPtzPreset3.setVisibility(View.VISIBLE);
        mButtonPtzPresetSet.setVisibility(View.VISIBLE);
    }

    private void ptzRemove() {
        mHandler.post(mRunnablePtzArrows);
        mIsPtz = false;
    }

    /**
     * Plays the PTZ info frame animation in mImageViewPtzInfoView. The arrows are hidden now, by
     * removing any pending hide and posting one at once, and ptzArrowsShow brings them back when
     * the frame loop ends. Tapping the info view hides it, which ends the loop, and removes that
     * click listener.
     */
    public void ptzPlayInfoAnimation() {
        mImageViewPtzInfoView.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mRunnablePtzArrows);
        mHandler.post(mRunnablePtzArrows);
        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        // 40 ms per frame over the 63 ids from getInfoIds, about 2.5 s per pass.
        playInfoAnimation(weakThis, getInfoIds(), 40, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RiscoCamView riscoCamView = weakThis.get();
                if (riscoCamView == null) {
                    return;
                }
                riscoCamView.mHandler.removeCallbacks(riscoCamView.mRunnablePtzArrows);
                riscoCamView.ptzArrowsShow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mImageViewPtzInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mImageViewPtzInfoView.setVisibility(View.GONE);
                mImageViewPtzInfoView.setOnClickListener(null);
            }
        });
    }

    /**
     * Stop takes priority: during a stop this reports false even if a handle exists. During
     * loading it reports true before login has produced a handle. Otherwise a non-zero login
     * handle means logged in.
     */
    public boolean isLoggedIn() {
        if (isInStopProccess) {
            return false;
        }
        if (isInLoadingProccess) {
            return true;
        }
        return mRiscoCamera != null && mRiscoCamera.getLoginHandle() != 0;
    }

    /**
     * Single-image capture. Like the live initialize, it runs on the executor after any talk
     * toggle. This task, however, waits on the latch until the loader's takeImage returns or the
     * factory fails, so later executor work such as a stop waits for the capture. An existing
     * camera is reused, and the view is first reinitialized with the given size and event
     * listener.
     */
    @Override
    public void takeImage(Activity activity, int cameraId, int width, int height,
                          RiscoCamViewListener listener, VideoEventManager.VideoEventListener videoEventListener) {
        sExecutorService.execute(() -> {
            waitForInitializationToBeDone();
            isInLoadingProccess = true;
            CountDownLatch countDownLatch = new CountDownLatch(1);
            mHandler.post(() -> {
                initialize(width, height, videoEventListener);
                if (mRiscoCamera == null) {
                    mRiscoCamera = RiscoCameraFactory.getRiscoCamera(cameraId, activity, mScreenType, m_PlayView, listener);
                    if (mRiscoCamera == null) {
                        isInLoadingProccess = false;
                        countDownLatch.countDown();
                        return;
                    }
                }
                loader = new Thread(() -> {
                    mRiscoCamera.takeImage(activity, cameraId, width, height, listener, videoEventListener);
                    isInLoadingProccess = false;
                    countDownLatch.countDown();
                });
                loader.start();
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * For a live PTZ camera on CAMERA_TYPE, clears any preset selection and shows the arrows with
     * their auto-hide.
     */
    public void onStreamPlayStarted() {
        if (mRiscoCamera != null) {
            if (!mRiscoCamera.isFilePlaying() && mIsPtz) {
                if (mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
                    setPresetSelected(null);
                    ptzArrowsShow();
                }
            }
        }
    }

    /**
     * Runs only when a listener is set. The first time for a PTZ camera on CAMERA_TYPE, it stores
     * ptz_has_shown_info, shows all controls and starts the walkthrough 64 ms later. After that,
     * it clears the selection and shows the arrows normally instead. Then the listener hears the
     * session start, and the talk controls appear if the camera has a mic and no snapshot listener
     * is registered.
     */
    @Override
    public void playCallback() {
        if (mRiscoCamViewListener != null) {
            boolean hasShownPtzInfo = mPrefs.getBoolean("ptz_has_shown_info", false);
            if (mRiscoCamera != null) {
                if (!mRiscoCamera.isFilePlaying() && mIsPtz && mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
                    if (!hasShownPtzInfo) {
                        // Stored before the walkthrough is posted, so a second playCallback during
                        // it does not start another.
                        mPrefs.edit().putBoolean("ptz_has_shown_info", true).apply();
                        WeakReference<RiscoCamView> weakRiscoCamView = new WeakReference<>(this);
                        mRelativeLayoutPtzArrows.post(new Runnable() {
                            @Override
                            public void run() {
                                RiscoCamView riscoCamView = weakRiscoCamView != null ? weakRiscoCamView.get() : null;
                                if (riscoCamView == null) {
                                    return;
                                }
                                riscoCamView.ptzArrowsShowAll();
                            }
                        });
                        mRelativeLayoutPtzArrows.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RiscoCamView riscoCamView = weakRiscoCamView != null ? weakRiscoCamView.get() : null;
                                if (riscoCamView == null) {
                                    return;
                                }
                                riscoCamView.showWalkthrough();
                            }
                        }, 64);
                    } else {
                        setPresetSelected(null);
                        ptzArrowsShow();
                    }
                }
            }

            if (mRiscoCamViewListener != null) {
                mRiscoCamViewListener.onStartStreamingSession();
            }

            if (hasMic) {
                // A non-null snapshot listener in SharedState marks a capture-only session, which
                // gets no talk controls.
                if (mTalkButton != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                    mRelativeLayoutTalk.setVisibility(View.VISIBLE);
                    mTalkButton.setEnabled(true);
                }
                if (mTalkButtonAlarm != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                    mTalkButtonAlarm.setVisibility(View.VISIBLE);
                    mTalkButtonAlarm.setEnabled(true);
                }
            }
        }
    }

    /**
     * Posted to the arrow layout. Preset 1 is drawn selected unless the user has already tapped a
     * preset, and the walkthrough lists preset 1 as its third step.
     */
    public void showWalkthrough() {
        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        mRelativeLayoutPtzArrows.post(new Runnable() {
            @Override
            public void run() {
                RiscoCamView riscoCamView = weakThis != null ? weakThis.get() : null;
                if (riscoCamView == null) {
                    return;
                }

                if (!isButtonClick.get()) {
                    mButtonPtzPreset1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_selected));
                }
                riscoCamView.walkthrough();
            }
        });
    }

    /**
     * Builds and shows the PTZ walkthrough. It first stops auto-hide so the controls stay up for
     * the snapshot and measurements, hides the pin and captures the preset row as a bitmap. views,
     * descriptions and exposure are parallel lists in step order: compass, rotate, preset 1, pin.
     * The fragment is added over R.id.frame_container on the back stack.
     */
    private void walkthrough() {
        mHandler.removeCallbacks(mRunnablePtzArrows);
        mRelativeLayoutPtzArrows.removeCallbacks(mRunnablePtzArrows);

        ViewGroup container = (ViewGroup) mButtonPtzPreset1.getParent();
        mButtonPtzPresetSet.setVisibility(View.INVISIBLE);
        // The drawing cache is enabled only around the copy.
        container.setDrawingCacheEnabled(true);
        Bitmap bgBitmap = Bitmap.createBitmap(container.getDrawingCache());
        container.setDrawingCacheEnabled(false);
        HashMap<Integer, Bitmap> bitmapsMap = new HashMap<>();
        // Key 2 matches the index of mButtonPtzPreset1 in views and the third description.
        bitmapsMap.put(2, bgBitmap);
        ArrayList<View> views = new ArrayList<>();
        views.add(mButtonPtzPresetCompass);
        views.add(mButtonPtzRotateCamera);
        views.add(mButtonPtzPreset1);
        views.add(mButtonPtzPresetSet);
        ArrayList<String> descriptions = new ArrayList<String>();
        descriptions.add(mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_1));
        descriptions.add(mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_2));
        descriptions.add(mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_3));
        descriptions.add(mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_4));

        FrameLayout parent = (FrameLayout) getParent();
        ArrayList<Rect> exposure = new ArrayList<>();
        Rect top = new Rect();
        MarginLayoutParams paramsPresetCompass = (MarginLayoutParams) mButtonPtzPresetCompass.getLayoutParams();
        // Compass rectangle in the parent's coordinates, moved up by half the bottom margin and
        // down by 3 dp. For example, bottomMargin 20 px at density 2 gives -10 + 6, a 4 px upward
        // shift.
        top.left = (int) (mButtonPtzPresetCompass.getX() + parent.getX());
        top.top = (int) (mButtonPtzPresetCompass.getY() + parent.getY() - paramsPresetCompass.bottomMargin / 2
                + 3 * mDensity);
        top.right = (int) (mButtonPtzPresetCompass.getX() + parent.getX() + mButtonPtzPresetCompass.getWidth());
        top.bottom = (int) (mButtonPtzPresetCompass.getY() + parent.getY() + mButtonPtzPresetCompass.getHeight()
                - paramsPresetCompass.bottomMargin / 2 + 3 * mDensity);
        exposure.add(top);

        Rect right = new Rect();
        MarginLayoutParams paramsRotateCamera = (MarginLayoutParams) mButtonPtzRotateCamera.getLayoutParams();
        Rect rightParams = new Rect();
        // Rotate-button entry: left is the distance from the button's centre to the layout's right
        // edge, top depends on orientation with a 20 dp offset, and right and bottom stay 0.
        rightParams.left = (int) (mRelativeLayoutPtzArrows.getWidth() - (mButtonPtzRotateCamera.getX()
                + mButtonPtzRotateCamera.getWidth() / 2));
        int bottomOffset = UiUtils.dipToPixels(20);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rightParams.top = mRelativeLayoutPtzArrows.getHeight()
                    - (mButtonPtzRotateCamera.getHeight() + bottomOffset);
        } else {
            rightParams.top = mRelativeLayoutPtzArrows.getHeight()
                    - (mButtonPtzRotateCamera.getHeight() / 2 - bottomOffset);
        }
        rightParams.right = 0;
        rightParams.bottom = 0;

        exposure.add(rightParams);
        MarginLayoutParams params = (MarginLayoutParams) mButtonPtzPreset1.getLayoutParams();
        ViewGroup parentPreset1 = (ViewGroup) mButtonPtzPreset1.getParent();
        Rect center = new Rect();
        // Preset-row rectangle, spanning from preset 1's start margin to the right edge of preset
        // 3, over the height of preset 1.
        center.left = (int) (mButtonPtzPreset1.getX() - params.getMarginStart());
        center.top = (int) (mButtonPtzPreset1.getY() - parentPreset1.getPaddingTop());
        center.right = (int) mButtonPtzPreset3.getX() + mButtonPtzPreset3.getWidth();
        center.bottom = (int) mButtonPtzPreset1.getY() + mButtonPtzPreset1.getHeight();
        exposure.add(center);
        Rect bottom = new Rect();
        bottom.left = mRelativeLayoutPtzArrows.getWidth() - mButtonPtzPresetSet.getWidth();
        bottom.top = (int) mButtonPtzPresetSet.getY();
        bottom.right = mButtonPtzPresetSet.getWidth();
        bottom.bottom = mButtonPtzPresetSet.getHeight();
        exposure.add(bottom);

        // In landscape the preset steps are dropped. Removing index 2 twice takes out preset 1 and
        // then the pin, which has moved to index 2, along with the third and fourth descriptions.
        // The snapshot bitmap is cleared as well.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bitmapsMap.clear();
            views.remove(2);
            views.remove(2);

            descriptions.remove(2);
            descriptions.remove(2);
        }

        WalkthroughFragment walkthroughFragment = new WalkthroughFragment(views, descriptions, exposure, this, bitmapsMap, isButtonClick);
        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().add(R.id.frame_container, walkthroughFragment,
                WalkthroughFragment.class.getSimpleName())
                .addToBackStack(null).commit();
        // The PTZ controls are hidden through the posted hide runnable while the walkthrough is
        // showing.
        mRelativeLayoutPtzArrows.post(mRunnablePtzArrows);
        // Re-enables the info button, which its click handler disabled so that a second
        // walkthrough cannot open.
        mButtonPtzInfo.setEnabled(true);
    }

    /**
     * Shows the elapsed seconds, advances the counter and posts mRunnableRecordingIndicator again
     * one second later. The chain stops on its own once the indicator row is no longer visible,
     * and the stop paths also remove the pending post.
     */
    private void setRecordingIndicatorText(int time) {
        if (mLinearLayoutRecordingIndicator.getVisibility() == View.VISIBLE) {
            String text = ConstantsRisco.formatMinutesSeconds(time);
            mTextViewRecordingIndicator.setText(text);
            ++mTimeRecordingIndicator;
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.postDelayed(mRunnableRecordingIndicator, 1000);
        }
    }

    /**
     * Frame ids of the info animation, arrows2_00000 to arrows2_00062, 63 in all, in playback
     * order.
     */
    private int[] getInfoIds() {
        int[] ids = {
                R.drawable.arrows2_00000,
                R.drawable.arrows2_00001,
                R.drawable.arrows2_00002,
                R.drawable.arrows2_00003,
                R.drawable.arrows2_00004,
                R.drawable.arrows2_00005,
                R.drawable.arrows2_00006,
                R.drawable.arrows2_00007,
                R.drawable.arrows2_00008,
                R.drawable.arrows2_00009,
                R.drawable.arrows2_00010,
                R.drawable.arrows2_00011,
                R.drawable.arrows2_00012,
                R.drawable.arrows2_00013,
                R.drawable.arrows2_00014,
                R.drawable.arrows2_00015,
                R.drawable.arrows2_00016,
                R.drawable.arrows2_00017,
                R.drawable.arrows2_00018,
                R.drawable.arrows2_00019,
                R.drawable.arrows2_00020,
                R.drawable.arrows2_00021,
                R.drawable.arrows2_00022,
                R.drawable.arrows2_00023,
                R.drawable.arrows2_00024,
                R.drawable.arrows2_00025,
                R.drawable.arrows2_00026,
                R.drawable.arrows2_00027,
                R.drawable.arrows2_00028,
                R.drawable.arrows2_00029,
                R.drawable.arrows2_00030,
                R.drawable.arrows2_00031,
                R.drawable.arrows2_00032,
                R.drawable.arrows2_00033,
                R.drawable.arrows2_00034,
                R.drawable.arrows2_00035,
                R.drawable.arrows2_00036,
                R.drawable.arrows2_00037,
                R.drawable.arrows2_00038,
                R.drawable.arrows2_00039,
                R.drawable.arrows2_00040,
                R.drawable.arrows2_00041,
                R.drawable.arrows2_00042,
                R.drawable.arrows2_00043,
                R.drawable.arrows2_00044,
                R.drawable.arrows2_00045,
                R.drawable.arrows2_00046,
                R.drawable.arrows2_00047,
                R.drawable.arrows2_00048,
                R.drawable.arrows2_00049,
                R.drawable.arrows2_00050,
                R.drawable.arrows2_00051,
                R.drawable.arrows2_00052,
                R.drawable.arrows2_00053,
                R.drawable.arrows2_00054,
                R.drawable.arrows2_00055,
                R.drawable.arrows2_00056,
                R.drawable.arrows2_00057,
                R.drawable.arrows2_00058,
                R.drawable.arrows2_00059,
                R.drawable.arrows2_00060,
                R.drawable.arrows2_00061,
                R.drawable.arrows2_00062
        };
        return ids;
    }

    public ExecutorService getExecutorService() {
        return sExecutorService;
    }

    public RiscoCamera getRiscoCamera() {
        return mRiscoCamera;
    }

    /**
     * Must be set before setup, because the factory receives mScreenType and the PTZ features
     * check it.
     */
    public void setScreenType(CameraFragment.CameraScreenType screenType) {
        mScreenType = screenType;
    }

    /**
     * Turns surface touches into PTZ commands for a live PTZ camera on CAMERA_TYPE. Down records
     * the start point and reveals the controls. Each move, at most once per 250 ms and past a 2 dp
     * threshold, is mapped to a direction code, and a changed code is sent with ptzMove on the
     * executor. Up schedules the hide, resets the zoom flags and sends ptzMoveStop for the last
     * direction.
     */
    private void ptzAction(WeakReference<RiscoCamView> weakThis, MotionEvent event) {
        RiscoCamView riscoCamView = weakThis.get();
        if (riscoCamView == null) {
            return;
        }

        int direction = -1;
        if (!riscoCamView.mIsPtz || riscoCamView.mScreenType != CameraFragment.CameraScreenType.CAMERA_TYPE) {
            return;
        }

        if (riscoCamView.mRiscoCamera.isFilePlaying()) {
            return;
        }

        if (riscoCamView.mRelativeLayoutPtzArrows == null) {
            return;
        }

        // Any touch cancels the pending auto-hide; the release schedules it again.
        riscoCamView.mRelativeLayoutPtzArrows.removeCallbacks(riscoCamView.mRunnablePtzArrows);
        int action = event.getAction();
        // The detector is built asynchronously on the main handler, so it may still be null for
        // the first touches.
        if (riscoCamView.mPtzScaleDetector == null) {
            ptzScaleDetectorInit();
        }

        if (riscoCamView.mPtzScaleDetector != null) {
            riscoCamView.mPtzScaleDetector.onTouchEvent(event);
        }
        // While a pinch zoom is active only the release is handled, so a two-finger gesture does
        // not also pan.
        if ((riscoCamView.mPtzZoomIn || riscoCamView.mPtzZoomOut) && action != MotionEvent.ACTION_UP) {
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            riscoCamView.mPtzX = event.getX();
            riscoCamView.mPtzY = event.getY();
            if (riscoCamView.mRelativeLayoutPtzArrows.getVisibility() != View.VISIBLE) {
                riscoCamView.mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
                if (riscoCamView.mRiscoCamera.isSupportsPresets()) {
                    riscoCamView.mButtonPtzPreset1.setVisibility(View.VISIBLE);
                    riscoCamView.mButtonPtzPreset2.setVisibility(View.VISIBLE);
                    riscoCamView.mButtonPtzPreset3.setVisibility(View.VISIBLE);
                    if (riscoCamView.mPtzPresetExists && riscoCamView.mPtzShowOverwrite) {
                        riscoCamView.presetOverwrite();
                    } else {
                        if (riscoCamView.mPtzShowSet) {
                            riscoCamView.presetSet();
                        }
                    }
                }
                riscoCamView.mImageViewPtzArrowsUp.setVisibility(View.VISIBLE);
                riscoCamView.mImageViewPtzArrowsDown.setVisibility(View.VISIBLE);
                riscoCamView.mImageViewPtzArrowsRight.setVisibility(View.VISIBLE);
                riscoCamView.mImageViewPtzArrowsLeft.setVisibility(View.VISIBLE);
            }
        } else {
            if (action == MotionEvent.ACTION_MOVE) {
                long now = System.currentTimeMillis();
                // Throttle example: with mPtzStart at 1000 and now at 1200, 1250 > 1200, so the
                // event is dropped; at 1300 it is handled.
                if (riscoCamView.mPtzStart + kPtzDelayMs > now) {
                    return;
                }

                riscoCamView.mPtzStart = now;
                float x = event.getX();
                float y = event.getY();
                // dx and dy are previous minus current, so a finger moving left gives a positive
                // dx and a finger moving up gives a positive dy.
                int dx = (int) (riscoCamView.mPtzX - x);
                int dy = (int) (riscoCamView.mPtzY - y);
                // Threshold in pixels: density 2.75 rounds to 3, giving 6 px. A step under it on
                // both axes is ignored and the reference point is kept, so slow drags add up.
                int threshold = 2 * Math.round(riscoCamView.mDensity);
                if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                    return;
                }

                riscoCamView.mPtzX = x;
                riscoCamView.mPtzY = y;
                // Integer ratio of the horizontal to the vertical step, with dy of 0 counted as 3.
                // Above 2 (|dx| at least 3|dy|) is horizontal, below 1 (|dx| < |dy|) is vertical,
                // and 1 or 2 is diagonal. Examples: dx 30, dy 10 gives 3 and code 3; dx 10, dy 30
                // gives 0 and code 1; dx 20, dy 15 gives 1 and code 35.
                int ratio = (dy != 0) ? Math.abs(dx / dy) : 3;
                if (dx > 0 && ratio > 2) {
                    direction = 3;
                } else {
                    if (dx < 0 && ratio > 2) {
                        direction = 2;
                    } else {
                        if (dy > 0 && ratio < 1) {
                            direction = 1;
                        } else {
                            if (dy < 0 && ratio < 1) {
                                direction = 0;
                            } else {
                                // Diagonal codes: 35 for positive dx and dy, 33 for positive dx
                                // and negative dy, 34 for negative dx and positive dy, 32 for both
                                // negative.
                                if (dx > 0 && dy > 0 && ratio <= 2) {
                                    direction = 35;
                                } else {
                                    if (dx > 0 && dy < 0 && ratio <= 2) {
                                        direction = 33;
                                    } else {
                                        if (dx < 0 && dy > 0 && ratio <= 2) {
                                            direction = 34;
                                        } else {
                                            if (dx < 0 && dy < 0 && ratio <= 2) {
                                                direction = 32;
                                            } else {
                                                direction = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Rotated camera: swap the vertical component of the direction
                if (riscoCamView.mRiscoCamera.getPtzrotationDegrees() > 0) {
                    // Horizontal codes 2 and 3 are unchanged; 0 and 1, 32 and 34, and 33 and 35
                    // trade places.
                    if (direction == 0) {
                        direction = 1;
                    } else if (direction == 1) {
                        direction = 0;
                    } else if (direction == 32) {
                        direction = 34;
                    } else if (direction == 34) {
                        direction = 32;
                    } else if (direction == 33) {
                        direction = 35;
                    } else if (direction == 35) {
                        direction = 33;
                    }
                }

                // The same direction as last time sends nothing, so a continuous drag issues one
                // ptzMove per change of direction.
                if (riscoCamView.mPtzDirection == direction) {
                    return;
                }

                riscoCamView.mPtzDirection = direction;
                // -1 is recorded but not sent, so a later valid direction still counts as a
                // change.
                if (direction == -1) {
                    return;
                }

                final int fDirection = direction;

                // Runs on the executor after the earlier commands. A successful move away from an
                // existing preset turns on the overwrite pin. The compass button, whose tap calls
                // ptzMoveToHome, is shown afterwards.
                sExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        RiscoCamView riscoCamView = weakThis.get();
                        if (riscoCamView == null) {
                            return;
                        }
                        if (riscoCamView.mRiscoCamera.ptzMove(fDirection)) {
                            if (riscoCamView.mPtzPresetExists) {
                                riscoCamView.mPtzShowOverwrite = true;
                            }
                        }

                        riscoCamView.post(new Runnable() {
                            @Override
                            public void run() {
                                RiscoCamView riscoCamView = weakThis.get();
                                if (riscoCamView == null) {
                                    return;
                                }
                                riscoCamView.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });

                // Within 60 s of a preset selection, the first move schedules that selection to
                // clear 60 s from now; later moves do not schedule it again.
                if (riscoCamView.mPtzPresetsSelectionTime + kPtzPresetSelectionMs > System.currentTimeMillis()) {
                    if (!riscoCamView.mIsPtzPresetSelectionTimeScheduled) {
                        riscoCamView.mIsPtzPresetSelectionTimeScheduled = true;
                        riscoCamView.mHandler.postDelayed(riscoCamView.mRunnablePtzPresetSelectionTime, kPtzPresetSelectionMs);
                    }
                }
            } else {
                if (action == MotionEvent.ACTION_UP) {
                    // On release, the controls are scheduled to hide after kPtzVisibilityMs, the
                    // info overlay goes away and the zoom flags are reset.
                    riscoCamView.mRelativeLayoutPtzArrows.postDelayed(riscoCamView.mRunnablePtzArrows, riscoCamView.kPtzVisibilityMs);
                    riscoCamView.mImageViewPtzInfoView.setVisibility(View.GONE);
                    riscoCamView.mPtzZoomIn = false;
                    riscoCamView.mPtzZoomOut = false;

                    // The stop is queued behind the last move on the same executor. mPtzStart and
                    // mPtzDirection are reset there, so the next drag starts fresh. Directions
                    // below 0 (-1 and -2) send no stop.
                    sExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            RiscoCamView riscoCamView = weakThis.get();
                            if (riscoCamView == null) {
                                return;
                            }
                            if (riscoCamView.mPtzDirection >= 0) {
                                riscoCamView.mRiscoCamera.ptzMoveStop(riscoCamView.mPtzDirection);
                            }
                            riscoCamView.mPtzStart = 0;
                            riscoCamView.mPtzDirection = -2;
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the four on-screen arrow buttons. Down starts a move in that arrow's direction: 0
     * up, 1 down, 2 left, 3 right, with up and down swapped on a rotated camera. Up sends
     * ptzMoveStop with code 0 and schedules the auto-hide again. Other actions are ignored.
     */
    private void ptzActionButtonArrows(WeakReference<RiscoCamView> weakThis, View view, MotionEvent event) {
        RiscoCamView riscoCamView = weakThis.get();
        if (riscoCamView == null) {
            return;
        }
        riscoCamView.mRelativeLayoutPtzArrows.removeCallbacks(riscoCamView.mRunnablePtzArrows);
        // Setting mPtzStart to now makes surface drags wait 250 ms after an arrow is touched.
        riscoCamView.mPtzStart = System.currentTimeMillis();

        int direction = -1;


        if (view == riscoCamView.mImageViewPtzArrowsUp) {
            direction = 0;
        } else if (view == riscoCamView.mImageViewPtzArrowsDown) {
            direction = 1;
        } else if (view == riscoCamView.mImageViewPtzArrowsLeft) {
            direction = 2;
        } else if (view == riscoCamView.mImageViewPtzArrowsRight) {
            direction = 3;
        }

        if (riscoCamView.mRiscoCamera.getPtzrotationDegrees() > 0) {
            if (direction == 0) {
                direction = 1;
            } else if (direction == 1) {
                direction = 0;
            }
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch on any other view gives -1 and sends nothing.
            if (direction == -1) {
                return;
            }

            final int fDirection = direction;

            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    RiscoCamView riscoCamView = weakThis.get();
                    if (riscoCamView == null) {
                        return;
                    }

                    if (riscoCamView.mRiscoCamera.ptzMove(fDirection)) {
                        if (riscoCamView.mPtzPresetExists) {
                            riscoCamView.mPtzShowOverwrite = true;
                        }
                    }

                    riscoCamView.post(new Runnable() {
                        @Override
                        public void run() {
                            RiscoCamView riscoCamView = weakThis.get();
                            if (riscoCamView == null) {
                                return;
                            }
                            riscoCamView.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            // The same 60 s preset-expiry scheduling as for surface drags.
            if (riscoCamView.mPtzPresetsSelectionTime + kPtzPresetSelectionMs > System.currentTimeMillis()) {
                if (!riscoCamView.mIsPtzPresetSelectionTimeScheduled) {
                    riscoCamView.mIsPtzPresetSelectionTimeScheduled = true;
                    riscoCamView.mHandler.postDelayed(riscoCamView.mRunnablePtzPresetSelectionTime, kPtzPresetSelectionMs);
                }
            }
        } else {
            if (action == MotionEvent.ACTION_UP) {
                sExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        RiscoCamView riscoCamView = weakThis.get();
                        if (riscoCamView == null) {
                            return;
                        }
                        riscoCamView.mRiscoCamera.ptzMoveStop(0);
                    }
                });
                riscoCamView.mRelativeLayoutPtzArrows.postDelayed(riscoCamView.mRunnablePtzArrows, riscoCamView.kPtzVisibilityMs);
            }
        }
    }

    /**
     * Resets all three preset buttons to the unselected border look and semi-transparent text.
     * With null, it also clears the set and overwrite flags and hides the pin. With a button, it
     * shows the compass, paints that button with the selected background and its label cut out,
     * stamps the selection time and makes sure the expiry runnable exists.
     */
    private void setPresetSelected(Button buttonSelected) {
        mButtonPtzPreset1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        mButtonPtzPreset1.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        mButtonPtzPreset2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        mButtonPtzPreset2.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        mButtonPtzPreset3.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        mButtonPtzPreset3.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        if (buttonSelected == null) {
            mPtzShowSet = false;
            mPtzShowOverwrite = false;
            mButtonPtzPresetSet.setVisibility(View.GONE);
            return;
        }

        mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
        buttonSelected.setTextColor(Color.TRANSPARENT);

        if (mDrawablePresets == null) {
            mDrawablePresets = getResources().getDrawable(R.drawable.xml_preset_button_selected);
        }

        int width = buttonSelected.getWidth();
        int height = buttonSelected.getHeight();
        Bitmap bg = ConstantsRisco.convertToBitmap(mDrawablePresets, width, height);
        // The label is drawn in a transparent colour in SRC transfer mode, which replaces the
        // background pixels under the glyphs with transparency, so the text shows as a hole. This
        // is why the button's own text colour is set transparent.
        final Canvas canvas = new Canvas(bg);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
        paint.setTextSize(buttonSelected.getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setTypeface(buttonSelected.getTypeface());
        // Baseline is half the height plus half the text size, minus 2 dp. For example, height
        // 120, text size 40 and density 3 give 60 + 20 - 6 = 74 px.
        canvas.drawText(buttonSelected.getText().toString(), width / 2,
                (height / 2 + (int) (buttonSelected.getTextSize() / 2) - Math.round(2 * mDensity)), paint);
        buttonSelected.setBackground(new BitmapDrawable(getResources(), bg));

        mPtzPresetsSelectionTime = System.currentTimeMillis();
        if (mRunnablePtzPresetSelectionTime == null) {
            WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
            // Created once and reused, so removeCallbacks can cancel it by identity; when run, it
            // clears the selection and the pin state.
            mRunnablePtzPresetSelectionTime = new Runnable() {
                @Override
                public void run() {
                    RiscoCamView riscoCamView = weakThis != null ? weakThis.get() : null;
                    if (riscoCamView == null) {
                        return;
                    }
                    riscoCamView.setPresetSelected(null);
                    riscoCamView.mButtonPtzPresetSet.setVisibility(View.GONE);
                    riscoCamView.mPtzShowSet = false;
                    riscoCamView.mPtzShowOverwrite = false;
                }
            };
        }
    }

    /**
     * Shows the pin for a slot with nothing stored: it marks the slot empty and asks for the pin
     * to be shown again along with the arrows.
     */
    private void presetSet() {
        if (!mRiscoCamera.isSupportsPresets()) {
            return;
        }
        mPtzPresetExists = false;
        mPtzShowSet = true;
        mPtzShowOverwrite = false;
        mButtonPtzPresetSet.setBackground(getResources().getDrawable(R.drawable.push_pin));
        mButtonPtzPresetSet.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pin for an already stored slot, but only while the arrow layout is visible; the
     * caller sets the state flags.
     */
    private void presetOverwrite() {
        if (!mRiscoCamera.isSupportsPresets()) {
            return;
        }
        if (mRelativeLayoutPtzArrows.getVisibility() != View.VISIBLE) {
            return;
        }
        mButtonPtzPresetSet.setBackground(getResources().getDrawable(R.drawable.push_pin));
        mButtonPtzPresetSet.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the hide runnable once. It holds the view weakly and null-checks each widget, so it
     * can run before every setter has been called.
     */
    private void ptzRunnableInit(WeakReference<RiscoCamView> weakThis) {
        if (mRunnablePtzArrows == null) {
            mRunnablePtzArrows = new Runnable() {
                @Override
                public void run() {
                    RiscoCamView riscoCamView = weakThis != null ? weakThis.get() : null;
                    if (riscoCamView == null) {
                        return;
                    }
                    if (riscoCamView.mRelativeLayoutPtzArrows != null) {
                        riscoCamView.mRelativeLayoutPtzArrows.setVisibility(View.GONE);
                    }
                    if (riscoCamView.mButtonPtzPreset1 != null) {
                        riscoCamView.mButtonPtzPreset1.setVisibility(View.GONE);
                    }
                    if (riscoCamView.mButtonPtzPreset2 != null) {
                        riscoCamView.mButtonPtzPreset2.setVisibility(View.GONE);
                    }
                    if (riscoCamView.mButtonPtzPreset3 != null) {
                        riscoCamView.mButtonPtzPreset3.setVisibility(View.GONE);
                    }
                    if (riscoCamView.mButtonPtzPresetSet != null) {
                        riscoCamView.mButtonPtzPresetSet.setVisibility(View.GONE);
                    }
                    if (riscoCamView.mImageViewPtzActionCompletedSuccess != null) {
                        riscoCamView.mImageViewPtzActionCompletedSuccess.setVisibility(View.GONE);
                    }
                }
            };
        }
    }

    /**
     * Builds the pinch detector on the main thread, since it is first requested from the loader
     * thread. Spreading the fingers (scale > 1) queues zoom-in on the executor, and pinching
     * queues zoom-out. 250 ms later, on the main thread, the matching ptzMoveStop is sent if its
     * flag is still set, and both flags are cleared. A zoom-in in progress ignores further
     * spreading; zoom-out has no such guard, so each pinch step queues another command.
     */
    private void ptzScaleDetectorInit() {
        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        mHandler.post(() -> {
            mPtzScaleDetector = new ScaleGestureDetector(getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float scale = detector.getScaleFactor();
                            if (scale > 1) {
                                if (mPtzZoomIn) {
                                    return false;
                                }
                            }
                            if (scale > 1) {
                                mPtzZoomIn = true;
                            } else {
                                mPtzZoomOut = true;
                            }
                            RiscoCamView riscoCamView = weakThis.get();
                            if (riscoCamView == null) {
                                return false;
                            }
                            riscoCamView.sExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (scale > 1) {
                                        riscoCamView.mRiscoCamera.ptzMove(PTZ_DIRECTION_ZOOM_IN);
                                    } else {
                                        riscoCamView.mRiscoCamera.ptzMove(PTZ_DIRECTION_ZOOM_OUT);
                                    }

                                    riscoCamView.mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (scale > 1) {
                                                if (riscoCamView.mPtzZoomIn) {
                                                    riscoCamView.mRiscoCamera.ptzMoveStop(PTZ_DIRECTION_ZOOM_IN);
                                                }
                                            } else {
                                                if (riscoCamView.mPtzZoomOut) {
                                                    riscoCamView.mRiscoCamera.ptzMoveStop(PTZ_DIRECTION_ZOOM_OUT);
                                                }
                                            }

                                            riscoCamView.mPtzZoomIn = false;
                                            riscoCamView.mPtzZoomOut = false;
                                        }
                                    }, riscoCamView.kPtzDelayMs);
                                }
                            });

                            // Returning false keeps the detector from taking a new reference span,
                            // so getScaleFactor keeps measuring from the span where the gesture
                            // began.
                            return false;
                        }
                    });
        });
    }

    /**
     * Stores the current position into the selected slot and runs on the UI thread, with the pin
     * disabled meanwhile. When ptzPresetSet returns false, the expiry timer restarts from now and
     * the success image is shown. The slot is also drawn selected again, and the preset list is
     * requested with the current login handle.
     */
    private void ptzPresetSetAction() {
        mButtonPtzPresetSet.setEnabled(false);

        if (!mRiscoCamera.ptzPresetSet((byte) mPtzPresetSelected)) {
            mHandler.removeCallbacks(mRunnablePtzPresetSelectionTime);
            mPtzPresetsSelectionTime = System.currentTimeMillis();
            mImageViewPtzActionCompletedSuccess.setVisibility(View.VISIBLE);
            if (mPtzPresetSelected == PRESET_1) {
                setPresetSelected(mButtonPtzPreset1);
            } else if (mPtzPresetSelected == PRESET_2) {
                setPresetSelected(mButtonPtzPreset2);
            } else if (mPtzPresetSelected == PRESET_3) {
                setPresetSelected(mButtonPtzPreset3);
            }

            mRiscoCamera.getPtzPresetList(mRiscoCamera.getLoginHandle());
        }
        mButtonPtzPresetSet.setEnabled(true);
    }

    /**
     * Decodes frames on the executor and posts each one to the info view, spacing the posts
     * frameDuration apart. Decoding time counts toward the wait: a 15 ms decode leaves a 25 ms
     * sleep at 40 ms per frame. The loop stops once the info view is no longer visible, then
     * reports onAnimationEnd on the main thread. While it runs it holds the single executor
     * thread, so PTZ commands queued meanwhile wait.
     */
    private void playInfoAnimation(WeakReference<RiscoCamView> weakThis, int[] ids, int frameDuration,
    Animation.AnimationListener animationListener) {
        sExecutorService.execute(() -> {
            RiscoCamView riscoCamView = weakThis.get();
            if (riscoCamView == null) {
                return;
            }
            Resources res = riscoCamView.getResources();
            Resources.Theme theme = riscoCamView.getContext().getTheme();
            Drawable firstFrame = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    ? ContextCompat.getDrawable(riscoCamView.mActivity, ids[0]) : res.getDrawable(ids[0], theme);
            riscoCamView.post(() -> {
                RiscoCamView riscoCamView1 = weakThis.get();
                if (riscoCamView1 == null) {
                    return;
                }
                riscoCamView1.setInfoViewBg(firstFrame);
            });

            long currentTime = System.currentTimeMillis();
            int frame = 1;
            int idsLength = ids.length;
            while (frame < idsLength) {
                Drawable nextFrame = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        ? ContextCompat.getDrawable(riscoCamView.mActivity, ids[frame]) : res.getDrawable(ids[frame], theme);
                long sleepDuration = currentTime + frameDuration - System.currentTimeMillis();
                if (sleepDuration > 0) {
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                riscoCamView.post(new Runnable() {
                    @Override
                    public void run() {
                        RiscoCamView riscoCamView = weakThis.get();
                        if (riscoCamView == null) {
                            return;
                        }
                        riscoCamView.setInfoViewBg(nextFrame);
                    }
                });
                currentTime = System.currentTimeMillis();
                // Read from the executor thread; the click handler that hides the view is what
                // ends this loop.
                if (riscoCamView.mImageViewPtzInfoView.getVisibility() != View.VISIBLE) {
                    break;
                }

                // Loop the animation while the info view stays visible
                if (frame == idsLength - 1) {
                    // After the last frame, index 62, frame becomes 1 and is then incremented, so
                    // the next pass resumes at index 2.
                    frame = 1;
                }
                ++frame;
            }

            riscoCamView.post(new Runnable() {
                @Override
                public void run() {
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(null);
                    }
                }
            });
        });
    }

    final void setInfoViewBg(Drawable bg) {
        mImageViewPtzInfoView.setBackground(bg);
    }

    /**
     * Blinking recording dot, animated by startRecord and startRecordIndicator.
     */
    public void setRecordingIndicator(ImageView mRecordingIndicatorView) {
        this.mRecordingIndicator = mRecordingIndicatorView;
    }

    /**
     * Timer row setter. It also builds the tick runnable that setRecordingIndicatorText keeps
     * reposting, so it must be called before recording starts for the timer to run.
     */
    public void setRecordingIndicator(LinearLayout linearLayoutRecordingIndicator,
                                      TextView textViewRecordingIndicator, ImageView imageViewRecordingIndicator) {
        this.mLinearLayoutRecordingIndicator = linearLayoutRecordingIndicator;
        this.mTextViewRecordingIndicator = textViewRecordingIndicator;
        this.mImageViewRecordingIndicator = imageViewRecordingIndicator;

        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);

        mRunnableRecordingIndicator = new Runnable() {
            @Override
            public void run() {
                RiscoCamView riscoCamView = weakThis.get();
                if (riscoCamView == null) {
                    return;
                }
                riscoCamView.setRecordingIndicatorText(riscoCamView.mTimeRecordingIndicator);
            }
        };
    }

    /**
     * Talk controls for the normal layout; they must be supplied before the public initialize for
     * that call to attach the click listener.
     */
    public void setTalkButton(View relativeLayoutTalk, Button talkButton, ImageView imageViewTalk) {
        this.mRelativeLayoutTalk = relativeLayoutTalk;
        this.mTalkButton = talkButton;
        this.mImageViewTalk = imageViewTalk;
    }

    /**
     * Alarm-layout talk button; the same timing rule applies as for the other setter.
     */
    public void setTalkButton(ImageButton talkButtonAlarm) {
        this.mTalkButtonAlarm = talkButtonAlarm;
    }

    /**
     * Binds the PTZ arrow layout and finds the four arrow views and the success image inside it.
     * One shared touch listener routes each arrow to ptzActionButtonArrows and returns true, so
     * the release also arrives.
     */
    public void setRelativeLayoutPtzArrows(RelativeLayout relativeLayoutPtzArrows) {
        this.mRelativeLayoutPtzArrows = relativeLayoutPtzArrows;
        mImageViewPtzArrowsUp = mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzUpCameraFragment);
        mImageViewPtzArrowsDown = mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzDownCameraFragment);
        mImageViewPtzArrowsLeft = mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzLeftCameraFragment);
        mImageViewPtzArrowsRight = mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzRightCameraFragment);
        mImageViewPtzActionCompletedSuccess = mRelativeLayoutPtzArrows.findViewById(R.id.custom_action_success_image);

        WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        OnTouchListener ptzActionButtonsArrowsListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                RiscoCamView riscoCamView = weakThis.get();
                if (riscoCamView == null) {
                    return false;
                }
                riscoCamView.ptzActionButtonArrows(weakThis, view, event);
                return true;
            }
        };
        mImageViewPtzArrowsUp.setOnTouchListener(ptzActionButtonsArrowsListener);
        mImageViewPtzArrowsDown.setOnTouchListener(ptzActionButtonsArrowsListener);
        mImageViewPtzArrowsLeft.setOnTouchListener(ptzActionButtonsArrowsListener);
        mImageViewPtzArrowsRight.setOnTouchListener(ptzActionButtonsArrowsListener);
    }

    public void setPtzInfoView(ImageView imageViewPtzInfoView) {
        this.mImageViewPtzInfoView = imageViewPtzInfoView;
    }

    /**
     * Binds the preset, pin, compass, rotate, flip and info buttons and wires their clicks. onViv
     * should be set before this call, since it decides here whether rotate, flip and info are
     * shown. isButtonClick is reset, so the next walkthrough highlights preset 1 again.
     */
    public void setRelativeLayoutPtzPresets(Button buttonPtzPreset1,
                                            Button buttonPtzPreset2, Button buttonPtzPreset3, Button buttonPtzPresetSet, Button buttonPtzPresetCompass,
                                            Button buttonPtzRotateCamera, Button buttonFlipCamera, Button buttonPtzInfo) {

        this.mButtonPtzPreset1 = buttonPtzPreset1;
        this.mButtonPtzPreset2 = buttonPtzPreset2;
        this.mButtonPtzPreset3 = buttonPtzPreset3;
        this.mButtonPtzPresetSet = buttonPtzPresetSet;
        this.mButtonPtzPresetCompass = buttonPtzPresetCompass;
        this.mButtonPtzRotateCamera = buttonPtzRotateCamera;
        this.mButtonFlipCamera = buttonFlipCamera;
        this.mButtonPtzInfo = buttonPtzInfo;
        isButtonClick.set(false);

        if (onViv) {
            this.mButtonPtzRotateCamera.setVisibility(GONE);
            this.mButtonFlipCamera.setVisibility(GONE);
            this.mButtonPtzInfo.setVisibility(GONE);
        } else {
            this.mButtonPtzRotateCamera.setVisibility(VISIBLE);
            this.mButtonFlipCamera.setVisibility(VISIBLE);
            this.mButtonPtzInfo.setVisibility(VISIBLE);
        }

        WeakReference<RiscoCamView> weakthis = new WeakReference<>(this);
        // Each preset tap marks a user click, cancels and unflags the expiry, records the slot and
        // highlights the button. If the camera has a stored preset there, it moves to it and shows
        // the overwrite pin; otherwise it shows the set pin. Buttons 2 and 3 repeat this for their
        // own slots.
        this.mButtonPtzPreset1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoCamView riscoCamView = weakthis.get();
                if (riscoCamView == null) {
                    return;
                }
                isButtonClick.set(true);
                riscoCamView.mHandler.removeCallbacks(riscoCamView.mRunnablePtzPresetSelectionTime);
                riscoCamView.mIsPtzPresetSelectionTimeScheduled = false;
                riscoCamView.mPtzPresetSelected = PRESET_1;
                riscoCamView.setPresetSelected(riscoCamView.mButtonPtzPreset1);
                if (riscoCamView.mRiscoCamera.isPtzPresetExists(PRESET_1)) {
                    riscoCamView.mPtzPresetExists = true;
                    riscoCamView.mPtzShowSet = true;
                    riscoCamView.mPtzShowOverwrite = false;
                    riscoCamView.presetOverwrite();
                    // The move is issued on the UI thread, not through the executor.
                    mRiscoCamera.ptzPresetMoveTo(PRESET_1);
                } else {
                    riscoCamView.presetSet();
                }
            }
        });
        this.mButtonPtzPreset2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoCamView riscoCamView = weakthis.get();
                if (riscoCamView == null) {
                    return;
                }
                isButtonClick.set(true);
                riscoCamView.mHandler.removeCallbacks(riscoCamView.mRunnablePtzPresetSelectionTime);
                riscoCamView.mIsPtzPresetSelectionTimeScheduled = false;
                riscoCamView.mPtzPresetSelected = PRESET_2;
                riscoCamView.setPresetSelected(riscoCamView.mButtonPtzPreset2);
                if (riscoCamView.mRiscoCamera.isPtzPresetExists(PRESET_2)) {
                    riscoCamView.mPtzPresetExists = true;
                    riscoCamView.mPtzShowSet = true;
                    riscoCamView.mPtzShowOverwrite = false;
                    riscoCamView.presetOverwrite();
                    mRiscoCamera.ptzPresetMoveTo(PRESET_2);
                } else {
                    riscoCamView.presetSet();
                }
            }
        });
        this.mButtonPtzPreset3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoCamView riscoCamView = weakthis.get();
                if (riscoCamView == null) {
                    return;
                }
                isButtonClick.set(true);
                riscoCamView.mHandler.removeCallbacks(riscoCamView.mRunnablePtzPresetSelectionTime);
                riscoCamView.mIsPtzPresetSelectionTimeScheduled = false;
                riscoCamView.mPtzPresetSelected = PRESET_3;
                riscoCamView.setPresetSelected(riscoCamView.mButtonPtzPreset3);
                if (riscoCamView.mRiscoCamera.isPtzPresetExists(PRESET_3)) {
                    riscoCamView.mPtzPresetExists = true;
                    riscoCamView.mPtzShowSet = true;
                    riscoCamView.mPtzShowOverwrite = false;
                    riscoCamView.presetOverwrite();
                    mRiscoCamera.ptzPresetMoveTo(PRESET_3);
                } else {
                    riscoCamView.presetSet();
                }
            }
        });
        this.mButtonPtzPresetSet.setOnClickListener(view -> {
            RiscoCamView riscoCamView = weakthis.get();
            if (riscoCamView == null) {
                return;
            }
            riscoCamView.ptzPresetSetAction();
        });
        RiscoCamView camView = this;
        // A selection older than 60 s is cleared first; within 60 s the expiry is scheduled if not
        // already pending. The camera is then sent to its home position.
        this.mButtonPtzPresetCompass.setOnClickListener(view -> {
            RiscoCamView riscoCamView = weakthis.get();
            if (riscoCamView == null) {
                return;
            }
            if (riscoCamView.mPtzPresetsSelectionTime + kPtzPresetSelectionMs < System.currentTimeMillis()) {
                riscoCamView.setPresetSelected(null);
            }
            if (riscoCamView.mPtzPresetsSelectionTime + kPtzPresetSelectionMs > System.currentTimeMillis()) {
                if (!riscoCamView.mIsPtzPresetSelectionTimeScheduled) {
                    riscoCamView.mIsPtzPresetSelectionTimeScheduled = true;
                    riscoCamView.mHandler.postDelayed(riscoCamView.mRunnablePtzPresetSelectionTime, kPtzPresetSelectionMs);
                }
            }
            camView.mRiscoCamera.ptzMoveToHome();

        });
        // The button stays disabled while ptzRotate180 runs on the executor and is re-enabled on
        // the main thread afterwards, so repeated taps cannot queue more rotations.
        this.mButtonPtzRotateCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoCamView riscoCamView = weakthis.get();
                if (riscoCamView == null) {
                    return;
                }
                mButtonPtzRotateCamera.setEnabled(false);
                sExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        RiscoCamView riscoCamView = weakthis.get();
                        if (riscoCamView == null) {
                            return;
                        }
                        riscoCamView.mRiscoCamera.ptzRotate180();
                        riscoCamView.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mButtonPtzRotateCamera.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        // Flip runs on the executor in the same way; the rotate button is the one disabled and
        // re-enabled around it.
        this.mButtonFlipCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoCamView riscoCamView = weakthis.get();
                if (riscoCamView == null) {
                    return;
                }
                mButtonPtzRotateCamera.setEnabled(false);
                sExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        RiscoCamView riscoCamView = weakthis.get();
                        if (riscoCamView == null) {
                            return;
                        }
                        riscoCamView.mRiscoCamera.flip();
                        riscoCamView.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mButtonPtzRotateCamera.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        // Disabled until walkthrough has built its fragment, so a double tap opens only one
        // walkthrough.
        this.mButtonPtzInfo.setOnClickListener(view -> {
            RiscoCamView riscoCamView = weakthis.get();
            if (riscoCamView == null) {
                return;
            }
            mButtonPtzInfo.setEnabled(false);
            riscoCamView.showWalkthrough();
        });
    }

    public void setHasMic(boolean hasMic) {
        this.hasMic = hasMic;
    }

    public void setRecordFileName(String recordFileName) {
        this.recordFileName = recordFileName;
    }

    /**
     * Queues outside work on the same single executor, behind any pending camera work.
     */
    public static void execute(Runnable task) {
        sExecutorService.execute(task);
    }

    public void setOnViv(boolean onVivCam) {
        this.onViv = onVivCam;
    }

    /**
     * The same rule as at the end of playCallback: talk controls appear only for cameras with a
     * mic, and only when no snapshot listener is registered.
     */
    public void setVisibleMicButton() {
        if (hasMic) {
            if (mTalkButton != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                mRelativeLayoutTalk.setVisibility(View.VISIBLE);
                mTalkButton.setEnabled(true);
            }
            if (mTalkButtonAlarm != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                mTalkButtonAlarm.setVisibility(View.VISIBLE);
                mTalkButtonAlarm.setEnabled(true);
            }
        }
    }

    public enum RiscoCamViewType {
        LIVE, LOCAL_FILE, REMOTE_FILE
    }
}
