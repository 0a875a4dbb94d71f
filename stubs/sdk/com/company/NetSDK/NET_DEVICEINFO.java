// Stand-in for the Dahua NetSDK (com.company.NetSDK): what a login learns about a device.
package com.company.NetSDK;

/** What a login learns about a device. */
public class NET_DEVICEINFO {
}
