/*
 * On an uncaught exception, writes the stack trace to a string and launches the crash screen with
 * it in a new task. It then hands the exception to the handler that was installed when this object
 * was built.
 */
package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UncaughtExceptionHandlerRisco implements Thread.UncaughtExceptionHandler
{
	private Context mContext;
	private Thread.UncaughtExceptionHandler defaultExHandler;

	public UncaughtExceptionHandlerRisco(Context mContext)
	{
		super();
		this.mContext = mContext;
		// Captures the handler installed on the constructing thread at that moment, so it can be
		// chained to later.
		this.defaultExHandler = Thread.currentThread().getUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable th) 
	{
		final Writer exceptionContent = new StringWriter();
		th.printStackTrace(new PrintWriter(exceptionContent));
		
		Intent email = new Intent(this.mContext, UncaughtExceptionActivity.class);
		email.putExtra("uncaughtexstack", exceptionContent.toString());
		// Needed because mContext may not be an Activity, and starting an activity from a
		// non-Activity context requires a new task.
		email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.mContext.startActivity(email);
		
		// Delegated after the crash screen is started, so the default handling still follows.
		this.defaultExHandler.uncaughtException(thread, th);
	}

}
