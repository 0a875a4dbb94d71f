// Stand-in for the Dahua NetSDK (com.company.NetSDK): one recording on a device.
package com.company.NetSDK;

/** One recording: its time range, filled in by a record query. */
public class NET_RECORDFILE_INFO {
    public NET_TIME starttime = new NET_TIME();
    public NET_TIME endtime = new NET_TIME();
}
