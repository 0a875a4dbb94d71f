// Stand-in for the Dahua CodecSDK (com.company.CodecSDK): AMR encoder settings.
package com.company.CodecSDK;

/** AMR encoder settings. */
public class Setformat {
    public int outbits, dtx;
}
