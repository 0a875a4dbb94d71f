/*
 * Wraps a JSON web API as a set of blocking request methods. Each method builds an endpoint URL on
 * the base that getICAPIUrl derives, serializes a JSONObject body, and sends it through
 * getResponseWithClientCert. It then fills a response model with fromJson, and IO failures, parse
 * failures or HTTP error text become an error result instead of an exception. Static state is
 * shared by all instances: the authentication flags that let authenticateApi and the
 * authenticateSite overloads skip a login while stored tokens are still valid, an in-memory cache
 * for list lookups, two executors for background work, and the application context that the
 * network check needs, so setContext has to run first. Some calls also save valid raw responses
 * into the default shared preferences, the isError family turns a ResponseState into dialogs,
 * logout and navigation, and getResponseProtoBuf carries the binary smart home requests.
 */
package com.fendavel.irisco.wuws;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.subscriptionplan.pay.CallSubscription;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.wuws.model.CreateSite;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.MSDSettings;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.PersonInfoViewModel;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.model.RuleTrigger;
import com.fendavel.irisco.wuws.model.SiteDetails;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.model.ValidationError;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.response.AppSettingsGetAll;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.AuthLogin;
import com.fendavel.irisco.wuws.response.ControlPanelGetEventLog;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.CountryResponse;
import com.fendavel.irisco.wuws.response.Enroll;
import com.fendavel.irisco.wuws.response.FollowerResponse;
import com.fendavel.irisco.wuws.response.GetAllForUnverifiedUser;
import com.fendavel.irisco.wuws.response.GetRuleTriggers;
import com.fendavel.irisco.wuws.response.GetVideoEventByUID;
import com.fendavel.irisco.wuws.response.GetVideoEvents;
import com.fendavel.irisco.wuws.response.MSDHandle;
import com.fendavel.irisco.wuws.response.MSDSetup;
import com.fendavel.irisco.wuws.response.NewP2PCameraSession;
import com.fendavel.irisco.wuws.response.NotificationRegister;
import com.fendavel.irisco.wuws.response.NotificationUnregister;
import com.fendavel.irisco.wuws.response.NvrChangeAdminPassword;
import com.fendavel.irisco.wuws.response.NvrDetails;
import com.fendavel.irisco.wuws.response.NvrIndex;
import com.fendavel.irisco.wuws.response.NvrP2pSession;
import com.fendavel.irisco.wuws.response.PanicReport;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.PasswordReset;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.ResponseState;
import com.fendavel.irisco.wuws.response.SetOutputStatus;
import com.fendavel.irisco.wuws.response.SetRuleTrigger;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.irisco.wuws.response.SetZonePresenceMute;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.irisco.wuws.response.SiteLogout;
import com.fendavel.irisco.wuws.response.SiteSettingsGet;
import com.fendavel.irisco.wuws.response.SiteSettingsSet;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.irisco.wuws.response.TriggerZoneCamera;
import com.fendavel.irisco.wuws.response.UserConfirmationResponse;
import com.fendavel.irisco.wuws.response.UserInfoResponse;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.irisco.wuws.response.UserVerifyGet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so all ICAPI instances share the cache, the authentication flags, the
 * executors and the stored context. Creating a new instance gives no isolation between callers;
 * instances differ only in which synchronized methods they lock on.
 */
public class ICAPI {

    private final static String TAG = "ICAPI";

    /**
     * While true, authenticateApi skips its token-expiry shortcut and calls authLogin. A
     * successful login clears it. A failed re-login by a previously logged-in user sets it back to
     * true after restoring the backup, so the next call logs in again instead of trusting the
     * stored expiry.
     */
    public static boolean firstAuthenticationCall = true;
    /**
     * Plays the same role for the site session. While true, the authenticateSite overloads skip
     * the session-expiry check and call siteLogin. It is cleared by siteLogin itself when a 200
     * response is stored for a known user name, and by a successful authenticateSite. A failed
     * site re-login sets it back to true.
     */
    public static boolean firstAuthenticationSiteCall = true;
    /**
     * Lets notificationRegisterAll send one registration per process even when RGUser already
     * records the token as sent. It is cleared before the request goes out, so a failed first
     * attempt still uses up this one-time bypass.
     */
    public static boolean firstPushSendCall = true;

    /**
     * Backs execute, and tasks submitted here run one at a time in submission order. It is created
     * eagerly. After executeShutdownNow, only executeRestart replaces it; execute itself recreates
     * it only when the reference is null.
     */
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Backs executeAsync and is created lazily on first use. Tasks submitted here may run in
     * parallel on as many threads as the pool creates.
     */
    private static ExecutorService sExecutorServiceCachedPool;
    /**
     * Maps an HTTP status to a string resource id. initStatusMap fills it lazily the first time
     * getStatusString needs it.
     */
    private static HashMap<Integer, Integer> sMapStatus;
    /**
     * Maps a Result code to a string resource id. initResultMap fills it lazily the first time
     * getResultString needs it.
     */
    private static HashMap<Integer, Integer> sMapResult;
    /**
     * Holds the single listener set by setCallSubscription. Within this class it is only written
     * into a log line by the five-argument authenticateSite.
     */
    private static CallSubscription callSubs;
    /**
     * A process-wide response cache, keyed by request path plus parameters, that holds parsed
     * CountryIndex and TimezoneIndex objects until cacheClear. Every read and write locks on the
     * map object itself, so the reference must stay the same object for the locking to hold.
     */
    private volatile static HashMap<String, Object> mCacheMap = new HashMap<>();
    /**
     * The application context given to setContext. getCurrentActivity casts it to the application
     * class. isNetworkConnected and the offline branch of getResponseWithClientCert dereference
     * it, so a request made before setContext fails with a NullPointerException.
     */
    private static Context mContext;
    private static boolean isDebug = false;

    /**
     * Replaces the one static listener, so a later call overwrites an earlier one.
     * clearSubscriptionListener sets it back to null.
     */
    public static void setCallSubscription(CallSubscription callSubscriptionActionListener) {
        callSubs = callSubscriptionActionListener;
    }

    public static void clearSubscriptionListener() {
        callSubs = null;
    }

    /**
     * Although this is an instance method, it writes to the static map, so an entry is visible to
     * every ICAPI instance. A second put with the same key replaces the earlier value.
     */
    public void cachePut(String key, Object obj) {
        synchronized (mCacheMap) {
            mCacheMap.put(key, obj);
        }
    }

    /**
     * Returns null on a miss. countryIndex and timezoneIndex treat null as a signal to fetch from
     * the server.
     */
    public Object cacheGet(String key) {
        synchronized (mCacheMap) {
            return mCacheMap.get(key);
        }
    }

    /**
     * Empties the shared cache, so the next countryIndex or timezoneIndex call goes back to the
     * server.
     */
    public static void cacheClear() {
        synchronized (mCacheMap) {
            mCacheMap.clear();
        }
    }



    /**
     * Returns null until setContext has run. Otherwise it casts the stored context to the
     * application class, so a context of any other type would throw ClassCastException here.
     */
    public static Activity getCurrentActivity() {

        if (mContext == null) return null;
        return ((RiscoApplication) mContext).getCurrentActivity();
    }


