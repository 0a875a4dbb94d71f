/*
 * Toggles a roller shutter between fully closed and fully open on click. The handler reads the
 * ROLLER_SHUTTER level, picks the opposite end as the target level, and posts a roller-shutter
 * call through the synchronous helper. Success, refresh and RemoteErrorEvent callbacks come along
 * with the call.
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

public class OnRollerShutterClick extends AbstractOnListener
{
	private final Activity fragmentActivity;
	private final RiscoProtoBuffer.Device device;
	private final Runnable                successEvent;
	private final Runnable                refreshRunnable;

	public OnRollerShutterClick(@NonNull final RiscoProtoBuffer.Device device,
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
		// Dialogs attach to the application's current activity, while fragmentActivity goes only
		// to the request helper.
		Activity       activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();
		// The liveness result feeds the error handler's message choice. The call is sent whether
		// or not the device is alive.
		AtomicBoolean  alive    = new AtomicBoolean(isDeviceAlive(activity, device));
		RemoteErrorEvent errorEvent = new RemoteErrorEvent(alive, activity);

		// A missing level defaults to 0, so an unknown shutter is treated as closed and gets sent
		// to 100.
		int     currentLevel = Utils.getPropertyValueAsInt(device, EFunctionName.ROLLER_SHUTTER, 1, 0);
		boolean isClosed     = currentLevel == 0;
		// Only level 0 counts as closed. Level 0 sends 100, and any other level, for example 40,
		// sends 0, so a partly open shutter closes.
		RiscoProtoBuffer.Device  call         = Utils.createRollerShutterCall(device.getUid(), isClosed ? 100 : 0);
		Utils.makeSynchronousPostRequestUpdateDevice(call, successEvent, errorEvent,
				fragmentActivity, refreshRunnable);
	}
}
