/*
 * Declares the public API that callers outside the package use. Two init overloads and two boolean
 * switches configure it, and most of the remaining methods take a non-null JSONObject request and
 * return a non-null JSONObject. Several getters also have a parameterless overload, a few calls
 * exist as plain and V2 forms, and three signatures break the pattern: getTokenInfo takes a
 * String, and both OTA URL generators return a String. Many method names match those of the
 * package-private interfaces beside it (IEacSharing, INotification, IOverTheAir,
 * IServicePrivilege, IStreamList); being public, this type is the one of them visible from other
 * packages.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * An implementer must supply every method below, including each overload and V2 variant. The
 * interface enforces no call order, so any need to call init first belongs to the implementation.
 */
public interface IBronciWebApi {

    /**
     * Takes the same four strings, in the same order, as IEacSharing.init, with authType last.
     */
    void init(@NonNull String authority, @NonNull String appId, @NonNull String appSecret, @NonNull String authType);

    /**
     * Adds a signature string before authType. The package-private interfaces have no
     * five-argument form: their init methods take two to four strings.
     */
    void init(@NonNull String authority, @NonNull String appId, @NonNull String appSecret, @NonNull String signature, @NonNull String authType);

    /**
     * Takes a boolean; Notification and OverTheAir turn the same flag into 1 or 0 for their native
     * layer.
     */
    void setDebugOn(boolean debugOn);

    /**
     * A second switch that appears only here; none of the package-private interfaces declares it.
     */
    void setVerifyCertificateOn(boolean verifyCertificateOn);

    @NonNull
    JSONObject login(@NonNull JSONObject request);

    @NonNull
    JSONObject logout(@NonNull JSONObject request);

    /**
     * Parameterless overload of logout(JSONObject). Like getProfile(), getCamList() and the other
     * no-argument getters below, what it sends in place of a request is up to the implementation.
     */
    @NonNull
    JSONObject logout();

    @NonNull
    JSONObject getProfile(@NonNull JSONObject request);

    @NonNull
    JSONObject getProfile();

    /**
     * Takes the request as a String, not a JSONObject, the same as IEacSharing.getTokenInfo.
     */
    @NonNull
    JSONObject getTokenInfo(@NonNull String request);

    @NonNull
    JSONObject bindCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject unbindCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject getCamList(@NonNull JSONObject request);

    @NonNull
    JSONObject getCamList();

