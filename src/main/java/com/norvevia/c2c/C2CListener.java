package com.norvevia.c2c;

/**
 * Receives what {@link C2CHandle} reports: events, commands from a peer, and the audio and video
 * frames of a media line. Every method does nothing here; a listener overrides the ones it needs.
 */
public abstract class C2CListener {

    /** A C2C event (registration, connection, call state...). */
    public void receiveMessage(C2CEvent event) {
    }

    /** A command a peer sent over RTP or over the protocol channel. */
    protected void receiveCommand(C2CChannel channel, C2CCommand command) {
    }

    /** One audio frame of a media line. */
    public void receiveAudio(BaseAudioFrame frame) {
    }

    /** One video frame of a media line. */
    public void receiveVideo(BaseVideoFrame frame) {
    }
}
