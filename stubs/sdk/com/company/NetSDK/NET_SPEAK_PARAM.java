// Stand-in for the Dahua NetSDK (com.company.NetSDK): speaker settings for talk.
package com.company.NetSDK;

/** Speaker settings for talk. */
public class NET_SPEAK_PARAM {
    public int nSpeakerChannel, nMode, nEnableWait;
}
