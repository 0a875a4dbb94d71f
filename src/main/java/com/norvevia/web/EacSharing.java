/*
 * Exposes one account, device-sharing and camera/hub management API to Java, and sends every call
 * through a native library loaded when the class is first initialized. Callers get the single
 * instance from getInstance, can set debug mode and pass client credentials and a base URL through
 * init, then call the request methods. Each request method serializes its JSONObject to a string,
 * hands it to a matching private native method, decodes the returned bytes into a String and
 * parses that back into a JSONObject through the shared toJSONObject helper. The only state held
 * on the Java side is the singleton reference; everything else stays inside the native side.
 */
package com.norvevia.web;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

import static com.norvevia.web.utils.Preconditions.checkNotNull;

/**
 * Every public request method here follows the same three steps: reject a missing argument with
 * checkNotNull, call the native twin with the argument's string form, and turn the native byte
 * result into a JSONObject. Adding an endpoint means adding a native declaration whose name
 * matches an exported symbol in the library, plus one wrapper that repeats those steps.
 */
@VisibleForTesting
public class EacSharing implements IEacSharing {
    /**
     * These public static final String and int fields are compile-time constants, so Java copies
     * their values into any class that reads them; after changing one, callers must be recompiled
     * to see the new value.
     */
    public static final String VERSION = "1.0.0";
    public static final int CORE_VERSION = 1;
    public static final int BUILD = 1000001;

    /**
     * Holds the one instance handed out by getInstance; it stays null until the first call and is
     * never reset afterwards.
     */
    private static EacSharing mEacSharing;

