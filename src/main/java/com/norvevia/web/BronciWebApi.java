/*
 * Forwards calls from Java to the native library loaded in the static initializer, which does the
 * work for each operation. A typical method turns its JSONObject request into compact JSON text
 * with toString and passes that text to a private native method of matching name. It then hands
 * the returned byte array to toJSONObject, which decodes and parses it into a new JSONObject.
 * Parameterless overloads send an empty string to the same native method as their deprecated
 * request-taking twins. The two OTA URL methods return the decoded text unparsed. Settings given
 * to init, setDebugOn and setVerifyCertificateOn go straight to native code and are not stored in
 * Java.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import com.norvevia.web.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBronciWebApi as a process-wide singleton whose public methods block until their
 * native call returns and then convert the result. None of them caches a reply, so each call
 * reaches the native layer again.
 */
public class BronciWebApi implements IBronciWebApi {

	static {
		// Runs once, when the class is first initialized, so the library is loaded before
		// getInstance can return anything. If the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and class initialization fails. Later attempts to use the
		// class then throw NoClassDefFoundError.
		System.loadLibrary("bronci-web-service");
	}

	/**
	 * Holds the single instance. It stays null until the first getInstance call creates it and is
	 * never reset afterwards.
	 */
	private static BronciWebApi instance = null;

	/**
	 * Private, so getInstance is the only way to obtain an object. The class has no per-instance
	 * fields, so every instance behaves the same and all work happens in the native calls.
	 */
	private BronciWebApi() {
	}

	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static BronciWebApi getInstance() {
		if (instance == null) {
			instance = new BronciWebApi();
		}
		return instance;
	}
	
	/**
	 * Older four-argument setup with no apiDomain. It goes to nativeInit, a separate native entry
	 * point from the one the five-argument overload uses, so the Java side does not treat the two
	 * as aliases.
	 */
	@Override
    @Deprecated
	public void init(@NonNull final String clientId,
					 @NonNull final String bundleIdentifier,
					 @NonNull final String regionKey,
					 @NonNull final String customizeId) {
		// Arguments are forwarded in declaration order. Swapping two of them would still compile,
		// because all are Strings, but would hand the native code the wrong values.
		nativeInit(clientId, bundleIdentifier, regionKey, customizeId);
	}

    /**
     * Five-argument setup whose extra apiDomain sits between bundleIdentifier and regionKey.
     * Callers moving from the four-argument form must insert it in exactly that position, since a
     * misplaced String compiles without complaint.
     */
    @Override
    public void init(@NonNull final String clientId,
                     @NonNull final String bundleIdentifier,
                     @NonNull final String apiDomain,
                     @NonNull final String regionKey,
                     @NonNull final String customizeId) {
        nativeInitV2(clientId, bundleIdentifier, apiDomain, regionKey, customizeId);
    }
	
	/**
	 * Passes the flag straight to native code. No copy is kept in Java, so the current setting
	 * cannot be read back from this class.
	 */
	@Override
	public void setVerifyCertificateOn(final boolean verifyCertificate) {
		nativeSetVerifyCertificateOn(verifyCertificate);
	}

	/**
	 * Like the certificate switch, the debug flag is handed to the native side at once and Java
	 * keeps no record of it.
	 */
	@Override
	public void setDebugOn(final boolean on) {
		nativeSetDebug(on);
	}
	
	/**
	 * Shared decoder for every method that returns a JSONObject: it turns the native bytes into a
	 * String and parses that as one JSON object. The reply must be a single top-level object.
	 * Bytes reading {"a":1} yield an object with key a, while bytes reading [1], or an empty
	 * array, fail to parse.
	 */
	private JSONObject toJSONObject(final byte[] response) {
		try {
			// Uses the platform default charset, which is UTF-8 on Android, so non-ASCII text
			// survives only if the native side emits UTF-8. A null array throws
			// NullPointerException here, before any parsing.
			String internalResponse = new String(response);
			return new JSONObject(internalResponse);
		} catch (JSONException e) {
			// Wraps the checked JSONException in an unchecked RuntimeException that keeps the
			// parse error as its cause. Callers therefore see no checked exception in any
			// signature, but must catch RuntimeException to recover from a malformed reply.
			throw new RuntimeException("parse response failure", e);
		}
	}
	
