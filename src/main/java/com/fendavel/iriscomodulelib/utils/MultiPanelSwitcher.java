/*
 * Switches the app from the signed-in account to a stored panel account. switchToNewPanel looks up
 * the stored panel and signs its account in on an ICAPI worker thread, fetching its sites there.
 * It then posts to the main thread, where switchAndLoadSite swaps the accounts, loads the picked
 * site and tells the listener. A second path, switchData, copies panel state, event logs,
 * followers, cameras and home-automation devices, groups and rules held in this object's fields
 * into RGSystem and RGUser. requestNewHAData fills those HA fields through a chain of
 * authenticated requests and ends in switchData, either with the lists or after clearing them. The
 * context, listener and newPanel fields are set at the start of a switch and read by every later
 * step, so a second call on the same instance overwrites them.
 */
package com.fendavel.iriscomodulelib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.protobuf.InvalidProtocolBufferException;
import com.homeguard.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.RuleTrigger;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.GetRuleTriggers;
import com.fendavel.irisco.wuws.response.ResponseState;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

public class MultiPanelSwitcher {
    private static final String TAG = "MultiPanelSwitcher";

    public interface MultiPanelSwitcherListener{
        void onPanelSwitchDone();
        void onPanelSwitchFailed(String message);
    }

    /**
     * Set by switchToNewPanel and read later by the worker and main-thread runnables and by
     * switchData; its user name picks the account to switch to.
     */
    private ControlPanel newPanel;
    /**
     * This field and the five after it are copied into RGSystem and RGUser by switchData.
     */
    private ControlPanelState cpStatus;
    private ArrayList<ControlPanelEvent> logRecords;
    private int logsOnServer;
    private ArrayList<Follower> alerts;
    private SiteGetDetails customerDetails;
    private boolean isPanelOnline;
    private Date lastStatusUpdate;
    private Context context;
    private MultiPanelSwitcherListener listener;
    /**
     * Carries worker results back to the main thread before account state or the listener is
     * touched in switchToNewPanel and switchAndLoadSite.
     */
    private Handler mHandlerMain = new Handler(Looper.getMainLooper());


    // HA members
    private ControlPanelGetState controlPanelGetStateResponse;
    /**
     * Filled by requestNewHAData in the order devices, groups, rules; groups are built from
     * devices, so devices must be set first.
     */
    private ArrayList<RiscoProtoBuffer.Device> devices;
    private ArrayList<RiscoProtoBuffer.Group> groups;
    private ArrayList<RiscoProtoBuffer.Rule> rules;

