/*
 * Holds the user input and session values that the cloud presenters read when they build requests:
 * hosts and ports, accounts and passwords, tokens, group and camera ids, paging and time ranges.
 * Two marker rules let a reader tell a field that was never set from one that was. Strings set
 * through toSetString become "" instead of null, so null means never set. Numeric fields start at
 * INT_NULL (-1), and toSetInt/toSetLong store an explicit -1 as INT_VISIBLE (-2); hasPageField and
 * hasLimitField rely on this. Some setters bypass these rules and store the value as given, null
 * included.
 */
package com.bribevel.doorbell.cloud;

import android.text.TextUtils;

import java.io.Serializable;

public class TcInputDataSaver implements Serializable {
    /**
     * Marks a numeric field that has never been set; it is the starting value of page, limit,
     * startTime, endTime and eventTime.
     */
    public static final int INT_NULL = -1;
    /**
     * Stored in place of a caller's explicit -1, so setPage(-1) keeps -2 and hasPageField still
     * returns true.
     */
    public static final int INT_VISIBLE = -2;

    private String company = null;

    private String appName = null;
    private String eacHost = null;
    private String eacPort = null;
    private String userDomain = null;//user domain can be null for the case user not input
    private String userInputDomain = null;
    private String userAccount = null;
    private String userPassword = null;
    private String userName = null;
    private String userPhone = null;
    private String randCode = null;
    private String userNewPassword = null;
    private String userSignupAcc = null;
    private String userSignupPwd = null;

    private String eacToken = null;
    /**
     * eacTimestamp, c2cTokenExpire and spTokenExpire have no marker and read as 0 until set.
     */
    private long eacTimestamp;
    private String sharingListHost = null;
    private String sharingListPort = null;
    private String cameraLoginAccount = null;
    private String cameraLoginPassword = null;
    private String shareUserAccount = null;
    private String shareUserDomain = null;
    private String cancelUserAccount = null;
    private String cancelUserDomain = null;
    private String spaceValue = null;
    private String spaceKey = null;
    private String groupId = null;
    private String mCameraNickName;
    /**
     * A Boolean wrapper whose setter accepts null, so getEnableLowerCaseMode can return null and
     * unboxing that result would throw a NullPointerException.
     */
    private Boolean enableLowerCaseMode = false;
    /**
     * mFCMToken and spToken start as "" rather than null, and their setters store the value as
     * given, so they are null only if null is passed in.
     */
    private String mFCMToken = "";

    private String streamListHost = null;
    private String streamListPort = null;
    private String replacedBranch = null;
    private String viewerBranch = null;
    private String c2cToken = null;
    private String camDomain = null;
    private String camAccount = null;
    private String sessionId = null;
    private int page = INT_NULL;
    private int limit = INT_NULL;
    /**
     * These long fields use the int marker widened to -1L, and getChangedLong tests them against
     * the same INT_NULL.
     */
    private long startTime = INT_NULL;
    private long endTime = INT_NULL;
    private long eventTime = INT_NULL;
    private String videoUrl = null;
    private long c2cTokenExpire;

    private String spToken = "";
    private long spTokenExpire;
    private String spHost = null;
    private String spPort = null;

    public long getEacTimestamp() {
        return eacTimestamp;
    }

    public void setEacTimestamp(long eacTimestamp) {
        this.eacTimestamp = eacTimestamp;
    }

    public String getSpHost() {
        return spHost;
    }

    public void setSpHost(String spHost) {
        this.spHost = spHost;
    }

    public String getSpPort() {
        return spPort;
    }

    public void setSpPort(String spPort) {
        this.spPort = spPort;
    }

    public String getCameraNickName() {
        return mCameraNickName;
    }

    public void setCameraNickName(String mCameraNickName) {
        this.mCameraNickName = mCameraNickName;
    }

    public String getmFCMToken() {
        return mFCMToken;
    }

    public void setmFCMToken(String mFCMToken) {
        this.mFCMToken = mFCMToken;
    }

    public Boolean getEnableLowerCaseMode() {
        return enableLowerCaseMode;
    }

