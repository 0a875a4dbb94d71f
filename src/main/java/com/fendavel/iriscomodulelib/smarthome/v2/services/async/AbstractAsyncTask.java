/*
 * Base for background polling tasks. On the AsyncTask worker thread it calls doTask repeatedly
 * until one of three things happens: doTask returns FINISH, finish() is called, or the thread is
 * interrupted. It waits timeBetweenRetry milliseconds between calls. The finished flag is atomic
 * because finish() may be called from another thread while the loop reads it. exitCode records why
 * the loop stopped. getICAPI creates one ICAPI lazily and authenticates it with RGUser's
 * credentials on every call.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.services.async;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractAsyncTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "AbstractAsyncTask";

	private final AtomicBoolean finished = new AtomicBoolean(false);
	private       ExitCode      exitCode = ExitCode.OK;
	private       ICAPI         icapi;

	public ICAPI getICAPI()
	{
		final RGUser user = RGUser.getInstance();
		if (icapi == null)
		{
			icapi = new ICAPI();
		}

		// Authentication runs on each call, not just once. If it fails, the IllegalStateException
		// thrown from inside doTask is caught by the loop below, logged, and retried after the
		// usual delay.
		if (!icapi
				.authenticate(ConstantsRisco.getActivity(),
						user.getUserName(),
						user.getPassword()
				))
		{
			throw new IllegalStateException("User is not authenticated");
		}
		return icapi;
	}

	@Override protected Void doInBackground(final Void... voids)
	{
		boolean sleep = false;
		while (!finished.get())
		{
			try
			{
				// The first attempt runs immediately. From the second attempt on, each one waits
				// for timeBetweenRetry first.
				if (sleep)
					TimeUnit.MILLISECONDS.sleep(timeBetweenRetry());
				else
					sleep = true;

				if (doTask() == TaskAction.FINISH)
				{
					finished.set(true);
					break;
				}
			}
			catch (InterruptedException e)
			{
				// Interruption, for example during the sleep, is the only exception that ends the
				// loop. Every other Throwable is logged and the loop retries.
				exitCode = ExitCode.INTERRUPTED;
				finished.set(true);
				break;
			}
			catch (Throwable t)
			{
				LogDebug.i(TAG, "doInBackground=" + t.getMessage());
			}
		}

		finished.set(true);
		return null;
	}

	protected abstract TaskAction doTask() throws Exception;

	protected void onInterrupted()
	{

	}

	public void finish()
	{
		// finish() does not interrupt a running doTask or sleep. The loop only stops at its next
		// check of the flag, so one more doTask call can still start if the flag is set during the
		// sleep.
		exitCode = ExitCode.MANUALLY_STOPPED;
		finished.set(true);
	}

	protected void onFinished()
	{

	}

	protected void onError(@NonNull final Throwable t)
	{

	}

	protected long timeBetweenRetry()
	{
		// The default wait between attempts is 2000 ms. Subclasses override this to poll at
		// another rate.
		return TimeUnit.SECONDS.toMillis(2);
	}

	public ExitCode getExitCode()
	{
		return exitCode;
	}

	protected enum TaskAction
	{
		REPEAT,
		FINISH
	}

	protected enum ExitCode
	{
		OK,
		INTERRUPTED,
		MANUALLY_STOPPED,
	}
}
