package com.norvevia.codec;

/** The timestamp of a decoded audio frame. */
public class AudioInfo {
    public long uTimeStamp;
}
