// Stand-in for the Dahua NetSDK (com.company.NetSDK): callback for a lost device connection.
package com.company.NetSDK;

/** Called when the connection of a login drops. */
public interface CB_fDisConnect {
    void invoke(long loginHandle, String deviceIp, int devicePort);
}
