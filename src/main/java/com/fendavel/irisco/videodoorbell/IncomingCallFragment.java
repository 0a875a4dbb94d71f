/*
 * Runs a doorbell's incoming call screen. It plays the default ringtone, shows the doorbell's name
 * and draws decoded video frames, and it closes on reject, on cancel or after a 45-second ring
 * timeout. onCreate reads the notification and doorbell data from the arguments, and onCreateView
 * binds the views and schedules the timeout. onResume starts ringing and, when notification data
 * exists, opens a connection through RingEventProcess and waits for a ring event, whose call
 * handler is then wired to this fragment. A static instance field tracks the live fragment so that
 * other code can test for it or close it.
 */
package com.fendavel.irisco.videodoorbell;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.utils.TimeoutTimer;
import com.fendavel.irisco.videodoorbell.incoming.RingEvent;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoCodec;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoSurface;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.notification.DoorbellNotificationData;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

// Incoming call handler
public class IncomingCallFragment extends Fragment implements DoorbellVideoCodec.DoorbellVideoCodecListener {
	/**
	 * Delay before an unanswered call is rejected: 45000 ms, which is 45 seconds.
	 */
	public static final int RING_TIMEOUT_MS = 45000;
	private static final String TAG = "IncomingCallFragment";
	/**
	 * Posted in onCreateView and removed in stopDoorbell, so a call that has already been handled
	 * is not rejected again later.
	 */
	private Runnable mRunnableRingTimeout;
	private Handler mHandlerUI;


	/**
	 * Arguments must be set before onCreate runs, because onCreate reads them without a null
	 * check.
	 */
	public static IncomingCallFragment newInstance() {
		return new IncomingCallFragment();
	}

	private Ringtone mRingtone;

	/**
	 * Set by the constructor and by onResume. Cleared by onDestroy, onCallRejected and
	 * onCallCanceled. Read by isInProcess, getInstance and closeExistedFragment.
	 */
	private static IncomingCallFragment instance;

	/**
	 * Stored by closeExistedFragment and posted to the main looper once onDestroy runs. It is
	 * cleared first, so it fires only once.
	 */
	private static Runnable onClose;

	private TextView textViewVdbName;
	private TextView textViewLoading;
	private ImageView acceptCallIcon;
	private ImageView rejectCallIcon;
	private LinearLayout mLayoutLoading;
	/**
	 * Delivered by RingEventProcess.waitForEvent. Its call handler is passed to
	 * setupIncomingMedia, and its peer id can identify the doorbell.
	 */
	private RingEvent mRemoteRingEvent;
	private RiscoDoorbell doorAccInfo;

	/**
	 * Its appIsNotRunning flag decides whether closing pops the back stack or relaunches the app.
	 * When it is null, onResume opens no connection.
	 */
	private DoorbellNotificationData doorbellNotificationData;

	private TimeoutTimer ringTimeout;

	/**
	 * Registering here makes isInProcess true as soon as the object exists, even before it is
	 * attached.
	 */
	public IncomingCallFragment() {
		// Required public no-argument constructor
		instance = this;
	}

	public static boolean isInProcess(){
		return instance != null;
	}

	public static IncomingCallFragment getInstance() {
		return instance;
	}

	public static void closeExistedFragment(){
		closeExistedFragment(null);
	}

