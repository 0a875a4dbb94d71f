/*
 * Carries four buffer limits, set once through the constructor or left at their defaults. They are
 * read back through the getters and toString.
 */
package com.norvevia.c2c;

import java.io.Serializable;

/** How many audio and video frames, and of what size, the C2C layer buffers per line. */
public class C2CAVBufferSetup implements Serializable {
    private static final long serialVersionUID = 1L;
    private int maxVideoFrames = 30;
    /**
     * 256 * 1024 = 262144 bytes per video frame.
     */
    private int maxVideoSize = 256 * 1024;
    private int maxAudioFrames = 50;
    /**
     * With the defaults, audio allows 50 frames of up to 2048 bytes each.
     */
    private int maxAudioSize = 2048;

    public C2CAVBufferSetup() {
    }

    public C2CAVBufferSetup(int maxVideoFrames, int maxVideoSize, int maxAudioFrames, int maxAudioSize) {
        this.maxVideoFrames = maxVideoFrames;
        this.maxVideoSize = maxVideoSize;
        this.maxAudioFrames = maxAudioFrames;
        this.maxAudioSize = maxAudioSize;
    }

    public int getMaxVideoFrames() {
        return maxVideoFrames;
    }

    public int getMaxVideoSize() {
        return maxVideoSize;
    }

    public int getMaxAudioFrames() {
        return maxAudioFrames;
    }

    public int getMaxAudioSize() {
        return maxAudioSize;
    }

    @Override
    public String toString() {
        // Each group starts with a newline and ">> ", so the video and audio limits print on two
        // lines of their own.
        return "\n>> max video frames = " + maxVideoFrames + ", max video size = " + maxVideoSize
                + "\n>> max audio frames = " + maxAudioFrames + ", max audio size = " + maxAudioSize;
    }
}
