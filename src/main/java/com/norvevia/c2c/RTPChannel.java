package com.norvevia.c2c;

/** The RTP channel of an open media line. */
public class RTPChannel extends C2CChannel {
    private final int line;

    public RTPChannel(int line) {
        super(RTP);
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
