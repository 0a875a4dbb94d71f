package com.norvevia.media;

/**
 * A two-way audio device: it captures frames from the microphone for the callback and plays the
 * frames written to it.
 */
public interface IAudioStream {

    /** Where captured frames go, and the news that playback ended. */
    interface AudioStreamCallback {
        void onCapureFrame(short[] frame);

        void onPlaybackFinished();
    }

    void setCallback(AudioStreamCallback callback);

    /** Starts capture and playback at hertz (in milli-hertz units: 8000000 for 8 kHz) with frames of samples. */
    void startStreaming(int hertz, int samples, int sessionId) throws AudioStreamException;

    void stopStreaming() throws AudioStreamException;

    void write(short[] buffer, int offsetInShorts, int sizeInShorts) throws AudioStreamException;

    void setEchoCancellationOn(boolean on);

    boolean isEchoCancellationOn();

    void configureEchoCancellation(int delay, int numstep, int delta, int framelen);

    void setDebugOn(boolean on);

    void setNeedToMutePlayback(boolean need);
}
