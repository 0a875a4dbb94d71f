// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for playback and download progress.
package com.company.NetSDK;

/** Progress of a playback or download; downloaded is -1 once it has finished. */
public interface CB_fDownLoadPosCallBack {
    void invoke(long handle, int total, int downloaded);
}
