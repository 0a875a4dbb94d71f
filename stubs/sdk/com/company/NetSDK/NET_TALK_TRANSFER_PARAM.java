// Stand-in for the Dahua NetSDK (com.company.NetSDK): talk transfer settings.
package com.company.NetSDK;

/** Talk transfer settings. */
public class NET_TALK_TRANSFER_PARAM {
}
