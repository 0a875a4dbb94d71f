/*
 * Runs the audio side of a voice call on Android. It switches the AudioManager mode, speakerphone,
 * microphone mute and Bluetooth SCO, feeds received PCM frames to an IAudioStream, and hands
 * captured frames back to the client. initial must run first: it saves the prior system settings,
 * builds the frame ring buffer and installs the stream callback. startSession then registers
 * headset receivers and starts streaming, and stopSession undoes that and restores the saved
 * settings. Playback is a chain: playbackEnqueue cuts samples into whole frames, starts the first
 * frame, and each onPlaybackFinished from the stream pulls the next. Call-progress tones play from
 * PCM assets through a separate AudioTrack, and a nested receiver turns voice-call volume changes
 * into mute or unmute requests for the stream.
 */
package com.norvevia.app.audio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bribevel.doorbell.audio.RingBuffer;
import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Phone Audio is a class that takes care of audio playback and recording under Android. It provides:
 * <br>- recorded sample callback
 * <br>- audio playback
 * <br>- call progress tones (ring back, dial waiting, remote busy, remote offline)
 */
public class PhoneAudio
{
    /**
     * Callback interface exposed for external classes.<br>
     * Used for audio delivery to the client
     */
    public interface Callbacks
    {
        /**
         * Reception callback on audio recording events.
         * @param samples short array of 16-bit signed samples from microphone
         */
        void onAudioRecorded(short [] samples);


        /**
         * Reception callback on the audio being played.<br>
         * Called when the samples are about to end their playback.
         * @param samples short array of 16-bit signed samples that are played
         */
        void onAudioPlayed(short [] samples);
    };


    /**
     * Set by initial and used for system services, assets and receiver registration, so initial
     * must run before any tone or session method.
     */
    private Context mContext;

    /**
     * Client sink for captured frames; onCapureFrame calls it without a null check.
     */
    private PhoneAudio.Callbacks mCallback;
    /**
     * Stream that does the actual capture and playback; its completion callback drives the
     * playback chain.
     */
    private IAudioStream mAudioStream;


    /**
     * Shorts Ring Buffer for audio playing.
     * Those buffers are used to map the audio data from the transport layer
     * to the audio systems.
     */
    private RingBuffer mPlayerBuffer;

    /**
     * Holds the trailing samples of an enqueue call that did not fill a whole frame. It is
     * allocated one frame long in startSession, which is enough because a remainder is always
     * shorter than one frame.
     */
    private short[] mRemainingPlaybackData;
    /**
     * Number of valid samples in mRemainingPlaybackData; zero means the next enqueue starts on a
     * frame boundary.
     */
    private int mRemainingPlaybackDataLength;


    /**
     * Audio Manager
     */
    private AudioManager mAudioManager;

    /**
     * The speaker state the client asked for through setSpeakerphoneOn; headset handling applies
     * it only when no headset is present.
     */
    private boolean currentSpeakerphoneOn;     //记住是否开启扬声器
    /**
     * When true, captured frames are replaced before delivery, and the value is re-applied to the
     * system on every mode change.
     */
    private boolean currentMicrophoneMute;     //记住是否关闭麦克风
    /**
     * This value and the next two are snapshots taken in initial, and recoverAudioSettings writes
     * them back to AudioManager.
     */
    private boolean oldSpeakerphoneOn;         //记住是否开启扬声器
    private boolean oldMicrophoneMute;         //记住是否关闭麦克风
    /**
     * SCO state before the session, restored in recoverAudioSettings.
     */
    private boolean oldBluetoothScoOn;
    /**
     * Mode chosen in startSession; turnToAECMode returns to it when the speaker is turned off.
     */
    private int currentMode;
    /**
     * Only read when a mode is applied, so set it before startSession or a tone start for it to
     * register the volume receiver.
     */
    private boolean enableListenVolumeControlButton = false;//通话模式是否使用耳机调节音量

    /**
     * At 8000 Hz the default 320-byte frame holds 160 samples, which is 20 ms of audio.
     */
    public static final int DEFAULT_SAMPLE_RATE = 8000;

    /**
     * Logged once by the constructor and not read anywhere else in this class.
     */
    public String VERSION = "1.0.5.2";
    public String COMPILE_DATE = "2019/09/06 14:36";

    /**
     * This tag is used for tracing
     */
    private static final String TAG = "PhoneAudio";
    /**
     * Static, so setDebugOn on any instance switches tracing for every instance.
     */
    private static boolean DEBUG = false;

    private static final boolean HANDLE_BLUETOOTH = false;

    /**
     * Static across all instances: Looper.prepare is attempted at most once per process, by
     * whichever thread first asks for the Bluetooth adapter.
     */
    private static boolean m_calledLooperAlready = false;

    /**
     * One permit serialises startSession, stopSession and playbackEnqueue. Each of them also
     * checks mIsAudioStreaming before and after acquiring it, so a second start or stop returns
     * early.
     */
    private Semaphore audioSemaphore = new Semaphore(1);

    // the number of frames in the "ring buffer" for playback.
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;

    /**
     * Replaced by initial. The stream receives this value multiplied by 1000, and the echo filter
     * length scales with it.
     */
    private int SampleRate = DEFAULT_SAMPLE_RATE;

    // jitter buffer setting
    public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;

    /**
     * Only stored and returned by the jitter getter and setter; no other code here reads it.
     */
    private int mJitterSizeInSamples = DEFAULT_JITTER_SIZE_IN_FRAMES;

    // audio frame size for both recording and playback, in bytes.
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320;

    /**
     * Bytes per 16-bit mono frame; frameSizeInSamples halves it, so it is expected to be even.
     */
    private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;

    /** number of frames to reserve for playback buffering */
    private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES;

    /**
     * Set only after startStreaming succeeds, and cleared in stopSession before the stream stops,
     * so playbackEnqueue rejects data once shutdown begins.
     */
    private boolean mIsAudioStreaming = false;

    // used for recording audio file
    private OutputStream outRecordedSamples = null;
    /**
     * Optional file sinks for raw captured and played samples; both stay null, and writeAudio does
     * nothing, until a captor is opened.
     */
    private OutputStream outPlaybackSamples = null;

    /**
     * True while no frame is handed to the audio stream, i.e. the next enqueued frame
     * has to start the playback.
     **/
    private boolean mIsWaitingForPlayback;