	/**
	 * With a callback, the screen closes through the activity's back press and the callback waits
	 * for onDestroy. Without one, the fragment is removed from the stack directly. With no live
	 * instance, the callback, possibly null, goes to FragmentUtils.notifyToCloseMonitor.
	 */
	public static void closeExistedFragment(Runnable onClose) {
		if(instance != null) {
			if(onClose != null) {
				IncomingCallFragment.onClose = onClose;
				try {
					if(instance.getActivity() != null) {
						instance.getActivity().onBackPressed();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			} else {
				try {
					FragmentUtils.removeFromStack(instance);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		} else {
			FragmentUtils.notifyToCloseMonitor(onClose);
		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The display rect is computed here so that it is ready before any frame arrives.
		initDisplay();

		Bundle arguments = getArguments();

		doorbellNotificationData = (DoorbellNotificationData) arguments.getSerializable("com.fendavel.irisco.notification_doorbell_data");
		doorAccInfo = (RiscoDoorbell) arguments.getSerializable("DOOR_DATA");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.incoming_call_live_frag, container, false);

		textViewVdbName = (TextView) view.findViewById(R.id.textViewVDBName);
		textViewLoading = (TextView) view.findViewById(R.id.textViewLoading);
		acceptCallIcon = (ImageView) view.findViewById(R.id.accept_call_id);
		rejectCallIcon = (ImageView) view.findViewById(R.id.reject_call_id);
		mLayoutLoading = (LinearLayout) view.findViewById(R.id.linearLayoutLoading);
		mDisplay = (DoorbellVideoSurface) view.findViewById(R.id.surface_view_id);
		// Falls back to looking up the doorbell by the ring event's peer id when the arguments
		// carried none.
		if(doorAccInfo == null && mRemoteRingEvent != null) {
			doorAccInfo = DoorbellUtils.getDoorbell(getActivity(), mRemoteRingEvent.getPeerId());
		}
		if(doorAccInfo != null)
			textViewVdbName.setText(doorAccInfo.getName());
		else
			textViewVdbName.setText(null);

		OnClickListenerImpl handler = new OnClickListenerImpl();
		acceptCallIcon.setOnClickListener(handler);
		rejectCallIcon.setOnClickListener(handler);

		// The weak reference keeps the pending timeout from holding a destroyed fragment. The
		// isAdded check skips the rejection once the fragment is detached.
		WeakReference<IncomingCallFragment> weakReference = new WeakReference<>(this);
		mRunnableRingTimeout = () -> {
			final IncomingCallFragment ref = weakReference.get();
			if (ref != null && ref.isAdded()) {
				ref.onCallRejected();
			}
		};
		mHandlerUI = new Handler(Looper.getMainLooper());
		mHandlerUI.postDelayed(mRunnableRingTimeout, RING_TIMEOUT_MS);
		applyDesign();
		return view;
	}

	/**
	 * Only a non-default design controller restyles the background and text colours; the default
	 * one leaves the layout unchanged.
	 */
	private void applyDesign() {
		DesignController design = DesignController.getInstance(getActivity());
		if(design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(getView());
			design.setGeneralTextColor(textViewVdbName);
			design.setGeneralTextColor(textViewLoading);
		}
	}

	/**
	 * Registers listeners on the shared RingEventProcess. An error rejects the call only after a
	 * handler is set. A cancel stops and drops the session but leaves the screen open.
	 */
	private void handlePush(){
		try {
			IncomingCallFragment finalRef = this;

			RingEventProcess.getInstance().setErrorListener(event -> {
                if(finalRef.callHandler != null) {
                    onCallRejected();
                }
            });
			RingEventProcess.getInstance().setCancelListener(event -> {
				if (callHandler != null) {
					callHandler.stopSession();
					callHandler = null;
				}
			});
			// When the ring event arrives, its handler is wired up by setupIncomingMedia. A null
			// event is ignored.
			RingEventProcess.getInstance().waitForEvent(remoteEvent -> {
                finalRef.mRemoteRingEvent = remoteEvent;
                if(finalRef.mRemoteRingEvent != null){
                    setupIncomingMedia(mRemoteRingEvent.getCallHandler());
                }
            });
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private DoorbellHandle callHandler;
	/**
	 * Stores the handler and routes decoded frames to onVideoDecoded. It maps an incoming cancel
	 * to onCallCanceled and termination to onCallRejected, then disables audio. A null handler is
	 * ignored and any exception is only logged.
	 */
	private void setupIncomingMedia(DoorbellHandle callHandler) {
		try {
            Log.d(TAG, "setupIncomingMedia 1");
			if (callHandler != null) {
				this.callHandler = callHandler;

				this.callHandler.setDoorbellVideoCodecListener(this);

				IncomingCallFragment finalRef = this;
				this.callHandler.setIncommingCallnListener(() -> {
                    Log.d(TAG, "incomming call is canceled");
                    finalRef.onCallCanceled();
                });
				this.callHandler.setTerminateListener(() -> {
                    Log.d(TAG, "terminated 1");
                    // The codec listener is detached first, so later frames no longer reach
                    // onVideoDecoded while the screen closes.
                    if (finalRef.callHandler != null) {
                        finalRef.callHandler.setDoorbellVideoCodecListener(null);
                        finalRef.onCallRejected();
                    }
                });
				this.callHandler.disableAudio();
                Log.d(TAG, "setupIncomingMedia 2");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ringTimeout != null) {
			IncomingCallFragment finalRef = this;
			ringTimeout = new TimeoutTimer(30000L, 3000L, () -> finalRef.onCallRejected());
		}
		// The static field is cleared before the stored close callback is posted, so that callback
		// runs once and after destruction.
		instance = null;
		Runnable finalClose = onClose;
		if(finalClose != null) {
			onClose = null;
			new Handler(Looper.getMainLooper()).post(finalClose);
		}
	}

	/**
	 * Maps the two icon ids to accept and reject. Any other view is ignored, and exceptions are
	 * only logged.
	 */
	class OnClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();
				if (id == R.id.accept_call_id) {
					onCallAccepted();
				} else if (id == R.id.reject_call_id) {
					onCallRejected();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared teardown for reject and cancel. It silences the ringtone, ends and drops the session,
	 * and cancels the pending ring timeout.
	 */
	private void stopDoorbell() {
		if (mRingtone != null && mRingtone.isPlaying()) {
			mRingtone.stop();
		}

		if (callHandler != null) {
			callHandler.stopSession();
		}

		callHandler = null;

		if(mHandlerUI != null) {
			mHandlerUI.removeCallbacks(mRunnableRingTimeout);
		}
	}

	private DoorbellVideoSurface mDisplay;
	private Rect mDisplayRect;
	private Paint paint;
	private RectF destRect;
	private RectF srcRect;
	private Matrix matrix;

	/**
	 * Builds a 16:9 rect for the video. In landscape it uses six sevenths of the width: 2100 px
	 * gives 1800 by 1012, since 16200/16 truncates. In portrait it uses the full width: 1080 px
	 * gives 1080 by 607. Any other orientation keeps the previous rect.
	 */
	public void initDisplay() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);


		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "landspace widthPixels = "+ metrics.widthPixels);
			Log.d(TAG, "landspace heightPixels = "+ metrics.heightPixels);

			int displayW = metrics.widthPixels * 6 / 7;
			int displayH = displayW * 9 / 16;

			mDisplayRect = new Rect(0, 0, displayW, displayH);

		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "portrait");

			int displayW = metrics.widthPixels;
			int displayH = displayW * 9 / 16;

			mDisplayRect = new Rect(0, 0, displayW, displayH);
		}


	}


	/**
	 * Hiding the loading layout is posted to the main looper. The frame is then drawn into the
	 * current mDisplayRect.
	 */
	@Override
	public void onVideoDecoded(Bitmap bitmap, int width, int height) {

		if (mLayoutLoading.getVisibility() == View.VISIBLE) mHandlerUI.post(() -> mLayoutLoading.setVisibility(View.GONE));
		mDisplay.setBitmap(mDisplayRect, bitmap);
	}


	/**
	 * Only cancels the ring timeout and silences the ringtone. The screen and the session stay as
	 * they are.
	 */
	private void onCallAccepted() {
		if (ringTimeout != null) {
			ringTimeout.cancel();
			ringTimeout = null;
		}

		if (mRingtone != null && mRingtone.isPlaying())
			mRingtone.stop();
		}

	/**
	 * Clears the last notification and reports the connection as ended. The finally block always
	 * tears down and closes the screen, even if those calls throw.
	 */
	private void onCallCanceled() {
		try {
			DoorbellPushNotificationManager.getInstance().clearLast();
			RingEventProcess.getInstance().connectionTerminated();
			if (ringTimeout != null) {
				ringTimeout.cancel();
				ringTimeout = null;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		} finally {
			instance = null;
			RiscoApplication.getCurrentInstance().setViewerActivityShown(false);
			stopDoorbell();
			FragmentActivity act = getActivity();
			// If the app was already running, the screen is popped with back. Otherwise the
			// fragment is removed and the launch activity is started.
			if(!doorbellNotificationData.appIsNotRunning){
				if(act != null) {
					act.onBackPressed();
				}
			}else{
				FragmentUtils.removeFromStack(this);
				Intent intent = new Intent(RiscoApplication.getCurrentInstance(), AppLaunchActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK is required for starting an activity from the application context.
				// CLEAR_TOP with SINGLE_TOP brings back an existing launch activity instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				RiscoApplication.getCurrentInstance().startActivity(intent);
				return;
			}
		}
	}


	/**
	 * Works like onCallCanceled, but also rejects the session through the handler before
	 * stopDoorbell stops it.
	 */
	private void onCallRejected() {
		try {
			DoorbellPushNotificationManager.getInstance().clearLast();
			RingEventProcess.getInstance().connectionTerminated();
			if(ringTimeout != null) {
				ringTimeout.cancel();
				ringTimeout = null;
			}
			if (callHandler != null) {
                Log.d(TAG, "onCallRejected ret = " + callHandler.reject());
			}
		}catch (Exception ex){
			ex.printStackTrace();
		} finally {
			instance = null;
			RiscoApplication.getCurrentInstance().setViewerActivityShown(false);
			stopDoorbell();
			FragmentActivity act = getActivity();
			if(!doorbellNotificationData.appIsNotRunning){
				if(act != null) {
					act.onBackPressed();
				}
			}else{
				FragmentUtils.removeFromStack(this);
				Intent intent = new Intent(RiscoApplication.getCurrentInstance(), AppLaunchActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				RiscoApplication.getCurrentInstance().startActivity(intent);
				return;
			}
		}

	}

	/**
	 * Re-registers the instance, locks portrait orientation, keeps the screen on and hides the
	 * action bar. It then rings and, when notification data exists, opens a new connection.
	 */
	@Override
	public void onResume() {
		super.onResume();
		RiscoApplication.getCurrentInstance().setViewerActivityShown(true);
		instance = this;
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;

		if( activity instanceof MainScreen)
			((MainScreen)activity).shouldLockDrawerSwipe(true);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MainScreen mainScreen = ((MainScreen)activity);
		mainScreen.actionBarLock(false);
		mainScreen.actionBarHide();

		ring();

		if(doorbellNotificationData!=null) {
			IncomingCallFragment finalRef = this;
			// Each resume opens a new connection with onCallCanceled as its cancel callback, then
			// handlePush registers the listeners again.
			RingEventProcess.getInstance().newConnection(doorbellNotificationData, () -> finalRef.onCallCanceled());
			handlePush();
		}
	}

	/**
	 * Undoes the screen-on flag and restores the action bar, then pauses any session. ring()
	 * resumes it on the next onResume.
	 */
	@Override
	public void onPause(){
		super.onPause();
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if( activity instanceof MainScreen) {
			MainScreen mainScreen = ((MainScreen) activity);
			mainScreen.actionBarShow();
			mainScreen.shouldLockDrawerSwipe(true);
		}
		if(callHandler != null)
			callHandler.pause();

	}

	/**
	 * Before a session exists, it restarts the default ringtone, stopping any that is still
	 * playing. Once a session exists, it resumes that session instead of ringing.
	 */
	private void ring() {

		if(callHandler == null) {
			if (ringTimeout != null) {
				IncomingCallFragment finalRef = this;
				ringTimeout = new TimeoutTimer(30000L, 3000L, () -> finalRef.onCallRejected());
			}
			if (mRingtone != null && mRingtone.isPlaying()) {
				mRingtone.stop();
			}
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				// If the ringtone cannot be obtained or played, the exception is logged and the
				// screen stays silent.
				mRingtone = RingtoneManager.getRingtone(getContext(), notification);
				mRingtone.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			callHandler.resume();
		}
	}



	/**
	 * Recomputes the video rect for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initDisplay();
	}

}