	/**
	 * Sets the pattern that most request-taking methods below repeat: check the request, serialize
	 * it, call the native method, parse the reply.
	 */
	@Override
	@NonNull
	public JSONObject bindCamera(@NonNull final JSONObject request) {
		// Runs before serialization, so a null request never reaches native code. Even without
		// this line, request.toString() on the next line would throw NullPointerException.
		Preconditions.checkNotNull(request);
		// JSONObject.toString emits compact text without extra whitespace, so an object holding
		// key a with value 1 is sent as {"a":1}.
		byte[] response = nativeBindCamera(request.toString());
		// A new JSONObject is parsed on every call, so a caller may modify the result without
		// affecting what later calls return.
		return toJSONObject(response);
	}

	/**
	 * Same flow as bindCamera, routed to nativeChangeCameraPassword. The request is read only
	 * through its toString output.
	 */
	@Override
	@NonNull
	public JSONObject changeCameraPassword(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangeCameraPassword(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Hub binding mirrors camera binding but calls its own native entry point, so a change to one
	 * path leaves the other untouched.
	 */
	@Override
	@NonNull
	public JSONObject bindHub(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeBindHub(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject changeHubPassword(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangeHubPassword(request.toString());
		return toJSONObject(response);
	}

	/**
	 * The parsed login reply is returned to the caller only; nothing from it is stored on the Java
	 * side.
	 */
	@Override
	@NonNull
	public JSONObject login(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeLogin(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Deprecated form that sends the caller's request text to nativeLogout. The parameterless
	 * overload below reaches the same native method.
	 */
	@Override
    @Deprecated
	@NonNull
	public JSONObject logout(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeLogout(request.toString());
		return toJSONObject(response);
	}

    /**
     * Sends an empty string instead of JSON text and skips the request check, since there is no
     * request object to check.
     */
    @Override
    @NonNull
    public JSONObject logout() {
        byte[] response = nativeLogout("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject createDeviceGroup(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeCreateDeviceGroup(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject unbindCamera(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeUnbindCamera(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated overload kept alongside the parameterless getCamList. Both reach nativeGetCamList
     * and differ only in the text they send.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getCamList(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCamList(request.toString());
		return toJSONObject(response);
	}

    /**
     * No argument means no null check; the native call receives an empty string rather than
     * serialized JSON.
     */
    @Override
    @NonNull
    public JSONObject getCamList() {
        byte[] response = nativeGetCamList("");
        return toJSONObject(response);
    }

	/**
	 * Deprecated twin of the parameterless getDeviceGroupList below. Both call
	 * nativeGetDeviceGroupList.
	 */
	@Override
    @Deprecated
	@NonNull
	public JSONObject getDeviceGroupList(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetDeviceGroupList(request.toString());
		return toJSONObject(response);
	}

    /**
     * Same native method as the deprecated overload, called with an empty string.
     */
    @Override
    @NonNull
    public JSONObject getDeviceGroupList() {
        byte[] response = nativeGetDeviceGroupList("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject moveCameraToAnotherGroup(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeMoveCameraToAnotherGroup(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setViewerSpace(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetViewerSpace(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated request-taking form; the parameterless getViewerSpace below uses the same
     * nativeGetViewerSpace.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getViewerSpace(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetViewerSpace(request.toString());
		return toJSONObject(response);
	}

    /**
     * Empty-string variant of getViewerSpace; the reply is parsed exactly as for the
     * request-taking form.
     */
    @Override
    @NonNull
    public JSONObject getViewerSpace() {
        byte[] response = nativeGetViewerSpace("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject setCameraSpace(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetCameraSpace(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Unlike viewer space, camera space is read only through this request-taking form, so a
	 * request object must be built even for a read.
	 */
	@Override
	@NonNull
	public JSONObject getCameraSpace(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCameraSpace(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setHubSpace(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetHubSpace(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getHubSpace(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetHubSpace(request.toString());
        return toJSONObject(response);
    }

	/**
	 * Sign-up and its verification go through separate native methods. Nothing on the Java side
	 * links them or enforces an order between the two calls.
	 */
	@Override
	@NonNull
	public JSONObject signUp(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSignUp(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject signUpVerify(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSignUpVerify(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject shareCameraInvitation(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeShareCameraInvitation(request.toString());
		return toJSONObject(response);
	}

    /**
     * Java handling is identical to shareCameraInvitation; the two differ only in which native
     * method they call.
     */
    @Override
    @NonNull
    public JSONObject shareCameraInvitationV2(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeShareCameraInvitationV2(request.toString());
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject replaceUserDeviceBranch(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeReplaceUserDeviceBranch(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated twin of the parameterless getUserDeviceBranchList; both reach
     * nativeGetUserDeviceBranchList.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getUserDeviceBranchList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetUserDeviceBranchList(request.toString());
		return toJSONObject(response);
	}

    /**
     * Empty-string form of the branch list request, with no null check because there is no
     * request.
     */
    @Override
    @NonNull
    public JSONObject getUserDeviceBranchList() {
        byte[] response = nativeGetUserDeviceBranchList("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject removeDeviceGroup(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeRemoveDeviceGroup(request.toString());
		return toJSONObject(response);
	}

    /**
     * Hub sharing follows the camera sharing flow through its own native entry point.
     */
    @Override
    @NonNull
    public JSONObject shareHubInvitation(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeShareHubInvitation(request.toString());
        return toJSONObject(response);
    }

	/**
	 * Cancelling a share has four separate native entry points, split by device kind (camera or
	 * hub) and by who cancels (admin or shared user). The caller picks the method; the Java code
	 * does not inspect the request to choose.
	 */
	@Override
	@NonNull
	public JSONObject cancelSharedCameraByAdmin(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeCancelSharedCameraByAdmin(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject cancelSharedCameraBySharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeCancelSharedCameraBySharedUser(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject cancelSharedHubByAdmin(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeCancelSharedHubByAdmin(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject cancelSharedHubBySharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeCancelSharedHubBySharedUser(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated request-taking form; the parameterless overload below calls the same
     * nativeGetSharingDeviceList.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getSharingDeviceList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetSharingDeviceList(request.toString());
		return toJSONObject(response);
	}

    /**
     * Sends an empty string to nativeGetSharingDeviceList.
     */
    @Override
    @NonNull
    public JSONObject getSharingDeviceList() {
        byte[] response = nativeGetSharingDeviceList("");
        return toJSONObject(response);
    }

    /**
     * Deprecated twin of the parameterless getSharingHubList; both use nativeGetSharingHubList.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getSharingHubList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetSharingHubList(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getSharingHubList() {
        byte[] response = nativeGetSharingHubList("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject getTheSharedUserListOfTheCamera(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetTheSharedUserListOfTheCamera(request.toString());
		return toJSONObject(response);
	}

    /**
     * Exists only as a parameterless call in this class and always sends an empty string to
     * nativeGetSharedUserList.
     */
    @Override
    @NonNull
    public JSONObject getSharedUserList() {
        byte[] response = nativeGetSharedUserList("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject getTheSharedUserListOfTheHub(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetTheSharedUserListOfTheHub(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject changeUserPassword(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangeUserPassword(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject changeUserPhone(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangeUserPhone(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject changeUserName(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangeUserName(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated form of getProfile; the parameterless overload below shares nativeGetProfile.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getProfile(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetProfile(request.toString());
		return toJSONObject(response);
	}

    /**
     * Profile read with an empty string as the native argument.
     */
    @Override
    @NonNull
    public JSONObject getProfile() {
        byte[] response = nativeGetProfile("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject changePassword(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeChangePassword(request.toString());
		return toJSONObject(response);
	}

	/**
	 * The reset request and its verification are separate native calls; the Java side keeps no
	 * state between them.
	 */
	@Override
	@NonNull
	public JSONObject forgotPassword(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeForgotPassword(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject forgotPasswordVerification(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeForgotPasswordVerification(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Three sharing-camera list methods are shown. This deprecated one and the parameterless one
	 * share nativeGetSharingCameraList, while getSharingCameraListByOwner has its own native
	 * method.
	 */
	@Override
    @Deprecated
	@NonNull
	public JSONObject getSharingCameraList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetSharingCameraList(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getSharingCameraListByOwner(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetSharingCameraListByOwner(request.toString());
        return toJSONObject(response);
    }

	/**
	 * Parameterless variant that sends an empty string to the same native method as the deprecated
	 * overload.
	 */
	@Override
	@NonNull
	public JSONObject getSharingCameraList() {
		byte[] response = nativeGetSharingCameraList("");
		return toJSONObject(response);
	}

	/**
	 * Request and verification of an admin replacement are two separate calls. The camera and hub
	 * versions use distinct native methods but identical Java handling.
	 */
	@Override
	@NonNull
	public JSONObject replaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeReplaceCameraAdminAccountWithSharedUser(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject verifyReplaceCameraAdminAccountWithSharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeVerifyReplaceCameraAdminAccountWithSharedUser(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject replaceHubAdminAccountWithSharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeReplaceHubAdminAccountWithSharedUser(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject verifyReplaceHubAdminAccountWithSharedUser(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeVerifyReplaceHubAdminAccountWithSharedUser(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setCameraNickname(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetCameraNickname(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getCameraNickname(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCameraNickname(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setSharedUserNickname(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetSharedUserNickname(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setHubNickname(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetHubNickname(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getHubNickname(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetHubNickname(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject removeUserDeviceBranch(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeRemoveUserDeviceBranch(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setDeviceBranchInfo(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetDeviceBranchInfo(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated twin of the parameterless getDeviceBranchInfo; both reach
     * nativeGetDeviceBranchInfo.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getDeviceBranchInfo(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetDeviceBranchInfo(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getDeviceBranchInfo() {
        byte[] response = nativeGetDeviceBranchInfo("");
        return toJSONObject(response);
    }

    /**
     * Deprecated request-taking device list; the parameterless form below uses the same native
     * method.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getDeviceList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetDeviceList(request.toString());
		return toJSONObject(response);
	}

    /**
     * Empty-string device list request, parsed like every other JSON reply.
     */
    @Override
    @NonNull
    public JSONObject getDeviceList() {
        byte[] response = nativeGetDeviceList("");
        return toJSONObject(response);
    }

    /**
     * Deprecated hub list form; it shares nativeGetHubList with the parameterless overload.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getHubList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetHubList(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getHubList() {
        byte[] response = nativeGetHubList("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject unbindHub(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeUnbindHub(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Every timezone and placement setter and getter, for cameras and hubs alike, has its own
	 * native method, so a change to one leaves the rest untouched.
	 */
	@Override
	@NonNull
	public JSONObject setCameraTimezone(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetCameraTimezone(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getCameraTimezone(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCameraTimezone(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setHubTimezone(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetHubTimezone(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getHubTimezone(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetHubTimezone(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setHubPlacement(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetHubPlacement(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getHubPlacement(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetHubPlacement(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject setCameraPlacement(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetCameraPlacement(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getCameraPlacement(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCameraPlacement(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated request-taking form; the parameterless overload below calls the same
     * nativeGetOwnerDeviceGroupPrivilegePlans.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getOwnerDeviceGroupPrivilegePlans(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetOwnerDeviceGroupPrivilegePlans(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getOwnerDeviceGroupPrivilegePlans() {
        byte[] response = nativeGetOwnerDeviceGroupPrivilegePlans("");
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject getEventList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetEventList(request.toString());
		return toJSONObject(response);
	}

    /**
     * Shares all Java handling with getEventList; only the native method differs, so any
     * difference in request or reply format is decided in native code.
     */
    @Override
    @NonNull
    public JSONObject getEventListV2(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetEventListV2(request.toString());
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject getEventListOverall(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetEventListOverall(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getEventGridOverall(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetEventGridOverall(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getEventVideoList(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetEventVideoList(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject getVideoList(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetVideoList(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getUsageInfo(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetUsageInfo(request.toString());
        return toJSONObject(response);
    }

    /**
     * As with the other V2 methods, the Java path is identical to the first version and only the
     * native target changes.
     */
    @Override
    @NonNull
    public JSONObject getUsageInfoV2(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetUsageInfoV2(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject deleteSession(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeDeleteSession(request.toString());
        return toJSONObject(response);
    }

    /**
     * Calls nativeDeleteSessionV2 instead of nativeDeleteSession, with the same check,
     * serialization and parsing.
     */
    @Override
    @NonNull
    public JSONObject deleteSessionV2(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeDeleteSessionV2(request.toString());
        return toJSONObject(response);
    }

    @Override
	@NonNull
	public JSONObject getThumbSignature(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetThumbSignature(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getThumbSignatureOverall(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetThumbSignatureOverall(request.toString());
        return toJSONObject(response);
    }

    /**
     * The only JSON-returning method whose native call takes no argument at all, not even an empty
     * string.
     */
    @Override
	@NonNull
	public JSONObject getNotificationServerVersion() {
		byte[] response = nativeGetNotificationServerVersion();
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject updateNotificationToken(@NonNull JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeUpdateNotificationToken(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject subscribeUserByBindingRelation(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSubscribeUserByBindingRelation(request.toString());
		return toJSONObject(response);
	}

	@Override
	@NonNull
	public JSONObject clearBadge(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeClearBadge(request.toString());
		return toJSONObject(response);
	}

	@Override
    @NonNull
    public JSONObject subscribeUserByAuth(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeSubscribeUserByAuth(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject unsubscribeUser(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeUnsubscribeUser(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject updateSubscriptionUser(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeUpdateSubscriptionUser(request.toString());
        return toJSONObject(response);
    }

	@Override
	@NonNull
	public JSONObject getOTAVersionInfo(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetOTAVersionInfo(request.toString());
		return toJSONObject(response);
	}

	/**
	 * Returns the decoded text directly instead of calling toJSONObject, so no parse error can
	 * arise here. The string is whatever the native side produced, decoded with the default
	 * charset.
	 */
	@Override
	@NonNull
	public String generateOTABinFileURL(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGenerateOTABinFileURL(request.toString());
		return new String(response);
	}

    /**
     * Takes accessToken and osVersion as separate String parameters, passed to the native call
     * before the request text.
     */
    @Override
    @NonNull
    public String generateOTABinFileURLV2(@NonNull String accessToken,
                                          @NonNull String osVersion,
                                          @NonNull final JSONObject request) {
        // Only request goes through the check here; accessToken and osVersion are handed to the
        // native call as given.
        Preconditions.checkNotNull(request);
        byte[] response = nativeGenerateOTABinFileURLV2(accessToken, osVersion, request.toString());
        return new String(response);
    }

    @Override
    @NonNull
    public JSONObject getNewFirmware(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetNewFirmware(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject setCameraToggle(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeSetCameraToggle(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getCameraToggle(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetCameraToggle(request.toString());
		return toJSONObject(response);
	}

    /**
     * Deprecated request-taking form; the parameterless getUploadingImageUrl below shares
     * nativeGetUploadingImageUrl.
     */
    @Override
    @Deprecated
	@NonNull
	public JSONObject getUploadingImageUrl(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeGetUploadingImageUrl(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject getUploadingImageUrl() {
        byte[] response = nativeGetUploadingImageUrl("");
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject replaceCamera(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeReplaceCamera(request.toString());
		return toJSONObject(response);
	}

    @Override
    @NonNull
    public JSONObject replaceHub(@NonNull final JSONObject request) {
		Preconditions.checkNotNull(request);
		byte[] response = nativeReplaceHub(request.toString());
		return toJSONObject(response);
	}

    /**
     * Each geofencing operation maps one-to-one onto its own native method. Guard, users and state
     * are set through separate calls, and the Java side combines none of them.
     */
    @Override
    @NonNull
    public JSONObject setGeofencingGuard(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeSetGeofencingGuard(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject getGeofencingGuard(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetGeofencingGuard(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject setGeofencingUsers(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeSetGeofencingUsers(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject getGeofencingUserList(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeGetGeofencingUserList(request.toString());
        return toJSONObject(response);
    }

    /**
     * Parameterless geofencing read that always sends an empty string to its native method.
     */
    @Override
    @NonNull
    public JSONObject getGeofencingCameraList() {
        byte[] response = nativeGetGeofencingCameraList("");
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject removeGeofencingUsers(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeRemoveGeofencingUsers(request.toString());
        return toJSONObject(response);
    }

    @Override
    @NonNull
    public JSONObject setGeofencingState(@NonNull final JSONObject request) {
        Preconditions.checkNotNull(request);
        byte[] response = nativeSetGeofencingState(request.toString());
        return toJSONObject(response);
    }

    /**
     * Like getGeofencingCameraList, this sends an empty string and parses the reply as a JSON
     * object.
     */
    @Override
    @NonNull
    public JSONObject getGeofencingMonitor() {
        byte[] response = nativeGetGeofencingMonitor("");
        return toJSONObject(response);
    }

    /**
     * Takes a raw header string rather than a JSONObject. It is not checked here and is passed
     * unchanged in the native method's requestJson parameter.
     */
    @Override
    @NonNull
    public JSONObject getTokenInfo(@NonNull final String header) {
        byte[] response = nativeGetTokenInfo(header);
        return toJSONObject(response);
    }

	/**
	 * Each native declaration below must match an implementation in the loaded library by name and
	 * parameter list. Renaming one, changing its parameters or moving the class needs the matching
	 * change on the native side.
	 */
	private native void nativeInit(String clientId,
								   String bundleIdentifier,
								   String regionKey,
								   String customizeId);

    /**
     * Separate native entry point for the five-argument init, with apiDomain third.
     */
    private native void nativeInitV2(String clientId,
                                     String bundleIdentifier,
                                     String apiDomain,
                                     String regionKey,
                                     String customizeId);
	
	private native void nativeSetDebug(boolean on);
	
	private native void nativeSetVerifyCertificateOn(boolean verifyCertificate);
	
	/**
	 * Request-taking native methods return raw bytes that the Java wrappers decode with
	 * toJSONObject.
	 */
	private native byte[] nativeBindCamera(String requestJson);

	private native byte[] nativeChangeCameraPassword(String requestJson);

	private native byte[] nativeBindHub(String requestJson);

	private native byte[] nativeChangeHubPassword(String requestJson);

	private native byte[] nativeLogin(String requestJson);
	
	/**
	 * Shared by both logout overloads: the deprecated one passes request text, the parameterless
	 * one an empty string.
	 */
	private native byte[] nativeLogout(String requestJson);
	
	/**
	 * Also shared by both getCamList overloads.
	 */
	private native byte[] nativeGetCamList(String requestJson);
	
	private native byte[] nativeGetDeviceGroupList(String requestJson);
	
	private native byte[] nativeCreateDeviceGroup(String requestJson);
	
	private native byte[] nativeMoveCameraToAnotherGroup(String requestJson);
	
	private native byte[] nativeGetViewerSpace(String requestJson);

	private native byte[] nativeSetViewerSpace(String requestJson);
	
	private native byte[] nativeSetCameraSpace(String requestJson);

	private native byte[] nativeGetCameraSpace(String requestJson);
	
	private native byte[] nativeSetHubSpace(String requestJson);
	
	private native byte[] nativeGetHubSpace(String requestJson);

	private native byte[] nativeSignUp(String requestJson);

	private native byte[] nativeSignUpVerify(String requestJson);

	private native byte[] nativeShareCameraInvitation(String requestJson);

    private native byte[] nativeShareCameraInvitationV2(String requestJson);

	private native byte[] nativeGetUserDeviceBranchList(String requestJson);

	private native byte[] nativeReplaceUserDeviceBranch(String requestJson);

	private native byte[] nativeUnbindCamera(String requestJson);

	private native byte[] nativeRemoveDeviceGroup(String requestJson);

    /**
     * Called only from the parameterless getSharedUserList, always with an empty string.
     */
    private native byte[] nativeGetSharedUserList(String requestJson);

    private native byte[] nativeShareHubInvitation(String requestJson);

	private native byte[] nativeCancelSharedCameraByAdmin(String requestJson);

	private native byte[] nativeCancelSharedCameraBySharedUser(String requestJson);

	private native byte[] nativeCancelSharedHubByAdmin(String requestJson);

	private native byte[] nativeCancelSharedHubBySharedUser(String requestJson);

	private native byte[] nativeGetSharingDeviceList(String requestJson);

	private native byte[] nativeGetSharingHubList(String requestJson);

	private native byte[] nativeGetTheSharedUserListOfTheCamera(String requestJson);

	private native byte[] nativeGetTheSharedUserListOfTheHub(String requestJson);

	private native byte[] nativeChangeUserPassword(String requestJson);

	private native byte[] nativeChangeUserPhone(String requestJson);

	private native byte[] nativeChangeUserName(String requestJson);

	private native byte[] nativeGetProfile(String requestJson);

	private native byte[] nativeChangePassword(String requestJson);

	private native byte[] nativeForgotPassword(String requestJson);

	private native byte[] nativeForgotPasswordVerification(String requestJson);

	private native byte[] nativeGetSharingCameraList(String requestJson);

    private native byte[] nativeGetSharingCameraListByOwner(String requestJson);

	private native byte[] nativeReplaceCameraAdminAccountWithSharedUser(String requestJson);

	private native byte[] nativeVerifyReplaceCameraAdminAccountWithSharedUser(String requestJson);

	private native byte[] nativeReplaceHubAdminAccountWithSharedUser(String requestJson);

	private native byte[] nativeVerifyReplaceHubAdminAccountWithSharedUser(String requestJson);

	private native byte[] nativeSetCameraNickname(String requestJson);

	private native byte[] nativeGetCameraNickname(String requestJson);

	private native byte[] nativeSetSharedUserNickname(String requestJson);

	private native byte[] nativeSetHubNickname(String requestJson);

	private native byte[] nativeGetHubNickname(String requestJson);

	private native byte[] nativeRemoveUserDeviceBranch(String requestJson);

	private native byte[] nativeSetDeviceBranchInfo(String requestJson);

	private native byte[] nativeGetDeviceBranchInfo(String requestJson);

	private native byte[] nativeGetDeviceList(String requestJson);

	private native byte[] nativeGetHubList(String requestJson);

	private native byte[] nativeUnbindHub(String requestJson);

	private native byte[] nativeSetCameraTimezone(String requestJson);

	private native byte[] nativeGetCameraTimezone(String requestJson);

	private native byte[] nativeSetHubTimezone(String requestJson);

	private native byte[] nativeGetHubTimezone(String requestJson);

	private native byte[] nativeSetHubPlacement(String requestJson);

	private native byte[] nativeGetHubPlacement(String requestJson);

	private native byte[] nativeSetCameraPlacement(String requestJson);

	private native byte[] nativeGetCameraPlacement(String requestJson);

	private native byte[] nativeGetOwnerDeviceGroupPrivilegePlans(String requestJson);

	private native byte[] nativeGetEventList(String requestJson);

	/**
	 * Distinct from nativeGetEventList; getEventListV2 is its only caller in this class.
	 */
	private native byte[] nativeGetEventListV2(String requestJson);

	private native byte[] nativeGetEventListOverall(String requestJson);

	private native byte[] nativeGetEventGridOverall(String requestJson);

	private native byte[] nativeGetEventVideoList(String requestJson);

	private native byte[] nativeGetVideoList(String requestJson);

	private native byte[] nativeGetUsageInfo(String requestJson);

	private native byte[] nativeGetUsageInfoV2(String requestJson);

	private native byte[] nativeDeleteSession(String requestJson);

	private native byte[] nativeDeleteSessionV2(String requestJson);

	private native byte[] nativeGetThumbSignature(String requestJson);

	private native byte[] nativeGetThumbSignatureOverall(String requestJson);

	/**
	 * Takes no parameters, matching getNotificationServerVersion.
	 */
	private native byte[] nativeGetNotificationServerVersion();

	private native byte[] nativeUpdateNotificationToken(String requestJson);

	private native byte[] nativeSubscribeUserByBindingRelation(String requestJson);

	private native byte[] nativeClearBadge(String requestJson);

	private native byte[] nativeSubscribeUserByAuth(String requestJson);

	private native byte[] nativeUnsubscribeUser(String requestJson);

	private native byte[] nativeUpdateSubscriptionUser(String requestJson);

	private native byte[] nativeGetOTAVersionInfo(String requestJson);
	
	/**
	 * Its bytes are turned into a plain String, not parsed as JSON.
	 */
	private native byte[] nativeGenerateOTABinFileURL(String requestJson);

	/**
	 * Receives the token and OS version before the request text, in the same order as
	 * generateOTABinFileURLV2 passes them.
	 */
	private native byte[] nativeGenerateOTABinFileURLV2(String accessToken, String osVersion, String requestJson);

	private native byte[] nativeGetNewFirmware(String requestJson);

    private native byte[] nativeSetCameraToggle(String requestJson);

    private native byte[] nativeGetCameraToggle(String requestJson);

    private native byte[] nativeGetUploadingImageUrl(String requestJson);

    private native byte[] nativeReplaceCamera(String requestJson);

    private native byte[] nativeReplaceHub(String requestJson);

    /**
     * Geofencing natives; each is called by exactly one public method above.
     */
    private native byte[] nativeSetGeofencingGuard(String requestJson);
    private native byte[] nativeGetGeofencingGuard(String requestJson);
    private native byte[] nativeSetGeofencingUsers(String requestJson);
    private native byte[] nativeGetGeofencingUserList(String requestJson);
    private native byte[] nativeGetGeofencingCameraList(String requestJson);
    private native byte[] nativeRemoveGeofencingUsers(String requestJson);
    private native byte[] nativeSetGeofencingState(String requestJson);
    private native byte[] nativeGetGeofencingMonitor(String requestJson);

    /**
     * Despite the parameter name, getTokenInfo passes a header string here rather than serialized
     * JSON.
     */
    private native byte[] nativeGetTokenInfo(String requestJson);

}