    /**
     * Track used for the tones
     */
    private AudioTrack AudioTrackTone;

    //是否为拨号等待音
    private Thread RingBackToneThread = null;
    /**
     * Volatile because the looping tone threads poll it while stopRingBackTone clears it from
     * another thread; clearing it ends their write loop so each thread releases its own track.
     */
    private volatile boolean RingBackTonePlaying = false;

    ///////////////////////////
    // Audio Management ///////
    ///////////////////////////

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver()
	{
        // Reacts to headset changes only while a session is running, since startSession registers
        // it and stopSession unregisters it.
        @Override
        public void onReceive(Context context, Intent intent)
		{
            // A receiver can be delivered an intent whose action is null, and switching on a null
            // String throws NullPointerException; only the two actions in the filter are expected
            // here.
            String action = intent.getAction();
            Log.i(TAG, "headsetReceiver >> action=" + action);


            // Shared by the wired-headset case; the Bluetooth case reads its own state.
            int pluggedState;
            String name;
            int hasMic;

            switch (action)
			{
                // A2DP broadcasts carry a profile state. Only STATE_CONNECTED counts as connected,
                // so connecting and disconnecting states, and the -100 fallback for a missing
                // extra, all take the disconnected path.
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
					Log.i(TAG, "headsetReceiver >> bluetooth headset's state changed. plugged=" + mAudioManager.isBluetoothA2dpOn());

                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -100);
					Log.i(TAG, "headsetReceiver >> bluetooth A2dp state=" + state);

                    setConfigWhenBluetoothHeadsetIsConnected(state == BluetoothProfile.STATE_CONNECTED);
                    break;
                case Intent.ACTION_HEADSET_PLUG:
                    // The plug broadcast reports 1 for plugged and 0 for unplugged; a missing
                    // extra defaults to 0, so it is treated as unplugged.
                    pluggedState = intent.getIntExtra("state", 0);
                    name = intent.getStringExtra("name");
                    hasMic = intent.getIntExtra("microphone", 0);

                    // The name and microphone extras are only logged; the speaker decision depends
                    // on pluggedState alone.
                    setConfigWhenWiredHeadsetIsConnected(pluggedState == 1);
					Log.i(TAG, "headsetReceiver >> wire headset pluggedState=" + pluggedState + " name=" + name + " hasMic=" + hasMic);
                    break;
                default:
                	break;
            }
        }
    };

    /**
     * Last frame handed to the audio stream for playback.
     */
    private short [] mPlayedAudioFrame = null;

    /**
     * Stream callback installed by initial. Captured frames go to the recording file and the
     * client, and each finished playback frame advances the playback chain.
     */
    private IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onCapureFrame(short[] audioData)
		{
            // The file receives the real microphone samples, written before the mute substitution
            // below.
            writeAudio(outRecordedSamples, audioData);

            if(currentMicrophoneMute)
            {
                // While muted the client still gets one frame per capture, built by whiteNoise
                // with the configured frame length, so its frame timing continues.
                mCallback.onAudioRecorded(whiteNoise()); //产生一段白噪音
            }
            else
            {
                mCallback.onAudioRecorded(audioData);
            }

        }
        @Override
        public void onPlaybackFinished()
        {
            // Reports the frame that just finished, which playbackNextFrame stored in
            // mPlayedAudioFrame.
            if (mOnPlaybackListener != null)
            {
                mOnPlaybackListener.onPlaybackFrame(mPlayedAudioFrame);
            }

            // Playing the next frame here keeps output continuous without a separate thread. When
            // the buffer is empty, the flag lets the next playbackEnqueue restart the chain.
            if (!mPlayerBuffer.isEmpty())
            {
                playbackNextFrame();
            }
            else
            {
                mIsWaitingForPlayback = true;
            }
        }
    };

    // Constructions ///////////////////////
    /**
     * Constructor
     * @param callback callback used to deliver audio events to delegate
     * @param audioStream the audio stream to use
     */
    public PhoneAudio(IAudioStream audioStream, Callbacks callback)
    {
        // Only stores its arguments; no audio setting changes until initial is called.
        Log.i(TAG, "PhoneAudio <init> : Version:" + VERSION + " Compile Date: " + COMPILE_DATE);
        mCallback = callback;
        mAudioStream = audioStream;
    }

    /**
     * Sets the shared static flag and forwards it to the stream.
     */
    public void setDebugOn(boolean on) {
        DEBUG = on;
        mAudioStream.setDebugOn(on);
    }

    /**
     * Both log helpers print only while DEBUG is on and prefix the thread id, which helps when
     * callbacks arrive on stream threads.
     */
    private static void trace(String str) {
        if (DEBUG) {
            Log.d(TAG, "(" + Thread.currentThread().getId() + ") " + str);
        }
    }

    private static void logInfo(String str) {
        if (DEBUG) {
            Log.i(TAG, "(" + Thread.currentThread().getId() + ") " + str);
        }
    }


    /**
     * Uses 8000 Hz, 320-byte frames and a 30-frame playback buffer.
     */
    public void initial(Context context)
    {
        initial(context, DEFAULT_SAMPLE_RATE, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }

    /**
     * Must be called once before any session or tone. It saves the current speaker, mute and SCO
     * states for recoverAudioSettings, then switches the system to MODE_IN_COMMUNICATION right
     * away.
     */
    public void initial(Context context, int sampleRate, int frameSizeInBytes, int playbackBufferFrames)
    {
        logInfo("initial");
        mContext = context;

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if (DEBUG) {
            Log.i(TAG, "initial >> mode = " + mAudioManager.getMode());
        }
        // These snapshots are taken before setMode below, so they hold the values from before this
        // class touched AudioManager.
        oldSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        if (DEBUG) {
            Log.d(TAG, "initial >> speakerOn = " + oldSpeakerphoneOn);
        }
        oldMicrophoneMute = mAudioManager.isMicrophoneMute();
        if (DEBUG) {
            Log.d(TAG, "initial >> micMute = " + oldMicrophoneMute);
        }
        oldBluetoothScoOn = mAudioManager.isBluetoothScoOn();
        if (DEBUG) {
            Log.d(TAG, "initial >> ScoOn = " + oldBluetoothScoOn);
        }

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); //set the audio mode to communication

        SampleRate            = sampleRate;
        mFrameSizeInBytes     = frameSizeInBytes;
        mPlaybackBufferFrames = playbackBufferFrames;

        // For example, 320 bytes give 160 samples per frame, and the ring buffer then holds 30
        // frames of 160 samples.
        int frameSamples = mFrameSizeInBytes / 2;

        mPlayerBuffer = new RingBuffer(frameSamples, mPlaybackBufferFrames);

        int filterSizeInSamples = getFilterSizeInSamples();

        // The callback must be set before streaming starts, because capture and playback-finished
        // events arrive through it.
        mAudioStream.setCallback(mOnAudioStreamCallbackForRecordAndPlayback);
        // The stream gets sampleRate times 1000, the samples per frame, the echo filter length and
        // 500.
        mAudioStream.configureEchoCancellation(sampleRate * 1000, frameSamples, filterSizeInSamples, 500);

        Log.i("FilterTrace", "getFilterSizeInSamples() = " + filterSizeInSamples);
    }

    /**
     * Echo filter length used at 8000 Hz and scaled by getFilterSizeInSamples for higher rates.
     */
    private static final int FILTER_SIZE_IN_SAMPLES_FOR_8000_HZ = 2048;

    private int getFilterSizeInSamples() {
        // Uses integer division before the multiplication. At 16000 Hz this gives 16000/8000*2048
        // = 4096; at 11025 Hz it gives 1*2048 = 2048; below 8000 Hz it gives 0.
        return SampleRate / DEFAULT_SAMPLE_RATE * FILTER_SIZE_IN_SAMPLES_FOR_8000_HZ;
    }

    /**
     * Getter of AudioManager
     * @return AudioManager
     */
    public AudioManager getAudioManager()
    {
        return mAudioManager;
    }

    /**
     * Uses MODE_IN_CALL, although the mode argument is not read by the overload.
     */
    public void startDialWaitingTips() {
        startDialWaitingTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * 开始拨号等待提醒音
     */
    public void startDialWaitingTips(int setMode)
    {
        // Once any thread-based tone has been started, RingBackToneThread stays set until
        // stopRingBackTone. This call and the busy and offline tips return immediately meanwhile.
        if(RingBackToneThread!=null)
        {
            return;
        }
        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;

        try {
            // The asset is read in one call, sized by available(); on an IOException the array
            // stays null and the tone is skipped.
            InputStream in = mContext.getAssets().open("dial_waiting_8000Hz.pcm");
            ringbacktoneBytes = new byte[in.available()];
            in.read(ringbacktoneBytes);
            in.close();
        } catch (IOException ignored) {

        }

        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }

        // A streaming track only needs the platform minimum buffer, because the thread below
        // blocks in write until the whole clip is queued.
        int buffsize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);

        final byte t[] = ringbacktoneBytes;
        final AudioTrack track = AudioTrackTone;

        // Plays the clip once on its own thread, then releases that track; the blocking write
        // keeps the calling thread free.
        RingBackToneThread = new Thread(new Runnable() {
            public void run() {
                track.play();
                track.write(t, 0, t.length);
                track.release();
            }
        });
        RingBackToneThread.start();

    }


    /**
     * Reads a whole asset, sized by available(), and always closes the stream in finally. A
     * missing asset becomes a RuntimeException, so startRingBackTone fails at the call site
     * instead of playing nothing.
     */
    private byte[] loadAssetsFile(String filename) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(filename);
            byte[] ringbacktoneBytes = new byte[in.available()];
            in.read(ringbacktoneBytes);

            return ringbacktoneBytes;

        } catch (IOException e) {
            // fail-fast
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", e);
        }
        finally {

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
     * Default mode here is MODE_NORMAL, unlike the other tones, which default to MODE_IN_CALL.
     */
    public void startRingBackTone() {
        startRingBackTone(AudioManager.MODE_NORMAL);
    }


    /**
     * 开启铃声
     */
    public void startRingBackTone(int setMode)
    {
        // Returns early while any tone that set the flag is active, so a second call does not
        // create another track.
        if (RingBackTonePlaying) {
            return;
        }

        byte[] ringbacktoneBytes = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");

        RingBackTonePlaying = true;

        // Applies the requested mode and the current mute state, and may register the volume
        // receiver, before the track is built.
        setAudioModeRelatedParameters(setMode);

        final byte t[] = ringbacktoneBytes;

        // A static track needs a buffer that holds the whole clip, so the clip length in bytes is
        // used as the buffer size.
        int minbuffsize = ringbacktoneBytes.length;

        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffsize, AudioTrack.MODE_STATIC);

        AudioTrackTone.reloadStaticData();
        AudioTrackTone.write( t, 0, t.length );

        // 设置循环播放
        int loopPointsInFrames = t.length/2;
        // With 16-bit mono PCM one frame is 2 bytes, so the loop end in frames is half the byte
        // length; for example, 16000 bytes give 8000 frames, one second at 8000 Hz. A count of -1
        // loops until the track is released.
        AudioTrackTone.setLoopPoints(0, loopPointsInFrames, -1);
        AudioTrackTone.play();
    }

    /**
     * Ends whichever tone is active: it releases the tone track, clears the thread reference so
     * thread-based tones can start again, and restores the settings saved in initial. The force
     * argument is not read.
     */
    public void stopRingBackTone(boolean force)
    {
        if (!RingBackTonePlaying) {
            return;
        }
        RingBackTonePlaying = false;
        AudioTrackTone.release();
        AudioTrackTone = null;
        RingBackToneThread = null;
        recoverAudioSettings();
    }


    /**
     * Uses MODE_IN_CALL, although the mode argument is not read by the overload.
     */
    public void startRemoteBusyTips() {
        startRemoteBusyTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * 开启占线提示音
     */
    public void startRemoteBusyTips(int setMode)
    {
        // Returns early while a thread-based tone is still registered; the reference is only
        // cleared by stopRingBackTone.
        if(RingBackToneThread!=null){return;}

        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;

        try {
            InputStream in = mContext.getAssets().open("remote_busy_8000Hz.pcm");

            ringbacktoneBytes = new byte[in.available()];
            in.read(ringbacktoneBytes);
            in.close();
        } catch (IOException e) {

        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }

        int buffsize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffsize,
                AudioTrack.MODE_STREAM);

        final byte t[] = ringbacktoneBytes;
        final AudioTrack track = AudioTrackTone;

        // Writes the clip again and again while RingBackTonePlaying stays true. Each write blocks
        // until its data is queued, so the loop paces itself to playback; after the flag clears,
        // the current clip finishes queuing and then the track is released.
        RingBackToneThread = new Thread(new Runnable() {
            public void run() {
                track.play();
                while (RingBackTonePlaying) {
                    track.write(t, 0, t.length);
                }
                track.release();
            }
        });
        RingBackToneThread.start();
    }


    /**
     * 开启对端不在线音
     */
    public void startRemoteOfflineTips() {
        // Uses MODE_IN_CALL, although the mode argument is not read by the overload.
        startRemoteOfflineTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * 开启对端不在线音
     */
    public void startRemoteOfflineTips(int setMode) {
        if(RingBackToneThread!=null){return;}

        byte[] ringbacktoneBytes = null;
        RingBackTonePlaying = true;

        try {
            InputStream in = mContext.getAssets().open("remote_offline_8000Hz.pcm");

            ringbacktoneBytes = new byte[in.available()];
            in.read(ringbacktoneBytes);
            in.close();
        } catch (IOException e) {

        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }

        int buffsize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);

        final byte t[] = ringbacktoneBytes;
        final AudioTrack track = AudioTrackTone;

        // Loops the offline clip in the same way as the busy tone, until stopRingBackTone clears
        // the flag.
        RingBackToneThread = new Thread(new Runnable() {
            public void run() {
                track.play();
                while (RingBackTonePlaying) {
                    track.write(t, 0, t.length);
                }
                track.release();
            }
        });
        RingBackToneThread.start();
    }


    /**
     * Start Session
     * @param audioMode audio mode to use during the session
     * @param flags stream flags passed to the audio stream
     */
    public void startSession(final int audioMode, final int flags)
    {
        logInfo("startSession");

        // This unsynchronised check skips the semaphore for the common repeat call; the check
        // after acquire settles a race between two starters.
        if (mIsAudioStreaming) {
            logInfo("startSession >> already start. ignore this call first");
            return; // already start. done.
        }

        try
        {
            audioSemaphore.acquire();

            if (mIsAudioStreaming) {
                logInfo("startSession >> already start. ignore this call second");
                audioSemaphore.release();
                return; // already start. done.
            }

            this.currentMode = audioMode;

            // Sets the mode and mute state before routing, because the Bluetooth branch of the
            // headset check only starts SCO in MODE_IN_COMMUNICATION.
            setAudioModeRelatedParameters(currentMode);

            setConfigIfHeadsetIsConnected();

            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            headsetFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            // Registered here and unregistered in stopSession; calling stopSession without a
            // matching start skips the unregister because the streaming flag is false.
            mContext.registerReceiver(headsetReceiver, headsetFilter);

            try
            {
                // first streaming session setup
                mPlayerBuffer.reset();

                // No frame is with the stream yet, so the first playbackEnqueue that completes a
                // frame starts the playback chain.
                mIsWaitingForPlayback = true; // we are initially in "waiting for playback"

                // clear flags
                mRemainingPlaybackData = new short[frameSizeInSamples()];
                mRemainingPlaybackDataLength = 0;

                mAudioStream.setEchoCancellationOn(true);

                // If this throws, the exception is wrapped as a RuntimeException and propagates
                // from inside the semaphore block.
                mAudioStream.startStreaming(SampleRate * 1000, frameSizeInSamples(), flags);

                mIsAudioStreaming = true;
            }
            catch (AudioStreamException ex)
            {
                throw new RuntimeException("unhandled exception", ex);
            }

            logInfo("startSession >> success");

            audioSemaphore.release();
        }
        catch (InterruptedException ex)
        {
            audioSemaphore.release();
        }
    }

    /**
     * Uses the mode for this device model and no stream flags.
     */
    public void startSession() {
        startSession(mode(), 0);
    }


    /**
     * A plugged headset turns the speaker off whenever it is on. On unplug, the speaker returns to
     * the client's last setSpeakerphoneOn value, and it is only written when it differs.
     */
    private void setConfigWhenWiredHeadsetIsConnected(boolean state)
    {
        if (mAudioManager == null) {
            return;
        }

        if (!state)
		{
            logInfo("setConfigWhenWiredHeadsetIsConnected >> " + state);

            if (currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn())
			{
                logInfo("setConfigWhenWiredHeadsetIsConnected >> setSpeakerphoneOn : " + currentSpeakerphoneOn);
                mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn); //使用扬声器
            }
        }
		else
		{
            logInfo("setConfigWhenWiredHeadsetIsConnected >> " + state);

            if (mAudioManager.isSpeakerphoneOn())
			{
                logInfo("setConfigWhenWiredHeadsetIsConnected >> setSpeakerphoneOn : " + !state);
                mAudioManager.setSpeakerphoneOn(!state);// 使用扬声器
            }
        }
    }

    /**
     * On connect, the speaker is turned off, and SCO is started only in MODE_IN_COMMUNICATION; in
     * any other mode an active SCO link is stopped. On disconnect, the client's speaker choice is
     * restored and SCO is stopped if it was on.
     */
    private void setConfigWhenBluetoothHeadsetIsConnected(boolean state) {
        if (mAudioManager == null) {
            return;
        }

        if (!state) { // Bluetooth disconnected
            logInfo("setConfigWhenBluetoothHeadsetIsConnected >> " + state);
            if (currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn()) {
                logInfo("setConfigWhenBluetoothHeadsetIsConnected >> setSpeakerphoneOn : " + currentSpeakerphoneOn);
                mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
            }

            if (mAudioManager.isBluetoothScoOn()) { //Use Bluetooth headset
                mAudioManager.setBluetoothScoOn(false); //关闭与蓝牙SCO音频连接
                mAudioManager.stopBluetoothSco();
            }
        }
		else
		{
            if (mAudioManager.isSpeakerphoneOn()) {
                logInfo("setConfigWhenBluetoothHeadsetIsConnected >> setSpeakerphoneOn : " + !state);
                mAudioManager.setSpeakerphoneOn(!state);// 使用扬声器
            }

            // 防止进入该方法没有进入通话模式
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                logInfo("setConfigWhenBluetoothHeadsetIsConnected >> In MODE_IN_COMMUNICATION >> " + state);
                if (!mAudioManager.isBluetoothScoOn()) {
                    logInfo("setConfigWhenBluetoothHeadsetIsConnected >> startBluetoothSco");
                    mAudioManager.setBluetoothScoOn(true); //打开SCO
                    mAudioManager.startBluetoothSco(); //开启蓝牙音频连接   //Use Bluetooth headset


                }
            } else {
                logInfo("setConfigWhenBluetoothHeadsetIsConnected >> Not In MODE_IN_COMMUNICATION >> " + state);
                if (mAudioManager.isBluetoothScoOn()) {    //Use Bluetooth headset
                    logInfo("setConfigWhenBluetoothHeadsetIsConnected >> stopBluetoothSco");
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                }
            }

        }
    }


    /**
     * Checks the current outputs at session start and after a speaker change, then applies the
     * wired or Bluetooth rules, or the client's speaker choice when neither is present.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setConfigIfHeadsetIsConnected(){
        logInfo("setConfigIfHeadsetIsConnected");

        if (mAudioManager == null) {
            return;
        }
        // Older platforms lack getDevices, so the legacy flags are used instead, and wired takes
        // priority over A2DP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Android 6.0以下版本

            if (mAudioManager.isWiredHeadsetOn()) {
                logInfo("setConfigIfHeadsetIsConnected >> isWiredHeadsetOn = true");
                setConfigWhenWiredHeadsetIsConnected(true);
            }
            else if (mAudioManager.isBluetoothA2dpOn()) {
                logInfo("setConfigIfHeadsetIsConnected >> isBluetoothA2dpOn = true");
                setConfigWhenBluetoothHeadsetIsConnected(true);
            }
            else {
                if (currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn()) {
                    logInfo("setConfigIfHeadsetIsConnected >> setSpeakerphoneOn : " + currentSpeakerphoneOn);
                    mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
                }
            }
        }
        else { // Android 6.0 及以上版本

            AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            // The first wired or Bluetooth output in the list's order decides the branch, and the
            // method returns after handling it.
            for(AudioDeviceInfo di : audioDevices){
                if(di.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || di.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES){
                    logInfo("setConfigIfHeadsetIsConnected >> isWiredHeadsetOn = true");
                    setConfigWhenWiredHeadsetIsConnected(true);
                    return;
                }
                else if(di.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || di.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                    logInfo("setConfigIfHeadsetIsConnected >> isBluetoothOn = true");
                    setConfigWhenBluetoothHeadsetIsConnected(true);
                    return;
                }
            }

            logInfo("setConfigIfHeadsetIsConnected >> not any device connected");
            if (currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn())
			{
                logInfo("setConfigIfHeadsetIsConnected >> setSpeakerphoneOn : " + currentSpeakerphoneOn);
                mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn); //使用扬声器
            }
        }
    }

    /**
     * Force to mute the audio
     */
    public void forceToMuteTheAudio()
    {
        // Only works while a volume receiver exists, which requires
        // enableListenVolumeControlButton(true) before the mode was applied. Setting isMuted first
        // makes the evaluation skip the keep-volume branch.
        if(mediaVolumeChangedBroadcastReceiver!=null)
        {
            mediaVolumeChangedBroadcastReceiver.setMutedOn();
            mediaVolumeChangedBroadcastReceiver.judgeWhetherOrNotToMuteTheAudio();
        }
    }

    /**
     * Force to recover the audio
     */
    public void forceToRecoverTheAudio()
    {
        // Re-evaluates against the current voice-call volume; playback is unmuted only if the
        // volume is above the last recorded level.
        if(mediaVolumeChangedBroadcastReceiver!=null)
        {
            mediaVolumeChangedBroadcastReceiver.judgeWhetherOrNotToMuteTheAudio();
        }
    }

    private MediaVolumeChangedBroadcastReceiver mediaVolumeChangedBroadcastReceiver;

    /**
     * Broadcast action string sent when a stream volume changes; not a public SDK constant, so it
     * is spelled out here.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Devices whose Build.MODEL equals an entry here get MODE_IN_CALL from mode() instead of
     * MODE_IN_COMMUNICATION.
     */
    private static final String [] MODE_IN_CALL_MODELS = new String[] { // Phone model
            "D6503",
    };

    /**
     * Enable or disable the function of listen volume control button in communication mode
     * @param isEnabled true to enable, false otherwise
     */
    public void enableListenVolumeControlButton(boolean isEnabled)
    {
        this.enableListenVolumeControlButton = isEnabled;
    }

    /**
     * Enable listening of the media volume change when the audio mode is communication or in call
     * @param state true to register the volume change receiver
     */
    private void enableMediaVolumeInCommunicationMode(int currentMode, boolean state)
    {
        if((state)&&((currentMode==AudioManager.MODE_IN_COMMUNICATION)||(currentMode==AudioManager.MODE_IN_CALL)))
        {
            IntentFilter intentFilter = new IntentFilter(VOLUME_CHANGED_ACTION);
            this.mediaVolumeChangedBroadcastReceiver = new MediaVolumeChangedBroadcastReceiver();  //Broadcast the media-volume control event
            mContext.registerReceiver(this.mediaVolumeChangedBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Setup audio management related parameters
     */

    private void setAudioModeRelatedParameters(int audioMode)
    {

        // The mute state is re-applied after the mode change, so the client's choice survives the
        // switch.
        mAudioManager.setMode(audioMode);
        mAudioManager.setMicrophoneMute(currentMicrophoneMute);

        enableMediaVolumeInCommunicationMode(audioMode, enableListenVolumeControlButton);
    }

    /**
     * Called by stopSession and stopRingBackTone. It returns the system to MODE_NORMAL and writes
     * back the three values captured in initial, and SCO is stopped when A2DP is reported on.
     */
    private void recoverAudioSettings()
    {
        if (DEBUG) {
            Log.d(TAG, "recoverAudioSettings");
        }

        if (DEBUG) {
            Log.d(TAG, "recoverAudioSettings >> micMute = " + oldMicrophoneMute);
        }
        if (DEBUG) {
            Log.d(TAG, "recoverAudioSettings >> speakerOn = " + oldSpeakerphoneOn);
        }
        if (DEBUG) {
            Log.d(TAG, "recoverAudioSettings >> scoOn = " + oldBluetoothScoOn);
        }

        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setMicrophoneMute(oldMicrophoneMute);
        mAudioManager.setSpeakerphoneOn(oldSpeakerphoneOn);
        mAudioManager.setBluetoothScoOn(oldBluetoothScoOn);

        if (mAudioManager.isBluetoothA2dpOn()) {
            Log.d(TAG, "recoverAudioSettings >> stopBluetoothSco");

            mAudioManager.stopBluetoothSco(); //关闭蓝牙音频连接
        }
    }

    /**
     * A linear scan of the model list; for example, a matching Build.MODEL returns MODE_IN_CALL,
     * and any other returns MODE_IN_COMMUNICATION.
     */
    private int mode()
    {
        int mode = AudioManager.MODE_IN_COMMUNICATION;
        for(String model : MODE_IN_CALL_MODELS)
        {
            if(Build.MODEL.equals(model))
            {
                mode = AudioManager.MODE_IN_CALL;
                break;
            }
        }
        return mode;
    }


    /**
     * Stop recording
     */
    public void stopSession()
    {
        logInfo("stopSession start");


        // Settings are restored even when no session is running, which also resets the state after
        // a tone that ran without a session.
        if (!mIsAudioStreaming) {
            logInfo("stopSession >> is already stopped. ignore this call");
            recoverAudioSettings();
            return;
        }

        try
        {
            audioSemaphore.acquire();

            logInfo("stopSession >> in synchronized.");

            if (!mIsAudioStreaming) {
                logInfo("stopSession >> is already stopped. ignore this call 2.");
                audioSemaphore.release();
                return;
            }

            // Would throw IllegalArgumentException if the receiver were not registered; the
            // streaming flag ties this unregister to startSession's register.
            mContext.unregisterReceiver(headsetReceiver);

            //保证这种mediaVolumeChangeReceiver每一次都被释放，防止通话结束之后产生的铃声还持续存在
            if (mediaVolumeChangedBroadcastReceiver != null)
            {
                mContext.unregisterReceiver(mediaVolumeChangedBroadcastReceiver);
                this.mediaVolumeChangedBroadcastReceiver = null;
            }

            // no more playback audio is accepted from now on
            mIsAudioStreaming = false;

            try
            {
                logInfo("stopSession >> stopStreaming starts.");

                mAudioStream.stopStreaming();

                logInfo("stopSession >> stopStreaming success.");
            }
            catch (AudioStreamException ex)
            {
                logInfo("stopSession >> stopStreaming failed -> RuntimeException.");

                // fail-fast
                throw new RuntimeException("unhandled exception.", ex);
            }

            trace("stop >> recover the audio settings.");

            // Runs after the stream has stopped, so restored routing does not affect audio still
            // in flight.
            recoverAudioSettings();

            trace("stop >> end");

            logInfo("stopSession >> success.");

            audioSemaphore.release();

        }
        catch (InterruptedException ex)
        {
            audioSemaphore.release();
        }
    }

    /**
     * Enqueue audio samples for playback
     *
     * @param audioData the data to be played
     * @param offset index of the first sample to play
     * @param count number of samples to play
     */
    public void playbackEnqueue(short [] audioData, int offset, int count)
    {
        // Cheap early exit; the same check repeats after acquiring, because stopSession may clear
        // the flag in between.
        if (!mIsAudioStreaming) { return; }

        try
        {
            // Waits at most 100 ms for the session lock; on timeout the samples are dropped so a
            // caller on a network thread is not held up by a start or stop.
            if (audioSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS)) {

	            if (!mIsAudioStreaming) {
	                audioSemaphore.release();
	                return;
	            }

	            writePlayerRingBuffer(audioData, offset, count);

	            // Restarts the chain only when the stream is idle. Otherwise onPlaybackFinished
	            // picks up the new frames by itself, and starting here too would send two frames
	            // at once.
	            if (mIsWaitingForPlayback && (mPlayerBuffer.getFrameCount() > 0)) {
	                trace("start playback audio ");

	                mIsWaitingForPlayback = false;
	                playbackNextFrame();
	            }

	            audioSemaphore.release();
            }
        }
        catch (InterruptedException ex)
        {
            audioSemaphore.release();
        }
    }

    /**
     * offset and count are in bytes, which are converted to samples before the short overload
     * runs.
     */
    public void playbackEnqueue(byte[] audioData, int offset, int count) {
        playbackEnqueue(toShortArray(audioData, offset, count));
    }

    /**
     * Reads the selected bytes as little-endian 16-bit samples. An odd trailing byte is dropped;
     * for example, 321 bytes give 160 samples.
     */
    private short[] toShortArray(byte[] audioData, int start, int length) {
        byte[] selectedBytes = new byte[length];
        System.arraycopy(audioData, start, selectedBytes, 0, length);

        ByteBuffer buf = ByteBuffer.wrap(selectedBytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        short[] shortArray = new short[selectedBytes.length / 2];

        buf.asShortBuffer().get(shortArray);

        return shortArray;
    }

    /**
     * Splits incoming samples into whole frames for the ring buffer and keeps any partial frame
     * for the next call. When the buffer is full the new samples are discarded, and a full buffer
     * in the middle of a write discards the rest, including its remainder.
     */
    private void writePlayerRingBuffer(short[] audioData, int offset, int count) {

        if (mPlayerBuffer.isFull()) {
            return;
        }

        // Fast path below: nothing is carried over and exactly one frame arrived, so it is written
        // without copying.
        if (mRemainingPlaybackDataLength != 0 || count != frameSizeInSamples()) {
            short[] dataToModulate;
            if (mRemainingPlaybackDataLength > 0) { // restore previous unprocessed data before processing new data
                dataToModulate = new short[count + mRemainingPlaybackDataLength];
                System.arraycopy(mRemainingPlaybackData, 0, dataToModulate, 0, mRemainingPlaybackDataLength);
                System.arraycopy(audioData, offset, dataToModulate, mRemainingPlaybackDataLength, count);
                mRemainingPlaybackDataLength = 0; // no more data in backup
            }
            else { // only process new data
                dataToModulate = new short[count];
                System.arraycopy(audioData, offset, dataToModulate, 0, count);
            }

            // processing and write to ring buffer
            int nbFrame = dataToModulate.length / frameSizeInSamples();
            int remainder = dataToModulate.length % frameSizeInSamples();
            for (int i = 0; i < nbFrame; i++) {
                mPlayerBuffer.write(dataToModulate, i * frameSizeInSamples(), frameSizeInSamples());
                if (mPlayerBuffer.isFull()) {
                    return;
                }
            }

            // backup unprocessed data
            if (remainder > 0) {
                System.arraycopy(dataToModulate, nbFrame * frameSizeInSamples(), mRemainingPlaybackData, 0, remainder);
                mRemainingPlaybackDataLength = remainder;
            }
        }
        else {

            mPlayerBuffer.write(audioData, offset, count);
        }
    }

    /**
     * Play the next frame audio if it exists in the audio frame ring buffer
     */
    private void playbackNextFrame()
    {
        // Only called when the buffer holds at least one frame, either from playbackEnqueue after
        // a write or from onPlaybackFinished after an isEmpty check.
        short [] audioData = mPlayerBuffer.read();

        // Stored before the size check, so the playback listener later receives exactly the frame
        // sent to the stream.
        mPlayedAudioFrame = audioData;

        // make sure that the buffer has a properly dimensioned data set
        if (audioData.length != frameSizeInSamples())
        {
            throw new RuntimeException("wrong frame size. frameSamples=" + frameSizeInSamples() + " but audioData.length=" + audioData.length);
        }

        try
        {
            // Frames go to the capture file before the stream, so the file order matches the order
            // they were handed over for playback.
            writeAudio(outPlaybackSamples, audioData);
            mAudioStream.write(audioData, 0, audioData.length);
        }
        catch (AudioStreamException ex)
        {
            // fail-fast
            throw new RuntimeException("unhandled exception.", ex);
        }
    }

    private int frameSizeInSamples()
    {
        return mFrameSizeInBytes / 2;
    }

    private void volumeRaise() {
        throw new RuntimeException("unimplemented");
    }

    private void volumeLower() {
        throw new RuntimeException("unimplemented");
    }


    /**
     * Plays the whole array; a null array throws before any lock is taken.
     */
    public void playbackEnqueue(final short [] samples)
    {
        playbackEnqueue(samples, 0, samples.length);
    }

    /**
     * Records the client's preference; the system speaker only follows it through the headset
     * check in turnToAECMode, so a connected headset keeps it off.
     */
    public void setSpeakerphoneOn(boolean on)
    {
    	logInfo("setSpeakerphoneOn");

        currentSpeakerphoneOn = on;
        turnToAECMode(currentSpeakerphoneOn);
    }

    /**
     * Speaker use forces MODE_IN_COMMUNICATION. Earpiece use returns to the mode saved by
     * startSession, which is 0 (MODE_NORMAL) if no session has started. Routing is then re-checked
     * against any connected headset.
     */
    public void turnToAECMode(boolean isSpeaker){

        if (isSpeaker) { // 使用扬声器

            if(mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION){ //防止在没有切换模式情况下就盲目的调用函数
                logInfo("Change Mode Into MODE_IN_COMMUNICATION");
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);//MODE_IN_COMMUNICATION
            }

        }
        else { // 使用听筒

            logInfo("Change Mode Into Previous Mode : " + changeModeIntoDescription(currentMode));
            mAudioManager.setMode(currentMode);
        }

        logInfo("turnToAECMode -> Mode in : " + changeModeIntoDescription(mAudioManager.getMode()));

        // Check Is There Anyone Headset Connected
        setConfigIfHeadsetIsConnected();

    }


    /**
     * Returns the live system state, which can differ from the stored preference while a headset
     * is connected.
     */
    public boolean isSpeakerphoneOn()
    {
        trace("isSpeakerphoneOn currentSpeakerphoneOn = " + currentSpeakerphoneOn);
         return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Stored as well as applied, because capture substitution and every later mode change read the
     * stored value.
     */
    public void setMicrophoneMute(boolean on)
    {
        trace("setMicrophoneMute = " + on);
        this.currentMicrophoneMute = on;
        mAudioManager.setMicrophoneMute(currentMicrophoneMute);
    }

    /**
     * Like isSpeakerphoneOn, this reports the system value rather than the stored one.
     */
    public boolean isMicrophoneMute()
    {
        trace("isMicrophoneMute = " + currentMicrophoneMute);
        return mAudioManager.isMicrophoneMute();
    }

    /**
     * Does nothing without an enabled adapter, and swallows any exception from the SCO calls.
     */
    private void enableBluetooth(boolean enable)
    {
        if(!checkBluetooth()){
            return;
        }
        try {
            if (enable) {
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            } else {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        }catch (Exception ignored){

        }


    }

    /**
     * False when the device has no Bluetooth adapter or when Bluetooth is turned off.
     */
    private boolean checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = getDefaultBluetoothAdapter();

        if(bluetoothAdapter == null){
            return false;
        }

        if(!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Calls "BluetoothAdapter.getDefaultAdapter ()" after preparing a looper
     * for the calling thread (only once).
     * @return the BluetoothAdapter object
     */
    private BluetoothAdapter getDefaultBluetoothAdapter()
    {
        // BluetoothAdapter.getDefaultAdapter can need a Looper on the calling thread, so one is
        // prepared the first time. Looper.prepare throws RuntimeException when the thread already
        // has one, and that case is only logged.
        BluetoothAdapter adapter = null;
        if (!m_calledLooperAlready)
        {
            try
            {
                Looper.prepare();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            m_calledLooperAlready = true;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter;
    }

    /**
     * Builds a new frame of mFrameSizeInBytes/2 samples on each captured frame while muted, so the
     * client receives frames of the normal length.
     */
    private short[] whiteNoise()
    {
        int frameSamples = mFrameSizeInBytes/2;
        short[] whiteNoise = new short[frameSamples];
        for (int i = 0; i < whiteNoise.length; i++)
        {
            whiteNoise[i] = (short)((new SecureRandom().nextInt(1))%10-5);
        }
        return whiteNoise;
    }

    ///////////////////////////
    // Media files management
    ///////////////////////////

    public void openRecordedSamplesCaptor(File file) {
        logInfo("openRecordedSamplesCaptor");
        // FileOutputStream truncates an existing file, and a missing directory becomes a
        // RuntimeException.
        outRecordedSamples = createOutputStream(file);
    }

    public void openPlaybackSamplesCaptor(File file) {
        logInfo("openPlaybackSamplesCaptor");
        outPlaybackSamples = createOutputStream(file);
    }

    /**
     * Closes both captors and clears the fields, so writeAudio stops writing; a close error is
     * only printed.
     */
    public void closeCaptor() {
        logInfo("closeCaptor");
        closeIO(outRecordedSamples);
        closeIO(outPlaybackSamples);
        outRecordedSamples = null;
        outPlaybackSamples = null;
    }

    /**
     * Writes 16-bit little-endian PCM and flushes on each call; for example, 160 samples become
     * 320 bytes. An IOException is rethrown unchecked on the audio callback path.
     */
    private void writeAudio(OutputStream outputStream, short[] audioData)
    {
        if (outputStream == null) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(2 * audioData.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (short s : audioData) {
            byteBuffer.putShort(s);
        }

        try {
            outputStream.write(byteBuffer.array());
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    private OutputStream createOutputStream(File file) {
        OutputStream output;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        return output;
    }

    private void closeIO(OutputStream paramFile) {
        if (paramFile != null) {
            try {
                paramFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getJitterSize()
    {
        return mJitterSizeInSamples;
    }

    /**
     * Only stores the value; nothing else here reads it.
     */
    public void setJitterSize(int jitterSize)
    {
        logInfo("setJitterSize");
        mJitterSizeInSamples = jitterSize;
    }

    public int getFrameSizeInBytes()
    {
        return mFrameSizeInBytes;
    }

    public int getFrameSizeInSamples()
    {
        return frameSizeInSamples();
    }

    /**
     * Interface for callback registration
     */
    interface OnPlaybackListener
    {
        void onPlaybackFrame(short [] audioData);
    }

    /**
     * Registration of playback frame listener
     * @param listener delegate implementation
     */
    void setOnPlaybackListener(OnPlaybackListener listener)
    {
        // Package-private. The listener is called from onPlaybackFinished on the stream's callback
        // thread with each finished frame.
        mOnPlaybackListener = listener;
    }

    //记录实际播放的音频帧
    private OnPlaybackListener mOnPlaybackListener;

    /**
     * Used only for log text; modes other than the three listed map to an empty string.
     */
    private String changeModeIntoDescription(int mode)
    {
        switch (mode)
        {
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";

        }

        return "";
    }

    /**
     * Calculate which is needed to adjust the system volume under the condition of audio muting
     */
    private int getSettingVolumeLevel(int currentVolume,int maxVolume)
    {
        int value = currentVolume;
        if(currentVolume==maxVolume)
        {
            value = currentVolume - 1;
        }
        else if(currentVolume==1)
        {
            value = currentVolume + 1;
        }
        return value;
    }

    /**
     * Monitor For the audio manager media volume change broadcast listener
     */
    private class MediaVolumeChangedBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * The previous volume of conversation   (通话音量大小)
         */
        int previousVolumeOfConversation;

        /**
         * Volume of conversation at the moment  (通话音量大小)
         */
        int currentVolumeOfConversation;

        /**
         * The flag for judging whether it meet the condition of starting the monitor
         */
        boolean needToStart = true;

        /**
         * bool value for judging whether it needs to mute the media sound
         */
        boolean needToMuteMediaVolume = false;

        /**
         * Set by forceToMuteTheAudio and by muteTheAudio, and cleared only when a volume rise
         * unmutes playback.
         */
        boolean isMuted = false;

        /**
         * Guards the volume fields, because broadcasts arrive on the main thread while the force
         * methods may run on any caller thread.
         */
        Semaphore semaphore = new Semaphore(1);

        public MediaVolumeChangedBroadcastReceiver()
        {
            // A starting volume of 1 or lower mutes playback immediately, with 1 as the baseline,
            // so any later rise to 2 or more unmutes it.
            this.previousVolumeOfConversation = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            logInfo("PreviousVolumeOfConversation : "+previousVolumeOfConversation);
            if(previousVolumeOfConversation<=1)
            {
                previousVolumeOfConversation = 1;
                muteTheAudio();
            }
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Acts on one volume broadcast, then ignores the next one by resetting the flag. Any
            // other delivery also resets it, so the method runs on every other broadcast.
            if(action!=null && action.equals(VOLUME_CHANGED_ACTION) && needToStart)  //获取每一次槽位声音改变的真实信号控制其他通话模式下的声音状态
            {
                judgeWhetherOrNotToMuteTheAudio();
                needToStart = false;
            }
            else
            {
                needToStart = true; //获取一次重置一次
            }

        }

        /**
         * Holds the semaphore while setting the flag, so a concurrent evaluation sees the whole
         * update.
         */
        public void setMutedOn()
        {
            try {
                semaphore.acquire();
                this.isMuted = true;
            } catch (InterruptedException e) {

                logInfo("setMutedOn " + " : Fail with" + e.getMessage());
            }
            finally {
                semaphore.release();
            }
        }

        /**
         * Judge whether or not to operate the mute action on the playback
         */
        public void judgeWhetherOrNotToMuteTheAudio()
        {
           try {
			    semaphore.acquire();

                this.currentVolumeOfConversation = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
               logInfo("currentVolumeOfConversation : " + currentVolumeOfConversation);
               if(currentVolumeOfConversation>1&&!isMuted)
               {
                   //记录先前状态
                   this.previousVolumeOfConversation = currentVolumeOfConversation;
               }
               else if(!needToMuteMediaVolume)
               {
                   muteTheAudio(); // 静音，后续音量控制做相应的处理
                   this.previousVolumeOfConversation = 1;
               }
               else if(currentVolumeOfConversation == 0); // It has been muted and the volume is still zero.
               else if(currentVolumeOfConversation<=previousVolumeOfConversation);
               else
               {
                   //The volume was raised: cancel mute and update the previous value.
                   this.needToMuteMediaVolume = false;
                   mAudioStream.setNeedToMutePlayback(needToMuteMediaVolume); // 上传mute状态取值
                   this.isMuted = false;
                   this.previousVolumeOfConversation = currentVolumeOfConversation;
                   logInfo("setNeedToMutePlayback : "+" false");
               }

           }
           catch (InterruptedException e)
           {
               logInfo("judgeMuteTheAudioOrNot " + " : Fail with" + e.getMessage());
           }
            finally {
                semaphore.release();
            }
        }

        /**
         * Sets both flags and tells the stream to mute playback; callers hold the semaphore,
         * except the constructor, which runs before registration.
         */
        private void muteTheAudio()
        {
            this.needToMuteMediaVolume = true;
            mAudioStream.setNeedToMutePlayback(needToMuteMediaVolume); // 上传mute状态取值
            this.isMuted = true;
            logInfo("setNeedToMutePlayback : " + " true");
        }

    }

}