    public void setEnableLowerCaseMode(Boolean enableLowerCaseMode) {
        this.enableLowerCaseMode = enableLowerCaseMode;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Stored as given, not through toSetString, so null stays null; the same applies to company,
     * phone, nickname, the tokens and the sp host and port.
     */
    public void setGroupId(String s) {
        groupId = s;
    }

    public String getReplacedBranch() {
        return replacedBranch;
    }

    public void setReplacedBranch(String s) {
        replacedBranch = s;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }


    public long getC2cTokenExpire() {
        return c2cTokenExpire;
    }

    public void setC2cTokenExpire(long c2cTokenExpire) {
        this.c2cTokenExpire = c2cTokenExpire;
    }

    public String getEacToken() {
        return eacToken;
    }

    public void setEacToken(String eacToken) {
        this.eacToken = eacToken;
    }


    public void setAppName(String value) {
        appName = toSetString(value);
    }

    public void setEACHost(String value) {
        eacHost = toSetString(value);
    }

    public void setEACPort(String value) {
        eacPort = toSetString(value);
    }

    public void setUserDomain(String value) {
        userDomain = toSetString(value);
    }

    public void setUserInputDomain(String value) {
        userInputDomain = toSetString(value);
    }

    public void setUserAccount(String value) {
        userAccount = toSetString(value);
    }

    /**
     * TcEACResetPwdPresener calls this with the new password after a reply with State 200.
     */
    public void setUserPassword(String value) {
        userPassword = toSetString(value);
    }

    public void setUserName(String value) {
        userName = toSetString(value);
    }
    public void setRandCode(String value) {
        randCode = toSetString(value);
    }
    /**
     * This setter's getter is named getUserSignupAcc, and setSignupPwd's is getUserSignupPwd.
     */
    public void setSignupAcc(String value) {
        userSignupAcc = toSetString(value);
    }
    public void setSignupPwd(String value) {
        userSignupPwd = toSetString(value);
    }
    public void setUserNewPassword(String value) {
        userNewPassword = toSetString(value);
    }

    public void setSharingHost(String value) {
        sharingListHost = toSetString(value);
    }

    public void setSharingPort(String value) {
        sharingListPort = toSetString(value);
    }

    public void setCameraLoginAccount(String value) {
        cameraLoginAccount = toSetString(value);
    }

    public void setCameraLoginPassword(String value) {
        cameraLoginPassword = toSetString(value);
    }

    public void setShareUserAccount(String value) {
        shareUserAccount = toSetString(value);
    }

    public void setShareUserDomain(String value) {
        shareUserDomain = toSetString(value);
    }

    public void setCancelUserAccount(String value) {
        cancelUserAccount = toSetString(value);
    }

    public void setCancelUserDomain(String value) {
        cancelUserDomain = toSetString(value);
    }

    public void setViewerBranch(String value) {
        viewerBranch = toSetString(value);
    }

    public void setC2CToken(String value) {
        c2cToken = toSetString(value);
    }

    public void setCamDomain(String value) {
        camDomain = toSetString(value);
    }

    public void setCamAccount(String value) {
        camAccount = toSetString(value);
    }

    public void setSessionId(String value) {
        sessionId = toSetString(value);
    }

    public void setStreamListHost(String value) {
        streamListHost = toSetString(value);
    }

    /**
     * For example, setPage(5) stores 5 and setPage(-1) stores -2.
     */
    public void setPage(int value) {
        page = toSetInt(value);
    }

    public void setLimit(int value) {
        limit = toSetInt(value);
    }

    public void setStreamListPort(String value) {
        streamListPort = toSetString(value);
    }

    /**
     * The same mapping holds for longs: setStartTime(-1L) stores -2L, and any other value is kept.
     */
    public void setStartTime(long value) {
        startTime = toSetLong(value);
    }

    public void setEndTime(long value) {
        endTime = toSetLong(value);
    }

    public void setEventTime(long value) {
        eventTime = toSetLong(value);
    }

    public void setVideoUrl(String value) {
        videoUrl = toSetString(value);
    }

    public String getAppName() {
        return appName;
    }

    public String getEACHost() {
        return eacHost;
    }

    public String getEACPort() {
        return eacPort;
    }


    public String getUserDomain() {
        return userDomain;
    }

    public String getUserInputDomain() {
        return userInputDomain;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserName() {
        return userName;
    }
    public String getRandCode() {
        return randCode;
    }
    public String getUserSignupAcc() { return userSignupAcc; }
    public String getUserSignupPwd() { return userSignupPwd;}
    public String getUserNewPassword() { return userNewPassword; }

    public String getSharingHost() {
        return sharingListHost;
    }

    public String getSharingPort() {
        return sharingListPort;
    }

    public String getCamLoginAccount() {
        return cameraLoginAccount;
    }

    public String getCamLoginPassword() {
        return cameraLoginPassword;
    }

    public String getShareUserAccount() {
        return shareUserAccount;
    }

    public String getShareUserDomain() {
        return shareUserDomain;
    }

    public String getCancelUserAccount() {
        return cancelUserAccount;
    }

    public String getCancelUserDomain() {
        return cancelUserDomain;
    }

    /**
     * Unlike the other getters, this one returns "" for an unset field, so through it an unset
     * value and a value set to "" look the same.
     */
    public String getViewerBranch() {
        if (viewerBranch == null) {
            return "";
        }
        return viewerBranch;
    }

    public String getC2CToken() {
        return c2cToken;
    }

    public String getSpToken() {
        return spToken;
    }

    public void setSpToken(String spToken) {
        this.spToken = spToken;
    }

    public long getSpTokenExpire() {
        return spTokenExpire;
    }

    public void setSpTokenExpire(long spTokenExpire) {
        this.spTokenExpire = spTokenExpire;
    }

    public String getCamDomain() {
        return camDomain;
    }

    public String getCamAccount() {
        return camAccount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStreamListHost() {
        return streamListHost;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public String getStreamListPort() {
        return streamListPort;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * True for any set value, including -2 from an explicit -1; only the starting value -1 counts
     * as absent.
     */
    public boolean hasPageField() {
        return page != INT_NULL;
    }

    public boolean hasLimitField() {
        return limit != INT_NULL;
    }

    /**
     * Returns defaultStr for null or empty input and the input otherwise; for example ("", "x")
     * gives "x", and ("a", "x") gives "a".
     */
    private String getChangedString(String inputStr, String defaultStr) {
        String retValue = inputStr;

        if (retValue == null) {
            // this field without setting value...
            retValue = defaultStr;
        } else {
            if (TextUtils.isEmpty(inputStr)) {
                // this field was set to an empty string
                retValue = defaultStr;
            }
        }

        return retValue;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        // Goes through toSetString, so after setSpaceKey(null) the getter returns "" rather than
        // null; setSpaceValue below works the same way.
        this.spaceKey = toSetString(spaceKey);
    }

    public String getSpaceValue() {
        return spaceValue;
    }

    public void setSpaceValue(String spaceValue) {
        this.spaceValue = toSetString(spaceValue);
    }

    /**
     * Only the unset marker is replaced: (-1, 10) gives 10, while (-2, 10) gives -2, the stored
     * form of an explicit -1.
     */
    private int getChangedInt(int input, int defaultNum) {
        int retValue = input;

        if (retValue == INT_NULL) {
            // this field without setting value...
            retValue = defaultNum;
        }

        return retValue;
    }

    /**
     * Same rule for longs: (-1L, 0L) gives 0L, and any other input, -2L included, is returned
     * unchanged.
     */
    private long getChangedLong(long input, long defaultNum) {
        long retValue = input;

        if (retValue == INT_NULL) {
            // this field without setting value...
            retValue = defaultNum;
        }

        return retValue;
    }

    /**
     * Only -1 is remapped; a caller passing -2 also stores -2, so an explicit -1 and an explicit
     * -2 cannot be told apart afterwards.
     */
    private int toSetInt(int newInt) {
        int retInt = newInt;

        if (retInt == INT_NULL) {
            // an explicitly set -1 must not look like the unset marker
            retInt = INT_VISIBLE;
        }

        return retInt;
    }

    private long toSetLong(long input) {
        long retValue = input;

        if (retValue == INT_NULL) {
            // an explicitly set -1 must not look like the unset marker
            retValue = INT_VISIBLE;
        }

        return retValue;
    }

    /**
     * null becomes "" and any other string is kept; a field backed by this method is therefore
     * null only while its setter has never been called.
     */
    private String toSetString(String newString) {
        String retString = newString;

        if (retString == null) {
            // a set field is never null, at least an empty string
            retString = "";
        }

        return retString;
    }
}
