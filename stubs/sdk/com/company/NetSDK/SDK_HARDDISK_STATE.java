// Stand-in for the Dahua NetSDK (com.company.NetSDK): a recorder's disk state.
package com.company.NetSDK;

/** A recorder's disk state. */
public class SDK_HARDDISK_STATE {
    public int dwDiskNum;
}