    @NonNull
    JSONObject getCameraNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraToggle(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraToggle(@NonNull JSONObject request);

    @NonNull
    JSONObject changeCameraPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingCameraList(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingCameraList();

    @NonNull
    JSONObject getSharingCameraListByOwner(@NonNull JSONObject request);

    @NonNull
    JSONObject shareCameraInvitation(@NonNull JSONObject request);

    @NonNull
    JSONObject getTheSharedUserListOfTheCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject setSharedUserNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharedUserList();

    @NonNull
    JSONObject cancelSharedCameraByAdmin(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedCameraBySharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject bindHub(@NonNull JSONObject request);

    @NonNull
    JSONObject unbindHub(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceHub(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubList(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubList();

    @NonNull
    JSONObject getHubNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject changeHubPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingHubList(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingHubList();

    @NonNull
    JSONObject shareHubInvitation(@NonNull JSONObject request);

    @NonNull
    JSONObject getTheSharedUserListOfTheHub(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedHubByAdmin(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedHubBySharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceBranchInfo(@NonNull JSONObject request);

    @NonNull
    JSONObject setDeviceBranchInfo(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceBranchInfo();

    @NonNull
    JSONObject getDeviceList(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceList();

    @NonNull
    JSONObject getSharingDeviceList(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingDeviceList();

    @NonNull
    JSONObject createDeviceGroup(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceGroupList(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceGroupList();

    @NonNull
    JSONObject removeDeviceGroup(@NonNull JSONObject request);

    @NonNull
    JSONObject moveCameraToAnotherGroup(@NonNull JSONObject request);

    /**
     * The replace and verify calls for hub and camera admin transfer are separate methods. The
     * contract does not link them, so any required sequence between them is left to the
     * implementation.
     */
    @NonNull
    JSONObject replaceHubAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject verifyReplaceHubAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject verifyReplaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject getNewFirmware(@NonNull JSONObject request);

    @NonNull
    JSONObject changePassword(@NonNull JSONObject request);

    /**
     * V2 form of shareCameraInvitation; both stay in the contract, so removing either breaks every
     * implementer and any caller of it.
     */
    @NonNull
    JSONObject shareCameraInvitationV2(@NonNull JSONObject request);

    @NonNull
    JSONObject getThumbSignatureOverall(@NonNull JSONObject request);

    @NonNull
    JSONObject getViewerSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject getViewerSpace();

    @NonNull
    JSONObject setViewerSpace(@NonNull JSONObject request);

    /**
     * Unlike getUsageInfo, this V2 form has no counterpart in IStreamList, which declares only
     * getUsageInfo.
     */
    @NonNull
    JSONObject getUsageInfoV2(@NonNull JSONObject request);

    @NonNull
    JSONObject getUsageInfo(@NonNull JSONObject request);

    /**
     * Returns a String rather than a JSONObject, matching IOverTheAir.generateBinFileURI, whose
     * implementation in OverTheAir returns the decoded native bytes without JSON parsing.
     */
    @NonNull
    String generateOTABinFileURL(@NonNull JSONObject request);

    @NonNull
    JSONObject getOwnerDeviceGroupPrivilegePlans(@NonNull JSONObject request);

    @NonNull
    JSONObject getOwnerDeviceGroupPrivilegePlans();

    @NonNull
    JSONObject signUp(@NonNull JSONObject request);

    @NonNull
    JSONObject signUpVerify(@NonNull JSONObject request);

    @NonNull
    JSONObject forgotPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject forgotPasswordVerification(@NonNull JSONObject request);

    @NonNull
    JSONObject getUploadingImageUrl(@NonNull JSONObject request);

    @NonNull
    JSONObject getUploadingImageUrl();

    @NonNull
    JSONObject changeUserPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject changeUserPhone(@NonNull JSONObject request);

    @NonNull
    JSONObject changeUserName(@NonNull JSONObject request);

    @NonNull
    JSONObject getUserDeviceBranchList(@NonNull JSONObject request);

    @NonNull
    JSONObject getUserDeviceBranchList();

    @NonNull
    JSONObject removeUserDeviceBranch(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceUserDeviceBranch(@NonNull JSONObject request);

    /**
     * Parameterless, like INotification.getVersion; the names differ, so a search for one will not
     * find the other.
     */
    @NonNull
    JSONObject getNotificationServerVersion();

    @NonNull
    JSONObject getEventListOverall(@NonNull JSONObject request);

    @NonNull
    JSONObject getThumbSignature(@NonNull JSONObject request);

    @NonNull
    JSONObject getEventGridOverall(@NonNull JSONObject request);

    /**
     * IStreamList declares getEventListVideo rather than getEventVideoList.
     */
    @NonNull
    JSONObject getEventList(@NonNull JSONObject request);

    @NonNull
    JSONObject getVideoList(@NonNull JSONObject request);

    @NonNull
    JSONObject getOTAVersionInfo(@NonNull JSONObject request);

    /**
     * The geofencing camera list and monitor are fetched with no request argument, while the
     * geofencing user list and guard each take one.
     */
    @NonNull
    JSONObject getGeofencingCameraList();

    @NonNull
    JSONObject getGeofencingUserList(@NonNull JSONObject request);

    @NonNull
    JSONObject getGeofencingGuard(@NonNull JSONObject request);

    @NonNull
    JSONObject getGeofencingMonitor();

    @NonNull
    JSONObject setGeofencingUsers(@NonNull JSONObject request);

    @NonNull
    JSONObject setGeofencingGuard(@NonNull JSONObject request);

    @NonNull
    JSONObject setGeofencingState(@NonNull JSONObject request);

    @NonNull
    JSONObject removeGeofencingUsers(@NonNull JSONObject request);

    @NonNull
    JSONObject updateNotificationToken(@NonNull JSONObject request);

    @NonNull
    JSONObject clearBadge(@NonNull JSONObject request);

    @NonNull
    JSONObject subscribeUserByAuth(@NonNull JSONObject request);

    @NonNull
    JSONObject unsubscribeUser(@NonNull JSONObject request);

    @NonNull
    JSONObject updateSubscriptionUser(@NonNull JSONObject request);

    @NonNull
    JSONObject deleteSession(@NonNull JSONObject request);

    /**
     * deleteSession and deleteSessionV2 both take a JSON request; IStreamList declares only
     * deleteSession.
     */
    @NonNull
    JSONObject deleteSessionV2(@NonNull JSONObject request);

    @NonNull
    JSONObject getEventListV2(@NonNull JSONObject request);

    @NonNull
    JSONObject getEventVideoList(@NonNull JSONObject request);

    @NonNull
    JSONObject subscribeUserByBindingRelation(@NonNull JSONObject request);

    /**
     * Unlike the first generator, this one takes requestID and ota as separate Strings ahead of
     * the JSON request, all non-null, and it also returns a String.
     */
    @NonNull
    String generateOTABinFileURLV2(@NonNull String requestID, @NonNull String ota, @NonNull JSONObject request);
}
