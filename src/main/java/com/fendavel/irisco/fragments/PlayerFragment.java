/*
 * Plays one stored doorbell clip on a SurfaceView through the static IPlaySDK port API, with a
 * play/stop pair, a display-only progress bar and save and delete actions. onCreateView binds the
 * views, reads the clip from the arguments, sizes the surface and starts a HandlerThread. That
 * thread's handler runs the file opening, closing and position polling, while mainHandler applies
 * UI changes. start and stop read the volatile flags isStarted and isStartInProcess before posting
 * work, and ignoreUpdate keeps the poll from reading positions while a seek or close is pending.
 * onResume starts playback after a delay, onPause and onStop stop it, and a rotation closes the
 * file and reopens it at the last polled position.
 */
package com.fendavel.irisco.fragments;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.videodoorbell.model.DoorEvent;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment {

    private static final String TAG = "PlayerFragment";
    private TextView textViewDateTime, textViewStart, textViewStop;
    private ImageButton mImageButtonBack;
    private Button buttonDeleteVideo;
    private Button buttonSaveVideo;
    private RelativeLayout mRelativeLayoutHeader, relativeProgressLoading, playerRootView;
    private LinearLayout playerControlRootView;
    private TextView mTextViewTitle;
    private ProgressBar progressBarLoader;
    /**
     * Screen width in pixels minus 30, taken once in onCreateView. It is the width of the box the
     * portrait surface is fitted into.
     */
    private float cameraImageWidth;
    private RelativeLayout.LayoutParams paramsOfPlayerRootView;
    /**
     * Package-private so DeleteVideoClickListener can read the clip's full path.
     */
    VideoClipRowItemData videoData;
    private DesignController designController;

    private ImageView imageMenu;

    private SurfaceView playerSurfaceView;
    /**
     * Port of the file currently opened in IPlaySDK. Each open replaces it with PLAYGetFreePort,
     * and every later stop, seek or position call uses the latest value.
     */
    private int FILE_PORT = 0;
    /**
     * Written on the worker thread and read on the main thread, hence volatile. isStarted is true
     * while a file is open and playing. isStartInProcess is true from a start or stop request
     * until the worker finishes it.
     */
    private volatile boolean isStarted = false;
    private volatile boolean isStartInProcess = false;
    /**
     * Format for the date shown under the title.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    /**
     * operationHandler is assigned on this thread's looper in initWorkerThread, and every IPlaySDK
     * open, close and poll is posted to it.
     */
    private HandlerThread operationThread = null;
    private Handler operationHandler = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private RiscoDoorbell mDoorbell;
    private ImageView playButton = null;
    private ImageView stopButton = null;

    private SeekBar seekBar = null;
    /**
     * Last polled play position as the fraction PLAYGetPlayPos returns, where 1.0 is the end.
     * start resumes from it and rotation reopens at it.
     */
    private float lastPlayedPosition = 0.0f;
    /**
     * Seek bar progress from 0 to 100, the position times 100 truncated, so 0.456 gives 45.
     */
    int mPlayProgress = 0;
    int enabledColor = 0;

    private ExecutorService executorService;

    /**
     * Set by the stop button, by onPause and at end of file. onResume stops again after its
     * auto-start while this is true.
     */
    private boolean isStop = false;
    /**
     * While true, doUpdate skips reading the position, so a pending seek or close is not
     * overwritten by a stale value.
     */
    private boolean ignoreUpdate = false;
    /**
     * Read from the SDK on each open and only written to the log.
     */
    private int fileTime = 0;
    private int fileFramesCount = 0;
    /**
     * Position saved by pause(true). -1 means nothing is saved.
     */
    private float positionBeforePause = -1.0f;
    /**
     * Must be set before the view is created. Its event type decides which buttons show, and its
     * camera account names the snapshot directory used for save and delete.
     */
    private DoorEvent doorEvent;

    /**
     * Takes effect only if called before onCreateView, which reads doorEvent for button
     * visibility.
     */
    public void setDoorEvent(DoorEvent doorEvent) {
        this.doorEvent = doorEvent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_fragment, container, false);


        designController= com.fendavel.irisco.views.designcontrollers.DesignController.getInstance(getActivity());
        this.mRelativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeaderPlayerFragment);
        this.mImageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackPlayerFragment);
        this.mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitlePlayerFragment);
        this.imageMenu = view.findViewById(R.id.image_menu);
        playerSurfaceView = (SurfaceView) view.findViewById(R.id.playerView);
        textViewDateTime = (TextView) view.findViewById(R.id.text_view_date_time);
        progressBarLoader = view.findViewById(R.id.progressBar);
        this.relativeProgressLoading = view.findViewById(R.id.rl_progressLoading);
        playerControlRootView = view.findViewById(R.id.player_control_root_view);
        playerRootView = view.findViewById(R.id.player_root_view);
        playButton = view.findViewById(R.id.playIcon);
        stopButton = view.findViewById(R.id.pauseIcon);
        textViewStart = (TextView) view.findViewById(R.id.text_view_start);
        textViewStop = (TextView) view.findViewById(R.id.text_view_stop);
        buttonDeleteVideo = (Button) view.findViewById(R.id.deleteImage);
        buttonSaveVideo = (Button) view.findViewById(R.id.saveImage);

        seekBar = view.findViewById(R.id.playSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    seekBar.getProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The seek bar only displays progress; touches are consumed
        seekBar.setOnTouchListener((view1, motionEvent) -> true);


        FragmentActivity actvity = getActivity();
        // Portrait is forced while the view is built; onResume releases the lock.
        actvity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cameraImageWidth = calculateCameraWidth(actvity);
        // The arguments bundle must exist. A missing "videoData" entry leaves videoData null,
        // which skips the title and date here and makes start open nothing.
        this.videoData = (VideoClipRowItemData) getArguments().get("videoData");

        if (this.videoData != null) {
            // A doorbell passed through setDoorBell before view creation supplies the title.
            // Otherwise the clip's file name is used.
            if(this.mDoorbell != null) {
                this.mTextViewTitle.setText(mDoorbell.getName());
            } else {
                this.mTextViewTitle.setText(this.videoData.getFileName());
            }

            textViewDateTime.setText(sdf.format(new Date(this.videoData.getCreateTimestamp())));
        }

        this.paramsOfPlayerRootView = (RelativeLayout.LayoutParams) playerRootView.getLayoutParams();

        // Single background thread for file deletion. It is shut down in onDestroyView.
        executorService = Executors.newSingleThreadExecutor();


        // Posting defers the first sizing until the root view is attached and its queue runs,
        // after onCreateView has returned.
        playerRootView.post(() -> {
            onVideoSizeChanged();
        });

        // Listeners hold the activity only weakly, and each one returns early once it has been
        // collected.
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        this.mImageButtonBack.setOnClickListener(view1 -> {
            FragmentActivity activity = weakActivity.get();

            if (activity == null) {
                return;
            }

            activity.onBackPressed();
        });

        playButton.setOnClickListener(view1 -> {
            FragmentActivity activity = weakActivity.get();

            if (activity == null) {
                return;
            }

            // Clearing isStop stops onResume from re-stopping playback the user started.
            PlayerFragment.this.isStop = false;

            PlayerFragment.this.start();
        });
        stopButton.setOnClickListener(view1 -> {
            FragmentActivity activity = weakActivity.get();

            if (activity == null) {
                return;
            }

            // Remembered so a later onResume stops again after its automatic start.
            PlayerFragment.this.isStop = true;
            PlayerFragment.this.stop();
        });

        // Save shows only for event types other than 0 and 1, and Delete then keeps its layout
        // visibility. With no event, or types 0 and 1, both are hidden, so the save and delete
        // paths that call doorEvent.getCamAccount() can run only with an event set.
        if (doorEvent!=null && doorEvent.getEventType() != 1 && doorEvent.getEventType() != 0){
            buttonSaveVideo.setVisibility(View.VISIBLE);
        }else{
            buttonDeleteVideo.setVisibility(View.GONE);
            buttonSaveVideo.setVisibility(View.GONE);
        }

        WeakReference<PlayerFragment> weakFragment = new WeakReference<>(this);

        buttonDeleteVideo.setOnClickListener(view12 -> {
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            // The dialog listener gets the fragment through the weak reference, and its positive
            // button calls deleteVideo.
            DialogInterface.OnClickListener onClick = new DeleteVideoClickListener( PlayerFragment.this, weakFragment);

            DialogManager.getInstance().showDialogDelete(activity, activity.getString(R.string.delete_video_title), null, null, onClick);
        });

        buttonSaveVideo.setOnClickListener(view12 -> {
            PlayerFragment fragment = weakFragment.get();
            if ((fragment == null) || (!fragment.isAdded())) {
                return;
            }
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            // With no path the user gets an error dialog and no File is built.
            if (PlayerFragment.this.videoData.getFullPath()==null){
                String dialogMessage = fragment.getString(R.string.announcement_desc10);
                DialogManager.getInstance().showErrorDialog(activity, dialogMessage, fragment.getString(R.string.general_error));
                return;
            }
            File videoFile = new File(PlayerFragment.this.videoData.getFullPath());

            // Copies go to the snapshot directory that VideoEventManager derives from the app name
            // and the event's camera account.
            File snapshotDir = VideoEventManager.getDoorbellSnapshotsDir(fragment.getString(R.string.name_of_app), fragment.doorEvent.getCamAccount());

            // The clip's creation time names the copy, with the current time as a fallback.
            Date snapshotDate;
            VideoClipRowItemData videoClipRowItemData = fragment.videoData;
            if(videoClipRowItemData != null) {
                snapshotDate = new Date(videoClipRowItemData.getCreateTimestamp());
            } else {
                snapshotDate = new Date();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String dateFolder = sdf.format(snapshotDate);
            String extension = "";
            // The extension is kept only when the dot is not the first character. "clip.mp4" gives
            // index 4 and ".mp4", while ".hidden" gives index 0 and no extension.
            int i = videoFile.getName().lastIndexOf(".");
            if (i > 0) {
                extension = videoFile.getName().substring(i);
            }
            // The copy is named "vdb_", the camera account, "_", the formatted time, then the
            // extension.
            File newFile = new File(snapshotDir, "vdb_" + fragment.doorEvent.getCamAccount() + "_" + dateFolder + extension);

            VideoEventManager.saveVideo(activity, videoFile, newFile);
        });

        // Custom designs tint the header, logo, title, back icon and seek bar. The default design
        // only sets the bundled logo.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            Size imageSize = new Size(181, 61);
            Drawable appLogoDrawable = storedImageFetcher.getImage("navigation_bar_logo", imageSize);
            if (appLogoDrawable == null) {
                // When no stored logo exists, the design controller is asked for its fallback and
                // is given the null drawable.
                appLogoDrawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", appLogoDrawable);
            }
            imageMenu.setBackground(appLogoDrawable);

            designController.setScreenBackground(view);
            View relativeLayoutHeaderPlayerFragment = view.findViewById(R.id.relativeLayoutHeaderPlayerFragment);
            designController.setCustomHeaderBackgroundDrawable(relativeLayoutHeaderPlayerFragment);
            designController.setGeneralTextColor(mTextViewTitle);
            ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(navigationBarTitleFontColor != null) {
                this.mTextViewTitle.setTextColor(navigationBarTitleFontColor.getHexColor());
            }


            DesignController.setColor(this.mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            // -1 means no main button colour is configured, and the seek bar then uses
            // icons_color.
            int mainButtonColor = DesignController.getColor("mainButtonColor", -1);
            if (mainButtonColor != -1) {
                seekBar.getProgressDrawable().setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
            } else {
                seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(),R.color.icons_color), PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(ContextCompat.getColor(getContext(),R.color.icons_color), PorterDuff.Mode.SRC_IN);

            }
        } else {
            setAppLogo();
        }

        // The worker handler must exist before any start, which onResume posts 250 ms later.
        initWorkerThread();

        return view;
    }

    /**
     * Default design: the logo view wraps the bundled small logo at its own size.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);

        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }


    /**
     * Starts the "NVR operation" thread and waits for its handler. operationHandler is created
     * inside onLooperPrepared, so it belongs to that thread's looper.
     */
    private void initWorkerThread() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        operationThread = new HandlerThread("NVR operation") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();

                operationHandler = new Handler(getLooper());
                countDownLatch.countDown();
            }
        };
        operationThread.start();
        try {
            // await returns after at most 10 ms whether or not the latch has opened. An
            // interruption is only logged.
            countDownLatch.await(10, TimeUnit.MILLISECONDS);
        }catch (Exception e){
            LogDebug.i(TAG,e.toString());
        }
    }

    /**
     * With a null activity the metrics stay zero and this returns -30. onVideoSizeChanged replaces
     * a non-positive width with the display width.
     */
    public static float calculateCameraWidth(FragmentActivity actvity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (actvity != null){
            actvity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }
        return displayMetrics.widthPixels - 30;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PlayerFragment(){ }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = this.getActivity();

        if(activity == null) {
            return;
        }

        // Releases the portrait lock set in onCreateView.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The host must be MainScreen; any other activity throws ClassCastException on this cast.
        MainScreen mainScreen = ((MainScreen)activity);
        mainScreen.actionBarHide();
        mainScreen.actionBarLock(true);

        mRelativeLayoutHeader.setVisibility(View.VISIBLE);

        // Playback starts 250 ms after resume. onPause always sets isStop, so any resume after a
        // pause starts the clip and posts a stop 500 ms later. That stop does nothing if the start
        // is still in progress then.
        mainHandler.postDelayed(() -> {
            PlayerFragment.this.start();
            if(isStop) {
                mainHandler.postDelayed(() -> {
                    PlayerFragment.this.stop();
                }, 500);
            }
        }, 250);
    }

    @Override
    public void onPause() {
        super.onPause();

        isStop = true;

        FragmentActivity activity = this.getActivity();

        if(activity == null) {
            return;
        }

        // Releases the action bar lock taken in onResume.
        if (activity instanceof  MainScreen){
            ((MainScreen)activity).actionBarLock(false);
        }

        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stop();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A second stop after onPause's is a no-op, because the first has either finished
        // (isStarted false) or is still pending (isStartInProcess true).
        stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After quitSafely, delayed messages not yet due are dropped and later posts to the
        // handler are refused, which ends the one-second polling loop.
        executorService.shutdown();
        operationThread.quitSafely();
    }

    /**
     * Shows a button as active at full opacity. The START or STOP tag picks which label is
     * highlighted and which is greyed. In custom designs the icon is tinted with mainButtonColor
     * only when the mapped colour equals that one exact value; otherwise the design controller
     * colours it.
     */
    private void enable(ImageView maImageView){
        if (!isAdded()){
            return;
        }
        maImageView.setAlpha(1f);
        if ("START".equals(maImageView.getTag())){
            textViewStart.setTextColor(getResources().getColor(R.color.general_text));
            textViewStop.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        }else{
            if ("STOP".equals(maImageView.getTag())){
                textViewStop.setTextColor(getResources().getColor(R.color.general_text));
                textViewStart.setTextColor(getResources().getColor(R.color.grey_97_97_97));
            }
        }
        if (this.designController != null && !(this.designController instanceof DefaultDesignController)) {
            int mainButtonColor = DesignController.getColor("mainButtonColor", -1);
            if (mainButtonColor != -1) {
                ComplexColor color = RGColorMap.getInstance().getColor("mainButtonColor");
                if(color != null && color.getHexColor() == 0xff263646) {
                    maImageView.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                } else {
                    this.designController.setImageColor(maImageView);
                }
            }
        }
    }

    /**
     * Half opacity marks the button inactive. The label colours are the reverse of enable's for
     * the same tag, so the usual pair (enable one button, disable the other) leaves both labels
     * agreeing.
     */
    private void disable(ImageView maImageView){
        if (!isAdded()){
            return;
        }
        maImageView.setAlpha(0.5f);
        if ("START".equals(maImageView.getTag())){
            textViewStop.setTextColor(getResources().getColor(R.color.general_text));
            textViewStart.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        }else{
            if ("STOP".equals(maImageView.getTag())){
                textViewStart.setTextColor(getResources().getColor(R.color.general_text));
                textViewStop.setTextColor(getResources().getColor(R.color.grey_97_97_97));
            }
        }
        if (this.designController != null && !(this.designController instanceof DefaultDesignController)) {
            int mainButtonColor = DesignController.getColor("mainButtonColor", -1);
            if (mainButtonColor != -1) {
                ComplexColor color = RGColorMap.getInstance().getColor("mainButtonColor");
                if(color != null && color.getHexColor() == 0xff263646) {
                    maImageView.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                } else {
                    this.designController.setImageColor(maImageView);
                }
            }
        }
    }

    /**
     * Landscape hides the date, controls, header and seek bar and fills the screen with the
     * surface, and portrait restores them. The playback state and position are captured, the file
     * is closed, and startOnRotation reopens it 250 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ignoreUpdate = true;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textViewDateTime.setVisibility(View.GONE);
            playerControlRootView.setVisibility(View.GONE);
            mRelativeLayoutHeader.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);

            onVideoSizeChanged(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            textViewDateTime.setVisibility(View.VISIBLE);
            playerControlRootView.setVisibility(View.VISIBLE);
            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);

            onVideoSizeChanged(false);
        }
        // Read before stop(), which sets isStartInProcess and so would make a stopped clip look
        // started.
        boolean wasStarted = isStarted || isStartInProcess;

        // Copied into a final local so the delayed reopen uses the position at rotation time.
        final float lastPosition = this.lastPlayedPosition;

        // stop() records this true value as the old one and leaves it true after closing. It stays
        // true until startOnRotation's own tasks clear it.
        ignoreUpdate = true;
        stop();
        mainHandler.postDelayed(() -> {
            PlayerFragment.this.startOnRotation(lastPosition, wasStarted);
        }, 250);
    }

    private void onVideoSizeChanged(){
        onVideoSizeChanged(false);
    }

    /**
     * Landscape stretches the surface and loading overlay to the parent. Portrait fits the
     * 1280x960 frame into a box cameraImageWidth wide and three quarters as tall, centred
     * horizontally.
     */
    private void onVideoSizeChanged(boolean fullscreen) {
        Resources resources = getResources();
        if(resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParamsCameraFragment = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerSurfaceView.setLayoutParams(layoutParamsCameraFragment);
            playerSurfaceView.invalidate();
            relativeProgressLoading.setLayoutParams(layoutParamsCameraFragment);
            relativeProgressLoading.invalidate();
        } else {
             final float xscale = 16f;
             final float yscale = 12f;
             // Video frames are 1280x960
             final float videoWidth = 1280f;
             final float videoHeight = 960f;

             // With cameraImageWidth 1050, the box is 1050 by 787.
             int width = (int) cameraImageWidth;
             int height = (int) (cameraImageWidth * (yscale / xscale));
             // A non-positive width, such as the -30 from a null activity, falls back to the
             // display width.
             if(width <= 0) {
                 width = resources.getDisplayMetrics().widthPixels;
             }
             if(height <= 0) {
                 height = (int) (resources.getDisplayMetrics().widthPixels * (yscale / xscale));
             }

             // The frame is fitted by height first. For 787, scale is 960/787 ≈ 1.2198, giving
             // 1049 by 787.
             float scale = videoHeight / ((float)height);
             int newWidth = Math.round(videoWidth / scale);
             int newHeight = Math.round(videoHeight / scale);
             // If the height fit is too wide, which with a 4:3 frame in a 4:3 box can only come
             // from rounding, the frame is refitted to the box width.
             if(newWidth > width) {
                 scale = videoWidth / ((float)width);
                 newWidth = Math.round(videoWidth / scale);
                 newHeight = Math.round(videoHeight / scale);
             }

            RelativeLayout.LayoutParams layoutParamsCameraFragment = (RelativeLayout.LayoutParams) playerSurfaceView.getLayoutParams();
            layoutParamsCameraFragment.width = newWidth;
            layoutParamsCameraFragment.height = newHeight;
            layoutParamsCameraFragment.addRule(RelativeLayout.CENTER_HORIZONTAL);
            playerSurfaceView.setLayoutParams(layoutParamsCameraFragment);
            playerSurfaceView.invalidate();
            playerRootView.invalidate();

             // The seek bar and loading overlay are placed only outside fullscreen.
             if(!fullscreen) {
                 seekBar.post(() -> {
                     RelativeLayout.LayoutParams sbLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                     // The top margin of the surface height minus 32 dp lays the bar over the
                     // bottom of the video, with 20 px at each side.
                     sbLayoutParams.setMargins(20, layoutParamsCameraFragment.height - UiUtils.dipToPixels(32), 20, 0);
                     seekBar.setLayoutParams(sbLayoutParams);
                     seekBar.setVisibility(View.VISIBLE);
                     seekBar.invalidate();
                 });

                 relativeProgressLoading.post(() -> {
                     // The overlay gets the surface's own layout params object, so it takes the
                     // same size and centring.
                     relativeProgressLoading.setLayoutParams(layoutParamsCameraFragment);
                     relativeProgressLoading.invalidate();
                 });
             }
        }
    }

    /**
     * setVideoData has no effect on display once onCreateView runs, because onCreateView
     * overwrites videoData from the arguments.
     */
    public VideoClipRowItemData getVideoData() {
        return videoData;
    }

    public void setVideoData(VideoClipRowItemData videoData) {
        this.videoData = videoData;
    }

    /**
     * VISIBLE shows the overlay and starts its frame animation. Any other value, such as the
     * INVISIBLE start() passes, stops the animation and sets the overlay GONE. The progress bar's
     * background must be an AnimationDrawable, or the cast throws.
     */
    private void getDisplayLoading(int visibilityLoading){
        if (visibilityLoading==View.VISIBLE){
            relativeProgressLoading.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) progressBarLoader.getBackground();
            animationDrawable.start();
        }else{
            AnimationDrawable animationDrawable = (AnimationDrawable) progressBarLoader.getBackground();
            if (animationDrawable.isRunning()){
                animationDrawable.stop();
            }
            relativeProgressLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes from the last polled position, which is 0 after end of file and unchanged by a plain
     * stop.
     */
    private void start() {
        start(lastPlayedPosition);
    }

    /**
     * Runs on the main thread. Setting isStartInProcess before posting makes a second tap before
     * the worker finishes a no-op. The worker opens the file on a fresh port, reads its length and
     * frame count, enables shared sound and plays onto the surface. It closes the file again if
     * play fails.
     */
    private void start(float position) {
        if(!isStarted && !isStartInProcess) {
            isStartInProcess = true;
            getDisplayLoading(View.VISIBLE);

            operationHandler.post(() -> {
                boolean started = false;
                if (videoData != null) {
                    FILE_PORT = IPlaySDK.PLAYGetFreePort();
                    started = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
                    if (started) {
                        IPlaySDK.PLAYStopSound();
                        fileTime = IPlaySDK.PLAYGetFileTime(FILE_PORT);
                        int ppres = IPlaySDK.PLAYPlaySoundShare(FILE_PORT);
                        Log.d(TAG, "Player : ppres = " + ppres);
                        fileFramesCount = IPlaySDK.PLAYGetFileTotalFrames(FILE_PORT);
                        started = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                        if (!started) {
                            IPlaySDK.PLAYCloseFile(FILE_PORT);
                        }
                        // A non-zero position is applied 300 ms after opening. Until then
                        // ignoreUpdate keeps the poll from storing the early position.
                        if(position != 0) {
                            ignoreUpdate = true;
                            mainHandler.postDelayed(() -> {
                                IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);
                                ignoreUpdate = false;
                            }, 300);
                        } else {
                            // Starting from 0 resets the stored position and allows polling at
                            // once.
                            lastPlayedPosition = 0;
                            ignoreUpdate = false;
                        }
                        Log.d(TAG,"Player : started ? " + (started ? "YES" : "NO") + ", time = " + fileTime + ", " +
                                "frames = " + fileFramesCount);
                    }
                }

                // The flags are published before the UI post, so the post and the next poll see
                // the outcome.
                isStarted = started;
                isStartInProcess = false;
                mainHandler.post(() -> {
                    // The play button is enabled only when nothing is playing and stop is its
                    // opposite. The loader is hidden and update() begins the one-second poll.
                    playButton.setEnabled(!isStarted);
                    stopButton.setEnabled(!playButton.isEnabled());
                    if(playButton.isEnabled()) {
                        enable(playButton);
                        disable(stopButton);
                    } else {
                        enable(stopButton);
                        disable(playButton);
                    }
                    getDisplayLoading(View.INVISIBLE);

                    update();
                });
            });
        }
    }

    /**
     * Reopens the file after rotation without checking the flags. started tells whether the clip
     * was playing before. If it was not, the file is opened, seeked to the saved position and
     * closed again 100 ms later on the worker. With position 0 and playback running, it simply
     * plays from the start. The buttons set at the end reflect the open, and the next poll
     * corrects them after a delayed close.
     */
    private void startOnRotation(float position, boolean started) {
        isStartInProcess = true;
        getDisplayLoading(View.VISIBLE);

        operationHandler.post(() -> {
            boolean newStarted = false;
            if (videoData != null) {
                FILE_PORT = IPlaySDK.PLAYGetFreePort();
                newStarted = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
                if (newStarted) {
                    fileTime = IPlaySDK.PLAYGetFileTime(FILE_PORT);
                    IPlaySDK.PLAYPlaySoundShare(FILE_PORT);
                    fileFramesCount = IPlaySDK.PLAYGetFileTotalFrames(FILE_PORT);
                    newStarted = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                    // Non-zero position: seek on the main thread after 100 ms, then 100 ms later
                    // on the worker close the file if it had been stopped, and re-enable polling.
                    if (position != 0) {
                        mainHandler.postDelayed(() -> {
                            IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);
                            operationHandler.postDelayed(() -> {
                                if (!started) {
                                    IPlaySDK.PLAYStop(FILE_PORT);
                                    IPlaySDK.PLAYStopSound();
                                    IPlaySDK.PLAYCloseFile(FILE_PORT);
                                    isStarted = false;
                                    isStartInProcess = false;
                                }
                                ignoreUpdate = false;
                            }, 100);
                        }, 100);
                    } else {
                        // Position 0 and stopped: same seek-then-close sequence, with a 200 ms
                        // first delay.
                        if (!started) {
                            mainHandler.postDelayed(() -> {
                                IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);
                                operationHandler.postDelayed(() -> {
                                    if (!started) {
                                        IPlaySDK.PLAYStop(FILE_PORT);
                                        IPlaySDK.PLAYStopSound();
                                        IPlaySDK.PLAYCloseFile(FILE_PORT);
                                        isStarted = false;
                                        isStartInProcess = false;
                                    }
                                    ignoreUpdate = false;
                                }, 100);
                            }, 200);
                        } else {
                            lastPlayedPosition = 0;
                            ignoreUpdate = false;
                        }
                    }
                    Log.d(TAG, "Player : started ? " + (newStarted ? "YES" : "NO") + ", time = " + fileTime + ", " +
                            "frames = " + fileFramesCount);
                }
            }

            isStarted = newStarted;
            isStartInProcess = false;
            mainHandler.post(() -> {
                playButton.setEnabled(!isStarted);
                stopButton.setEnabled(!playButton.isEnabled());
                if (playButton.isEnabled()) {
                    enable(playButton);
                    disable(stopButton);
                } else {
                    enable(stopButton);
                    disable(playButton);
                }
                getDisplayLoading(View.INVISIBLE);

                update();
            });
        });
    }

    /**
     * Acts only when a file is open and no start or stop is pending. ignoreUpdate is forced true
     * so the poll does not read a port being closed. It is reset after closing only if it was
     * false before, so a caller that set it, like rotation, keeps it set.
     */
    private void stop() {
        if(isStarted && !isStartInProcess) {

            boolean oldValue = this.ignoreUpdate;
            this.ignoreUpdate = true;
            isStartInProcess = true;
            operationHandler.post(() -> {
                doStop();
                if(!oldValue) {
                    this.ignoreUpdate = false;
                }
            });
        }
    }

    /**
     * Runs on the worker, called from stop and from doUpdate at end of file. It closes the SDK
     * port and posts the button state. lastPlayedPosition is kept, so the next start resumes
     * there.
     */
    private void doStop() {
        if(isStarted) {
            IPlaySDK.PLAYStop(FILE_PORT);
            IPlaySDK.PLAYStopSound();
            IPlaySDK.PLAYCloseFile(FILE_PORT);
            isStarted = false;
            isStartInProcess = false;
            Log.d(TAG, "Player : play stoped");
            mainHandler.post(() -> {
                playButton.setEnabled(!isStarted);
                stopButton.setEnabled(!playButton.isEnabled());
                if(playButton.isEnabled()) {
                    enable(playButton);
                    disable(stopButton);
                } else {
                    enable(stopButton);
                    disable(playButton);
                }
            });
        }
    }

    /**
     * Closes the port with no isStarted check and also resets the position to 0. It clears
     * ignoreUpdate on the main thread together with the button update.
     */
    private void shoutdown() {
        IPlaySDK.PLAYStop(FILE_PORT);
        IPlaySDK.PLAYStopSound();
        IPlaySDK.PLAYCloseFile(FILE_PORT);
        isStarted = false;
        isStartInProcess = false;
        lastPlayedPosition = 0.0f;
        Log.d(TAG, "Player : play stoped");
        mainHandler.post(() -> {
            playButton.setEnabled(!isStarted);
            stopButton.setEnabled(!playButton.isEnabled());
            if(playButton.isEnabled()) {
                enable(playButton);
                disable(stopButton);
            } else {
                enable(stopButton);
                disable(playButton);
            }
            ignoreUpdate = false;
        });
    }

    /**
     * Schedules one poll on the worker in 1 s. doUpdate calls this again from its main-thread
     * post, so polling continues every second until the worker looper quits.
     */
    private void update() {
        operationHandler.postDelayed(() -> {
            PlayerFragment.this.doUpdate();
        }, 1000);
    }

    /**
     * Polls the position only when allowed and playing. A new value is stored. If the value is
     * unchanged and at least 1.0, the clip is at its end: the position resets to 0, the file
     * closes, isStop is set and the bar goes to 0. For example, polls of 0.97, 1.0, 1.0 end on the
     * third. An unchanged value below 1.0 changes nothing.
     */
    private void doUpdate() {
        if(!ignoreUpdate && isStarted && !isStartInProcess) {
            float pos = IPlaySDK.PLAYGetPlayPos(FILE_PORT);

            if (lastPlayedPosition != pos) {
                lastPlayedPosition = pos;
                Log.d(TAG, "Player : played = " + pos);
            } else {
                if (pos >= 1.0) {
                    lastPlayedPosition = 0.0f;
                    Log.d(TAG, "Player : play reach end of file");
                    doStop();
                    isStop = true;
                    mainHandler.post(() -> {
                        updateSeekBar(0);
                    });
                }
            }
        }
        // Runs even when polling was skipped, so the bar and buttons refresh and the loop
        // reschedules itself.
        mainHandler.post(() -> {
            updateSeekBar(lastPlayedPosition);

            playButton.setEnabled(!isStarted && !isStartInProcess);
            stopButton.setEnabled(!playButton.isEnabled());
            if(playButton.isEnabled()) {
                enable(playButton);
                disable(stopButton);
            } else {
                enable(stopButton);
                disable(playButton);
            }
            update();
        });
    }

    /**
     * A negative position keeps the previous progress. setProgress is posted to the main handler
     * even when the caller is already there, so it lands one message later.
     */
    private void updateSeekBar(final float pos) {
        if (pos >= 0.0f) {
            mPlayProgress = (int) (pos * (float) 100);
        }
        mainHandler.post(() -> PlayerFragment.this.seekBar.setProgress(mPlayProgress));
    }

    /**
     * Pause stores the position and stops the player on the same port without closing the file.
     * Resume, which needs a stored position other than -1, opens the file on a new port, plays it
     * and seeks back after 100 ms. These SDK calls run on the calling thread.
     */
    private void pause(boolean pause) {
        if(isStarted && !isStartInProcess) {
            if(pause) {
                positionBeforePause = IPlaySDK.PLAYGetPlayPos(FILE_PORT);
                IPlaySDK.PLAYStop(FILE_PORT);
            } else if(positionBeforePause != -1.0f) {
                FILE_PORT = IPlaySDK.PLAYGetFreePort();
                boolean started = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
                if (started) {
                    started = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                    if(started) {
                        mainHandler.postDelayed(() -> {
                            IPlaySDK.PLAYSetPlayPos(FILE_PORT, positionBeforePause);
                            positionBeforePause = 0.0f;
                            ignoreUpdate = false;
                        }, 100);
                    } else {
                        ignoreUpdate = false;
                    }
                    Log.d(TAG,"Player : started ? " + (started ? "YES" : "NO") + ", time = " + fileTime + ", " +
                            "frames = " + fileFramesCount);
                } else {
                    ignoreUpdate = false;
                }
            }
        }
    }

    /**
     * Called by DeleteVideoClickListener's positive button. It shows a loading dialog, then on the
     * executor deletes the file of the same name in the event's snapshot directory. Success
     * dismisses the dialog and leaves the player through onBackPressed on the main thread. A
     * missing path, missing file or failed delete shows an error dialog.
     */
    final void deleteVideo(final String fullPath) {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        WeakReference<PlayerFragment> weakFragment = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        executorService.execute(() -> {
            PlayerFragment fragment = weakFragment.get();
            if ((fragment == null) || (!fragment.isAdded())) {
                return;
            }
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            if (fullPath != null) {
                File video = new File(fullPath);
                // The delete button is hidden when doorEvent is null, so on that path doorEvent is
                // set here.
                File snapshotDir = VideoEventManager.getDoorbellSnapshotsDir(fragment.getString(R.string.name_of_app), fragment.doorEvent.getCamAccount());
                File newFile = new File(snapshotDir, video.getName());
                // Short-circuit: a file that does not exist is reported as an error without trying
                // to delete it.
                if (newFile.exists() && newFile.delete()) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    mainHandler.post(() -> {
                        FragmentActivity activityToChange = weakActivity.get();
                        if (activityToChange == null) {
                            return;
                        }

                        DialogManager.getInstance().dismissDialog();
                        activityToChange.onBackPressed();
                    });
                } else {
                    String dialogMessage = fragment.getString(R.string.delete);
                    DialogManager.getInstance().showErrorDialog(activity, dialogMessage, fragment.getString(R.string.general_error));
                }
            } else {
                String dialogMessage = fragment.getString(R.string.delete);
                DialogManager.getInstance().showErrorDialog(activity, dialogMessage, fragment.getString(R.string.general_error));
            }
        });
    }

    /**
     * Takes effect only if called before onCreateView, where the doorbell name becomes the title.
     */
    public void setDoorBell(RiscoDoorbell selectedDoorbell) {
        this.mDoorbell = selectedDoorbell;
    }
}
