/*
 * Immutable description of a recording's audio track, set once in the constructor; by convention
 * codec is CODEC_AAC or CODEC_PCM, but any int is accepted and none of the four values is checked.
 */
package com.norvevia.ntilmpeg.mp4.extras;

/** The audio track of a recording: codec (11 PCM, 10 AAC), sample rate, bytes per sample, channels. */
public class MP4AudioInfo {
    public static final int CODEC_AAC = 10;
    public static final int CODEC_PCM = 11;
    private final int codec;
    private final int sampleRate;
    private final int bytesPerSample;
    private final int channels;

    public MP4AudioInfo(int codec, int sampleRate, int bytesPerSample, int channels) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.channels = channels;
    }

    public int getCodec() {
        return codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        // bytesPerSample is left out of the text, so two infos that differ only there print the
        // same.
        return "MP4AudioInfo{codec=" + codec + ", rate=" + sampleRate + ", channels=" + channels + "}";
    }
}
