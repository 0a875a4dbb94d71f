// Stand-in for the Dahua NetSDK (com.company.NetSDK): the talk audio formats a device supports.
package com.company.NetSDK;

/** The talk audio formats a device supports, filled in by a state query. */
public class SDKDEV_TALKFORMAT_LIST {
    public Format[] type = new Format[64];

    public SDKDEV_TALKFORMAT_LIST() {
        for (int i = 0; i < type.length; i++) type[i] = new Format();
    }

    /** One format: encoding (0/1 PCM, 2 G.711A, 3 AMR, 4 G.711U, 8 AAC), sample bits and rate. */
    public static class Format {
        public int encodeType, nAudioBit, dwSampleRate;
    }
}
