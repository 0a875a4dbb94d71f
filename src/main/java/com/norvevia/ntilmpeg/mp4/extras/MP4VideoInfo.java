/*
 * Immutable description of a recording's video track, set once in the constructor; no value is
 * checked, so a zero or negative size or frame rate passes through unchanged.
 */
package com.norvevia.ntilmpeg.mp4.extras;

/** The video track of a recording: codec (1 H.264), picture size and frame rate. */
public class MP4VideoInfo {
    private final int codec;
    private final int width;
    private final int height;
    private final int fps;

    public MP4VideoInfo(int codec, int width, int height, int fps) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getCodec() {
        return codec;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    @Override
    public String toString() {
        // Prints the size as width x height, for example 1280x720 for width 1280 and height 720.
        return "MP4VideoInfo{codec=" + codec + ", " + width + "x" + height + ", fps=" + fps + "}";
    }
}
