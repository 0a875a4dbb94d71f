/*
 * Keeps a site's state in step with the server on a timer. startAutoStatusRefresh creates a
 * single-thread scheduler that calls conditionalRefreshSystem every 15 seconds, which queues
 * refreshSystemStatus, refreshQuickButtons and, when enabled, refreshHADevices on that same
 * scheduler. refreshSystemStatus compares two server markers with the ones stored last time,
 * fetches site details and panel state only when the status marker changed, and applies them to
 * RGSystem on the main thread; a changed event marker triggers refreshEventLog. Volatile flags
 * keep each refresh from overlapping itself, and listeners, held weakly, hear about finished
 * refreshes through onSystemRefresh.
 */
package com.fendavel.iriscomodulelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.SmartHome;
import com.fendavel.irisco.wuws.response.AppSettingsGetAll;
import com.fendavel.irisco.wuws.response.ControlPanelGetEventLog;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.SystemRefreshManagerV2;
import com.fendavel.iriscomodulelib.utils.OnSystemRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SystemRefreshManager  implements SystemRefresh {

    private static final String TAG = "SystemRefreshManager";
    /**
     * Period of the fixed-rate timer set up in startAutoStatusRefresh.
     */
    private static final int SECONDS_BETWEEN_REFRESH = 15;

    /**
     * Markers stored from the last queryLastUpdate response. A null or empty value forces a full
     * fetch on the next poll, so failure paths set them to null to make the next cycle retry.
     */
    private String lastPanelUpdateDate = "";
    private String lastEventUpdated = "";
    private Date lastUpdateCallDate;
    /**
     * Compared in conditionalRefreshSystem; startAutoStatusRefresh resets it to 0.
     */
    private long lastUpdateTime;
    private long timeWhenWasUpdate;
    /**
     * Decides whether conditionalRefreshSystem queues refreshHADevices.
     */
    private boolean isHAShouldBeRefreshed = true;
    private boolean isHAShouldBeRefreshedInited = true;
    /**
     * Each of these flags is set when its refresh starts and cleared on every exit path, so a
     * second call made while one is running returns at once.
     */
    private volatile boolean isRefreshingSystemStatus;
    private volatile boolean isRefreshingQuickButtons;
    private volatile boolean isRefreshingQuickButtonsDisabled;
    private volatile boolean isAutoRefreshOn = false;
    private volatile boolean isRefreshingHADevices;
    private volatile boolean isRefreshingEventLog = false;
    private boolean shouldGetStatusFromPanel;

    /**
     * Created by startAutoStatusRefresh and nulled by stopAutoStatusRefresh;
     * conditionalRefreshSystem and refreshHADevices submit work to it, so they need a started
     * cycle.
     */
    private ScheduledExecutorService scheduler;
    private Handler mHandlerMain = new Handler(Looper.getMainLooper());
    /**
     * Weak references keep registration from holding listeners alive. The list is created on first
     * add, and cleared entries are dropped during remove and notify.
     */
    private ArrayList<WeakReference<OnSystemRefresh>> mArrayOnSystemRefreshListeners;

    protected SystemRefreshManager(){

    }

    @NonNull
    public static SystemRefresh createSystemRefreshForSite(@Nullable SiteGetDetails details) {
        SystemRefresh systemRefresh;
        if (details != null && details.getSmartHome() != null) {
            if (details.getSmartHome().getVersionMajor() > SmartHome.VERSION_MAJOR_1) {
                systemRefresh = new SystemRefreshManagerV2();
            } else {
                systemRefresh = new SystemRefreshManager();
            }
        } else {
            systemRefresh = new SystemRefreshManager();
        }
        return systemRefresh;
    }

    /**
     * Does network calls synchronously on the calling thread, normally the scheduler thread, and
     * applies results on the main thread.
     */
    public void refreshSystemStatus() {
        Log.i(TAG, "refreshSystemStatus: ");
        // Clears the flag even here, so a later restart is not blocked by a guard left set when
        // the cycle stopped.
        if (!isAutoRefreshOn) {
            isRefreshingSystemStatus = false;
            return;
        }

        if (isRefreshingSystemStatus) return;
        isRefreshingSystemStatus = true;

        final SiteGetDetails siteGetDetails;
        // A one-element array, because the lambda posted below must read a value that is
        // reassigned after the retry; a plain local would not be effectively final.
        final ControlPanelGetState[] controlPanelGetState = {null};
        final RGSystem rgSystem = RGSystem.getInstance();
        final RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();

        if (!ICAPI.canReturnResponseToActivity()) {
            isRefreshingSystemStatus = false;
            return;
        }

        if (!icapi.authenticate(null, rgUser.getUserName(), rgUser.getPassword())) {
            isRefreshingSystemStatus = false;
            return;
        }
        ResponseJson resp = icapi.queryLastUpdate(rgSystem.getElasURL(), rgUser.getICAPISiteId(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getAuthorizationTokenType(rgUser.getUserName()));

        boolean isNeedUpdateStatus = true;
        boolean isNeedUpdateEventLog = true;
        try {
            // A missing response body goes to the catch, which nulls both markers and leaves both
            // need flags true, so a full status and event-log fetch follows.
            if (resp.getResponse() == null) throw new JSONException("no response object");
            String lastPanelStatusUpdate = resp.getResponse().getString("lastStatusUpdate");
            String currentEvent = resp.getResponse().getString("lastEventUpdated");

            Log.d(TAG, "lastStatusUpdate response = " + resp.getResponse());

            Log.d(TAG, "lastStatusUpdate = " + lastPanelStatusUpdate + ", prev status is = " + lastPanelUpdateDate);
            Log.d(TAG, "lastEventUpdated = " + currentEvent + ", prev status is = " + lastEventUpdated);

            // For example, with a stored "A", a new "a" gives no update because the comparison
            // ignores case, while "B" does; a stored null or "" always gives an update.
            isNeedUpdateStatus = lastPanelUpdateDate == null ||
                    lastPanelUpdateDate.isEmpty() ||
                    !lastPanelStatusUpdate.equalsIgnoreCase(lastPanelUpdateDate);

            isNeedUpdateEventLog = lastEventUpdated == null ||
                    lastEventUpdated.isEmpty() ||
                    !currentEvent.equalsIgnoreCase(lastEventUpdated);

            Log.d(TAG, "Need update status ?  = " + (isNeedUpdateStatus ? "YES" : "NO"));
            Log.d(TAG, "Need update events log ?  = " + (isNeedUpdateEventLog ? "YES" : "NO"));
            // The new markers are stored before the fetch; the failure paths below null them again
            // so the next poll does not skip the work.
            lastPanelUpdateDate = lastPanelStatusUpdate;
            lastEventUpdated = currentEvent;
        } catch (JSONException e) {
            Log.i(TAG, "refreshSystemStatus: " + e);
            lastPanelUpdateDate = null;
            lastEventUpdated = null;
        }

        if (isNeedUpdateStatus) {
            siteGetDetails = icapi.siteGetDetails(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()));

            // Re-authenticates between the site-details and panel-state calls; failure aborts
            // without applying the site details already fetched.
            if (!icapi.authenticate(null, rgUser.getUserName(), rgUser.getPassword())) {
                isRefreshingSystemStatus = false;
                lastPanelUpdateDate = null;
                lastEventUpdated = null;
                return;
            }

            controlPanelGetState[0] = icapi.controlPanelGetState(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), false);
            if (!ICAPI.canReturnResponseToActivity()) {
                isRefreshingSystemStatus = false;
                lastPanelUpdateDate = null;
                lastEventUpdated = null;
                return;
            }
            // A non-2xx site-details status clears the status marker, so the next poll refetches
            // even if the server marker is unchanged.
            if (siteGetDetails.getResponseState().getStatus() < 200 || siteGetDetails.getResponseState().getStatus() >= 300) {
                lastPanelUpdateDate = null;
            }

            // Retries once with the last argument true when the first call returns no state.
            if (controlPanelGetState[0].getState() == null)
                controlPanelGetState[0] = icapi.controlPanelGetState(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), true);

            // Status -1 is treated as a failed call: the marker is cleared, and the posted task
            // skips applying this state.
            if (controlPanelGetState[0].getResponseState().getStatus() == -1) {
                lastPanelUpdateDate = null;
            }
            if (controlPanelGetState[0].getState() != null) {
                lastUpdateCallDate = ICAPI.parseDate(controlPanelGetState[0].getState().getLastConnectedTime());
                timeWhenWasUpdate = System.currentTimeMillis();
                rgSystem.setPanelOnline(controlPanelGetState[0].getState().isOnline());
            }
            // When the panel is offline, the shown last-update time comes from the panel's last
            // connected time, marked as UTC.
            if (controlPanelGetState[0].getState() != null && !rgSystem.isPanelOnline()) {
                lastUpdateCallDate = ICAPI.parseDate(controlPanelGetState[0].getState().getLastConnectedTime());
                timeWhenWasUpdate = System.currentTimeMillis();
                rgSystem.setLastStatusUpdate(lastUpdateCallDate);
                rgSystem.setIsLastStatusUpdateTimeUtc(true);
            }

            isRefreshingSystemStatus = false;
            // Only successful results are applied, and on the main thread: site details when 2xx,
            // panel state when its status is not -1.
            mHandlerMain.post(() -> {
                if (siteGetDetails.getResponseState().getStatus() >= 200 && siteGetDetails.getResponseState().getStatus() < 300) {
                    RGSystem.getInstance().setSiteStateAfterGetSiteState(siteGetDetails);
                }
                if (controlPanelGetState[0].getResponseState().getStatus() != -1) {
                    RGSystem.getInstance().setSystemStateAfterGetCPState(controlPanelGetState[0]);
                }
            });

        } else {
            // No status change and an online panel: the last-update time is simply set to now.
            if (rgSystem.isPanelOnline()) {
                rgSystem.setLastStatusUpdate(new Date());
                rgSystem.setIsLastStatusUpdateTimeUtc(true);
            }
        }
        // Runs on the same thread after the status work, so the event log is read with the panel
        // state the previous step may have refreshed.
        if (isNeedUpdateEventLog) {
            refreshEventLog();
        }
        isRefreshingSystemStatus = false;
    }

    @Override
    public void refreshQuickButtons() {
        // Once set, the flag is cleared by the background task, or on the way out when it cannot run.
        if (isRefreshingQuickButtons) return;
        // While disabled, no request is made; the check is repeated after the response in case it
        // was disabled in the meantime.
        if (isRefreshingQuickButtonsDisabled) return;
        isRefreshingQuickButtons = true;

        Activity activity = ConstantsRisco.getActivity();
        if (activity == null) {
            isRefreshingQuickButtons = false;
            return;
        }

        final RGSystem rgSystem = RGSystem.getInstance();
        final RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();
        ICAPI.execute(() -> {
            if (!ICAPI.canReturnResponseToActivity()) {
                isRefreshingQuickButtons = false;
                return;
            }
            if (!icapi.authenticate(activity, rgUser.getUserName(), rgUser.getPassword())) {
                isRefreshingQuickButtons = false;
                return;
            }
            AppSettingsGetAll settingsGetAll = icapi.appSettingsGetAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()));

            // Status -1 means failure: the flag is cleared and listeners are not notified.
            if (settingsGetAll.getStatus() != -1) {
                if (!isRefreshingQuickButtonsDisabled) {
                    rgUser.setQuickButtonItems(settingsGetAll.getQuickButtons());
                }
                isRefreshingQuickButtons = false;
                // Listeners are notified only after the flag is cleared, so one of them may start
                // another quick-button refresh.
                onSystemRefresh("risco.quickbuttons");

            } else {
                isRefreshingQuickButtons = false;
            }
        });
    }

    @Override
    public void refreshEventLog() {
        if (isRefreshingEventLog) {
            return;
        }
        isRefreshingEventLog = true;

        Date lastEventPanelDate;

        // The log time of the first stored event is the start date of the request. An empty list
        // gives Date(0), so everything is requested; an unparsable time gives null, replaced by
        // now.
        ArrayList<ControlPanelEvent> arrayEvents = RGSystem.getInstance().getArrayEvents();

        if (arrayEvents == null || arrayEvents.size() == 0) {

            lastEventPanelDate = new Date(0);
        } else {
            lastEventPanelDate = ICAPI.parseDate(arrayEvents.get(0).getLogTime(), null);
        }
        if (lastEventPanelDate == null) {
            lastEventPanelDate = new Date();
        }

        // Each early exit here also nulls lastEventUpdated, so the next status poll sees a
        // mismatch and calls this method again.
        if (ConstantsRisco.getActivity() == null) {
            isRefreshingEventLog = false;
            lastEventUpdated = null;
            return;
        }

        final RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getControlPanelState() == null
                || rgSystem.getControlPanelState().getState() == null) {
            isRefreshingEventLog = false;
            lastEventUpdated = null;
            return;
        }
        final RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();

        if (!ICAPI.canReturnResponseToActivity()) {
            isRefreshingEventLog = false;
            lastEventUpdated = null;
            return;
        }
        if (!icapi.authenticate(null, rgUser.getUserName(), rgUser.getPassword())) {
            isRefreshingEventLog = false;
            lastEventUpdated = null;
            return;
        }

        boolean loaded = false;
        try {
            // A return inside the try still runs the finally block, which clears the flag and,
            // because loaded is false, the event marker.
            if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
                return;
            }
            ControlPanelGetEventLog controlPanelGetEventLog = icapi.controlPanelGetEventLog(rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    rgUser.getICAPISessionId(rgUser.getUserName()),
                    rgUser.getICAPISiteId(rgUser.getUserName()),
                    ICAPI.formatDate(lastEventPanelDate),
                    0,
                    100,
                    rgSystem.getControlPanelState().getState().isOnline());
            // On an error response the records are not added, and the finally block nulls the
            // marker so the next poll retries.
            if (ICAPI.isError(null, controlPanelGetEventLog.getResponseState())) return;

            rgSystem.addEventLogRecords(controlPanelGetEventLog.getControlPanelEventsList(), controlPanelGetEventLog.getTotalCount(), false);
            loaded = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!loaded) lastEventUpdated = null;
            isRefreshingEventLog = false;
        }
    }

    /**
     * Synchronized, so ticks from the timer and direct calls do not interleave while scheduling.
     */
    public synchronized void conditionalRefreshSystem(Context activity) {
        if ((RGUser.getInstance() != null) && RGUser.getInstance().isLoggedIn() && RGUser.getInstance().isLoggedInToSite()) {
            Date current = new Date();
            // With lastUpdateTime at 0 after startAutoStatusRefresh, the difference is the current
            // epoch time in milliseconds, so this check passes.
            if (current.getTime() - lastUpdateTime <= 3) return;
            if (isAutoRefreshOn) {
                WeakReference<Context> weakReference = new WeakReference<>(activity);
                // On the single-thread scheduler these tasks wait behind the running tick and then
                // run one after another in this order.
                scheduler.schedule(this::refreshSystemStatus, 1, TimeUnit.MILLISECONDS);
                scheduler.schedule(this::refreshQuickButtons, 1, TimeUnit.MILLISECONDS);
                // Subclasses can return true to keep device refresh out of this cycle.
                if (!isRefreshExternal()) {
                    if (isHAShouldBeRefreshed) {
                        // Holds the Context weakly, so a queued task does not keep it alive; it is
                        // skipped once the Context is collected.
                        scheduler.schedule(() -> {
                            try {
                                Context context = weakReference.get();
                                if (context == null) return;
                                refreshHADevices(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }, 1, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    protected boolean isRefreshExternal() {
        return false;
    }

    @Override
    public void setIfHAShouldBeRefreshed(boolean isHAShouldBeRefreshed) {
        this.isHAShouldBeRefreshed = isHAShouldBeRefreshed;
    }

    @Override
    public void refreshHADevices(Context context) {
        if (!RGSystem.getInstance().hasSmartHome()) {
            return;
        }

        if (isRefreshingHADevices) {
            return;
        }

        if (!ICAPI.isNetworkConnected())
            return;

        // When no device list exists yet, the first load is handed to the HA manager and the flag
        // is not set.
        if (RGSystem.getInstance().getHaManager().getDevices() == null) {

            RGSystem.getInstance().getHaManager().getHADevices(context);

            return;
        }

        isRefreshingHADevices = true;
        WeakReference<SystemRefreshManager> weakReference = new WeakReference<>(this);
        WeakReference<Context> contextWeakReference = new WeakReference<>(context);
        // Needs a running scheduler, so this is only usable after startAutoStatusRefresh.
        scheduler.execute(() -> {
            final RGUser rgUser = RGUser.getInstance();
            final RGSystem rgSystem = RGSystem.getInstance();
            final ICAPI icapi = new ICAPI();
            if (!ICAPI.canReturnResponseToActivity()) {
                isRefreshingHADevices = false;
                return;
            }
            if (!icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword())) {
                isRefreshingHADevices = false;
                return;
            }

            ResponseProtoBuf deviceArray = icapi.haRequest(
                    rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    rgUser.getICAPISessionId(rgUser.getUserName()),
                    rgUser.getICAPISiteId(rgUser.getUserName()),
                    "GET",
                    "device/",
                    null);

            if (deviceArray.getResponse() != null) {
                try {
                    // A protobuf parse failure skips the broadcast and listener notification but
                    // still reaches the flag reset below.
                    RiscoProtoBuffer.DeviceArray devicesArr = RiscoProtoBuffer.DeviceArray.parseFrom(deviceArray.getResponse());
                    RGSystem.getInstance().getHaManager().updateData(devicesArr);
                    Context context1 = contextWeakReference.get();
                    // With the Context gone, the new data is kept but no broadcast is sent and
                    // listeners are not told.
                    if (context1 == null) {
                        isRefreshingHADevices = false;
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction("risco.homeautomation.devices.broadcast");
                    context1.sendBroadcast(intent);
                    onSystemRefresh("risco.homeautomation.devices.broadcast");
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }

            // Clears the flag through a weak reference; if the manager was collected, there is no
            // flag left to clear.
            SystemRefreshManager refreshManager = weakReference.get();
            if (refreshManager == null) return;
            refreshManager.isRefreshingHADevices = false;
        });
    }

    @Override
    public void startAutoStatusRefresh(Context context) {
        // Returns at once while a cycle is running, so repeated calls create only one scheduler.
        if (isAutoRefreshOn) return;

        // Clears guards that a task stopped by shutdownNow may have left set, and zeroes
        // lastUpdateTime so the first tick is not throttled.
        isRefreshingEventLog = false;
        isRefreshingHADevices = false;
        isAutoRefreshOn = true;
        lastUpdateTime = 0;

        shouldGetStatusFromPanel = true;
        scheduler = Executors.newSingleThreadScheduledExecutor();

        try {
            WeakReference<Context> weakReference = new WeakReference<>(context);
            // Initial delay 0, so the first tick runs at once. The Context is held weakly, and
            // ticks stop doing anything once it is collected.
            scheduler.scheduleAtFixedRate(() -> {
                        Context context1 = weakReference.get();
                        if (context1 == null) return;
                        conditionalRefreshSystem(context1);
                    }
                    , 0, SECONDS_BETWEEN_REFRESH, TimeUnit.SECONDS);

        } catch (RejectedExecutionException e) {
            if (LogDebug.isDebug())
                e.printStackTrace();
        }
    }

    @Override
    public boolean isAutoRefreshRunning() {
        return isAutoRefreshOn;
    }


    @Override
    public void stopAutoStatusRefresh() {
        // Clearing the flag first makes a refreshSystemStatus already running return at its next
        // check; shutdownNow drops queued tasks and interrupts the running one.
        isAutoRefreshOn = false;
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

    }

    @Override
    public void setRefreshingQuickButtonsDisabled(boolean isRefreshingQuickButtonsDisabled) {
        this.isRefreshingQuickButtonsDisabled = isRefreshingQuickButtonsDisabled;
    }

    @Override
    public void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel) {
        this.shouldGetStatusFromPanel = shouldGetStatusFromPanel;
    }

    @Override
    public synchronized void addOnSystemRefreshListener(OnSystemRefresh listener) {
        if (mArrayOnSystemRefreshListeners == null) {
            mArrayOnSystemRefreshListeners = new ArrayList<>();
        }
        // Duplicates are not checked, so the same listener added twice is notified twice until
        // removed.
        mArrayOnSystemRefreshListeners.add(new WeakReference(listener));
    }

    @Override
    public synchronized void removeOnSystemRefreshListener(OnSystemRefresh listerner) {
        if (mArrayOnSystemRefreshListeners == null || listerner == null) {
            return;
        }
        int len = mArrayOnSystemRefreshListeners.size();
        // After each removal, i and len step back so the element that moved into slot i is
        // checked. For example, [A, cleared, B] with B removed: i=1 drops the cleared entry, B
        // moves to slot 1 and is removed next, leaving [A].
        for (int i = 0; i < len; i++) {
            OnSystemRefresh ptr = mArrayOnSystemRefreshListeners.get(i).get();
            if (ptr == null) {
                mArrayOnSystemRefreshListeners.remove(i);
                len--;
                i--;
            } else if (listerner.equals(ptr)) {
                mArrayOnSystemRefreshListeners.remove(i);
                len--;
                i--;
            }
        }
    }

    @Override
    public synchronized void onSystemRefresh(String what) {
        if (mArrayOnSystemRefreshListeners == null) {
            return;
        }
        int len = mArrayOnSystemRefreshListeners.size();
        for (int i = 0; i < len; i++) {
            OnSystemRefresh ptr = mArrayOnSystemRefreshListeners.get(i).get();
            if (ptr == null) {
                mArrayOnSystemRefreshListeners.remove(i);
                len--;
                i--;
            } else {
                ptr.onSystemRefresh(what);
            }
        }
    }
}
