/*
 * Connects a doorbell's audio stream to the phone. Incoming PCM frames go straight to playback,
 * and AAC frames go to a shared decoder whose callback feeds the same playback path. A PhoneAudio
 * session is created lazily from the first frame's sample rate and kept until release. Recorded
 * microphone frames become little-endian bytes and go to the subclass through onAudioPutIn, tagged
 * with the payload type of the last received frame. Call initial before frames arrive; both mute
 * flags start true and gate each direction.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.util.Log;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.PayloadType;
import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.AudioCodec;
import com.norvevia.codec.AudioInfo;
import com.fendavel.irisco.RiscoApplication;
import com.bribevel.doorbell.LibUtils;
import com.bribevel.doorbell.audio.JavaAudioStream;
import com.bribevel.doorbell.audio.PhoneAudio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DoorbellAudioCodec implements AudioCallback, PhoneAudio.Callbacks {

    private static final String TAG = "DoorbellAudioCodec";
    private final int BUFFER_FRAMES = 20;
    private final int JITTER_SIZE_IN_MILLIS = 100;
    private final int AUDIO_FRAME_SIZE_IN_MILLIS = 20;
    /**
     * Both directions start muted, so nothing plays or is sent until the matching unmute method is
     * called.
     */
    private boolean mIsPlaybackMute = true;
    private boolean mIsMicrophoneMute = true;
    /**
     * audio timestamp
     */
    private int mTimestamp = 0;
    /**
     * Overwritten by every onReceiveAudio call; while true, a session may still be created but no
     * frame is enqueued for playback.
     */
    private boolean mStreamPhase1;
    private PhoneAudio mPhoneAudio;

    private AudioCodec mAudioCodec;
    private int mAudioRecordFrameCount = 0;
    private int mSequence = 0;
    /**
     * Starts as 8 kHz PCM and is replaced by each received frame; onAudioRecorded sends its code
     * as the type of outgoing audio.
     */
    private PayloadType payloadType = PayloadType.PCM_8K;
    /**
     * -1 means the decoder callback has not yet reported a rate; AAC frames are not passed to the
     * listener until both values are set.
     */
    private int aacSrc = -1;
    private int aacChannels = -1;
    /**
     * A null value means no listener is notified.
     */
    private AtomicReference<DoorbellAudioCodecListener> audioDecodedDataListener = new AtomicReference<>();

    /**
     * Must run before onReceiveAudio, which drops frames while mAudioCodec is null; this also
     * registers this object for the decoder's callbacks.
     */
    public void initial() {
        mAudioCodec = AudioCodec.getInstacne();
        mAudioCodec.initial();
        mAudioCodec.setAudioCallback(this);
    }

    public void setAudioDecodedDataListener(DoorbellAudioCodecListener listener) {
        audioDecodedDataListener.set(listener);
    }

    /**
     * With no session yet, one is built from the decoded format; if that returns false (not mono,
     * or the start failed), this frame is dropped.
     */
    public void onAudioDecoded(short[] audioData, int dataLen, int sampleRate, int iChannels, long timestamp) {
        if (mPhoneAudio == null) {
            if (!startAudioStreaming(sampleRate, iChannels, getAudioFrameBytes(sampleRate))) return;
        }
        if (!mStreamPhase1) {
            // Write the data
            if (!mIsPlaybackMute) {
                mPhoneAudio.playbackEnqueue(audioData, 0, dataLen);
            }

        }
    }

    @Override
    public void onAudioDecoded(int AACdata, short[] buffer, int dataLen, int sampleRate, int iChannels, AudioInfo info) {
        aacSrc = sampleRate;
        aacChannels = iChannels;
        onAudioDecoded(buffer, dataLen, sampleRate, iChannels, info.uTimeStamp);
    }

    @Override
    public void onAudioPlayed(short[] audioData) {
        // not used
    }

    // bytes of one 16-bit mono frame
    private int getAudioFrameBytes(int sampleRate) {
        // A sampleRate of 8000 gives 8000 * 20 * 2 / 1000 = 320 bytes.
        return sampleRate * AUDIO_FRAME_SIZE_IN_MILLIS * 2 / 1000;
    }

    /**
     * Routes by payload type: PCM is played and reported as is, AAC goes through the decoder, and
     * any other type is only logged.
     */
    public void onReceiveAudio(int iChannelID, BaseAudioFrame audioFrame, boolean streamPhase1) {
        mStreamPhase1 = streamPhase1;
        if (mAudioCodec == null) {
            Log.w(TAG, "audio codec is not initial");
            return;
        }
        payloadType = audioFrame.getPayloadType();

        byte[] buffer = audioFrame.getData();
        int dataLen = audioFrame.getLength();
        int timestamp = audioFrame.getTimestamp();
        if (payloadType == PayloadType.PCM_8K || payloadType == PayloadType.PCM_11K || payloadType == PayloadType.PCM_16K) {
            if (mPhoneAudio == null) {
                Log.e(TAG, "not supported audio codec (" + payloadType + ")");
                // Maps the type to a mono rate; for example, PCM_11K gives 11025 Hz and 11025 * 20
                // * 2 / 1000 = 441 bytes per frame.
                int sampleRate = payloadType == PayloadType.PCM_16K ? 16000 : (payloadType == PayloadType.PCM_11K ? 11025 : 8000);
                startAudioStreaming(sampleRate, 1, getAudioFrameBytes(sampleRate));
            }
            // PCM reports pass 0 for rate and channels, since the payload type already fixes the
            // format.
            if (audioDecodedDataListener.get() != null)
                audioDecodedDataListener.get().onAudioDecoded(buffer, dataLen, timestamp, payloadType, 0, 0);
            if (!mStreamPhase1) {
                // Write the data
                if (!mIsPlaybackMute && mPhoneAudio != null) {
                    // PCM bytes are enqueued unchanged, with no decoding.
                    mPhoneAudio.playbackEnqueue(audioFrame.getData(), 0, audioFrame.getLength());
                }
            }
        } else if (payloadType == PayloadType.AAC) {
            // A nonzero decode result leads to a listener report with the raw AAC bytes, but only
            // once aacSrc and aacChannels have been filled in.
            int ptsrevalue = mAudioCodec.decode(audioFrame.getData(), audioFrame.getLength(), audioFrame.getPayloadType().getCode(), audioFrame.getTimestamp(), audioFrame.getFrameId());
            if (ptsrevalue != 0) {
                if (audioDecodedDataListener.get() != null && aacSrc != -1 && aacChannels != -1) {
                    audioDecodedDataListener.get().onAudioDecoded(buffer, dataLen, audioFrame.getTimestamp(), payloadType, aacSrc, aacChannels);
                }
            }
        } else {
            Log.e(TAG, "not supported audio codec (" + payloadType + ")");
        }
    }

    /**
     * Replaces any earlier mPhoneAudio reference, so callers invoke it only while the field is
     * null.
     */
    private boolean startAudioStreaming(int sampleRate, int iChannels, int bytesFrame) {
        mPhoneAudio = new PhoneAudio(new JavaAudioStream(), this);
        mPhoneAudio.initial(RiscoApplication.getCurrentInstance(), sampleRate, bytesFrame, BUFFER_FRAMES);

        // At 8000 Hz: 800 samples, 1600 bytes, 1600 / 320 = 5 frames of jitter. bytesFrame is 0
        // when sampleRate is below 25, and this division then throws.
        int bufferSamples = sampleRate * JITTER_SIZE_IN_MILLIS / 1000;
        int bufferBytes = bufferSamples * 2;
        int bufferFrames = bufferBytes / bytesFrame;
        Log.d(TAG, "startAudioStreaming jitter size is " + bufferFrames + " frames that is equal to " + JITTER_SIZE_IN_MILLIS + "ms");
        mPhoneAudio.setJitterSize(bufferFrames);
        // Returns true only for mono with a started session. mPhoneAudio is cleared if the session
        // fails to start, so a later frame retries; for other channel counts it stays set.
        if (iChannels == 1) {
            try {
                mPhoneAudio.startSession();
                mPhoneAudio.setSpeakerphoneOn(true);
                return true;
            } catch (Exception e) {
                // session could not be started
                Log.e(TAG, "startAudioStreaming failed to start session", e);
                mPhoneAudio = null;
            }
        }
        return false;
    }

    /**
     * Subclass hook that receives each outgoing frame as little-endian PCM bytes, with its sample
     * timestamp, sequence number and payload code.
     */
    abstract void onAudioPutIn(byte[] data, int timestamp, int seq, int type);

    @Override
    public void onAudioRecorded(short[] audioData) {
        if (mIsMicrophoneMute)
            return;

        // Frames counted 0 to 10 (the first 11) are not sent, yet timestamp and sequence still
        // advance, so the first sent frame has sequence 11.
        if (mAudioRecordFrameCount > BUFFER_FRAMES / 2) {
            int t = payloadType.getCode();

            try {
                onAudioPutIn(pcmToByteArray(audioData), mTimestamp, mSequence, t);
            } catch (Exception e) {
                Log.w(TAG, "could not to get line ID");
            }
        }
        // The timestamp counts samples, so a 160-sample frame moves it forward by 160.
        mTimestamp += audioData.length;
        mSequence++;
        mAudioRecordFrameCount++;
    }

    private byte[] pcmToByteArray(short[] data) {
        // Two bytes per sample, low byte first; a sample of 0x0102 becomes 02 01.
        ByteBuffer bb = ByteBuffer.allocate(data.length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (short s : data) {
            bb.putShort(s);
        }

        return bb.array();
    }

    public void muteMicrophone() {
        mIsMicrophoneMute = true;
    }

    public void unmuteMicrophone() {
        mIsMicrophoneMute = false;
    }

    public void muteSpeaker() {
        mIsPlaybackMute = true;
    }

    public void unmuteSpeaker() {
        mIsPlaybackMute = false;
    }

    public boolean isMicrophoneMuted() {
        return mIsMicrophoneMute;
    }

    public boolean isSpeackerMuted() {
        return mIsPlaybackMute;
    }

    /**
     * A second call does nothing, because each part checks its field and then clears it; echo
     * cancellation is disabled only when a codec was present.
     */
    public void release() {
        if (mPhoneAudio != null) {
            mPhoneAudio.stopSession();
            mPhoneAudio = null;
        }
        if (mAudioCodec != null) {
            mAudioCodec.setAudioCallback(null);
            mAudioCodec.release();
            mAudioCodec = null;
            LibUtils.disableEchoCancellation();
        }
    }

    /**
     * Receives encoded or raw frame bytes; aacSrc and aacChannels are 0 for PCM.
     */
    public interface DoorbellAudioCodecListener {
        void onAudioDecoded(byte[] buffer, int dataLen, long timestamp, PayloadType payloadType, int aacSrc, int aacChannels);
    }
}
