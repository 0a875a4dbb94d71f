/*
 * Plays a camera's RTSP stream through LibVLC inside this view: initialize reads the stream URI
 * and credentials, inflates the layout and adds a SurfaceView, and that surface's creation
 * callback builds the LibVLC instance, media and MediaPlayer and starts playback. Player work
 * posted from startRealPlay, stopRealPlay and reinitCorePlayer runs in order on one HandlerThread,
 * and UI changes and listener calls triggered by player events are posted to the main looper. A
 * UDP stream that ends or fails while still opening is rebuilt over TCP, and other failures reach
 * the listener as streaming errors. Recording writes into a fresh hidden temp folder and shows a
 * per-second timer. After it stops, a background thread waits for the file and renames it into the
 * app media folder. A running recording survives a surface rebuild by saving its elapsed time and
 * restarting once the new surface changes.
 */
package com.fendavel.irisco.views.MediaPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.RiscoCamViewBase;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;
import com.vlc.lib.RecordEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class RiscoOnvifCameraPlayer extends RiscoCamViewBase implements SurfaceHolder.Callback{

	public final static String TAG = "RiscoOnvifCameraPlayer";
	/**
	 * Stream URI, taken from the mobile URI when present and the plain one otherwise; credentials
	 * are passed separately as LibVLC options.
	 */
	private String fullPath;
	private String username;
	private String password;
	private boolean hasMic;
	private Activity activity;
	private  RiscoCamViewListener listener;
	private View view;
	private Handler operationHandler;
	private HandlerThread operationThread;

	private FrameLayout mVideoSurfaceFrame = null;

	private RelativeLayout playerRootView;
	private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int currentOrientation = -1;
	private static final int CAMERA_DETAILS_PLAY_ERROR_CODE = 25; //missing username or password
	/**
	 * Read before posting and again inside the posted work in startRealPlay, so a true value at
	 * either moment skips playback; initialize resets it.
	 */
	private AtomicBoolean shouldStop = new AtomicBoolean(false);
	private boolean isRecording = false;
	/**
	 * Set true on the first Vout event of each player build; while it is false, an Ended or Error
	 * during Opening counts as a failed connection rather than a dropped stream.
	 */
	private boolean isPlaying = false;
	private boolean wasDetached = false;

	// used to remove UI manipulation from the underlying thread
	private Handler mainThread = new Handler(Looper.getMainLooper());

	//region Loading details
	private ProgressBar loadingIndicator = null;
	private GeneralTextView loadingText = null;
	/**
	 * Stays -1 until the media first reports Opening and then holds that state; the TCP fallbacks
	 * test it.
	 */
	private int mediaPlayerState = -1 ;
	//endregion

	private MediaPlayer player = null;
	private LibVLC libVLC = null;
	private Media media = null;
	private RecordEvent recordEvent = null;
	private SurfaceView videoView = null;
	/**
	 * Selects the option set built by getVideoOptions; a UDP open that fails flips it to true
	 * before the player is rebuilt.
	 */
	private boolean transport_tcp = true;
	private TextView recordingTime = null;
	private Handler recordingHandler = new Handler(Looper.getMainLooper());
	private Runnable runnableRecordingIndicator;
	private long currentRecordTimeInSeconds = 0;
	private boolean isReeinit=false;
	/**
	 * Elapsed seconds saved by initPlayerView when a recording spans a surface rebuild, otherwise
	 * 0; startRecord resumes the timer from it.
	 */
	private long lastRecordedCount;
	private boolean isInit = true;
	private boolean inBackground = false;
	private Application.ActivityLifecycleCallbacks callbacks = null;
	boolean isActive = false;
	/**
	 * Set by initPlayerView when a recording was running; closePlayer then leaves isRecording
	 * alone, and surfaceChanged consumes it to restart recording.
	 */
	private boolean ignoreStopRecord =false;
	/**
	 * Keeps stopAllActions from running again until its listener thread has finished.
	 */
	private boolean isInStopProcess;
	private boolean isPaused = false;


	public RiscoOnvifCameraPlayer(Context context) {
		super(context);
		initQueue();
		LogDebug.i(TAG, "constructor");
		attachAppLiveCycleListener();
	}

	public RiscoOnvifCameraPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initQueue();
		LogDebug.i(TAG, "constructor with attrs");
		attachAppLiveCycleListener();
	}

	/**
	 * Blocks the caller for at most 100 ms until onLooperPrepared has created operationHandler,
	 * which later runs the start, stop and rebuild work in posting order.
	 */
	private void initQueue(){
		final CountDownLatch latch = new CountDownLatch(1);
		operationThread = new HandlerThread("NVR operation"){
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				operationHandler= new Handler(getLooper());
				latch.countDown();
			}
		};
		operationThread.start();
		try{
			latch.await(100, TimeUnit.MILLISECONDS);
		} catch(Exception ex){
			LogDebug.i(TAG,ex.toString());
		}
	}

	private static String getPath(String uri, String username, String password) {
		String user = username + ":" + password + "@";
		uri = uri.replace("rtsp://", "rtsp://" + user);
		return uri;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	/**
	 * The listener is registered with the application, not the activity, so onDetachedFromWindow
	 * must unregister it.
	 */
	private void attachAppLiveCycleListener(){
		RiscoApplication.getCurrentInstance().registerActivityLifecycleCallbacks(callbacks=new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
				// A pause of any activity in the application marks the view as backgrounded;
				// surfaceCreated then skips building the player until startRealPlay clears the
				// flag.
				inBackground = true;
			}

			@Override
			public void onActivityDestroyed(Activity a) {
			}

			@Override
			public void onActivityCreated(Activity a, Bundle b) {
			}
		});
	}

	/**
	 * LibVLC options are fixed when LibVLC is created. TCP mode adds RTSP-over-TCP and a fixed RTP
	 * client port, and credentials are always set for both the RTSP client and stream output.
	 */
	private ArrayList<String> getVideoOptions(boolean forceTCP){
		ArrayList<String> lOptions = new ArrayList<>();

		if (forceTCP) {
			lOptions.add("--rtsp-tcp");
			lOptions.add("--rtp-client-port=55000");
		}

		lOptions.add("--rtsp-user=" + username);
		lOptions.add("--rtsp-pwd=" + password);
		lOptions.add("--sout-rtsp-user=" + username);
		lOptions.add("--sout-rtsp-pwd=" + password);
		lOptions.add("-vvv");
		return lOptions;
	}

	public boolean isActive() {
		return isActive;
	}

	@Override
	public void initialize(Activity activity, RiscoCamViewListener listener,
						   int iCameraId, int iSubCameraId, int iLinkMode, boolean transportTCP, VideoEventManager.VideoEventListener videoEventListener) {
		LogDebug.i(TAG,"initialize(), width=" + iSubCameraId + ", height=" + iLinkMode);
		isActive = true;
		this.activity = activity;
		this.listener = listener;
		// When this returns false, getCameraParameters has already called reportError, so
		// initialization just stops.
		if(!getCameraParameters(iCameraId)){
			return;
		}
		// Missing credentials are reported with the error code, but setup still continues.
		validateCameraParameters();

		removeAllViews();
		// inflate the layout
		view = activity.getLayoutInflater().inflate(R.layout.media_player_risco_cam_layout, this);
		mVideoSurfaceFrame = view.findViewById(R.id.player_view_frame);

		isInit = true;
		playerRootView = view.findViewById(R.id.player_root_view);

		// Registers this view as the new SurfaceView's callback, so player creation happens in
		// surfaceCreated.
		initPlayerView();
		showLoading();

		shouldStop.set(false);
		isRecording = false;
		isPlaying = false;
	}

	/**
	 * Rebuilds LibVLC, media and player with the current transport, which is how a switch to TCP
	 * takes effect.
	 */
	private void reinitCorePlayer(){
		isReeinit = true;
		closePlayer();
		// closePlayer has already queued the stop on this same thread, so the old player and
		// LibVLC are released before the new ones are created.
		operationHandler.post(() -> {
			initCorePlayer(transport_tcp);
			attachViewSurface();
			if(player.hasMedia()){
				player.play();
				LogDebug.i(TAG,"======REINIT======");
			}
		});

		isReeinit = false;
	}

	private void initCorePlayer(){
		initCorePlayer(transport_tcp);
	}

	private void initCorePlayer(boolean forceTCP) {
		// Inside the listeners below, player is this view; the MediaPlayer is reached as
		// player.player.
		final RiscoOnvifCameraPlayer player = this;
		LogDebug.i(TAG,"initCorePlayer transport "+(forceTCP?"TCP":"UDP"));
		libVLC = new LibVLC(getContext(), getVideoOptions(forceTCP));
		media = new Media(libVLC,Uri.parse(fullPath));
		//noinspection Convert2Lambda
		media.setEventListener(new Media.EventListener() {
			@Override
			public void onEvent(Media.Event event) {

				switch (event.type) {

					case Media.Event.StateChanged:
						LogDebug.i(TAG,"MediaPlayer.StateChanged "+media.getState());
						switch (media.getState()){
							case Media.State.Ended:
								// Ended while still Opening with no video yet: over TCP this is
								// reported as an error; over UDP the player is rebuilt with TCP
								// from the main thread.
								if(mediaPlayerState == Media.State.Opening && !isPlaying) {
									if(transport_tcp) {
										postStreamingError();
									} else {
										LogDebug.i(TAG,"MediaPlayer.StateChanged seems client should use tcp");
										mainThread.post(() -> {
											transport_tcp = true;
											reinitCorePlayer();
									 });
									}
								}
								break;
							case Media.State.Playing:
								mainThread.post(() -> {
									try {
										if (listener != null) {
											player.hideLoading();
										}
									} catch (Exception ex){
										//ignore exception should not create exception because can happen
									}
								});
								break;
							case Media.State.Error:
								// Same UDP-to-TCP retry as Ended; any other error, including one
								// over TCP or after video began, clears isPlaying and reports
								// onStreamingError with an empty message.
								if(mediaPlayerState == Media.State.Opening && !isPlaying && !transport_tcp ){
									LogDebug.i(TAG,"MediaPlayer.StateChanged seems client should use tcp");
									mainThread.post(() -> {
										transport_tcp = true;
										reinitCorePlayer();
									 });
								} else {
									isPlaying = false;
									mainThread.post(() -> {
										try {
											if (listener != null) {
												player.hideLoading();
												listener.onStreamingError("");
											}
										} catch (Exception ex){
											//ignore exception should not create exception because can happen
										}
									});
								}
								break;
							case Media.State.Opening:
								// Recorded so the Ended and Error branches and the delayed check
								// in surfaceCreated can tell a connection that never opened from a
								// later drop.
								mediaPlayerState = Media.State.Opening;
								break;
							default:
								LogDebug.i(TAG,"Media.State not handled "+media.getState());
								break;
						}
						break;
					default:
						LogDebug.i(TAG,"MediaPlayer.Event not handled "+event.type);
						break;
				}
			}
		});
		// Both flags false turn hardware decoding off for this media, so it is decoded in
		// software.
		media.setHWDecoderEnabled(false, false);
		this.player = new MediaPlayer(media);
		media.release();

		this.player.setEventListener((event)->{
			switch (event.type) {
				case MediaPlayer.Event.Paused:
					LogDebug.i(TAG,"MediaPlayer.Paused ");
					break;
				case MediaPlayer.Event.Stopped:
					LogDebug.i(TAG,"MediaPlayer.Stopped ");
					break;
				case MediaPlayer.Event.Opening:
					LogDebug.i(TAG,"MediaPlayer.EventOpening ");
					break;
				case MediaPlayer.Event.Vout:
					LogDebug.i(TAG,"MediaPlayer.Vout ");
					// Only the first Vout per build reports, so the video size and
					// onStartStreamingSession go to the listener once; the size is read on the
					// main thread.
					if (!isPlaying){
						isPlaying = true;
						mainThread.post(() -> {
							try {
								Media.VideoTrack videoTrack = player.player.getCurrentVideoTrack();
								LogDebug.i(TAG,"Video size [" + videoTrack.width + "x" + videoTrack.height + "]");
								mVideoWidth = videoTrack.width;
								mVideoHeight = videoTrack.height;
								if (listener != null) {
									player.hideLoading();
									listener.onVideoSizeChanged(videoTrack.width, videoTrack.height);
								}

								if (listener != null) {
									player.hideLoading();
									listener.onStartStreamingSession();
								}
							} catch(Exception ex){
								//ignore exception should not create exception because can happen
							}
						});
					}
					break;
				default:
					LogDebug.i(TAG,"MediaPlayer not handled "+event.type+", isPlaying = "+isPlaying);
					break;
			}
		});
	}

	@Override
	public boolean startRealPlay() {
		// Any start call counts as a return to the foreground, which lets the next surfaceCreated
		// build the player.
		if(inBackground) {
			inBackground = false;
		}

		if(shouldStop.get()) {
			return false;
		}
		final RiscoOnvifCameraPlayer player = this;
		// Returns true once the work is queued, not when video appears; exceptions inside become
		// onStreamingError through postStreamingError.
		operationHandler.post(() -> {
			try {
				if(shouldStop.get()) {
					return;
				}
				if(player.player != null) {
					if(!player.player.isPlaying()) {
						player.player.play();
					}
				} else {
					// No player yet, as after stopRealPlay released it: build one with the current
					// transport and bind it to the SurfaceView before playing.
					initCorePlayer(transport_tcp);
					attachViewSurface();
					
					if(!player.player.isPlaying()) {
						player.player.play();
					}
				}
				LogDebug.i(TAG,"======STARTED======");
			}  catch ( Exception e) {
				e.printStackTrace();
				postStreamingError();
			}
		});
		return true;
	}

	/** Hides the loading indicator and tells the listener, on the main thread, that streaming failed. */
	private void postStreamingError() {
		mainThread.post(() -> {
			try {
				if (listener != null) {
					hideLoading();
					listener.onStreamingError("");
				}
			} catch (Exception ex){
				//ignore exception should not create exception because can happen
			}
		});
	}

	/**
	 * Re-reads both views each call, so it needs the layout inflated by initialize; called before
	 * that, the lookups find nothing to show.
	 */
	public void showLoading() {
		loadingIndicator = findViewById(R.id.loading);
		loadingText = findViewById(R.id.textViewLoading);
		loadingIndicator.setVisibility(VISIBLE);
		loadingText.setVisibility(VISIBLE);
	}

	public void hideLoading() {
		loadingIndicator = findViewById(R.id.loading);
		loadingText = findViewById(R.id.textViewLoading);
		loadingIndicator.setVisibility(GONE);
		loadingText.setVisibility(GONE);
	}

	@Override
	public void stopRealPlay() {
		final RiscoOnvifCameraPlayer player = this;
		 // Teardown runs on the operation thread, so it happens after any start or rebuild already
		 // queued, and this method returns before the player is released.
		 operationHandler.post(() -> {
			try{
				if(player.player!=null) {
					player.player.stop();
					// Stops, releases the media, detaches the surface, releases the player and
					// then its LibVLC, in reverse of creation order; nulling the field lets
					// startRealPlay build a fresh player.
					if (!player.player.getMedia().isReleased()) {
						player.player.getMedia().release();
					}
					if (player.player != null) {
						final IVLCVout vlcVout = player.player.getVLCVout();
						if (vlcVout != null) {
							vlcVout.detachViews();
						}
						player.player.release();
					}
					player.player = null;
					if (libVLC != null) {
						libVLC.release();
						libVLC = null;
					}
					LogDebug.i(TAG,"======STOPPED======");
				}
			}  catch (Exception e) {
				e.printStackTrace();
				//ignore exception should not create exception because can happen
			}
		});
	}

	@Override
	public void pauseRealPlay() {
		// Acts on the player right away on the caller's thread, not through the operation queue.
		if(player!=null) {
			if (player.isPlaying()) {
				player.pause();
			}
		}
	}

	@Override
	public void resumeRealPlay() {
		if(player!=null) {
			if (!player.isPlaying()) {
				player.play();
				LogDebug.i(TAG,"======RESUMED======");
			}
		}
	}

	@Override
	public synchronized void stopAllActions() {
		// synchronized serialises callers, and the flag also rejects calls until the listener
		// thread below has cleared it.
		if(isInStopProcess) {
			return;
		}

		isInStopProcess = true;

		stopRecord();
		stopRealPlay();
		stopFilePlay();

		final RiscoOnvifCameraPlayer player = this;
		// onEndStreamingSession runs on a new background thread, not the main thread, and only
		// after it returns can stopAllActions run again.
		new Thread(() -> {
			if (player.listener != null) {
				player.listener.onEndStreamingSession();
			}

			isInStopProcess = false;
		}).start();
	}

	@Override
	public boolean startRecord() {
		return startRecord(true);
	}

	/**
	 * Returns false without changes while a recording is already running.
	 */
	private boolean startRecord(boolean onButtonClick) {

		if (isRecording)
			return false;

		recordEvent = new RecordEvent();

		if (recordEvent.isSuportRecord(player)) {
			File mediaFolder = VideoEventManager.getAppMediaDirectory(getContext().getString(R.string.name_of_app));
			if( mediaFolder.exists()) {
				// A nanoTime suffix gives each recording its own hidden folder, so stopRecord can
				// take the first file it finds there as the result.
				tempRecordDirectory = new File(mediaFolder.getAbsolutePath()+"/.temp"+(System.nanoTime()));
				if(tempRecordDirectory.exists()) {
					tempRecordDirectory.delete();
				}
				tempRecordDirectory.mkdir();
				if( tempRecordDirectory.exists()) {
					// isRecording becomes true only if the temp folder exists and the recorder
					// reports a started recording.
					isRecording = recordEvent.startRecord(player, tempRecordDirectory.getAbsolutePath(), "");
				}
			}
		}

		if (isRecording) {
			LinearLayout layoutRecordingIndicator = findViewById(R.id.linearLayoutRecordingIndicator);
			recordingTime = layoutRecordingIndicator.findViewById(R.id.textViewRecordingIndicator);
			layoutRecordingIndicator.setVisibility(View.VISIBLE);
			// Resumes from lastRecordedCount so a recording carried over a surface rebuild keeps
			// counting instead of restarting at 0.
			currentRecordTimeInSeconds = lastRecordedCount;
			if(runnableRecordingIndicator == null) {
				final RiscoOnvifCameraPlayer cameraPlayer = this;
				runnableRecordingIndicator = () -> {

					if (!cameraPlayer.isRecording)
						return;

					try {
						// The count is increased before display, so the first tick after one
						// second shows "00:01"; 75 seconds gives 1 minute and 15 seconds, shown as
						// "01:15", and 6000 seconds shows "100:00".
						cameraPlayer.currentRecordTimeInSeconds++;

						long currentRecordTimeInMinutes = cameraPlayer.currentRecordTimeInSeconds / 60;
						long currentRecordTimeInSeconds = cameraPlayer.currentRecordTimeInSeconds - 60 * currentRecordTimeInMinutes;

						// MM:SS
						cameraPlayer.recordingTime.setText(((currentRecordTimeInMinutes < 10) ? "0" : "") + "" + currentRecordTimeInMinutes + ":" + ((currentRecordTimeInSeconds < 10) ? "0" : "") + "" + currentRecordTimeInSeconds);
					} catch (Exception ex) {
						LogDebug.i(TAG, "Error in process UI of recording " + ex.getLocalizedMessage());
						//ignore exception here can happen in race
					} finally {
						// Re-posts itself every second even after an error, until a run finds
						// isRecording false or stopRecord removes it.
						cameraPlayer.recordingHandler.postDelayed(cameraPlayer.runnableRecordingIndicator, 1000);
					}
				};
			}
			recordingHandler.postDelayed(runnableRecordingIndicator,1000);
		}

		return isRecording;
	}

	@Override
	public void stopRecord() {
		// Hides the indicator and resets the counter at once; the file is finished and moved later
		// on a background thread.
		if (isRecording) {
			recordEvent.stopRecord(player);
			isRecording = false;
			recordingHandler.removeCallbacks(runnableRecordingIndicator);
			runnableRecordingIndicator = null;
			LinearLayout layoutRecordingIndicator = findViewById(R.id.linearLayoutRecordingIndicator);
			recordingTime = layoutRecordingIndicator.findViewById(R.id.textViewRecordingIndicator);
			layoutRecordingIndicator.setVisibility(View.GONE);
			recordEvent = null;
			currentRecordTimeInSeconds = 0;

			// Copied to a final local because the field may be replaced by a new recording before
			// the thread runs.
			final File recordDirectory = tempRecordDirectory;
			new Thread() {
				@Override
				public void run() {
					try{
						File[] tmpFiles = recordDirectory.listFiles();
						int timeout = 0;
						// Polls every 100 ms and adds 100 to timeout after each empty look, giving
						// up once it passes 10000, about ten seconds.
						while(tmpFiles.length ==0) {
							Thread.sleep(100);
							tmpFiles = recordDirectory.listFiles();
							if(tmpFiles.length !=0){
								break;
							}
							LogDebug.i(TAG,"Wait for complete recording  timeout = "+timeout+" ms");
							timeout += 100;
							if(timeout>10*1000){
								break;
							}
						}
						// The first file becomes a timestamped file in the media folder, and the
						// temp folder is then deleted.
						if( tmpFiles.length>0) {
							File tmpFile = tmpFiles[0];
							String newFileName = getNewFileName(tmpFile);
							tmpFile.renameTo(new File(newFileName));
							tmpFile.delete();
							recordDirectory.delete();
						}
					} catch(Exception ex){
						LogDebug.i(TAG,"Error in stopRecord  "+ex.getLocalizedMessage());
					}
				}
			}.start();
		}
	}

	/**
	 * Copies the whole source in one channel transfer starting at offset 0 for the source's full
	 * size.
	 */
	public void copy(File src, File dst) throws IOException {
		LogDebug.i(TAG,"Start copy "+src.getAbsolutePath() +" to "+dst.getAbsolutePath() );
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
		LogDebug.i(TAG,"Copy end" );
	}

	/**
	 * Returns the lowercase text after the last dot, e.g. "clip.MP4" gives "mp4"; ".hidden",
	 * "name." and names without a dot give null.
	 */
	public static String getExtension(String fileName) {
		String ext = null;
		int i = fileName.lastIndexOf('.');

		if (i > 0 && i < fileName.length() - 1) {
			ext = fileName.substring(i + 1).toLowerCase();
		}

		return ext;
	}

	@Override
	public void reportError(final String error) {
		Log.d(TAG, "reportError()");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String cameraFailedMessage = activity.getString(R.string.camera_connection_failed) + " (Code: " + error + ")";
				listener.onStreamingError(cameraFailedMessage);
			}
		});
	}

	/**
	 * Reads the camera's key/value parameters; null parameters or any exception report an error
	 * with an empty code and return false.
	 */
	private boolean getCameraParameters(int iCameraId) {
		IpCamera camera;

		try {

			camera = RGSystem.getInstance().getCamera(iCameraId);
			if (camera.getCameraParameters() == null) {
				reportError("");
				return false;
			}

			HashMap<String, String> params = GeneralMethods.getMapFromArrayOfKVPair(camera.getCameraParameters());

			String lookinUriMobile = params.get("lookinUriMobile");
			String lookinUri = params.get("lookinUri");

			// The mobile URI wins whenever its key is present.
			this.fullPath = lookinUriMobile!=null?lookinUriMobile:lookinUri;

			username = params.get("user");
			password = params.get("pass");
			String model = params.get("model");

			hasMic = isCameraHasSpeaker(model);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			reportError("");
			return false;
		}
	}

	/**
	 * Names the file from the current time, with month abbreviation in the default locale, day,
	 * year and then time down to milliseconds; it keeps the temp file's extension, dot included,
	 * and deletes any file of that name so the rename can succeed.
	 */
	private String getNewFileName(File file){
		String currentDateTime = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
		File mediaFolderPath = VideoEventManager.getAppMediaDirectory(getContext().getString(R.string.name_of_app));
		String fExtension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
		File createdFile = new File(mediaFolderPath, currentDateTime +fExtension);

		if (createdFile.exists()) {
			createdFile.delete();
		}
		return createdFile.getAbsolutePath();
	}

	/**
	 * Euclid's algorithm, e.g. 1920 and 1080 go 1920%1080=840, 1080%840=240, 840%240=120,
	 * 240%120=0, giving 120.
	 */
	private int gcd(int m, int n) {
		if (n == 0) {
			return m;
		}
		return gcd(n, m % n);
	}

	/**
	 * Reduces by the gcd and puts the larger side first, so both 1920x1080 and 1080x1920 give
	 * "16:9".
	 */
	private String ratio(int width, int height) {
		int div = gcd(width, height);
		if (width > height) {
			return toStr(width / div, height / div);
		} else {
			return toStr(height / div, width / div);
		}
	}

	private String toStr(int width, int height) {
		return width + ":" + height;
	}

	private boolean isEmptyValue(String value){
		return value==null || value.length() == 0;
	}

	private void setupRecording(boolean hasSpeaker) {
		String fileDate = new SimpleDateFormat("MMM-dd-yyyy").format(new Date());
		String rootDir = getRootDir().getPath();
	}

	/**
	 * Only missing credentials are checked here; the error is reported through reportError with
	 * code 25.
	 */
	private void validateCameraParameters() {
		boolean error = false;
		if (isEmptyValue(username) || isEmptyValue(password)) {
			error = true;
		}

		if (error) {
			reportError(CAMERA_DETAILS_PLAY_ERROR_CODE + "");
		}
	}

	/**
	 * Ends recording and playback around a surface loss or rebuild; the playback stop is queued on
	 * the operation thread, and any exception is swallowed.
	 */
	public void closePlayer(){
		try{
			stopRecord();
			if(!ignoreStopRecord){
				isRecording = false;
			}
			stopRealPlay();
			// Cleared so the next player's first Vout event reports size and session start again.
			isPlaying = false;
		} catch ( Exception e) {
			//ignore exception should not create exception because can happen
		}
	}

	/**
	 * Builds a fresh SurfaceView in place of the old one and saves recording state so
	 * surfaceChanged can restart the recording on the new surface.
	 */
	public void initPlayerView(){
		if(this.player!=null) {
			if (player.isPlaying()) {
				player.pause();
			}
		}
		// Must be captured before playerRootView is cleared, since the old surface's destruction
		// calls closePlayer, which stops the recording.
		ignoreStopRecord =isRecording;
		if(ignoreStopRecord) {
			lastRecordedCount = currentRecordTimeInSeconds;
		} else {
			lastRecordedCount = 0;
		}

		playerRootView.removeAllViews();

		videoView = new SurfaceView(getContext());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoView.setLayoutParams(lp);
		playerRootView.addView(videoView);
		playerRootView.invalidate();
		this.invalidate();
		// Both orientations set 16:9 on an existing player.
		if(player!=null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RiscoOnvifCameraPlayer.this.ratio(activity.getWindow().getDecorView().getWidth(),activity.getWindow().getDecorView().getHeight());
				player.setAspectRatio("16:9");
			} else {
				player.setAspectRatio("16:9");
			}
		}
		isPlaying = false;
		this.showLoading();
		videoView.getHolder().addCallback(this);

	}

	/**
	 * Binds the player's video output to the current SurfaceView; it is called right after
	 * initCorePlayer, on whichever thread built the player.
	 */
	private void attachViewSurface(){
		final IVLCVout vlcVout = player.getVLCVout();
		// Scale 0 lets LibVLC fit the video to the window size set below.
		player.setScale(0);
		// Detaching first lets a new view be set on a vout that was attached to an earlier
		// surface.
		vlcVout.detachViews();
		//each time the player should get the current window size
		vlcVout.setVideoView(videoView);
		// Uses the SurfaceView size as measured right now, which is 0 before layout.
		vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());
		vlcVout.attachViews();
		// Redraw requests go to the main thread because this can run on the operation thread.
		mainThread.post(() -> {
				view.invalidate();
				videoView.invalidate();
				mVideoSurfaceFrame.requestLayout();
		});

	}

	/**
	 * Unbinds the video output from its views when a player exists.
	 */
	private void dettachViewSurface(){
		if(player!=null) {
			final IVLCVout vlcVout = player.getVLCVout();
			if (vlcVout != null) {
				vlcVout.detachViews();
			}
 		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored even when in the background so the orientation is always known.
		currentOrientation = activity.getResources().getConfiguration().orientation;
		if(inBackground) {
			return;
		}
		this.isInit = false;
		// Builds only when there is no player or it has lost its media, so a surface that returns
		// while a player still exists does not create a second one.
		if(player == null || !player.hasMedia()) {
			initCorePlayer(transport_tcp);
			attachViewSurface();
			if(player.hasMedia() && !player.isPlaying()){
				player.play();
				LogDebug.i(TAG,"======surfaceCreated======");
				// fall back to TCP if the stream is still opening after a while
				mainThread.postDelayed(()->{
					try {
					// After 2000 ms, still no video while Opening over UDP triggers the TCP
					// rebuild; over TCP nothing happens here.
					if(!this.isPlaying && mediaPlayerState == Media.State.Opening) {
						if (!transport_tcp) {
							transport_tcp = true;
							reinitCorePlayer();
						}
					}
					} catch ( Exception e) {
						//ignore exception should not create exception because can happen
					}
				},2000);
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Restarts a recording carried over a rebuild one second after the new surface gets its
		// size; isRecording is cleared first so startRecord's guard lets it start.
		if(ignoreStopRecord) {
			ignoreStopRecord = false;
			isRecording =false;
			mainThread.postDelayed(()-> {
				try {
					startRecord();
				} catch ( Exception ex) {
					//ignore exception should not create exception because can happen
				}
			}, 1000);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is gone, so recording and playback end; the next surfaceCreated builds a new
		// player.
		closePlayer();
	}

	/**
	 * Temp folder of the current recording, read by stopRecord's background mover.
	 */
	private File tempRecordDirectory =null;



	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilds the operation thread that onDetachedFromWindow quit, so a reattached view can
		// queue player work again.
		if(operationThread == null) {
			initQueue();
		}
	}

	/**
	 * Unregisters from the application, which would otherwise keep this view alive and keep
	 * updating inBackground, and quits the operation thread.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(callbacks != null) {
			RiscoApplication.getCurrentInstance().unregisterActivityLifecycleCallbacks(callbacks);
			callbacks = null;
			inBackground = false;
		}
		// quitSafely still runs work already due, such as a queued stop, before the thread ends.
		if(operationThread != null) {
			operationThread.quitSafely();
			operationThread = null;
		}
	}
}
