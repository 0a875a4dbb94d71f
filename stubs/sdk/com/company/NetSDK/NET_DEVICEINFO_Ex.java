// Stand-in for the Dahua NetSDK (com.company.NetSDK): what a login learns about a recorder.
package com.company.NetSDK;

/** What a login learns about a recorder, including its disk count. */
public class NET_DEVICEINFO_Ex {
    public int nDiskNum;
}
