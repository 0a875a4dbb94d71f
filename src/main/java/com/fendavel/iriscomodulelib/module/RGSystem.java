/*
 * Holds the process-wide state of the selected alarm site and its control panel. This covers the
 * site list, site details, the panel state with its zones, partitions, groups and devices, the
 * event log, followers and cameras, plus per-panel settings such as PIN code, emergency numbers
 * and panic delay. One instance is created by initialize, reached through getInstance.
 * loadSiteData and loadSiteDataOnSwitch fill it by authenticating and calling ICAPI, using JSON
 * cached in shared preferences where present and refreshing it on the executor. New panel states
 * end in setControlPanelState, which rebuilds the lists, exit delays and SystemStatusCode and then
 * broadcasts. The query helpers, show* dialog pickers, logout and backup methods all read or reset
 * this same state.
 */
package com.fendavel.iriscomodulelib.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSystemArmGroup;
import com.fendavel.irisco.dialogs.DialogSystemEventHistory;
import com.fendavel.irisco.dialogs.DialogSystemOpenZone;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.fragments.HistoryFragment;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ArmFailReason;
import com.fendavel.irisco.wuws.model.ArmFailReasonCode;
import com.fendavel.irisco.wuws.model.ArmFailSource;
import com.fendavel.irisco.wuws.model.ArmedState;
import com.fendavel.irisco.wuws.model.CameraType;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.ControlPanelType;
import com.fendavel.irisco.wuws.model.Dev;
import com.fendavel.irisco.wuws.model.DevCollection;
import com.fendavel.irisco.wuws.model.DevType;
import com.fendavel.irisco.wuws.model.EndUserBillingContext;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.irisco.wuws.model.Group;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.SmartHome;
import com.fendavel.irisco.wuws.model.SystemStatus;
import com.fendavel.irisco.wuws.model.UnifiedDesign;
import com.fendavel.irisco.wuws.model.User;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.ZoneType;
import com.fendavel.irisco.wuws.response.ControlPanelGetEventLog;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.FollowerResponse;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.irisco.wuws.response.UserInfoResponse;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.SystemRefresh;
import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;
import com.fendavel.iriscomodulelib.utils.UnifiedDesignFileDownloader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; the private constructor refuses a second instance, so all state lives in the static
 * SYSTEM and is reset only by logout, clearCache or the loaders, never by creating a new object.
 */
public final class RGSystem {

    public static final boolean doorbellEnabled = true;

    /**
     * The sole instance, assigned only by initialize; getInstance creates it lazily from the
     * application context when it is still null.
     */
    private static RGSystem SYSTEM;
    /**
     * Preference keys for the stored settings; the PIN code goes through per-panel storage, and
     * the panic-delay key is extended with "siteId" and the site id before use.
     */
    private static final String KEY_ARC_NUMBER = "Settings.KEY_ARC_NUMBER";
    private static final String KEY_PIN_CODE = "Settings.KEY_PIN_CODE";
    private static final String KEY_SERVICE_URL = "Settings.KEY_SERVICE_URL";
    private static final String KEY_POLICE_NUMBER = "Settings.KEY_POLICE_NUMBER";
    private static final String KEY_PANIC_DELAY = "Settings.PANIC_DELAY";
    /**
     * Upper clamp applied by setPanicDelay, so a larger requested delay is stored as this value.
     */
    public static final int PANIC_DELAY_MAX = 300;
    public static final String CHANGE_PASSWORD_BROADCAST = "risco.changepassword";
    public static final String QUICK_BUTTONS_BROADCAST = "risco.quickbuttons";
    /**
     * Intent actions passed to sendBroadcast on the held context; receivers match these exact
     * strings, so renaming one silences its listeners.
     */
    public static final String SYSTEM_STATUS_CHANGED_BROADCAST = "risco.system.status.broadcast";
    public static final String DETECTORS_STATUS_CHANGED_BROADCAST = "risco.detectors.broadcast";
    /**
     * A PIN entry stays valid for this many whole minutes; shouldEnterPinCode compares truncated
     * minutes against it.
     */
    private static final int MINUTES_BETWEEN_PIN_CODE_ENTER = 5;

    /**
     * Page size of the first event-log request made after a site loads.
     */
    public static final int NUM_OF_EVENTS_FOR_LOAD = 100;
    public static final String EVENT_LOG_BROADCAST = "risco.eventlog.bradcast";
    public static final String ALARM_ACTIVATED_BROADCAST = "risco.alarm.activated";
    public static final String NOTIFICATION_MESSAGE_BROADCAST = "risco.multi.panel.message";
    public static final String IP_CAMERAS_UPDATE_BROADCAST = "risco.ipcameras.updated";

    /**
     * Events with this priority are treated as alarms by getLastAlarmEvent.
     */
    public static final int ALARM_EVENT_PRIORITY = 0;

    /**
     * Key in mMapExitDelays for the system-wide exit delay, used only when the panel reports no
     * partitions; otherwise partition ids are the keys.
     */
    public static final int KEY_EXITDELAY_SYSTEM = -1;
    //region private members
    private static final String TAG = "RGSystem";
    /**
     * Holds the references copied by doBackup for doRestore; logout replaces it with an empty
     * instance so an old backup can no longer be restored.
     */
    private CloneDs cloneDs = new CloneDs();
    /**
     * Details of the current site; replacing them should go through setSiteDetails so the HA
     * manager and stored doorbells follow.
     */
    private SiteGetDetails siteDetails;
    /**
     * Wrapper of the latest fetched panel state; setControlPanelState(ControlPanelState) applies a
     * new state body only when this wrapper is already set.
     */
    private ControlPanelGetState controlPanelState;
    /**
     * Configured zones only; zones typed NotUsed are filtered out whenever a new panel state is
     * applied.
     */
    private ArrayList<Zone> arrayZones;
    private ArrayList<Partition> arrayPartitions;
    private ArrayList<UtilityOutput> arrayUtilityOutput;
    private ArrayList<DevCollection> arrayDevCollection;
    private ArrayList<User> arrayUsers;
    private ArrayList<IpCamera> arrayIpCameras;
    /**
     * Event log, kept free of equal duplicates and sorted newest first by addEventLogRecords.
     */
    private ArrayList<ControlPanelEvent> arrayEvents;
    private ArrayList<Follower> arrayFollowers;
    /**
     * In-memory cache of the per-panel PIN; null means it has not been read from storage yet.
     */
    private String pinCode;
    /**
     * Map from user name followed by device id to image Uri, loaded lazily from preferences by the
     * alert-image methods.
     */
    private Hashtable<String, Uri> alertImeges;
    /**
     * The defaults come from initialize; elasURL, ARCNumer and policeNumer are lazy caches over
     * stored preferences, with null meaning not read yet.
     */
    private String defaultElasUrl;
    private String defaultPoliceNumber;
    private String elasURL;
    private String ARCNumer;
    private String policeNumer;

    /**
     * Time of the last accepted PIN entry; null forces shouldEnterPinCode to prompt again.
     */
    private Date lastPinCodeEnterTime;

    /**
     * When the incoming site has the same id as the current one, its data is merged into the
     * existing object with fromJson, so code holding that object sees the new values; otherwise
     * the reference is replaced. The argument itself is then handed to setWorkedSite.
     */
    public void setSite(Site site)
    {
        if(this.site != null && this.site.getId() == site.getId())
        {
            this.site.fromJson(site);
        }
        else {
            this.site = site;
        }
        RiscoPay.setWorkedSite(site);
    }

    /**
     * Looks the site up in arraySites by id; an unknown or non-numeric id yields null, and the
     * resulting exception is caught and printed, so the error is simply not recorded.
     */
    public void setSiteError(String siteId, int siteError) {
        try {
            Site s = this.getSite(siteId);
            s.setLastError(siteError);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetSite()
    {
        this.site = null;
    }

    private Site site;

    /**
     * Context held weakly; many methods call get() on it, and several return early or return empty
     * results once it has been cleared.
     */
    private WeakReference<Context> weakContext;
    //endregion

    /**
     * system refresh manager
     */
    private SystemRefresh refreshManager;

    /**
     * Turned false by addEventLogRecords once appended events reach the server's total count;
     * clearDataSite resets it to true for the next site.
     */
    private boolean hasMoreLogRecordsOnServer;

    private SecurityElementLayout.SecurityElementStatus newStatus;

    /**
     * this map holds the exit delay end time for every partition
     */
    private HashMap<Integer, Long>mMapExitDelays;
    /**
     * Cached panic delay in seconds; zero means not loaded yet, so getPanicDelay rereads storage
     * while it is zero.
     */
    private int panicDelay = 0;
    /**
     * Design flags, set once in initialize from the build's DESIGN value and the package name, and
     * only read afterwards through the getters.
     */
    private boolean isUnifiedDesign = false;
    private boolean isUnifiedDesignV5 = false;
    private boolean isFalckDesign = false;
    private boolean isMyelasDesign = false;
    private boolean isColoredDesign = false;
    private boolean isFeenstraDesign = false;
    private boolean isPlanaFabregaDesign = false;
    private boolean isG4SDenmarkDesign = false;
    /**
     * Set when the last site load found an Error panel state; each load clears it before checking
     * the new state.
     */
    public boolean isNoDataPanel = false;
    private boolean isFreeControl = false;
    /**
     * Payload of the last notification, kept until clearPending; the priority defaults to 2 when
     * none is parsed.
     */
    private String pendingMessage;
    private String pendingPanel;
    private String pendingSiteId;
    private int pendingEventPriority = 2;
    /**
     * Panel connectivity from the last fetched state; setPanelOnline broadcasts only when this
     * flips.
     */
    private boolean isOnline;
    /**
     * Most recent non-null panel state body; clearDataSite does not reset it, and the partition
     * and device-collection getters fall back to it when there is no network.
     */
    private ControlPanelState lastKnownCpState;

    public RiscoDoorbell getRiscoDoorbell() {
        return riscoDoorbell;
    }

    public void setRiscoDoorbell(RiscoDoorbell riscoDoorbell) {
        this.riscoDoorbell = riscoDoorbell;
    }

    private RiscoDoorbell riscoDoorbell;

    public ControlPanelState getLastKnownCpState() {
        return lastKnownCpState;
    }

    /**
     * Reapplies the saved state through the set-request path, which rebuilds the lists and resends
     * the broadcasts; it does nothing before any state has been seen.
     */
    public void reStateCpStateFromLastKnown(){
        if(getLastKnownCpState() == null){
            return;
        }

        setSystemStateAfterSetRequests(getLastKnownCpState(), null);
    }

    /**
     * True when lastStatusUpdate holds the panel's reported last-connected time rather than the
     * device clock.
     */
    private boolean mIsLastStatusUpdateTimeUtc;
    /**
     * Swaps the manager when its class no longer matches the site's smart-home major version:
     * below 2 wants HAManager, anything else HAManagerV2. For example, a site whose smart home
     * reports version 2 gets a fresh HAManagerV2 on the next call. Without a manager, site details
     * or smart-home block, the current manager is returned unchanged and may be null.
     */
    public HAManager getHaManager() {
        if (haManager != null && siteDetails != null && siteDetails.getSmartHome() != null) {
            Class desiredHAManagerClass = siteDetails.getSmartHome().getVersionMajor() < SmartHome.VERSION_MAJOR_2
                    ? HAManager.class : HAManagerV2.class;

            if(!haManager.getClass().equals(desiredHAManagerClass)) {
                haManager = HAManager.createHAManagerForSite(siteDetails);
            }
        }
        return haManager;
    }

    /**
     * Replaced by getHaManager, setSiteDetails, setHaManager and doRestore; clearDataSite clears
     * its lists directly, so it expects a manager to exist.
     */
    private HAManager haManager;

    /**
     * Reads a public static field of the app's generated BuildConfig class by reflection; any
     * failure, such as a missing class or field, is logged and yields null.
     */
    public static Object getBuildConfigValue(String fieldName) {
        try {
            Class<?> buildConfigClazz = Class.forName("com.fendavel.irisco.BuildConfig");
            Field field = buildConfigClazz.getField(fieldName);
            return field.get(null);
        } catch(Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Gives callers a non-null string, an empty one when the DESIGN field is absent, so equals
     * checks in initialize need no null test.
     */
    public static String getDesignBuildConfigValue() {
        Object result = getBuildConfigValue("DESIGN");
        return result == null ? "" : result.toString();
    }

    /**
     * Throws when SYSTEM is already set, so initialize may run only once per process; a second
     * call fails here instead of replacing the instance. Field initializers run before this body,
     * so the host list filled here is not overwritten by the later null declaration.
     */
    private RGSystem()
    {
        if(SYSTEM == null){

            this.publicCloud5UrlsList = new ArrayList<>();
            publicCloud5UrlsList.add("sp.connectmysecurity.com");
            publicCloud5UrlsList.add("s24.connectmysecurity.com");
            publicCloud5UrlsList.add("a24.connectmysecurity.com");
            publicCloud5UrlsList.add("elas.sectoralarm.fi");
            publicCloud5UrlsList.add("cloud.risco.co.nz");
            publicCloud5UrlsList.add("smartalarmcloud.com");

            publicCloud5UrlsList.add("www.myelas.com");
            publicCloud5UrlsList.add("http://www.myelas.com/");
            publicCloud5UrlsList.add("myelas.com");
            publicCloud5UrlsList.add("www.radio-septam.com");
            publicCloud5UrlsList.add("radio-septam.com");

            publicCloud5UrlsList.add("13.81.214.113");
            publicCloud5UrlsList.add("qa5.riscocloud.com");

            publicCloud5UrlsList.add("23.100.5.218:82");
            publicCloud5UrlsList.add("www.riscocloud.com");

        }
        else throw new IllegalStateException("Instance of user is already existed");

        // Created here so setExitDelays and getExitDelay never see a null map.
        mMapExitDelays = new HashMap<>();
    }

    /**
     * Creates the instance from the application's current instance when needed; returns null if
     * that context is unavailable too.
     */
    public static RGSystem getInstance()
    {
        if (SYSTEM == null)
        {
            getInstance(RiscoApplication.getCurrentInstance());
        }
        return SYSTEM;
    }

    /**
     * Resolves the defaults from resources (the service URL string and the package-dependent
     * emergency number) and initializes with the application context rather than the passed one,
     * so the stored context is not tied to a screen. A null context returns SYSTEM as it is, which
     * is null before initialization.
     */
    public static RGSystem getInstance(Context context) {

        if(SYSTEM == null) {
            if (context == null) {
                return SYSTEM;
            }

            String defaultPoliceNum= RGSystem.getDefaultPoliceNumber(context);
            String defaultUrl = context.getString(R.string.elas_url);
            RGSystem.initialize(context.getApplicationContext(), defaultUrl, defaultPoliceNum);
        }
        return SYSTEM;
    }

    /**
     * Must run once per process; a second call throws from the constructor. DESIGN value
     * "unifiedv5" turns on both unified flags, while "unified" sets only the plain one. The
     * package-name checks below are independent of each other, so one package can switch on
     * several design flags.
     */
    public static void initialize(Context aContext, String defaultUrl, String defaultPoliceNum) {
        SYSTEM = new RGSystem();
        String design = getDesignBuildConfigValue();
        SYSTEM.isUnifiedDesignV5 = design.equals("unifiedv5");
        SYSTEM.isUnifiedDesign = (design.equals("unified") || SYSTEM.isUnifiedDesignV5);
        SYSTEM.isFalckDesign = design.equals("falck");
        SYSTEM.isG4SDenmarkDesign = design.equals("g4s_denmark");

        String packName = aContext.getPackageName();
        if(packName.equals("com.homeguard") || packName.equals("com.myelas") ||
                packName.equals("com.fendavel.planafabrega.v2") || packName.equals("com.fendavel.g4sdenmark") || packName.equals("com.fendavel.stanleysecurity.stanleysafe")){
            SYSTEM.isMyelasDesign = true;
        }

        if(packName.equals("com.fendavel.g4sdenmark") || packName.equals("com.fendavel.stanleysecurity.stanleysafe") || packName.equals("com.fendavel.networksecurity")){
            SYSTEM.isColoredDesign = true;
        }

        if(packName.equals("com.fendavel.feenstra")){
            SYSTEM.isColoredDesign = true;
            SYSTEM.isFeenstraDesign = true;
        }

        if(packName.equals("com.homeguardapp")){
            SYSTEM.isFreeControl = true;
        }

        // The context is stored before anything reads it, and hasMoreLogRecordsOnServer starts
        // true so the first event-log page is not taken as the complete log.
        SYSTEM.setContext(aContext);
        SYSTEM.hasMoreLogRecordsOnServer = true;
        SYSTEM.defaultElasUrl = defaultUrl;
        SYSTEM.defaultPoliceNumber = defaultPoliceNum;
        SYSTEM.camerasLock = new ReentrantReadWriteLock();
    }

    private ReentrantReadWriteLock camerasLock;

    /**
     * Switches to siteId while a site is open. It fetches details and panel state first and clears
     * the current site's data only after both are usable, so an early failure leaves the old data
     * in place. Returns false on missing details or an Error panel result; the event log and
     * followers load afterwards in the background, so true does not mean they are present yet.
     */
    public boolean loadSiteDataOnSwitch(Activity aActivity, int siteId, boolean aShowErrorPopUp){


        boolean isSuccess = false;
        RGSystem system = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ICAPI icapi = new ICAPI();

        //check if there are explicitly set site emergency number
        SharedPreferences sp = aActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Per-site emergency number saved in the app_settings file, e.g. site 12 reads key
        // emergencynumbersiteId12; null when the user never set one.
        String key = "emergencynumbersiteId"+siteId;
        String siteEmergencyNumber = sp.getString(key,null);

        SiteGetDetails siteDetails = icapi.siteGetDetails(system.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                String.valueOf(siteId));

        if(siteDetails == null || siteDetails.getResult() == Result.Error)
        {
            return false;
        }else{

            // Panel state is requested for the site id held by RGUser, not the siteId argument;
            // when the first response has no state body, the request is repeated with the last
            // argument set to true.
            ControlPanelGetState state = icapi.controlPanelGetState(system.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    rgUser.getICAPISessionId(rgUser.getUserName()),
                    rgUser.getICAPISiteId(rgUser.getUserName()), false);

            if(state.getState() == null) {

                state = icapi.controlPanelGetState(system.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()), true);
            }
            // Cleared before the check so a failure from a previous load does not stick.
            isNoDataPanel = false;

            // Only an Error result aborts; other results, including ASControlPanelNotFound and
            // ASCPLostConnection, go on to load the site. On abort an error dialog is shown only
            // when aShowErrorPopUp is true.
            if((state == null || state.getResult() == Result.Error) && state.getResult() != Result.ASControlPanelNotFound && state.getResult() != Result.ASCPLostConnection) {
                isNoDataPanel = true;

                if(aShowErrorPopUp) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    DialogManager.getInstance().showErrorDialog(aActivity, aActivity.getString(R.string.no_control_panel_under_site), aActivity.getString(R.string.error));
                }
                return false;
            }

            isSuccess = true;

            // The previous site's data is dropped only now, after the new site proved loadable.
            // clearCache also nulls policeNumer, which is why the emergency number is set after
            // it.
            RiscoDahuaP2PNvr.getInstance().reset();
            clearCache();

            siteDetails.loadNvrs();
            if(siteEmergencyNumber != null){
                system.setPoliceNumer(siteEmergencyNumber);
            }
            else {
                system.setPoliceNumer(getDefaultPoliceNumber(aActivity));
            }

            // Storing the details also rebuilds or keeps the HA manager and saves the site's
            // doorbells for the panel.
            system.setSiteDetails(siteDetails);

            // Only cameras whose type is one of the four listed constants are kept, and a null
            // camera list becomes an empty one; the other loaders use the same filter.
            ArrayList<IpCamera> temp = siteDetails.getIpCameras();
            if(temp == null) {
                temp = new ArrayList<IpCamera>();
            }

            ArrayList<IpCamera> cameras = new ArrayList<IpCamera>();

            int size = temp.size();
            for(int i=0; i<size; i++)
            {
                IpCamera camera = temp.get(i);
                int type = camera.getType();
                if(type == CameraType.IP || type == CameraType.IP_ONVIF || type == CameraType.DAHUA_IP || type == CameraType.DAHUA_P2P)
                {
                    cameras.add(camera);
                }
            }
            system.setArrayIpCameras(cameras);

            // The panel id is copied to RGUser only when the details include a control panel;
            // otherwise RGUser keeps its previous id.
            if(siteDetails.getControlPanel() != null) {
                rgUser.setPanelID(siteDetails.getControlPanel().getCpid());
            }

            // Applies the state fetched above, rebuilding zones, partitions, exit delays and
            // status, then broadcasting.
            system.setSystemStateAfterGetCPState(state);

            // The online flag stays false when the response had no state body; it is passed to the
            // event-log request below.
            boolean panelOnline = false;
            if(state.getState() != null) {
                panelOnline = state.getState().isOnline();
            }

            final boolean isOnline = panelOnline;

            // The event log loads on the ICAPI executor after re-authenticating: up to 100 events
            // from offset 0, with the epoch as the date argument. A failed or Error response
            // leaves the log as cleared.
            ICAPI.executeAsync(() -> {
                if (icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword())) {
                    ControlPanelGetEventLog eventLog = icapi.controlPanelGetEventLog(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()),
                            ICAPI.formatDate(new Date(0L)), 0, RGSystem.NUM_OF_EVENTS_FOR_LOAD, isOnline);

                    if (eventLog == null || eventLog.getResponseState().getResult() == Result.Error)
                        return;

                    system.addEventLogRecords(eventLog.getControlPanelEventsList(), eventLog.getTotalCount(), false);
                }
            });

            // The current site object is picked from the cached site list; if siteId is not in
            // that list, site keeps its previous value.
            if(this.arraySites != null){
                int sizei = this.arraySites.size();
                for(int ii=0; ii<sizei; ii++)
                {
                    Site aSite = this.arraySites.get(ii);
                    if(aSite.getId() == siteId)
                    {
                        this.site = aSite;
                        RiscoPay.setWorkedSite(this.site);
                        break;
                    }
                }
            }

            // Unified-design builds refresh their design files for the new site; here the
            // downloader is called on this thread, whereas setSiteStateAfterGetSiteState runs it
            // on the executor.
            if(system.isUnifiedDesign()) {
                ArrayList<UnifiedDesign> arrayUnifiedDesign = siteDetails.getUnifiedDesign();
                UnifiedDesignFileDownloader unifiedDesignFileDownloader = new UnifiedDesignFileDownloader(aActivity);
                unifiedDesignFileDownloader.updateUnifiedFiles(arrayUnifiedDesign);
            }

            // Quick buttons refresh through the refresh manager, which getSystemRefreshManager
            // creates for the current details if none exists.
            system.getSystemRefreshManager().refreshQuickButtons();

            // Followers load on a separate thread; a null or Error response leaves the previous
            // follower list untouched, since clearDataSite does not clear it.
            Thread thread = new Thread("LOAD_FOLLOWERS") {
                @Override
                public void run() {

                    FollowerResponse fr = icapi.followerGet(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()));

                    if(fr == null || fr.getResult() == Result.Error) {
                        return;
                    }else{
                        system.setArrayFollowers(fr.getArrayFollowers());
                    }
                }
            };

            thread.start();

            // With a smart-home block, devices are requested; otherwise the manager's groups,
            // devices and rules are emptied so items from the previous site are not kept.
            if (hasSmartHome()) {
                system.getHaManager().getHADevices(aActivity);
            }
            else {
                system.getHaManager().setGroups(null);
                system.getHaManager().setDevices(null);
                system.getHaManager().setRules(null);
            }

            // Auto refresh starts last, once all state for the new site is in place.
            system.startAutoStatusRefresh();
        }

