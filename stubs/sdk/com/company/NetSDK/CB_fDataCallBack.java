// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for playback stream data.
package com.company.NetSDK;

/** Receives the bytes of a playback stream; returns 1 when they were taken. */
public interface CB_fDataCallBack {
    int invoke(long handle, int dataType, byte[] buffer, int size);
}
