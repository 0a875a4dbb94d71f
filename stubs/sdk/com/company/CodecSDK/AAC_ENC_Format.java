// Stand-in for the Dahua CodecSDK (com.company.CodecSDK): AAC encoder settings.
package com.company.CodecSDK;

/** AAC encoder settings. */
public class AAC_ENC_Format {
    public int frequency, channels, bitRate;
}