        return isSuccess;
    }

    /**
     * Loads a site at start-up or login: user info, site list, details, panel state and followers,
     * authenticating before each server request. Panel state and followers come from JSON cached
     * in default preferences when present and are then refreshed on the executor. Returns false on
     * any failed authentication, missing user info, missing or Error details, an Error panel state
     * or a failed follower response, even when earlier steps already installed data.
     */
    public boolean loadSiteData(Activity aActivity, int siteId, boolean aShowErrorPopUp) {

        // Default preferences hold the cached JSON responses; the separate app_settings file
        // opened below holds the per-site emergency numbers.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aActivity);
        boolean isSuccess = false;
        RGSystem system = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ICAPI icapi = new ICAPI();
        //check if there are explicitly set site emergency number
        SharedPreferences sp1 = aActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String key = "emergencynumbersiteId"+siteId;
        String siteEmergencyNumber = sp1.getString(key,null);
        if(siteEmergencyNumber != null){
            system.setPoliceNumer(siteEmergencyNumber);
        }
        else{
            system.setPoliceNumer(getDefaultPoliceNumber(aActivity));
        }

        // User info is fetched once and then reused; clearData resets it.
        if(userInfo == null){
            boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
            if(resultAuthenticate == false)
            {
                return false;
            }
            UserInfoResponse userInfoResponse = icapi.userInfo(system.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()));
            // A response without user info aborts the load before any site data changes except the
            // police number.
            if(userInfoResponse.getUserInfo() == null) {
                return false;
            }
            userInfo = userInfoResponse.getUserInfo();
        }

        // preload all sites list
        if(system.getArraySites() == null || system.getArraySites().isEmpty())
        {
            // The site list is loaded only when none is in memory: first from the prefsitegetall
            // JSON, then from the server if that is empty or fails to parse. A server Error leaves
            // the list unset but does not stop the load.
            String siteGetAllString = sp.getString("prefsitegetall", null);

            if(TextUtils.isEmpty(siteGetAllString))
            {
                boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                if(resultAuthenticate == false)
                {
                    return false;
                }
                SiteGetAll siteGetAll = icapi.siteGetAll(system.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()));
                if(siteGetAll == null || siteGetAll.getResponseState().getResult() == Result.Error) {
                }
                else{
                    system.setArraySites(siteGetAll.getSites());
                }
            }
            else {
                try{
                    JSONObject siteGetAllJson = new JSONObject(siteGetAllString);
                    SiteGetAll siteGetAll = new SiteGetAll();
                    siteGetAll.fromJson(siteGetAllJson);
                    system.setArraySites(siteGetAll.getSites());
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                    if(resultAuthenticate == false)
                    {
                        return false;
                    }

                    SiteGetAll siteGetAll = icapi.siteGetAll(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()));
                    if(siteGetAll == null || siteGetAll.getResponseState().getResult() == Result.Error) {
                    }
                    else{
                        system.setArraySites(siteGetAll.getSites());
                    }
                }
            }
        }

        // The current site is the entry in arraySites with siteId; if the list is missing or lacks
        // that id, site keeps its previous value.
        if(this.arraySites != null){
            int size = this.arraySites.size();
            for(int i=0; i<size; i++)
            {
                Site aSite = this.arraySites.get(i);
                if(aSite.getId() == siteId)
                {
                    this.site = aSite;
                    RiscoPay.setWorkedSite(this.site);
                    break;
                }
            }
        }

        // Authentication is repeated before each server request in this method, so an expired
        // token is renewed between steps.
        boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
        if(resultAuthenticate == false)
        {
            return false;
        }
        SiteGetDetails siteDetails;
        String siteDetailsString = null;
        if(TextUtils.isEmpty(siteDetailsString))
        {
            resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
            if(resultAuthenticate == false)
            {
                return false;
            }
            // The details come fresh from the server for the requested siteId.
            siteDetails = icapi.siteGetDetails(system.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    rgUser.getICAPISessionId(rgUser.getUserName()),
                    String.valueOf(siteId));
        }
        else
        {
            try{
                JSONObject siteDetailsJson = new JSONObject(siteDetailsString);
                siteDetails = new SiteGetDetails();
                siteDetails.fromJson(siteDetailsJson, String.valueOf(siteId));


                ICAPI.executeAsync(() -> {

                    //API call to restore data
                    boolean resultAuthenticate1 = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                    if (resultAuthenticate1 == false) {
                        return ;
                    }

                    SiteGetDetails siteDetailsLast = icapi.siteGetDetails(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            String.valueOf(siteId));

                    if (siteDetailsLast == null || siteDetailsLast.getResult() == Result.Error) {
                    }
                    else{
                        system.setSiteDetails(siteDetailsLast);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                if(resultAuthenticate == false)
                {
                    return false;
                }
                siteDetails = icapi.siteGetDetails(system.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        String.valueOf(siteId));
            }
        }

        // Missing or Error details stop the load; by now only the police number, user info, site
        // list and current site have changed.
        if(siteDetails == null || siteDetails.getResult() == Result.Error)
        {
            return false;
        }
        else
        {
            // Details are stored before the cameras, panel id and HA manager are derived, so each
            // of these refers to this site.
            system.setSiteDetails(siteDetails);

            isSuccess=true;
            ArrayList<IpCamera> temp = siteDetails.getIpCameras();
            if(temp == null) {
                temp = new ArrayList<IpCamera>();
            }

            ArrayList<IpCamera> cameras = new ArrayList<IpCamera>();

            int size = temp.size();
            for(int i=0; i<size; i++)
            {
                IpCamera camera = temp.get(i);
                int type = camera.getType();
                if(type == CameraType.IP || type == CameraType.IP_ONVIF || type == CameraType.DAHUA_IP || type == CameraType.DAHUA_P2P)
                {
                    cameras.add(camera);
                }
            }
            system.setArrayIpCameras(cameras);

            if(siteDetails.getControlPanel() != null) {
                rgUser.setPanelID(siteDetails.getControlPanel().getCpid());
            }

            // Cached panel-state JSON, when present, is applied at once and a fresh copy is
            // requested in the background, so the screen may show the cached state until that
            // arrives.
            String controlPanelGetStateString = sp.getString("prefpanelgetstate", null);
            ControlPanelGetState state;

            if(TextUtils.isEmpty(controlPanelGetStateString))
            {
                resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                if(resultAuthenticate == false)
                {
                    return false;
                }
                state = icapi.controlPanelGetState(system.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()), false);

                // A response without a state body triggers a second request with the last argument
                // true, after authenticating again.
                if(state.getState() == null) {
                    resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                    if(resultAuthenticate == false)
                    {
                        return false;
                    }
                    state = icapi.controlPanelGetState(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()), true);
                }
            }
            else
            {
                try {
                    JSONObject controlPanelGetStateJson = new JSONObject(controlPanelGetStateString);
                    state = new ControlPanelGetState();
                    state.fromJson(controlPanelGetStateJson);


                    // Background refresh of the panel state; it applies the result only when it is
                    // neither null nor Error, replacing what the cached JSON gave.
                    ICAPI.executeAsync(new Runnable() {
                        @Override
                        public void run() {

                            boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                            if (resultAuthenticate == false) {
                                return;
                            }

                            ControlPanelGetState state = icapi.controlPanelGetState(system.getElasURL(),
                                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                                    rgUser.getICAPISessionId(rgUser.getUserName()),
                                    rgUser.getICAPISiteId(rgUser.getUserName()), false);

                            if (state.getState() == null) {

                                if (icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword())) {
                                    state = icapi.controlPanelGetState(system.getElasURL(),
                                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                                            rgUser.getICAPISessionId(rgUser.getUserName()),
                                            rgUser.getICAPISiteId(rgUser.getUserName()), true);
                                }
                            }

                            if (state == null || state.getResult() == Result.Error)
                                return;

                            system.setSystemStateAfterGetCPState(state);
                        }
                    });
                }
                catch (Exception e)
                {
                    // Unparseable cached JSON falls back to the same two-step server request as
                    // the uncached path.
                    e.printStackTrace();
                    resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                    if(resultAuthenticate == false)
                    {
                        return false;
                    }

                    state = icapi.controlPanelGetState(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()), false);

                    if(state.getState() == null) {
                        resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                        if(resultAuthenticate == false)
                        {
                            return false;
                        }
                        state = icapi.controlPanelGetState(system.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                rgUser.getICAPISessionId(rgUser.getUserName()),
                                rgUser.getICAPISiteId(rgUser.getUserName()), true);
                    }
                }
            }

            // Same rule as loadSiteDataOnSwitch: only an Error result sets isNoDataPanel and
            // aborts, optionally with an error dialog.
            isNoDataPanel = false;
            if((state == null || state.getResult() == Result.Error) && state.getResult() != Result.ASControlPanelNotFound && state.getResult() != Result.ASCPLostConnection) {
                isNoDataPanel = true;
                if(aShowErrorPopUp) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    DialogManager.getInstance().showErrorDialog(aActivity, aActivity.getString(R.string.no_control_panel_under_site), aActivity.getString(R.string.error));
                }
                return false;
            }

            // Applies the cached or fetched state now; a background refresh started above may
            // apply a newer state later.
            system.setSystemStateAfterGetCPState(state);

            resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
            if(resultAuthenticate == false)
            {
                return false;
            }

            // Feeds the event-log request below; false when the state has no body.
            boolean panelOnline = false;
            if(state.getState() != null) {
                panelOnline = state.getState().isOnline();
            }

            final boolean isOnline = panelOnline;

            ICAPI.executeAsync(() -> {
                if (icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword())) {
                    ControlPanelGetEventLog eventLog = icapi.controlPanelGetEventLog(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()),
                            ICAPI.formatDate(new Date(0L)), 0, RGSystem.NUM_OF_EVENTS_FOR_LOAD, isOnline);

                    if (eventLog == null || eventLog.getResponseState().getResult() == Result.Error)
                        return;

                    system.addEventLogRecords(eventLog.getControlPanelEventsList(), eventLog.getTotalCount(), false);
                }
            });

            if(system.isUnifiedDesign()) {
                ArrayList<UnifiedDesign> arrayUnifiedDesign = siteDetails.getUnifiedDesign();
                UnifiedDesignFileDownloader unifiedDesignFileDownloader = new UnifiedDesignFileDownloader(aActivity);
                unifiedDesignFileDownloader.updateUnifiedFiles(arrayUnifiedDesign);

            }

            system.getSystemRefreshManager().refreshQuickButtons();

            FollowerResponse fr;
            resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
            if(resultAuthenticate == false)
            {
                return false;
            }

            // Cached follower JSON is used directly when present, with a background request that
            // replaces the list on success.
            String followerGetString = sp.getString("PrefFollowerGet", null);
            if(TextUtils.isEmpty(followerGetString))
            {
                resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                if(resultAuthenticate == false)
                {
                    return false;
                }
                fr = icapi.followerGet(system.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()));
            }
            else
            {
                try {
                    JSONObject followerGetJson = new JSONObject(followerGetString);
                    fr = new FollowerResponse();
                    fr.fromJson(followerGetJson);

                    ICAPI.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            boolean resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                            if (resultAuthenticate == false) {
                                return;
                            }

                            FollowerResponse fr1 = icapi.followerGet(system.getElasURL(),
                                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                                    rgUser.getICAPISessionId(rgUser.getUserName()),
                                    rgUser.getICAPISiteId(rgUser.getUserName()));

                            if (fr1 == null || fr1.getResult() == Result.Error) {
                                return;
                            } else {
                                system.setArrayFollowers(fr1.getArrayFollowers());
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    resultAuthenticate = icapi.authenticate(aActivity, rgUser.getUserName(), rgUser.getPassword());
                    if(resultAuthenticate == false)
                    {
                        return false;
                    }
                    fr = icapi.followerGet(system.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()));
                }
            }


            // A failed follower response fails the whole load, after details and panel state were
            // already applied and before auto refresh starts.
            if(fr == null || fr.getResult() == Result.Error) {
                return false;
            }else{
                system.setArrayFollowers(fr.getArrayFollowers());
            }


            if (hasSmartHome()) {
                system.getHaManager().getHADevices(aActivity);
            }
            else {
                system.getHaManager().setGroups(null);
                system.getHaManager().setDevices(null);
                system.getHaManager().setRules(null);
            }

            system.startAutoStatusRefresh();
        }

        return isSuccess;
    }

    /**
     * Entry point for fetched panel states. The wrapper is stored and the online flag updated
     * before setControlPanelState runs, because that method reads isPanelOnline to choose the
     * timestamp source and ignores the state when no wrapper is set. Synchronized so two callers
     * of this method cannot interleave their updates.
     */
    public synchronized void setSystemStateAfterGetCPState(ControlPanelGetState newState) {
        if (newState == null) return;

        if(newState.getState() != null){
            setControlPanelState(newState);
            setPanelOnline(newState.getState().isOnline());
        }

        // Called even when the body is null, which empties the zone, partition, output,
        // device-collection and user lists.
        setControlPanelState(newState.getState());
    }

    /**
     * Applies a panel state body: picks the last-update time, saves the state as last known,
     * replaces the lists, recomputes exit delays and status, then broadcasts. Offline with a
     * last-connected time, the panel's parsed time is used and marked UTC; otherwise a non-null
     * state or an online panel stamps the device clock. A null state while offline changes no
     * timestamp.
     */
    public void setControlPanelState(ControlPanelState newState) {
        if(newState != null && !isPanelOnline()){
            if(newState.getLastConnectedTime() != null){
                setLastStatusUpdate(ICAPI.parseDate(newState.getLastConnectedTime()));
                setIsLastStatusUpdateTimeUtc(true);
            }
        }else if(newState != null || isPanelOnline()){
            setLastStatusUpdate(new Date());
            setIsLastStatusUpdateTimeUtc(false);
        }

        saveLastKnownCPState(newState);

        // A missing state or status body leaves empty lists rather than nulls, so getters return
        // empty lists; the wrapper and the derived status code keep their previous values.
        if (newState == null || newState.getStatus() == null) {
            setArrayZones(new ArrayList<Zone>());
            setArrayPartitions(new ArrayList<Partition>());
            setArrayUtilityOutput(new ArrayList<UtilityOutput>());
            setArrayDevCollection(new ArrayList<DevCollection>());
            setArrayUsers(new ArrayList<User>());
            return;
        }
        // Without a stored wrapper the new body is not applied; setSystemStateAfterGetCPState
        // stores the wrapper first for this reason.
        if (controlPanelState == null) return;
        controlPanelState.setState(newState);
        // Zones typed NotUsed are dropped here, so every reader of arrayZones sees configured
        // zones only.
        ArrayList<Zone> tmpZones = newState.getStatus().getZones();
        ArrayList<Zone> tmpZonesFinal = new ArrayList<>();;
        if(tmpZones == null) {
            tmpZones = new ArrayList<Zone>();
        }

        int size = tmpZones.size();
        for(int i=0; i<size; i++)
        {
            Zone aZone = tmpZones.get(i);
            int zoneType = aZone.getZoneType();
            if(zoneType != ZoneType.NotUsed){
                tmpZonesFinal.add(aZone);
            }
        }
        setArrayZones(tmpZonesFinal);
        setArrayPartitions(newState.getStatus().getPartitions());
        setArrayUtilityOutput(newState.getStatus().getHaDevices());
        setArrayDevCollection(newState.getStatus().getDevCollection());
        setArrayUsers(newState.getStatus().getUsers());
        // Exit delays and the status code come after the lists are replaced, since
        // assignSystemStatusCode reads arrayPartitions.
        setExitDelays(newState);
        assignSystemStatusCode();
        // Broadcast order is status changed, then alarm when the status is ALARM, then detectors
        // changed; the refresh manager is notified after each of the two change broadcasts.
        Intent intent = new Intent();
        intent.setAction(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST);
        this.weakContext.get().sendBroadcast(intent);
        if (refreshManager != null)
        {
            refreshManager.onSystemRefresh(SYSTEM_STATUS_CHANGED_BROADCAST);
        }

        if(systemStatusCode == SystemStatusCode.ALARM)
        {
            Intent alarmIntent = new Intent();
            alarmIntent.setAction(RGSystem.ALARM_ACTIVATED_BROADCAST);
            this.weakContext.get().sendBroadcast(alarmIntent);
        }

        intent = new Intent();
        intent.setAction(RGSystem.DETECTORS_STATUS_CHANGED_BROADCAST);
        this.weakContext.get().sendBroadcast(intent);
        if (refreshManager != null)
        {
            refreshManager.onSystemRefresh(DETECTORS_STATUS_CHANGED_BROADCAST);
        }

    }

    /**
     * Ignores null, so a cleared state never erases the last known state used for offline reads.
     */
    private void saveLastKnownCPState(ControlPanelState state){
        if(state == null){
            return;
        }

        lastKnownCpState = state;
    }

    /**
     * Applies a state returned by a set request and then runs completion on the main thread:
     * through runOnUiThread when the held context is an Activity, otherwise by posting to a
     * main-looper Handler. Unlike setSystemStateAfterGetCPState, it leaves the wrapper and the
     * online flag as they are.
     */
    public void setSystemStateAfterSetRequests(final ControlPanelState newState, final Runnable completion)
    {
            setControlPanelState(newState);
            if(completion != null) {
                if (this.weakContext.get() instanceof Activity) {
                    ((Activity) this.weakContext.get()).runOnUiThread(completion);
                }
                else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(completion);
                }
            }
    }

    /**
     * Refreshes site-level data from new details: stores them, rebuilds the camera list with the
     * loaders' type filter and updates the panel id. Unified-design builds then download design
     * files on the executor; the activity is held weakly, so a screen that has closed is skipped
     * rather than kept alive.
     */
    public void setSiteStateAfterGetSiteState(SiteGetDetails newSiteDetails)
    {
        setSiteDetails(newSiteDetails);
        ArrayList<IpCamera> temp = newSiteDetails.getIpCameras();
        if(temp == null) {
            temp = new ArrayList<IpCamera>();
        }

        ArrayList<IpCamera> cameras = new ArrayList<IpCamera>();

        int size = temp.size();
        for(int i=0; i<size; i++)
        {
            IpCamera camera = temp.get(i);
            int type = camera.getType();
            if(type == CameraType.IP || type == CameraType.IP_ONVIF || type == CameraType.DAHUA_IP || type == CameraType.DAHUA_P2P)
            {
                cameras.add(camera);
            }
        }
        setArrayIpCameras(cameras);

        if(newSiteDetails.getControlPanel() != null) {
            RGUser rgUser = RGUser.getInstance();
            rgUser.setPanelID(newSiteDetails.getControlPanel().getCpid());
        }

        Activity act = ConstantsRisco.getActivity();
        if (isUnifiedDesign() && act != null) {
            final ArrayList<UnifiedDesign> arrayUnifiedDesign = newSiteDetails.getUnifiedDesign();

            final WeakReference<Activity> weakActivity = new WeakReference(act);

            ICAPI.executeAsync(new Runnable() {
                @Override
                public void run() {
                    Activity a = weakActivity.get();
                    if (a == null) return;
                    UnifiedDesignFileDownloader unifiedDesignFileDownloader = new UnifiedDesignFileDownloader(a);
                    unifiedDesignFileDownloader.updateUnifiedFiles(arrayUnifiedDesign);
                }
            });


        }
    }

    public void updatePINCodeEnterTime() {
        this.lastPinCodeEnterTime = new Date();
    }

    public void resetPINCodeEnterTime() {
        this.lastPinCodeEnterTime = null;
    }

    /**
     * A site with isRequirePin false never prompts; without a site the time rule applies. Minutes
     * are truncated, so 4 min 59 s converts to 4 and returns false, while 5 min returns true.
     * Math.abs makes a clock moved backwards count like one moved forwards.
     */
    public boolean shouldEnterPinCode() {
        if(site != null && !site.isRequirePin())
        {
            return false;
        }
        else if(this.lastPinCodeEnterTime == null) {
            return true;
        }
        else {
            Date current = new Date();
            /** difference in milliseconds */
            long diff = Math.abs(current.getTime() - this.lastPinCodeEnterTime.getTime());
            long diffInMinutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            if(diffInMinutes >= MINUTES_BETWEEN_PIN_CODE_ENTER) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Merges a page of events: ones already present by equals are skipped, onTop items are
     * inserted at their page index and the others appended, then everything is sorted newest
     * first, so the final order depends only on log time. Only appended pages can end paging; e.g.
     * with totalCount 250 and pages of 100, the flag stays true until 250 events are held. A null
     * page does nothing, and an exception skips the broadcast.
     */
    public synchronized void addEventLogRecords(ArrayList<ControlPanelEvent> arr, int totalCount, boolean onTop)
    {
        if(arr == null){
            return;
        }

        try {
            if (arrayEvents == null) {
                arrayEvents = new ArrayList<ControlPanelEvent>();
            }

            int s = arr.size();
            for (int i = 0; i < s; i++) {
                ControlPanelEvent aEvent = arr.get(i);
                if (!arrayEvents.contains(aEvent)) {
                    if (onTop && i < arrayEvents.size()) {
                        arrayEvents.add(i, aEvent);
                    } else {
                        arrayEvents.add(aEvent);
                    }
                }
            }

            Collections.sort(arrayEvents, new Comparator<ControlPanelEvent>() {
                @Override
                public int compare(final ControlPanelEvent object1, final ControlPanelEvent object2) {
                    return object2.getLogTime().compareTo(object1.getLogTime());
                }
            });

            if (arrayEvents.size() >= totalCount && !onTop) {
                hasMoreLogRecordsOnServer = false;
            }

            Intent intent = new Intent();
            intent.setAction(RGSystem.EVENT_LOG_BROADCAST);
            Context context = this.weakContext.get();
            if (context == null) {
                return;
            }
            context.sendBroadcast(intent);
        } catch (Exception e){}
    }

    /**
     * Linear search by zone id; null when zones are not loaded or the id is absent.
     */
    public Zone getZone(int zoneId)
    {
        if(arrayZones != null)
        {
            for(Zone aZone : arrayZones)
            {
                if(aZone.getZoneID() == zoneId)
                {
                    return aZone;
                }
            }
        }
        return null;
    }

    /**
     * @param partitionsCsv comma separated partition ids, or empty for the whole system
     */
    public boolean shouldAllowDetectorsBypass(String partitionsCsv)
    {
        // Empty input means the whole system: bypass is blocked during alarm and every armed
        // status, while NOT_READY, DISARMED and UNKNOWN allow it.
        if(TextUtils.isEmpty(partitionsCsv))
        {
            return systemStatusCode != SystemStatusCode.ALARM && systemStatusCode != SystemStatusCode.ARMED
                    && systemStatusCode != SystemStatusCode.PARTIAL_ARMED
                    && systemStatusCode != SystemStatusCode.PERIMETER_ARM;
        }

        // Ids are parsed with Integer.parseInt, so an entry such as " 2" with a space throws
        // NumberFormatException to the caller. Bypass is allowed if any listed partition allows
        // it; e.g. "1,3" with 1 armed and 3 disarmed and not in alarm returns true.
        String[] partIds = partitionsCsv.split(",");
        for(String partId : partIds)
        {
            if(shouldAllowBypassForZoneInPartition(Integer.parseInt(partId)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A partition missing from the list falls back to the system status; a known partition blocks
     * bypass when it is away or partially armed, or when its alarm state is 1 or 2.
     */
    private boolean shouldAllowBypassForZoneInPartition(int partitionId)
    {
        Partition aPartition = getPartition(partitionId);
        if(aPartition == null)
        {
            if(systemStatusCode == SystemStatusCode.ALARM || systemStatusCode == SystemStatusCode.ARMED
                    || systemStatusCode == SystemStatusCode.PARTIAL_ARMED
                    || systemStatusCode == SystemStatusCode.PERIMETER_ARM)
            {
                return false;
            }
        }
        else if(aPartition.getArmedState() == ArmedState.AwayArm || aPartition.getArmedState() == ArmedState.PartialArm
                || aPartition.getAlarmState() == 1 || aPartition.getAlarmState() == 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Matches whole CSV entries, not substrings: with partition list "1,12", partitions 1 and 12
     * match but 2 does not. The zone's partition CSV must be non-null.
     */
    public boolean isZoneInPartition(Zone aZone, int partitionID)
    {
        String partitionIdString = String.valueOf(partitionID);
        String[] temp = aZone.getPartAssocCSV().split(",");
        List<String> partArr = Arrays.asList(temp);
        if(!partArr.contains(partitionIdString))
        {
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * False for a null camera or one without a partitions array; otherwise a linear scan of its
     * partition ids.
     */
    public boolean isCameraInPartition(IpCamera aCamera, int partitionID)
    {
        if(aCamera == null)
            return false;
        if(aCamera.getPartitions() == null)
            return false;
        int size = aCamera.getPartitions().length;
        for(int i=0; i<size; i++)
        {
            int aPartitionID = aCamera.getPartitions()[i];
            if(aPartitionID == partitionID)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects open zones (status 1, type not NotUsed) from every partition not ready for partial
     * arm, so a zone in two such partitions is added twice. When getArrayPartitions returns null,
     * all open zones of the system are returned; with no network the partitions come from the last
     * known state.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartial()
    {
        ArrayList<Zone> result = new ArrayList<Zone>();

        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        ArrayList<Partition> arrayParition = getArrayPartitions();
        if(arrayParition != null)
        {
            for(Partition aPartition :arrayParition)
            {
                if(isPartitionReadyPartialArm(aPartition) == false)
                {
                    int size = arrayZones.size();
                    for(int i=0; i<size; i++)
                    {
                        Zone aZone = arrayZones.get(i);
                        if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && isZoneInPartition(aZone, aPartition.getId()))
                        {
                            result.add(aZone);
                        }
                    }
                }
            }
        }
        else{
            result = getAllOpenZonesForPartition(-1);
            if(result == null)
            {
                result = new ArrayList<Zone>();
            }
        }
        return result;
    }

    /**
     * With a partition id, it returns that partition's open zones only when the partition has
     * groups and is not partial-ready, otherwise an empty list. With -1 it works like the
     * no-argument version but skips partitions without groups.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartialInGroups(int partID)
    {
        ArrayList<Zone> result = new ArrayList<Zone>();
        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        if(partID != -1)
        {
            Partition part = getPartition(partID);
            if(part == null || part.getGroups() == null || part.getGroups().size() == 0) {
                return result;
            }
            if(isPartitionReadyPartialArm(part) == false) {
                return getAllOpenZonesForPartitionNotReadyForPartial(partID);
            }
            else {
                return result;
            }
        }

        ArrayList<Partition> arrayParition = getArrayPartitions();
        if(arrayParition != null)
        {
            for(Partition aPartition :arrayParition)
            {
                if(aPartition.getGroups() == null || aPartition.getGroups().size() == 0) {
                    continue;
                }

                if(isPartitionReadyPartialArm(aPartition) == false)
                {
                    int size = arrayZones.size();
                    for(int i=0; i<size; i++)
                    {
                        Zone aZone = arrayZones.get(i);
                        if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && isZoneInPartition(aZone, aPartition.getId()))
                        {
                            result.add(aZone);
                        }
                    }
                }
            }
        }
        else{
            result = getAllOpenZonesForPartition(-1);
            if(result == null)
            {
                result = new ArrayList<Zone>();
            }
        }

        return result;
    }

    /**
     * Returns the open zones of the given partition when it is not ready for partial arm
     * @param aPartIndex partition id
     * @return open zones
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartial(int aPartIndex)
    {
        ArrayList<Zone> result = new ArrayList<Zone>();

        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        ArrayList<Partition> arrayParition = getArrayPartitions();
        if(arrayParition != null)
        {
            for(Partition aPartition :arrayParition)
            {
                // Only the partition with this id is considered, and only while it is not ready
                // for partial arm; an unknown id gives an empty list.
                if(aPartition.getId() == aPartIndex && isPartitionReadyPartialArm(aPartition) == false)
                {
                    int size = arrayZones.size();
                    for(int i=0; i<size; i++)
                    {
                        Zone aZone = arrayZones.get(i);
                        if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && isZoneInPartition(aZone, aPartition.getId()))
                        {
                            result.add(aZone);
                        }
                    }
                }
            }
        }
        else{
            result = getAllOpenZonesForPartition(-1);
            if(result == null)
            {
                result = new ArrayList<Zone>();
            }
        }
        return result;
    }

    /**
     * Full-arm counterpart: a partition counts as not ready unless its readyState is exactly 2, so
     * a partition in state 1 contributes here but not to the partial-arm lists.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForFullArm()
    {
        ArrayList<Zone> result = new ArrayList<Zone>();
        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        ArrayList<Partition> arrayParition = getArrayPartitions();
        if(arrayParition != null)
        {
            for(Partition aPartition :arrayParition)
            {
                if(isPartitionReadyFullArm(aPartition) == false)
                {
                    int size = arrayZones.size();
                    for(int i=0; i<size; i++)
                    {
                        Zone aZone = arrayZones.get(i);
                        if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && isZoneInPartition(aZone, aPartition.getId()))
                        {
                            result.add(aZone);
                        }
                    }
                }
            }
        }
        else{
            result = getAllOpenZonesForPartition(-1);
            if(result == null)
            {
                result = new ArrayList<Zone>();
            }
        }
        return result;
    }

    /**
     * Single-partition form of the full-arm check; an unknown id gives an empty list.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForFullArm(int aPartIndex)
    {
        ArrayList<Zone> result = new ArrayList<Zone>();
        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        ArrayList<Partition> arrayParition = getArrayPartitions();
        if(arrayParition != null)
        {
            for(Partition aPartition :arrayParition)
            {
                if(aPartition.getId() == aPartIndex && isPartitionReadyFullArm(aPartition) == false)
                {
                    int size = arrayZones.size();
                    for(int i=0; i<size; i++)
                    {
                        Zone aZone = arrayZones.get(i);
                        if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && isZoneInPartition(aZone, aPartition.getId()))
                        {
                            result.add(aZone);
                        }
                    }
                }
            }
        }
        else{
            result = getAllOpenZonesForPartition(-1);
            if(result == null)
            {
                result = new ArrayList<Zone>();
            }
        }
        return result;
    }

    /**
     * -1 means all partitions; otherwise membership comes from the zone's partition CSV. Zones are
     * returned in arrayZones order.
     */
    public ArrayList<Zone> getAllOpenZonesForPartition(int aPartIndex)
    {
        ArrayList<Zone> result = new ArrayList<Zone>();
        if(arrayZones == null || arrayZones.size() == 0)
        {
            return result;
        }

        int size = arrayZones.size();
        for(int i=0; i<size; i++)
        {
            Zone aZone = arrayZones.get(i);
            if(aZone.getStatus() == 1 && aZone.getZoneType() != ZoneType.NotUsed && (aPartIndex == -1 || isZoneInPartition(aZone, aPartIndex)))
            {
                result.add(aZone);
            }
        }

        return result;
    }

    /**
     * Any zone with status 2 counts; a negative index checks every zone, otherwise only zones in
     * that partition. Returns false when zones are not loaded.
     */
    public boolean getHasBypassedZone(int aPartIndex)
    {
        boolean result = false;
        if(arrayZones == null)
        {
            return result;
        }
        int size = arrayZones.size();
        for(int i=0; i<size; i++)
        {
            Zone aZone = arrayZones.get(i);
            if(aZone.getStatus() == 2 && (aPartIndex < 0 || isZoneInPartition(aZone, aPartIndex)))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isSystemReady(SecurityElementLayout.SecurityElementStatus aNewStatus)
    {
        return isSystemReady(-1, aNewStatus);
    }

    public boolean isSystemReady()
    {
        return isSystemReady(-1);
    }

    /**
     * Defaults to the stricter ARMED check, which requires readyState 2.
     */
    public boolean isSystemReady(int partId)
    {
        return isSystemReady(partId, SecurityElementLayout.SecurityElementStatus.ARMED);
    }

    /**
     * For ARMED a partition is ready only at readyState 2; for any other status a nonzero
     * readyState is enough, so readyState 1 passes PARTIAL but fails ARMED. With -1 every
     * partition must pass; with an id only that partition is checked, and an unknown id returns
     * true. Without partitions only a NOT_READY system status reports not ready.
     */
    public boolean isSystemReady(int partId, SecurityElementLayout.SecurityElementStatus aNewStatus)
    {
        AtomicBoolean isReady = new AtomicBoolean(true);
        if (arrayPartitions != null && arrayPartitions.size() > 0)
        {
            int partitionSize = arrayPartitions.size();
            for (int pos = 0; pos < partitionSize; pos++)
            {
                if(partId == -1) {
                    Partition aPartition = arrayPartitions.get(pos);;
                    int readyState = aPartition.getReadyState();
                    if (aNewStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
                        if (readyState != 2) {
                            isReady.set(false);
                            break;
                        }
                    } else {
                        if (readyState == 0) {
                            isReady.set(false);
                            break;
                        }
                    }
                } else{
                    Partition aPartition = arrayPartitions.get(pos);;
                    if(aPartition.getId() == partId){
                        int readyState = aPartition.getReadyState();
                        if (aNewStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
                            if (readyState != 2) {
                                isReady.set(false);
                            }
                        } else {
                            if (readyState == 0) {
                                isReady.set(false);
                            }
                        }

                    }

                }
            }
        }
        else
        {
            isReady.set(systemStatusCode == RGSystem.SystemStatusCode.NOT_READY ? false : true);
        }

        return isReady.get();
    }

    public List<MoreInfoData> systemReadyMoreInfoMsg(SecurityElementLayout.SecurityElementStatus aNewStatus, int id) {
        return systemReadyMoreInfoMsg(aNewStatus, id, false);
    }

    /**
     * Builds the fail-reason entries for the dialog from every partition. newStatus first records
     * the status passed in and is overwritten with the adjusted one only when partitions exist.
     * Returns an empty list when the context is gone or no partitions are loaded.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsg(SecurityElementLayout.SecurityElementStatus aNewStatus, int partType, boolean isPerimeter) {
        this.newStatus = aNewStatus;

        List<MoreInfoData> listData = new ArrayList<>();
        if (weakContext.get() == null) {
            return listData;
        }

        if(isPerimeter && this.newStatus == SecurityElementLayout.SecurityElementStatus.ARMED)
        {
            aNewStatus = SecurityElementLayout.SecurityElementStatus.PARTIAL; // perimeter arming is checked like partial arming
        }

        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            this.newStatus = aNewStatus;
            for (Partition aPart : arrayPartitions) {
                processPartition(aPart, listData, aNewStatus, partType, isPerimeter);
            }
        }
        return listData;
    }

    /**
     * Single-partition form; it stops at the first partition with partId and leaves the list empty
     * when none matches.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsg(int partId, SecurityElementLayout.SecurityElementStatus aNewStatus) {
        this.newStatus = aNewStatus;

        List<MoreInfoData> listData = new ArrayList<>();
        if (weakContext.get() == null) {
            return listData;
        }
        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition aPart : arrayPartitions) {
                if(aPart.getId() == partId) {
                    processPartition(aPart, listData, aNewStatus, 1);
                    break;
                }
            }
        }
        else{
             System.out.println("PG: Partition not found");
        }
        return listData;
    }

    /**
     * Group variant: ARMED is checked like PARTIAL, while newStatus keeps the value passed in.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsgGrp(int partId, SecurityElementLayout.SecurityElementStatus aNewStatus) {
        this.newStatus = aNewStatus;

        List<MoreInfoData> listData = new ArrayList<>();
        if (weakContext.get() == null) {
            return listData;
        }

        if(aNewStatus == SecurityElementLayout.SecurityElementStatus.ARMED)
        {
            aNewStatus = SecurityElementLayout.SecurityElementStatus.PARTIAL;
        }

        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition aPart : arrayPartitions) {
                if(aPart.getId() == partId) {
                    processPartition(aPart, listData, aNewStatus, 1);
                    break;
                }
            }
        }
        else{
            System.out.println("PG: Partition not found");
        }
        return listData;
    }

    /**
     * With a partition id that partition is used; with -1, every partition carrying grpId. A
     * partition contributes only when its readyState is 0 and at least one of its groups has state
     * 1.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsgFoGroup(int partId, int grpId, SecurityElementLayout.SecurityElementStatus aNewStatus)
    {
        this.newStatus = aNewStatus;

        List<MoreInfoData> listData = new ArrayList<>();
        if (weakContext.get() == null) {
            return listData;
        }

        ArrayList<Partition> parts = null;
        if(partId != -1) {
            parts = new ArrayList<>();
            parts.add(getPartition(partId));
        }
        else {
            parts = getPartitionForGroup(grpId);
        }

        if (parts != null) {
            for (Partition aPartition : parts) {
                if (aPartition.getReadyState() == 0) {
                    //need to check group state
                    boolean grpReady = true;
                    List<Group> grps = aPartition.getGroups();
                    for (Group aGroup : grps) {
                        if (aGroup.getState() == 1) {
                            grpReady = false;
                            break;
                        }
                    }

                    if (grpReady == false) {
                        processPartition(aPartition, listData, aNewStatus, 1);
                    }

                }
            }
        }

        return listData;
    }

    /**
     * Adds reasons from each partition where group grpId is in state 1; partitions without groups
     * are skipped.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsgForGlobal(int grpId, SecurityElementLayout.SecurityElementStatus aNewStatus)
    {
        this.newStatus = aNewStatus;

        List<MoreInfoData> listData = new ArrayList<>();
        if (weakContext.get() == null) {
            return listData;
        }

        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition aPartition : arrayPartitions) {
                List<Group> grps = aPartition.getGroups();
                if(grps == null || grps.isEmpty()){
                    continue;
                }
                //find the grp
                for(Group aGroup : grps)
                {
                    if(aGroup.getId() == grpId && aGroup.getState() == 1)
                    {
                        processPartition(aPartition, listData, aNewStatus, 1);
                        break;
                    }
                }
            }
        }
        else{
            System.out.println("PG: Partition not found");
        }

        return listData;
    }

    /**
     * Public form with the perimeter flag off.
     */
    public void processPartition(Partition aPartition,
                                  List<MoreInfoData> listData,
                                  SecurityElementLayout.SecurityElementStatus aNewStatus, int aPartType)
    {
        processPartition(aPartition, listData, aNewStatus, aPartType, false);
    }

    /**
     * Appends fail reasons for a partition that is not ready for the requested arm type
     * (readyState 2 for ARMED, nonzero otherwise). Entries are merged per source through
     * MoreInfoData.find. A key is the reason name plus the zone name for sensors or the partition
     * name for partitions, and its value lists partitions; e.g. one sensor reason seen in
     * partitions Home and Garage gives one key with value "Home, Garage". Each partition name
     * enters the description once.
     */
    private void processPartition(Partition aPartition,
                                  List<MoreInfoData> listData,
                                  SecurityElementLayout.SecurityElementStatus aNewStatus, int aPartType, boolean isPerimeter)
    {
        // Zones are cloned and sorted by name, but below they serve only to look up a zone name by
        // id, first match winning; null names compare as equal.
        List<Zone> cloneListZone = new ArrayList<Zone>();
        if(arrayZones != null && !arrayZones.isEmpty()) {
            for (Zone aZone : arrayZones) {
                cloneListZone.add(aZone.clone());
            }

            Collections.sort(cloneListZone, new Comparator<Zone>() {
                @Override
                public int compare(Zone o1, Zone o2) {
                    if( o1 == null || o2 == null)
                        return 0;
                    if( o1.getZoneName() == null || o2.getZoneName() == null)
                        return 0;
                    return o1.getZoneName().compareTo(o2.getZoneName());
                }
            });
        }

        if (!((aNewStatus == SecurityElementLayout.SecurityElementStatus.ARMED) ? isPartitionReadyFullArm(aPartition) : isPartitionReadyPartialArm(aPartition))) {
            String partitionName = getPartitionName(aPartition.getId());
            List<ArmFailReason> list = aPartition.getLastArmFailReasons();
            if (list != null && !list.isEmpty()) {
                for (ArmFailReason failReasons : list) {
                    ArmFailSource source = failReasons.getSource();
                    MoreInfoData moreInfoData = MoreInfoData.find(listData, source);

                    if (moreInfoData == null) {
                        moreInfoData = new MoreInfoData();
                    }

                    moreInfoData.setSource(source);

                    List<ArmFailReasonCode> codes = failReasons.getReasonCodes();

                    if (codes != null && !codes.isEmpty()) {
                        for (ArmFailReasonCode reason : codes) {
                            String key = null;

                            if(source == ArmFailSource.Sensor){
                                String zoneName = "";
                                if(!cloneListZone.isEmpty()){
                                    for(Zone aZone : cloneListZone){
                                        if(aZone.getZoneID() == failReasons.getId()){
                                            zoneName = aZone.getZoneName();
                                            break;
                                        }
                                    }
                                }

                                key = reason.getName() + " " + zoneName;
                            }
                            else if(source == ArmFailSource.Partition) {
                                key = reason.getName() + " " + partitionName;
                            }
                            else{
                                key = reason.getName();
                            }

                            // A new key stores the partition name and skips the put below; an
                            // existing key gets the name appended unless the name already appears
                            // anywhere in the value.
                            String value = moreInfoData.getReasons().get(key);
                            if (value == null) {
                                moreInfoData.getReasons().put(key, partitionName);
                                continue;
                            } else if (!value.contains(partitionName)) {
                                value += ", " + partitionName;
                            }
                            moreInfoData.getReasons().put(key, value);
                        }

                        boolean same = moreInfoData.getDescription().contains(partitionName);
                        if (!same) {
                            moreInfoData.getDescription().add(partitionName);
                        }
                    }

                    if (!listData.contains(moreInfoData)) {
                        listData.add(moreInfoData);
                    }
                }
            }
        }
    }

    /**
     * Summarizes reasons across partitions with readyState 0, collecting reason names per source
     * into sets so duplicates collapse. The single outer key is the affected partition names as
     * printed by List.toString, e.g. "[Home, Garage]", or "[]" when none; an empty map comes back
     * only when the context is gone.
     */
    public Map<String, Map<ArmFailSource, Set<String>>> systemReadyMoreInfoMessage()
    {
        Map<String, Map<ArmFailSource, Set<String>>> outFailReason = new HashMap<>();
        Map<ArmFailSource, Set<String>> failReasonSetMap = new HashMap<>();
        List<String> listData = new ArrayList<>();

        if (weakContext.get() == null)
        {
            return outFailReason;
        }

        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition aPart : arrayPartitions)
            {
                if (!isPartitionReady(aPart))
                {
                    String partitionName = getPartitionName(aPart.getId());
                    List<ArmFailReason> list = aPart.getLastArmFailReasons();
                    if (list != null && !list.isEmpty())
                    {
                        for (ArmFailReason failReasons : list)
                        {
                            Set<String> failResonsSet = failReasonSetMap.get(failReasons.getSource());
                            if(failResonsSet == null)
                            {
                                failResonsSet = new HashSet<>();
                            }

                            List<ArmFailReasonCode> codes = failReasons.getReasonCodes();

                            for (ArmFailReasonCode reason : codes)
                            {
                                String zoneName = "";
                                for(Zone aZone : arrayZones)
                                {
                                    if(aZone.getZoneID() == failReasons.getId())
                                    {
                                        zoneName = aZone.getZoneName();
                                        break;
                                    }
                                }
                                failResonsSet.add(reason.name());

                            }

                            failReasonSetMap.put(failReasons.getSource(), failResonsSet);

                            if (!listData.contains(partitionName))
                            {
                                listData.add(partitionName);
                            }
                        }
                    }

                }
            }
        }

        outFailReason.put(listData.toString(), failReasonSetMap);
        return outFailReason;
    }

    /**
     * Same summary for one partition under the fixed key "PartitionMessage"; here each entry is
     * the reason name followed directly by the zone name with no separator, e.g. reason R for zone
     * Door gives "RDoor".
     */
    public Map<String, Map<ArmFailSource, Set<String>>> systemReadyMoreInfoMessage(int partitionId)
    {
        Map<String, Map<ArmFailSource, Set<String>>> outFailReason = new HashMap<>();
        Map<ArmFailSource, Set<String>> failReasonSetMap = new HashMap<>();

        if (weakContext.get() == null)
        {
            return outFailReason;
        }

        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition partition : arrayPartitions) {
                if (partition.getId() == partitionId) {
                    if (!isPartitionReady(partition)) {
                        String partitionName = getPartitionName(partition.getId());
                        List<ArmFailReason> list = partition.getLastArmFailReasons();
                        if (list != null && !list.isEmpty()) {
                            for (ArmFailReason failReasons : list)
                            {
                                Set<String> failResonsSet = failReasonSetMap.get(failReasons.getSource());
                                if(failResonsSet == null)
                                {
                                    failResonsSet = new HashSet<>();
                                }

                                List<ArmFailReasonCode> codes = failReasons.getReasonCodes();

                                for (ArmFailReasonCode reason : codes) {
                                    String zoneName = "";
                                    for (Zone aZone : arrayZones) {
                                        if (aZone.getZoneID() == failReasons.getId()) {
                                            zoneName = aZone.getZoneName();
                                            break;
                                        }
                                    }
                                    failResonsSet.add(reason.name() + zoneName);

                                }

                                failReasonSetMap.put(failReasons.getSource(), failResonsSet);
                            }
                        }
                    }
                    break;
                }

            }
        }

        outFailReason.put("PartitionMessage", failReasonSetMap);
        return outFailReason;
    }

    /**
     * One line per partition with readyState 0, made of the partition name and the localized
     * not-ready text; without partitions, one line when the system status is NOT_READY. Empty when
     * nothing is wrong or the context is gone.
     */
    public String isSystemReadyMessage()
    {
        Context context = this.weakContext.get();
        if(context == null)
        {
            return "";
        }

        StringBuilder aSb = new StringBuilder();

        if (arrayPartitions != null && arrayPartitions.size() > 0)
        {
            int partitionSize = arrayPartitions.size();
            for (int pos = 0; pos < partitionSize; pos++)
            {
                Partition aPartition = arrayPartitions.get(pos);
                if(!isPartitionReady(aPartition))
                {
                        aSb.append(getPartitionName(aPartition.getId()));
                        aSb.append(" ");
                        aSb.append(context.getString(R.string.not_ready));
                        aSb.append("\n");
                }
            }
        }
        else
        {
            if (systemStatusCode == SystemStatusCode.NOT_READY) {
                aSb.append(context.getString(R.string.system_is_not_ready));
                aSb.append("\n");
            }
        }

        return aSb.toString();
    }

    /**
     * -1 uses the merged global groups, otherwise the partition's groups. A null list, which only
     * getGlobalGroups returns when there are no partitions, adds a general message; each group in
     * state 1 adds a line with its letter from getGroupName.
     */
    public String isGroupsReadyMessage(int partId)
    {
        Context context = this.weakContext.get();
        if(context == null)
        {
            return "";
        }

        StringBuilder aSb = new StringBuilder();

        ArrayList<Group> list = null;

        if(partId == -1){
            list = RGSystem.getInstance().getGlobalGroups();
        }
        else {
            list = RGSystem.getInstance().getGroupsForPartition(partId);
        }

        if(list == null)
        {
            aSb.append(context.getString(R.string.system_not_ready_general_message));
        }

        RGSystem rgSystem = RGSystem.getInstance();

        if(list != null) {
            for (Group aGrp : list) {
                if (aGrp.getState() != 1) {
                    continue;
                }
                aSb.append(context.getString(R.string.group));
                aSb.append(" ");
                aSb.append(rgSystem.getGroupName(aGrp.getId()));
                aSb.append(" ");
                aSb.append(context.getString(R.string.not_ready));
                aSb.append("\n");
            }
        }

        //not ready i.e. some groups are not disarmed

        return aSb.toString();
    }

    /**
     * Null counts as ready; only readyState 0 is not ready.
     */
    public boolean isPartitionReady(Partition aPartition)
    {
        AtomicBoolean isReady = new AtomicBoolean(true);

        if(aPartition == null)
        {
            return isReady.get();
        }

        int readyState = aPartition.getReadyState();
        if(readyState == 0)
        {
            isReady.set(false);
        }

        return isReady.get();
    }

    /**
     * Stricter rule: anything but readyState 2 fails, so state 1 is ready for partial but not for
     * full arm.
     */
    public boolean isPartitionReadyFullArm(Partition aPartition)
    {
        AtomicBoolean isReady = new AtomicBoolean(true);

        if(aPartition == null)
        {
            return isReady.get();
        }

        int readyState = aPartition.getReadyState();
        if(readyState != 2)
        {
            isReady.set(false);
        }

        return isReady.get();
    }

    /**
     * Same rule as isPartitionReady: null counts as ready and only readyState 0 fails.
     */
    public boolean isPartitionReadyPartialArm(Partition aPartition)
    {
        AtomicBoolean isReady = new AtomicBoolean(true);

        if(aPartition == null)
        {
            return isReady.get();
        }

        int readyState = aPartition.getReadyState();
        if(readyState == 0)
        {
            isReady.set(false);
        }

        return isReady.get();
    }

    /**
     * Partition names come from device collections of type PARTITION, matching Dev num to the id;
     * null when not found or the collections are missing. Offline the collections come from the
     * last known state.
     */
    public String getPartitionName(int aPartitionID) {
        List<DevCollection> devCollArr = this.getArrayDevCollection();
        if(devCollArr != null)
        {
            int szDevCollArr = devCollArr.size();
            for(int iii = 0; iii < szDevCollArr; iii++)
            {
                DevCollection aDevColl = devCollArr.get(iii);
                if(aDevColl.getDevType() == DevType.PARTITION)
                {
                    int szDevList = (aDevColl.getDevList() != null) ? aDevColl.getDevList().size() : 0;
                    for(int jjj=0; jjj<szDevList; jjj++)
                    {
                        Dev aDev = aDevColl.getDevList().get(jjj);
                        if(aDev.getNum() == aPartitionID)
                        {
                            return aDev.getDesc();
                        }
                    }
                }
            }
        }
        return null;
    }

    public Partition getPartition(int partId)
    {
        if (arrayPartitions != null) {
            int size = arrayPartitions.size();
            for (int i = 0; i < size; i++) {
                Partition aPartittion = arrayPartitions.get(i);
                if (aPartittion.getId() == partId) {
                    return aPartittion;
                }
            }
        }

        return null;
    }

    /**
     * Returns null rather than an empty list when no partition has the group; each partition is
     * added at most once.
     */
    public ArrayList<Partition> getPartitionForGroup(int grpId)
    {
        ArrayList<Partition> resList = null;
        if(arrayPartitions != null) {
            int size = arrayPartitions.size();
            for(int i=0; i<size; i++) {
                Partition aPartittion = arrayPartitions.get(i);
                ArrayList<Group> arrGrps = getGroupsForPartition(aPartittion.getId());
                for(Group aGrp : arrGrps) {
                    if(aGrp.getId() == grpId) {
                        if(resList == null) {
                            resList = new ArrayList<>();
                        }
                        resList.add(aPartittion);
                        break;
                    }
                }
            }
        }

        return resList;
    }

    /**
     * A partId other than -1 returns that partition's open zones. Otherwise it joins the open
     * zones of partitions carrying grpId with readyState 0, removing duplicates by zone id, and
     * returns null when none qualify.
     */
    public ArrayList<Zone> getAllOpenZones(int partId, int grpId)
    {
        if(partId != -1)
        {
            return getAllOpenZonesForPartition(partId);
        }

        ArrayList<Zone> resList = null;
        ArrayList<Partition> partList = getPartitionForGroup(grpId);
        if(partList == null) {
            return resList;
        }
        for(Partition aPartition : partList) {
            int status = aPartition.getReadyState();
            if(status == 0) {
                ArrayList<Zone> arrZones = getAllOpenZonesForPartition(aPartition.getId());
                if(arrZones != null && arrZones.size() > 0) {
                    if(resList == null) {
                        resList = new ArrayList<>();
                    }

                    for(Zone aZone : arrZones) {
                        boolean zoneExists = false;
                        for(Zone aExistingZone : resList) {
                            if(aExistingZone.getZoneID()==aZone.getZoneID()) {
                                zoneExists = true;
                                break;
                            }
                        }

                        if(zoneExists == false) {
                            resList.add(aZone);
                        }
                    }
                }
            }
        }

        return resList;
    }

    /**
     * For a partition, the group is not ready only if it exists there with state 1, so a missing
     * group counts as ready. -1 defers to the global rule, which needs state 2 in every partition.
     */
    public boolean isGroupStateReady(int partId, int groupId)
    {
        if(partId == -1) {
            return  isGlobalGroupStateReady(groupId);
        }

        boolean grpReady = true;
        ArrayList<Group> grps = RGSystem.getInstance().getGroupsForPartition(partId);
        for(Group aGrp : grps)
        {
            if(aGrp.getId() != groupId)
            {
                continue;
            }
            if(aGrp.getState() != 1)
            {
                continue;
            }
            grpReady = false;
            break;
        }

        return grpReady;
    }

    /**
     * Returns the partition's own Group objects in a new list, stamping each with the partition
     * id, so the stamp stays on those objects. Empty when the partition is unknown or has no
     * groups.
     */
    public ArrayList<Group> getGroupsForPartition(int partId) {
        ArrayList<Group> result = new ArrayList<Group>();

        if (arrayPartitions != null) {
            int size = arrayPartitions.size();
            for (int i = 0; i < size; i++) {
                Partition aPartittion = arrayPartitions.get(i);
                if (aPartittion.getId() == partId && aPartittion.getGroups() != null) {
                    List<Group> tempArr = aPartittion.getGroups();
                    int grpSize = tempArr.size();
                    for(int j=0; j<grpSize; j++)
                    {
                        Group aGrp = tempArr.get(j);
                        aGrp.setPartId(aPartittion.getId());
                        result.add(aGrp);
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Uses the partition id set on the merged global group, which is the first partition in list
     * order carrying it; -1 when the group is unknown.
     */
    public int getPartitionIdByGroup(int groupId) {
        ArrayList<Group> groups = getGlobalGroups();
        if (groups == null || groups.isEmpty()) {
            return -1;
        }
        for (Group aGroup : groups) {
            if (aGroup.getId() == groupId) {
                return aGroup.getPartId();
            }

        }
        return -1;
    }

    /**
     * Merges groups across partitions into one new Group per id, sorted by id, with partId taken
     * from the first partition seen. State is 3 when armed everywhere it appears (away-armed
     * partitions skipped), else 2 when ready everywhere, else 1. Returns null when there are no
     * partitions; since new objects are built, changing them does not touch the partitions.
     */
    public ArrayList<Group> getGlobalGroups()
    {
        ArrayList<Partition> arrParts = arrayPartitions;
        if(arrParts == null || arrParts.size()==0) {
            return null;
        }

        ArrayList<Group> result = new ArrayList<>();
        for(Partition aPartition : arrParts) {
            if(aPartition.getGroups() == null) {
                continue;
            }

            for(int i=0; i<aPartition.getGroups().size(); i++) {
                Group aPartitionGroup = aPartition.getGroups().get(i);
                boolean grpExists = false;
                for(Group aGroup : result)
                {
                    if(aPartitionGroup.getId() == aGroup.getId())
                    {
                        grpExists = true;
                        break;
                    }
                }
                if(grpExists)
                {
                    continue;
                }

                Group aGroup = new Group();
                aGroup.setId(aPartitionGroup.getId());
                aGroup.setPartId(aPartition.getId());
                if(isGlobalGroupStateArmed(aPartitionGroup.getId()))
                {
                    aGroup.setState(3);
                }
                else if(isGlobalGroupStateReady(aPartitionGroup.getId()))
                {
                    aGroup.setState(2);
                }
                else
                {
                    aGroup.setState(1);
                }
                result.add(aGroup);
            }
        }

        Collections.sort(result, new Comparator<Group>() {
            @Override
            public int compare(Group s1, Group s2) {
                if (s1.getId() > s2.getId()) {
                    return 1;
                } else if (s1.getId() < s2.getId()) {
                    return -1;
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * True when every partition carrying grpId reports state 2 for it, and also when no partition
     * carries it.
     */
    public boolean isGlobalGroupStateReady(int grpId)
    {
        boolean result = true;
        for(Partition aPartition : arrayPartitions)
        {
            if(aPartition.getGroups() == null) {
                continue;
            }
            int size = aPartition.getGroups().size();
            for (int i = 0; i < size; i++) {
                Group aGroup = aPartition.getGroups().get(i);
                if(grpId != aGroup.getId()) {
                    continue;
                }
                if (aGroup.getState() != 2)
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Like the ready check but for state 3, ignoring partitions in AwayArm; a group found only in
     * away-armed partitions therefore counts as armed.
     */
    private boolean isGlobalGroupStateArmed(int grpId)
    {
        boolean result = true;
        for(Partition aPartition : arrayPartitions)
        {
            if(aPartition.getArmedState() == ArmedState.AwayArm)
            {
                continue;
            }
            if(aPartition.getGroups() == null) {
                continue;
            }
            int size = aPartition.getGroups().size();
            for (int i = 0; i < size; i++) {
                Group aGroup = aPartition.getGroups().get(i);
                if(grpId != aGroup.getId()) {
                    continue;
                }
                if (aGroup.getState() != 3)
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * True if any partition has at least one group; offline it inspects the last known partitions.
     */
    public boolean isSystemSupportGroups() {
        ArrayList<Partition> parts = getArrayPartitions();
        if(parts != null && parts.size() > 0) {
            for (Partition aPartition : parts) {
                if(aPartition.getGroups() != null && aPartition.getGroups().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Creates the refresh manager for the current details on first use; stopAutoStatusRefresh
     * discards it, so the next start builds one for whatever site is current then.
     */
    public void startAutoStatusRefresh() {
        if(this.refreshManager == null)
        {
            this.refreshManager = SystemRefreshManager.createSystemRefreshForSite(siteDetails);
        }

        this.refreshManager.startAutoStatusRefresh(this.weakContext.get());
    }

    public void setHomeAutomationRefreshState(boolean shouldRefresh) {
        if (this.refreshManager != null) {
            this.refreshManager.setIfHAShouldBeRefreshed(shouldRefresh);
        }
    }

    public void stopAutoStatusRefresh() {
        if(this.refreshManager != null) {
            this.refreshManager.stopAutoStatusRefresh();
            this.refreshManager = null;
        }
    }

    public boolean isAutoRefreshRunning() {
        return this.refreshManager != null ? this.refreshManager.isAutoRefreshRunning() : false;
    }

    /**
     * get the exit delay in seconds
     * @return 0 if there is no exist delay (or exit delay expired)
     */
    public int getExitDelay(int partitionId) {
        Long expirationTime = mMapExitDelays.get(partitionId);
        if (expirationTime == null) {
            return 0;
        }

        // Remaining whole seconds; e.g. an end time stored as now+30000 ms and read 12.5 s later
        // gives 17. Once negative the entry is removed, so later calls return 0 straight from the
        // null check.
        int exitDelay = (int)((expirationTime - System.currentTimeMillis()) / 1000);
        if (exitDelay < 0) {
            mMapExitDelays.remove(partitionId);
            exitDelay = 0;
        }

        return  exitDelay;
    }



    /**
     * Records an end time for each partition with a positive exit-delay timeout, or under key -1
     * when the panel reports no partitions. Entries are only added or overwritten here and removed
     * lazily by getExitDelay. When no positive timeout is found, the shared exit-delay state is
     * reset to 0.
     */
    private void setExitDelays(ControlPanelState newState)
    {
        if (newState == null || newState.getStatus() == null)
        {
            return;
        }
        ArrayList<Partition> partitions = newState.getStatus().getPartitions();
        if(partitions == null)
        {
            return;
        }
        boolean isExitDelayState = false;
        int partitionsSize = partitions.size();

        if(partitionsSize == 0)
        {
            int exitDelayTimeOut = newState.getStatus().getExitDelayTimeout();
            if(exitDelayTimeOut > 0)
            {
                mMapExitDelays.put(KEY_EXITDELAY_SYSTEM, System.currentTimeMillis() + exitDelayTimeOut * 1000);
                isExitDelayState = true;
            }
        }
        else
        {
            for (int index = 0; index < partitionsSize; index++)
            {
                Partition aPartition = partitions.get(index);
                int exitDelayTo =aPartition.getExitDelayTO();
                if(exitDelayTo > 0)
                {
                    mMapExitDelays.put(aPartition.getId(), System.currentTimeMillis() + (exitDelayTo * 1000));
                    isExitDelayState = true;
                }
            }
        }


        if(!isExitDelayState)
        {
            SharedState.setExitDelayState(0);
        }


    }

    public IpCamera getCamera(int cameraId)
    {
        if(getArrayIpCameras() != null)
        {
            for(IpCamera aCamera : getArrayIpCameras())
            {
                if(aCamera.getId() == cameraId)
                {
                    return aCamera;
                }
            }
        }
        return null;
    }

    /**
     * Stores the notification for later pickup; a missing or unparsable priority becomes 2, so "0"
     * stays 0 and "x" becomes 2. The broadcast goes out only when both message and panel are
     * present, so a message without a panel is stored silently.
     */
    public void notificationMessageRecived(String msg, String panel, String priority, String siteId)
    {
        pendingMessage = msg;
        pendingPanel = panel;
        pendingSiteId = siteId;

        if (priority != null && priority.length() > 0) {
            try {
                pendingEventPriority = Integer.parseInt(priority);
            } catch (Exception e) {
                pendingEventPriority = 2;
            }
        } else {
            pendingEventPriority = 2; // default priority
        }

        if (pendingMessage != null && pendingPanel != null) {
            Intent intent = new Intent();
            intent.setAction(NOTIFICATION_MESSAGE_BROADCAST);
            this.weakContext.get().sendBroadcast(intent);
        }
    }

    /**
     * arrayEvents is kept newest first, so the first priority-0 event is the most recent alarm;
     * null when there is none.
     */
    public synchronized ControlPanelEvent getLastAlarmEvent()
    {
        if(this.arrayEvents != null) {
            for (ControlPanelEvent aEvent : arrayEvents) {
                if (aEvent.getPriority() == ALARM_EVENT_PRIORITY) {
                    return aEvent;
                }
            }
        }
        return null;
    }

    /**
     * Filled by the constructor, whose body runs after this initializer, so the list is not left
     * null.
     */
    private ArrayList<String> publicCloud5UrlsList = null;
    /**
     * Stops refresh, shuts down and restarts the ICAPI executor, clears the PIN and logs out of
     * the NVR helper, but unlike logout keeps site data, the site and the backup.
     */
    public void shutdown(){
        this.stopAutoStatusRefresh();
        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();
        this.setPinCode(null);

        RiscoDahuaP2PNvr.getInstance().logout();
    }
    /**
     * Tears down the session: resets static helpers, stops refresh, restarts the ICAPI executor,
     * clears the subscription listener and API cache, drops site data and the backup, clears the
     * PIN, nulls the current site, then logs out of NVR and doorbells and deletes stored doorbell
     * and peer data for the panel.
     */
    public void logout()
    {
        RiscoPayNavigation.getNavigation().resetNonOptimal();
        MainScreen.clearTC();
        this.stopAutoStatusRefresh();
        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();
        ICAPI.clearSubscriptionListener();
        clearCache();
        cloneDs = new CloneDs();
        ICAPI.cacheClear();
        this.setPinCode(null);
        RiscoPay.logout();
        this.site = null;

        RiscoDahuaP2PNvr.getInstance().logout();
        DoorbellUtils.logout(DoorbellUtils.getDoorbells(RiscoApplication.getCurrentInstance()));
        DataStorageManager dsm = new DataStorageManager(weakContext.get());
        dsm.deleteCurrentPanelData("doorbells");
        dsm.deleteCurrentPanelData("peerId");
    }

    /**
     * Clears site-scoped data; any exception from clearDataSite is ignored, and the debug log line
     * also carries the stack traces of all threads.
     */
    public void clearCache() {
        try{
            this.clearDataSite();
        }
        catch (Exception e) {

        }
        Log.d(TAG, "Clear cashed called \n" + Thread.getAllStackTraces().toString());

    }

    /**
     * Lighter than logout: stops refresh and logs out of NVR and doorbells while keeping site
     * data.
     */
    public void logoutSite()
    {
        this.stopAutoStatusRefresh();
        RiscoDahuaP2PNvr.getInstance().logout();
        DoorbellUtils.logout(DoorbellUtils.getDoorbells(RiscoApplication.getCurrentInstance()));
    }

    /**
     * Copies references, not copies of the objects, so later changes inside these lists also show
     * up in the backup; the three cached JSON strings are taken from preferences too. Does nothing
     * without a current site.
     */
    public void doBackup()
    {
        if(this.site == null){
            return;
        }

        cloneDs.policeNumer = policeNumer;
        cloneDs.ARCNumer = ARCNumer;
        cloneDs.panicDelay = panicDelay;
        cloneDs.hasMoreLogRecordsOnServer = hasMoreLogRecordsOnServer;
        cloneDs.systemStatusCode = systemStatusCode;
        cloneDs.haManager = haManager;
        cloneDs.siteDetails = siteDetails;
        cloneDs.controlPanelState = controlPanelState;
        cloneDs.arrayZones = arrayZones;
        cloneDs.arrayPartitions = arrayPartitions;
        cloneDs.arrayUtilityOutput = arrayUtilityOutput;
        cloneDs.arrayDevCollection = arrayDevCollection;
        cloneDs.arrayUsers = arrayUsers;
        cloneDs.arrayIpCameras = arrayIpCameras;
        cloneDs.arrayEvents = arrayEvents;
        cloneDs.pinCode = this.pinCode;
        cloneDs.site = this.site;

        Context cntx = this.weakContext.get();
        if(cntx != null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
            cloneDs.cachedControlPanelGetState = sp.getString("prefpanelgetstate", null);
            cloneDs.cachedSiteDetails = sp.getString("PrefSiteDetails", null);
            cloneDs.cachedFollowerGet = sp.getString("PrefFollowerGet", null);

        }

    }

    /**
     * Reverses doBackup only when the backup holds a site, then writes the cached JSON back; a
     * null value passed to putString removes that preference key.
     */
    public void doRestore()
    {
        if(cloneDs.isValidBackup() == false){
            return;
        }

        policeNumer = cloneDs.policeNumer;
        ARCNumer = cloneDs.ARCNumer;
        panicDelay = cloneDs.panicDelay;
        hasMoreLogRecordsOnServer = cloneDs.hasMoreLogRecordsOnServer;
        systemStatusCode = cloneDs.systemStatusCode;
        haManager = cloneDs.haManager;
        siteDetails = cloneDs.siteDetails;
        controlPanelState = cloneDs.controlPanelState;
        arrayZones = cloneDs.arrayZones;
        arrayPartitions = cloneDs.arrayPartitions;
        arrayUtilityOutput = cloneDs.arrayUtilityOutput;
        arrayDevCollection = cloneDs.arrayDevCollection;
        arrayUsers = cloneDs.arrayUsers;
        arrayIpCameras = cloneDs.arrayIpCameras;
        arrayEvents = cloneDs.arrayEvents;

        this.pinCode = cloneDs.pinCode;

        if(cloneDs.site != null) {
            this.site = cloneDs.site;
        }

        Context cntx = this.weakContext.get();
        if(cntx != null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("prefpanelgetstate", cloneDs.cachedControlPanelGetState);
            editor.putString("PrefSiteDetails", cloneDs.cachedSiteDetails);
            editor.putString("PrefFollowerGet", cloneDs.cachedFollowerGet);
            editor.apply();

        }

    }

    /**
     * Inner holder for the backup; isValidBackup is its only check and treats any stored site as
     * valid.
     */
    private class CloneDs
    {
        String policeNumer;
        String ARCNumer;
        int panicDelay;
        boolean hasMoreLogRecordsOnServer;
        SystemStatusCode systemStatusCode;
        HAManager haManager;
        SiteGetDetails siteDetails;
        ControlPanelGetState controlPanelState;
        ArrayList<Zone> arrayZones;
        ArrayList<Partition> arrayPartitions;
        ArrayList<UtilityOutput> arrayUtilityOutput;
        ArrayList<DevCollection> arrayDevCollection;
        ArrayList<User> arrayUsers;
        ArrayList<IpCamera> arrayIpCameras;
        ArrayList<ControlPanelEvent> arrayEvents;

        String pinCode;
        Site site = null;

        public boolean isValidBackup() { return site != null; }

        String cachedControlPanelGetState;
        String cachedSiteDetails;
        String cachedFollowerGet;
    }

    /**
     * Account-level reset on top of clearDataSite: PIN, service URL cache, exit delays, PIN time,
     * user info, the site list and its cached JSON.
     */
    private void clearData() {

        this.clearDataSite();
        this.pinCode = null;
        this.elasURL = null;
        mMapExitDelays.clear();
        this.lastPinCodeEnterTime = null;
        userInfo = null;
        this.arraySites = null;

        Context cntx = this.weakContext.get();
        if(cntx != null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("prefsitegetall", null);
            editor.apply();
        }

    }

    /**
     * Resets site-scoped values and deletes the cached panel-state, site-details and follower
     * JSON. Stored unified-design entries are deleted by name before siteDetails is nulled,
     * because the names are read from those details. The HA manager's lists are cleared directly,
     * so a manager must exist.
     */
    private void clearDataSite() {

        this.policeNumer = null;
        this.ARCNumer = null;
        this.panicDelay = 0;
        this.hasMoreLogRecordsOnServer = true;
        this.systemStatusCode = SystemStatusCode.UNKNOWN;
        this.haManager.setGroups(null);
        this.haManager.setDevices(null);
        this.haManager.setRules(null);

        SiteGetDetails siteDetail = RGSystem.getInstance().getSiteDetails();
        if (siteDetail != null) {
            ArrayList<UnifiedDesign> unifiedDesigns = siteDetail.getUnifiedDesign();
            if (unifiedDesigns != null) {
                for (UnifiedDesign unifiedDesign : unifiedDesigns) {
                    Context context = weakContext.get();
                    if (context != null) {
                        DataStorageManager.deleteFromSharedPreferences(context, unifiedDesign.getName());
                    }
                }
            }
        }

        siteDetails = null;
        controlPanelState = null;
        arrayZones = null;
        arrayPartitions = null;
        arrayUtilityOutput = null;
        arrayDevCollection = null;
        arrayUsers = null;
        arrayIpCameras = null;
        arrayEvents = null;

        Context cntx = this.weakContext.get();
        if(cntx != null)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("prefpanelgetstate", null);
            editor.putString("PrefSiteDetails", null);
            editor.putString("PrefFollowerGet", null);
            editor.apply();

        }
    }


    /**
     * Only the three listed panel types allow perimeter arming; false when no status is loaded.
     */
    public boolean canPerformPerimeterArm()
    {
        boolean result = false;
        ControlPanelStatus status = RGSystem.getInstance().getControlPanelStatus();
        if(status != null){
            switch (status.getType())
            {
                case ControlPanelType.TYPE_iConnect:
                case ControlPanelType.TYPE_CommPact:
                case ControlPanelType.TYPE_2Connect:
                    result = true;
                    break;
            }
        }

        return result;
    }


    /**
     * Returns an empty string when the context is gone, even if a PIN is cached. Otherwise the
     * cached value wins; on a miss the per-panel value is read after any legacy migration and
     * cached, and it may be null.
     */
    public String getPinCode() {
        Context context = weakContext.get();
        if (context == null) {
            return "";
        }

        if (pinCode != null) {
            return pinCode;
        }

        // first check the legacy mode (keep mode for all panels)
        pinCode = DataStorageManager.getFromSharedPreferences(context, KEY_PIN_CODE);

        // check if need to migrate legacy mode to current panel mode
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (pinCode != null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_PIN_CODE);
            dataStorageManager.saveCurrentPanelData(KEY_PIN_CODE, pinCode);
        }

        // get the pin code for the current panel
        pinCode = dataStorageManager.getCurrentPanelData(KEY_PIN_CODE);

        return pinCode;
    }

    /**
     * Null or empty deletes the stored PIN and clears the cache; any other value is cached only
     * when the save succeeded, so a rejected save keeps the previous cached value.
     */
    public void setPinCode(String pinCode) {
        DataStorageManager dataStorageManager = new DataStorageManager(weakContext.get());
        if (pinCode == null || pinCode.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(KEY_PIN_CODE);
            this.pinCode = pinCode;
        } else if (dataStorageManager.saveCurrentPanelData(KEY_PIN_CODE, pinCode)) {
            this.pinCode = pinCode;
        }
    }

    public Date getLastPinCodeEnterTime() {
        return lastPinCodeEnterTime;
    }

    public void resetLastPinCodeEnterTime() {
        this.lastPinCodeEnterTime = null;
    }

    public boolean isHasMoreLogRecordsOnServer() {
        return hasMoreLogRecordsOnServer;
    }

    public void setContext(Context conext){
        this.weakContext = new WeakReference<>(conext);
    }

    public WeakReference<Context> getContext(){
        return this.weakContext;
    }

    /**
     * Compares only the hosts of the default and current service URLs, ignoring case, scheme, port
     * and path; if either fails to parse, the whole strings are compared ignoring case.
     */
    public boolean isElasUrlDefault()
    {
        Log.d(TAG, "isElasUrlDefault() called defaultElasUrl:: " + this.defaultElasUrl);

        try {
            URL defaultUrl = new URL(this.defaultElasUrl);
            URL  url = new URL(this.getElasURL());
            String host = defaultUrl.getHost();
            String hostForUrl = url.getHost();
            return hostForUrl.equalsIgnoreCase(host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return this.getElasURL().equalsIgnoreCase(this.defaultElasUrl);
    }

    /**
     * Gets the current ELAS URL
     * @return Elas URL
     */
    public String getElasURL() {
        // Lookup order is memory, then the stored preference, then the default from initialize; an
        // empty string counts as missing at each step.
        if (this.elasURL == null || this.elasURL.equals(""))
        {
            this.elasURL = DataStorageManager.getFromSharedPreferences(weakContext.get(), KEY_SERVICE_URL);
            if (this.elasURL == null || this.elasURL.equals(""))
            {
                this.elasURL = this.defaultElasUrl;
            }
        }
        return this.elasURL;
    }

    /**
     * Sets the current ELAS URL
     * @param aNewElastUrl New Elas url
     */
    public void setElasURL(String aNewElastUrl) {
        if (!DataStorageManager.saveToSharedPreferences(this.weakContext.get(), KEY_SERVICE_URL, aNewElastUrl))
        {
            Log.d(TAG, "Error while setting elas url");
        }
        // Memory is updated even when saving fails, so the URL then applies to this process only.
        this.elasURL = aNewElastUrl;
    }

    /**
     * Never null; before the first status assignment it reports UNKNOWN.
     */
    public SystemStatusCode getSystemStatusCode()
    {
        return systemStatusCode == null ? SystemStatusCode.UNKNOWN : systemStatusCode;
    }

    /**
     * Maps the panel's system-status code without looking at alarms; codes not listed, or a
     * missing state, give UNKNOWN. It is used for panels that report no partitions.
     */
    public SystemStatusCode getSystemStatusWithoutAlarm()
    {
        SystemStatusCode result = SystemStatusCode.UNKNOWN;
        if(controlPanelState != null && controlPanelState.getState() != null && controlPanelState.getState().getStatus() != null)
        {
            switch (controlPanelState.getState().getStatus().getSystemStatus()) {
                case SystemStatus.SystemStatusDisarmed:
                case SystemStatus.SysPStatDis:
                case SystemStatus.SysPStatDis2:
                    result = SystemStatusCode.DISARMED;
                    break;
                case SystemStatus.SystemStatusFullArm:
                case SystemStatus.SystemStatusPerimeterFullArm:
                case SystemStatus.SysPStatFP1P2:
                    result = SystemStatusCode.ARMED;
                    break;
                case SystemStatus.SystemStatusPerimeterArm:
                    result = SystemStatusCode.PERIMETER_ARM;
                    break;
                case SystemStatus.SystemStatusPartialArm:
                case SystemStatus.SystemStatusPerimeterPartialArm:
                case SystemStatus.SysPStatPFul:
                case SystemStatus.SysPStatP1:
                case SystemStatus.SysPStatFP1:
                case SystemStatus.SysPStatP2:
                case SystemStatus.SysPStatFP2:
                case SystemStatus.SysPStatP1P2:
                    result = SystemStatusCode.PARTIAL_ARMED;
                    break;
                default:
                    result = SystemStatusCode.UNKNOWN;
                    break;
            }
        }
        return result;
    }

    //Function after each response of panel getstateapi, asign systemstatuscode
    public void assignSystemStatusCode()
    {
        // With partitions, any partition in alarm state 1 or 2 wins at once. Otherwise: all
        // away-armed gives ARMED, any away or partial arm gives PARTIAL_ARMED, else any not-ready
        // partition gives NOT_READY, else all disarmed gives DISARMED, else UNKNOWN. E.g. one
        // away-armed and two disarmed partitions give PARTIAL_ARMED.
        systemStatusCode = SystemStatusCode.UNKNOWN;
        if (arrayPartitions != null && arrayPartitions.size() != 0)
        {
            int allArm = 0;
            int allPartialArm = 0;
            int isReady = 1;
            int allDisarm = 0;

            int size = arrayPartitions.size();
            for (int i = 0; i < size; i++)
            {
                Partition tmpPartition = arrayPartitions.get(i);
                if (tmpPartition.getAlarmState() == /*SAS_AL*/ 1 || tmpPartition.getAlarmState() == /*SAS_SOS*/ 2)
                {
                    systemStatusCode = SystemStatusCode.ALARM;
                    return;
                }
                else if (tmpPartition.getArmedState() == ArmedState.AwayArm)
                {
                    allArm++;
                }
                else if (tmpPartition.getArmedState() == ArmedState.PartialArm)
                {
                    allPartialArm++;
                }
                else if (tmpPartition.getReadyState() == 0)
                {
                    // Checked before Disarm, so a disarmed partition that is not ready is not
                    // counted in allDisarm.
                    isReady = 0;
                }
                else if (tmpPartition.getArmedState() == ArmedState.Disarm)
                {
                    allDisarm++;
                }
            }

            if (allArm == arrayPartitions.size())
            {
                systemStatusCode = SystemStatusCode.ARMED;
            }
            else if (allArm > 0 || allPartialArm > 0)// when some partitions are armed and some are not
            {
                systemStatusCode = SystemStatusCode.PARTIAL_ARMED;
            }
            else if (isReady == 0)
            {
                systemStatusCode = SystemStatusCode.NOT_READY;
            }
            else if (allDisarm == size)
            {
                systemStatusCode = SystemStatusCode.DISARMED;

            }
            else
            {
                systemStatusCode = SystemStatusCode.UNKNOWN;
            }
        }
        else
        {

            // Without partitions the panel-wide status decides: a pending alarm with bell status
            // above 0 is ALARM, a disarmed but not-ready system is NOT_READY, otherwise the mapped
            // status. This branch reads controlPanelState, so a state must be loaded.
            if(controlPanelState.getState().getStatus().isAlarmPending() && controlPanelState.getState().getStatus().getBellStatus() > 0){
                systemStatusCode = SystemStatusCode.ALARM;
                return;
            }

            if (getSystemStatusWithoutAlarm() == SystemStatusCode.DISARMED && controlPanelState.getState().getStatus().isSystemReady() == false)
            {
                systemStatusCode = SystemStatusCode.NOT_READY;
            }
            else
            {
                systemStatusCode = getSystemStatusWithoutAlarm();
            }
        }
    }

    /**
     * Memory, then the stored value, then the default; an empty stored value also falls back.
     */
    public String getPoliceNumer() {
        if (this.policeNumer != null)
        {
            return this.policeNumer;
        }
        this.policeNumer = DataStorageManager.getFromSharedPreferences(weakContext.get(), KEY_POLICE_NUMBER);
        if (this.policeNumer == null || this.policeNumer.equals(""))
        {
            this.policeNumer = this.defaultPoliceNumber; // only overwrite if no police number is specifically set
        }
        return this.policeNumer;
    }
    public void setPoliceNumer(String aNewPoliceNumer) {
        if (DataStorageManager.saveToSharedPreferences(this.weakContext.get(), KEY_POLICE_NUMBER, aNewPoliceNumer))
        {
            this.policeNumer = aNewPoliceNumer;
        }
    }

    /**
     * Same lookup under its own key, falling back to the default emergency number when nothing is
     * stored.
     */
    public String getArcNumber() {
        if (this.ARCNumer != null)
        {
            return this.ARCNumer;
        }
        this.ARCNumer = DataStorageManager.getFromSharedPreferences(weakContext.get(), KEY_ARC_NUMBER);
        if (this.ARCNumer == null || this.ARCNumer.equals(""))
        {
            this.ARCNumer = this.defaultPoliceNumber;
        }
        return this.ARCNumer;
    }
    /**
     * As with setPoliceNumer, memory changes only when saving succeeds.
     */
    public void setARCNumer(String aNewArcNumber) {
        if (DataStorageManager.saveToSharedPreferences(this.weakContext.get(), KEY_ARC_NUMBER, aNewArcNumber))
        {
            this.ARCNumer = aNewArcNumber;
        }
    }

    /**
     * Zero marks the value as not loaded, so a stored 0 is reread on every call. The key joins the
     * panic-delay key, "siteId" and the user's site id. Without a stored value, or on any
     * exception, including a missing site or non-numeric text, the delay is 60 seconds.
     */
    public int getPanicDelay() {

        if (this.panicDelay == 0)
        {
            try {
                RGUser user = RGUser.getInstance();
                String siteId = user.getICAPISiteId(user.getUserName());
                // throws when no site is selected, which falls back to the default delay
                this.site.getId();

                String key = KEY_PANIC_DELAY + "siteId" + siteId;
                String panicDelayStr = DataStorageManager.getFromSharedPreferences(weakContext.get(), key);
                if (!TextUtils.isEmpty(panicDelayStr)) {
                    this.panicDelay = Integer.parseInt(panicDelayStr);
                }
                else {
                    this.panicDelay = 60;
                }
            }
            catch (Exception e) {
                this.panicDelay = 60;
            }
        }

        return this.panicDelay;
    }

    /**
     * Clamps to the range 0 to 300, so "400" stores 300 and "-5" stores 0, under the same per-site
     * key getPanicDelay reads. Non-numeric text is logged and changes nothing, and memory is
     * updated only after a successful save.
     */
    public void setPanicDelay(String aNewPanicDelay) {
        try {
            int newPanicDelay = Integer.parseInt(aNewPanicDelay);

            if(newPanicDelay > PANIC_DELAY_MAX){
                newPanicDelay = PANIC_DELAY_MAX;
            }else if(newPanicDelay < 0){
                newPanicDelay = 0;
            }

            RGUser user = RGUser.getInstance();
            String userName = user.getUserName();
            String siteId = user.getICAPISiteId(userName);
            String key = KEY_PANIC_DELAY+"siteId"+siteId;
            if (DataStorageManager.saveToSharedPreferences(this.weakContext.get(), key, String.valueOf(newPanicDelay))) {
                this.panicDelay = newPanicDelay;
            }
        }
        catch (NumberFormatException e)
        {
            LogDebug.i(TAG, "setPanicDelay, exception=" + e);
        }

    }

    /**
     * Gets the alert images assigned by the user from the user's shared preferences list
     * @return Alert images hash table
     */
    public Hashtable<Integer, Uri> getAlertImeges() {
        if (this.alertImeges == null)
        {
            this.alertImeges = DataStorageManager.getUserImages(this.weakContext.get());
        }
        // Stored keys are user name plus device id; stripping the current user name leaves the id,
        // e.g. user U and device 12 give "U12" and then 12. Keys that then fail to parse as an
        // integer are skipped, as are null Uris.
        Hashtable<Integer, Uri> result = new Hashtable<Integer, Uri>();
        Object[] keys = this.alertImeges.keySet().toArray();
        for (int i=0; i<keys.length; i++)
        {
            String keyNew = (String)keys[i];
            Uri uri = this.alertImeges.get(keyNew);

            //replacing username in the key in order to leave just the id
            keyNew = keyNew.replace(RGUser.getInstance().getUserName(), "");

            Integer key = null;
            try {
                key = Integer.parseInt(keyNew);
            } catch (NumberFormatException e) {}
            if ( (key != null) && (uri != null))
            {
                result.put(key, uri);
            }
        }
        return result;
    }

    /**
     * Adds a new image assigned by the user to the user's shared preferences images list
     * @param aDevId Detector/Zone id
     * @param aImageUri Image uri
     */
    public void addAlertImage(Integer aDevId, Uri aImageUri) {
        if (aDevId == null || aImageUri == null)
        {
            return;
        }
        else {
            // The key is the current user name followed by the id, matching what getAlertImeges
            // strips; the whole map is saved after each change.
            String keyNew = RGUser.getInstance().getUserName() + aDevId.toString();
            if (this.alertImeges == null)
            {
                this.alertImeges = DataStorageManager.getUserImages(this.weakContext.get());
            }
            this.alertImeges.put(keyNew, aImageUri);
            DataStorageManager.saveUserImagesState(this.weakContext.get(), this.alertImeges);
        }
    }

    /**
     * Deletes the image file as well as the map entry and does nothing when no image is stored for
     * the id; aDevId must not be null, unlike in addAlertImage.
     */
    public void removeAlertImage(Integer aDevId) {
        String keyNew = RGUser.getInstance().getUserName() + aDevId.toString();
        if (this.alertImeges == null)
        {
            this.alertImeges = DataStorageManager.getUserImages(this.weakContext.get());
        }
        Uri existingUri = this.alertImeges.get(keyNew);
        if (existingUri == null) return;
        GeneralMethods.deleteFileFromUri(existingUri);
        this.alertImeges.remove(keyNew);
        DataStorageManager.saveUserImagesState(this.weakContext.get(), this.alertImeges);
    }

    public void setShouldGetStatusFromPanel(boolean newVal) {
        if (this.refreshManager != null) {
          this.refreshManager.setShouldGetStatusFromPanel(newVal);
        }
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public String getPendingPanel() {
        return pendingPanel;
    }

    public String getPendingSiteId(){
        return pendingSiteId;
    }

    public int getPendingEventPriority() {
        return pendingEventPriority;
    }
    /**
     * Priority is reset to -1, not the default 2 used when a message arrives without one.
     */
    public void clearPending() {
        pendingMessage = null;
        pendingPanel = null;
        pendingSiteId = null;
        pendingEventPriority = -1;
    }

    public  Date getLastStatusUpdate() {
        return lastStatusUpdate;
    }

    public void setLastStatusUpdate(Date lastStatusUpdate) {
        this.lastStatusUpdate = lastStatusUpdate;
    }

    public boolean isLastStatusUpdateTimeUtc() {
        return mIsLastStatusUpdateTimeUtc;
    }

    public void setIsLastStatusUpdateTimeUtc(boolean isLastStatusUpdateTimeUtc) {
        mIsLastStatusUpdateTimeUtc = isLastStatusUpdateTimeUtc;
    }

    /**
     * Set by setControlPanelState from the device clock or the panel's last-connected time; see
     * mIsLastStatusUpdateTimeUtc.
     */
    private Date lastStatusUpdate;

    public boolean isPanelOnline()
    {
        return isOnline;
    }

    /**
     * Broadcasts a status change only when the flag flips, so repeated states with the same
     * connectivity stay silent.
     */
    public void setPanelOnline(boolean value)
    {
        boolean isDifferent = isOnline != value;
        isOnline = value;
        if(isDifferent)
        {
            Intent intent = new Intent();
            intent.setAction(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST);
            this.weakContext.get().sendBroadcast(intent);
        }
    }

    //region get-set
    public boolean isUnifiedDesign() {
        return this.isUnifiedDesign;
    }
    public boolean isUnifiedDesignV5() {
        return this.isUnifiedDesignV5;
    }
    public boolean isMyelasDesign() {
        return this.isMyelasDesign;
    }
    public boolean isFalckDesign() {
        return this.isFalckDesign;
    }
    public boolean isG4SDenmarkDesign() {
        return this.isG4SDenmarkDesign;
    }
    public boolean isColoredDesign() {
        return this.isColoredDesign;
    }

    public boolean isFeenstraDesign() {
        return this.isFeenstraDesign;
    }

    public boolean isPlanaFabregaDesign() {
        return this.isPlanaFabregaDesign;
    }
    public boolean isFreeControl() {
        return this.isFreeControl;
    }

    public void setHaManager(HAManager manager) {
        this.haManager = manager;
    }

    /**
     * Creates the refresh manager lazily for the current details, the same way
     * startAutoStatusRefresh does.
     */
    public SystemRefresh getSystemRefreshManager() {
        if(this.refreshManager == null)
        {
            this.refreshManager = SystemRefreshManager.createSystemRefreshForSite(siteDetails);
        }

        return this.refreshManager;
    }

    /**
     * Summary status derived by assignSystemStatusCode; UNKNOWN covers missing or mixed states.
     */
    public static enum SystemStatusCode {
        ARMED, DISARMED, PARTIAL_ARMED, PERIMETER_ARM, NOT_READY, ALARM, UNKNOWN
    }

    /**
     * Most packages use the default emergency number resource; the three listed packages use the
     * ARC number resource instead.
     */
    private static String getDefaultPoliceNumber(Context context) {
        String defaultPolice = context.getString(R.string.default_emergency_number);
        String pack = context.getPackageName();
        if (pack.equals("com.falckalarmno") || pack.equals("com.falckalarmdk") ||
                pack.equals("com.fendavel.falc.falclarm")) {
            defaultPolice = context.getString(R.string.default_arc_number);
        }
        return defaultPolice;
    }

    /**
     * True only when the site profile has the "smsalerts" feature with the exact value "true".
     */
    public boolean IsSMSSendingAllowed() {
        SiteGetDetails siteDetail = getSiteDetails();
        if (siteDetail != null) {
            KeyVal smsAlerts = siteDetail.getProfileFeature("smsalerts");
            if (smsAlerts != null && smsAlerts.getVal().equals("true")) {
                return  true;
            }
        }
        return false;
    }

    public ArrayList<KeyVal> configuration() {
        SiteGetDetails siteDetail = getSiteDetails();
        if (siteDetail != null) {
            return siteDetail.getConfiguration();
        }
        return null;
    }

    /**
     * A non-numeric id returns null; otherwise the first site in arraySites with that id, or null.
     */
    public Site getSite(String siteId) {

        int idx = 0;
        try{
            idx = Integer.parseInt(siteId);
        }
        catch (Exception e){
            return null;
        }

        int size = this.arraySites != null ? this.arraySites.size() : 0;
        Site site = null;
        for(int i=0; i<size; i++)
        {
            Site aSite = this.arraySites.get(i);
            if(aSite.getId() == idx)
            {
                site = aSite;
                break;
            }
        }
        return site;
    }

    /**
     * Rebuilds the billing context from the cached site-list JSON on each call and stores it;
     * without cached JSON it returns the last stored value, and on a JSON error it returns null.
     */
    public EndUserBillingContext getEndUserBillingContext() {
        Context context = RiscoApplication.getCurrentInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String u = sp.getString("prefsitegetall", null);
        if (u != null) {
            SiteGetAll siteGetAll = new SiteGetAll();
            try {
                JSONObject job = new JSONObject(u);
                siteGetAll.fromJson(job);
                endUserBillingContext = siteGetAll.getEndUserBillingContext();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return endUserBillingContext;
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Site getSite() {
        return site;
    }

    public SiteGetDetails getSiteDetails() {
        return this.siteDetails;
    }

    /**
     * Stores the details, then replaces the HA manager unless the existing one equals a manager
     * built for them; getHaManager may already have swapped it on a version mismatch. Doorbells,
     * when present, are saved as a JSON array for the current panel, leaving out any that fail to
     * serialize. The details must be non-null.
     */
    public void setSiteDetails(SiteGetDetails newSiteDetails)
    {
        this.siteDetails = newSiteDetails;

        HAManager manager = getHaManager();
        HAManager newManager = null;
        if (manager != null) {
            newManager = HAManager.createHAManagerForSite(this.siteDetails);
        }
        if (manager == null || !manager.equals(newManager)) {
            setHaManager(HAManager.createHAManagerForSite(this.siteDetails));
        }

        ArrayList<RiscoDoorbell> doorbellArrayList = siteDetails.getDoorbells();
        if(doorbellArrayList != null && doorbellArrayList.size() > 0){
            JSONArray doorbellJsonArray = new JSONArray();
            for(int i=0; i<doorbellArrayList.size(); i++){
                RiscoDoorbell riscoDoorbell = doorbellArrayList.get(i);
                try {
                    doorbellJsonArray.put(riscoDoorbell.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DataStorageManager dataStorageManager = new DataStorageManager(weakContext.get());
            dataStorageManager.saveCurrentPanelData("doorbells", doorbellJsonArray.toString());

        }
    }

    public ControlPanelGetState getControlPanelState() {
        return controlPanelState;
    }

    /**
     * Plain setter for the wrapper; unlike the ControlPanelState overload it recomputes nothing
     * and sends no broadcast.
     */
    public void setControlPanelState(ControlPanelGetState controlPanelState) {
        this.controlPanelState = controlPanelState;
    }

    public ControlPanelStatus getControlPanelStatus()
    {
        if(controlPanelState != null && controlPanelState.getState() != null)
        {
            return controlPanelState.getState().getStatus();
        }
        return null;
    }

    public boolean isHaEnabled() {
        if (controlPanelState != null) {
            return controlPanelState.isHaEnabled();
        }
        return false;
    }

    public boolean hasSmartHome() {
        return siteDetails != null && siteDetails.getSmartHome() != null;
    }

    public ArrayList<Site> getArraySites() {
        return arraySites;
    }

    public void setArraySites(ArrayList<Site> arraySites) {
        this.arraySites = arraySites;
    }

    public ArrayList<Zone> getArrayZones() {
        return arrayZones;
    }

    public void setArrayZones(ArrayList<Zone> arrayZones) {
        this.arrayZones = arrayZones;
    }

    /**
     * With no network, partitions come from the last known state, then the current list, then an
     * empty list; online it returns the field, which may be null. Several readiness and open-zone
     * helpers read through here, so offline they see the cached state.
     */
    public ArrayList<Partition> getArrayPartitions() {

        if(!ICAPI.isNetworkConnected()){

            ArrayList<Partition> pt = null;
            if(lastKnownCpState != null && lastKnownCpState.getStatus() != null){
                pt = lastKnownCpState.getStatus().getPartitions();
            }
            else if(this.arrayPartitions != null){
                pt = this.arrayPartitions;
            }else{
                pt = new ArrayList<>();
            }

           return pt;
        }

        return arrayPartitions;
    }

    public void setArrayPartitions(ArrayList<Partition> arrayPartitions) {
        this.arrayPartitions = arrayPartitions;
    }

    /**
     * Never null: an empty list is created and kept on first read.
     */
    public ArrayList<UtilityOutput> getArrayUtilityOutput() {
        if(arrayUtilityOutput == null)
        {
            arrayUtilityOutput = new ArrayList<UtilityOutput>();
        }
        return arrayUtilityOutput;
    }

    public void setArrayUtilityOutput(ArrayList<UtilityOutput> arrayUtilityOutput) {
        this.arrayUtilityOutput = arrayUtilityOutput;
    }

    /**
     * Same offline fallback order as getArrayPartitions.
     */
    public ArrayList<DevCollection> getArrayDevCollection() {

        if(!ICAPI.isNetworkConnected()){


            ArrayList<DevCollection> devColl = null;
            if(lastKnownCpState != null && lastKnownCpState.getStatus() != null){
                devColl = lastKnownCpState.getStatus().getDevCollection();
            }
            else if(this.arrayDevCollection != null){
                devColl = this.arrayDevCollection;
            }else{
                devColl = new ArrayList<>();
            }

            return devColl;
        }

        return arrayDevCollection;
    }

    public void setArrayDevCollection(ArrayList<DevCollection> arrayDevCollection) {
        this.arrayDevCollection = arrayDevCollection;
    }

    public ArrayList<User> getArrayUsers() {
        return arrayUsers;
    }

    public void setArrayUsers(ArrayList<User> arrayUsers) {
        this.arrayUsers = arrayUsers;
    }

    public ArrayList<IpCamera> getArrayIpCameras() {
        return arrayIpCameras;
    }

    public void setArrayIpCameras(ArrayList<IpCamera> arrayIpCameras) {
        this.arrayIpCameras = arrayIpCameras;
    }

    public ArrayList<ControlPanelEvent> getArrayEvents() {
        return arrayEvents;
    }

    public void setArrayEvents(ArrayList<ControlPanelEvent> arrayEvents) {
        this.arrayEvents = arrayEvents;
    }

    public ArrayList<Follower> getArrayFollowers() {
        return arrayFollowers;
    }

    public void setArrayFollowers(ArrayList<Follower> arrayFollowers) {
        this.arrayFollowers = arrayFollowers;
    }

    public boolean hasPanel()
    {
        return controlPanelState != null && controlPanelState.getState() != null;
    }

    public boolean hasNVR()
    {
        boolean result = false;
        if(siteDetails != null) {
            result = siteDetails.getNVRs() != null && siteDetails.getNVRs().size() > 0;
        }
        return result;
    }

    /**
     * Reads the doorbells from the singleton's details; true when at least one is present.
     */
    public boolean hasDoorbell()
    {
        boolean result = false;
        if(siteDetails != null){
            RGSystem system = RGSystem.getInstance();
            SiteGetDetails siteDetails = system.getSiteDetails();
            ArrayList<RiscoDoorbell> riscoDoorbellArrayList = siteDetails.getDoorbells();

            if(riscoDoorbellArrayList != null){
                result = riscoDoorbellArrayList.size() > 0;
            }

        }
        return result;
    }

    public String getDefaultElasUrl() {
        return defaultElasUrl;
    }

    /**
     * When the saved version string is missing or differs from the current one, removes the four
     * cached JSON responses with a synchronous commit and saves the current version, so JSON
     * written by another build is not reused.
     */
    public void clearCacheIfUpgrade() {
        String cachedVersionName  = CommonUtils.getInstance().getSavedVersionCodeAndName();
        String currentVersionName  = CommonUtils.getInstance().getVersionCodeAndName();

        if(cachedVersionName != null && currentVersionName.equals(cachedVersionName)){
            System.out.println("PG: NO NEED TO CLEAR CACHE");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("prefsitegetall");
        edit.remove("prefpanelgetstate");
        edit.remove("PrefSiteDetails");
        edit.remove("PrefFollowerGet");
        edit.commit();

        CommonUtils.getInstance().saveVersionCodeAndName();
        System.out.println("PG: CACHE CLEARED");
    }

    /**
     * Same removal without the version check; it also marks the next authentication as a first
     * site call.
     */
    public void clearSitesCache() {
        ICAPI.firstAuthenticationSiteCall = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("prefsitegetall");
        edit.remove("prefpanelgetstate");
        edit.remove("PrefSiteDetails");
        edit.remove("PrefFollowerGet");
        edit.commit();
    }

    /**
     * Type 0 does nothing, 1 means full arm and any other value partial. A dialog appears only
     * when every failed partition has exit-delay timeout 0, so an empty failed list shows nothing.
     * The choice is fail reasons first, then open zones, then event history; e.g. no reasons but
     * two open zones shows the open-zone list.
     */
    public void showFullAndPartialAramFailedSecurity(Activity act, ArrayList<Partition> allparts, ArrayList<Partition> failedPartitions, int type) {
        if(type == 0) { // This can't be disarmed type
            return;
        }

        boolean isPartitionsExitDelay = false;
        for(Partition aPartition : failedPartitions) {
            if(aPartition.getExitDelayTO() == 0){
                isPartitionsExitDelay = true;
                continue;
            } else{
                isPartitionsExitDelay = false;
                break;
            }
        }

        if(!isPartitionsExitDelay){
            return;
        }

        SecurityElementLayout.SecurityElementStatus newStatus = null;
        ArrayList<Zone> armFailedZones = null;
        if(type == 1) { //full arm
            newStatus = SecurityElementLayout.SecurityElementStatus.ARMED;
            armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartition(-1);
        }
        else {//partial arm type = 2
            newStatus = SecurityElementLayout.SecurityElementStatus.PARTIAL;
            armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();
        }

        List<MoreInfoData> listReason = RGSystem.getInstance().systemReadyMoreInfoMsg(newStatus, 1);
        if (listReason != null && !listReason.isEmpty()){
            showFailReasonList(act, listReason, newStatus);
        }
        else if (armFailedZones != null && !armFailedZones.isEmpty()) {
            showZoneOpenList(act, armFailedZones, newStatus);
        }
        else{
            showEventHistory(act, newStatus);
        }

    }

    /**
     * Variant without the exit-delay check and without fail reasons: the open-zone list if any
     * zone is open, else the event history.
     */
    public void showElFullAndPartialAramFailedSecurity(Activity act, int type) {

        SecurityElementLayout.SecurityElementStatus newStatus = null;
        ArrayList<Zone> armFailedZones = null;
        if(type == 1) { //full arm
            newStatus = SecurityElementLayout.SecurityElementStatus.ARMED;
            armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartition(-1);
        }
        else {//partial arm type = 2
            newStatus = SecurityElementLayout.SecurityElementStatus.PARTIAL;
            armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();
        }

        if (armFailedZones != null && !armFailedZones.isEmpty()) {
            showZoneOpenList(act, armFailedZones, newStatus);
        }
        else{
            showEventHistory(act, newStatus);
        }

    }

    /**
     * Perimeter uses the partial-arm open zones and otherwise shows the event history.
     */
    public void showElPerimeterAramFailedSecurity(Activity act, int type) {

        SecurityElementLayout.SecurityElementStatus newStatus = SecurityElementLayout.SecurityElementStatus.PERIMETER;
        ArrayList<Zone> armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();

        if (armFailedZones != null && !armFailedZones.isEmpty()) {
            showZoneOpenList(act, armFailedZones, newStatus);
        }
        else{
            showEventHistory(act, newStatus);
        }

    }

    /**
     * Shows the arm-group dialog only when every failed partition has exit-delay timeout 0.
     */
    public void showFullAramFailedGlobalGroup(Activity act, ArrayList<Partition> allparts, ArrayList<Partition> failedPartitions, SecurityElementLayout.SecurityElementStatus status)
    {
        boolean isPartitionsExitDelay = false;
        for(Partition aPartition : failedPartitions) {
            if(aPartition.getExitDelayTO() == 0){
                isPartitionsExitDelay = true;
                continue;
            } else{
                isPartitionsExitDelay = false;
                break;
            }
        }

        if(!isPartitionsExitDelay){
            return;
        }

        showArmGroup(act, status);
    }

    public void showFullAramFailedPartitionGlobal(Activity act, Partition actionPartition, ArrayList<Partition> failedPartitions, SecurityElementLayout.SecurityElementStatus status)
    {
        // only the first failed partition is checked
        for(Partition aPartition : failedPartitions) {
            // The dialog appears only when that first failed partition is actionPartition and its
            // timeout is 0; the loop always ends after one pass.
            boolean calMoreInfo = false;
            if(aPartition.getId() == actionPartition.getId()) {
                if(aPartition.getExitDelayTO() == 0){
                    calMoreInfo = true;
                } else{
                    break;
                }
            }

            if(calMoreInfo){
                showArmGroup(act, status);
            }
            break;
        }
    }


    /**
     * Unlike the global-group variant, one failed partition with timeout 0 is enough to show the
     * dialog.
     */
    public void showAramFailedGlobalGroupElement(Activity act, ArrayList<Partition> allparts, ArrayList<Partition> failedPartitions, int partitionId, SecurityElementLayout.SecurityElementStatus status)
    {
        boolean isPartitionsExitDelay = false;
        for(Partition aPartition : failedPartitions) {
            if(aPartition.getExitDelayTO() == 0){
                isPartitionsExitDelay = true;
            }
        }

        if(!isPartitionsExitDelay){
            return;
        }

        showArmGroup(act, status);
    }

    /**
     * Looks only at the failed entry matching the first partition in allparts, which must be
     * non-empty, and proceeds when that entry's timeout is 0. Both arm types use that partition's
     * open zones, and the choice is reasons, then zones, then history.
     */
    public void showAramFailedElement(Activity act, ArrayList<Partition> allparts, ArrayList<Partition> failedPartitions, int type)
    {
        if(type == 0) { // This can't be disarmed type
            return;
        }

        boolean isPartitionsExitDelay = false;
        for(Partition aPartition : failedPartitions) {
            if(aPartition.getId() == allparts.get(0).getId()){
                if(aPartition.getExitDelayTO() == 0){
                    isPartitionsExitDelay = true;
                    continue;
                } else{
                    isPartitionsExitDelay = false;
                    break;
                }
            }else{
                continue;
            }
        }

        if(!isPartitionsExitDelay){
            return;
        }


        SecurityElementLayout.SecurityElementStatus newStatus = null;
        ArrayList<Zone> armFailedZones = null;
        List<MoreInfoData> listReason = null;
        for(Partition aPartition : failedPartitions) {

            if(aPartition.getId() == allparts.get(0).getId()){
                if (type == 1) { //full arm
                    newStatus = SecurityElementLayout.SecurityElementStatus.ARMED;
                    armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartition(aPartition.getId());
                } else {//partial arm type = 2
                    newStatus = SecurityElementLayout.SecurityElementStatus.PARTIAL;
                    armFailedZones = RGSystem.getInstance().getAllOpenZonesForPartition(aPartition.getId());
                }

                listReason = RGSystem.getInstance().systemReadyMoreInfoMsg(aPartition.getId(), newStatus);
                if (listReason != null && !listReason.isEmpty()) {
                    showFailReasonList(act, listReason, newStatus);
                } else if (armFailedZones != null && !armFailedZones.isEmpty()) {
                    showZoneOpenList(act, armFailedZones, newStatus);
                } else {
                    showEventHistory(act, newStatus);
                }
                break;
            }

        }

    }

    /**
     * Shows the arm-group dialog when any failed partition has timeout 0.
     */
    public void showAramFailedPartitionGlobal(Activity act, Partition actionPartition, ArrayList<Partition> failedPartitions, SecurityElementLayout.SecurityElementStatus status)
    {
        boolean calMoreInfo = false;
        for(Partition aPartition : failedPartitions) {
            if(aPartition.getExitDelayTO() == 0){
                calMoreInfo = true;
            }
        }

        if(calMoreInfo){
            showArmGroup(act, status);
        }
    }


    /**
     * Needs a current site for its id. The label is the localized text for partial, arm, disarm or
     * perimeter, falling back to the enum name when the activity is not a FragmentActivity or the
     * lookup fails. The dialog is added with commitAllowingStateLoss, so it is not rejected after
     * the activity saved its state.
     */
    private void showEventHistory(Activity activity, SecurityElementLayout.SecurityElementStatus status) {
        DialogSystemEventHistory arlarmDialog = DialogSystemEventHistory.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
        String status_name = status.name();
        if(status == SecurityElementLayout.SecurityElementStatus.PARTIAL){

            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.partial);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if( status == SecurityElementLayout.SecurityElementStatus.ARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.arm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.DISARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.disarm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.perimeter);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        arlarmDialog.setEventName(status_name);
        if (activity != null) {
            FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            ft.add(arlarmDialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Same labeling; shown only while ICAPI reports that responses can still reach an activity.
     */
    private void showZoneOpenList(Activity activity, ArrayList<Zone> failedZones, SecurityElementLayout.SecurityElementStatus status) {
        DialogSystemOpenZone arlarmDialog = DialogSystemOpenZone.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
        String status_name = status.name();
        if(status == SecurityElementLayout.SecurityElementStatus.PARTIAL){

            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.partial);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if( status == SecurityElementLayout.SecurityElementStatus.ARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.arm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.DISARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.disarm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.perimeter);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        arlarmDialog.setEventName(status_name);
        arlarmDialog.setOpenZoneData(failedZones);
        if (activity != null && ICAPI.canReturnResponseToActivity()) {
            arlarmDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),null);
        }
    }

    /**
     * Uses the tag "DialogSystemArmGroup" to avoid stacking copies: a dialog is shown only when
     * none is registered, or the registered one is neither added nor visible, and not while the
     * history or detectors screen is visible. The activity must be a MainScreen; any exception, a
     * failed cast included, is printed and the dialog skipped.
     */
    private void showArmGroup(Activity activity, SecurityElementLayout.SecurityElementStatus status) {

        try {
            DialogSystemArmGroup arlarmDialog = DialogSystemArmGroup.newINSTANCE();
            String status_name = status.name();
            if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {

                try {
                    status_name = ((FragmentActivity) activity).getResources().getString(R.string.partial);
                } catch (Exception e) {
                    status_name = status.name();
                }
            } else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                try {
                    status_name = ((FragmentActivity) activity).getResources().getString(R.string.arm);
                } catch (Exception e) {
                    status_name = status.name();
                }
            } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                try {
                    status_name = ((FragmentActivity) activity).getResources().getString(R.string.disarm);
                } catch (Exception e) {
                    status_name = status.name();
                }
            } else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
                try {
                    status_name = ((FragmentActivity) activity).getResources().getString(R.string.perimeter);
                } catch (Exception e) {
                    status_name = status.name();
                }
            }
            arlarmDialog.setEventName(status_name);

            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

            if(fm == null) {
                return;
            }
            Fragment fragment = fm.findFragmentByTag("DialogSystemArmGroup");
            if (fragment == null) {
                Fragment fr = ((MainScreen) activity).getVisibleFragment();
                if(fr instanceof HistoryFragment || fr instanceof DetectorsFragment) {
                    return;
                }
                arlarmDialog.show(fm, "DialogSystemArmGroup");
            } else if (!fragment.isAdded() && !fragment.isVisible()) {
                Fragment fr = ((MainScreen) activity).getVisibleFragment();
                if(fr instanceof HistoryFragment || fr instanceof DetectorsFragment) {
                    return;
                }
                arlarmDialog.show(fm, "DialogSystemArmGroup");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same labeling; errors from showFragment are printed and swallowed.
     */
    private void showFailReasonList(Activity activity, List<MoreInfoData> listReason, SecurityElementLayout.SecurityElementStatus status) {
        DialogSystemReadyMoreInfo arlarmDialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
        String status_name = status.name();
        if(status == SecurityElementLayout.SecurityElementStatus.PARTIAL){

            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.partial);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if( status == SecurityElementLayout.SecurityElementStatus.ARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.arm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.DISARMED){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.disarm);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        else if(status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
            try {
                status_name = ((FragmentActivity) activity).getResources().getString(R.string.perimeter);
            }
            catch (Exception e)
            {
                status_name = status.name();
            }
        }
        arlarmDialog.setEventName(status_name);
        arlarmDialog.setFailReasonData(listReason);
        if (activity != null) {
            try {
                arlarmDialog.showFragment(((FragmentActivity) activity).getSupportFragmentManager(), null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the update on the ICAPI executor, then posts completion to the main thread whether or
     * not the update succeeded.
     */
    public void refreshOnPurchaseShow(Runnable completion) {

        final RGSystem system = this;

        ICAPI.execute(() -> {
            ICAPI icapi = new ICAPI();
            system.refreshOnPurchaseUpdate(icapi);
            new Handler(Looper.getMainLooper()).post(completion);
        });
    }

    /**
     * Re-authenticates and reloads the site list; a non-empty list replaces arraySites and
     * refreshes the current site through setSite, which merges into the same object. An empty list
     * changes nothing but still returns true, while authentication or response errors return
     * false.
     */
    public boolean refreshOnPurchaseUpdate(ICAPI icapi) {
        boolean success = false;
        RGUser rgUser = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();
        //check if is authenticated
        boolean resultAuthenticate = icapi.authenticateApi(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword());
        if (resultAuthenticate == false) {
            return false;
        }

        SiteGetAll siteGetAll = icapi.siteGetAll(system.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()));
        if (ICAPI.isError(siteGetAll.getResponseState())) {
            return false;
        }

        ArrayList<Site> newSites = siteGetAll.getSites();
        if (newSites != null && !newSites.isEmpty()) {
            system.setArraySites(newSites);
            if (this.site != null) {
                for (Site aSite : newSites) {
                    if (aSite.getId() == this.site.getId()) {
                        this.setSite(aSite);
                        break;
                    }
                }
            }
        }

        success = true;

        return success;
    }

    /**
     * Last billing context parsed from the cached site list by getEndUserBillingContext.
     */
    private EndUserBillingContext endUserBillingContext;
    private UserInfo userInfo;
    /**
     * Sites of the account, from cache or server; getSite and both loaders search it by id.
     */
    private ArrayList<Site> arraySites;
    /**
     * Set by assignSystemStatusCode and reset by clearDataSite; null until then, which
     * getSystemStatusCode reports as UNKNOWN.
     */
    private SystemStatusCode systemStatusCode;

    //endregion


    public String getGroupName(int groupId)
    {
        // Ids 0 to 3 map to letters A to D; any other id gives null.
        if(groupId == 0)
        {
            return "A";
        }
        else if(groupId == 1)
        {
            return "B";
        }
        else if(groupId == 2)
        {
            return "C";
        }
        else if(groupId == 3)
        {
            return "D";
        }
        return null;
    }


}
