// Stand-in for the Dahua NetSDK (com.company.NetSDK): a camera's encoding settings.
package com.company.NetSDK;

/** A camera's encoding settings: its main and extra streams. */
public class CFG_ENCODE_INFO {
    public int nValidCountMainStream, nValidCountExtraStream;
    public Stream[] stuMainStream = new Stream[0];
    public Stream[] stuExtraStream = new Stream[0];

    /** One stream's settings. */
    public static class Stream {
        public VideoFormat stuVideoFormat = new VideoFormat();
    }

    /** A stream's picture size. */
    public static class VideoFormat {
        public int nWidth, nHeight;
    }
}
