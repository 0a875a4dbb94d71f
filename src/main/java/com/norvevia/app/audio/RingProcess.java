/*
 * Alerts for an incoming call on a background thread that checks the ringer mode every two
 * seconds. It does nothing when silent, vibrates for one second in vibrate mode, and plays the
 * default ringtone in normal mode. start and stop toggle the loop flag, and stop also interrupts
 * and joins the thread so the ringtone and vibration are halted before it returns.
 */
package com.norvevia.app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class RingProcess
{
	private final String TAG = "RingProcess";
	private final boolean DEBUG = false;
	
	private AudioManager mAudioManager;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private boolean mIsLooping = false;
	private Thread mRingThread;
	
	
	public RingProcess(Context context)
	{
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(context, uri);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void start()
	{
		if (mIsLooping)
			return;
		
		mIsLooping = true;
		mRingThread = new Thread(mRingLoop);
		mRingThread.start();
	}
	
	public void stop()
	{
		if (!mIsLooping)
			return;
		
		mIsLooping = false;
		// The interrupt cuts msleep short, so the loop sees the cleared flag without waiting out
		// the two seconds.
		mRingThread.interrupt();
		waitRingThreadTerminate();
		mRingThread = null;
	}
	
	private Runnable mRingLoop = new Runnable()
	{
		@Override
		public void run()
		{
			while (mIsLooping)
			{
				trace("whlie looping.");
				switch (mAudioManager.getRingerMode())
				{
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					mVibrator.vibrate(1000);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					// Checked on each pass so a ringtone that is still sounding is not restarted.
					if (!mRingtone.isPlaying())
					{
						mRingtone.play();
					}
					break;
				}
				msleep(2000);
			}
			mRingtone.stop();
			mVibrator.cancel();
		}
	};
	
	private void msleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e1)
		{
			// do nothing
		}
	}
	
	private void waitRingThreadTerminate()
	{
		try
		{
			mRingThread.join();
		}
		catch (InterruptedException e)
		{
			// do nothing
		}
	}
	
	private void trace(String msg)
	{
	}
}
