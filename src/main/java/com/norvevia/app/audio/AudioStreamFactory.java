/*
 * Chooses the audio stream by platform level: Jelly Bean (API 16) and newer get
 * AndroidAudioStreamV16, and older devices get AndroidAudioStream.
 */
package com.norvevia.app.audio;

import android.os.Build;

import com.norvevia.media.IAudioStream;

public class AudioStreamFactory
{
	private static final String TAG = "AudioStreamFactory";
	private static final boolean DEBUG = false;
	
	public static IAudioStream createAndroidAudioStream()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			return new AndroidAudioStreamV16();
		}
		else
		{
			return new AndroidAudioStream();
		}
	}
}
