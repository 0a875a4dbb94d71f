/*
 * Keeps the signed-in user's state as one process-wide instance: credentials, panel id, push
 * registration, server language code, quick buttons and per-user ICAPI session tokens. initialize
 * must run before getInstance returns anything but null, and the Context it supplies is used by
 * every storage call. Several getters cache their value in a field and read storage only while
 * that field is null; user name, password and postpone date are also moved from plain
 * SharedPreferences into per-panel storage on first read. Push registration authenticates through
 * ICAPI with the stored credentials and then registers the stored id. logout, logoutSite, doBackup
 * and doRestore clear or snapshot overlapping parts of this state.
 */
package com.fendavel.iriscomodulelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.homeguard.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.MS;
import com.fendavel.irisco.wuws.model.MSDSettings;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class RGUser {

    private static final String TAG = "RGUser";

    /**
     * Notified at most once per registration: registerInBackground calls it and then sets the
     * field to null.
     */
    public static interface OnGCMRegistrationFailedListener {
        public void OnGCMRegistrationFailed(String errorMessage);
    }

    /**
     * Keys for DataStorageManager. The user name, password and postpone-date keys are used both in
     * plain SharedPreferences and in per-panel storage, so the getters can move old values across.
     */
    private static final String KEY_USER_NAME = "Settings.KEY_USER_NAME";
    private static final String KEY_PASSWORD = "Settings.KEY_PASSWORD";
    private static final String KEY_REGISTRATION_ID = "Settings.KEY_REGISTRATION_ID";
    private static final String KEY_PUSH_TYPE = "Settings.KEY_PUSH_TYPE";
    private static final String KEY_PANEL_ID = "Settings.KEY_PANEL_ID";
    private static final String KEY_PANEL_IMAGE = "Settings.KEY_PANEL_IMAGE";

    /**
     * Keys for saveFoggyData/getFoggyData. Each is stored together with a user name, so every user
     * keeps separate tokens and session data.
     */
    private static final String ICAPI_TOKEN_TYPE = "icapi_token_type";
    private static final String ICAPI_TOKEN = "icapi_token";
    private static final String ICAPI_REFRESH_TOKEN = "icapi_refresh_token";
    private static final String ICAPI_TOKEN_EXPIRESAT = "icapi_token_expiresat";
    private static final String ICAPI_SESSION_ID = "icapi_session_id";
    private static final String ICAPI_SESSION_ID_EXPIRESAT = "icapi_sessionid_expiresat";
    private static final String ICAPI_SITE_ID = "icapi_siteid";
    private static final String ICAPI_PASSWORD_24HOUR_REMAINDER_DATE = "icapi_password_24hour_remainder_date";

    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final int NUM_OF_GCM_REGISTER_ATTEMPTS = 3;
    /**
     * Wait before each retry of a registration that failed with SERVICE_NOT_AVAILABLE. It sleeps
     * the background worker thread, not the caller.
     */
    private final int TIME_BETWEEN_GCM_REGISTER_ATTEMPTS = 10000; // 1 second
                                                                  // * 10
    private final int TIME_BETWEEN_REGISTERING_PANELS = 7000; // 1 second * 7
    /**
     * Starts at 1 and only goes up. Being an instance field, it is shared by every registration
     * run on this object.
     */
    private int gcmRegistrationAttempts = 1;

    private boolean isLoggedIn;
    private String passwordPostpondDate;

    public void setIsLogin(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * initialize can succeed only once. On a second call the constructor finds USER set and throws
     * IllegalStateException, and USER keeps the first instance.
     */
    public static void initialize(Context context) {
        USER = new RGUser();
        USER.setContext(context);
    }

    public static RGUser getInstance() {
        return USER;
    }

    private RGUser() {
        if (USER != null) {
            throw new IllegalStateException("Instance of user is already existed");
        }
        // Created here rather than lazily, so the quick-button methods can call clear() and get()
        // without a null check.
        mMapQuickButtonItems = new HashMap<Integer, ArrayList<QuickButtonItem>>();

    }

    private String userName;
    private String password;
    private volatile String registrationId;
    private String pushType;
    private String panelID;
    private String languageCode;
    private String panelImage;
    private HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems;
    /**
     * The only backup slot, filled by doBackup and read by doRestore.
     */
    private CloneDs cloneDs = new CloneDs();

    private String mLocaleDefaultLanguage;
    private String mLocaleDefault;

    private boolean mIsLanguageChanged;
    private static RGUser USER;
    private Context context;
    private OnGCMRegistrationFailedListener registerListener;

    /**
     * Maps the default Locale to the code sent to the server. A full locale string ("en_US" ->
     * "en-us") is tried first, then the bare language. languageCode persists across calls with the
     * same language, so a locale matching neither table returns the code set before for it.
     */
    public String getLanguageCode() {

        // Example: en_GB does not match the earlier branches and matches Locale.UK, giving
        // "en-uk". fr_FR matches none of them and is left to the language-only table.
        String strLocaleTmp = Locale.getDefault().toString();
        if (strLocaleTmp == null) {
            strLocaleTmp = Locale.ENGLISH.toString();
        }

        // A language different from the previous call drops the earlier code.
        if (!Locale.getDefault().getLanguage().equals(mLocaleDefaultLanguage)) {
            languageCode = null;
        }

        if (strLocaleTmp.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            languageCode = "en";
        } else if (strLocaleTmp.equalsIgnoreCase(Locale.US.toString())) {
            languageCode = "en-us";
        } else if (strLocaleTmp.equalsIgnoreCase(Locale.GERMAN.toString())) {
            languageCode = "de-de";
        } else if (strLocaleTmp.equalsIgnoreCase("de_AT")) {
            languageCode = "de-at";
        } else if (strLocaleTmp.equalsIgnoreCase(Locale.UK.toString())) {
            languageCode = "en-uk";
        } else if (strLocaleTmp.equalsIgnoreCase(Locale.ITALIAN.toString())) {
            languageCode = "it-it";
        } else if (strLocaleTmp.equalsIgnoreCase(Locale.CHINESE.toString())) {
            languageCode = "zh-cn";
        } else if (strLocaleTmp.equalsIgnoreCase("en_AU")) {
            languageCode = "en-au";
        } else if (strLocaleTmp.equalsIgnoreCase("en_ZA")) {
            languageCode = "en-ZA";
        }

        // The language-only table below runs only when no code is set yet. Otherwise the result
        // of the full-locale table above, or the previous value for the same language, is kept.
        // Example: de_DE does not equal "de", so the first table leaves the code alone, and this
        // table gives "de-de". A later call with the same language skips this block and keeps
        // "de-de".
        String strLocale = Locale.getDefault().getLanguage();

        if (strLocale != null) {
            if (languageCode != null) {
            } else {
                // mLocaleDefaultLanguage is updated only here. The reset above therefore compares
                // against the language for which this table last ran.
                mLocaleDefaultLanguage = strLocale;
                if (strLocale.equalsIgnoreCase("es"))
                    languageCode = "es";
                else if (strLocale.equalsIgnoreCase("hr"))
                    languageCode = "hr";
                else if (strLocale.equalsIgnoreCase("de"))
                    languageCode = "de-de";
                else if (strLocale.equalsIgnoreCase("es"))
                    languageCode = "es-es";
                else if (strLocale.equalsIgnoreCase("nb") || strLocale.equalsIgnoreCase("nn") || strLocale.equalsIgnoreCase("no"))
                    languageCode = "no";
                else if (strLocale.equalsIgnoreCase("pl"))
                    languageCode = "pl";
                else if (strLocale.equalsIgnoreCase("bg"))
                    languageCode = "bg";
                else if (strLocale.equalsIgnoreCase("cs"))
                    languageCode = "cs-cz";
                else if (strLocale.equalsIgnoreCase("it"))
                    languageCode = "it-it";
                else if (strLocale.equalsIgnoreCase("da"))
                    languageCode = "da-dk";
                else if (strLocale.equalsIgnoreCase("he") || strLocale.equalsIgnoreCase("iw"))
                    languageCode = "he-il";
                else if (strLocale.equalsIgnoreCase("fr"))
                    languageCode = "fr-fr";
                else if (strLocale.equalsIgnoreCase("nl"))
                    languageCode = "nl-nl";
                else if (strLocale.equalsIgnoreCase("pt"))
                    languageCode = "pt-pt";
                else if (strLocale.equalsIgnoreCase("ru"))
                    languageCode = "ru-ru";
                else if (strLocale.equalsIgnoreCase("sv"))
                    languageCode = "sv";
                else if (strLocale.equalsIgnoreCase("zh"))
                    languageCode = "zh-cn";
                else if (strLocale.equalsIgnoreCase("fi"))
                    languageCode = "fi";
                else if (strLocale.equalsIgnoreCase("th"))
                    languageCode = "th";
            }

        }

        // Final fallback when neither table matched since the language last changed.
        if (languageCode == null)
            languageCode = "en";

        return languageCode;
    }

    public void setLocaleDefault(String strLocale) {
        mLocaleDefault = strLocale;
    }

    /**
     * The flag is only ever set to true, so once a change is seen it stays true for this instance.
     * Example: if setLocaleDefault was never called, mLocaleDefault is null and the first call
     * already returns true.
     */
    public boolean getIsLangaugeChanged() {
        String strLocale = Locale.getDefault().toString();
        if (!strLocale.equals(mLocaleDefault)) {
            mIsLanguageChanged = true;
            mLocaleDefault = strLocale;
        }

        return mIsLanguageChanged;
    }

    /**
     * Needs both credentials non-empty. Both getters may read storage, so the result can change
     * after another part of the app writes credentials.
     */
    public boolean canLogin() {
        String userName = getUserName();
        String password = getPassword();
        return (userName != null && !userName.equals("") && password != null && !password.equals(""));
    }

    public void registerToGCM() {
        registerInBackground();
    }

    public static boolean checkPlayServices(Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS gives false, including states that the user could resolve.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    private void registerInBackground() {
        AsyncTask<Object, Object, Object> registerAT = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";

                try {
                    // The push type is written before the send, so getRegistrationIdForSending
                    // sees "GCM" and does not return null.
                    setPushType(RGUser.PushType.GCM.value);
                    sendRegistrationID();
                } catch (Exception e) {
                    msg = e.getMessage();

                    // Retry a limited number of times while the service is unavailable
                    if ("SERVICE_NOT_AVAILABLE".equals(msg) && gcmRegistrationAttempts <= NUM_OF_GCM_REGISTER_ATTEMPTS) {

                        try {
                            Thread.sleep(TIME_BETWEEN_GCM_REGISTER_ATTEMPTS);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        gcmRegistrationAttempts++;
                        // Starts a fresh AsyncTask rather than looping. This task then returns
                        // while the retry runs on its own.
                        registerInBackground();
                    } else {
                        if (msg == null) {
                            // Messages can be null, so a resource string stands in before the
                            // error text is built.
                            msg = context.getString(R.string.unknown_error_message);
                        }

                        String errorMessage = context.getString(R.string.push_registration_error, msg);

                        if (registerListener != null) {
                            registerListener.OnGCMRegistrationFailed(errorMessage);
                            // Cleared after use, so later failures are silent until
                            // setRegisterListener is called again.
                            registerListener = null;
                        }
                    }
                }

                return msg;
            }

        };

        registerAT.execute(null, null, null);
    }

    public static enum PushType {
        NONE("none"), APN("apn"), GCM("GCM"), JPUSH("jpush"), WNS("wns"), PushWoosh("push_woosh");

        public String value;

        PushType(String value) {
            this.value = value;
        }
    }

    public void sendRegistrationID() {
        // Runs the same authenticate-then-register sequence as the overload below, but through
        // ICAPI.execute instead of on the caller's thread. It passes a null notification token.
        com.fendavel.irisco.wuws.ICAPI.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    RGSystem system = RGSystem.getInstance();
                    RGUser user = RGUser.getInstance();
                    ICAPI icapi = new ICAPI();
                    // Stops early, without registering, when ICAPI says no response can be
                    // returned to an activity.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    boolean bLoggedIn = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
                    if (!bLoggedIn) {
                        return;
                    }

                    // Any stored type other than "GCM", in any case, is sent as JPUSH. A null type
                    // throws here, and the catch below absorbs it.
                    PushType pushType = user.getPushType().equalsIgnoreCase(PushType.GCM.value) ? PushType.GCM : PushType.JPUSH;

                    // The server gets the enum ordinal, not the string: GCM is 2 and JPUSH is 3.
                    // Reordering PushType therefore changes what is sent.
                    icapi.notificationRegisterAll(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), pushType.ordinal(), getRegistrationIdForSending(),
                            RiscoApplication.getCurrentInstance().getPackageName(), null, user.getLanguageCode());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronous version that runs on the calling thread. Every exception is printed and dropped,
     * so the caller cannot tell whether registration happened.
     */
    public void sendRegistrationID(final String notificationToken) {
        try {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            boolean bLoggedIn = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
            if (!bLoggedIn) {
                return;
            }

            PushType pushType = user.getPushType().equalsIgnoreCase(PushType.GCM.value) ? PushType.GCM : PushType.JPUSH;

            // getRegistrationIdForSending may return null here when no push type is stored.
            icapi.notificationRegisterAll(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), pushType.ordinal(), getRegistrationIdForSending(),
                    RiscoApplication.getCurrentInstance().getPackageName(), notificationToken, user.getLanguageCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout() {

        // Also wipes the whole notification-registration file that notificationTokenSent writes.
        clearSavedSharedPrefSiteData();

        // Each token is cleared under getUserName(), which logout itself leaves set. The user name
        // and password survive logout, so canLogin can still return true afterwards.
        setAuthorizationTokenExpiresAt(null, getUserName());
        setAuthorizationToken(null, getUserName());
        setAuthorizationTokenType(null, getUserName());
        setAuthorizationRefreshToken(null, getUserName());
        setICAPISessionIdExpiresAt(null, getUserName());
        setICAPISessionId(null, getUserName());
        setICAPISiteId(null, getUserName());

        registrationId = null;
        languageCode = null;
        panelImage = null;
        // doBackup keeps its own copy of this map, so clearing it leaves the backed-up quick
        // buttons intact.
        mMapQuickButtonItems.clear();

        isLoggedIn = false;

    }

    /**
     * Removes the same five cached responses as clearSavedSharedPrefSiteData. Unlike that method,
     * it keeps the notification-registration file and it resets the NVR helper.
     */
    public void clearCache() {
        RiscoDahuaP2PNvr.getInstance().reset();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance()).edit();
        editor.remove("PrefSiteDetails");
        editor.remove("PrefUserInfo");
        editor.remove("PrefFollowerGet");
        editor.remove("prefsitegetall");
        editor.remove("prefpanelgetstate");
        editor.commit();
    }

    /**
     * Single-slot snapshot; each call overwrites the previous one. The quick-button map is copied,
     * but its lists are shared.
     */
    public void doBackup() {
        cloneDs.userName = userName;
        cloneDs.languageCode = languageCode;
        cloneDs.panelImage = panelImage;
        cloneDs.mMapQuickButtonItems = new HashMap<Integer, ArrayList<QuickButtonItem>>(mMapQuickButtonItems);

        // The session values are read under the saved user name, so doRestore writes them back
        // under that same name.
        cloneDs.cachedICAPISiteId = getICAPISiteId(cloneDs.userName);
        cloneDs.cachedICAPISessionId = getICAPISessionId(cloneDs.userName);
        cloneDs.cachedICAPISessionIdExpiresAt = getICAPISessionIdExpiresAt(cloneDs.userName);
    }

    public void doRestore() {
        // A snapshot with no site id is treated as empty, so restoring after a backup taken while
        // off-site does nothing.
        if (cloneDs.cachedICAPISiteId == null)
            return;

        userName = cloneDs.userName;
        languageCode = cloneDs.languageCode;
        panelImage = cloneDs.panelImage;
        // After this, the live map and the backup are one object. A later clear() in logout or
        // logoutSite empties the backup as well.
        mMapQuickButtonItems = cloneDs.mMapQuickButtonItems;

        setICAPISiteId(cloneDs.cachedICAPISiteId, userName);
        setICAPISessionId(cloneDs.cachedICAPISessionId, userName);
        setICAPISessionIdExpiresAt(cloneDs.cachedICAPISessionIdExpiresAt, userName);
    }

    /**
     * Leaves the site but keeps the login: auth tokens and credentials stay, and only the site id
     * and session data for the current user are cleared.
     */
    public void logoutSite() {
        FragmentUtils.releaseVDB();
        languageCode = null;
        panelImage = null;
        setICAPISiteId(null, getUserName());
        setICAPISessionIdExpiresAt(null, getUserName());
        setICAPISessionId(null, getUserName());
        mMapQuickButtonItems.clear();
    }

    public void removePassword() {
        // The password is kept when RGSystem's design check returns true.
        if (!RGSystem.getInstance().isFalckDesign()) {
            setPassword(null);
        }
    }

    public String getUserName() {
        if (userName != null)
            return userName;

        // One-time move: a value still in plain SharedPreferences is deleted there and copied into
        // per-panel storage. The per-panel value is then read as the result in every case.
        userName = DataStorageManager.getFromSharedPreferences(context, KEY_USER_NAME);
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (userName != null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_USER_NAME);
            dataStorageManager.saveCurrentPanelData(KEY_USER_NAME, userName);
        }

        // Null is not cached. While no name is stored, each call reads storage again.
        userName = dataStorageManager.getCurrentPanelData(KEY_USER_NAME);

        return userName;
    }

    public void setUserName(String value) {
        if (value != null)
            value = value.trim();

        DataStorageManager dataStorageManager = new DataStorageManager(context);

        // Input is trimmed first, so "  " counts as empty and deletes the stored name.
        if (value == null || value.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(KEY_USER_NAME);
            this.userName = null;
        } else {
            // The field changes only when the save succeeds. On failure the previous cached name
            // is still returned.
            if (dataStorageManager.saveCurrentPanelData(KEY_USER_NAME, value)) {
                this.userName = value;
            }
        }
    }

    public String getPassword() {
        if (password != null)
            return password;

        // The same plain-to-per-panel move as getUserName, applied to the password.
        password = DataStorageManager.getFromSharedPreferences(context, KEY_PASSWORD);
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (password != null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_PASSWORD);
            dataStorageManager.saveCurrentPanelData(KEY_PASSWORD, password);
        }

        password = dataStorageManager.getCurrentPanelData(KEY_PASSWORD);
        return password;
    }

    /**
     * Unlike setUserName, the value is not trimmed, so a password of spaces is stored as given.
     */
    public void setPassword(String value) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (value == null || value.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(KEY_PASSWORD);
            this.password = null;
        } else {
            if (dataStorageManager.saveCurrentPanelData(KEY_PASSWORD, value)) {
                this.password = value;
            }
        }
    }

    public String getPlainRegistrationId() {
        return DataStorageManager.getFromSharedPreferences(context, KEY_REGISTRATION_ID);
    }

    public void setRegistrationId(String value) {
        // The volatile field is updated only after the preference write succeeds.
        if (DataStorageManager.saveToSharedPreferences(context, KEY_REGISTRATION_ID, value)) {
            this.registrationId = value;
        }
    }

    public static boolean setRegistrationIdDB(String value, Context context) {
        return DataStorageManager.saveToSharedPreferences(context, KEY_REGISTRATION_ID, value);
    }

    /**
     * Reads storage directly, not the cached field. Example: stored id "abc" with no push type
     * stores "GCM" and returns "abc". An empty or missing id with no type returns null.
     */
    public String getRegistrationIdForSending() {

        String registrationId = getPlainRegistrationId();
        if (getPushType() == null && registrationId != null && registrationId.length() > 0) {
            setPushType(PushType.GCM.value);
        }
        if (getPushType() == null)
            registrationId = null;

        LogDebug.i(TAG, "getRegistrationIdForSending() called:: " + registrationId);
        return registrationId;
    }

    public void setUserDetails(SiteGetDetails userDetails) {
        // A null result stores an empty panel id. Being non-null, it stops getPanelID from falling
        // back to the user name.
        if (userDetails != null)
            setPanelID(userDetails.getControlPanel().getCpid());
        else
            setPanelID("");
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRegisterListener(OnGCMRegistrationFailedListener listener) {
        registerListener = listener;
    }

    public String getPanelImage() {
        if (panelImage != null)
            return panelImage;

        panelImage = DataStorageManager.getFromSharedPreferences(context, KEY_PANEL_IMAGE);

        return panelImage;
    }

    public void setPanelImage(String value) {

        if (DataStorageManager.saveToSharedPreferences(context, KEY_PANEL_IMAGE, value)) {
            this.panelImage = value;
        }
    }

    /**
     * Always reads storage. The field is overwritten on each call and is not used as a cache.
     */
    public String getPushType() {
        pushType = DataStorageManager.getFromSharedPreferences(context, KEY_PUSH_TYPE);
        return pushType;
    }

    public void setPushType(String value) {
        if (DataStorageManager.saveToSharedPreferences(context, KEY_PUSH_TYPE, value)) {
            this.pushType = value;
        }
    }

    public static boolean setPushTypeDB(String value, Context context) {
        return DataStorageManager.saveToSharedPreferences(context, KEY_PUSH_TYPE, value);
    }

    public String getPanelID() {
        if (panelID != null)
            return panelID;

        this.panelID = DataStorageManager.getFromSharedPreferences(context, KEY_PANEL_ID);
        // With no stored panel id the user name is used instead. That fallback is cached, so
        // storage is not read again until setPanelID succeeds.
        if (panelID == null) {
            panelID = RGUser.getInstance().getUserName();

        }

        return panelID;
    }

    public void setPanelID(String value) {
        if (DataStorageManager.saveToSharedPreferences(context, KEY_PANEL_ID, value)) {
            this.panelID = value;
        }
    }

    /**
     * Returns the on-demand settings of the first assigned MS that has any. It returns null when
     * there are no site details or no MS carries settings.
     */
    public MSDSettings getMSOnDemandSetting() {
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getSiteDetails() != null && rgSystem.getSiteDetails().getAssignedMS() != null) {
            ArrayList<MS> msArr = rgSystem.getSiteDetails().getAssignedMS();
            int size = msArr.size();
            for (int i = 0; i < size; i++) {
                MS ms = msArr.get(i);
                if (ms.getOnDemand() != null) {
                    return ms.getOnDemand();
                }
            }
        }
        return null;
    }

    public void setMSOnDemandSetting(MSDSettings settings) {
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getSiteDetails() != null && rgSystem.getSiteDetails().getAssignedMS() != null) {
            ArrayList<MS> msArr = rgSystem.getSiteDetails().getAssignedMS();
            int size = msArr.size();
            // Writes into the same first MS the getter reads. An MS without settings is never
            // given any, and passing null makes the next call move on to a later MS.
            for (int i = 0; i < size; i++) {
                MS ms = msArr.get(i);
                if (ms.getOnDemand() != null) {
                    ms.setOnDemand(settings);
                    break;
                }
            }
        }
    }

    public HashMap<Integer, ArrayList<QuickButtonItem>> getQuickButtonItems() {
        return mMapQuickButtonItems;
    }

    /**
     * An unknown site gets a new empty list that is not put into the map. Items added to it are
     * lost unless the caller stores the list.
     */
    public ArrayList<QuickButtonItem> getQuickButtonItems(int siteId) {
        ArrayList<QuickButtonItem> arrQuickButton = mMapQuickButtonItems.get(siteId);
        if (arrQuickButton == null)
            arrQuickButton = new ArrayList<QuickButtonItem>();
        return arrQuickButton;
    }

    /**
     * A non-null map becomes the live map itself without being copied. Null empties the current
     * map in place, which leaves the map from doRestore shared with the backup.
     */
    public void setQuickButtonItems(HashMap<Integer, ArrayList<QuickButtonItem>> value) {
        if (value == null)
            mMapQuickButtonItems.clear();
        else
            mMapQuickButtonItems = value;
    }

    public String getAuthorizationTokenType(String userName) {
        // Falls back to "Bearer" when nothing is stored, including right after logout clears it.
        String val = new DataStorageManager(context).getFoggyData(ICAPI_TOKEN_TYPE, userName);
        if (val == null)
            val = "Bearer";
        return val;
    }

    public void setAuthorizationTokenType(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_TOKEN_TYPE, value, userName);

    }

    public String getAuthorizationToken(String userName) {
        return new DataStorageManager(context).getFoggyData(ICAPI_TOKEN, userName);
    }

    public void setAuthorizationToken(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_TOKEN, value, userName);

    }

    public String getAuthorizationRefreshToken(String userName) {
        return new DataStorageManager(context).getFoggyData(ICAPI_REFRESH_TOKEN, userName);

    }

    public void setAuthorizationRefreshToken(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_REFRESH_TOKEN, value, userName);

    }

    public String getAuthorizationTokenExpiresAt(String userName) {
        String val = new DataStorageManager(context).getFoggyData(ICAPI_TOKEN_EXPIRESAT, userName);
        return val;
    }

    public void setAuthorizationTokenExpiresAt(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_TOKEN_EXPIRESAT, value, userName);

    }

    public String getICAPISessionId(String userName) {
        return new DataStorageManager(context).getFoggyData(ICAPI_SESSION_ID, userName);
    }

    public void setICAPISessionId(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_SESSION_ID, value, userName);

    }

    public String getICAPISessionIdExpiresAt(String userName) {
        String val = new DataStorageManager(context).getFoggyData(ICAPI_SESSION_ID_EXPIRESAT, userName);
        return val;
    }

    public void setICAPISessionIdExpiresAt(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_SESSION_ID_EXPIRESAT, value, userName);

    }

    /**
     * Logged in to a site means a non-empty site id is stored for the current user. Any exception
     * while reading counts as not logged in.
     */
    public boolean isLoggedInToSite() {
        try {
            RGUser user = RGUser.getInstance();

            String val = new DataStorageManager(context).getFoggyData(ICAPI_SITE_ID, user.getUserName());
            return (val != null && val.length() > 0);
        } catch (Exception e) {
            return false;
        }
    }

    public String getICAPISiteId(String userName) {
        return new DataStorageManager(context).getFoggyData(ICAPI_SITE_ID, userName);
    }

    public boolean isNotificationTokenSent(String registrationId, String authorizationToken) {
        return false;
    }

    public void notificationTokenSent(String registrationId, String authorizationToken) {
        // Stores registration id to auth token pairs in their own private file.
        // clearSavedSharedPrefSiteData wipes this file.
        SharedPreferences prefs = RiscoApplication.getCurrentInstance().getSharedPreferences("PrefNotificationRegistration", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // An empty or null id writes nothing, and the commit still runs with no changes.
        if (registrationId != null && !registrationId.isEmpty()) {
            editor.putString(registrationId, authorizationToken);
        }

        editor.commit();
    }

    public void setICAPISiteId(String value, String userName) {
        new DataStorageManager(context).saveFoggyData(ICAPI_SITE_ID, value, userName);

    }

    public void set24HourPostPond(String value) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        // Only the stored copy is deleted. passwordPostpondDate keeps its value, and
        // get24HourPostPond returns that cached value first.
        if (value == null || value.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
        } else {
            if (dataStorageManager.saveCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE, value)) {
                this.passwordPostpondDate = value;
            }
        }
    }

    public String get24HourPostPond() {
        if (passwordPostpondDate != null)
            return passwordPostpondDate;

        // The same plain-to-per-panel move as getUserName. Null is not cached, so a missing date
        // is looked up again on every call.
        passwordPostpondDate = DataStorageManager.getFromSharedPreferences(context, ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (passwordPostpondDate != null) {
            DataStorageManager.deleteFromSharedPreferences(context, ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
            dataStorageManager.saveCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE, passwordPostpondDate);
        }

        passwordPostpondDate = dataStorageManager.getCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
        return passwordPostpondDate;

    }

    public boolean isMSDExpiered(ControlPanelEvent event) {
        return false;
    }

    /**
     * Inner class, so it holds a reference to its RGUser. Fields are package-visible so that
     * doBackup and doRestore can fill and read them directly.
     */
    private class CloneDs {
        String userName;
        String languageCode;
        String panelImage;

        String cachedICAPISiteId;
        String cachedICAPISessionId;
        String cachedICAPISessionIdExpiresAt;

        HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems;

    }

    /**
     * Clears the site caches in default preferences with commit(), which writes synchronously. It
     * then clears the whole notification-registration file, so every recorded token pair is
     * forgotten.
     */
    public void clearSavedSharedPrefSiteData() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance()).edit();
        editor.remove("prefsitegetall");
        editor.remove("prefpanelgetstate");
        editor.remove("PrefSiteDetails");
        editor.remove("PrefUserInfo");
        editor.remove("PrefFollowerGet");
        editor.commit();

        SharedPreferences sharedPref = RiscoApplication.getCurrentInstance().getSharedPreferences("PrefNotificationRegistration", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = sharedPref.edit();
        editor2.clear();
        editor2.commit();

    }
}
