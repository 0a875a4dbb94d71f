/*
 * Builds JSON objects with fixed key names from plain arguments, and reads a few fields back out
 * of JSON objects. Each builder makes a fresh JSONObject, puts its keys in a set order, and
 * rethrows any JSONException as an unchecked RuntimeException. Most builders lowercase the account
 * before storing it. The shorter overloads only forward to a longer one, filling the branch or hub
 * with an empty string. The readers use the opt* getters with fallbacks, so a missing field gives
 * a default instead of an exception, and isSignedOut sorts status codes using the constants
 * declared at the top.
 */
package com.norvevia.web.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields other than constants, and every method is static and builds its own objects, so
 * calls never affect one another and can run in any order.
 */
public final class BWSData {

    /**
     * Of these five codes, only ERROR_TOKEN_VALIDATION_ERROR and ERROR_LOGIN_TOKEN make
     * isSignedOut return true; the other three give false there.
     */
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_TOKEN_VALIDATION_ERROR = 405;
    public static final int ERROR_JSON_PARSING_ERROR = 101;
    public static final int ERROR_LOGIN_TOKEN = 102;
    public static final int ERROR_REQUEST = 103;

    /**
     * The account is lowercased before it is stored, so "User@Mail" is written as "user@mail". A
     * null account throws NullPointerException from toLowerCase before any key is written. With
     * Android's JSONObject, putting a null value removes the key instead of throwing, so a null
     * domain, password or branch leaves that key out.
     */
    public static JSONObject forLogin(@NonNull String domain, @NonNull String account,
                                      @NonNull String password, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Password", password);
            json.put("Branch", branch);
        } catch (JSONException e) {
            // This won't happen.
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards an empty string as the branch, so the result still has a Branch key, set to "".
     */
    public static JSONObject forLogin(@NonNull String domain, @NonNull String account, @NonNull String password) {
        return forLogin(domain, account, password, "");
    }

    /**
     * Name and phone may be null. Putting null removes the mapping, so a null name gives an object
     * with no Username key rather than one holding a JSON null.
     */
    @NonNull
    public static JSONObject forSignUp(@NonNull String domain, @NonNull String account,
                                       @NonNull String password, @Nullable String name, @Nullable String phone) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Password", password);
            json.put("Username", name);
            json.put("Phone", phone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards a null name, so the result has Domain, Account, Password and Phone but no Username
     * key.
     */
    @NonNull
    public static JSONObject forSignUp(@NonNull String domain, @NonNull String account,
                                       @NonNull String password, @NonNull String phone) {
        return forSignUp(domain, account, password, (String) null, phone);
    }

    /**
     * Uses the same keys as the short login form plus Randcode, and has no Branch. A null randCode
     * leaves Randcode out.
     */
    @NonNull
    public static JSONObject forSignUpVerify(@NonNull String domain, @NonNull String account,
                                         @NonNull String password, String randCode) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Password", password);
            json.put("Randcode", randCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Writes the same three keys, with the same lowercasing, as forGetCamList, forGetViewerSpace,
     * forGetDeviceGroupList, forGetSharingCameraList and the three-argument forLogout; only the
     * method name tells them apart.
     */
    @NonNull
    public static JSONObject forGetUserDeviceBranchList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();
        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Carries two branch values: Branch holds the caller's own branch and ReplacedBranch holds the
     * one passed in the last argument. Password is not annotated; if it is null, the Password key
     * is left out.
     */
    @NonNull
    public static JSONObject forReplaceUserDeviceBranch(@NonNull String domain, @NonNull String account,
                                                        String password, @NonNull String branch, @NonNull String replacedBranch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Password", password);
            json.put("Branch", branch);
            json.put("ReplacedBranch", replacedBranch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * The group is identified by name here. The other group-scoped builders take a DeviceGroupId
     * instead.
     */
    @NonNull
    public static JSONObject forCreateDeviceGroup(@NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull String deviceGroupName) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupName", deviceGroupName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @NonNull
    public static JSONObject forGetCamList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @NonNull
    public static JSONObject forGetViewerSpace(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * The space argument must be JSON object text, not a bare value. It is parsed so that Space is
     * stored as a nested object rather than a quoted string. For example, {"a":1} becomes
     * "Space":{"a":1}.
     */
    @NonNull
    public static JSONObject forSetViewerSpace(@NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull String space) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            // Parsing is the one step in these builders that can really fail. Malformed text, or
            // array text such as [1], throws JSONException, which the catch turns into a
            // RuntimeException that reaches the caller.
            json.put("Space", new JSONObject(space));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * A camera is addressed by the pair DeviceGroupId and CamAccount, and the later camera
     * builders use the same pair.
     */
    @NonNull
    public static JSONObject forGetCameraSpace(@NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull String deviceGroupId, @NonNull String camAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @NonNull
    public static JSONObject forSetCameraSpace(@NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull String deviceGroupId, @NonNull String camAccount, @NonNull String space) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
            // Same parsing as in forSetViewerSpace. Invalid or non-object space text makes the
            // whole call throw a RuntimeException, and no partial object is returned.
            json.put("Space", new JSONObject(space));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @NonNull
    public static JSONObject forGetDeviceGroupList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Same keys and lowercasing as forGetDeviceGroupList; only the method name differs.
     */
    public static JSONObject forGetSharingCameraList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Stores the camera's own login pair under CamLoginAccount and CamLoginPassword, next to the
     * group and camera ids. HubAccount is added only when one is given.
     */
    @NonNull
    public static JSONObject forBindCamera(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                           @NonNull String groupId, @NonNull String camAccount, @NonNull String camUser, @NonNull String camPwd,
                                           @NonNull String hubAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", groupId);
            json.put("CamAccount", camAccount);
            json.put("CamLoginAccount", camUser);
            json.put("CamLoginPassword", camPwd);

            // TextUtils.isEmpty is true for both null and "", so either value skips the key. For
            // example, "hub7" adds "HubAccount":"hub7", while "" adds nothing.
            if (!TextUtils.isEmpty(hubAccount)) {
                json.put("HubAccount", hubAccount);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards "" as the hub, which the check above treats as absent. Unlike the branch overloads,
     * which keep an empty Branch key, the result here has no HubAccount key at all.
     */
    @NonNull
    public static JSONObject forBindCamera(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                           @NonNull String groupId, @NonNull String camAccount, @NonNull String camUser, @NonNull String camPwd) {
        return forBindCamera(domain, account, branch, groupId, camAccount, camUser, camPwd, "");
    }

    /**
     * Uses the same group and camera keys as the binding form but no login pair.
     */
    @NonNull
    public static JSONObject forUnBindCamera(@NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull String groupId, @NonNull String camAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", groupId);
            json.put("CamAccount", camAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * optInt gives -1 when State is missing or can't be read as a number. A numeric string such as
     * "2" is coerced to 2. JSON keys are case-sensitive, so this reads a different field from
     * getStatus, which looks up lowercase "status".
     */
    public static int getState(JSONObject json) {
        return json.optInt("State", -1);
    }

    /**
     * Gives -1 in the same cases as getState. Its result is the kind of int that isSignedOut
     * expects, though callers can pass any code there.
     */
    public static int getStatus(JSONObject json) {
        return json.optInt("status", -1);
    }

    /**
     * Gives the fixed fallback text only when Description is absent. Any value that is present is
     * returned as a string.
     */
    public static String getDescription(JSONObject json) {
        return json.optString("Description", "Unknown error message.");
    }

    /**
     * optJSONObject returns null when Profile is missing or isn't an object, and that case, like a
     * missing Username, gives "".
     */
    public static String getProfileUserName(JSONObject json) {
        JSONObject profile = json.optJSONObject("Profile");
        return profile != null ? profile.optString("Username", "") : "";
    }

    /**
     * Same lookup as getProfileUserName, reading Phone instead, with "" in each missing case.
     */
    public static String getProfileUserPhone(JSONObject json) {
        JSONObject profile = json.optJSONObject("Profile");
        return profile != null ? profile.optString("Phone", "") : "";
    }


    /**
     * Only Domain and the lowercased Account are written here. There is no branch or password.
     */
    @NonNull
    public static JSONObject forForgotPassword(@NonNull String domain, @NonNull String account) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Adds Randcode to the forgot-password keys. An unannotated null randCode leaves that key out.
     */
    @NonNull
    public static JSONObject forForgotPasswordVerify(@NonNull String domain, @NonNull String account,
                                                     String randCode) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Randcode", randCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Sends the Randcode together with the new Password and has no Branch. The three-argument
     * forChangeUserPassword, by contrast, sends Branch "" and no Randcode.
     */
    @NonNull
    public static JSONObject forChangePassword(@NonNull String domain, @NonNull String account,
                                               @NonNull String randCode, String password) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Randcode", randCode);
            json.put("Password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Writes the new name under Username, the same key that forSignUp and getProfileUserName use.
     */
    @NonNull
    public static JSONObject forChangeUserName(@NonNull String domain, @NonNull String account,
                                               @NonNull String branch, @NonNull String username) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("Username", username);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards "" as the branch, so Branch is present but empty.
     */
    @NonNull
    public static JSONObject forChangeUserName(@NonNull String domain, @NonNull String account, @NonNull String username) {
        return forChangeUserName(domain, account, "", username);
    }

    @NonNull
    public static JSONObject forChangeUserPhone(@NonNull String domain, @NonNull String account,
                                                @NonNull String branch, @NonNull String phone) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("Phone", phone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards "" as the branch, so Branch is present but empty.
     */
    @NonNull
    public static JSONObject forChangeUserPhone(@NonNull String domain, @NonNull String account, @NonNull String phone) {
        return forChangeUserPhone(domain, account, "", phone);
    }


    @NonNull
    public static JSONObject forChangeUserPassword(@NonNull String domain, @NonNull String account,
                                                   @NonNull String branch, @NonNull String password) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("Password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards "" as the branch, so Branch is present but empty.
     */
    @NonNull
    public static JSONObject forChangeUserPassword(@NonNull String domain, @NonNull String account, @NonNull String password) {
        return forChangeUserPassword(domain, account, "", password);
    }

    public static JSONObject forLogout(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Forwards "" as the branch, so Branch is present but empty.
     */
    public static JSONObject forLogout(@NonNull String domain, @NonNull String account) {
        return forLogout(domain, account, "");
    }

    /**
     * Writes the same seven keys as the seven-argument forBindCamera, including the camera login
     * pair, but never adds HubAccount.
     */
    public static JSONObject forChangeCameraPassword(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                                     @NonNull String deviceGroupId, @NonNull String camAccount, @NonNull String camUser, @NonNull String camPwd) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
            json.put("CamLoginAccount", camUser);
            json.put("CamLoginPassword", camPwd);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Note the argument order: deviceGroupId comes third here and moves to fifth in the call,
     * after domain, account and the "" branch.
     */
    public static JSONObject forChangeCameraPassword(@NonNull String domain, @NonNull String account, @NonNull String deviceGroupId,
                                                     @NonNull String camAccount, @NonNull String camUser, @NonNull String camPwd) {
        return forChangeCameraPassword(domain, account, "", deviceGroupId, camAccount, camUser, camPwd);
    }

    @NonNull
    public static JSONObject forGetEventList(@NonNull String viewerDomain, @NonNull String viewerAccount, @NonNull String viewerBranch, @NonNull long startTime, @NonNull long endTime,
                                             @NonNull int page, @NonNull int limit, @NonNull String camAccount, @NonNull String camDomain) {
        JSONObject json = new JSONObject();

        try {
            json.put("viewer_domain", viewerDomain);
            json.put("viewer_account", viewerAccount.toLowerCase());
            json.put("viewer_branch", viewerBranch);
            json.put("start_time", startTime);
            json.put("end_time", endTime);
            json.put("page", page);
            json.put("limit", limit);
            json.put("cam_account", camAccount);
            json.put("cam_domain", camDomain);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Shares the viewer_ and cam_ keys with forGetEventList, but picks out one event by event_time
     * and session_id instead of a time range and page.
     */
    @NonNull
    public static JSONObject forGetEventVideoList(@NonNull String viewerDomain, @NonNull String viewerAccount, @NonNull String viewerBranch, @NonNull long eventTime,
                                                  @NonNull String sessionId, @NonNull String camAccount, @NonNull String camDomain) {
        JSONObject json = new JSONObject();

        try {
            json.put("viewer_domain", viewerDomain);
            json.put("viewer_account", viewerAccount.toLowerCase());
            json.put("viewer_branch", viewerBranch);
            json.put("event_time", eventTime);
            json.put("session_id", sessionId);
            json.put("cam_account", camAccount);
            json.put("cam_domain", camDomain);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * From here down to forUpdateUserSubscription, the account is stored exactly as passed. A
     * mixed-case account is therefore written as is, unlike in the earlier builders.
     */
    @NonNull
    public static JSONObject forGetProfile(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Carries no DeviceGroupId, only CamAccount. A null camAccount, which is allowed by the lack
     * of an annotation, leaves that key out.
     */
    @NonNull
    public static JSONObject forCancelSharedCameraBySharedUser(@NonNull String domain, @NonNull String account, @NonNull String branch, String camAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("CamAccount", camAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Stores the nickname under Nickname, next to the usual group and camera pair. The account is
     * not lowercased.
     */
    @NonNull
    public static JSONObject forSetCameraNickname(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                                  @NonNull String deviceGroupId, String camAccount, @NonNull String camNick) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
            json.put("Nickname", camNick);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Same three keys as forGetSharingDeviceList, and neither lowercases the account.
     */
    @NonNull
    public static JSONObject forGetDeviceList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @NonNull
    public static JSONObject forGetSharingDeviceList(@NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Mirrors forBindCamera with Hub keys. Unlike the camera form, it always writes HubAccount, so
     * an empty hubAccount is stored as "".
     */
    @NonNull
    public static JSONObject forBindHub(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                        @NonNull String groupId, @NonNull String hubAccount, @NonNull String hubUser, @NonNull String hubPwd) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", groupId);
            json.put("HubAccount", hubAccount);
            json.put("HubLoginAccount", hubUser);
            json.put("HubLoginPassword", hubPwd);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Mirrors forUnBindCamera, with HubAccount in place of CamAccount.
     */
    @NonNull
    public static JSONObject forUnBindHub(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                          @NonNull String groupId, @NonNull String hubAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", groupId);
            json.put("HubAccount", hubAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Both notification values are stored as plain strings under NotifyId and NotifySystem, and
     * the account is not lowercased.
     */
    @NonNull
    public static JSONObject forUpdateNotificationToken(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                          @NonNull String notifyId, @NonNull String notifySystem) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("NotifyId", notifyId);
            json.put("NotifySystem", notifySystem);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Puts CamAccount first and takes its arguments in a different order from the other builders:
     * the camera comes first, then the user's domain, account and branch. It has no CamDomain,
     * unlike forUnsubscribeUser.
     */
    @NonNull
    public static JSONObject forSubscribeUserByBindingRelation(@NonNull String camAccount, @NonNull String domain,
                                          @NonNull String account, @NonNull String branch, @NonNull String alertType, @NonNull String notifySystem) {
        JSONObject json = new JSONObject();

        try {
            json.put("CamAccount", camAccount);
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("AlertType", alertType);
            json.put("NotifySystem", notifySystem);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Names the camera by both CamAccount and CamDomain, then the user's Domain, Account and
     * Branch.
     */
    @NonNull
    public static JSONObject forUnsubscribeUser(@NonNull String camAccount, @NonNull String camDomain,
                                                          @NonNull String domain, @NonNull String account, @NonNull String branch) {
        JSONObject json = new JSONObject();

        try {
            json.put("CamAccount", camAccount);
            json.put("CamDomain", camDomain);
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Stores the timezone text exactly as given under Timezone, with the usual group and camera
     * keys.
     */
    @NonNull
    public static JSONObject forSetCameraTimezone(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                                  @NonNull String deviceGroupId, @NonNull String camAccount, @NonNull String timezone) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
            json.put("Timezone", timezone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Same keys as forSetCameraTimezone, minus Timezone.
     */
    @NonNull
    public static JSONObject forGetCameraTimezone(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                                  @NonNull String deviceGroupId, @NonNull String camAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("CamAccount", camAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Same as forSetCameraTimezone, but addressed by HubAccount instead of CamAccount.
     */
    @NonNull
    public static JSONObject forSetHubTimezone(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                               @NonNull String deviceGroupId, @NonNull String hubAccount, @NonNull String timezone) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("HubAccount", hubAccount);
            json.put("Timezone", timezone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Same keys as forSetHubTimezone, minus Timezone.
     */
    @NonNull
    public static JSONObject forGetHubTimezone(@NonNull String domain, @NonNull String account, @NonNull String branch,
                                               @NonNull String deviceGroupId, @NonNull String hubAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("Domain", domain);
            json.put("Account", account.toLowerCase());
            json.put("Branch", branch);
            json.put("DeviceGroupId", deviceGroupId);
            json.put("HubAccount", hubAccount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Wraps the single camera in a one-element CameraList, so it has the same shape as the array
     * overload. For example, ("cam1", "d1", ...) gives
     * "CameraList":[{"CamAccount":"cam1","CamDomain":"d1"}]. Enable is stored as a JSON number.
     */
    @NonNull
    public static JSONObject forUpdateUserSubscription(@NonNull String camAccount, @NonNull String camDomain,
                                             @NonNull String domain, @NonNull String account, @NonNull String branch, @NonNull int enable) {

        JSONObject json = new JSONObject();
        JSONArray cameraList = new JSONArray();
        JSONObject cameraJson = new JSONObject();

        try {
            // The camera object has to be filled before it goes into the array. The array then
            // goes into json, so each object is complete by the time it is attached.
            cameraJson.put("CamAccount", camAccount);
            cameraJson.put("CamDomain", camDomain);
            cameraList.put(cameraJson);

            json.put("CameraList", cameraList);
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("Enable", enable);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * Takes a list built by the caller and expects each element to have the same shape as the
     * single-camera overload builds; the shape isn't checked here. Android's JSONObject keeps the
     * array itself rather than a copy, so later changes to cameraList show up in the returned
     * object.
     */
    @NonNull
    public static JSONObject forUpdateUserSubscription(@NonNull JSONArray cameraList, @NonNull String domain, @NonNull String account,
                                                       @NonNull String branch, @NonNull int enable) {

        JSONObject json = new JSONObject();

        try {
            json.put("CameraList", cameraList);
            json.put("Domain", domain);
            json.put("Account", account);
            json.put("Branch", branch);
            json.put("Enable", enable);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * The switch works because both constants are compile-time int constants. For example, 405 and
     * 102 return true, while 400, 101, 103 and -1, the fallback from getState or getStatus, all
     * return false.
     */
    public static boolean isSignedOut(int statusCode) {
        switch (statusCode) {
            case ERROR_TOKEN_VALIDATION_ERROR:
            case ERROR_LOGIN_TOKEN:
                return true;
            default:
                return false;
        }
    }
}
