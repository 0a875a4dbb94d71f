package com.bribevel.doorbell.audio;

import com.norvevia.app.audio.AndroidAudioStreamV16;

/**
 * The audio stream of a doorbell call: the platform stream with hardware echo cancellation. The
 * newest one is kept so the library can turn its echo cancellation off when the call ends.
 */
public class JavaAudioStream extends AndroidAudioStreamV16 {
    private static JavaAudioStream current;

    public JavaAudioStream() {
        current = this;
    }

    /** Turns off the echo cancellation of the newest stream. */
    public static void disableEchoCancellation() {
        if (current != null) {
            current.setEchoCancellationOn(false);
        }
    }
}