    /**
     * Decides whether a raw response string may be persisted. The user must be logged in to both
     * the API and a site. The text must parse, the result must be ASNoError with no error text and
     * no validation errors, the status must be 200, and the payload must be present. Any
     * exception, including a JSON parse failure, yields false.
     */
    public boolean isValidForCache(String result) {
        boolean isValid = false;
        try {
            RGUser rgUser = RGUser.getInstance();
            if (!rgUser.isLoggedIn() || !rgUser.isLoggedInToSite()) {
                return isValid;
            }
            if (result != null && !result.isEmpty()) {
                JSONObject jsonObject = new JSONObject(result);
                ResponseState responseState = new ResponseState();
                // The result is preset to Error before parsing. If fromJson does not set a result,
                // the response is therefore rejected.
                responseState.setResult(Result.Error);
                responseState.fromJson(jsonObject);
                if (responseState.getResult() == Result.ASNoError && responseState.getErrorText() == null && responseState.getValidationErrors() == null && responseState.getStatus() == 200 && responseState.getResponseJSON() != null) {
                    // A successful response whose payload serializes to {} or [] is still
                    // rejected, so an empty list or object does not overwrite a stored copy.
                    if ("{}".equals(responseState.getResponseJSON().toString()) || "[]".equals(responseState.getResponseJSON().toString())) {
                        return isValid;
                    }
                    isValid = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return isValid;
    }

    /**
     * Applies the same payload checks as isValidForCache, but without the login requirement and
     * without presetting Error. The result comes from what fromJson leaves on a fresh
     * ResponseState. siteGetAllV2, siteGetDetails and followerGet use it before writing to shared
     * preferences.
     */
    public boolean isValidForCacheWithoutResultCode(String result) {
        boolean isValid = false;
        try {
            if (result != null && !result.isEmpty()) {
                JSONObject jsonObject = new JSONObject(result);
                ResponseState responseState = new ResponseState();

                responseState.fromJson(jsonObject);
                if (responseState.getResult() == Result.ASNoError && responseState.getErrorText() == null && responseState.getValidationErrors() == null && responseState.getStatus() == 200 && responseState.getResponseJSON() != null) {
                    if ("{}".equals(responseState.getResponseJSON().toString()) || "[]".equals(responseState.getResponseJSON().toString())) {
                        return isValid;
                    }
                    isValid = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return isValid;
    }

    /**
     * Looks up the current activity through the application object and reports whether its
     * lifecycle is at least STARTED. When it is not, it also dismisses the shared dialog as a side
     * effect. The cast assumes a FragmentActivity, so a plain Activity as the current activity
     * would throw ClassCastException.
     */
    public static boolean canReturnResponseToActivity() {
        FragmentActivity activity = (FragmentActivity) getCurrentActivity();

        if (activity == null) {
            return false;
        }
        boolean bReturn = (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && activity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) ? true : false;
        if (!bReturn) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bReturn;
    }


    /**
     * Behaves like the no-argument version, but for a given activity. A null activity returns
     * false without touching the dialog. authenticateSite uses it to decide whether a fragment
     * change can run now or must be stored for later.
     */
    public static boolean canReturnResponseToActivity(Activity activity_) {
        FragmentActivity activity = (FragmentActivity) activity_;
        if (activity == null) {
            return false;
        }
        boolean bReturn = (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && activity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) ? true : false;
        if (!bReturn) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bReturn;

    }


    /**
     * Applies the same STARTED test to a fragment's own lifecycle. A null fragment returns false.
     * A stopped fragment also dismisses the shared dialog.
     */
    public static boolean canReturnResponseToFragment(Fragment fragment_) {
        Fragment fragment = fragment_;
        if (fragment == null) {
            return false;
        }
        boolean bReturn = (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && fragment.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) ? true : false;
        if (!bReturn) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bReturn;
    }

    /**
     * The context passed here must be the application object, because getCurrentActivity casts it.
     * It is also the context used for the connectivity check.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Posts the user name and password as JSON with no Authorization header. There are four
     * outcomes: error text in the body sets Error plus a parsed status; a JSON parse failure sets
     * Error, or ServerUnreachable when the body mentions "Server Error"; an IOException sets Error
     * with a localized generic message; anything else is parsed into the AuthLogin. An empty
     * response leaves the fresh object untouched.
     */
    public AuthLogin authLogin(String serviceUrl, String userName, String password) {
        AuthLogin rval = new AuthLogin();
        URL url;
        String result = null;
        Exception ex = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/auth/login");
            JSONObject json_out = new JSONObject();

            json_out.put("userName", userName);
            json_out.put("password", password);
            String body = json_out.toString();

            // The transport returns the error stream's text for non-2xx codes, so an HTTP failure
            // arrives here as a body string rather than an exception.
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find())
                {
                    // Takes the first run of three consecutive digits anywhere in the body as the
                    // HTTP status. For a body reading "Status Code: 401 Unauthorized", the status
                    // becomes 401, provided no earlier three-digit run appears in the text.
                    Matcher m = Pattern.compile("\\.*(\\d{3})\\.*").matcher(result);
                    if (m.find()) {
                        rval.getResponseState().setStatus(Integer.parseInt(m.group(1)));
                    }
                    rval.getResponseState().setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            ex = e;
            rval.getResponseState().setResult(Result.Error);
            if (ex instanceof JSONException) {
                // A body that mentions "Server Error" but is not JSON is treated as an unreachable
                // server rather than a plain error. This gives the user a different message
                // through getResultString.
                if ((result != null) && (result.indexOf("Server Error") != -1)) {
                    rval.getResponseState().setResult(Result.ServerUnreachable);
                }
            }

            if (ex instanceof IOException) {
                // An IOException gets a user-facing generic message. Because the transport catches
                // its own IO failures, this branch is reached mostly by failures raised while
                // building the URL.
                rval.getResponseState().setErrorText(RiscoApplication.getCurrentInstance().getString(R.string.general_error_message_no_error_code));
            }
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the refresh token in the query string, inserted unencoded by String.format, as a POST
     * with no body and no auth header. When the body carries HTTP error text, the fresh AuthLogin
     * is returned without setting Error, so callers see its default state. Only an IO or parse
     * exception sets Error.
     */
    public AuthLogin authLoginTokenRefresh(String serviceUrl, String refreshToken) {
        AuthLogin rval = new AuthLogin();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/auth/tokenrefresh?refreshToken=%s", refreshToken));
            result = getResponseWithClientCert(null, "POST", url, null, null, null , null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find())
                {
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    @NonNull
    private Matcher getHttpErrorMatcher(String result) {
        return Pattern.compile("Status Code:\\s[4,5]\\.*").matcher(result);
    }

    /**
     * Posts the enrollment model to enroll2 without checking for HTTP error text. A non-JSON error
     * body therefore ends in a JSONException and Result.Error, and an empty response leaves the
     * fresh Enroll untouched.
     */
    public Enroll registerEnroll2(Context context, String serviceUrl, com.fendavel.irisco.wuws.model.Enroll enroll) {
        Enroll rval = new Enroll();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/Register/enroll2");
            JSONObject jobj = enroll.toJson();
            String body = jobj.toString();
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {
                jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Unlike registerEnroll2, it checks for HTTP error text before parsing. It passes the caller's
     * context through to the transport, which uses the context only for the null-or-resources
     * guard.
     */
    public Enroll registerEnroll(Context context, String serviceUrl, com.fendavel.irisco.wuws.model.Enroll enroll) {
        Enroll rval = new Enroll();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/Register/enroll");
            JSONObject jobj = enroll.toJson();
            String body = jobj.toString();
            result = getResponseWithClientCert(context, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {
                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * email is URL-encoded into the query string. An InterruptedIOException, which
     * includes socket timeouts, leaves the result as it is, unlike other IO failures.
     */
    public ResponseJson registerCheckEmail(String serviceUrl, String email) {
        // Follows the error-text check used by the other unauthenticated calls. A 4xx or 5xx body
        // sets Error instead of being parsed.
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/register/checkEmail?email=%s", URLEncoder.encode(email, "UTF-8")));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            if (e instanceof InterruptedIOException) {
            } else {
                rval.setResult(Result.Error);
            }
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts the person view model to the user endpoint with the caller's token. HTTP error text
     * sets Error. Exceptions outside IO and JSON, such as a null obj, are not caught and reach the
     * caller.
     */
    public ResponseJson updateUserInfo(Context context, String serviceUrl, String tokenType, String authorizationToken, PersonInfoViewModel obj) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user");
            JSONObject jobj = obj.toJSON();
            String body = jobj.toString();
            result = getResponseWithClientCert(context, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Unlike several calls in this class, an empty or null response is turned into Result.Error. A
     * caller can therefore tell "no answer" apart from a parsed success.
     */
    public ResponseJson registerCreateNewSite(String serviceUrl, String tokenType, String authorizationToken, CreateSite site) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/Register/createNewSite");
            JSONObject jobj = site.toJson();
            String body = jobj.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Fetches the user profile with a token. It catches every Exception, so any failure becomes
     * Result.Error.
     */
    public UserInfoResponse userInfo(String serviceUrl, String tokenType, String authorizationToken) {
        UserInfoResponse rval = new UserInfoResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/info");
            String body = null;
            result = getResponseWithClientCert(null, "GET", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
                RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
                // The raw response is saved under PrefUserInfo only for a user whose email is
                // verified. An unverified user's info is not stored, and any copy stored earlier
                // stays in place.
                if (rval.getUserInfo() != null && rval.getUserInfo().isEmailVerified()) {
                    if (riscoApplication != null) {
                        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(riscoApplication);
                        sharedpreferences.edit().putString("PrefUserInfo", result).apply();
                    }

                }
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the credentials in the body, with capitalized keys, alongside the token header. An
     * empty response is reported as Result.Error.
     */
    public GetAllForUnverifiedUser getAllForUnverifiedUser(String serviceUrl, String tokenType, String authorizationToken, String userName, String password) {
        GetAllForUnverifiedUser rval = new GetAllForUnverifiedUser();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/site/GetAllForUnverifiedUser");
            JSONObject json_out = new JSONObject();
            json_out.put("UserName", userName);
            json_out.put("Password", password);

            String body = json_out.toString();

            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Asks for one site for an unverified user. Besides the credentials, it sends the site id and
     * an optional pin.
     */
    public ResponseJson getSiteForUnverifiedUser(String serviceUrl, String tokenType, String authorizationToken, String userName, String password, String siteId, String pin) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/site/GetSiteForUnverifiedUser");
            JSONObject json_out = new JSONObject();
            json_out.put("UserName", userName);
            json_out.put("Password", password);
            json_out.put("SiteId", siteId);
            // The pin is added only when present, so the server sees the key missing rather than a
            // JSON null.
            if (pin != null) {
                json_out.put("Pin", pin);
            }
            String body = json_out.toString();

            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Issues a PUT to the verify endpoint with the new email, a fixed application id and the
     * language code read from RGUser. HTTP error text sets Error.
     */
    public ResponseJson userVerifyPUT(String serviceUrl, String tokenType, String authorizationToken, String Email) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/verify");
            JSONObject jobj = new JSONObject();
            jobj.put("newEmail", Email);
            jobj.put("appId", "eu-risco");
            jobj.put("langId", RGUser.getInstance().getLanguageCode());
            String body = jobj.toString();
            result = getResponseWithClientCert(null, "PUT", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Hits the same endpoint and method as userVerifyPUT, but sends only the capitalized NewEmail
     * key. The server receives a different body shape from the two methods.
     */
    public ResponseJson userVerifyEmailPUT(String serviceUrl, String tokenType, String authorizationToken, String newEmail) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/verify");
            JSONObject jobj = new JSONObject();
            jobj.put("NewEmail", newEmail);
            String body = jobj.toString();
            result = getResponseWithClientCert(null, "PUT", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Puts the validation key into the query string unencoded and sends no token. HTTP error text
     * or an exception sets Error.
     */
    public UserVerifyGet userVerifyGET(String serviceUrl, String key) {
        UserVerifyGet rval = new UserVerifyGet();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/user/verify?validationKey=%s", key));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the invitation identifier in the query string as a POST with no body and no token.
     */
    public UserInvitationInfo userInvatationInfoPOST(String serviceUrl, String invationIdentifier) {
        UserInvitationInfo rval = new UserInvitationInfo();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/invitation/info?invitationIdentifier=%s", invationIdentifier));
            result = getResponseWithClientCert(null, "POST", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Targets the same endpoint as userInvatationInfoPOST, but carries the identifier in a JSON
     * body instead of the query string.
     */
    public UserInvitationInfo userInvatationInstallerInfoPOST(String serviceUrl, String invationIdentifier) {
        UserInvitationInfo rval = new UserInvitationInfo();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/invitation/info");
            JSONObject jobj = new JSONObject();
            jobj.put("invitationIdentifier", invationIdentifier);
            String body = jobj.toString();
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Builds the body from the validation key and the user's location fields. uservInfo and its
     * location must be non-null, because a NullPointerException is outside the caught IO and JSON
     * exceptions and reaches the caller.
     */
    public ResponseJson userVerifyPOST(String serviceUrl, String tokenType, String authorizationToken, String validationKey, UserInfo uservInfo) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/verify");
            JSONObject json_out = new JSONObject();
            json_out.put("validationKey", validationKey);

            json_out.put("City", uservInfo.getLocation().getTown());
            json_out.put("Name", uservInfo.getName());
            json_out.put("Phone", uservInfo.getLocation().getPhone1());
            json_out.put("Address", uservInfo.getLocation().getAddress1());

            json_out.put("ZipCode", uservInfo.getLocation().getZipCode());
            json_out.put("CountryId", uservInfo.getLocation().getCountryId());
            json_out.put("State", uservInfo.getLocation().getState());

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                json_out = new JSONObject(result);
                rval.fromJson(json_out);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts only the validation key to the registration verify endpoint, with no token. HTTP error
     * text sets Error.
     */
    public UserConfirmationResponse userRegisterVerifyPOST(String serviceUrl, String validationKey) {
        UserConfirmationResponse rval = new UserConfirmationResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/Register/verify");
            JSONObject json_out = new JSONObject();
            json_out.put("validationKey", validationKey);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the same fields as userVerifyPOST plus the marketing flag, but without an
     * Authorization header. The invited user is identified by the validation key alone.
     */
    public ResponseJson invitedUserVerifyPOST(String serviceUrl, String validationKey, UserInfo uservInfo, boolean isMarketingEmails) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/verify");
            JSONObject json_out = new JSONObject();
            json_out.put("validationKey", validationKey);

            json_out.put("City", uservInfo.getLocation().getTown());
            json_out.put("Name", uservInfo.getName());
            json_out.put("Phone", uservInfo.getLocation().getPhone1());
            json_out.put("Address", uservInfo.getLocation().getAddress1());

            json_out.put("ZipCode", uservInfo.getLocation().getZipCode());
            json_out.put("CountryId", uservInfo.getLocation().getCountryId());
            json_out.put("State", uservInfo.getLocation().getState());
            json_out.put("agreeToReceiveMarketingInformation", isMarketingEmails);

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                json_out = new JSONObject(result);
                rval.fromJson(json_out);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Submits an invitation answer with a fixed state value of 2 and the enrollment contact
     * fields. getUserContactDetails must be non-null; a NullPointerException is not caught here.
     */
    public ResponseJson userInvatationSubmit(String serviceUrl, String invationIdentifier, com.fendavel.irisco.wuws.model.Enroll enrollObj) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/invitation");
            JSONObject json_out = new JSONObject();
            json_out.put("invitationIdentifier", invationIdentifier);
            json_out.put("state", 2);

            // The password and phone are added only when present, so a missing value leaves the
            // key out rather than sending null.
            if(enrollObj.getPassword()!=null){
                json_out.put("password", enrollObj.getPassword());
            }

            json_out.put("name", enrollObj.getName());
            json_out.put("countryId", enrollObj.getUserContactDetails().getCountryId());
            json_out.put("countryState", enrollObj.getUserContactDetails().getCountryState());
            json_out.put("town", enrollObj.getUserContactDetails().getCity());
            json_out.put("address", enrollObj.getUserContactDetails().getAddress());
            json_out.put("zipCode", enrollObj.getUserContactDetails().getZipCode());
            if(enrollObj.getUserContactDetails().getPhone()!=null){
                json_out.put("phone", enrollObj.getUserContactDetails().getPhone());
            }
            json_out.put("sendUpdates", enrollObj.isAgredToReceiveMarketingInformation);

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {


                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Caches per take and skip pair. The key is the pattern text followed by take and skip, for
     * example "/api/ic/country/Index?take=%1$d&skip=%2$d:50:0" for take 50 and skip 0. A hit
     * returns the same object instance to every caller, so callers must not modify it.
     */
    public CountryIndex countryIndex(String serviceUrl, int take, int skip) {
        String param = "/api/ic/country/Index?take=%1$d&skip=%2$d:";
        String cacheKey = param + take + ":" + skip;
        CountryIndex cachedValue = (CountryIndex) cacheGet(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        CountryIndex rval = new CountryIndex();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/country/Index?take=%1$d&skip=%2$d", take, skip));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
                // Only responses without error text are cached, so a failed lookup is retried on
                // the next call instead of being replayed from memory.
                if (rval.getResponseState().getErrorText() == null) {
                    cachePut(cacheKey, rval);
                }
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Fetches a single country by numeric id, with no token and no caching. An empty response is
     * reported as Error.
     */
    public CountryResponse country(String serviceUrl, int countryId) {
        CountryResponse rval = new CountryResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/country/%d", countryId));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Lists the states of one country, with no caching. An empty response or an exception sets
     * Error.
     */
    public StateIndex stateIndex(String serviceUrl, int countryId) {


        StateIndex rval = new StateIndex();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/country/%d/states", countryId));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;

    }

    /**
     * Caches by the fixed prefix plus take and skip. For example, take 10 and skip 0 give the key
     * "/api/ic/timezone/Index?take=500&skip=0:10:0". A hit returns the shared instance.
     */
    public TimezoneIndex timezoneIndex(String serviceUrl, int take, int skip) {
        String params = "/api/ic/timezone/Index?take=500&skip=0:";
        String cacheKey = params + take + ":" + skip;
        TimezoneIndex cachedValue = (TimezoneIndex) cacheGet(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        TimezoneIndex rval = new TimezoneIndex();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/timezone/Index?take=500&skip=0", take, skip));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jObj = new JSONObject(result);
                rval.fromJson(jObj);
                // A response is stored only when it carries no error text. An empty response
                // leaves the fresh object unchanged and uncached.
                if (rval.getResponseState().getErrorText() == null) {
                    cachePut(cacheKey, rval);
                }
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Delegates to the v2 endpoint, so this name and siteGetAllV2 behave the same.
     */
    public SiteGetAll siteGetAll(String serviceUrl, String tokenType, String authorizationToken) {

        return siteGetAllV2(serviceUrl, tokenType, authorizationToken);
    }

    /**
     * Saves a valid siteGetAllV2 response to the preferences for later use.
     */
    public SiteGetAll siteGetAllV2(String serviceUrl, String tokenType, String authorizationToken) {

        // Posts with no body and only the token. It catches any Exception, so a failure anywhere,
        // including in the preferences write, becomes Result.Error.
        SiteGetAll rval = new SiteGetAll();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/site/GetAll/v2");
            String body = null;
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            // The check runs before parsing and does not require a site login. getCurrentInstance
            // must be non-null here, or the thrown exception turns an otherwise good response into
            // Error.
            if (isValidForCacheWithoutResultCode(result)) {
                RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(riscoApplication.getApplicationContext());
                sharedpreferences.edit().putString("prefsitegetall", result).apply();
            }
            LogDebug.i("siteGetAllV2", "Response From siteGetAllV2 " + result);
            // An empty response is reported as Error even though nothing was persisted.
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Logs in to a site and, on success, stores the session and primes the stored site details and
     * panel state. It blocks. AdvertisingIdClient.getAdvertisingIdInfo may not run on the main
     * thread. If that lookup fails, including with an IllegalStateException or an IOException, the
     * advertising id entry is omitted and the login goes on.
     */
    public SiteLogin siteLogin(String serviceUrl, String tokenType, String authorizationToken, String siteId, String pinCode, String langId, int devicePlatform) {
        // Every failure path ends in Result.Error. Early returns also cover a billing lock and
        // HTTP error text.
        SiteLogin rval = new SiteLogin();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Login", siteId));
            JSONObject json_out = new JSONObject();
            // The pin is added only when present. Without it, the server receives only the
            // language and platform fields.
            if (pinCode != null) {
                json_out.put("pinCode", pinCode);
            }
            json_out.put("languageId", langId);

            // Platform details, including the advertising id when available
            json_out.put("DevicePlatform", devicePlatform);
            JSONArray platformSpecificFeatures = new JSONArray();
            try {
                // The advertising lookup needs an activity reference. With none, the id entry is
                // left out and the other platform entries are still sent.
                Activity activityRef = ConstantsRisco.getActivity();
                AdvertisingIdClient.Info id = null;
                if (activityRef != null) {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(activityRef);
                }

                if (id != null) {
                    String advertisingId = id.getId();
                    platformSpecificFeatures.put("AndroidId=" + advertisingId);
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }

            // The platform entries are appended after the optional id entry. The array order is
            // therefore id, platform, SDK level, application version.
            platformSpecificFeatures.put("Platform=Android");
            platformSpecificFeatures.put("Android SDK Version=" + String.valueOf(Build.VERSION.SDK_INT));
            platformSpecificFeatures.put("Application version=5.5.1.0004");
            json_out.put("PlatformSpecificFeatures", platformSpecificFeatures);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                // HTTP error text returns Error before any session state is touched, so a failed
                // login leaves the stored session as it was.
                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }

                LogDebug.i(TAG, "siteLogin: " + result);
                JSONObject jobj = new JSONObject(result);

                rval.fromJson(jobj);

                String sessionId = rval.getSessionId();
                int status = rval.getStatus();
                SiteBillingDetails siteBillingDetail = rval.getSiteBillingDetails();
                // A billing lock is an empty session id with billing details and status 403. In
                // that case the method dismisses the loading dialog, clears the pin attempts for
                // the site, and posts the subscription dialog on the UI thread. It returns before
                // any session is stored. ConstantsRisco.getActivity must be non-null here, or the
                // outer catch turns this into Error.
                if (sessionId != null && sessionId.isEmpty() == true && siteBillingDetail != null && status == 403) {
                    DialogManager.getInstance().dismissDialogLoading();
                    DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) ConstantsRisco.getActivity(), siteId);
                    ConstantsRisco.getActivity().runOnUiThread(() -> {
                        RiscoPayNavigation.getNavigation().callSubscriptionDialog(rval, (FragmentActivity) ConstantsRisco.getActivity());
                    });
                    return rval;
                }

                RGUser rgUser = RGUser.getInstance();
                // A 200 response is stored against the current user name and clears
                // firstAuthenticationSiteCall. If RGUser has no user name yet, nothing is stored
                // and the flag stays as it was.
                if (rval.getStatus() == 200 && rgUser != null) {

                    String userName = RGUser.getInstance().getUserName();
                    if (userName != null) {
                        rgUser.setICAPISessionId(rval.getSessionId(), userName);
                        rgUser.setICAPISessionIdExpiresAt(rval.getExpiresAt(), userName);
                        firstAuthenticationSiteCall = false;
                    }
                }
                // With a usable session, the method fetches the site details and the panel state
                // on this same thread. This lets them refresh their stored copies in shared
                // preferences. Their results are discarded, and siteLogin returns only after both
                // round trips finish.
                if (sessionId != null && sessionId.isEmpty() == false && status != 403) {
                    LogDebug.e(TAG, "siteGetDetails, siteGetDetails and  controlPanelGetState");
                    siteGetDetails(serviceUrl, tokenType, authorizationToken, rval.getSessionId(), siteId);

                    controlPanelGetState(serviceUrl, tokenType, authorizationToken, rval.getSessionId(), siteId, false);
                }
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }


    /**
     * Sends the same login request as siteLogin but only parses the result: no session is stored,
     * no billing-lock dialog is shown, and no follow-up requests are made. Only the two Play
     * Services exceptions are caught around the advertising lookup. An IOException or
     * IllegalStateException from it reaches the outer catch, and the method returns Error without
     * sending the login.
     */
    public SiteLogin siteLoginForEdit(String serviceUrl, String tokenType, String authorizationToken, String siteId, String pinCode, String langId, int devicePlatform) {
        SiteLogin rval = new SiteLogin();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Login", siteId));
            JSONObject json_out = new JSONObject();
            if (pinCode != null) {
                json_out.put("pinCode", pinCode);
            }
            json_out.put("languageId", langId);

            // Platform details, including the advertising id when available
            json_out.put("DevicePlatform", devicePlatform);
            JSONArray platformSpecificFeatures = new JSONArray();
            try {
                Activity activityRef = ConstantsRisco.getActivity();
                AdvertisingIdClient.Info id = null;
                if (activityRef != null) {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(activityRef);
                }

                if (id != null) {
                    String advertisingId = id.getId();
                    platformSpecificFeatures.put("AndroidId=" + advertisingId);
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            platformSpecificFeatures.put("Platform=Android");
            platformSpecificFeatures.put("Android SDK Version=" + String.valueOf(Build.VERSION.SDK_INT));
            platformSpecificFeatures.put("Application version=5.5.1.0004");
            json_out.put("PlatformSpecificFeatures", platformSpecificFeatures);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }
                JSONObject jobj = new JSONObject(result);

                rval.fromJson(jobj);

            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts the session token to the site logout endpoint. An empty response leaves the fresh
     * SiteLogout unchanged. Only IO and JSON exceptions set Error.
     */
    public SiteLogout siteLogout(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId) {
        SiteLogout rval = new SiteLogout();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Logout", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Failures are reported as status -1 rather than through the result field. Callers that check
     * only getResult will not see them. The site id is passed to fromJson along with the JSON.
     */
    public SiteGetDetails siteGetDetails(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId) {
        SiteGetDetails rval = new SiteGetDetails();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/GetDetails", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj, siteId);

                //do not save to shared preference if status is not 200
                if (isValidForCacheWithoutResultCode(result)) {
                    // getCurrentInstance must be non-null here. Otherwise the exception is caught
                    // and status becomes -1 even though the details were parsed.
                    RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(riscoApplication);
                    sharedpreferences.edit().putString("PrefSiteDetails", result).apply();
                }

            } else {
                rval.setStatus(-1);
            }
        } catch (Exception e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Fetches site details from the IC endpoint with a GET and a token only. Nothing is persisted,
     * and failures set status -1 as in siteGetDetails.
     */
    public SiteGetDetails siteGetDetailsIC(String serviceUrl, String tokenType, String authorizationToken, String siteId) {
        SiteGetDetails rval = new SiteGetDetails();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/site/%s", siteId));

            String body = null;
            result = getResponseWithClientCert(null, "GET", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj, siteId);
            } else {
                rval.setStatus(-1);
            }
        } catch (Exception e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts to the same event-log endpoint as controlPanelGetEventLog but omits fromControlPanel,
     * and parses into GetVideoEvents. An empty response leaves the result unset.
     */
    public GetVideoEvents siteGetVideoEvents(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String newerThan, int offset, int count) {
        GetVideoEvents rval = new GetVideoEvents();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/GetEventLog", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("newerThan", newerThan);
            json_out.put("offset", offset);
            json_out.put("count", count);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    public GetVideoEventByUID siteGetVideoEventByUID(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String eventUID) {
        GetVideoEventByUID rval = new GetVideoEventByUID();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            // Positional format arguments place the site id first and the event UID second in the
            // path.
            url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/GetVideoEventByUID/%2$s", siteId, eventUID));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Copies the editable site fields into the body. Note the lowercase phone key next to
     * capitalized keys, which the server receives exactly as written. An empty response sets
     * Error.
     */
    public ResponseJson siteUpdateDetails(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, SiteDetails sitesDetails) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/UpdateDetails", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            json_out.put("SiteName", sitesDetails.getSiteName());
            json_out.put("CountryId", sitesDetails.getCountryId());
            json_out.put("State", sitesDetails.getState());
            json_out.put("City", sitesDetails.getCity());
            json_out.put("Address", sitesDetails.getAddress());
            json_out.put("ZipCode", sitesDetails.getZipCode());
            json_out.put("TimeZoneId", sitesDetails.getTimeZoneId());
            json_out.put("phone", sitesDetails.getPhone());

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * The site id is an int formatted with %d. The session token is sent in the body when present.
     */
    public ResponseJson siteDelete(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, int siteId) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {
            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%d/resign", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            // JSONObject.put with a null value removes the key, so the body would otherwise be
            // "{}". Replacing it with null sends the request with no body and no Content-Length.
            if (sessionToken == null)
                body = null;
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts the session token and the fromControlPanel flag. It catches any Exception, so a
     * failure in the preferences write also yields Error.
     */
    public ControlPanelGetState controlPanelGetState(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId,
                                                     boolean bFromControlPanel) {
        ControlPanelGetState rval = new ControlPanelGetState();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/GetState", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("fromControlPanel", bFromControlPanel);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);

            // The raw state is saved under prefpanelgetstate only when isValidForCache passes.
            // That check also requires the user to be logged in to both the API and a site, so a
            // state fetched during login before those flags are set is not stored.
            if (isValidForCache(result)) {
                RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(riscoApplication.getApplicationContext());
                sharedpreferences.edit().putString("prefpanelgetstate", result).apply();
            }

            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Pages through the event log with offset and count, starting after newerThan. An empty
     * response or any exception sets Error.
     */
    public ControlPanelGetEventLog controlPanelGetEventLog(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String newerThan,
                                                           int offset, int count, boolean bFromControlPanel) {
        ControlPanelGetEventLog rval = new ControlPanelGetEventLog();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/GetEventLog", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("newerThan", newerThan);
            json_out.put("offset", offset);
            json_out.put("count", count);
            json_out.put("fromControlPanel", bFromControlPanel);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the new system status as an int with the session token. An empty response leaves the
     * fresh Arm unchanged. Only IO and JSON exceptions set Error.
     */
    public Arm controlPanelArm(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, int systemStatus) {
        String result = "ARM" + sessionToken + siteId + systemStatus;
        Arm rval = new Arm();
        URL url;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/Arm", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("newSystemStatus", systemStatus);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Passes the current activity as the context. When that is null, the transport falls back to
     * the application context, so the request still goes out.
     */
    public PartArm controlPanelPartArm(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, ArrayList<Partition> partitions) {
        String result = "PartArm" + sessionToken + siteId + "P" + partitions;
        PartArm rval = new PartArm();
        URL url;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/PartArm", siteId));
            JSONObject json_out = new JSONObject();
            // Partition.toJsonPartitions builds the array. A JSONException there is caught below
            // and reported as Error.
            JSONArray jarr = Partition.toJsonPartitions(partitions);
            json_out.put("partitions", jarr);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(ConstantsRisco.getActivity(), "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the tag as a long, so values beyond the int range are kept exactly in the JSON.
     */
    public MSDHandle msdHandle(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, long msdTag) {
        MSDHandle rval = new MSDHandle();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/MSDHandle", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("msdTag", msdTag);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Copies the type and the schedule start and end from MSDSettings into the body. msdSettings
     * must be non-null, because a NullPointerException is not caught here.
     */
    public MSDSetup msdSetup(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, MSDSettings msdSettings) {
        MSDSetup rval = new MSDSetup();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/MSDSetup", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("type", msdSettings.getType());
            json_out.put("schedStart", msdSettings.getSchedStart());
            json_out.put("schedEnd", msdSettings.getSchedEnd());
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Serializes the zones with Zone.toJsonArray. It catches any Exception, so a null list also
     * ends as Error rather than a crash.
     */
    public SetZoneBypassStatus setZoneBypassStatus(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, ArrayList<Zone> zones) {
        SetZoneBypassStatus rval = new SetZoneBypassStatus();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/SetZoneBypassStatus", siteId));
            JSONObject json_out = new JSONObject();
            JSONArray jarr = Zone.toJsonArray(zones);
            json_out.put("zones", jarr);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    public SetZonePresenceMute setZonePresenceMute(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, ArrayList<Integer> zones, boolean isMute) {
        SetZonePresenceMute rval = new SetZonePresenceMute();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/SetZonePresenceMute", siteId));
            JSONObject json_out = new JSONObject();
            // JSONArray built from a collection of Integers yields a plain number array. For
            // example, zones 3 and 7 become [3,7].
            JSONArray jarr = new JSONArray(zones);
            json_out.put("zoneIds", jarr);
            json_out.put("mute", isMute);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Serializes the outputs with UtilityOutput.toJsonArray. An empty response leaves the fresh
     * SetOutputStatus unchanged.
     */
    public SetOutputStatus setOutputStatus(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, ArrayList<UtilityOutput> devices) {
        SetOutputStatus rval = new SetOutputStatus();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/SetOutputStatus", siteId));
            JSONObject json_out = new JSONObject();
            JSONArray jarr = UtilityOutput.toJsonArray(devices);
            json_out.put("devices", jarr);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                // Reads status before fromJson. A missing status field throws JSONException and
                // ends as Error. The offline placeholder carries status -1, so the no-network case
                // is reported as Error without parsing.
                if (jobj.getInt("status") == -1)
                    rval.setResult(Result.Error);
                else
                    rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the rule ids the app already holds under currentNGRuleIDs. Failures set status -1
     * rather than the result field.
     */
    public GetRuleTriggers getRuleTriggers(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, ArrayList<RuleTrigger> rules) {
        GetRuleTriggers rval = new GetRuleTriggers();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/SmartHome/GetRuleTriggers", siteId));
            JSONObject json_out = new JSONObject();
            JSONArray jarr = RuleTrigger.toJsonRuleIds(rules);
            json_out.put("currentNGRuleIDs", jarr);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Wraps the rule's own JSON under NGRuleTriggerEntry with the session token. IO and JSON
     * failures set Error.
     */
    public SetRuleTrigger setRuleTrigger(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, RuleTrigger ruleTrigger) {
        SetRuleTrigger rval = new SetRuleTrigger();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/SmartHome/SetRuleTrigger", siteId));
            JSONObject json_out = new JSONObject();
            JSONObject jsonrule = ruleTrigger.toJson();
            json_out.put("NGRuleTriggerEntry", jsonrule);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the zone id and the zone's camera snapshot JSON. zone and its camera object must be
     * non-null, because a NullPointerException is not caught here.
     */
    public TriggerZoneCamera triggerZoneCamera(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, Zone zone) {
        TriggerZoneCamera rval = new TriggerZoneCamera();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/TriggerZoneCamera", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("zoneId", zone.getZoneID());
            json_out.put("snapshotInfo", zone.getPirCam().toJson());
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    public NotificationRegister notificationRegister(String serviceUrl,
                                                     String tokenType,
                                                     String authorizationToken,
                                                     String sessionToken,
                                                     String siteId,
                                                     int notificationType,
                                                     String deviceToken,
                                                     String udid,
                                                     String applicationId,
                                                     String notificationSound) {
        // Logs every argument except the authorization token, which is replaced by asterisks when
        // present.
        LogDebug.i("ICAPI", "notificationRegister() called with: aServiceUrl = ["
                + serviceUrl
                + "], aTokenType = ["
                + tokenType
                + "], aAuthorizationToken = ["
                + (authorizationToken != null ? "***" : null)
                + "], aSessionId = ["
                + sessionToken
                + "], aSiteId = ["
                + siteId
                + "], aNotificationType = ["
                + notificationType
                + "], aDeviceToken = ["
                + deviceToken
                + "], aUDID = ["
                + udid
                + "], aApplicationId = ["
                + applicationId
                + "], aNotificationSound = ["
                + notificationSound
                + "]");
        NotificationRegister rval = new NotificationRegister();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Notification/Register", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("notificationType", notificationType);
            json_out.put("deviceToken", deviceToken);
            // The udid and the sound are added only when present, so a missing value leaves the
            // key out instead of sending null.
            if (udid != null) {
                json_out.put("udid", udid);
            }
            json_out.put("applicationId", applicationId);

            if (notificationSound != null) {
                json_out.put("notificationSound", notificationSound);
            }
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            // Failures set status -1 rather than the result field, so callers should check
            // getStatus.
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Registers a device token for all sites of the user, without a site session.
     */
    public NotificationRegister notificationRegisterAll(String serviceUrl, String tokenType, String authorizationToken, int notificationType, String deviceToken,
                                                        String applicationId, String notificationSound, String langId) {
        NotificationRegister rval = new NotificationRegister();
        URL url;
        String result = null;
        try {
            // After the first call in a process, a token that RGUser already records as sent for
            // this user is skipped, and the fresh default response is returned without network
            // traffic. For example, a second call with the same user and token returns
            // immediately.
            if (!firstPushSendCall && RGUser.getInstance().isNotificationTokenSent(RGUser.getInstance().getUserName(), deviceToken))
                return rval;
            firstPushSendCall = false;

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/Notification/Register"));
            JSONObject json_out = new JSONObject();
            json_out.put("notificationType", notificationType);
            json_out.put("deviceToken", deviceToken);
            json_out.put("applicationId", applicationId);
            if (notificationSound != null) {
                json_out.put("notificationSound", notificationSound);
            }
            json_out.put("langId", langId);

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
                // The token is recorded as sent only on status 200. Any other outcome lets the
                // next call try again.
                if (rval.getStatus() == 200) {
                    RGUser.getInstance().notificationTokenSent(RGUser.getInstance().getUserName(),deviceToken);
                }
            }
        } catch (IOException | JSONException e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Mirrors notificationRegister, but the udid is put unconditionally. A null udid is simply
     * left out by JSONObject.put.
     */
    public NotificationUnregister notificationUnregister(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, int notificationType,
                                                         String deviceToken, String udid, String applicationId, String notificationSound) {
        NotificationUnregister rval = new NotificationUnregister();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Notification/Unregister", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("notificationType", notificationType);
            json_out.put("deviceToken", deviceToken);
            json_out.put("udid", udid);
            json_out.put("applicationId", applicationId);
            if (notificationSound != null) {
                json_out.put("notificationSound", notificationSound);
            }
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Unregisters the token for all sites. It does not clear the sent record that
     * notificationRegisterAll checks.
     */
    public NotificationRegister notificationUnRegisterAll(String serviceUrl, String tokenType, String authorizationToken, int notificationType, String deviceToken,
                                                          String applicationId, String notificationSound, String langId) {
        NotificationRegister rval = new NotificationRegister();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/Notification/UnRegister"));
            JSONObject json_out = new JSONObject();
            json_out.put("notificationType", notificationType);
            json_out.put("deviceToken", deviceToken);
            json_out.put("applicationId", applicationId);

            if (notificationSound != null) {
                json_out.put("notificationSound", notificationSound);
            }
            json_out.put("langId", langId);

            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Requests a P2P session for one camera of the site. The site and camera ids are placed in the
     * path by position.
     */
    public NewP2PCameraSession newP2PCameraSession(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String cameraId) {
        NewP2PCameraSession rval = new NewP2PCameraSession();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/camera/%2$s/NewP2PSession", siteId, cameraId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts the session token to the site settings endpoint. An empty response leaves the fresh
     * object unchanged.
     */
    public SiteSettingsGet siteSettingsGet(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId) {
        SiteSettingsGet rval = new SiteSettingsGet();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/settings/get", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the given settings array unchanged under settings, along with the session token.
     */
    public SiteSettingsSet siteSettingsSet(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, JSONArray setArr) {
        SiteSettingsSet rval = new SiteSettingsSet();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/settings/set", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("settings", setArr);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Posts with no body and only the token. IO and JSON failures set status -1 rather than the
     * result field.
     */
    public AppSettingsGetAll appSettingsGetAll(String serviceUrl, String tokenType, String authorizationToken) {
        AppSettingsGetAll rval = new AppSettingsGetAll();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/AppSettings/GetAll"));

            String body = null;
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the settings array under settings with no session token, since these settings belong
     * to the user rather than a site session.
     */
    public AppSettingsSet appSettingsSet(String serviceUrl, String tokenType, String authorizationToken, JSONArray setArr) {
        AppSettingsSet rval = new AppSettingsSet();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/AppSettings/Set"));
            JSONObject json_out = new JSONObject();
            json_out.put("settings", setArr);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Stores quick buttons as one app setting whose value is itself a JSON string. The key is
     * quickbuttons_ followed by the current site id; for site 12 it is quickbuttons_12. RGSystem
     * must have a current site, because a NullPointerException there is not caught.
     */
    public AppSettingsSet appSettingsSetQuickButtons(String serviceUrl, String tokenType, String authorizationToken,
                                                     HashMap<Integer, ArrayList<QuickButtonItem>> quickButtonGroups) {
        AppSettingsSet rval = new AppSettingsSet();
        try {
            JSONArray jarr;
            // A null map is saved as the string "[]", which clears the stored buttons rather than
            // skipping the request.
            if (quickButtonGroups != null)
                jarr = quickButtonsToJsonArray(quickButtonGroups);
            else
                jarr = new JSONArray();
            String jstr = jarr.toString();

            int siteId = RGSystem.getInstance().getSite().getId();
            JSONObject obj = new JSONObject();
            obj.put("key", "quickbuttons_" + siteId);
            obj.put("val", jstr);
            jarr = new JSONArray();
            jarr.put(obj);
            // The response object from appSettingsSet replaces the local one. Its error handling
            // therefore applies to the network part of this call.
            rval = appSettingsSet(serviceUrl, tokenType, authorizationToken, jarr);
        } catch (JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Issues a GET that carries the session token as a sessionToken header instead of in a body.
     * HTTP error text sets Error. Any Exception, including one from the preferences write, sets
     * Error.
     */
    public FollowerResponse followerGet(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId) {
        FollowerResponse rval = new FollowerResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Follower", siteId));
            result = getResponseWithClientCert(null, "GET", url, null, tokenType, authorizationToken, sessionToken);
            if (result != null && !result.isEmpty()) {
                if (getHttpErrorMatcher(result).find()) {
                    rval.setResult(Result.Error);
                    return rval;
                }
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
                // A valid follower list is saved under PrefFollowerGet after parsing, using the
                // check that does not require a login.
                if (isValidForCacheWithoutResultCode(result)) {
                    RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(riscoApplication);
                    sharedpreferences.edit().putString("PrefFollowerGet", result).apply();
                }

            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Creates a follower with a PUT, carrying the follower JSON and the session token in the body.
     */
    public FollowerResponse followerPut(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, Follower follower) {
        FollowerResponse rval = new FollowerResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/Follower", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("follower", follower.toJson());
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "PUT", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Issues a DELETE with no body, so the session token travels as a header. The follower id is
     * formatted into the path with %d.
     */
    public FollowerResponse followerDelete(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, int followerId) {
        FollowerResponse rval = new FollowerResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", siteId, followerId));
            result = getResponseWithClientCert(null, "DELETE", url, null, tokenType, authorizationToken, sessionToken);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Fetches one follower with a GET that carries neither a body nor a session token. Only the
     * Authorization header identifies the caller.
     */
    public FollowerResponse followerIdGet(String serviceUrl, String tokenType, String authorizationToken, String siteId, int followerId) {
        FollowerResponse rval = new FollowerResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", siteId, followerId));

            String body = null;
            result = getResponseWithClientCert(null, "GET", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Updates a follower with a POST to its id path. The id comes from follower.getFollowerId, and
     * the body repeats the follower JSON.
     */
    public FollowerResponse followerIdPost(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, Follower follower) {
        FollowerResponse rval = new FollowerResponse();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", siteId, follower.getFollowerId()));
            JSONObject json_out = new JSONObject();
            json_out.put("follower", follower.toJson());
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends a smart home command to the site, with the given path appended to the fixed command
     * prefix. The body is passed as raw bytes and the headers as KeyVal pairs. An IOException
     * returns a new response flagged as an error rather than throwing.
     */
    public ResponseProtoBuf haRequest(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId,
                                      String method, String uri, byte[] body, KeyVal... requestPropertys) {
        ResponseProtoBuf rval;
        // The base URL is lowercased before getICAPIUrl, which lowercases it again. The uri part
        // appended afterwards keeps its case.
        String baseUrl = serviceUrl.toLowerCase();
        String params = String.format("/api/wuws/site/%s/SmartHome/cmd/risco/", siteId) + uri;
        String icapiUrl = getICAPIUrl(baseUrl);
        String result = icapiUrl + params;

        try {
            URL url = new URL(result);

            rval = getResponseProtoBuf(method, url, body, tokenType, authorizationToken, sessionToken, requestPropertys);
            // server side failures (5xx) are flagged as errors
            if (Utils.in(500, rval.getStatusCode(), 599)) {
                rval.setError(true);
            }
        } catch (IOException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
            rval = new ResponseProtoBuf();
            rval.setError(true);
        }
        return rval;
    }

    /**
     * Starts a password reset with a PUT. The baseUrl field carries the resolved API base, not the
     * raw service URL. The language is sent only when present.
     */
    public PasswordReset passwordReset(String serviceUrl, String email, String langId) {
        PasswordReset rval = new PasswordReset();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/PasswordReset");
            JSONObject json_out = new JSONObject();
            json_out.put("email", email);
            json_out.put("baseUrl", icapiUrl);
            if (langId != null) {
                json_out.put("langId", langId);
            }

            json_out.put("appId", "eu-risco");

            String body = json_out.toString();

            result = getResponseWithClientCert(null, "PUT", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Completes the reset with a POST to the same path as passwordReset, sending the reset key and
     * the new password.
     */
    public PasswordReset passwordResetSetPassword(String serviceUrl, String resetKey, String password) {
        PasswordReset rval = new PasswordReset();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/PasswordReset");
            JSONObject json_out = new JSONObject();
            json_out.put("resetKey", resetKey);
            json_out.put("password", password);

            String body = json_out.toString();

            result = getResponseWithClientCert(null, "POST", url, body, null, null, null);
            if (result != null && !result.isEmpty()) {

                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Returns the parsed JSON response, or the exception describing the failure.
     */
    public Object createP2PSession(String nvrId) {
        // Reads the base URL, site id, session and token from RGSystem and RGUser for the current
        // user name. The method needs no arguments beyond the NVR id, but it depends on a
        // completed site login.
        try {
            String icapiUrl = getICAPIUrl(RGSystem.getInstance().getElasURL());
            RGUser rgUser = RGUser.getInstance();
            URL url = new URL(icapiUrl + String.format("/api/wuws/site/%1$s/nvr/%2$s/p2pSession", rgUser.getICAPISiteId(rgUser.getUserName()), nvrId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", rgUser.getICAPISessionId(rgUser.getUserName()));

            String body = json_out.toString();

            String result = getResponseWithClientCert(null, "POST", url, body, rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), null);
            if (result != null && !result.isEmpty()) {
                return new JSONObject(result);
            }
        } catch (Exception e) {
            return e;
        }
        // An empty response returns, rather than throws, a new IllegalArgumentException. Callers
        // must test the returned object's type before using it.
        return new IllegalArgumentException();
    }

    /**
     * Puts the reset key into the query string unencoded and sends no token. An empty response
     * sets Error.
     */
    public PasswordReset passwordResetGetInfo(String serviceUrl, String resetKey) {
        PasswordReset rval = new PasswordReset();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/user/PasswordReset/info?resetKey=%s", resetKey));
            result = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Lists the site's NVRs. Failures are recorded on the nested ResponseState rather than on a
     * result setter of NvrIndex.
     */
    public NvrIndex nvrIndex(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId) {
        NvrIndex rval = new NvrIndex();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/nvr/Index", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Fetches one NVR by numeric id. Errors are recorded on the nested ResponseState, as in
     * nvrIndex.
     */
    public NvrDetails nvrDetails(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, int nvrId) {
        NvrDetails rval = new NvrDetails();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/nvr/%d", siteId, nvrId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Requests a P2P session for a whole NVR. nvrChannelP2pSession narrows the same request to one
     * channel.
     */
    public NvrP2pSession nvrP2pSession(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, int nvrId) {
        NvrP2pSession rval = new NvrP2pSession();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/nvr/%d/p2pSession", siteId, nvrId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Adds the channel id as a further path segment after the NVR id. Otherwise it behaves like
     * nvrP2pSession.
     */
    public NvrP2pSession nvrChannelP2pSession(String serviceUrl, String tokenType, String authorizationToken, String sessionToken,
                                              String siteId, int nvrId, int channelId) {
        NvrP2pSession rval = new NvrP2pSession();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/nvr/%d/channel/%d/p2pSession", siteId, nvrId, channelId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Sends the new NVR admin password in the JSON body with the session token. Errors go to the
     * nested ResponseState.
     */
    public NvrChangeAdminPassword nvrChangeAdminPassword(String serviceUrl, String tokenType, String authorizationToken, String sessionToken,
                                                         String siteId, int nvrId, String newPassword) {
        NvrChangeAdminPassword rval = new NvrChangeAdminPassword();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/nvr/%d/ChangeAdminPassword", siteId, nvrId));
            JSONObject json_out = new JSONObject();
            json_out.put("newPassword", newPassword);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);

            }
        } catch (IOException | JSONException e) {
            rval.getResponseState().setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Reports a panic with the GPS text and a delay in seconds. It catches any Exception, and an
     * empty response sets Error.
     */
    public PanicReport panicReport(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String gpsCoordinates,
                                   int delaySeconds) {
        PanicReport rval = new PanicReport();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/PanicReport", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("gpsCoordinates", gpsCoordinates);
            json_out.put("delaySeconds", delaySeconds);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Cancels a panic report using the cancellation token, which the caller obtains from a prior
     * panicReport response.
     */
    public PanicReport cancelPanicReport(String serviceUrl, String tokenType, String authorizationToken, String sessionToken, String siteId, String cancellationToken) {
        PanicReport rval = new PanicReport();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/CancelPanicReport", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("cancellationToken", cancellationToken);
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Forwards the store purchase data (package, subscription id and purchase token) for
     * server-side verification. Any exception or an empty response sets Error.
     */
    public ResponseJson verifyGooglePurchase(String serviceUrl, String tokenType, String authorizationToken,
                                             String sessionToken, String packageName, String subscriptionId, String token) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/billing/verifyGooglePurchase"));
            JSONObject json_out = new JSONObject();
            json_out.put("packageName", packageName);
            json_out.put("subscriptionId", subscriptionId);
            json_out.put("token", token);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Records acceptance of the terms. The body holds only the session token, and authentication
     * comes from the Authorization header.
     */
    public ResponseJson termsAndConditionsAccept(String serviceUrl, String tokenType, String authorizationToken,
                                             String sessionToken) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result = null;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/ic/user/termsAndConditionsAccept"));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Joins the type and the token with one space; for example, type Bearer and token abc give
     * "Bearer abc".
     */
    private String getAuthorizationHeader(String tokenType, String authorizationToken) throws UnsupportedEncodingException {

        return tokenType + " " + authorizationToken;
    }

    /**
     * Binary transport for protobuf requests. It uses a 60-second connect timeout and a 60-second
     * read timeout, with no connectivity check and no custom TLS context. A 2xx body is kept as
     * bytes; any other code keeps the error stream as text. The status code is recorded either
     * way, and IO failures propagate to the caller after cleanup.
     */
    private ResponseProtoBuf getResponseProtoBuf(String method, URL url, byte[] body, String tokenType, String authorizationToken, String sessionToken, KeyVal... requestPropertys) throws IOException {

        if (method == null) {
            method = "POST";
        }

        ResponseProtoBuf rval = new ResponseProtoBuf();
        DataOutputStream out = null;
        HttpURLConnection connection = null;
        byte[] result = null;
        StringBuilder builder = new StringBuilder();
        BufferedReader br = null;
        DataInputStream dis = null;
        ByteArrayOutputStream bos = null;
        try {

            final String PROPERTY_CONTENT_TYPE = "application/x-protobuf";

            connection = (HttpURLConnection) url.openConnection();


            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Output is enabled only when there is a body. Otherwise the connection cannot open an
            // output stream, and GET or DELETE requests go out with no content.
            if (body != null)
                connection.setDoOutput(true);

            connection.addRequestProperty("Content-Type", PROPERTY_CONTENT_TYPE);
            if (authorizationToken != null) {
                connection.addRequestProperty("Authorization", getAuthorizationHeader(tokenType, authorizationToken));
            }
            if (sessionToken != null) {
                connection.addRequestProperty("sessionToken", sessionToken);
            }
            // A caller passing an explicit null array instead of no varargs skips the extra
            // headers instead of failing.
            if (requestPropertys != null) {
                for (KeyVal kv : requestPropertys) {
                    connection.addRequestProperty(kv.getKey(), kv.getVal());
                }
            }

            if (body != null) {
                // The length is the byte count of the array, which is exact for binary content.
                connection.addRequestProperty("Content-Length", Integer.toString(body.length));
                out = new DataOutputStream(connection.getOutputStream());

                out.write(body);
                out.flush();
            }

            //check the response status code
            int code = connection.getResponseCode();

            rval.setStatusCode(code);
            if (200 <= code && code < 300) {
                //for success responses the protocol buffers are binary format
                //so it is not readable like text

                byte[] buf = new byte[8192];
                dis = new DataInputStream(new BufferedInputStream(connection
                        .getInputStream()));

                bos = new ByteArrayOutputStream();
                int n;
                while ((n = dis.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }

                result = bos.toByteArray();
            } else {
                //for error responses the body is read as text
                InputStream es = connection.getErrorStream();
                if (es != null) {
                    br = new BufferedReader(new InputStreamReader(es));

                    String line;
                    // readLine drops line breaks, so a multi-line error text is joined into one
                    // line.
                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                }
            }


        } finally {
            // Each stream is closed before the connection is disconnected. The input stream closes
            // can throw from finally, while the other closes ignore their failures.
            if (bos != null) {
                bos.close();
            }
            if (dis != null) {
                dis.close();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        // When a 2xx response has an empty body, an empty byte array is still set as the response.
        // A non-2xx code with no error stream sets neither field, leaving only the status code.
        if (builder.length() > 0) {
            rval.setErrorResponse(builder.toString());
        }
        if (result != null) {
            rval.setResponse(result);
        }

        return rval;
    }


    /**
     * Main JSON transport. It returns a synthetic JSON error when offline, "" if that JSON cannot
     * be built, and null when no usable context exists. Otherwise it returns the text of the
     * success or error stream, or "" when the connection fails before anything is read. The status
     * code itself is not returned, so callers rely on the body's own status field and on error
     * text in it.
     */
    private String getResponseWithClientCert(Context context, String method, URL url, String body, String tokenType, String authorizationToken, String sessionToken) throws IOException {

        long startTime = System.currentTimeMillis();

        // A null method defaults to POST, matching most callers in this class.
        if (method == null) {
            method = "POST";
        }

        // A null context is replaced by the application context. This requires getCurrentInstance
        // to be non-null, or the call throws before any request is made.
        if (context == null) {
            RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
            context = riscoApplication.getApplicationContext();
        }

        // The connectivity check runs before the context guard and uses the static mContext. It
        // does not use the context argument.
        if (!isNetworkConnected()) {
            try {
                JSONObject noNetworkJSON = new JSONObject();
                noNetworkJSON.put("errorText", mContext.getResources().getString(R.string.no_network_error));
                noNetworkJSON.put("errorTextCodeID", "null");
                noNetworkJSON.put("status", -1);
                noNetworkJSON.put("result", -1);
                // JSONObject.put with a null value removes the key, so the returned JSON carries
                // only errorText, errorTextCodeID, status -1 and result -1. isError then shows the
                // no-network dialog, because status is -1 and the device is offline.
                noNetworkJSON.put("response", null);

                return noNetworkJSON.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        DataOutputStream out = null;
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        String result = null;
        StringBuilder builder = new StringBuilder();

        if (context == null || context.getResources() == null) {
            return null;
        }


        try {
            SSLContext sc;

            // Initializing with null managers selects the platform's default key and trust
            // managers. The factory is installed only on HTTPS connections, so plain HTTP URLs use
            // the default socket.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);

            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
            }

            connection.setUseCaches(false);
            // Both timeouts are 90 seconds here, longer than the 60 seconds used for protobuf
            // requests.
            connection.setConnectTimeout(1000 * 90);
            connection.setReadTimeout(1000 * 90);
            connection.setRequestMethod(method);
            connection.setDefaultUseCaches(false);
            connection.setDoInput(true);

            if (body != null)
                connection.setDoOutput(true);


            connection.addRequestProperty("Accept", "application/json; charset=utf-8");
            connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authorizationToken != null) {
                connection.addRequestProperty("Authorization", getAuthorizationHeader(tokenType, authorizationToken));
            }
            if (sessionToken != null) {
                connection.addRequestProperty("sessionToken", sessionToken);
            }


            LogDebug.i(TAG, "getResponseWithClientCert, url=" + url);
            if (body == null) {
                // Headers are read for logging before getOutputStream connects. HttpURLConnection
                // does not allow reading request properties once it is connected.
                // getRequestHeaders masks the Authorization value.
                LogDebug.i(TAG, "getResponseWithClientCert, Headers=\n" + getRequestHeaders(connection));
            } else {
                connection.addRequestProperty("Accept", "application/json; charset=utf-8");
                // Content-Length counts UTF-8 bytes, not characters. A body containing "é" counts
                // 2 bytes for that one character.
                connection.addRequestProperty("Content-Length", Integer.toString(body.getBytes(Charset.forName("UTF-8")).length));

                LogDebug.i(TAG, "getResponseWithClientCert, Headers=\n" + getRequestHeaders(connection));

                out = new DataOutputStream(connection.getOutputStream());
                out.write(body.getBytes(Charset.forName("UTF-8")));
                out.flush();
            }

            //check the response status code
            int code = connection.getResponseCode();
            // Success and error bodies go into the same builder. Callers therefore receive server
            // error text, which is what getHttpErrorMatcher looks for.
            if (200 <= code && code < 300) {
                InputStream is = connection.getInputStream();
                if (is != null)
                    rd = new BufferedReader(new InputStreamReader(is));

                String line;
                if (rd != null) {
                    while ((line = rd.readLine()) != null) {
                        builder.append(line);
                    }
                }
            } else {
                InputStream is = connection.getErrorStream();

                if (is != null)
                    rd = new BufferedReader(new InputStreamReader(is));

                String line;
                if (rd != null) {
                    while ((line = rd.readLine()) != null) {
                        builder.append(line);
                    }
                }
            }

        } catch (IOException | KeyManagementException e2) {
            e2.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } finally {

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        // From here on the result is not null, though it may be empty.
        result = builder.toString();

        LogDebug.i(TAG, "getResponseWithClientCert, url=" + url + ", response=" + result);
        long stopTime = System.currentTimeMillis();

        // Records the round-trip time in milliseconds for each URL.
        UiUtils.TRACE("WS_EXEC_TIME", "URL: " + url + ": " + (stopTime - startTime));

        return result;
    }

    /**
     * Requires setContext to have run. A missing ConnectivityManager or active network counts as
     * offline, and a network that is still connecting counts as connected.
     */
    public static boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = null;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
        }
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Builds one "name:value" line per header value for logging. Entries with a null name are
     * skipped.
     */
    private String getRequestHeaders(HttpURLConnection uc) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> map = uc.getRequestProperties();
        for (String field : map.keySet()) {
            if (field == null) {
                continue;
            }
            for (String val : map.get(field)) {
                // the authorization value is not written to the log
                sb.append(field).append(":").append("Authorization".equalsIgnoreCase(field) ? "***" : val).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Flattens every group into one array. Group order follows the HashMap's key iteration, which
     * is not guaranteed to be sorted. Null or empty groups add nothing. A JSONException inside a
     * group drops the rest of that group but keeps items already added.
     */
    private JSONArray quickButtonsToJsonArray(HashMap<Integer, ArrayList<QuickButtonItem>> groups) {
        ArrayList<QuickButtonItem> group;
        QuickButtonItem item;
        JSONArray rval = new JSONArray();
        for (Integer groupId : groups.keySet()) {
            group = groups.get(groupId);
            if (group != null && group.size() > 0) {
                try {
                    int size = group.size();
                    for (int i = 0; i < size; i++) {
                        item = group.get(i);
                        rval.put(item.toJSON());
                    }
                } catch (JSONException e) {
                    if (LogDebug.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rval;
    }


    /**
     * A task submitted after executeShutdownNow is dropped without notice until executeRestart has
     * run. Only a null executor is recreated here.
     */
    public static void execute(Runnable runnableTask) {
        if (sExecutorService != null) {
            if (sExecutorService.isShutdown()) {
                return;
            }
        }


        if (sExecutorService == null) {
            sExecutorService = Executors.newSingleThreadExecutor();
        }

        sExecutorService.execute(runnableTask);
    }

    /**
     * Uses the cached pool, so tasks can run concurrently. As with execute, a shut-down pool drops
     * the task without notice.
     */
    public static void executeAsync(Runnable runnableTask) {
        if (sExecutorServiceCachedPool != null) {
            if (sExecutorServiceCachedPool.isShutdown()) {
                return;
            }
        }


        if (sExecutorServiceCachedPool == null) {
            sExecutorServiceCachedPool = Executors.newCachedThreadPool();
        }

        sExecutorServiceCachedPool.execute(runnableTask);
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones on both executors. Until
     * executeRestart, later submissions are dropped.
     */
    public static void executeShutdownNow() {

        if (sExecutorService != null) {
            if (!sExecutorService.isShutdown()) {
                sExecutorService.shutdownNow();
            }
        }
        if (sExecutorServiceCachedPool != null) {
            if (!sExecutorServiceCachedPool.isShutdown()) {
                sExecutorServiceCachedPool.shutdownNow();
            }
        }
    }


    /**
     * Creates a new executor for each one that is missing or shut down, and leaves any running
     * executor as it is.
     */
    public static void executeRestart() {

        if (sExecutorService == null || sExecutorService.isShutdown()) {
            sExecutorService = Executors.newSingleThreadExecutor();
        }
        if (sExecutorServiceCachedPool == null || sExecutorServiceCachedPool.isShutdown()) {
            sExecutorServiceCachedPool = Executors.newCachedThreadPool();
        }
    }


    /**
     * Lowercases the whole input, including its path. A string that parses as a URL is returned
     * lowercased and otherwise unchanged. Only a MalformedURLException triggers the rewrite below,
     * and a null baseUrl throws a NullPointerException.
     */
    public static String getICAPIUrl(String baseUrl) {

        String icapiRequest;
        String lowerUrl = baseUrl.toLowerCase();
        try {
            new URL(lowerUrl).getHost();
        } catch (MalformedURLException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
            String icapiPort = "/webapi";
            if (LogDebug.isDebug()) {
                icapiPort = "/icapi";
            }

            // Cuts the text at the last colon and appends the API path. For example,
            // "host.example:8443" has no known scheme and fails to parse, so it becomes
            // "host.example/webapi", or "host.example/icapi" when debug logging is on.
            int collon = lowerUrl.lastIndexOf(":");
            if (collon != -1) {
                lowerUrl = lowerUrl.substring(0, collon) + icapiPort;
            } else {
                // Without a colon, the input is replaced by a matched scheme-and-host prefix plus
                // the API path when the pattern finds one; otherwise the lowercased input is
                // returned as it is.
                Pattern regex = Pattern.compile("http(s?)://(?:[a-zA-Z]+\\.){0,1}(?:[a-zA-Z0-9\\.]+)(:\\d+)?", Pattern.CASE_INSENSITIVE);
                Matcher matcher = regex.matcher(lowerUrl);

                if (matcher.find()) {
                    lowerUrl = matcher.group() + icapiPort;
                }
            }


        }
        icapiRequest = lowerUrl;
        return icapiRequest;
    }

    /**
     * Treats a status of zero or below, 200 or 422 as no network error. Any other status shows an
     * error dialog when a parent is given and returns true. For example, status 500 shows the
     * general message and returns true.
     */
    public static boolean isNetworkError(final Activity parent, int status) {
        if (status <= 0 || status == 200 || status == ConstantsRisco.HttpStatusCode_422_Unprocessable_Entity)
            return false;
        if (parent != null)
            DialogManager.getInstance().showErrorDialog(parent, getStatusString(parent, status), parent.getString(R.string.connection_error));
        return true;
    }

    /**
     * A null state counts as an error, but no dialog is shown.
     */
    public static boolean isError(final Activity parent, ResponseState rs) {
        if (rs == null)
            return true;
        return isError(parent, rs, null);
    }

    public static boolean isError(final Activity parent, ResponseState rs, String msg) {
        return isError(parent, rs, msg, false);
    }

    public static boolean isError(final Activity parent, ResponseState rs, String msg, boolean removalSession) {
        return isError(parent, rs, msg, removalSession, null);
    }

    /**
     * Checks in a fixed order. First, a positive status other than 200 is an error. Next, status
     * -1 while offline shows the no-network dialog. Last, a nonzero result shows the mapped
     * message. For example, status 200 with result 0 returns false, while status 200 with a
     * nonzero result reaches the result branch.
     */
    public static boolean isError(final Activity parent, ResponseState rs, String msg, boolean removalSession,
                                  DialogInterface.OnClickListener listener) {
        int status = rs.getStatus();
        int result = rs.getResult();
        if (status > 0 && status != 200) {
            if (parent != null) {
                // On a 401 with removalSession, the user and system state are logged out first.
                // Outside the login screen, the method then schedules a switch to LoginActivity
                // and returns true without showing an error dialog.
                if (status == 401 && removalSession) {
                    RGUser.getInstance().logout();
                    RGSystem.getInstance().logout();
                    WeakReference<Activity> weakParent = new WeakReference<>(parent);
                    if ((parent instanceof LoginActivity) == false) {
                        // A weak reference keeps the posted task from holding the activity. A
                        // finishing activity makes the task do nothing.
                        parent.runOnUiThread(() -> {
                            Activity activity = weakParent.get();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            DialogManager.getInstance().dismissDialog();
                            Intent i = new Intent(activity, LoginActivity.class);
                            // SINGLE_TOP reuses an existing LoginActivity at the top instead of
                            // stacking another one. The current activity is then finished.
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(i);
                            activity.finish();
                        });
                        return true;
                    } else
                        parent.runOnUiThread(() -> {
                            Activity activity = weakParent.get();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            DialogManager.getInstance().dismissDialog();
                            // Counts the framework FragmentManager back stack, not the support
                            // one, so fragments added through the support manager are not counted.
                            int count = activity.getFragmentManager().getBackStackEntryCount();
                            if (count != 0)
                                activity.onBackPressed();

                        });
                }
                if (parent != null) {
                    if (msg == null)
                        msg = getStatusString(parent, status);

                    DialogManager.getInstance().showErrorDialog(parent, msg, parent.getString(R.string.connection_error), listener);
                }
            } else {
                // With no parent, the method only dismisses any open dialog on the UI thread, and
                // the error is still reported as true.
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
            return true;
        }
        // Status -1 with a working network is not treated as an error here and falls through to
        // the result check.
        if (status == -1 && !isNetworkConnected()) {
            if (parent != null) {
                DialogManager.getInstance().showErrorDialog(parent, parent.getString(R.string.no_network_error), parent.getString(R.string.no_network), listener);
            }
            return true;
        }
        // When no message is given, it comes from getResultString. An unmapped result other than
        // -1 yields an empty message in the dialog.
        if (result != 0) {
            if (parent != null) {
                if (msg == null)
                    msg = getResultString(parent, result);
                DialogManager.getInstance().showErrorDialog(parent, msg, parent.getString(R.string.connection_error), listener);
            } else {
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
            return true;
        }
        return false;
    }

    /**
     * Appends the error text, then each validation error's text, each followed by a newline, so a
     * trailing newline is kept. With no errors the result is "". A null state throws a
     * NullPointerException.
     */
    public static String getErrors(ResponseState rs) {
        StringBuilder builder = new StringBuilder();
        String errorText;
        ArrayList<ValidationError> validationErrors;

        errorText = rs.getErrorText();
        validationErrors = rs.getValidationErrors();
        if (errorText != null) {
            builder.append(errorText).append("\n");
        }
        if (validationErrors != null) {
            int size = validationErrors.size();
            ValidationError builder2;
            for (int i = 0; i < size; i++) {
                builder2 = validationErrors.get(i);
                if (builder2.getErrorText() != null) {
                    builder.append(builder2.getErrorText()).append("\n");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Parses the date with parseDate, which shifts it by the local zone offset. It then counts as
     * expired unless it is more than two minutes in the future. For example, an expiry five
     * minutes ahead is not expired, and one a minute ahead is.
     */
    public static boolean isExpired(String dateStr, String formatStr) {
        if (dateStr == null)
            return true;

        Date date = parseDate(dateStr, formatStr, new Date());
        boolean expired = true;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 2);
        Date check = cal.getTime();
        if (check.compareTo(date) < 0)
            expired = false;
        return expired;
    }


    /**
     * Parses the expiry as UTC and counts it as expired within a ten-minute margin. For example,
     * with an expiry at 09:05 and a current time of 09:00, 09:10 is at or past 09:05, so the
     * result is expired.
     */
    public static boolean isSiteApiExpired(String dateStr, String formatStr) {
        if (dateStr == null)
            return true;

        Date currentmillis_time = parseUTCExpireDate(dateStr, formatStr);
        long expiry_time = currentmillis_time.getTime();
        java.util.Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // 600000 ms is ten minutes, the margin added to the current UTC time before comparing.
        long total_valid_time = cal.getTimeInMillis() + 600000L;

        boolean expired = total_valid_time >= expiry_time;
        return expired;
    }

    /**
     * Applies the same ten-minute UTC margin as isSiteApiExpired. Any failure, including an
     * unparsable date, leaves the result at expired, which forces a new login.
     */
    public static boolean isAuthApiExpired(String dateStr, String formatStr) {
        if (dateStr == null)
            return true;

        boolean expired = true;
        try {

            Date currentmillis_time = parseUTCExpireDate(dateStr, formatStr);
            long expiry_time = currentmillis_time.getTime();
            java.util.Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long total_valid_time = cal.getTimeInMillis() + 600000;


            if (total_valid_time >= expiry_time) {
                expired = true;
            } else {
                expired = false;
            }
        } catch (Exception e) {
            //Do nothing
        }


        return expired;
    }

    /**
     * Formats in the device's zone with no zone suffix, using a US locale so the digits are
     * Western. A null date gives "".
     */
    public static String formatDate(Date date) {
        if (date == null)
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return sdf.format(date);
    }


    /**
     * Uses the fixed second-precision pattern and shifts the result by the current local offset.
     */
    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss" , new Date());
    }

    /**
     * Uses the same pattern, but takes the zone offset at the given instant.
     */
    public static Date parseDate(String dateStr, Date addToDate ) {
        return parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss", addToDate);
    }

    /**
     * Reads the text as UTC, so no local offset is applied. A parse failure returns null.
     */
    public static Date parseUTCExpireDate(String formatDate, String formatStr) {
        if (formatDate == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(formatDate);
        } catch (ParseException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Parses the text in the device's zone, then adds that zone's offset at addToDate. In a UTC+2
     * zone, a string reading 10:00 ends up as 12:00 local. A null addToDate skips the shift, and a
     * parse failure returns null.
     */
    public static Date parseDate(String dateStr, String formatStr, Date addToDate) {
        if (dateStr == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.US);
        Date rval = null;
        try {
            rval = sdf.parse(dateStr);
            if (addToDate != null) {
                long offset = TimeZone.getDefault().getOffset(addToDate.getTime());
                long time = rval.getTime();
                rval.setTime(time + offset);
            }
        } catch (ParseException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     * Requires an API login first, then a site login. authenticateSite calls authenticateApi
     * again, which returns at once while the token is still valid.
     */
    public boolean authenticate(Activity parent, String username, String password) {
        if (!authenticateApi(parent, username, password)) {
            return false;
        }
        if (!authenticateSite(parent, username)) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized on this instance, so concurrent callers on the same object log in one at a
     * time. A null user name or password falls back to the stored values.
     */
    public synchronized boolean authenticateApi(Activity parent, String username, String password) {

        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();

        String userName = username;
        if (username == null) {
            userName = rgUser.getUserName();
        }

        String param = password;
        if (password == null) {
            param = rgUser.getPassword();
        }
        String passcode = param;
        boolean prev_status = rgUser.isLoggedIn();
        // if authToken not yet received or is expired
        if (firstAuthenticationCall == false && ICAPI.isAuthApiExpired(rgUser.getAuthorizationTokenExpiresAt(userName), "yyyy-MM-dd'T'HH:mm:ss") == false) {
            rgUser.setIsLogin(true);
            return true;
        }
        // Both singletons are backed up before the request, so the failure branch for an already
        // logged-in user can restore them.
        rgSystem.doBackup();
        rgUser.doBackup();
        AuthLogin authLogin = authLogin(rgSystem.getElasURL(), userName, passcode);
        // isError shows its dialogs only when a parent is given. A background caller with a null
        // parent gets false without any UI.
        if (isError(parent, authLogin.getResponseState(), authLogin.getErrorText())) {

            // A user who was not logged in before is fully logged out. Unless the caller is
            // already the login screen, the app then switches to LoginActivity.
            if (prev_status == false) {

                rgUser.setIsLogin(false);
                rgUser.logout();
                rgSystem.logout();

                if (parent != null) {
                    if (!(parent instanceof LoginActivity)) {

                        WeakReference<Activity> activityRef = new WeakReference<Activity>(parent);
                        parent.runOnUiThread(() -> {

                            DialogManager.getInstance().dismissDialog();
                            Activity activity = activityRef.get();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            Intent i = new Intent(activity, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(i);
                            activity.finish();

                        });
                    }
                }

            } else {
                // A user who was logged in keeps the restored backup, and both flags are reset.
                // The next call therefore logs in again instead of trusting the stored expiry.
                firstAuthenticationSiteCall = true;
                firstAuthenticationCall = true;
                rgSystem.doRestore();
                rgUser.doRestore();
            }
            return false;
        } else {
            firstAuthenticationCall = false;
            // The token type, token, expiry and refresh token are stored per user name. Later
            // requests read them from RGUser.
            rgUser.setAuthorizationTokenType(authLogin.getTokenType(), userName);
            rgUser.setAuthorizationToken(authLogin.getAccessToken(), userName);
            rgUser.setAuthorizationTokenExpiresAt(authLogin.getExpiresAt(), userName);
            rgUser.setAuthorizationRefreshToken(authLogin.getRefreshToken(), userName);
            rgUser.setIsLogin(true);
        }
        return true;
    }

    /**
     * Refreshes the API login first, then returns true without a request while the stored session
     * has more than ten minutes left. Otherwise it logs in to the stored site with the stored pin
     * and platform 0.
     */
    public synchronized boolean authenticateSite(Activity parent, String username) {

        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        String userName = username;
        if (username == null) {
            userName = rgUser.getUserName();
        }

        if (!authenticateApi(parent, userName, rgUser.getPassword())) {
            return false;
        }

        if (firstAuthenticationSiteCall == false && ICAPI.isSiteApiExpired(rgUser.getICAPISessionIdExpiresAt(userName), "yyyy-MM-dd'T'HH:mm:ss") == false) {
            return true;
        }


        boolean prev_status = rgUser.isLoggedIn();
        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        SiteLogin siteLogin = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                rgUser.getICAPISiteId(userName), rgSystem.getPinCode(), rgUser.getLanguageCode(), 0);

        final String sessionId = siteLogin.getSessionId();
        final int status = siteLogin.getStatus();
        // Proceeds when a session id exists and the response is not the billing lock, meaning the
        // id is non-empty or the status is not 403. A null id, or an empty id with 403, skips to
        // the billing check below.
        if (sessionId != null && (sessionId.isEmpty() == false || status != 403)) {
            if (isError(parent, siteLogin.getResponseState(), siteLogin.getErrorText())) {
                // A user who was not logged in has the site session cleared. The UI then returns
                // to the site list, unless the caller is the login screen.
                if (prev_status == false) {
                    rgUser.logoutSite();

                    if (parent != null) {
                        if (!(parent instanceof LoginActivity)) {

                            WeakReference<Activity> activityXRef = new WeakReference<Activity>(parent);


                            parent.runOnUiThread(() -> {

                                DialogManager.getInstance().dismissDialog();
                                Activity activityX = activityXRef.get();
                                if (activityX == null || activityX.isFinishing()) {
                                    return;
                                }

                                Fragment fragmentSiteFragment = new SitesFragment();

                                FragmentManager fragmentMgr = ((FragmentActivity) activityX).getSupportFragmentManager();

                                // Uses frame_container when the activity has one and otherwise
                                // falls back to the app-launch layout, so either host activity can
                                // show the list.
                                int layoutContainerNameId = R.id.frame_container;


                                if (activityX.findViewById(R.id.frame_container) == null) {
                                    layoutContainerNameId = R.id.relativeLayoutAppLaunch;
                                }

                                if (!canReturnResponseToActivity(activityX)) {
                                    // run the fragment change later, once the activity can show it
                                    final int containerId = layoutContainerNameId;
                                    // The stored runnable clears its own map entry before
                                    // replacing the fragment, so it runs at most once. Its
                                    // failures are ignored.
                                    Runnable runnable = () -> {
                                        try {
                                            SharedState.getInstance().setMapRunnable(ConstantsRisco.RUNNABLE_MULTIPANEL_SWITCH, null);
                                            fragmentMgr.beginTransaction().replace(containerId, fragmentSiteFragment).commit();

                                        } catch (Exception ex) {

                                        }
                                    };
                                    SharedState.getInstance().setMapRunnable(ConstantsRisco.RUNNABLE_MULTIPANEL_SWITCH, runnable);
                                } else {
                                    fragmentMgr.beginTransaction().replace(layoutContainerNameId, fragmentSiteFragment).commit();
                                }


                            });
                        }
                    }

                } else {
                    // A user who was logged in keeps the restored backup, stays logged in, and has
                    // both flags reset. The next call then logs in again.
                    firstAuthenticationSiteCall = true;
                    firstAuthenticationCall = true;
                    rgUser.setIsLogin(true);
                    RGSystem.getInstance().doRestore();
                    RGUser.getInstance().doRestore();
                }
                return false;
            } else {
                firstAuthenticationSiteCall = false;
                rgUser.setICAPISessionId(siteLogin.getSessionId(), userName);
                rgUser.setICAPISessionIdExpiresAt(siteLogin.getExpiresAt(), userName);
            }
            return true;
        }
        // site is locked because of its billing state
        if (siteLogin.getResponseState() != null && siteLogin.getSiteBillingDetails() != null) {
            DialogManager.getInstance().dismissDialogLoading();
            DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) parent, rgUser.getICAPISiteId(userName));
            return false;
        }
        // A null session id without billing details still returns true. Callers cannot tell this
        // case apart from success by the return value.
        return true;
    }

    /**
     * Delegates with no dialog listener, so error dialogs use the default button handling.
     */
    public SiteLogin authenticateSite(Activity parent, String username, String siteId, String pinCode) {
        return authenticateSite(parent, username, siteId, pinCode, null);
    }

    /**
     * Returns the SiteLogin on success, or null when the API login fails, when a retry is
     * triggered, when the site is locked, or when isError reports an error. parent must be
     * non-null, because it is read before the try block.
     */
    public SiteLogin authenticateSite(Activity parent, String username, String siteId, String pinCode, DialogInterface.OnClickListener listener) {
        LogDebug.i(TAG, "Name of the Screen " + parent.getClass().getSimpleName() + "callback " + callSubs);

        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        String userName = username;
        if (username == null) {
            userName = rgUser.getUserName();
        }
        SiteLogin rVal = null;
        try {

            if (!authenticateApi(parent, userName, rgUser.getPassword())) {
                LogDebug.i(TAG, "authenticateSite: authentication failed");
                return rVal;
            }

            rVal = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                    siteId, pinCode, rgUser.getLanguageCode(), 0);

            if (listener instanceof SitesFragment.DialogInterfaceImpl) {
                SitesFragment.DialogInterfaceImpl dialogInterface = (SitesFragment.DialogInterfaceImpl) listener;
                // A 401 with a retry-enabled SitesFragment listener calls onClick with a null
                // dialog and 2, then returns null, so no error dialog is shown.
                if (rVal.getStatus() == 401 && dialogInterface.isRetryEnabled()) {
                    if (listener != null) {
                        listener.onClick(null, 2);
                    }
                    return null;
                }
            }
            final String sessionId = rVal.getSessionId();
            final int status = rVal.getStatus();
            final SiteBillingDetails siteBillingDetail = rVal.getSiteBillingDetails();
            // The billing-lock path also requires the response state's status to be positive and
            // not 200, and its result to be 403. Only then does the method clear the pin attempts
            // and post the subscription dialog.
            if (sessionId != null && sessionId.isEmpty() == true && siteBillingDetail != null && status == 403) {
                if (rVal.getResponseState() != null) {
                    final ResponseState responseState = rVal.getResponseState();
                    if (siteBillingDetail != null && responseState.getStatus() > 0 && responseState.getStatus() != 200) {
                        int errResult = responseState.getResult();
                        if (errResult == 403) {  // result 403
                            DialogManager.getInstance().dismissDialogLoading();
                            DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) parent, siteId);
                            final SiteLogin lockedLogin = rVal;
                            parent.runOnUiThread(() -> {

                                RiscoPayNavigation.getNavigation().callSubscriptionDialog(lockedLogin, (FragmentActivity) parent);
                            });
                            return null;
                        }
                    }
                }
            }

            LogDebug.i("ddfd", String.format("Session Id %s and error code %d", sessionId, status));
            // The site's status is recorded in RGSystem on every pass that reaches here, including
            // 200.
            RGSystem.getInstance().setSiteError(siteId, status);
            final ResponseState responseStateObj = rVal.getResponseState();
            // isError runs with removalSession off, so even a 401 only shows a dialog and does not
            // log the user out.
            if (isError(parent, responseStateObj, rVal.getErrorText(), false, listener)) {
                return null;
            }

        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }

        return rVal;
    }

    /**
     * Only 401 has a mapped message. Every other status falls back in getStatusString.
     */
    private static void initStatusMap() {
        sMapStatus = new HashMap<>();
        sMapStatus.put(401, R.string.wrong_credentials_message);
    }

    /**
     * Each known Result code maps to a user-facing message. Two of the timeout codes share the
     * same string.
     */
    private static void initResultMap() {
        sMapResult = new HashMap<>();
        sMapResult.put(Result.ASCPRejectedRequest, R.string.system_reject_error);
        sMapResult.put(Result.ASCPAuthRejectedRequest, R.string.enter_correct_pincode);
        sMapResult.put(Result.ASCPLostConnection, R.string.panel_offline_error);
        sMapResult.put(Result.ASReceiveTimeout, R.string.panel_temporary_disconnected_error);
        sMapResult.put(Result.ASCPSyncRejectedRequest, R.string.two_users_simultaneously_error);
        sMapResult.put(Result.ASCMResponseTimeOut, R.string.server_panel_timeot_error);
        sMapResult.put(Result.ASCPCommandTimedOut, R.string.server_panel_timeot_error);
        sMapResult.put(Result.ASFuncDisabledByUserProfile, R.string.function_disabled_error);
        sMapResult.put(Result.ASMSDEventReportFailed, R.string.ms_report_error);
        sMapResult.put(Result.ASMSDEventExpired, R.string.ms_event_expired_error);
        sMapResult.put(Result.ServerUnreachable, R.string.server_hostname_not_found);
    }

    /**
     * Looks up the status message and falls back to the general error message. A null context
     * returns "". On MainScreen, the no-network message replaces the looked-up one while it
     * reports no connection.
     */
    public static String getStatusString(Context context, int status) {
        if (sMapStatus == null)
            initStatusMap();
        Integer id = sMapStatus.get(status);
        if (id == null) {
            if (status == 401) {
                id = R.string.please_re_login_to_verify_your_password;
            } else {
                id = R.string.general_error_message_no_error_code;
            }
        }

        String msg = "";
        if (context != null) {
            msg = context.getString(id);
        } else {
            return "";
        }

        if (context instanceof MainScreen) {
            if (!((MainScreen) context).isConnected())
                msg = context.getString(R.string.no_network_error);
        }
        return msg;
    }

    /**
     * Unlike getStatusString, only an unmapped -1 falls back to the general message. Any other
     * unmapped result, such as 9999, returns "". A null context also returns "".
     */
    public static String getResultString(Context context, int result) {
        if (sMapResult == null)
            initResultMap();
        Integer id = sMapResult.get(result);
        String msg = "";
        if (context == null) {
            return "";
        }

        if (id == null) {
            if (result == -1) {
                id = R.string.general_error_message_no_error_code;
                msg = context.getString(id);
            }

        } else {
            msg = context.getString(id);
        }

        // On MainScreen, the no-network text overrides the result message while the screen reports
        // no connection.
        if (context instanceof MainScreen) {
            if (!((MainScreen) context).isConnected())
                msg = context.getString(R.string.no_network_error);
        }
        return msg;
    }

    /**
     * Returns null when there is no token, on an empty response, or on an IO or parse failure.
     * Otherwise it returns the parsed user info, from which callers read the password change data.
     */
    public UserInfoResponse passwordLastChangeAt(Activity parent, String serviceUrl, String authorizationToken, String tokenType) {
        UserInfoResponse uiResp = null;
        URL url;
        String result;

        if (authorizationToken == null)
            return null;

        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/info");
            JSONObject json_out = new JSONObject();
            String message = json_out.toString();

            result = getResponseWithClientCert(null, "GET", url, null, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                uiResp = new UserInfoResponse();
                JSONObject obj = new JSONObject(result);
                System.out.println("Alex Sample   " + obj);
                uiResp.fromJson(obj);
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return uiResp;
    }


    /**
     * Returns null on an empty response or an IO or parse failure, instead of an object flagged as
     * Error. Callers must null-check the result.
     */
    public ResponseJson postponePasswordChange(Activity parent, String serviceUrl, String authorizationToken, String tokenType, int postponeInterval) {
        URL urlPostpone;
        String result;

        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            urlPostpone = new URL(icapiUrl + "/api/ic/user/PostponePasswordChange");
            JSONObject json_out = new JSONObject();
            json_out.put("PostponeInterval", postponeInterval);
            String message = json_out.toString();
            ResponseJson returnObj = new ResponseJson();
            // Passes the activity as the context. Only the transport's null-or-resources guard
            // uses it.
            result = getResponseWithClientCert(parent, "POST", urlPostpone, message, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                json_out = new JSONObject(result);
                returnObj.fromJson(json_out);
                return returnObj;
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the current and new passwords with the user's token. It returns null on failure, like
     * postponePasswordChange.
     */
    public ResponseJson setUserPassword(Activity parent, String serviceUrl, String authorizationToken, String tokenType, String currentPassword, String password) {
        URL url;
        String result;

        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/ic/user/Password");
            JSONObject json_out = new JSONObject();
            json_out.put("CurrentPassword", currentPassword);
            json_out.put("Password", password);
            String message = json_out.toString();
            ResponseJson returnObj = new ResponseJson();
            result = getResponseWithClientCert(parent, "POST", url, message, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                json_out = new JSONObject(result);
                returnObj.fromJson(json_out);
                return returnObj;
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Takes its arguments in a different order from the other site calls: site id, session, token,
     * then token type. An empty response sets Error.
     */
    public ResponseJson queryLastUpdate(String serviceUrl, String siteId, String sessionToken, String authorizationToken, String tokenType) {
        ResponseJson rval = new ResponseJson();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + String.format("/api/wuws/site/%s/ControlPanel/QueryLastUpdate", siteId));
            JSONObject json_out = new JSONObject();
            json_out.put("sessionToken", sessionToken);
            String body = json_out.toString();
            result = getResponseWithClientCert(null, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (Exception e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }
    /**
     * Applies the same order as the dialog version of isError (bad status, offline -1, nonzero
     * result), but with no UI, logout or navigation. A null state throws a NullPointerException.
     */
    public static boolean isError(ResponseState rs) {
        int status = rs.getStatus();
        int result = rs.getResult();
        if (status > 0 && status != 200) {
            return true;
        }

        if (status == -1 && !isNetworkConnected()) {
            return true;
        }
        if (result != 0) {
            return true;
        }
        return false;
    }


    /**
     * Refreshes only the site session for the stored user and site, without an API login or any
     * dialogs. It returns false for a null session id, the billing lock, or an error state.
     */
    public synchronized boolean authenticateSite() {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        String userName = rgUser.getUserName();

        // if iCAPI sessionId not yet received or is expired
        if (firstAuthenticationSiteCall == false && ICAPI.isSiteApiExpired(rgUser.getICAPISessionIdExpiresAt(userName), "yyyy-MM-dd'T'HH:mm:ss") == false) {
            return true;
        }


        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        SiteLogin siteLogin = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                rgUser.getICAPISiteId(userName), rgSystem.getPinCode(), rgUser.getLanguageCode(), 0);

        final String sessionId = siteLogin.getSessionId();
        final int status = siteLogin.getStatus();
        // A null id, or an empty id with 403, means no usable session, and nothing is restored or
        // stored.
        if (sessionId == null || (sessionId.isEmpty() == true && status == 403)) {
            return false;

        }
        if (isError(siteLogin.getResponseState())) {
            return false;
        } else {
            // The backup taken before siteLogin is restored first, then the new session is written
            // again. The fresh session therefore survives the restore.
            RGSystem.getInstance().doRestore();
            RGUser.getInstance().doRestore();
            firstAuthenticationSiteCall = false;
            rgUser.setICAPISessionId(siteLogin.getSessionId(), userName);
            rgUser.setICAPISessionIdExpiresAt(siteLogin.getExpiresAt(), userName);
        }
        return true;
    }


    /**
     * Posts an empty JSON object "{}" with the token. The activity is passed as the transport
     * context, and an empty response sets Error.
     */
    public ResponseJson existingUserAcknowledgeFreeTrial(FragmentActivity activity, String serviceUrl, String tokenType, String authorizationToken){
        ResponseJson rval = new ResponseJson();
        URL url;
        String result;
        try {

            String icapiUrl = getICAPIUrl(serviceUrl);
            url = new URL(icapiUrl + "/api/wuws/user/ExistingUserAcknowledgeFreeTrial");
            JSONObject json_out = new JSONObject();
            String body = json_out.toString();
            result = getResponseWithClientCert(activity, "POST", url, body, tokenType, authorizationToken, null);
            if (result != null && !result.isEmpty()) {
                JSONObject jobj = new JSONObject(result);
                rval.fromJson(jobj);
            } else {
                rval.setResult(Result.Error);
            }
        } catch (IOException | JSONException e) {
            rval.setResult(Result.Error);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return rval;
    }

}
