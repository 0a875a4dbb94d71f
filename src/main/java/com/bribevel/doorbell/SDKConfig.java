/*
 * Holds the process-wide SDK settings in one lazily created instance: server domains and ports,
 * application name and version, and the local accounts and passwords for the app and the door
 * device. initialSDKDomains fills them all at once from the login server, and until it returns 1
 * each getter for those fields returns null. The local account and password setters let callers
 * override the derived values afterwards.
 */
package com.bribevel.doorbell;

import android.text.TextUtils;

public class SDKConfig {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SDKConfig instance;

    private String appLocalAcc;
    private String appLocalPwd;
    private String dbcLocalAcc;
    private String dbcLocalPwd;

    private String mAPPName;
    private String mAPPVersion;
    //Bronci account
    private String mCompany;
    //Bronci Conf
    private String mBronciCompany;
    private String mEACDomain;
    private String mEACPort;
    private String mStreamListDomain;
    private String mStreamListPort;
    private String mSPDomain;
    private String mSPPort;
    private String mUserDomain;
    private String mShareDomain;
    private String mSharePort;

    /**
     * Suffixes appended to mCompany before hashing to derive the local credentials.
     */
    public static final String SMPACCKEY = "'local~account@smp";
    public static final String SMPPWDKEY = "'local~password@smp";
    public static final String ODPACCKEY = "'local~account@odp";
    public static final String ODPPWDKEY = "'local~password@odp";

    public static SDKConfig getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (SDKConfig.class) {
                if (instance == null) {
                    instance = new SDKConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared instance for all callers; passing null makes the next getInstance build
     * a fresh, empty one.
     */
    public static void setInstance(SDKConfig instance) {
        SDKConfig.instance = instance;
    }

    public String getmAPPVersion() {
        return mAPPVersion;
    }

    public void setmAPPVersion(String mAPPVersion) {
        this.mAPPVersion = mAPPVersion;
    }

    public String getmAPPName() {
        return mAPPName;
    }

    public String getmUserDomain() {
        return mUserDomain;
    }

    public String getmShareDomain() {
        return mShareDomain;
    }

    public String getmSharePort() {
        return mSharePort;
    }

    public String getmBronciCompany() {
        return mBronciCompany;
    }

    public String getmEACDomain() {
        return mEACDomain;
    }

    public String getmEACPort() {
        return mEACPort;
    }

    public String getmStreamListDomain() {
        return mStreamListDomain;
    }

    public String getmStreamListPort() {
        return mStreamListPort;
    }

    public String getmSPDomain() {
        return mSPDomain;
    }

    public String getmSPPort() {
        return mSPPort;
    }

    public String getmCompany() {
        return mCompany;
    }

    public String getAppLocalAcc() {
        return appLocalAcc;
    }

    public void setAppLocalAcc(String appLocalAcc) {
        this.appLocalAcc = appLocalAcc;
    }

    public String getAppLocalPwd() {
        return appLocalPwd;
    }

    public void setAppLocalPwd(String appLocalPwd) {
        this.appLocalPwd = appLocalPwd;
    }

    public String getDbcLocalAcc() {
        return dbcLocalAcc;
    }

    public void setDbcLocalAcc(String dbcLocalAcc) {
        this.dbcLocalAcc = dbcLocalAcc;
    }

    public String getDbcLocalPwd() {
        return dbcLocalPwd;
    }

    public void setDbcLocalPwd(String dbcLocalPwd) {
        this.dbcLocalPwd = dbcLocalPwd;
    }

    /**
     *
     * @param loginServer
     * @param appName
     * @return -1:error,1:success,0: domain not exist.
     */
    public int initialSDKDomains(String loginServer, String appName) {

        // Null or empty input returns -1 before any field changes.
        if (TextUtils.isEmpty(loginServer) || TextUtils.isEmpty(appName)) {
            return -1;
        }

        // Only a login server containing this substring is recognised, and the text may appear
        // anywhere in it; any other non-empty server returns 0 and leaves every field as it was.
        if (loginServer.contains("c2c.doorbell-dev.example")) {

            mAPPName = appName;
            mCompany = "acme";
            mEACDomain = "control.service.example";
            mEACPort = "443";
            mStreamListDomain = "control.service.example";
            mStreamListPort = "443";
            mSPDomain = "control.service.example";
            mSPPort = "443";
            mUserDomain = "peer.service.example";
            mShareDomain = "control.service.example";
            mSharePort = "443";

            // Each credential is SHA1.encode of mCompany followed by one key constant, so the four
            // values depend only on the company string and change together with it.
            appLocalAcc = SHA1.encode(mCompany + SMPACCKEY);
            appLocalPwd = SHA1.encode(mCompany + SMPPWDKEY);

            dbcLocalAcc = SHA1.encode(mCompany + ODPACCKEY);
            dbcLocalPwd = SHA1.encode(mCompany + ODPPWDKEY);

            mBronciCompany = "bronci";
            mAPPVersion = "3.0.0";
        } else {
            return 0;
        }
        return 1;
    }
}
