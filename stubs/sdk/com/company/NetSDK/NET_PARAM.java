// Stand-in for the Dahua NetSDK (com.company.NetSDK): network timing of logins.
package com.company.NetSDK;

/** Connect timeout and tries, and the wait for answers, in milliseconds. */
public class NET_PARAM {
    public int nConnectTime, nConnectTryNum, nWaittime;
}
