// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for live stream data.
package com.company.NetSDK;

/** Receives the bytes of a live stream; data type 0 is the stream itself. */
public interface CB_fRealDataCallBackEx {
    void invoke(long realHandle, int dataType, byte[] buffer, int size, int param);
}
