/*
 * Launch screen that decides where the user lands after start: the rooted-device notice, the login
 * screen, a free-control screen, the sites list, the account verification screen or the main
 * screen. onCreate makes sure the DialogManager, RGUser, RGSystem and RGColorMap singletons exist
 * and applies custom theming. It may also jump straight to the main screen. Otherwise onResume
 * calls dispatch, which authenticates, fetches the site list and user info (from the network or
 * from cached preferences) and loads a site inside tasks given to ICAPI.execute, posting screen
 * changes back with runOnUiThread or the main handler. The shouldLogout flag is set by those tasks
 * and read when the error dialog's button is pressed. The connectivity receiver is registered only
 * between onStart and onStop.
 */
package com.fendavel.irisco;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.FragmentCallback;
import com.fendavel.irisco.fragments.FreeControlV4Fragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RootedDeviceMsgFragment;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountFragment;
import com.fendavel.irisco.pushnotifications.JpushDummy;
import com.fendavel.irisco.subscriptionplan.SubsConfirmDialog;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConnectivityActionReceiver;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.videodoorbell.notification.DoorbellNotificationData;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationActivityListener;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.irisco.wuws.response.UserInfoResponse;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLaunchActivity extends FragmentActivity implements DoorbellPushNotificationActivityListener {

    /**
     * Tag passed to LogDebug for this class's log lines.
     */
    private static final String TAG = "AppLaunchActivity";
    public static final int REQUEST_CODE = 50294;
    /**
     * Intent extra key under which loadSiteData hands an error text to PanelsActivity when the
     * loaded panel reports a status other than 200.
     */
    public static final String EXTRA_LOGIN_ERROR_MESSAGE = "extra.login.error.message";

    private DesignController mDesignController;
    private RelativeLayout mRelativeLayout;
    private ImageView mImageViewLogo;
    private ImageView mImageViewLoading;
    /**
     * Set by the launch tasks when a failed fetch or load should end the session. It is read at
     * the moment the error dialog's OK button is pressed, and by the status -1 branch of
     * dispatch(boolean). True leads to a full logout and LoginActivity; false leads to the main
     * screen.
     */
    boolean shouldLogout = false;
    /**
     * Obtained in onCreate; openMainScreen leaves the choice of the actual main screen to it.
     */
    private RiscoPayNavigation navigation;
    /**
     * Same object as this, assigned in onCreate and passed to the navigation helper when opening
     * the main screen.
     */
    private FragmentActivity activity;


    /**
     * Created in onCreate, registered in onStart and unregistered in onStop. isConnected and the
     * error path of dispatch ask it whether a network is up.
     */
    private ConnectivityActionReceiver mConnectivityActionReceiver;

    /**
     * Weak handle to this activity, assigned in onCreate.
     */
    WeakReference<AppLaunchActivity> mWeakThis;

    /**
     * Bound to the main looper, so openSitesScreen can be called from any thread and still touch
     * views and fragments on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * getActionBar returns null when the theme has no platform action bar, so there is nothing to
     * hide in that case.
     */
    public void actionBarHide() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar == null) return;
        mActionBar.hide();
    }

    /**
     * Builds the launch layout and ensures the shared singletons exist. It then either shortcuts
     * to the main screen or finishes setup and leaves routing to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applaunch);
        // Fetched before any routing, because the shortcut below and every later openMainScreen
        // call go through it.
        navigation = RiscoPayNavigation.getNavigation();

        mWeakThis = new WeakReference<AppLaunchActivity>(this);
        activity = this;
        mConnectivityActionReceiver = new ConnectivityActionReceiver();
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }

        mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAppLaunch);
        mImageViewLogo = (ImageView) findViewById(R.id.imageViewLogoAppLaunch);
        mImageViewLoading = (ImageView) findViewById(R.id.imageViewLoadingAppLaunch);

        // Each singleton is created only when absent. A session already held in the process is
        // therefore reused rather than reset.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        if (RGUser.getInstance() == null) {
            RGUser.initialize(this);
        }

        if (RGSystem.getInstance() == null) {
            String defaultEmergencyNumber = getString(R.string.default_emergency_number);
            // For these three package names the ARC number replaces the default emergency number.
            // RGSystem.initialize receives it together with the ELAS URL string resource.
            if (getPackageName().equals("com.falckalarmno") || getPackageName().equals("com.falckalarmdk")
                    || getPackageName().equals("com.fendavel.falc.falclarm")) {
                defaultEmergencyNumber = getString(R.string.default_arc_number);
            }
            RGSystem.initialize(this, getString(R.string.elas_url), defaultEmergencyNumber);
        }

        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(this);
        }
        // init the color map object
        RGColorMap.getInstance().getColors();

        // load design controller
        mDesignController = DesignController.getInstance(this);
        // Theming is applied only for a non-default design controller. The default one keeps the
        // layout's own background and loading indicator.
        if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
            mDesignController.setScreenBackground(mRelativeLayout);
            // Set the custom design for loading image
            ComplexColor activityIndicatorColor = RGColorMap.getInstance().getColor("activityIndicatorColor");
            if (activityIndicatorColor != null) {
                Drawable drawable = mImageViewLoading.getBackground();
                if (drawable != null) {
                    // MULTIPLY multiplies every pixel of the loading drawable by the indicator
                    // colour. White frames take on that colour, and fully transparent pixels stay
                    // transparent.
                    drawable.setColorFilter(activityIndicatorColor.getHexColor(), PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        // shortcut to main screen if we have valid user's details and we didn't rotate the phone
        if (savedInstanceState == null && RGUser.getInstance() != null && RGSystem.getInstance() != null  && DialogManager.getInstance() != null && RGUser.getInstance().canLogin() && RGSystem.getInstance().getControlPanelState() != null && !shouldVerifySiteDetails()) {
            // Used only on a fresh launch (null savedInstanceState), not on recreation. It also
            // needs loginable credentials, a known control panel state and no pending site detail
            // check. Orientation is freed before the handoff, and the return skips the second
            // setup pass below.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            openMainScreen();
            return;
        }


        // Second pass of the same guarded setup for the path that stays on this screen. The null
        // checks leave every singleton created above untouched.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }

        if (RGUser.getInstance() == null) {
            RGUser.initialize(this);
        }

        if (RGSystem.getInstance() == null) {
            String defaultEmergencyNumber = getString(R.string.default_emergency_number);
            if (getPackageName().equals("com.falckalarmno") || getPackageName().equals("com.falckalarmdk")
                    || getPackageName().equals("com.fendavel.falc.falclarm")) {
                defaultEmergencyNumber = getString(R.string.default_arc_number);
            }
            RGSystem.initialize(this, getString(R.string.elas_url), defaultEmergencyNumber);
        }

        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(this);
        }
        // init the color map object
        RGColorMap.getInstance().getColors();

        // load design controller
        mDesignController = DesignController.getInstance(this);
        if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
            mDesignController.setScreenBackground(mRelativeLayout);
            // Set the custom design for loading image
            ComplexColor activityIndicatorColor = RGColorMap.getInstance().getColor("activityIndicatorColor");
            if (activityIndicatorColor != null) {
                Drawable drawable = mImageViewLoading.getBackground();
                if (drawable != null) {
                    drawable.setColorFilter(activityIndicatorColor.getHexColor(), PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        //Move file to the previous folder if running on Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs only on API 29 (Android 10) and newer.
            CommonUtils.getInstance().moveFileIfNeeded();
        }

        setIntent(getIntent());
    }

    /**
     * Delegates to the connectivity receiver. Without a receiver it reports connected, so callers
     * treat an unknown state as online.
     */
    public boolean isConnected(){
        if(mConnectivityActionReceiver!=null){
            return mConnectivityActionReceiver.isConnected();
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with JpushDummy.onResume in onResume.
        JpushDummy.onPause(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume see the new extras, such as
        // site_for_login or doorbell data. This activity is also registered as the application's
        // current one.
        setIntent(intent);
        RiscoApplication.getCurrentInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Connectivity changes are watched only while the activity is started; onStop removes the
        // receiver again.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityActionReceiver, intentFilter);
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mConnectivityActionReceiver!=null){
            unregisterReceiver(mConnectivityActionReceiver);
            // The application's current activity is cleared only if it is still this one. A newer
            // activity that registered itself in its own onStart is not wiped out.
            if(((RiscoApplication) getApplicationContext()).getCurrentActivity() == this){
                 ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is forced only below API 26; on Android O and newer the orientation is not
        // changed here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ConstantsRisco.setActivity(this);

        JpushDummy.onResume(this);
        if (mImageViewLoading != null) {
            // The cast requires the loading view's background to be an AnimationDrawable. Starting
            // it on every resume restarts the spinner whenever the screen returns.
            AnimationDrawable animationDrawable = (AnimationDrawable) mImageViewLoading.getBackground();
            animationDrawable.start();
        }

        // Routing runs on every resume, not only on first creation. Its back-stack checks stop it
        // from restarting the flow over a sites or verification screen.
        dispatch();

        // Clear the cache if the app is upgraded
        RGSystem.getInstance().clearCacheIfUpgrade();
        // Registers this activity as the doorbell listener. The manager can then read the intent
        // through getActivityIntent and route an incoming call to showIncommingDoorbellCall.
        DoorbellPushNotificationManager.getInstance().onActivityStarted(this);

        try {
            Intent intent = getIntent();
            // The doorbell extra is removed after the manager has seen it, so a later resume does
            // not find the same notification in the intent.
            intent.removeExtra("com.fendavel.irisco.notification_doorbell_data");
            setIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatch new start screen
     * Sites screen/Free control screen/RiscoPay screen/main app screen
     */

    private void dispatch() {
        // A launch flagged site_for_login with a site held by RiscoPay skips the credential
        // checks: that site is set on RGSystem and its data loaded directly. Every other launch
        // goes through dispatch(true).
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("site_for_login", false)
                && RiscoPay.getSiteForLogin() != null) {

            WeakReference<FragmentActivity> reference = new WeakReference<>(this);

            ICAPI.execute(() -> {

                AppLaunchActivity _activity = (AppLaunchActivity) reference.get();

                // Gives up when the activity has been collected, is finishing or is being
                // recreated, so no work targets a dead screen.
                if (_activity == null || _activity.isFinishing() || _activity.isChangingConfigurations()) {
                    return;
                }

                RGSystem rgSystem = RGSystem.getInstance();
                rgSystem.setSite(RiscoPay.getSiteForLogin());

                // The id is turned into a string here because loadSiteData takes a string and
                // parses it back with Integer.parseInt.
                loadSiteData(RiscoPay.getSiteForLogin().getId() + "");

            });

        } else {
            dispatch(true);
        }
    }

    /**
     * Routes by stored credentials. A remembered site id for the user reopens that site after
     * refreshing sites and verifying the account. Credentials without a site id take the
     * public-cloud check. No credentials go to LoginActivity. showErrors controls whether a failed
     * site fetch shows anything besides the no-network dialog.
     */
    private void dispatch(final boolean showErrors) {
        // checking if the device is rooted here
        if (CommonUtils.getInstance().isDeviceRooted()){
            RGSystem.getInstance().logout();
            if (RGUser.getInstance() != null) {
                RGUser.getInstance().logout();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = new RootedDeviceMsgFragment();
            fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, fragment).commit();
            return;
        }

        RGUser user = RGUser.getInstance();

        // Whitespace is trimmed from the stored user name, because that name is the key used below
        // for the remembered site id and the authorization tokens.
        if (user != null && user.getUserName() != null) {
            user.setUserName(user.getUserName().trim());
        }
        if (user != null && user.getPassword() != null) {
            user.setPassword(user.getPassword());
        }
        // Fast path: saved credentials plus a site id remembered under this user name.
        if ( user.canLogin() && user.getICAPISiteId(user.getUserName()) != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // A back-stack entry means a screen such as the sites list is already shown. Returning
            // here stops a resume from replacing it with the spinner.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                return;
            }

            // Any leftover fragment in the container, for example the free-control or rooted
            // notice, is removed so that the logo and spinner are visible.
            Fragment fragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }

            mImageViewLogo.setVisibility(View.VISIBLE);
            mImageViewLoading.setVisibility(View.VISIBLE);
            if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
                mDesignController.setImageLogo(mImageViewLogo);
            }

            WeakReference<FragmentActivity> reference = new WeakReference<>(this);


            // The task is not scheduled when the activity is leaving; the check inside the task
            // repeats this for the time it actually runs.
            if (isFinishing() || isChangingConfigurations())
                return;

            AppLaunchActivity activity = this;


            ICAPI.execute(() -> {
                AppLaunchActivity _activity = (AppLaunchActivity) reference.get();

                if (_activity == null || _activity.isFinishing() || _activity.isChangingConfigurations()) {
                    return;
                }

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI api = new ICAPI();
                // If authentication fails the task ends silently and the spinner stays.
                boolean isAuthorized = api.authenticateApi(_activity, rgUser.getUserName(), rgUser.getPassword());

                if (!isAuthorized) {
                    return;
                }

                SiteGetAll result = api.siteGetAll(
                        rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()));

                // canReturnResponseToActivity is checked after each slow call; when it is false
                // the result is dropped.
                if (_activity == null || !ICAPI.canReturnResponseToActivity())
                    return;

                // Logout is chosen when there is no user info, when no sites are already stored,
                // or when the fetch status is not -1. Example: status -1 with user info and stored
                // sites gives false, so the status -1 branch below opens the main screen.
                boolean isLogout = rgSystem == null || rgSystem.getUserInfo() == null
                        || rgSystem.getArraySites() == null || rgSystem.getArraySites().isEmpty()
                        || result.getResponseState().getStatus() != -1;

                if (ICAPI.isError(null, result.getResponseState(), null, isLogout)) {

                    _activity.shouldLogout = isLogout;

                    String error = null;

                    // When there is no network, the no-network message is shown whatever
                    // showErrors says.
                    if (!_activity.mConnectivityActionReceiver.isConnected()) {
                        error = _activity.getString(R.string.no_network_error);
                        activity.showConnectionError(error);
                        return;
                    }

                    if (showErrors) {

                        if (result.getResponseState().getStatus() != -1) {
                            // error is still null here, so the dialog text is whatever
                            // GeneralMethods.stringFromErrorString returns for null.
                            activity.showConnectionError(error);
                        } else {

                            // On status -1 no dialog is shown; the stored flag alone decides
                            // between logging out and opening the main screen.
                            activity.runOnUiThread(() -> {

                                if (_activity.shouldLogout) {
                                    RGSystem.getInstance().logout();
                                    RGUser.getInstance().logout();
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                    activity.finish();
                                } else {
                                    activity.openMainScreen();
                                }

                            });
                        }
                    }


                    return;
                }

                ArrayList<Site> arrayList = result.getSites();
                // The fresh list is stored in RGSystem, where the verify callback and the sites
                // screen read it later.
                rgSystem.setArraySites(arrayList);

                boolean isFound = false;
                String siteId = rgUser.getICAPISiteId(rgUser.getUserName());

                // The remembered id is compared case-insensitively against the decimal form of
                // each site id.
                for (Site s : arrayList) {
                    if (String.valueOf(s.getId()).equalsIgnoreCase(siteId)) {
                        isFound = true;
                        break;
                    }
                }

                // isAccountVerified authenticates again and, for an unverified email, opens the
                // verification screen itself. On false nothing more is done here.
                if (isAccountVerified()) {
                    if (_activity == null || !ICAPI.canReturnResponseToActivity())
                        return;

                    // A remembered site that is still in the list is loaded; if it is gone, the
                    // sites list is shown on the UI thread instead.
                    if (isFound) {
                        _activity.loadSiteData(rgUser.getICAPISiteId(rgUser.getUserName()));
                    } else if (_activity != null && ICAPI.canReturnResponseToActivity()) {
                        _activity.runOnUiThread(() -> {
                            _activity.openSites();
                        });
                    }
                }

            });
        } else if (user.canLogin()) {
            // Credentials without a remembered site follow the same back-stack guard and cleanup
            // as the fast path above.
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                return;
            }

            Fragment fragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }

            mImageViewLogo.setVisibility(View.VISIBLE);
            mImageViewLoading.setVisibility(View.VISIBLE);
            if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
                mDesignController.setImageLogo(mImageViewLogo);
            }

            // public cloud loads the sites, otherwise show the free control screen
            RGSystem rgSystem = RGSystem.getInstance();
            // The ELAS URL decides the route: a public cloud goes through doProcess, anything else
            // hides the spinner and shows FreeControlV4Fragment.
            CommonUtils.getInstance().isPublicCloud(rgSystem.getElasURL(), isPublicCloud -> {
                if (isPublicCloud) {
                    doProcess();
                    return;
                }

                mImageViewLogo.setVisibility(View.GONE);
                mImageViewLoading.setVisibility(View.GONE);

                FreeControlV4Fragment fragment1 = new FreeControlV4Fragment();

                fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, fragment1).commit();
            });

        } else {
            // Without credentials the URI and action that launched this activity are copied to
            // LoginActivity. finish keeps back from returning to the launch screen.
            if (isFinishing() || isChangingConfigurations())
                return;
            Intent intentLoginActivity = new Intent(this, LoginActivity.class);
            intentLoginActivity.setData(getIntent().getData());
            intentLoginActivity.setAction(getIntent().getAction());
            startActivity(intentLoginActivity);
            finish();
        }
    }

    /**
     * Public-cloud route without a remembered site. It authenticates, then reads the site list
     * from the prefsitegetall cache or the network. Exactly one site is remembered and loaded;
     * zero, several or a null list lead to the sites screen. Any fetch error sets shouldLogout and
     * shows the server's errors.
     */
    private void doProcess() {

        WeakReference<FragmentActivity> reference = new WeakReference<>(this);
        AppLaunchActivity activity = this;

        ICAPI.execute(() -> {

            FragmentActivity _activity = reference.get();

            // Only a collected activity stops this task; unlike dispatch it does not check
            // finishing or recreation.
            if (_activity == null) return;

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI api = new ICAPI();
            boolean isAuthorized = api.authenticateApi(_activity, rgUser.getUserName(), rgUser.getPassword());

            if (!isAuthorized) {
                return;
            }

            SiteGetAll result = null;

            //Sites cache
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_activity);
            String sitesCache = sharedPreferences.getString("prefsitegetall", null);

            // A missing or empty cache goes to the network. A cache that fails to parse as JSON
            // also falls back to the network.
            if (TextUtils.isEmpty(sitesCache)) {
                result = api.siteGetAll(
                        rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()));

            } else {
                try {
                    JSONObject jsonCache = new JSONObject(sitesCache);
                    result = new SiteGetAll();
                    result.fromJson(jsonCache);

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = api.siteGetAll(
                            rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()));
                }
            }



            // Any error here forces logout when the dialog's OK is pressed, because shouldLogout
            // is set before the dialog appears.
            if (ICAPI.isError(null, result.getResponseState())) {
                ((AppLaunchActivity) _activity).shouldLogout = true;
                ((AppLaunchActivity) _activity).showConnectionError(ICAPI.getErrors(result.getResponseState()));
                return;
            }

            ArrayList<Site> arrayList = result.getSites();
            rgSystem.setArraySites(arrayList);


            if (_activity == null || !ICAPI.canReturnResponseToActivity())
                return;


            if (isAccountVerified()) {
                // A single site is saved under the user name, so the next launch takes the fast
                // path in dispatch(boolean). Example: a list holding only site 17 stores "17" and
                // calls loadSiteData("17").
                if (arrayList != null && arrayList.size() == 1) {
                    RGUser.getInstance().setICAPISiteId(String.valueOf(arrayList.get(0).getId()), rgUser.getUserName());
                    activity.loadSiteData(String.valueOf(arrayList.get(0).getId()));
                } else if (_activity != null && ICAPI.canReturnResponseToActivity()) {
                    _activity.runOnUiThread(() -> activity.openSites());
                }
            }

        });
    }


    /**
     * Builds and shows the connection error dialog on the UI thread; nothing is shown when the
     * activity is finishing. The OK handler reads shouldLogout when pressed, not when the dialog
     * is built.
     */
    private void showConnectionError(String error) {

        runOnUiThread(() -> {
            final AppLaunchActivity activity = this;
            final String title = getString(R.string.connection_error);
            final String ok = getString(R.string.ok);
            // A null error is passed through as null, so the text comes from
            // GeneralMethods.stringFromErrorString's handling of null.
            final String message = GeneralMethods.stringFromErrorString(AppLaunchActivity.this, error);
            RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(AppLaunchActivity.this, title, message, ok, false);
            riscoAlertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                @Override
                public void onPositiveButtonPressed() {
                    if (activity.shouldLogout) {
                        RGSystem.getInstance().logout();
                        RGUser.getInstance().logout();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        activity.finish();
                    } else {
                        activity.openMainScreen();
                    }
                }

                @Override
                public void onNegativeButtonPressed() {
                }
            });
            if (!AppLaunchActivity.this.isFinishing()) {
                riscoAlertDialog.show();
            }
        });
    }

    /**
     * Loads one site's data and picks the next screen. Without a network it logs out to
     * LoginActivity. A successful load with a non-200 panel status goes to PanelsActivity or to an
     * error dialog. A clean load goes to verification, the sites screen or the main screen. A
     * failed load shows the sites list if any sites exist, otherwise it logs out.
     */
    private void loadSiteData(String siteID) {

        WeakReference<FragmentActivity> reference = new WeakReference<>(this);
        AppLaunchActivity activity = this;

        ICAPI.execute(() -> {
            FragmentActivity _activity = reference.get();
            if (_activity == null || !ICAPI.canReturnResponseToActivity())
                return;


            if (!ICAPI.isNetworkConnected()) {
                _activity.runOnUiThread(() -> {

                            RGSystem.getInstance().logout();
                            RGUser.getInstance().logout();
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        }
                );

                return;
            }

            RGSystem rgSystem = RGSystem.getInstance();
            // siteID must hold a decimal integer, otherwise Integer.parseInt throws
            // NumberFormatException. The final false argument is passed through unchanged.
            if (rgSystem.loadSiteData(_activity, Integer.parseInt(siteID), false)) {

                // The load call succeeded, but any control panel status other than 200 is handled
                // as a failed panel connection.
                if (rgSystem != null && rgSystem.getControlPanelState() != null && rgSystem.getControlPanelState().getStatus() != 200) {
                    MultiPanelManager multiPanelManager = new MultiPanelManager(_activity);
                    // If at least one panel is stored, PanelsActivity opens with an error text. If
                    // none is stored, the session is marked for logout and the error dialog is
                    // shown.
                    if (multiPanelManager.getAllPanels().size() > 0) {
                        Intent intent = new Intent(_activity, PanelsActivity.class);
                        intent.putExtra(EXTRA_LOGIN_ERROR_MESSAGE, GeneralMethods.stringFromErrorString(_activity, null));
                        if (_activity == null || !ICAPI.canReturnResponseToActivity())
                            return;
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        shouldLogout = true;
                        if (_activity == null || !ICAPI.canReturnResponseToActivity())
                            return;
                        activity.showConnectionError(null);
                    }
                    return;
                }

                // Quick buttons are refreshed before the screen switch, so the next screen starts
                // with them updated.
                RGSystem.getInstance().getSystemRefreshManager().refreshQuickButtons();

                _activity.runOnUiThread(() -> {

                    FragmentActivity _activity1 = reference.get();
                    if (_activity1 == null || !ICAPI.canReturnResponseToActivity())
                        return;

                    RGSystem rgSystem1 = RGSystem.getInstance();
                    UserInfo userInfo = rgSystem1.getUserInfo();

                    // An unverified email sends the user to verification even though the site
                    // loaded.
                    if (userInfo != null && !userInfo.isEmailVerified()) {

                        if (_activity1 == null || !ICAPI.canReturnResponseToActivity())
                            return;

                        activity.openVerifyYourAccount(userInfo);

                    } else {

                        Site site = rgSystem1.getSite();
                        // A no-data panel goes to the sites screen with a back-stack entry.
                        // Otherwise the main screen opens, whether or not a site object is set.
                        if (rgSystem1.isNoDataPanel) {
                            activity.openSitesScreen(true);
                        } else if (site != null) {
                            if (_activity1 == null || !ICAPI.canReturnResponseToActivity())
                                return;
                            activity.openMainScreen();
                        } else {
                            if (_activity1 == null || !ICAPI.canReturnResponseToActivity())
                                return;
                            activity.openMainScreen();
                        }
                    }
                });
            } else {
                // if we can't login to site with saved relevant login details, check if the user has any sites
                // if so navigate to the site selection screen, if not, navigate to the login screen
                if(rgSystem!=null && rgSystem.getArraySites() != null && rgSystem.getArraySites().size() > 0) {
                    // The load failed but sites are known, so the user can pick another one.
                    // openSitesScreen posts to the main handler itself.
                    activity.openSitesScreen(true);

                } else {
                    _activity.runOnUiThread(() -> {
                        RGSystem.getInstance().logout();
                        RGUser.getInstance().logout();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        activity.finish();
                    });
                }
            }
        });
    }

    /**
     * Sends the push registration id for all sites when one is stored; with no id nothing is sent.
     * The push type is GCM when the stored type equals GCM's value ignoring case, otherwise JPUSH.
     */
    private void registerNotifOnAllSites(){
        String regId = RGUser.getInstance().getRegistrationIdForSending();
        if (regId == null) {
            return;
        }

        FragmentActivity activity = this;
        ICAPI.execute(() -> {
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            ICAPI api = new ICAPI();
            RGUser.PushType pushType = rgUser.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value) ? RGUser.PushType.GCM : RGUser.PushType.JPUSH;

            // The push type is sent as its enum ordinal, so reordering RGUser.PushType would
            // change the number sent.
            api.notificationRegisterAll(
                    rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    pushType.ordinal(), regId, activity.getPackageName(), null, rgUser.getLanguageCode());

        });
    }



    /**
     * The navigation helper chooses the actual main screen; push registration is sent after it.
     */
    final void openMainScreen() {


        navigation.openMainScreen(activity);
        registerNotifOnAllSites();

    }

    /**
     * Leaves the current site but keeps the account logged in, hides the spinner, dismisses any
     * dialog and shows a new sites list. With addToBackStack the entry lets onBackPressed act on
     * it and makes later dispatch calls stop.
     */
    public void openSitesScreen(boolean addToBackStack) {
        mainHandler.post(() -> {
            registerNotifOnAllSites();

            RGUser.getInstance().logoutSite();
            RGSystem.getInstance().logoutSite();

            mImageViewLogo.setVisibility(View.GONE);
            mImageViewLoading.setVisibility(View.GONE);

            DialogManager.getInstance().dismissDialog();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = new SitesFragment();
            // The screen is not switched when responses may not be returned to the activity.
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }

            Fragment fragmentOld = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
            // An existing sites list is removed first, allowing state loss, so two lists never
            // stack in the container.
            if (fragmentOld instanceof SitesFragment) {
                fragmentManager.beginTransaction().remove(fragmentOld).commitAllowingStateLoss();
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.relativeLayoutAppLaunch, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        });
    }

    /**
     * Shows the verification screen in the launch container. Button 1 then continues: a remembered
     * site in the stored list gets a PIN login followed by the main screen. Exactly one stored
     * site goes to the site login fragment. Anything else shows the sites list.
     */
    public void openVerifyYourAccount(UserInfo userInfo) {

        registerNotifOnAllSites();

        mImageViewLogo.setVisibility(View.GONE);
        mImageViewLoading.setVisibility(View.GONE);
        WeakReference<AppLaunchActivity> weakActivity = new WeakReference<>(this);

        VerifyYourAccountFragment.display(
                this,
                R.id.relativeLayoutAppLaunch,
                userInfo,
                false,
                new FragmentCallback() {
                    @Override
                    public void onClick(Fragment fragment, int button) {
                        AppLaunchActivity strongActivity = weakActivity.get();

                        // Clicks are ignored if the activity has been collected, is finishing or
                        // recreating, or lacks window focus.
                        if (strongActivity == null || strongActivity.isFinishing() || strongActivity.isChangingConfigurations() || !strongActivity.hasWindowFocus()) {
                            return;
                        }

                        if (button == 1) {

                            ArrayList<Site> arraySites = RGSystem.getInstance().getArraySites();
                            String icapiSiteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
                            Site site = null;
                            boolean isFound = false;
                            if (arraySites != null && !arraySites.isEmpty()) {
                                for (Site s : arraySites) {
                                    if (String.valueOf(s.getId()).equals(icapiSiteId)) {
                                        site = s;
                                        isFound = true;
                                        break;
                                    }
                                }
                            }
                            if (isFound) {

                                // Uses the PIN code held by RGSystem; the main screen opens only
                                // from the success callback.
                                SitesFragment.loginSitePinCode(strongActivity, RGSystem.getInstance().getPinCode(), site.getId(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (strongActivity != null && ICAPI.canReturnResponseToActivity()) {
                                            openMainScreen();
                                        }
                                    }
                                }, null);
                            } else if (arraySites != null && arraySites.size() == 1) {

                                if (strongActivity == null || !ICAPI.canReturnResponseToActivity())
                                    return;
                                LogDebug.i(TAG, "Go to the login fragment");
                                LoginFragment.loginSite(strongActivity, arraySites.get(0), R.id.relativeLayoutAppLaunch);
                            } else {

                                if (strongActivity == null || !ICAPI.canReturnResponseToActivity())
                                    return;
                                strongActivity.openSites();
                            }


                        }

                    }
                }
        );
    }

    /**
     * Same switch to the sites list as openSitesScreen, but run in place, always with a back-stack
     * entry and without removing an older list. In dispatch and doProcess it is reached through
     * runOnUiThread. Any exception is printed and swallowed.
     */
    private void openSites() {
        try {

            registerNotifOnAllSites();

            RGUser.getInstance().logoutSite();
            RGSystem.getInstance().logoutSite();

            mImageViewLogo.setVisibility(View.GONE);
            mImageViewLoading.setVisibility(View.GONE);

            DialogManager.getInstance().dismissDialog();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = new SitesFragment();
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, fragment).addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes network calls directly and is called from tasks given to ICAPI.execute. It
     * authenticates, then reads user info from the PrefUserInfo cache or the network. It returns
     * true only for a verified email. An unverified email opens the verification screen on the UI
     * thread; that case, missing user info and failed authentication all return false.
     */
    private boolean isAccountVerified() {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ICAPI api = new ICAPI();
        boolean isAuthorized = api.authenticateApi(this, rgUser.getUserName(), rgUser.getPassword());
        if (!isAuthorized) {
            return false;
        }

        UserInfoResponse response = null;

        //UserInfoResponse cache
        Context context = RiscoApplication.getCurrentInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userInfoCache = sharedPreferences.getString("PrefUserInfo", null);

        // A missing or empty cache means a direct network fetch. A cache that fails to parse also
        // falls back to a direct fetch.
        if (TextUtils.isEmpty(userInfoCache)) {
            response = api.userInfo(
                    rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()));

        }

        else {
            try {
                JSONObject jsonCache = new JSONObject(userInfoCache);
                response = new UserInfoResponse();
                response.fromJson(jsonCache);

                FragmentActivity _activity = this;
                // On a cache hit the cached answer is used at once, and this task refreshes
                // RGSystem's user info later whenever a newer copy arrives.
                ICAPI.execute(() -> {

                    if (api.authenticateApi(_activity, rgUser.getUserName(), rgUser.getPassword())) {

                        UserInfoResponse response1 = api.userInfo(
                                rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()));

                        UserInfo userInfo1 = response1.getUserInfo();

                        if(userInfo1 != null){
                            rgSystem.setUserInfo(userInfo1);
                        }

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                response = api.userInfo(
                        rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()));
            }
        }

        // A response without user info, such as a failed fetch, counts as not verified.
        UserInfo userInfo = response.getUserInfo();
        if (userInfo == null) {
            return false;
        }

        rgSystem.setUserInfo(userInfo);
        if (userInfo.isEmailVerified()) {
            return true;
        } else {

            WeakReference<AppLaunchActivity> reference = new WeakReference<>(this);
            // The verification screen is not scheduled when responses can't be returned; false is
            // still returned.
            if (!ICAPI.canReturnResponseToActivity())
                return false;

            runOnUiThread(() -> {
                AppLaunchActivity activity = reference.get();
                if (activity == null || activity.isFinishing() || activity.isChangingConfigurations() || !activity.hasWindowFocus()) {
                    return;
                }

                DialogManager.getInstance().dismissDialog();
                activity.openVerifyYourAccount(RGSystem.getInstance().getUserInfo());
            });
        }

        // Reached only for an unverified email; callers stop routing on false, since verification
        // takes over.
        return false;
    }

    /**
     * If verified is success and site is missing details. then we need to change the details.
     *
     * @return boolean value.
     */
    private boolean shouldVerifySiteDetails() {
        // True only when a site is selected, the email is verified, the site reports missing
        // details and the user is its grand master. onCreate then skips its main-screen shortcut.
        RGSystem rgSystem = RGSystem.getInstance();

        boolean isVerified = rgSystem.getUserInfo() != null && rgSystem.getUserInfo().isEmailVerified();
        Site site = rgSystem.getSite();

        return site != null && isVerified && site != null && site.isSiteDetailsMissing() && site.isUserGrandMaster();
    }

    /**
     * Acts only when the back stack has entries; with an empty stack back does nothing here, so
     * the launch screen is not closed. The top fragment is checked first for special handling,
     * then removed and popped.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.relativeLayoutAppLaunch);

            // Backing out of the sites list ends the whole session, removes the saved password as
            // well and returns to LoginActivity.
            if (fragment instanceof SitesFragment) {
                RGSystem.getInstance().logout();
                RGUser.getInstance().logout();

                RGUser.getInstance().removePassword();//rm password

                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if ((fragment instanceof SubscriptionGMPopupFragment) ||
                    (fragment instanceof SubscriptionNonGMPopupFragment)) {
                // Backing out of a subscription popup puts a fresh sites list in its place,
                // allowing state loss.
                Fragment siteFragment = new SitesFragment();
                FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
                tr.replace(R.id.relativeLayoutAppLaunch, siteFragment);
                tr.commitAllowingStateLoss();
            }

            // SubsConfirmDialog handles its own back step; any other top fragment is removed and
            // the stack popped.
            if (fragment instanceof SubsConfirmDialog) {
                SubsConfirmDialog.onBack(fragmentManager);
            } else {
                FragmentManager fragmentManager1 = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager1.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                fragmentManager1.popBackStack();
            }
            return;
        }
    }

    /**
     * Whatever the request or result code, a returning result sends the user to LoginActivity and
     * closes this screen, unless responses can't be returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!ICAPI.canReturnResponseToActivity())
            return;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Lets the doorbell manager read the current intent, which onNewIntent keeps up to date.
     */
    @Override
    public Intent getActivityIntent() {
        return getIntent();
    }

    /**
     * Moves an incoming doorbell call to MainScreen: the data is wrapped in a Bundle under the
     * same key the intent extra uses. This activity then finishes; failures are printed and
     * ignored.
     */
    @Override
    public void showIncommingDoorbellCall(DoorbellNotificationData data) {
        try {
            registerNotifOnAllSites();
            Intent intent = new Intent(this, MainScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.fendavel.irisco.notification_doorbell_data", data);
            intent.putExtra("com.fendavel.irisco.notification_doorbell_data", bundle);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * No menu items exist, so none is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
