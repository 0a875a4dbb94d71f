/*
 * Broadcast receiver that reads the active network on each broadcast, treats connecting as
 * connected, and keeps the latest result for isConnected(). When the delivered Context is a
 * MainScreen, it also passes the result on through connectivityUpdate.
 */
package com.fendavel.irisco.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendavel.irisco.MainScreen;

public class ConnectivityActionReceiver extends BroadcastReceiver {

	private static final String TAG = "com.fendavel.irisco.utils.ConnectivityActionReceiver";

	/**
	 * Starts true, so isConnected() reports connected before any broadcast arrives.
	 */
	private boolean mIsConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		boolean isConnected;

		if (connectionManager != null) {
			networkInfo = connectionManager.getActiveNetworkInfo();
		}
		isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());

		if (context instanceof MainScreen) {
			((MainScreen) context).connectivityUpdate(isConnected);
		}

		// After either branch, mIsConnected equals the isConnected value just computed.
		if (!isConnected) {
			mIsConnected = false;

		} else {
			if (!mIsConnected) {
				mIsConnected = true;
			}
		}
	}

	public boolean isConnected() {
		return mIsConnected;
	}
}
