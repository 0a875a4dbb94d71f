// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for talk audio.
package com.company.NetSDK;

/** Receives talk audio; flag 1 marks audio coming from the device. */
public interface CB_pfAudioDataCallBack {
    void invoke(long talkHandle, byte[] data, byte audioFlag);
}
