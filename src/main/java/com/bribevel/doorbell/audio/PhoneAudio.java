/*
 * Manages call audio on Android around an IAudioStream. Captured frames go out through Callbacks.
 * Received audio is cut into fixed-size frames in a RingBuffer and fed back to the stream one
 * frame at a time. initial must run first, since it gets the AudioManager, sizes the buffer and
 * registers the stream callback. Playback starts once the buffer holds the jitter count of frames;
 * each onPlaybackFinished from the stream then writes the next frame, or marks playback as waiting
 * when the buffer is empty. Separately, tone methods play PCM assets on an AudioTrack, and mode,
 * speaker, mute and Bluetooth SCO are set, tracked and restored.
 */
package com.bribevel.doorbell.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhoneAudio {

    /**
     * Also used, whatever the session rate, for every tone AudioTrack.
     */
    public static final int DEFAULT_SAMPLE_RATE = 8000;
    /**
     * Playback waits until this many frames are buffered; with 20 ms frames, 5 frames is 100 ms.
     */
    public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;
    /**
     * Frames hold 16-bit samples, so 320 bytes is 160 samples, which at 8000 Hz is 20 ms.
     */
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320;
    /**
     * RingBuffer slot count; one slot always stays free, so 30 slots hold at most 29 frames.
     */
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;
    private static final String TAG = "PhoneAudio";
    private static final int FILTER_SIZE_IN_SAMPLES = 100 * 24;
    private static final int ECHO_BUFFER_NUMBER = 500;
    private static final boolean DEBUG = false;
    /**
     * Static, so Looper.prepare is tried only once per process, from whichever thread first looks
     * up the Bluetooth adapter.
     */
    private static boolean m_calledLooperAlready = false;
    /**
     * The current* fields record the state this class last applied; correctAudioSettings pushes
     * them back to the AudioManager when the system state differs.
     */
    private boolean currentMicrophoneMute;
    private boolean currentSpeakerphoneOn;
    private int currentMode;
    /**
     * The old* fields are set to MODE_NORMAL, unmuted and speaker off before every use, so
     * recovery always returns to those values.
     */
    private boolean oldMicrophoneMute;
    private int oldMode;
    private boolean oldSpeakerphoneOn;
    /**
     * jitter buffer of frames (in frames)
     */
    private int mJitterSizeInSamples = DEFAULT_JITTER_SIZE_IN_FRAMES;
    private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;
    private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES;
    /**
     * Created in initial with frameSizeInBytes / 2 samples per slot and cleared by startSession.
     */
    private RingBuffer mPlayerBuffer;
    /**
     * Holds the tail of received audio shorter than one frame, up to frameSizeInSamples samples,
     * until the next enqueue completes it.
     */
    private short[] mRemainingPlaybackData;
    private int mRemainingPlaybackDataLength;
    private IAudioStream mAudioStream;
    /**
     * True when playback session is enabled and startSession has been called.
     * False when stopSession has been called.
     */
    private boolean mIsAudioStreaming;
    /**
     * Optional; when set, it sees each frame just before that frame is written to the stream.
     */
    private OnPlaybackListener mOnPlaybackListener;
    /**
     * True when it's waiting for newly recorded stream frames playback. False if playback
     * has started.
     */
    private boolean mIsWaitingForPlayback;
    /**
     * Synchronized object used by close and playback methods.
     */
    private Object mCloseSessionLock = new Object();
    private Callbacks mCallback;
    /**
     * Passed to the stream multiplied by 1000, both for echo cancellation and for startStreaming.
     */
    private int SampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Set only by the thread-based tone methods; while non-null those methods return without
     * starting another tone, until stopRingBackTone clears it.
     */
    private Thread RingBackToneThread = null;
    private AudioTrack AudioTrackTone;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Volatile because the tone threads poll it in their write loops while another thread clears
     * it in stopRingBackTone.
     */
    private volatile boolean RingBackTonePlaying = false;
    /**
     * Stream callbacks: captured frames are forwarded to mCallback, and each finished playback
     * pulls the next buffered frame, so playback keeps itself going.
     */
    private IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onCapureFrame(short[] audioData) {
            // While muted, the captured data is dropped and a generated frame goes out instead, so
            // onAudioRecorded still fires once per capture.
            if (currentMicrophoneMute) {
                Log.d(TAG, "[onCapureFrame] currentMicrophoneMute");
                mCallback.onAudioRecorded(whiteNoise());
            } else {
                Log.d(TAG, "[onCapureFrame] audioData size :" + audioData.length);
                mCallback.onAudioRecorded(audioData);
            }
        }

        @Override
        public void onPlaybackFinished() {
            trace("onPlaybackFinished start");
            // Chains playback: while frames remain, the next one is written; when empty, the
            // waiting flag lets playbackEnqueue restart output only after the jitter threshold is
            // filled again.
            if (!mPlayerBuffer.isEmpty()) {
                trace("onPlaybackFinished >> playbackNextFrame");
                playbackNextFrame();
            } else {
                trace("onPlaybackFinished >> buffer is empty.");
                mIsWaitingForPlayback = true;
            }
            trace("onPlaybackFinished end");
        }
    };

    /**
     * No audio state is touched here; initial must be called before the other methods, since they
     * use mAudioManager and mPlayerBuffer.
     */
    public PhoneAudio(IAudioStream audioStream, Callbacks callbacks) {
        mCallback = callbacks;
        mAudioStream = audioStream;
    }

    /**
     * Sets the given mode and forces speaker off and microphone unmuted; setSpeakerphoneOn(false)
     * also starts Bluetooth SCO when it is not already on.
     */
    private void AudioSettingsChange(int mode) {
        oldMode = AudioManager.MODE_NORMAL;
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;
        currentMode = mode;
        mAudioManager.setMode(currentMode);
        currentMicrophoneMute = false;
        currentSpeakerphoneOn = false;
        setSpeakerphoneOn(false);
        setMicrophoneMute(false);
        mAudioManager.setMicrophoneMute(false);
    }

    /**
     * Sets only the mode, leaving speaker and mute as they were last set.
     */
    private void AudioSettingsChangeAndCheckSpeaker(int mode) {
        oldMode = AudioManager.MODE_NORMAL;
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;
        currentMode = mode;
        mAudioManager.setMode(currentMode);
    }

    /**
     * Returns to MODE_NORMAL, speaker off and unmuted; the enforce flag keeps the speaker-off step
     * from starting Bluetooth SCO.
     */
    private void AudioSettingsRecover() {
        oldMode = AudioManager.MODE_NORMAL;
        mAudioManager.setMode(oldMode);
        oldSpeakerphoneOn = false;
        oldMicrophoneMute = false;
        currentSpeakerphoneOn = oldSpeakerphoneOn;
        currentMicrophoneMute = oldMicrophoneMute;
        currentMode = oldMode;
        setSpeakerphoneOn(oldSpeakerphoneOn, true);
        setMicrophoneMute(oldMicrophoneMute);
    }

    /**
     * Must come before startSession and the tone methods. Each ring buffer slot is
     * frameSizeInBytes / 2 samples, so 320 bytes gives 160-sample slots.
     */
    public void initial(Context context, int sampleRateInHz, int frameSizeInBytes, int playbackBufferFrames) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        SampleRate = sampleRateInHz;
        mFrameSizeInBytes = frameSizeInBytes;
        mPlaybackBufferFrames = playbackBufferFrames;
        int frameSizeInSamples = mFrameSizeInBytes / 2;
        mPlayerBuffer = new RingBuffer(frameSizeInSamples, mPlaybackBufferFrames);
        //set audio stream callback
        mAudioStream.setCallback(mOnAudioStreamCallbackForRecordAndPlayback);
        //configure echo cancellation
        mAudioStream.configureEchoCancellation(sampleRateInHz * 1000, frameSizeInSamples, FILTER_SIZE_IN_SAMPLES, ECHO_BUFFER_NUMBER);
    }

    /**
     * Uses 8000 Hz, 320-byte frames and 30 buffer slots.
     */
    public void initial(Context context) {
        //default parameter
        initial(context, DEFAULT_SAMPLE_RATE, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Plays the asset once on a new thread: in stream mode the write blocks until the whole clip
     * is queued, then the track is released and SCO stopped. An existing tone thread makes this
     * return at once.
     */
    public void startDialWaitingTips(int mode) {
        if (RingBackToneThread != null) {
            return;
        }
        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;
        try {
            InputStream fr = mContext.getAssets().open("dial_waiting_8000Hz.pcm");
            ringbacktoneBytes = new byte[fr.available()];
            fr.read(ringbacktoneBytes);
            fr.close();
        } catch (IOException e) {
        }
        // Reached when opening or sizing the asset threw, leaving the array null.
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        AudioSettingsChange(mode);

        // Minimum buffer size only; the streaming write on the thread keeps it fed.
        int ringbacktonesize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, ringbacktonesize, AudioTrack.MODE_STREAM);
        enableBluetooth(true);
        {
            // Final copies let the Runnable capture them, so the thread keeps its own track
            // reference even after the field is cleared.
            final byte[] ringbacktoneBytes2 = ringbacktoneBytes;
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    track.play();
                    track.write(ringbacktoneBytes2, 0, ringbacktoneBytes2.length);
                    track.release();
                    enableBluetooth(false);
                }
            });
            RingBackToneThread.start();
        }
        return;
    }

    /**
     * Unlike the tone methods that log and return, a failure here throws a RuntimeException
     * wrapping the IOException; the stream is closed in finally either way.
     */
    private byte[] loadAssetsFile(String fileName) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(fileName);
            byte[] ringbacktoneBytes = new byte[in.available()];
            in.read(ringbacktoneBytes);
            return ringbacktoneBytes;
        } catch (IOException e) {
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loops the asset in a static AudioTrack until stopRingBackTone releases it. The guard is
     * RingBackTonePlaying rather than the thread field, and only the mode is set, not speaker or
     * mute.
     */
    public void startRingBackTone(int mode) {
        if (RingBackTonePlaying) {
            return;
        }
        byte[] ringbacktoneBytes = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
        RingBackTonePlaying = true;
        AudioSettingsChangeAndCheckSpeaker(mode);
        enableBluetooth(true);
        // The static-mode buffer is sized to exactly the clip, so the whole asset is loaded once
        // and replayed.
        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, ringbacktoneBytes.length,
                AudioTrack.MODE_STATIC);
        AudioTrackTone.reloadStaticData();
        AudioTrackTone.write(ringbacktoneBytes, 0,ringbacktoneBytes.length);
        // Loop points count frames, and each 16-bit mono frame is two bytes, so a 16000-byte clip
        // loops over frames 0 to 8000; a count of -1 loops without end.
        AudioTrackTone.setLoopPoints(0, ringbacktoneBytes.length / 2, -1);
        AudioTrackTone.play();
    }

    /**
     * Clearing the flag lets the busy and offline threads leave their write loops after the
     * current write; the track field and thread reference are then dropped so a tone method can
     * start again.
     */
    private void stopRingBackTone(boolean recoverMode) {
        if (!RingBackTonePlaying) {
            return;
        }
        RingBackTonePlaying = false;
        {
            AudioTrackTone.release();
            AudioTrackTone = null;
        }
        RingBackToneThread = null;
        enableBluetooth(false);
        if (recoverMode) {
            AudioSettingsRecover();
        }
    }

    /**
     * Works like startDialWaitingTips, but the thread writes the clip again and again until
     * RingBackTonePlaying is cleared, so the tone repeats until stopRingBackTone.
     */
    public void startRemoteBusyTips(int mode) {
        if (RingBackToneThread != null) {
            return;
        }
        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;
        try {
            InputStream fr = mContext.getAssets().open("remote_busy_8000Hz.pcm");
            ringbacktoneBytes = new byte[fr.available()];
            fr.read(ringbacktoneBytes);
            fr.close();
        } catch (IOException e) {
        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        AudioSettingsChange(mode);

        int ringbacktonesize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, ringbacktonesize, AudioTrack.MODE_STREAM);
        enableBluetooth(true);
        {
            final byte[] ringbacktoneBytes2 = ringbacktoneBytes;
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    track.play();
                    while (RingBackTonePlaying) {
                        track.write(ringbacktoneBytes2, 0, ringbacktoneBytes2.length);
                    }
                    track.release();
                    enableBluetooth(false);
                }
            });
            RingBackToneThread.start();
        }
        return;
    }

    /**
     * Repeats the offline asset in the same way startRemoteBusyTips repeats its clip.
     */
    public void startRemoteOfflineTips(int mode) {
        if (RingBackToneThread != null) {
            return;
        }

        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;
        try {
            InputStream fr = mContext.getAssets().open("remote_offline_8000Hz.pcm");
            ringbacktoneBytes = new byte[fr.available()];
            fr.read(ringbacktoneBytes);
            fr.close();
        } catch (IOException e) {
        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        AudioSettingsChange(mode);

        int ringbacktonesize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, ringbacktonesize, AudioTrack.MODE_STREAM);
        enableBluetooth(true);
        {
            final byte[] ringbacktoneBytes2 = ringbacktoneBytes;
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    track.play();
                    while (RingBackTonePlaying) {
                        track.write(ringbacktoneBytes2, 0, ringbacktoneBytes2.length);
                    }
                    track.release();
                    enableBluetooth(false);
                }
            });
            RingBackToneThread.start();
        }

        return;
    }

    public void startDialWaitingTips() {
        startDialWaitingTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * Unlike the other tone defaults, this one uses MODE_NORMAL.
     */
    public void startRingBackTone() {
        startRingBackTone(AudioManager.MODE_NORMAL);
    }

    public void startRemoteBusyTips() {
        startRemoteBusyTips(AudioManager.MODE_IN_CALL);
    }

    public void startRemoteOfflineTips() {
        startRemoteOfflineTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * Also restores the default audio settings.
     */
    public void stopRingBackTone() {
        stopRingBackTone(true);
    }

    private void AudioSettingRecover() {
        AudioSettingsRecover();
    }

    /**
     * Closes any running session first, then sets the mode without touching speaker or mute and
     * clears the jitter buffer and the partial-frame store. Waiting is set, so nothing plays until
     * the jitter threshold fills, and streaming starts with the rate times 1000 and the frame size
     * in samples.
     */
    public void startSession(int mode) {
        trace("startSession start");
        /**
         * close currently started session if startSession hasn't been closed yet.
         */
        stopSession();
        AudioSettingsChangeAndCheckSpeaker(mode);
        enableBluetooth(true);
        try {
            mPlayerBuffer.reset();
            mIsWaitingForPlayback = true;
            mRemainingPlaybackData = new short[frameSizeInSamples()];
            mRemainingPlaybackDataLength = 0;
            mAudioStream.startStreaming(SampleRate * 1000, frameSizeInSamples(), 0);
            mIsAudioStreaming = true;
        } catch (AudioStreamException e) {
            throw new RuntimeException("unhandled exception", e);
        }
        trace("startSession end");
    }

    public void startSession() {
        startSession(mode());
    }

    /**
     * MODE_IN_COMMUNICATION, except for the two listed Build.MODEL values, which get MODE_IN_CALL.
     */
    private int mode() {
        int mode = AudioManager.MODE_IN_COMMUNICATION;
        if (Build.MODEL.equals("D6503") || Build.MODEL.equals("ASUS_Z00ED")) {
            mode = AudioManager.MODE_IN_CALL;
        }
        return mode;
    }

    /**
     * Returns at once unless a session is running, so repeated calls are harmless.
     */
    public void stopSession() {
        trace("stopSession start");
        if (!mIsAudioStreaming) {
            return;
        }
        // Cleared before taking the lock so the unlocked check in playbackEnqueue starts turning
        // data away at once; taking the lock then waits for any enqueue already writing.
        mIsAudioStreaming = false;
        synchronized (mCloseSessionLock) {
            try {
                mAudioStream.stopStreaming();
            } catch (AudioStreamException e) {
                throw new RuntimeException("unhandled exception.", e);
            }
            trace("stop >> recover the audio settings.");
            AudioSettingsRecover();
            trace("stop >> end");
            //停止蓝牙录音
            enableBluetooth(false);
        }
        trace("stopSession end");
    }

    /**
     * Takes any number of samples and cuts them into whole frames in the ring buffer. The first
     * playback write happens only once the jitter threshold is reached, by default after five
     * 160-sample frames.
     */
    public void playbackEnqueue(short[] audioData, int offset, int length) {
        if (!mIsAudioStreaming) {
            // Maybe session has been stopped, so sending any more streams does not make sense now.
            return;
        }
        synchronized (mCloseSessionLock) {
            trace("sendAudioOut start");
            // Checked again under the lock because stopSession may have finished between the first
            // check and getting the lock.
            if (!mIsAudioStreaming) {
                return;
            }
            writePlayerRingBuffer(audioData, offset, length);
            //enqueue and play the audio when the first of those have arrived to jitter buffer.
            if (mIsWaitingForPlayback && mPlayerBuffer.getFrameCount() >= mJitterSizeInSamples) {
                trace("start playback audio ");
                mIsWaitingForPlayback = false;
                playbackNextFrame();
            }
            trace("sendAudioOut end");
        }
    }

    /**
     * Reads the bytes as little-endian 16-bit samples.
     */
    public void playbackEnqueue(byte[] audioData, int offset, int length) {
        playbackEnqueue(toShortArray(audioData, offset, length));
    }

    /**
     * Copies the range so the buffer starts at zero; 320 bytes become 160 samples, and an odd
     * trailing byte is dropped.
     */
    private short[] toShortArray(byte[] data, int offset, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[buffer.length / 2];
        bb.asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Splits input into whole frames and carries any tail shorter than a frame into the next call.
     * With 160-sample frames, 100 carried plus 200 new make 300, so one frame is written and 140
     * are kept. Data that arrives while the buffer is full is dropped.
     */
    private void writePlayerRingBuffer(short[] audioData, int offset, int length) {
        if (mPlayerBuffer.isFull()) {
            return;
        }
        // Fast path: nothing is carried over and the input is exactly one frame, so it goes
        // straight into the buffer without an extra copy.
        if (mRemainingPlaybackDataLength == 0 && length == frameSizeInSamples()) {
            //no remaining data in the buffer. also the stream equals one audio frame exactly.
            mPlayerBuffer.write(audioData, offset, length);
            return;
        }
        short[] data;
        if (mRemainingPlaybackDataLength > 0) {
            // concatenate remaining data with current data.
            data = new short[mRemainingPlaybackDataLength + length];
            System.arraycopy(mRemainingPlaybackData, 0, data, 0, mRemainingPlaybackDataLength);
            System.arraycopy(audioData, offset, data, mRemainingPlaybackDataLength, length);
            // Cleared here, so if the loop below stops on a full buffer, the carried samples are
            // not kept.
            mRemainingPlaybackDataLength = 0;
        } else {
            data = new short[length];
            System.arraycopy(audioData, offset, data, 0, length);
        }
        //write data as many as possible to buffer
        int numberOfFramesToWrite = data.length / frameSizeInSamples();
        int sizeOfRemainingData = data.length % frameSizeInSamples();
        for (int i = 0; i < numberOfFramesToWrite; i++) {
            mPlayerBuffer.write(data, i * frameSizeInSamples(), frameSizeInSamples());
            // Once full, the rest of the frames and the tail of this call are dropped.
            if (mPlayerBuffer.isFull()) {
                return;
            }
        }
        if (sizeOfRemainingData > 0) {
            System.arraycopy(data, numberOfFramesToWrite * frameSizeInSamples(), mRemainingPlaybackData, 0, sizeOfRemainingData);
            mRemainingPlaybackDataLength = sizeOfRemainingData;
        }
    }

    /**
     * read throws on an empty buffer, so callers only call this after checking that the buffer is
     * not empty or that the jitter count is reached.
     */
    private void playbackNextFrame() {
        trace("playbackNextFrame start");
        short[] audioData = mPlayerBuffer.read();
        if (audioData.length != frameSizeInSamples()) {
            throw new RuntimeException(
                    "wrong frame size. frameSamples=" + frameSizeInSamples() + " but audioData.length=" + audioData.length);
        }
        try {
            trace("playbackNextFrame 2");
            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackFrame(audioData);
            }
            trace("playbackNextFrame 3");
            mAudioStream.write(audioData, 0, audioData.length);
            trace("playbackNextFrame 4");
        } catch (AudioStreamException e) {
            throw new RuntimeException("unhandled exception.", e);
        }
        trace("playbackNextFrame start end");
    }

    private int frameSizeInSamples() {
        return mFrameSizeInBytes / 2;
    }

    private void volumeRaise() {
        throw new RuntimeException("unimplemented");
    }

    private void volumeLower() {
        throw new RuntimeException("unimplemented");
    }

    public void playbackEnqueue(short[] audioData) {
        playbackEnqueue(audioData, 0, audioData.length);
    }

    public void setSpeakerphoneOn(boolean on) {
        setSpeakerphoneOn(on, false);
    }

    /**
     * Speaker on stops an active SCO link; speaker off starts SCO when it is off, unless enforce
     * is set. The chosen state is then recorded and applied.
     */
    private void setSpeakerphoneOn(boolean on, boolean enforce) {
        trace("setSpeakerphoneOn = " + on);
        trace("getMode = " + currentMode);
        if (on == true //开启扬声器模式
                && mAudioManager.isBluetoothScoOn()) { //开启蓝牙录音
            enableBluetooth(false); //取消蓝牙录音
        } else if (on == false //开启耳机模式
                && mAudioManager.isBluetoothScoOn() == false //当前未开启蓝牙录音
                && enforce == false) //不是由冗余代码调用
        {
            enableBluetooth(true); //开启蓝牙录音
        }
        currentSpeakerphoneOn = on;
        mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
    }

    /**
     * Reapplies the tracked settings first, so the result is normally the value last set here
     * rather than a change made elsewhere.
     */
    public boolean isSpeakerphoneOn() {
        trace("isSpeakerphoneOn currentSpeakerphoneOn = " + currentSpeakerphoneOn);
        correctAudioSettings();
        trace("isSpeakerphoneOn mAudioManager.isSpeakerphoneOn() = " + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Recorded so that correctAudioSettings and the capture callback use the same mute state;
     * while muted, captured frames are replaced.
     */
    public void setMicrophoneMute(boolean mute) {
        trace("setMicrophoneMute = " + mute);
        currentMicrophoneMute = mute;
        mAudioManager.setMicrophoneMute(currentMicrophoneMute);
    }

    public boolean isMicrophoneMute() {
        trace("isMicrophoneMute = " + currentMicrophoneMute);
        correctAudioSettings();
        trace("isMicrophoneMute = " + mAudioManager.isMicrophoneMute());
        return mAudioManager.isMicrophoneMute();
    }

    /**
     * Each of mute, mode and speaker is written only when it differs from the system value.
     */
    private void correctAudioSettings() {
        /**
         * restore the expected audio settings if the system state differs
         */
        if (currentMicrophoneMute != mAudioManager.isMicrophoneMute()) {
            mAudioManager.setMicrophoneMute(currentMicrophoneMute);
        }
        if (currentMode != mAudioManager.getMode()) {
            mAudioManager.setMode(currentMode);
        }
        if (currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
        }
    }

    /**
     * Does nothing without an enabled adapter; any exception from the SCO calls is ignored.
     */
    private void enableBluetooth(boolean enable) {
        if (!checkBluetooth()) return;
        try {
            if (enable) {
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            } else {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        } catch (Exception ignore) {
        }
    }

    private boolean checkBluetooth() {
        BluetoothAdapter bta = getDefaultBluetoothAdapter();
        if (bta == null) {
            return false;
        }
        if (!bta.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Prepares a Looper on the first calling thread; if that thread already has one, prepare
     * throws and the exception is printed, but the flag is still set.
     */
    private BluetoothAdapter getDefaultBluetoothAdapter() {
        if (!m_calledLooperAlready) {
            try {
                Looper.prepare();

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            m_calledLooperAlready = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * One frame of generated samples, mFrameSizeInBytes / 2 long, sent while the microphone is
     * muted.
     */
    private short[] whiteNoise() {
        short[] data = new short[mFrameSizeInBytes / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) (Math.random() % 10 - 5);
        }
        return data;
    }

    public int getJitterSize() {
        return mJitterSizeInSamples;
    }

    /**
     * The value counts frames and is compared with RingBuffer.getFrameCount; it takes effect at
     * the next start or restart of playback after the buffer empties.
     */
    public void setJitterSize(int sizeInFrames) {
        mJitterSizeInSamples = sizeInFrames;
    }

    public int getFrameSizeInBytes() {
        return mFrameSizeInBytes;
    }

    public int getFrameSizeInSamples() {
        return frameSizeInSamples();
    }

    /**
     * Package-private; replaces any earlier listener.
     */
    void setOnPlaybackListener(OnPlaybackListener listener) {
        mOnPlaybackListener = listener;
    }

    /**
     * Logs only when DEBUG is set; it is false, so trace calls do nothing.
     */
    private static void trace(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Implemented by the owner; onAudioRecorded receives each captured frame, or the generated
     * frame while muted.
     */
    public interface Callbacks {

        /**
         * called when audio frame should be sent.
         *
         * @param audioData
         */
        void onAudioRecorded(short[] audioData);

        /**
         * called when audio is sent out.
         *
         * @param audioData
         */
        void onAudioPlayed(short[] audioData);

    }

    /**
     * Receives each frame just before it is written to the stream.
     */
    interface OnPlaybackListener {
        void onPlaybackFrame(short[] audioData);
    }
}
