// Stand-in for the Dahua NetSDK (com.company.NetSDK): a device's product capabilities.
package com.company.NetSDK;

/** A device's product capabilities. */
public class SDK_PRODUCTION_DEFNITION {
    public boolean bPtz;
}
