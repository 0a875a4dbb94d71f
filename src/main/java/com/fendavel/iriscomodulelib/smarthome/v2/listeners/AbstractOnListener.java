/*
 * Base for device click handlers that run as Runnables, with two shared pieces. isDeviceAlive
 * returns the device's liveness and, when the device is down, shows a device-unavailable error
 * dialog right away. RemoteErrorEvent holds an AtomicBoolean that the subclass fills from that
 * check. When a request fails, it reads the flag to choose between the generic unavailable message
 * and the title and message reported by the failure.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.listeners;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractOnListener implements Runnable
{
	/**
	 * The dialog is a side effect of the check, so callers that only need the flag still show it
	 * to the user when the device is down.
	 */
	protected boolean isDeviceAlive(@NonNull final Activity activity, @NonNull final RiscoProtoBuffer.Device device)
	{
		boolean alive = Utils.isDeviceAlive(device);
		if (!alive)
		{
			DialogManager.getInstance()
			             .showErrorDialog(activity, activity.getString(R.string.device_unavailable_message),
					             activity.getString(R.string.general_error));
		}

		return alive;
	}

	@Override
	public abstract void run();

	protected static class RemoteErrorEvent implements HAManager.OnPostRequestEvents.OnErrorEvent
	{
		private final AtomicBoolean alive;
		private final Activity      activity;

		protected RemoteErrorEvent(@NonNull final AtomicBoolean alive, @Nullable final Activity activity)
		{
			this.alive = alive;
			// With a null activity it falls back to the application's current activity, so the
			// dialog attaches to whatever screen is in front when the handler is built.
			this.activity = activity == null ? RiscoApplication.getCurrentInstance().getCurrentActivity() : activity;
		}

		@Override public void onError(final int code, @NonNull final String title, @NonNull final String message)
		{
			// The flag is read when the error arrives, not when the handler is built, so a flag
			// updated in the meantime changes which message is shown.
			if (!alive.get())
			{
				DialogManager.getInstance()
				             .showErrorDialog(activity, activity.getString(R.string.device_unavailable_message),
						             activity.getString(R.string.general_error));
			}
			else
			{
				DialogManager.getInstance().showErrorDialog(activity, message, title);
			}
		}
	}
}
