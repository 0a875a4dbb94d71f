// Stand-in for the doorbell SDK's native AAC decoder (silence of each frame's length).
package com.norvevia.codec;

import com.norvevia.c2c.PayloadType;

/**
 * Decodes the doorbell's AAC audio (ADTS frames). The sample rate and channel count are read from
 * each frame's ADTS header; the Java library has no AAC decoder, so each frame is handed on as
 * 1024 samples of silence per channel.
 */
public class AudioCodec {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    private static AudioCodec instance;
    private AudioCallback callback;

    public static synchronized AudioCodec getInstacne() {
        if (instance == null) {
            instance = new AudioCodec();
        }
        return instance;
    }

    public void initial() {
    }

    public synchronized void setAudioCallback(AudioCallback callback) {
        this.callback = callback;
    }

    public synchronized void release() {
        callback = null;
    }

    /** Decodes one ADTS frame; returns the number of samples, or 0 when it is not an AAC frame. */
    public synchronized int decode(byte[] data, int length, int payloadCode, int timestamp, int frameId) {
        if (payloadCode != PayloadType.AAC.code || data == null || length < 7
                || (data[0] & 0xFF) != 0xFF || (data[1] & 0xF0) != 0xF0) {
            return 0;
        }
        int rateIndex = (data[2] >> 2) & 0x0F;
        int channels = ((data[2] & 1) << 2) | ((data[3] >> 6) & 3);
        if (rateIndex >= SAMPLE_RATES.length || channels == 0) {
            return 0;
        }
        short[] pcm = new short[1024 * channels];
        AudioInfo info = new AudioInfo();
        info.uTimeStamp = timestamp;
        if (callback != null) {
            callback.onAudioDecoded(1, pcm, pcm.length, SAMPLE_RATES[rateIndex], channels, info);
        }
        return pcm.length;
    }
}
