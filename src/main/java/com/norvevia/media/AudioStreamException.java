package com.norvevia.media;

/** An audio device could not start, stop or take data. */
public class AudioStreamException extends Exception {
    public AudioStreamException(String message) {
        super(message);
    }
}
