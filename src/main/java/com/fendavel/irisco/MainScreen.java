package com.fendavel.irisco;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bribevel.doorbell.cloud.TcInputDataSaver;
import com.fendavel.irisco.adapters.NavigationDrawerListAdapter;
import com.fendavel.irisco.chimesetup.SetupChimeSearchingFragment;
import com.fendavel.irisco.dialogs.DialogChangePasswordEditor;
import com.fendavel.irisco.dialogs.DialogChangePasswordRemainder;
import com.fendavel.irisco.dialogs.DialogChangePasswordResult;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.HelpDialog;
import com.fendavel.irisco.fragments.AutomationFragment;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.CamerasFragment;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.fragments.ForgotPasswordFragment;
import com.fendavel.irisco.fragments.HistoryFragment;
import com.fendavel.irisco.fragments.MultiPanelFragment;
import com.fendavel.irisco.fragments.NVRsFragment;
import com.fendavel.irisco.fragments.NotificationFragment;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.fragments.SettingsFragment;
import com.fendavel.irisco.fragments.VideoClipsFragment;
import com.fendavel.irisco.homeautomation.main.GroupsListFragment;
import com.fendavel.irisco.homeautomation.rule.DeviceFragment;
import com.fendavel.irisco.homeautomation.rule.RuleFragment;
import com.fendavel.irisco.homeautomation.rule.RuleScheduleFragment;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.utils.ConnectivityActionReceiver;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.navigation.NavigationMenuController;
import com.fendavel.irisco.videodoorbell.VideoDoorbellsFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupConnectingFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupConnectingStatusFailFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupConnectingStatusFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupConnectionResultFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupSearchingFragment;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupVideo2Fragment;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.TermsAndConditions;
import com.fendavel.irisco.wuws.response.UserInfoResponse;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.GroupsListFragmentV2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity every screen of an opened site lives in: the side drawer (built by NavigationMenuController from
 * what the site has) opens each area's screen in frame_container, the action bar is shown, hidden or locked by
 * the screens, and the alarm overlay (AlarmManager over SurfingAlarmLayout) comes up when RGSystem reports an
 * alarm. It also keeps the network state the screens ask for and hosts the listeners the camera and rule
 * screens report to.
 */
