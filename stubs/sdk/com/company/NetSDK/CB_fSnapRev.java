// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for a snapshot picture.
package com.company.NetSDK;

/** Receives a snapshot; encodeType 0 means the snapshot failed. */
public interface CB_fSnapRev {
    void invoke(long loginHandle, byte[] jpeg, int length, int encodeType, int cmdSerial);
}
