// Stand-in for the Dahua NetSDK (com.company.NetSDK): a snapshot request.
package com.company.NetSDK;

/** A snapshot request: channel, quality, size, mode, interval and a serial echoed back. */
public class SNAP_PARAMS {
    public int Channel, Quality, ImageSize, mode, InterSnap, CmdSerial;
}
