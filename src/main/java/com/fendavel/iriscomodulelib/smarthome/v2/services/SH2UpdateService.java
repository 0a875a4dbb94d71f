/*
 * An Android Service whose only member refuses binding by returning null from onBind.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class SH2UpdateService extends Service
{

	@Nullable @Override public IBinder onBind(final Intent intent)
	{
		return null;
	}
}
