// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for the progress of a download by time.
package com.company.NetSDK;

/** Progress of a download by time; downloaded is -1 once it has finished; info is the record being written. */
public interface CB_fTimeDownLoadPosCallBack {
    void invoke(long handle, int total, int downloaded, int index, NET_RECORDFILE_INFO info);
}
