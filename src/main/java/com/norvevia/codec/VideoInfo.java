package com.norvevia.codec;

/** What a decoded picture came from: its frame type and timestamp. */
public class VideoInfo {
    public int frameType;
    public long uTimeStamp;
}
