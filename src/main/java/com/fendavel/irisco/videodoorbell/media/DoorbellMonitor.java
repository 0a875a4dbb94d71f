/*
 * Starts a live video session with a doorbell. openMonitor copies the doorbell's domain, account
 * and password into the shared TcInputDataSaver, initializes the SDK and starts the P2P login. It
 * then creates a DoorbellMonitorDeviceConnect right away, and that object starts its own
 * background connection. The class is also the observer of a cloud login: a State of 200 starts a
 * device connection, and any other outcome reports FAIL_CLOUD_LOGIN_FAIL on the main thread. The
 * listener saved by openMonitor is reused by that callback and by release, so openMonitor must run
 * before either of them.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.iriscomodulelib.RGUser;
import com.bribevel.doorbell.TcP2PHandle;
import com.bribevel.doorbell.cloud.TcEACLoginPresener;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import org.json.JSONObject;

public class DoorbellMonitor implements TcEACLoginPresener.EACLoginResult {
    private static final String TAG = "DoorbellMonitor";
	public static final int CONNECT_TIME_OUT = 30;
	
	private TcInputDataSaver tcData;
	private RiscoDoorbell door;	
	private DoorbellMonitorDeviceConnect deviceConnect;
	private int sessionCode;
	private DoorbellMonitorDeviceConnect.DoorbellMonitorDeviceConnectListener connectionListener;
	private int mLineId = Integer.MIN_VALUE;

	/**
	 * Listener callbacks are posted to the main looper, so callers receive them on the UI thread
	 * whichever thread produced the result.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public DoorbellMonitor(RiscoDoorbell door, TcInputDataSaver tcData){
		this.door = door;
		this.tcData = tcData;
	}

	/**
	 * The listener is stored before anything else because onEACLoginResult and release read it
	 * later.
	 */
	synchronized public void openMonitor(DoorbellMonitorDeviceConnect.DoorbellMonitorDeviceConnectListener connectionListener){
		this.connectionListener = connectionListener;

		tcData.setUserInputDomain(door.getDomain());
		DoorbellUtils.initializeSDK();

		String acc = door.getAccount();
		String pws = door.getPassword();

		tcData.setUserAccount(acc);
		tcData.setUserPassword(pws);

		// The code does not wait for this login to finish before creating the connection task on
		// the next line, and that task starts in its own constructor.
		TcP2PHandle.getInstance().startCtoCLogin(tcData);
		deviceConnect = new DoorbellMonitorDeviceConnect(door, connectionListener);
	}

	/**
	 * Copies the credentials into the given saver and saves it only when it is non-null. It then
	 * builds a separate saver that also carries the FCM token and runs the cloud login, with this
	 * object as observer so the result arrives in onEACLoginResult.
	 */
	private void login(RiscoDoorbell doorbell, TcInputDataSaver tcData) {

		String acc = doorbell.getAccount();
		String pws = doorbell.getPassword();

		if(tcData != null) {
			tcData.setUserAccount(acc);
			tcData.setUserPassword(pws);
			RiscoApplication.getCurrentInstance().saveObject(tcData);
		}

		TcInputDataSaver inputData = new TcInputDataSaver();
		inputData.setUserAccount(acc);
		inputData.setUserPassword(pws);
		inputData.setmFCMToken(RGUser.getInstance().getRegistrationIdForSending());
		TcEACLoginPresener mPresener = new TcEACLoginPresener();
		mPresener.setObserver(this);
		mPresener.doExcute(inputData);
	}

	@Override
	public void onEACLoginResult(JSONObject result) {
		// A result that arrives with no listener, or a null result, produces no callback at all.
		if(connectionListener != null && result != null) {
			try {
				Log.i(TAG, "onEACLoginResult:"+result.toString());
				// getString throws when "Description" is absent, so such a response goes to the
				// catch branch and is reported as a login failure even if State is 200.
				result.getString("Description");
				int errorCode = result.getInt("State");
				if (errorCode == 200) {
					deviceConnect = new DoorbellMonitorDeviceConnect(door, connectionListener);
				}
				else {
					mainHandler.post(() -> connectionListener.onConnectComplete(DoorbellMonitorTask.Result.FAIL_CLOUD_LOGIN_FAIL));
				}
			} catch (Exception e) {
				mainHandler.post(() -> {
					DoorbellMonitorTask.Result fail = DoorbellMonitorTask.Result.FAIL_CLOUD_LOGIN_FAIL;
					fail.setError(e);
					connectionListener.onConnectComplete(fail);
				});
			}
		}
	}

	/**
	 * USER_DISCONNECT is reported only if a connection task was created; cancel(true) may
	 * interrupt its background thread.
	 */
	public void release() {
		if(deviceConnect != null){
			deviceConnect.cancel(true);
			mainHandler.post(() -> connectionListener.onConnectComplete(DoorbellMonitorTask.Result.USER_DISCONNECT));
		}
	}
}
