/*
 * Toggles a binary switch on click. The handler reads its SWITCH_BINARY level, sends 100 if it is
 * 0 and 0 otherwise, and posts the call through the synchronous helper. Success, refresh and
 * RemoteErrorEvent callbacks are passed with the call.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.listeners;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnSwitchBinaryClick extends AbstractOnListener
{
	private final Activity fragmentActivity;
	private final RiscoProtoBuffer.Device device;
	private final Runnable                successEvent;
	private final Runnable                refreshRunnable;

	public OnSwitchBinaryClick(@NonNull final RiscoProtoBuffer.Device device,
	                           @Nullable final Runnable successEvent,
	                           @NonNull final Activity fragmentActivity,
	                           @Nullable final Runnable refreshRunnable)
	{
		this.device = device;
		this.successEvent = successEvent;
		this.fragmentActivity = fragmentActivity;
		this.refreshRunnable = refreshRunnable;
	}

	@Override public void run()
	{
		// Dialogs use the application's current activity. fragmentActivity is only passed to the
		// request helper.
		Activity       activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();
		// The check shows a dialog if the device is down. The request still goes out, and the flag
		// only changes the error text.
		AtomicBoolean  alive    = new AtomicBoolean(isDeviceAlive(activity, device));
		RemoteErrorEvent errorEvent = new RemoteErrorEvent(alive, activity);

		final int currentLevel = Utils.getPropertyValueAsInt(device, EFunctionName.SWITCH_BINARY, 1, 0);
		// A missing level falls back to 0, so an unknown switch is treated as off and gets sent to
		// 100. Any non-zero level, for example 1, is treated as on and gets sent to 0.
		boolean   isOff        = currentLevel == 0;
		RiscoProtoBuffer.Device    call         = Utils.createSwitchBinaryCall(device.getUid(), isOff ? 100 : 0);
		Utils.makeSynchronousPostRequestUpdateDevice(call, successEvent, errorEvent,
				fragmentActivity, refreshRunnable);
	}
}