    /**
     * The listener may be null. onPanelSwitchFailed is reported, on the main thread, when no stored
     * panel matches panelId, its info is not valid, its account can't sign in or none of its sites
     * is known; the signed-in account then stays as it was.
     */
    public void switchToNewPanel(String panelId, Context cont, MultiPanelSwitcherListener list){
        // Stored in fields because the worker and posted runnables read them rather than the
        // parameters.
        context = cont;
        listener = list;
        newPanel = new MultiPanelManager(context).getPanelForUser(panelId);
        if(newPanel != null && newPanel.isValidInfo()){
            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RGSystem rgSystem = RGSystem.getInstance();
                    RGUser rgUser = RGUser.getInstance();
                    String userName = newPanel.getUsername();

                    // The picked account signs in beside the signed-in one (tokens are kept per
                    // user name). As at sign-in: the account's own sites, and its user info read
                    // anew by loadSiteData. With no site saved for it (never opened here, or signed
                    // out since) its only site is opened, as the launch does. The cached site list
                    // stays the signed-in account's until the switch.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // The signed-in account's cached list is read before siteGetAll runs, because
                    // the value is read again after that call and must then be put back.
                    String cachedSites = sp.getString(ConstantsRisco.PREF_siteGetAll, null);
                    ICAPI icapi = new ICAPI();
                    // authenticateApi is given no activity; the tokens it stores under userName
                    // are read back by the siteGetAll call. If sign-in fails, sites stays null.
                    boolean signedIn = icapi.authenticateApi(null, userName, newPanel.getPassword());
                    ArrayList<Site> sites = signedIn ? icapi.siteGetAll(rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(userName),
                            rgUser.getAuthorizationToken(userName)).getSites() : null;
                    // An account with exactly one site gets that site saved only when none is
                    // stored yet. With two or more sites and none saved, siteKnown stays false and
                    // the switch fails.
                    if (rgUser.getICAPISiteId(userName) == null && sites != null && sites.size() == 1) {
                        rgUser.setICAPISiteId(String.valueOf(sites.get(0).getId()), userName);
                    }
                    // Whatever is cached now is taken as the picked account's list, and the
                    // earlier value is written back; a null earlier value removes the key, as
                    // putString with null does.
                    String newSites = sp.getString(ConstantsRisco.PREF_siteGetAll, null);
                    sp.edit().putString(ConstantsRisco.PREF_siteGetAll, cachedSites).apply();

                    // Sign-in is required too, so a site id left from an earlier session does not
                    // count when authentication fails.
                    boolean siteKnown = signedIn && rgUser.getICAPISiteId(userName) != null;
                    mHandlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            if (siteKnown) {
                                switchAndLoadSite(sites, newSites);
                            } else {
                                // switchToPanel has not run on this path, so the signed-in account
                                // and its cached sites are unchanged.
                                announceOnSystemError(GeneralMethods.stringFromTASError(context, 0));
                            }
                        }
                    });
                }
            });
        }
        else{
            announceOnSystemError(GeneralMethods.stringFromTASError(context, 0));
        }

    }

    /**
     * Runs on the main thread once the picked account has signed in and its site is known: the
     * accounts are switched, the picked one gets its sites and their cached list, and its site is
     * loaded.
     */
    private void switchAndLoadSite(ArrayList<Site> sites, String sitesJson){
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        // stop auto refresh at this point
        rgSystem.stopAutoStatusRefresh();
        // The signed-in account moves into the stored panels and the picked one takes its
        // place with its PIN. It signs the old account out, so it runs before ICAPI's
        // executors are used again.
        new MultiPanelManager(context).switchToPanel(newPanel.getUsername());
        rgSystem.setArraySites(sites);
        // Clears the old account's details so they aren't shown for the new one before
        // loadSiteData reads them.
        rgSystem.setUserInfo(null);
        // The picked account's list, read in switchToNewPanel, now becomes the cached one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ConstantsRisco.PREF_siteGetAll, sitesJson).apply();
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                // siteKnown guaranteed a saved site id for this user before this method was
                // posted, so the id is parsed as an integer here.
                rgSystem.loadSiteData(ConstantsRisco.getActivity(), Integer.parseInt(rgUser.getICAPISiteId(rgUser.getUserName())), false);
                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted back so the listener runs on the main thread; loadSiteData's
                        // outcome is not passed on.
                        if(listener != null){
                            listener.onPanelSwitchDone();
                        }
                    }
                });
            }
        });
    }


    /**
     * Completes a switch from the gathered fields. It swaps accounts, then pushes panel state, the
     * event log (with logsOnServer as the server count), followers, cameras and user details. It
     * then restarts auto refresh, resets the PIN entry time and finally notifies the listener.
     */
    private void switchData(){
        MultiPanelManager mpmanager = new MultiPanelManager(context);
        mpmanager.switchToPanel(newPanel.getUsername());

        RGSystem rgSystem = RGSystem.getInstance();

        rgSystem.setControlPanelState(cpStatus);
        rgSystem.addEventLogRecords(logRecords, logsOnServer, false);
        rgSystem.setArrayFollowers(alerts);
        rgSystem.setArrayIpCameras(customerDetails.getIpCameras());
        RGUser rgUser = RGUser.getInstance();
        rgUser.setUserDetails(customerDetails);
        rgSystem.setLastStatusUpdate(lastStatusUpdate);
        rgSystem.setPanelOnline(isPanelOnline);
        rgSystem.startAutoStatusRefresh();
        rgSystem.resetLastPinCodeEnterTime();

        // Without an HA manager the fetched devices, groups and rules are dropped.
        if (rgSystem.getHaManager() != null) {
            rgSystem.getHaManager().setDevices(devices);
            rgSystem.getHaManager().setGroups(groups);
            rgSystem.getHaManager().setRules(rules);
        }
        if(listener != null){
            listener.onPanelSwitchDone();
        }
    }

    /**
     * Decides how HA data is fetched before switchData and needs controlPanelGetStateResponse set
     * beforehand. When the response has HA enabled, switchData is left to the end of
     * requestNewHAData. With HA disabled the fetch still starts on a worker, and switchData also
     * runs at once on the calling thread.
     */
    private void checkForHAAndSwitchData()
    {
        if (RGSystem.getInstance().getControlPanelState()!= null)
        {
            if (RGSystem.getInstance().hasSmartHome() && controlPanelGetStateResponse.isHaEnabled())
            {
                // Only when the current site has smart home: its pending HA requests stop and its
                // lists are cleared before the new fetch.
                resetExistingHAData();
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            requestNewHAData();
                        } catch (InvalidProtocolBufferException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else if (!RGSystem.getInstance().hasSmartHome() && controlPanelGetStateResponse.isHaEnabled())
            {
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            requestNewHAData();
                        } catch (InvalidProtocolBufferException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else if( !(controlPanelGetStateResponse.isHaEnabled()) )
            {
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            requestNewHAData();
                        } catch (InvalidProtocolBufferException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Runs without waiting for the worker fetch started just above, so both may end in
                // switchData.
                switchData();
            }
            else
            {
                switchData();
            }
        }
        else
        {
            if( !(controlPanelGetStateResponse.isHaEnabled()) )
            {
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            requestNewHAData();
                        } catch (InvalidProtocolBufferException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                switchData();
            }
            else
            {
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            requestNewHAData();
                        } catch (InvalidProtocolBufferException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }


    private void resetExistingHAData()
    {

        // Does nothing when there is no HA manager.
        if(RGSystem.getInstance().getHaManager() != null) {
                RGSystem.getInstance().getHaManager().stopAllRequest();
                RGSystem.getInstance().getHaManager().setDevices(null);
                RGSystem.getInstance().getHaManager().setGroups(null);
                RGSystem.getInstance().getHaManager().setRules(null);
        }


    }


    /**
     * Runs on the worker that made the request. A 504 gateway timeout marks the panel offline; any
     * error then finishes the switch through resetAllHADataAndSwitch.
     */
    private void errorResponse(ResponseProtoBuf responseProtoBuff)
    {
        LogDebug.i(TAG, "errorResponse, onErrorResponse, message=" + responseProtoBuff.getErrorResponse());

        if (responseProtoBuff.getStatusCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
        {
            RGSystem.getInstance().getHaManager().setIsPanelOnLine(false);
        }

        resetAllHADataAndSwitch();

    }


    /**
     * Runs on an ICAPI worker. It re-authenticates the current user before each request and
     * fetches devices, then groups, then rules, and finally the rules' triggers. A failed
     * authentication returns without reaching switchData or the listener. An error response goes
     * through errorResponse, and a parse failure throws InvalidProtocolBufferException to the
     * caller.
     */
    private void requestNewHAData()throws InvalidProtocolBufferException
    {
        ResponseProtoBuf responseProtoBuff;
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();

        ICAPI icapi = new ICAPI();

        if (!icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword()))
            return;

        responseProtoBuff = icapi.haRequest(
                rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "GET",
                "device/info/",
                null);

        if (responseProtoBuff.getResponse() == null || responseProtoBuff.isError())
        {
            errorResponse(responseProtoBuff);
            return;
        }


        RiscoProtoBuffer.DeviceArray deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(responseProtoBuff.getResponse());

        devices = new ArrayList<>(deviceArray.getDeviceList());

        // A successful device read marks the panel online; errorResponse marks it offline only on
        // a 504.
        RGSystem.getInstance().getHaManager().setIsPanelOnLine(true);

        if (!icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword()))
            return;

        responseProtoBuff = icapi.haRequest(
                rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "GET",
                "group/",
                null);

        // Checked only after the group request: if results can't go back to the activity, it
        // returns without switching.
        if (!ICAPI.canReturnResponseToActivity())
            return;

        if (responseProtoBuff.getResponse() == null || responseProtoBuff.isError())
        {
            errorResponse(responseProtoBuff);
            return;
        }

        RiscoProtoBuffer.GroupArray groupArray = RiscoProtoBuffer.GroupArray.parseFrom(responseProtoBuff.getResponse());

        // The HA manager builds the group list from the server groups and the devices read above,
        // given the default group name string from resources.
        groups = rgSystem.getHaManager().setGroupsFromResponse2(groupArray.getGroupList(), devices, context.getString(R.string.default_group_name));

        if (!icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword()))
            return;

        responseProtoBuff = icapi.haRequest(
                rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "GET",
                "rule/",
                null);

        if (responseProtoBuff.getResponse() == null || responseProtoBuff.isError())
        {
            errorResponse(responseProtoBuff);
            return;
        }

        RiscoProtoBuffer.RuleArray rulesArray = RiscoProtoBuffer.RuleArray.parseFrom(responseProtoBuff.getResponse());
        rules = new ArrayList<>(rulesArray.getRuleList());

        // One RuleTrigger per rule, holding just its uid; for example, three rules give a request
        // list of three ids.
        ArrayList<RuleTrigger> verifyRuleList = new ArrayList<>();
        for (RiscoProtoBuffer.Rule rule : rules)
        {
            RuleTrigger ruleTr = new RuleTrigger();
            ruleTr.setRuleId(rule.getUid());
            verifyRuleList.add(ruleTr);
        }

        // With no rules there are no triggers to ask for. The manager's lists are cleared, then
        // switchData sets them again from the fields: the devices and groups just read and an
        // empty rule list.
        if (verifyRuleList.size() == 0)
        {
            resetAllHADataAndSwitch();
            return;
        }

        icapi = new ICAPI();
        if (!icapi.authenticate((Activity) context, rgUser.getUserName(), rgUser.getPassword()))
            return;

        GetRuleTriggers getRuleTriggersResponse = icapi.getRuleTriggers(
                rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                verifyRuleList);

        // Only the status of the trigger reply is copied, with the result forced to ASNoError, so
        // ICAPI.isError judges it by status alone.
        ResponseState copyResponse = new ResponseState();
        copyResponse.setStatus(getRuleTriggersResponse.getStatus());
        copyResponse.setResult(Result.ASNoError);

        if (!ICAPI.canReturnResponseToActivity())
            return;

        // Evaluated on the worker; the main-thread runnable uses only this final flag.
        final boolean isError = ICAPI.isError(ConstantsRisco.getActivity(), copyResponse);

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isError)
                {
                    resetAllHADataAndSwitch();
                }
                else
                {
                    // On success the triggers are merged into the rules list, which switchData
                    // then hands to the manager.
                    RGSystem.getInstance().getHaManager().addRuleTriggersToRules(rules, getRuleTriggersResponse);
                    switchData();
                }
            }
        });
    }

    /**
     * The listener may be null; the message is passed through unchanged.
     */
    private void announceOnSystemError(String error){
        if(listener != null){
            listener.onPanelSwitchFailed(error);
        }
    }

    /**
     * Clears the manager's lists before switchData, which sets them again from this object's
     * fields when an HA manager exists.
     */
    private void resetAllHADataAndSwitch()
    {
        RGSystem.getInstance().getHaManager().setDevices(null);
        RGSystem.getInstance().getHaManager().setGroups(null);
        RGSystem.getInstance().getHaManager().setRules(null);
        switchData();
    }
}
