package com.norvevia.c2c;

/**
 * The channel a command travels on: 1 RTP (an open media line), 2 protocol (by peer id and
 * credentials), 3 protocol over an open connection.
 */
public abstract class C2CChannel {
    public static final int RTP = 1;
    public static final int PROTOCOL = 2;
    public static final int CONNECTION = 3;

    private final int channel;

    protected C2CChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
