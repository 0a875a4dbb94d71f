/*
 * Toggles a barrier operator on click. The handler reads the device's current BARRIER_OPERATOR
 * status, builds a call from whether it is open, and sends it through
 * Utils.makeSynchronousPostRequestUpdateDevice. The success, refresh and error callbacks go along
 * with the call, and the error callback is a RemoteErrorEvent tied to the liveness check.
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

public class OnBarrierOperatorClick extends AbstractOnListener
{
	private final Activity                fragmentActivity;
	private final RiscoProtoBuffer.Device device;
	private final Runnable                successEvent;
	private final Runnable                refreshRunnable;

	public OnBarrierOperatorClick(@NonNull final RiscoProtoBuffer.Device device,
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
		// Dialogs go to the application's current activity, not to the stored fragmentActivity,
		// which is only passed on to the request helper.
		Activity       activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();
		// If the device is down, a dialog is shown here, but the call below is still built and
		// sent. The result only feeds the error handler.
		AtomicBoolean  alive    = new AtomicBoolean(isDeviceAlive(activity, device));
		RemoteErrorEvent errorEvent = new RemoteErrorEvent(alive, activity);

		// When the property is missing, the status defaults to "CLOSED", so an unknown state
		// counts as closed.
		String  status = Utils.getPropertyValueAsString(device, EFunctionName.BARRIER_OPERATOR, 1, "CLOSED");
		// Only the exact string "CLOSED" counts as closed. Any other value, for example "OPEN",
		// gives isOpen = true, and createBarrierOperatorCall decides what command that maps to.
		boolean isOpen = !("CLOSED".equals(status));
		RiscoProtoBuffer.Device  call   = Utils.createBarrierOperatorCall(device.getUid(), isOpen);
		Utils.makeSynchronousPostRequestUpdateDevice(call, successEvent, errorEvent,
				fragmentActivity, refreshRunnable);
	}
}
