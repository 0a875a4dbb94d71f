/*
 * Fills the base stream's enhancement hooks with the platform echo canceller, automatic gain
 * control and noise suppressor, each tied to the recorder's audio session, and builds the playback
 * track in that same session. Effects are created at start, switched together when the
 * echo-cancellation setting changes, and disabled and released when the record thread ends. An
 * effect the device lacks stays null, and each later step skips it.
 */
package com.norvevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import androidx.annotation.Nullable;

public class AndroidAudioStreamV16 extends AndroidAudioStream {
	
	private static final String TAG = AndroidAudioStreamV16.class.getSimpleName();
	/**
	 * Fixed at false, so this class's trace calls never log, and the base class's setDebugOn does
	 * not change it.
	 */
	private static final boolean DEBUG = false;

	private AcousticEchoCanceler acousticEchoCanceler;
	private AutomaticGainControl automaticGainControl;
	private NoiseSuppressor noiseSuppressor;

	private void trace(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public AndroidAudioStreamV16(){}

	@Override
	protected AudioTrack onCreateAudioTrack(
			int sampleRateInHz, int bufferSizeInBytes, int sesstionId) {
		// The last argument puts the track in the recorder's session; getAudioRecord can supply it
		// only because startStreaming creates the recorder before the track.
		return new AudioTrack(sesstionId,
				  			  sampleRateInHz,
							  AudioFormat.CHANNEL_OUT_MONO,
							  AudioFormat.ENCODING_PCM_16BIT,
							  bufferSizeInBytes,
							  AudioTrack.MODE_STREAM,
							  getAudioRecord().getAudioSessionId());
	}

	@Nullable
	@Override
	protected void onEnhancingAudio() {
		trace("onEnhancingAudio");
		// create can still return null when an effect is reported available, so the null checks
		// below, not these flags, decide what is logged and later used.
		boolean isAvailableAEC = AcousticEchoCanceler.isAvailable();
		boolean isAvailableAGC = AutomaticGainControl.isAvailable();
		boolean isAvailableNS = NoiseSuppressor.isAvailable();
		if(isAvailableAEC){
			acousticEchoCanceler = AcousticEchoCanceler.create(getAudioRecord().getAudioSessionId());
		}
		if(isAvailableAGC){
			automaticGainControl = AutomaticGainControl.create(getAudioRecord().getAudioSessionId());
		}
		if(isAvailableNS){
			noiseSuppressor = NoiseSuppressor.create(getAudioRecord().getAudioSessionId());
		}
		if(acousticEchoCanceler == null){
			Log.e(TAG, "onEnhancingAudio >> the device is not implement echo cancellation");
		}
		else {
			Log.e(TAG, "onEnhancingAudio >> the device supports echo cancellation");
		}
		if(automaticGainControl == null){
			Log.e(TAG, "onEnhancingAudio >> the device is not implement automaticGainControl");
		}
		else {
			Log.e(TAG, "onEnhancingAudio >> the device supports automaticGainControl");
		}
		if(noiseSuppressor == null){
			Log.e(TAG, "onEnhancingAudio >> the device is not implement noiseSuppressor");
		}
		else {
			// Only the noise suppressor is switched on here; echo cancellation and gain control
			// are set only through onSetEnhancingAudioEnable.
			noiseSuppressor.setEnabled(true);
			Log.e(TAG, "onEnhancingAudio >> the device supports noiseSuppressor");
		}
	}

	@Override
	protected void onSetEnhancingAudioEnable(boolean enable) {
		// One flag drives all three effects, so changing echo cancellation also turns gain control
		// and noise suppression on or off.
		onSetAcousticEchoCancelerEnable(enable);
		onSetAutomaticGainControlEnable(enable);
		onSetNoiseSuppressorEnable(enable);
	}

	private void onSetAcousticEchoCancelerEnable(boolean enable){
		// Each setter returns early for a missing effect, logs any status other than SUCCESS, and
		// catches IllegalStateException, so a failed call does not end the record thread.
		if(acousticEchoCanceler == null){
			Log.d(TAG, "onSetAcousticEchoCancelerEnable >> acousticEchoCanceler = null");
			return;
		}
		trace("onSetAcousticEchoCancelerEnable >> enabled=" + enable);
		try {
			int enabled = acousticEchoCanceler.setEnabled(enable);
			if(enabled == AudioEffect.SUCCESS) {
				Log.d(TAG, "onSetAcousticEchoCancelerEnable >> hardware echo cancellation success enabled=" + enable);
			} else {
				Log.e(TAG, "onSetAcousticEchoCancelerEnable >> hardware echo cancellation error (" + enabled + ")");
			}
		}catch (IllegalStateException ex){
			Log.e(TAG, "onSetAcousticEchoCancelerEnable >> enable echo cancellation exception, msg = " + ex.getMessage());
		}
	}

	private void onSetAutomaticGainControlEnable(boolean enable){
		if(automaticGainControl == null){
			Log.d(TAG, "onSetAutomaticGainControlEnable >> automaticGainControl = null");
			return;
		}
		trace("onSetAutomaticGainControlEnable >> enabled=" + enable);
		try {
			int enabled = automaticGainControl.setEnabled(enable);
			if(enabled == AudioEffect.SUCCESS) {
				Log.d(TAG, "onSetAutomaticGainControlEnable >> hardware automaticGainControl success enabled=" + enable);
			} else {
				Log.e(TAG, "onSetAutomaticGainControlEnable >> hardware automaticGainControl error (" + enabled + ")");
			}
		}catch (IllegalStateException ex){
			Log.e(TAG, "onSetAutomaticGainControlEnable >> enable automaticGainControl exception, msg = " + ex.getMessage());
		}
	}

	private void onSetNoiseSuppressorEnable(boolean enable){
		if(noiseSuppressor == null){
			Log.d(TAG, "onSetNoiseSuppressorEnable >> noiseSuppressor = null");
			return;
		}
		trace("onSetNoiseSuppressorEnable >> enabled=" + enable);
		try {
			int enabled = noiseSuppressor.setEnabled(enable);
			if(enabled == AudioEffect.SUCCESS) {
				Log.d(TAG, "onSetNoiseSuppressorEnable >> hardware noiseSuppressor success enabled=" + enable);
			} else {
				Log.e(TAG, "onSetNoiseSuppressorEnable >> hardware noiseSuppressor error (" + enabled + ")");
			}
		}catch (IllegalStateException ex){
			Log.e(TAG, "onSetNoiseSuppressorEnable >> enable noiseSuppressor exception, msg = " + ex.getMessage());
		}
	}

	@Override
	protected void onReleaseAudioEnhancementElement() {
		// Each effect is disabled before it is released; this runs on the record thread after its
		// loop, the same thread that calls the setters.
		if(acousticEchoCanceler != null){
			acousticEchoCanceler.setEnabled(false);
			acousticEchoCanceler.release();
			Log.e(TAG, "onReleaseAudioEnhancementElement >> release acousticEchoCanceler");
		}

		if(automaticGainControl != null){
			automaticGainControl.setEnabled(false);
			automaticGainControl.release();
			Log.e(TAG, "onReleaseAudioEnhancementElement >> release automaticGainControl");
		}

		if(noiseSuppressor != null){
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			Log.e(TAG, "onReleaseAudioEnhancementElement >> release noiseSuppressor");
		}
	}
}
