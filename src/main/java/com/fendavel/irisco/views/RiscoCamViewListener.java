/*
 * Callbacks a camera view fires for streaming start, end and errors, video size changes, Wi-Fi
 * signal level, and file playback start and end.
 */
package com.fendavel.irisco.views;

public interface RiscoCamViewListener {
    public void onStartStreamingSession();
    public void onEndStreamingSession();
    public void onStreamingError(String errType);
    public void onVideoSizeChanged(int width, int height);
    public void onWifiSignalChanged(int level);
    public void onPlayFileVideoStart();
    public void onPlayFileVideoEnd();
}
