package com.norvevia.codec;

/** Receives each picture {@link VideoCodec} decodes, as RGBA bytes. */
public interface VideoCallback {
    void onVideoDecoded(int frameId, byte[] rgba, int rgbaLength, int width, int height, VideoInfo info);
}