public class MainScreen extends FragmentActivity implements OnFragmentInteractionListener,
        CameraFragment.OnAlarmFragmentInteractionListener, DeviceFragment.OnActionAddressChangedListener,
        RuleScheduleFragment.OnScheduleChangedListener {

    private static final String TAG = "MainScreen";
    private static final int MENU_ITEM_HELP = 1;
    private static final int MENU_ITEM_PANELS = 2;

    /**
     * The pin dialog callbacks of a site switch: a wrong pin while switching sites is answered in place.
     */
    public interface SwitchSitePinDialogCallback extends DialogFragmentCallback {
    }

    /** Shown once per login: RGSystem clears it on logout. */
    private static boolean termsAndConditionsShown;

    /** The access token the password's age was checked with: once per sign-in, each of which gets a new token. */
    private static String passwordAgeCheckedToken;

    /** A password older than this is to be changed; "remind in three months" postpones by as much. */
    private static final int PASSWORD_MAX_AGE_DAYS = 90;

    public ArrayList<NavigationDrawerItem> navDrawerItems;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AlarmManager alarmManager;
    private ConnectivityActionReceiver connectivityActionReceiver;
    private boolean isConnected = true;
    private boolean actionBarLocked;
    private boolean helpShown = true;
    private DialogInterface.OnClickListener logOutListener;

    /**
     * Brings the alarm overlay up when RGSystem reports the system in alarm, and takes it away when the alarm is over.
     * The alarm's event comes with the event log, after the status: the overlay up then shows the newest alarm event.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean alarm = RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM;
            if (RGSystem.EVENT_LOG_BROADCAST.equals(intent.getAction())) {
                if (alarmManager != null && alarmManager.isAlarmActivated()
                        && RGSystem.getInstance().getLastAlarmEvent() != alarmManager.getAlarmEvent()) {
                    alarmManager.setAlarmEvent(RGSystem.getInstance().getLastAlarmEvent());
                    alarmManager.loadEventOnScreen();
                }
            } else if (alarmManager != null && alarm && !alarmManager.isAlarmActivated()) {
                RiscoPayNavigation.getNavigation().onAlarmStarted();
                alarmManager.startAlarmScreen();
            } else if (alarmManager != null && !alarm && alarmManager.isAlarmActivated()) {
                alarmManager.removeAlarmScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the singletons of a signed in user the screens have nothing to show: start over.
        if (RGUser.getInstance() == null || RGSystem.getInstance() == null) {
            startActivity(new Intent(this, AppLaunchActivity.class));
            finish();
            return;
        }
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        setContentView(R.layout.activity_main_screen);
        ConstantsRisco.setActivity(this);
        SharedState.getInstance().setMainScreen(this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawer(mDrawerList);
            openItem(navDrawerItems.get(position).getId());
        });

        alarmManager = new AlarmManager(this, (SurfingAlarmLayout) findViewById(R.id.surfingAlarmLayout));
        ((RiscoApplication) getApplicationContext()).registerAlarmManager(alarmManager);
        PanicManager.getInstance(this, findViewById(R.id.panicLayout));

        connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter alarmFilter = new IntentFilter(RGSystem.ALARM_ACTIVATED_BROADCAST);
        alarmFilter.addAction(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST);
        alarmFilter.addAction(RGSystem.EVENT_LOG_BROADCAST);
        registerReceiver(alarmReceiver, alarmFilter);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        populateMenu();
        if (savedInstanceState == null && !navDrawerItems.isEmpty()) {
            openItem(navDrawerItems.get(0).getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(this);
        ConstantsRisco.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Smart links arrive through onCreate or onNewIntent; both end up in getIntent().
        if (RiscoSmartLinksHandler.isSmartLink(getIntent())) {
            RiscoSmartLinksHandler.handleSmartLink(this, getIntent());
        }
        termsAndConditionsDialog(this);
        passwordAgeReminder(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next activity's onStart can run before this onStop: clear the reference only if it is still ours.
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this) {
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (connectivityActionReceiver != null) {
            unregisterReceiver(connectivityActionReceiver);
            unregisterReceiver(alarmReceiver);
        }
        if (SharedState.getInstance().getMainScreen() == this) {
            SharedState.getInstance().setMainScreen(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (alarmManager.isAlarmActivated() && !alarmManager.isAlarmMinimized()) {
            alarmManager.getSurfingAlarmLayout().minimize();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The doorbell and chime set-up screens go back by their own steps (a failed connection
            // back to the start of the set-up), as AppLaunchActivity does for its screens.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = getVisibleFragment();
            if (fragment instanceof SetupVideo2Fragment) {
                SetupVideo2Fragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupSearchingFragment) {
                SetupSearchingFragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupConnectingFragment) {
                SetupConnectingFragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupConnectingStatusFragment) {
                SetupConnectingStatusFragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupConnectingStatusFailFragment) {
                SetupConnectingStatusFailFragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupConnectionResultFragment) {
                SetupConnectionResultFragment.onBack(fragmentManager);
            } else if (fragment instanceof SetupChimeSearchingFragment) {
                SetupChimeSearchingFragment.onBack(fragmentManager);
            } else {
                super.onBackPressed();
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (helpShown && getVisibleFragment() instanceof SecurityScreenFragment) {
            menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // The panic item is held to send (PanicManager's touch handler on its view).
        if (PanicManager.isPanicEnabled()) {
            MenuItem panic = menu.add(Menu.NONE, R.id.menuItemPanic, Menu.NONE, R.string.panic_button).setIcon(R.drawable.panic_icon);
            panic.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            PanicManager.getInstance().setMenuItem(panic);
            PanicManager.setPanicView(this, null);
        }
        // The stored panels (MultiPanelFragment): picking one switches to it and reports multi_panel_interaction.
        menu.add(Menu.NONE, MENU_ITEM_PANELS, Menu.NONE, R.string.panels);
        return super.onCreateOptionsMenu(menu);
    }

    /** Runs what a screen left to do once the permissions it asked for (by request code) are granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable runnable = SharedState.getInstance().getMapRunnable(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        if (runnable != null && granted) {
            runnable.run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!actionBarLocked) {
                toggleDrawer();
            }
            return true;
        }
        if (item.getItemId() == MENU_ITEM_HELP) {
            new HelpDialog(this, (SecurityScreenFragment) getVisibleFragment()).show();
            return true;
        }
        if (item.getItemId() == MENU_ITEM_PANELS) {
            applyFragment(MultiPanelFragment.newInstance(), -1);
            setTitle(R.string.panels);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the drawer from what the current site has (a panel, NVRs, doorbells).
     */
    public void populateMenu() {
        RGSystem system = RGSystem.getInstance();
        navDrawerItems = NavigationMenuController.getMenuItems(this, system.hasPanel(), system.hasNVR(), system.hasDoorbell());
        mDrawerList.setAdapter(new NavigationDrawerListAdapter(this, navDrawerItems));
    }

    /**
     * Opens the screen of a drawer item (a NavigationMenuController.ID).
     */
    private void openItem(int id) {
        Fragment fragment = null;
        switch (id) {
            case NavigationMenuController.ID.SECURITY:
                fragment = new SecurityScreenFragment();
                break;
            case NavigationMenuController.ID.CAMERAS:
                fragment = CamerasFragment.newInstance();
                break;
            case NavigationMenuController.ID.NVR:
                fragment = new NVRsFragment();
                break;
            case NavigationMenuController.ID.VIDEO_DOORBELL:
                fragment = VideoDoorbellsFragment.newInstance();
                break;
            case NavigationMenuController.ID.DETECTORS:
                fragment = DetectorsFragment.newInstance();
                break;
            case NavigationMenuController.ID.AUTOMATION:
                fragment = AutomationFragment.newInstance();
                break;
            case NavigationMenuController.ID.HOME_AUTOMATION:
                RGSystem system = RGSystem.getInstance();
                // Smart home V2 when the site's smart home has a major version above 1, as DevicesListFragment chooses.
                fragment = system.hasSmartHome() && system.getSiteDetails().getSmartHome().getVersionMajor() > 1
                        ? new GroupsListFragmentV2() : new GroupsListFragment();
                break;
            case NavigationMenuController.ID.EVENT_HISTORY:
                fragment = HistoryFragment.newInstance();
                break;
            case NavigationMenuController.ID.VIDEO_CLIPS:
                fragment = VideoClipsFragment.newInstance();
                break;
            case NavigationMenuController.ID.NOTIFICATIONS:
                fragment = NotificationFragment.newInstance();
                break;
            case NavigationMenuController.ID.SYSTEM_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case NavigationMenuController.ID.LOGOUT:
                showLogOutDialog(null);
                return;
        }
        if (fragment != null) {
            applyFragment(fragment, indexOf(id));
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < navDrawerItems.size(); i++) {
            if (navDrawerItems.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a screen in frame_container in place of the current one, with the back stack cleared, and marks its
     * drawer row (index, -1 for none) and title.
     */
    public void applyFragment(Fragment fragment, int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitNowAllowingStateLoss();
        selectItem(index);
        helpShown = true;
        invalidateOptionsMenu();
    }

    /**
     * Opens a drawer screen from a dialog (the arm failure links to detectors and history): the dialogs are
     * closed first.
     */
    public void applyFragmentDialog(Fragment fragment, int index) {
        dismissAllDialogs(getSupportFragmentManager());
        applyFragment(fragment, index);
    }

    private void selectItem(int index) {
        if (index < 0 || index >= navDrawerItems.size()) {
            return;
        }
        mDrawerList.setItemChecked(index, true);
        mDrawerList.setSelection(index);
        setTitle(navDrawerItems.get(index).getTitle());
        SharedState.setActionBarTitleStringResourceId(navDrawerItems.get(index).getTitleRes());
    }

    @Override
    public void onFragmentInteraction(String tag) {
        switch (tag) {
            case "multi_panel_interaction":
                // Another site (or panel) was opened: its drawer and its first screen.
                populateMenu();
                if (!navDrawerItems.isEmpty()) {
                    openItem(navDrawerItems.get(0).getId());
                }
                break;
            case SecurityScreenFragment.OPEN_DETECTORS_SCREEN_INTERACTION:
                openItem(NavigationMenuController.ID.DETECTORS);
                break;
            case SecurityScreenFragment.REMOVE_HELP_INTERACTION:
                helpShown = false;
                invalidateOptionsMenu();
                break;
            case "":
                // Back on the security screen from one of its sub-screens.
                helpShown = true;
                invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public void setNewCameraFragmentFocus(CameraFragment.CameraScreenType screenType) {
    }

    @Override
    public void onActionAddressChanged(int actionUid, RiscoProtoBuffer.ActionAddress actionAddress) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RuleFragment.TAG);
        if (fragment instanceof RuleFragment) {
            ((RuleFragment) fragment).updateActionAddress(actionUid, actionAddress);
        }
    }

    @Override
    public void onScheduleChanged(int ruleId, RiscoProtoBuffer.Schedule schedule) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RuleFragment.TAG);
        if (fragment instanceof RuleFragment) {
            ((RuleFragment) fragment).updateSchedule(schedule);
        }
    }

    /** A rule was saved: back to the rule list. */
    public void onRuleSaved() {
        getSupportFragmentManager().popBackStack();
    }

    public void actionBarHide() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !actionBarLocked) {
            actionBar.hide();
        }
    }

    public void actionBarShow() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !actionBarLocked) {
            actionBar.show();
        }
    }

    /** While locked the action bar stays as it is and its home button doesn't open the drawer. */
    public void actionBarLock(boolean lock) {
        actionBarLocked = lock;
    }

    public void setDrawerLock(int lockMode) {
        mDrawerLayout.setDrawerLockMode(lockMode);
    }

    public void shouldLockDrawerSwipe(boolean lock) {
        setDrawerLock(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    /** Padding of the drawer list (the history screen keeps it clear of its tabs). */
    public void setMenuPadding(int left, int top, int right, int bottom) {
        mDrawerList.setPadding(left, top, right, bottom);
    }

    /** Back leaves a screen only when the drawer and the alarm overlay don't take it. */
    public boolean canGoBack() {
        return !mDrawerLayout.isDrawerOpen(mDrawerList) && !(alarmManager.isAlarmActivated() && !alarmManager.isAlarmMinimized());
    }

    /** The network state reported by the connectivity broadcasts; screens check it before a request. */
    public void connectivityUpdate(boolean connected) {
        isConnected = connected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    /** The doorbell account data the application keeps. */
    public TcInputDataSaver getTcData() {
        return ((RiscoApplication) getApplicationContext()).getInputData();
    }

    /** The screen in frame_container. */
    public Fragment getVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    public List<Fragment> getVisibleFragmentList() {
        List<Fragment> visible = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                visible.add(fragment);
            }
        }
        return visible;
    }

    /** The cameras screen shows the status bar again when it leaves full screen. */
    public void updateStatusbar(CamerasFragment camerasFragment) {
        if (camerasFragment.isVisible()) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Asks before signing out. */
    public void showLogOutDialog(View view) {
        // DialogManager keeps the listener weakly: this screen holds it. The dialog reports DialogUI's buttons.
        logOutListener = (dialog, which) -> {
            if (which == DialogUI.BUTTON_POSITIVE) {
                logout();
            }
        };
        DialogManager.getInstance().showConfirmDialog(this, getString(R.string.log_out), getString(R.string.logout_confirmation),
                logOutListener);
    }

    /**
     * Signs out: the push registration of this phone is removed from the account, the user's and the site's data
     * are cleared, and the login screen opens.
     */
    public void logout() {
        RGUser user = RGUser.getInstance();
        final String url = RGSystem.getInstance().getElasURL();
        final String userName = user.getUserName();
        final String tokenType = user.getAuthorizationTokenType(userName);
        final String token = user.getAuthorizationToken(userName);
        final String registrationId = user.getRegistrationIdForSending();
        final String pushType = user.getPushType();
        final String language = user.getLanguageCode();
        if (token == null || registrationId == null) {
            signOut();
            return;
        }
        // Signing out stops ICAPI's executors, so the unregistration runs first and the rest follows it.
        ICAPI.execute(() -> {
            new ICAPI().notificationUnRegisterAll(url, tokenType, token,
                    (RGUser.PushType.JPUSH.value.equalsIgnoreCase(pushType) ? RGUser.PushType.JPUSH : RGUser.PushType.GCM).ordinal(),
                    registrationId, getPackageName(), null, language);
            runOnUiThread(this::signOut);
        });
    }

    /** Clears the user's and the site's data and opens the login screen. */
    private void signOut() {
        RGSystem.getInstance().logout();
        RGUser.getInstance().logout();
        RGUser.getInstance().removePassword();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the changed terms and conditions when the user's info asks for it, once per login; accepting them is
     * sent to the server, and "later" is offered only when they need not be accepted now.
     */
    public static void termsAndConditionsDialog(FragmentActivity activity) {
        if (activity == null || termsAndConditionsShown) {
            return;
        }
        UserInfo userInfo = RGSystem.getInstance().getUserInfo();
        final TermsAndConditions terms = userInfo == null ? null : userInfo.getTermsAndConditions();
        if (terms == null || !terms.isDisplayPopup()) {
            return;
        }
        termsAndConditionsShown = true;
        activity.runOnUiThread(() -> DialogUI.dialogTermsAndConditions(activity, null, null, null, !terms.isMustAcceptMessage(),
                (dialog, which) -> {
                    if (which != DialogUI.BUTTON_POSITIVE) {
                        return;
                    }
                    RGUser user = RGUser.getInstance();
                    String userName = user.getUserName();
                    String url = RGSystem.getInstance().getElasURL();
                    String tokenType = user.getAuthorizationTokenType(userName);
                    String token = user.getAuthorizationToken(userName);
                    String session = user.getICAPISessionId(userName);
                    ICAPI.execute(() -> new ICAPI().termsAndConditionsAccept(url, tokenType, token, session));
                }).show());
    }

    /** Lets the terms and conditions show again (after logout). */
    public static void clearTC() {
        termsAndConditionsShown = false;
    }

    /**
     * After sign-in, once per login: a password last changed more than three months ago is to be changed, unless
     * "remind me" was answered less than 24 hours ago. The reminder offers to change it now, to be reminded in 24
     * hours (kept on the phone) or in three months (told to the server, which moves the password's date).
     */
    private static void passwordAgeReminder(FragmentActivity activity) {
        RGUser user = RGUser.getInstance();
        String signInToken = user.getAuthorizationToken(user.getUserName());
        if (activity == null || signInToken == null || signInToken.equals(passwordAgeCheckedToken)) {
            return;
        }
        passwordAgeCheckedToken = signInToken;
        Date remindAt = ICAPI.parseDate(user.get24HourPostPond(), "yyyy-MM-dd'T'HH:mm:ss", null);
        if (remindAt != null && remindAt.after(new Date())) {
            return;
        }
        String url = RGSystem.getInstance().getElasURL();
        ICAPI.execute(() -> {
            ICAPI icapi = new ICAPI();
            if (!icapi.authenticateApi(activity, user.getUserName(), user.getPassword())) {
                return;
            }
            UserInfoResponse response = icapi.passwordLastChangeAt(activity, url,
                    user.getAuthorizationToken(user.getUserName()), user.getAuthorizationTokenType(user.getUserName()));
            UserInfo userInfo = response == null ? null : response.getUserInfo();
            Date changedAt = userInfo == null || userInfo.getPasswordInfo() == null ? null
                    : ICAPI.parseUTCExpireDate(userInfo.getPasswordInfo().getPasswordLastChangedAt(), "yyyy-MM-dd'T'HH:mm:ss");
            if (changedAt != null && System.currentTimeMillis() - changedAt.getTime() > PASSWORD_MAX_AGE_DAYS * DateUtils.DAY_IN_MILLIS
                    && ICAPI.canReturnResponseToActivity()) {
                activity.runOnUiThread(() -> showPasswordReminder(activity));
            }
        });
    }

    /** The reminder's three answers. */
    private static void showPasswordReminder(FragmentActivity activity) {
        DialogChangePasswordRemainder reminder = new DialogChangePasswordRemainder();
        reminder.setmDialogFragmentCallback((dialog, which) -> {
            dialog.dismiss();
            RGUser user = RGUser.getInstance();
            if (which == DialogChangePasswordRemainder.WHICH_POSITIVE) {
                showPasswordEditor(activity);
            } else if (which == DialogChangePasswordRemainder.WHICH_NEGATIVE) {
                user.set24HourPostPond(ICAPI.formatDate(new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)));
            } else {
                String url = RGSystem.getInstance().getElasURL();
                String token = user.getAuthorizationToken(user.getUserName());
                String tokenType = user.getAuthorizationTokenType(user.getUserName());
                ICAPI.execute(() -> new ICAPI().postponePasswordChange(activity, url, token, tokenType, PASSWORD_MAX_AGE_DAYS));
            }
        });
        reminder.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Changes the password on the server and keeps the new one for the next sign-in; a wrong current password is
     * told and the editor stays. Its "forgot password" link opens the reset screen here.
     */
    private static void showPasswordEditor(FragmentActivity activity) {
        DialogChangePasswordEditor editor = new DialogChangePasswordEditor();
        editor.setmDialogFragmentCallback((dialog, which) -> {
            if (which == DialogChangePasswordEditor.WHICH_OTHER) {
                dialog.dismiss();
                ((MainScreen) activity).applyFragment(new ForgotPasswordFragment(), -1);
                return;
            }
            RGUser user = RGUser.getInstance();
            String url = RGSystem.getInstance().getElasURL();
            String token = user.getAuthorizationToken(user.getUserName());
            String tokenType = user.getAuthorizationTokenType(user.getUserName());
            String newPassword = editor.getChangePassword();
            DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
            ICAPI.execute(() -> {
                ResponseJson response = new ICAPI().setUserPassword(activity, url, token, tokenType, editor.getOldPassword(), newPassword);
                if (response == null || ICAPI.isError(null, response.getResponseState())) {
                    DialogManager.getInstance().showErrorDialog(activity, response == null ? null : response.getErrorText(), null);
                    return;
                }
                activity.runOnUiThread(() -> {
                    DialogManager.getInstance().dismissDialog();
                    user.setPassword(newPassword);
                    dialog.dismiss();
                    DialogChangePasswordResult result = new DialogChangePasswordResult();
                    result.setmDialogFragmentCallback((resultDialog, continued) -> resultDialog.dismiss());
                    result.show(activity.getSupportFragmentManager(), null);
                });
            });
        });
        editor.show(activity.getSupportFragmentManager(), null);
    }

    /** Closes every dialog fragment, also those inside other fragments. */
    public static void dismissAllDialogs(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
            if (fragment != null && fragment.isAdded()) {
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    /** The picture of a stored panel (0..3), -1 for an index without one. */
    public static int getImageIDFromIndex(int index) {
        switch (index) {
            case 0:
                return R.drawable.multi_panel_icon0;
            case 1:
                return R.drawable.multi_panel_icon1;
            case 2:
                return R.drawable.multi_panel_icon2;
            case 3:
                return R.drawable.multi_panel_icon3;
            default:
                return -1;
        }
    }
}