    static {
        // Runs once, during class initialization, before any native method can be called. On
        // Android the name resolves to libbronci-web-service.so. If loading fails, the resulting
        // UnsatisfiedLinkError surfaces at class initialization, so even getInstance cannot be
        // reached.
        System.loadLibrary("bronci-web-service");
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private EacSharing() {

    }

    /**
     * Creates the instance lazily on the first call and returns that same reference on every later
     * call, as long as mEacSharing is not null.
     */
    public static EacSharing getInstance() {
        if (mEacSharing == null) {
            mEacSharing = new EacSharing();
        }
        return mEacSharing;
    }

    @Override
    public void setDebugOn(boolean debugOn) {
        // The native side takes an int rather than a boolean, so true is passed as 1 and false as
        // 0.
        nativeSetDebugOn(debugOn ? 1 : 0);
    }

    @Override
    public void init(
            @NonNull final String clientId,
            @NonNull final String clientKey,
            @NonNull final String clientSecret,
            @NonNull final String baseUrl
    ) {
        // Java evaluates the arguments left to right, so all four values pass through checkNotNull
        // before nativeInit is entered; the values forwarded are the ones checkNotNull returns.
        nativeInit(
                checkNotNull(clientId),
                checkNotNull(clientKey),
                checkNotNull(clientSecret),
                checkNotNull(baseUrl)
        );
    }

    @NonNull
    @Override
    public JSONObject login(@NonNull final JSONObject requestJson) {
        // The argument is checked before requestJson.toString() runs, so a null request never
        // reaches the string conversion or the native call.
        checkNotNull(requestJson);
        Log.e("Test", "emoji = \uD83D\uDE0D");
        // nativeLogin returns raw bytes. new String without a charset decodes them with the
        // platform default, which on Android is UTF-8, and the resulting text is then parsed by
        // the String overload of toJSONObject.
        String response = new String(nativeLogin(requestJson.toString()));
        return toJSONObject(response);
    }

    @NonNull
    @Override
    public JSONObject signUp(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // Follows the same pattern as login: check, serialize with toString, call native, decode
        // the bytes with the default charset, then parse. A reply that is not valid JSON becomes a
        // RuntimeException inside toJSONObject.
        return toJSONObject(new String(nativeSignUp(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject signUpVerify(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSignUpVerify(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject createDeviceGroup(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeCreateDeviceGroup(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject bindCamera(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeBindCamera(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getCamList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // requestJson.toString() yields compact JSON text, so the native side always receives a
        // single JSON document built from whatever keys the caller put in the object.
        return toJSONObject(new String(nativeGetCamList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getDeviceGroupList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetDeviceGroupList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject moveCameraToAnotherGroup(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeMoveCameraToAnotherGroup(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject unbindCamera(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeUnbindCamera(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setViewerSpace(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetViewerSpace(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getViewerSpace(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetViewerSpace(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setCameraSpace(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetCameraSpace(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getCameraSpace(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetCameraSpace(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject replaceUserDeviceBranch(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeReplaceUserDeviceBranch(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getUserDeviceBranchList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetUserDeviceBranchList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject removeDeviceGroup(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeRemoveDeviceGroup(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject shareCameraInvitation(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeShareCameraInvitation(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject shareHubInvitation(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeShareHubInvitation(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject cancelSharedCameraByAdmin(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeCancelSharedCameraByAdmin(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject cancelSharedCameraBySharedUser(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // Split across lines only because the call is long; this is the same check, serialize,
        // native call, decode and parse sequence as the shorter wrappers.
        return toJSONObject(
                new String(nativeCancelSharedCameraBySharedUser(requestJson.toString()))
        );
    }

    @NonNull
    @Override
    public JSONObject cancelSharedHubByAdmin(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeCancelSharedHubByAdmin(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject cancelSharedHubBySharedUser(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeCancelSharedHubBySharedUser(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getSharingDeviceList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetSharingDeviceList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getSharingCameraList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetSharingCameraList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getTheSharedUserListOfTheCamera(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // Same pattern again; the native method gets the request's JSON text and returns bytes
        // that are decoded before parsing.
        return toJSONObject(
                new String(nativeGetTheSharedUserListOfTheCamera(requestJson.toString()))
        );
    }

    @NonNull
    @Override
    public JSONObject forgotPassword(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeForgotPassword(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject forgotPasswordVerification(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeForgotPasswordVerification(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject changePassword(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeChangePassword(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getProfile(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetProfile(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject changeUserName(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeChangeUserName(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject changeUserPhone(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeChangeUserPhone(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject changeUserPassword(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeChangeUserPassword(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject logout(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeLogout(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject changeCameraPassword(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeChangeCameraPassword(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getTokenInfo(@NonNull String accessToken) {
        // Unlike the other request methods, this one takes the access token as a plain String and
        // passes it to the native side unchanged, not wrapped in JSON, so its value must already
        // be in the form nativeGetTokenInfo expects.
        checkNotNull(accessToken);
        return toJSONObject(new String(nativeGetTokenInfo(accessToken)));
    }

    @NonNull
    @Override
    public JSONObject replaceCameraAdminAccountWithSharedUser(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(
                new String(nativeReplaceCameraAdminAccountWithSharedUser(requestJson.toString()))
        );
    }

    @NonNull
    @Override
    public JSONObject verifyReplaceCameraAdminAccountWithSharedUser(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // The nested layout does not change the order: the request is serialized first, the native
        // call runs, and its byte result is decoded and then parsed.
        return toJSONObject(
                new String(
                        nativeVerifyReplaceCameraAdminAccountWithSharedUser(
                                requestJson.toString()
                        )
                )
        );
    }

    @NonNull
    @Override
    public JSONObject setCameraNickname(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetCameraNickname(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setDeviceBranchInfo(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetDeviceBranchInfo(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getDeviceBranchInfo(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetDeviceBranchInfo(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getDeviceList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetDeviceList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject removeUserDeviceBranch(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeRemoveUserDeviceBranch(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getHubList(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetHubList(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject bindHub(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // This one-argument overload calls nativeBindHub. The two-argument overload below calls a
        // separate native entry point that also receives a timestamp.
        return toJSONObject(new String(nativeBindHub(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject bindHub(@NonNull JSONObject requestJson, long timestamp) {
        checkNotNull(requestJson);
        // timestamp + "" turns the long into its decimal string, so 42L is sent as "42" and -5L as
        // "-5". The native byte array goes straight to the byte[] overload of toJSONObject, which
        // decodes it exactly as the explicit new String calls elsewhere do.
        return toJSONObject(nativeBindHubWithTimestamp(requestJson.toString(), timestamp + ""));
    }

    @NonNull
    @Override
    public JSONObject unbindHub(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // The same wrapper shape as bindHub, calling nativeUnbindHub.
        return toJSONObject(new String(nativeUnbindHub(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getTimezone(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetTimezone(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setTimezone(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetTimezone(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getCameraNickname(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetCameraNickname(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getHubTimezone(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetHubTimezone(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setHubTimezone(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetHubTimezone(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getCameraPlacement(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetCameraPlacement(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setCameraPlacement(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeSetCameraPlacement(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject getUploadingImageUrl(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeGetUploadingImageUrl(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject replaceCamera(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        return toJSONObject(new String(nativeReplaceCamera(requestJson.toString())));
    }

    /**
     * Decodes the bytes with the platform default charset and delegates to the String overload, so
     * both paths parse identically.
     */
    private JSONObject toJSONObject(@NonNull byte[] responseJson) {
        return toJSONObject(new String(responseJson));
    }

    /**
     * Every public request method ends here. An unparseable native reply, such as an empty string
     * or plain text, is turned into an unchecked RuntimeException, so callers see no checked
     * JSONException in these signatures.
     */
    private JSONObject toJSONObject(@NonNull String responseStr) {
        try {
            // org.json's constructor requires the text to be a JSON object; a top-level array such
            // as "[]" also throws JSONException and ends up in the catch below.
            return new JSONObject(responseStr);
        } catch (JSONException e) {
            // Only the fixed message is kept; the JSONException is not attached as the cause, so
            // the text that failed to parse is not visible from this exception.
            throw new RuntimeException("Get response json failed.");
        }
    }

    @NonNull
    @Override
    public JSONObject getHubNickname(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // Placed after the helpers but built the same way: check, serialize, native call, decode,
        // parse.
        return toJSONObject(new String(nativeGetHubNickname(requestJson.toString())));
    }

    @NonNull
    @Override
    public JSONObject setHubNickname(@NonNull JSONObject requestJson) {
        checkNotNull(requestJson);
        // Setter counterpart of getHubNickname, with the same conversion steps; the fields it
        // needs are whatever the caller placed in requestJson.
        return toJSONObject(new String(nativeSetHubNickname(requestJson.toString())));
    }

    /**
     * Each private native method is resolved from the loaded library by the standard JNI name
     * built from the package, class and method name, unless the library registers it explicitly.
     * Renaming the method, the class or the package breaks linking, and the error appears only
     * when the method is first called.
     */
    private native void nativeSetDebugOn(int debugOn);

    /**
     * Takes the four values passed to init, each already run through checkNotNull.
     */
    private native void nativeInit(String clientId, String clientKey, String clientSecret, String baseUrl);

    /**
     * Returns bytes rather than a String; the Java side decodes them, so the encoding the native
     * code writes must match the platform default charset.
     */
    private native byte[] nativeLogin(String loginJsonString);

    private native byte[] nativeSignUp(String signUpJsonString);

    private native byte[] nativeSignUpVerify(String signUpVerifyJsonString);

    private native byte[] nativeCreateDeviceGroup(String createDeviceGroupJsonString);

    private native byte[] nativeBindCamera(String bindCameraRequestJsonStr);

    private native byte[] nativeGetCamList(String requestStr);

    private native byte[] nativeGetDeviceGroupList(String requestStr);

    private native byte[] nativeMoveCameraToAnotherGroup(String requestStr);

    private native byte[] nativeUnbindCamera(String requestStr);

    private native byte[] nativeSetViewerSpace(String requestStr);

    private native byte[] nativeGetViewerSpace(String requestStr);

    private native byte[] nativeSetCameraSpace(String requestStr);

    private native byte[] nativeGetCameraSpace(String requestStr);

    private native byte[] nativeReplaceUserDeviceBranch(String requestStr);

    private native byte[] nativeGetUserDeviceBranchList(String requestStr);

    private native byte[] nativeRemoveDeviceGroup(String requestStr);

    private native byte[] nativeShareCameraInvitation(String requestStr);

    private native byte[] nativeShareHubInvitation(String requestStr);

    private native byte[] nativeCancelSharedCameraByAdmin(String requestStr);

    private native byte[] nativeCancelSharedCameraBySharedUser(String requestStr);

    private native byte[] nativeCancelSharedHubByAdmin(String requestStr);

    private native byte[] nativeCancelSharedHubBySharedUser(String requestStr);

    private native byte[] nativeGetSharingDeviceList(String requestStr);

    private native byte[] nativeGetSharingCameraList(String requestStr);

    private native byte[] nativeGetTheSharedUserListOfTheCamera(String requestStr);

    private native byte[] nativeForgotPassword(String requestStr);

    private native byte[] nativeForgotPasswordVerification(String requestStr);

    private native byte[] nativeChangePassword(String requestStr);

    private native byte[] nativeGetProfile(String requestStr);

    private native byte[] nativeChangeUserName(String requestStr);

    private native byte[] nativeChangeUserPhone(String requestStr);

    private native byte[] nativeChangeUserPassword(String requestStr);

    private native byte[] nativeLogout(String requestStr);

    private native byte[] nativeChangeCameraPassword(String requestStr);

    /**
     * The only request declaration whose parameter is a raw token rather than JSON text.
     */
    private native byte[] nativeGetTokenInfo(String accessToken);

    private native byte[] nativeReplaceCameraAdminAccountWithSharedUser(String requestStr);

    private native byte[] nativeVerifyReplaceCameraAdminAccountWithSharedUser(String requestStr);

    private native byte[] nativeSetCameraNickname(String requestStr);

    private native byte[] nativeSetDeviceBranchInfo(String requestStr);

    private native byte[] nativeGetDeviceBranchInfo(String requestStr);

    private native byte[] nativeGetDeviceList(String jsonStr);

    private native byte[] nativeRemoveUserDeviceBranch(String requestStr);

    private native byte[] nativeGetHubList(String jsonStr);

    private native byte[] nativeBindHub(String jsonStr);

    /**
     * Receives the timestamp as a decimal string built from the Java long, not as a numeric JNI
     * type.
     */
    private native byte[] nativeBindHubWithTimestamp(String jsonStr, String timestampStr);

    private native byte[] nativeUnbindHub(String jsonStr);

    private native byte[] nativeGetTimezone(String jsonStr);

    private native byte[] nativeSetTimezone(String jsonStr);

    private native byte[] nativeGetCameraNickname(String jsonStr);

    private native byte[] nativeGetHubTimezone(String jsonStr);

    private native byte[] nativeSetHubTimezone(String jsonStr);

    private native byte[] nativeGetCameraPlacement(String jsonStr);

    private native byte[] nativeSetCameraPlacement(String jsonStr);

    private native byte[] nativeGetUploadingImageUrl(String jsonStr);

    private native byte[] nativeReplaceCamera(String jsonStr);

    private native byte[] nativeGetHubNickname(String jsonStr);

    /**
     * As with the other declarations, the Java wrapper above has to pass the string form of its
     * JSONObject, and the byte[] returned must decode to a JSON object or the wrapper throws.
     */
    private native byte[] nativeSetHubNickname(String jsonStr);
}
