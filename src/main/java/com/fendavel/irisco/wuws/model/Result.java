/*
 * Collects the int status codes that results are compared against: 0 for no error, -1 as a generic
 * error, and positive codes for specific failures. All values are distinct, so any of them can
 * serve as a case label in one switch without a duplicate-label error. They are not listed in
 * numeric order, and some numbers, such as 10 and 18, are not assigned here.
 */
package com.fendavel.irisco.wuws.model;

public class Result {
    //region Errors
    public static final int ASNoError = 0;
    /**
     * Error is the only negative code, so a value below zero can only be this one.
     */
    public static final int Error = -1;
    public static final int ASDBError = 1;
    public static final int ASInternalError = 2;
    public static final int ASInvalidLoginID = 3;
    public static final int ASInvalidCPID = 4;
    public static final int ASInvalidUserID = 5;
    public static final int ASDuplicateRecord = 6;
    public static final int ASNoPassword = 7;
    public static final int ASInvalidPassword = 8;
    public static final int ASNoUserSpecified = 9;
    public static final int ASAccessDenied = 11;
    public static final int ASOnlyOneRowAllowed = 12;
    public static final int ASUnableToDeleteRecord = 13;
    public static final int ASPasswordsMismatch = 14;
    public static final int ASCreateQueueFailed = 15;
    public static final int ASSendMessageFailed = 16;
    public static final int ASReceiveTimeout = 17;
    public static final int ASInvalidTaskType = 20;
    public static final int ASNoProviderSpecified = 23;
    public static final int ASNoValidDataTable = 38;
    public static final int ASCouldNotDeleteReferences = 39;
    public static final int ASNotValidFilterSpecified = 40;
    public static final int ASInvalidFunctionParameters = 41;
    public static final int ASIncorrectFunctionParameters = 53;
    /**
     * The decimal codes are grouped by name, not by value; 29 sits between 53 and 30 here, so
     * finding the next free number needs a sort.
     */
    public static final int ASSystemException = 29;
    public static final int ASNoSppxAvailable = 30;
    public static final int ASNullObjectReference = 34;
    public static final int ASNoValidPort = 43;
    public static final int ASInvalidUpdaterKey = 54;
    public static final int ASRequestQueueEmpty = 19;
    public static final int ASEntityRecordLockedOut = 55;
    public static final int ASInternalQueueError = 49;
    public static final int ASUnknownQueueError = 50;

    public static final int ASCMResponseTimeOut = 72;

    public static final int ASDBAccessDenied = 57;
    public static final int ASDuplicateAccount = 69;
    public static final int ASLinkedEntitiesExist = 78;
    public static final int ASMaxCPsPerGroupExceeded = 70;
    public static final int ASNoRecordFound = 42;

    public static final int ASElvisCameraOffline = 68;
    public static final int ASElvisCameraPortOutOfRange = 60;
    public static final int ASElvisCouldNotSendNotification = 63;
    public static final int ASElvisDuplicateCameraMACAddress = 58;
    public static final int ASElvisDuplicateCameraPortNumber = 59;
    public static final int ASElvisMaximumCamerasPerCPReached = 67;
    public static final int ASElvisNoActiveSchedule = 62;
    public static final int ASElvisTriggerFailedNoRecentAlarm = 66;
    public static final int ASElvisTriggerFailedPanelDisarmed = 65;
    public static final int ASElvisTriggerToEarly = 64;
    public static final int ASElvisUserTriggerDisabled = 61;
    public static final int ASEntityMaxCountReached = 76;
    public static final int ASFuncDisabledByUserProfile = 77;
    public static final int ASMSDEventExpired = 79;
    public static final int ASMSDEventReportFailed = 80;

    /**
     * Codes from here on are written in hexadecimal: 0x0053 is 83, 0x004B is 75, 0x0049 is 73 and
     * 0x004A is 74, none of which clash with the decimal codes above.
     */
    public static final int ASNewEntityCreated = 0x0053;
    public static final int ASSpecificCPUserNotFound = 0x004B;
    public static final int ASOperationNotSupported = 0x0049;
    public static final int ASCPOfflineResponse = 0x004A;

    /**
     * 0x0015 is 21 and 0x001A is 26, filling numbers the decimal list leaves open; 0x0067 is 103,
     * the largest code in the class.
     */
    public static final int ASCPNeverConnected = 0x0015;
    public static final int ASCPLostConnection = 0x001A;
    public static final int ASControlPanelNotFound = 0x0016;
    public static final int ASCPAuthRejectedRequest = 0x0033;
    public static final int ASCPSyncRejectedRequest = 0x0034;
    public static final int ASCPRejectedRequest = 0x001C;
    public static final int ASCPCommandTimedOut = 0x0047;
    public static final int ASCPCacheNotConnected = 0x0051;
    public static final int ASCPCacheKeyMissing = 0x0052;
    public static final int ServerUnreachable = 0x0067;

    //endregion
}
