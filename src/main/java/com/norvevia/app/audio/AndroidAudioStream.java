/*
 * Runs 16-bit mono audio in both directions on two urgent-priority threads. One thread reads the
 * voice-communication source and hands fixed-size frames to the callback; the other plays the
 * latest frame given to write, or silence when none is waiting. startStreaming must come before
 * write or stopStreaming, since it creates the recorder, the track and the frame size both threads
 * use. Enhancement goes through three hooks that do nothing here; they are called at start, on an
 * echo-cancellation change and when the record thread ends.
 */
package com.norvevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class AndroidAudioStream implements IAudioStream {

	private static final String TAG = AndroidAudioStreamV16.class.getSimpleName();
	private static boolean DEBUG = false;

	private IAudioStream.AudioStreamCallback mCallback;

	private AudioTrack        mAudioTrack;     // playback recoder
	private AudioRecord       mAudioRecord;    // capture recoder
	private int               mFrameSizeInSamples;
	private int               mSampleRateInHz; // Hz
	private boolean           mPlaybackLooping;
	private boolean           mRecordLooping;
	private Thread            mPlaybackThread;
	private Thread            mRecordThread;

	private boolean           mEchoCancellationOn;
	private boolean           mEchoCancelerStateChanged;

	// read buffer when recoder not enough
	private volatile short[]  mPlaybackBuffer = null;
	private short[]           mRecordBuffer;
	/**
	 * Samples left after the last whole frame of a read, placed ahead of the next read's data;
	 * null when a read ends on a frame boundary.
	 */
	private short[]           mRecordTempBuffer = null;

	//flag of playback
	private boolean           needToMutePlayback = false;

	private Runnable		  mPlaybackRunnable;
	private Runnable		  mRecordRunnable;
	/**
	 * One permit, guarding needToMutePlayback between the playback thread and callers of the mute
	 * getter and setter.
	 */
	private Semaphore         semaphore;

	private static void trace(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public void setDebugOn(boolean on){
		DEBUG = on;
	}

	AndroidAudioStream() {
		mPlaybackRunnable = new Runnable() {
			@Override
			public void run() {
				int writeSamples;
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				while (mPlaybackLooping) {
					// With no frame queued, a zero-filled frame is written so the track keeps
					// getting data at the frame rate.
					if(mPlaybackBuffer == null) {
						trace("mPlaybackRunnable >> playback empty sound");
						if(!getNeedToMutePlayback()){//muteFlag is false
							writeSamples = mAudioTrack.write(emptySound(), 0, mFrameSizeInSamples);
						}
						else{
							writeSamples = mFrameSizeInSamples;
						}
					}
					else {
						trace("mPlaybackRunnable >> playback sound frame.");
						if(!getNeedToMutePlayback()){//muteFlag is false
							// A local reference is taken because write may replace the field while
							// the track is writing.
							short[] frame = mPlaybackBuffer;
							writeSamples = mAudioTrack.write(frame, 0, frame.length);
							synchronized (AndroidAudioStream.this) {
								// The slot is cleared only if it still holds the frame just
								// played, so a newer frame stored by write during the track write
								// is kept.
								if (mPlaybackBuffer == frame) {
									mPlaybackBuffer = null;
								}
							}
							mCallback.onPlaybackFinished();
							trace("mPlaybackRunnable >> playback sound frame. end");
						}
						else{
							writeSamples = mFrameSizeInSamples;
						}
					}

					// A frame of any other length throws and ends the playback thread, so write
					// must be given frames of exactly the size passed to startStreaming.
					if (writeSamples != mFrameSizeInSamples) {
						throw new RuntimeException("playback size wrong."
								+ " writeSamples=" + writeSamples
								+ " FrameSizeInSamples=" + mFrameSizeInSamples);
					}
				}
			}
		};

		mRecordRunnable = new Runnable() {
			@Override
			public void run() {
				int readBytes;
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				while (mRecordLooping) {
					// The echo-cancellation change is applied here on the record thread, between
					// reads, and not in setEchoCancellationOn.
					if (mEchoCancelerStateChanged) {
						mEchoCancelerStateChanged = false;
						onSetEnhancingAudioEnable(mEchoCancellationOn);
					}

					trace("mRecordRunnable >> read starts");
					readBytes = mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);
					trace("mRecordRunnable >> read bytes : " + readBytes);

					// copy the readed data and last temp data
					short[] samples;
					if(mRecordTempBuffer != null) {
						samples = new short[readBytes + mRecordTempBuffer.length];
						System.arraycopy(mRecordTempBuffer, 0, samples, 0, mRecordTempBuffer.length);
						System.arraycopy(mRecordBuffer, 0, samples, mRecordTempBuffer.length, readBytes);
						mRecordTempBuffer = null;
					}
					else {
						samples = new short[readBytes];
						System.arraycopy(mRecordBuffer, 0, samples, 0, readBytes);
					}

					// Not a complete frame, it needs to be saved.
					int count = samples.length / mFrameSizeInSamples;
					// Example with 160-sample frames: a read of 200 gives one frame and keeps 40
					// samples; the next read of 200 makes 240, giving one frame and keeping 80.
					if( (samples.length % mFrameSizeInSamples) > 0 ) {
						mRecordTempBuffer = Arrays.copyOfRange(samples, count * mFrameSizeInSamples, samples.length);
					}

					// callback the fullly frame
					for (int i = 0; i < count; i++) {
						// Each frame gets its own array, so the callback may keep it past the next
						// read.
						short[] capturedFrame = new short[mFrameSizeInSamples];
						System.arraycopy(samples, mFrameSizeInSamples * i, capturedFrame, 0, capturedFrame.length);

						trace("mRecordRunnable >> onCapureFrame Starts");
						mCallback.onCapureFrame(capturedFrame);
						trace("mRecordRunnable >> onCapureFrame Ending");
					}
				}

				trace("mRecordRunnable >> onReleaseAudioEnhancementElement Starts");
				// Runs after the loop ends, so the effects are released on the thread that applied
				// them, before stopStreaming's join returns.
				onReleaseAudioEnhancementElement();
				trace("mRecordRunnable >> onReleaseAudioEnhancementElement Ending");
			}
		};

		semaphore = new Semaphore(1);
	}

	@Override
	public void setCallback(IAudioStream.AudioStreamCallback callback) {
		mCallback = callback;
	}

	/**
	 * The rate is divided by 1000 before use, so 16000000 becomes 16000 for both devices; samples
	 * sets both the frame size and the read buffer length.
	 */
	@Override
	public void startStreaming(int hertz, int samples, int sessionId) throws AudioStreamException {
		// hertz
		mSampleRateInHz = hertz / 1000;

		// RecordBuffer
		mRecordBuffer = new short[samples];

		mFrameSizeInSamples = samples;

		mRecordTempBuffer = null;

		// AudioRecord
		mAudioRecord = AudioRecordCreate(mSampleRateInHz);
		// Cleared so the failure handler below can tell whether a track was created.
		mAudioTrack = null;
		try {
			// Effects are attached before recording starts, and the track is built after the
			// recorder, because both read the recorder's session id through getAudioRecord.
			startEnhancingAudio();
			mAudioRecord.startRecording();

			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new RuntimeException("AudioRecord start recording failed. nowRecordingState="
						+ mAudioRecord.getRecordingState() );
			}

			// AudioTrack
			mAudioTrack = AudioTrackCreate(mSampleRateInHz, sessionId);
			mAudioTrack.play();

			if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				throw new RuntimeException("AudioTrack start playing failed. nowPlayingState="
						+ mAudioTrack.getPlayState() );
			}
		} catch (RuntimeException e) {
			// On a start failure the track, if made, and the recorder are released and the
			// exception is rethrown; no thread has been started yet.
			if (mAudioTrack != null) {
				mAudioTrack.release();
			}
			mAudioRecord.release();
			throw e;
		}

		// Thread
		mPlaybackLooping = true;
		mPlaybackThread = new Thread(mPlaybackRunnable);
		mPlaybackThread.start();

		mRecordLooping = true;
		mRecordThread = new Thread(mRecordRunnable);
		mRecordThread.start();
	}

	private void startEnhancingAudio(){
		onEnhancingAudio();
	}

	@Override
	public void stopStreaming() throws AudioStreamException {
		// thread closing
		mPlaybackLooping = false;
		trace("join(mPlaybackThread) starts");
		// Playback is joined before record is stopped; both threads must have exited before the
		// devices below are released, since they write to and read from them.
		join(mPlaybackThread);
		trace("join(mPlaybackThread) ending");

		mRecordLooping = false;
		trace("join(mRecordThread) starts");
		join(mRecordThread);
		trace("join(mRecordThread) ending");
		mPlaybackThread = null;	
		mRecordThread = null;
		
		// resource closing
		mAudioTrack.release();
		mAudioRecord.release();
	}

	private void join(Thread thread) {
		try {
			// An interrupt while waiting is swallowed and the method returns.
			thread.join();
		} catch (InterruptedException e) { }
	}

	@Override
	public void write(short[] buffer, int offsetInShorts, int sizeInShorts) throws AudioStreamException {
		trace("write");
		//copy buffer to mPlaybackBuffer for playback
		short[] frame = new short[sizeInShorts];
		// Copies into a new array, so the caller may reuse its buffer as soon as this returns.
		System.arraycopy(buffer, 0, frame, 0, sizeInShorts);
		synchronized (this) {
			// Only one frame is held: a frame not yet played is replaced by the newer one.
			mPlaybackBuffer = frame;
		}
		trace("write end");
	}

	@Override
	public void setEchoCancellationOn(boolean on) {
		// The change flag is raised only when the value differs, and the record thread clears it
		// when it applies the value; passing the current value does nothing.
		if(mEchoCancellationOn != on){
			mEchoCancelerStateChanged = true;
		}
		mEchoCancellationOn = on;
	}
	
	@Override
	public boolean isEchoCancellationOn() {
		return mEchoCancellationOn;
	}	

	@Override
	public void configureEchoCancellation(int delay,
							              int numstep,
							              int delta,
							              int framelen) {

	}

	/*
	 * create AudioTrack
	 */
	protected AudioTrack onCreateAudioTrack(int sampleRateInHz, int bufferSizeInBytes, int sessionId) {
		return new AudioTrack(sessionId,
							  sampleRateInHz,
							  AudioFormat.CHANNEL_OUT_MONO,
							  AudioFormat.ENCODING_PCM_16BIT,
							  bufferSizeInBytes,
							  AudioTrack.MODE_STREAM);
	}

	private AudioTrack AudioTrackCreate(int sampleRateInHz, int sesstionId) {
		// Both devices use the platform minimum buffer size for this rate, mono and 16-bit PCM.
		int bufferSizeInBytes = AudioTrack.getMinBufferSize(
								sampleRateInHz,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

		AudioTrack audioTrack = onCreateAudioTrack(sampleRateInHz, bufferSizeInBytes, sesstionId);

		// A track that fails to initialize is released here, and mAudioTrack stays null, so
		// startStreaming's cleanup does not release it twice.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			audioTrack.release();
			throw new RuntimeException("AudioTrack initialize failed");
		}

		return audioTrack;
	}

	/* return AudioRecord */
	protected AudioRecord getAudioRecord() {
		// Null before the first startStreaming; subclasses read the session id from it.
		return mAudioRecord;
	}

	/*
	 * create AudioRecord
	 */
	private AudioRecord AudioRecordCreate(int sampleRateInHz) {
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(
								sampleRateInHz,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

		//to create the capture device with audio enhanced method
		int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

		AudioRecord audioRecord = new AudioRecord(audioSource,
												  sampleRateInHz,
												  AudioFormat.CHANNEL_IN_MONO,
												  AudioFormat.ENCODING_PCM_16BIT,
												  bufferSizeInBytes);

		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new RuntimeException("AudioRecord initialize failed");
		}

		return audioRecord;
	}

	private short[] emptySound() {
		short[] buffer = new short[mFrameSizeInSamples];
		Arrays.fill(buffer, (short) 0);
		return buffer;
	}

	public boolean getNeedToMutePlayback() {
		boolean flag = false;
		try {
			// Read under the semaphore; if interrupted, the default false is returned.
			semaphore.acquire();
			flag = needToMutePlayback;
			semaphore.release();
		} catch (InterruptedException e) {
			semaphore.release();
		}
		return flag;
	}

	public void setNeedToMutePlayback(boolean need) {
		try {
			semaphore.acquire();
			needToMutePlayback = need;
			semaphore.release();
		} catch (InterruptedException e) {
			semaphore.release();
		}
	}

	/**
	 * Called from startStreaming once the recorder exists and before it starts recording; does
	 * nothing here.
	 */
	@Nullable
	protected void onEnhancingAudio(){}

	/**
	 * Called on the record thread with the new echo-cancellation state; does nothing here.
	 */
	protected void onSetEnhancingAudioEnable(boolean enable){}

	/**
	 * Called once when the record thread leaves its loop; does nothing here.
	 */
	protected void onReleaseAudioEnhancementElement(){}
}
