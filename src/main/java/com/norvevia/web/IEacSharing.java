/*
 * Declares the package-private contract for account, camera, hub, sharing, device-group and
 * device-branch calls. Each takes a non-null JSONObject (one also takes a long) and returns a
 * non-null JSONObject, apart from init, setDebugOn and getTokenInfo, which takes a String. It
 * mirrors a subset of IBronciWebApi but differs in places: it has no parameterless overloads and
 * no certificate switch, it adds a second bindHub with a time argument, and it adds timezone calls
 * without a camera or hub prefix.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Package-private, so only code in com.norvevia.web can implement or use it. Its init has no
 * signature variant, unlike the public facade.
 */
interface IEacSharing {
    /**
     * Same four strings in the same order as IBronciWebApi's four-argument init, so a call can be
     * passed along unchanged.
     */
    void init(@NonNull String authority, @NonNull String appId, @NonNull String appSecret, @NonNull String authType);

    /**
     * A boolean switch, as in every interface of this package; Notification and OverTheAir pass it
     * on as 1 or 0.
     */
    void setDebugOn(boolean debugOn);

    @NonNull
    JSONObject signUp(@NonNull JSONObject request);

    @NonNull
    JSONObject signUpVerify(@NonNull JSONObject request);

    @NonNull
    JSONObject login(@NonNull JSONObject request);

    @NonNull
    JSONObject logout(@NonNull JSONObject request);

    @NonNull
    JSONObject bindCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject unbindCamera(@NonNull JSONObject request);

    /**
     * The only request method here that takes a String instead of a JSONObject.
     */
    @NonNull
    JSONObject getTokenInfo(@NonNull String request);

    @NonNull
    JSONObject getSharingCameraList(@NonNull JSONObject request);

    @NonNull
    JSONObject shareCameraInvitation(@NonNull JSONObject request);

    @NonNull
    JSONObject getTheSharedUserListOfTheCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject shareHubInvitation(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedCameraByAdmin(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedCameraBySharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedHubByAdmin(@NonNull JSONObject request);

    @NonNull
    JSONObject cancelSharedHubBySharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject bindHub(@NonNull JSONObject request);

    /**
     * Adds a long haltTimeMs to bindHub. IBronciWebApi declares only the one-argument bindHub, so
     * this form is not part of the public facade.
     */
    @NonNull
    JSONObject bindHub(@NonNull JSONObject request, long haltTimeMs);

    @NonNull
    JSONObject unbindHub(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubList(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject getSharingDeviceList(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceBranchInfo(@NonNull JSONObject request);

    @NonNull
    JSONObject setDeviceBranchInfo(@NonNull JSONObject request);

    @NonNull
    JSONObject createDeviceGroup(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceGroupList(@NonNull JSONObject request);

    @NonNull
    JSONObject removeDeviceGroup(@NonNull JSONObject request);

    /**
     * Camera replacement and its admin-transfer pair are declared here, but not the hub forms of
     * admin transfer that IBronciWebApi also has.
     */
    @NonNull
    JSONObject replaceCamera(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject verifyReplaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request);

    @NonNull
    JSONObject getDeviceList(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraPlacement(@NonNull JSONObject request);

    @NonNull
    JSONObject getCameraSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject setCameraSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject getCamList(@NonNull JSONObject request);

    @NonNull
    JSONObject changeUserName(@NonNull JSONObject request);

    @NonNull
    JSONObject changePassword(@NonNull JSONObject request);

    @NonNull
    JSONObject changeUserPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject changeUserPhone(@NonNull JSONObject request);

    @NonNull
    JSONObject forgotPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject forgotPasswordVerification(@NonNull JSONObject request);

    @NonNull
    JSONObject changeCameraPassword(@NonNull JSONObject request);

    @NonNull
    JSONObject getHubNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject setHubNickname(@NonNull JSONObject request);

    @NonNull
    JSONObject setViewerSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject getViewerSpace(@NonNull JSONObject request);

    @NonNull
    JSONObject getProfile(@NonNull JSONObject request);

    @NonNull
    JSONObject moveCameraToAnotherGroup(@NonNull JSONObject request);

    @NonNull
    JSONObject getUserDeviceBranchList(@NonNull JSONObject request);

    @NonNull
    JSONObject removeUserDeviceBranch(@NonNull JSONObject request);

    @NonNull
    JSONObject replaceUserDeviceBranch(@NonNull JSONObject request);

    @NonNull
    JSONObject getUploadingImageUrl(@NonNull JSONObject request);

    /**
     * setTimezone and getTimezone carry no device prefix and have no counterpart in IBronciWebApi,
     * which names only camera and hub timezone calls. This interface also has setHubTimezone and
     * getHubTimezone but no camera timezone pair.
     */
    @NonNull
    JSONObject setTimezone(@NonNull JSONObject request);

    @NonNull
    JSONObject getTimezone(@NonNull JSONObject request);
}
