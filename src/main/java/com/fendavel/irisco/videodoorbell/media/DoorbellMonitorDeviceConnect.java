/*
 * Runs one connection attempt to a doorbell as an AsyncTask. The constructor starts the task at
 * once. doInBackground builds the peer address and a session string and hands them to
 * DoorbellMonitorTask.connect, which blocks. The result is then delivered to the listener on the
 * main thread.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.bribevel.doorbell.SDKConfig;

import java.util.Random;

public class DoorbellMonitorDeviceConnect extends AsyncTask<Void, Void, DoorbellMonitorTask.Result>
{
	private static final String TAG = "DoorbellMonitor";
	private DoorbellMonitorTask connectTask;
	
	private DoorbellMonitorDeviceConnectListener listener;
	private int sessionCode = -1;
	private RiscoDoorbell door;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface DoorbellMonitorDeviceConnectListener{
		void onConnectComplete(DoorbellMonitorTask.Result result);
	}
	
	public DoorbellMonitorDeviceConnect(RiscoDoorbell door,
			DoorbellMonitorDeviceConnectListener listener)
	{
		super();		
		this.door = door;
		this.listener = listener;
		
		// The task runs on the shared thread pool rather than the serial default executor. An
		// AsyncTask runs only once, so callers must not execute it again.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Log.d(TAG, "DoorbellMonitorDeviceConnect C-TOR door = " + door + ", listener = " + listener);
	}
	
	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected DoorbellMonitorTask.Result doInBackground(Void... arg0)
	{

		// The session code falls in 0..999. For example, 427 gives the in-data string "i=427;".
		sessionCode = new Random().nextInt(1000);
		
		String inData = "i=" + sessionCode + ";";		
		String vdbUid = door.getVdbUid();
		String domain = door.getDomain();		
		// The peer address takes the form uid@domain, both taken from the doorbell.
		String connectTo = vdbUid + "@" + domain;

		Log.d(TAG, "Start connecting = " + inData);

		connectTask = new DoorbellMonitorTask();
		Log.d(TAG, "Start connecting... [" +
                connectTo + ", " + "LocalAcc = " + SDKConfig.getInstance().getDbcLocalAcc() + "]");
		
		// The local account and password come from the SDKConfig singleton, not from the doorbell.
		return connectTask.connect(connectTo, SDKConfig.getInstance().getDbcLocalAcc(), SDKConfig.getInstance().getDbcLocalPwd(), inData);
	}

	@Override
	protected void onPostExecute(DoorbellMonitorTask.Result result)
	{
		Log.d(TAG, "Connect result " + result);
		
		// AsyncTask skips onPostExecute after a cancel, so a cancelled attempt never reaches the
		// listener through this path.
		mainHandler.post(() -> listener.onConnectComplete(result));
	}
}
