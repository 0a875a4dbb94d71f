package com.norvevia.codec;

/** Receives the PCM {@link AudioCodec} decodes. */
public interface AudioCallback {
    void onAudioDecoded(int aacData, short[] pcm, int length, int sampleRate, int channels, AudioInfo info);

    void onAudioPlayed(short[] pcm);
}
