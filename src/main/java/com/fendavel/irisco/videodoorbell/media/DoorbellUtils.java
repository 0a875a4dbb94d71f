/*
 * Keeps a static map, keyed by MAC address, of the doorbells that have been sent a cloud login,
 * and drives the doorbell SDK's setup, login and logout around it. getDoorbells takes the
 * doorbells from the current site details and falls back to the JSON cached on disk for the
 * current panel. getDoorbell(ctx, target) matches a target string against the active doorbell and
 * then against that list. The login overloads add to the map and send a login carrying the
 * account, password and push token; refreshLogins resends it for every mapped doorbell; logout
 * clears the map, ends any video session and sends a logout per listed doorbell. Every method that
 * touches the map locks on the map itself.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.TcP2PHandle;
import com.bribevel.doorbell.cloud.TcEACLoginPresener;
import com.bribevel.doorbell.cloud.TcEACLogoutPresener;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils with all doorbell related functions
 */
public class DoorbellUtils {

    private static String TAG = DoorbellUtils.class.getSimpleName();
    /**
     * Presence of a MAC key means a login was already sent, which the non-forced logins use to
     * skip repeats; the map also serves as the lock object.
     */
    private static Hashtable<String, RiscoDoorbell> doorbells = new Hashtable<>();
    /**
     * Set only once the SDK reports success, and read and written only inside the synchronized
     * initializeSDK.
     */
    private static boolean isSDKInitialized = false;
    /**
     * Posts login and completion callbacks onto the main thread, whatever thread the SDK observer
     * runs on.
     */
    private static Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Never returns null: with no site list and no cache it returns an empty list, and on a JSON
     * error it returns the entries parsed before the bad one.
     */
    public static ArrayList<RiscoDoorbell> getDoorbells(Context ctx) {
        ArrayList<RiscoDoorbell> doorbells = null;
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem != null) {
            SiteGetDetails siteDetails = rgSystem.getSiteDetails();
            if (siteDetails != null) {
                // get doorbells from site details
                doorbells = siteDetails.getDoorbells();
            }
        }
        // An empty site list counts the same as none, so the disk cache is used.
        if (doorbells == null || doorbells.size() == 0) {
            // get doorbells from local storage
            DataStorageManager disk = new DataStorageManager(ctx);
            String data = disk.getCurrentPanelData("doorbells");
            doorbells = new ArrayList<>();
            if (data != null) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsObj = array.getJSONObject(i);
                        RiscoDoorbell doorbell = new RiscoDoorbell();
                        doorbell.fromJson(jsObj);
                        doorbells.add(doorbell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return doorbells;
    }

    /**
     * Assumes RGSystem.getInstance() is non-null, unlike getDoorbells, and returns the active
     * doorbell or null.
     */
    public static RiscoDoorbell getDoorbell() {
        RGSystem rgSystem = RGSystem.getInstance();
        RiscoDoorbell riscoDoorbell = rgSystem.getRiscoDoorbell();
        if (riscoDoorbell != null) {
            return riscoDoorbell;
        } else return null;
    }

    /**
     * Tries an exact, case-insensitive "uid@domain" match on the active doorbell first, then the
     * first listed doorbell whose uid occurs in target (case-sensitive) or whose MAC occurs in it
     * (case-insensitive). Example: target "abc123@dom" matches a doorbell with uid "abc123".
     */
    public static RiscoDoorbell getDoorbell(Context ctx, String target) {
        RGSystem rgSystem = RGSystem.getInstance();
        RiscoDoorbell riscoDoorbell = rgSystem.getRiscoDoorbell();
        if (riscoDoorbell != null) {
            String vdbDomain = riscoDoorbell.getVdbUid() + "@" + riscoDoorbell.getDomain();
            if (vdbDomain.equalsIgnoreCase(target)) {
                return riscoDoorbell;
            }
        }
        ArrayList<RiscoDoorbell> doorbells = getDoorbells(ctx);
        for (int i = 0; i < doorbells.size(); i++) {
            RiscoDoorbell doorbell = doorbells.get(i);
            // An entry with a null uid or MAC throws here and is skipped, including its MAC check,
            // and the loop moves on; null is returned when nothing matches.
            try {
                if (target.contains(doorbell.getVdbUid())) {
                    return doorbell;
                }
                if (target.toLowerCase().contains(doorbell.getMac().toLowerCase())) {
                    return doorbell;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Refresh doorbell logins.
     */
    public static void refreshLogins() {
        synchronized (doorbells) {
            for (RiscoDoorbell doorbell : doorbells.values()) {
                String account = doorbell.getAccount();
                String password = doorbell.getPassword();
                TcInputDataSaver input = new TcInputDataSaver();
                input.setUserAccount(account);
                input.setUserPassword(password);
                // The push token is read from RGUser, so it is created from the application when
                // absent.
                if (RGUser.getInstance() == null) {
                    RGUser.initialize(RiscoApplication.getCurrentInstance());
                }
                String fcmToken = RGUser.getInstance().getRegistrationIdForSending();
                Log.d("RingEventProcess, ", fcmToken);
                input.setmFCMToken(fcmToken);
                TcEACLoginPresener tcEACLoginPresener = new TcEACLoginPresener();
                tcEACLoginPresener.doExcute(input);
            }
        }
    }

    /**
     * Login with doorbell.
     *
     * @param list a list of doorbells, will take only first one
     */
    public static void login(ArrayList<RiscoDoorbell> list) {

        synchronized (doorbells) {
            if (list == null || list.size() == 0) return;
            RiscoDoorbell doorbell = list.get(0);
            if (!doorbells.containsKey(doorbell.getMac())) {
                // do not log in again if doorbell already logged in.
                doorbells.put(doorbell.getMac(), doorbell);
                String account = doorbell.getAccount();
                String password = doorbell.getPassword();
                TcInputDataSaver input = new TcInputDataSaver();
                input.setUserAccount(account);
                input.setUserPassword(password);
                if (RGUser.getInstance() == null) {
                    RGUser.initialize(RiscoApplication.getCurrentInstance());
                }
                String fcmToken = RGUser.getInstance().getRegistrationIdForSending();
                input.setmFCMToken(fcmToken);
                RiscoApplication.getCurrentInstance().setInputData(input);
                TcEACLoginPresener tcEACLoginPresener = new TcEACLoginPresener();
                tcEACLoginPresener.setObserver((obj) -> {
                    Log.d("RingEventProcess, ", obj + "");
                });
                tcEACLoginPresener.doExcute(input);
            }
        }
    }

    /**
     * Logout doorbell.
     */
    public static void logout(ArrayList<RiscoDoorbell> list) {
        if (list != null && list.size() != 0) {
            synchronized (doorbells) {
                doorbells.clear();
                FragmentUtils.releaseVDB();
                DoorbellHandle doorbellHandle = DoorbellHandle.getCallHandler();
                if (doorbellHandle != null) {
                    doorbellHandle.stopSession();
                }
                for (int i = 0; i < list.size(); i++) {
                    RiscoDoorbell doorbell = list.get(i);
                    String account = doorbell.getAccount();
                    doorbell.getPassword();
                    TcInputDataSaver loginInput = new TcInputDataSaver();
                    loginInput.setUserAccount(account);
                    TcEACLogoutPresener tcEACLogoutPresener = new TcEACLogoutPresener();
                    tcEACLogoutPresener.doExcute(loginInput);
                }
            }
        }
    }

    /**
     * Initialize doorbell SDK.
     */
    public static synchronized void initializeSDK() {
        if (!isSDKInitialized) {
            int ret = SDKConfig.getInstance().initialSDKDomains("c2c.doorbell-dev.example", "YOUR_APP_ID");
            if (ret == 1) {
                TcDataInitManager.getInstance().initializeBronciWebAPI();
                TcP2PHandle.getInstance().setLocalAuthentication(SDKConfig.getInstance().getAppLocalAcc(), SDKConfig.getInstance().getAppLocalPwd(), 0);
                isSDKInitialized = true;
            }
            Log.d(TAG, "Doorbell SDK initilize status " + (isSDKInitialized ? "OK" : "FAILURE"));
        }
    }

    /**
     * Login into a {@link RiscoDoorbell}
     *
     * @param doorbell   - {@link RiscoDoorbell}
     * @param completion - callback when complete
     */
    public static void login(RiscoDoorbell doorbell,
                             RiscoDoorbell.RiscoDoorbellLoginCompletion completion) {
        // Non-forced: a doorbell whose MAC is already mapped is not logged in again.
        login(doorbell, false, completion);
    }

    /**
     * Login into a {@link RiscoDoorbell}
     *
     * @param doorbell   - {@link RiscoDoorbell}
     * @param force      - true -> force login when doorbell already logged in.
     * @param completion - callback when complete
     */
    public static void login(RiscoDoorbell doorbell, boolean force,
                             RiscoDoorbell.RiscoDoorbellLoginCompletion completion) {
        // With force the request is sent even when mapped, replacing the entry. Both branches
        // report success as true with a null second argument on the main thread; in the login
        // branch this happens when the observer fires, whatever object it receives.
        synchronized (doorbells) {
            if (force || !doorbells.containsKey(doorbell.getMac())) {
                doorbells.put(doorbell.getMac(), doorbell);
                String account = doorbell.getAccount();
                String password = doorbell.getPassword();
                TcInputDataSaver input = new TcInputDataSaver();
                input.setUserAccount(account);
                input.setUserPassword(password);
                if (RGUser.getInstance() == null) {
                    RGUser.initialize(RiscoApplication.getCurrentInstance());
                }
                String fcmToken = RGUser.getInstance().getRegistrationIdForSending();
                Log.d("RingEventProcess, ", fcmToken);
                input.setmFCMToken(fcmToken);
                // Kept as the application's doorbell data, which the doorbell screens read the account from.
                RiscoApplication.getCurrentInstance().setInputData(input);
                TcEACLoginPresener tcEACLoginPresener = new TcEACLoginPresener();
                tcEACLoginPresener.setObserver((obj) -> {
                    Log.d("RingEventProcess, ", obj + "");
                    mainThread.post(() -> completion.onLoginCompletion(true, null));
                });
                tcEACLoginPresener.doExcute(input);
            } else {
                mainThread.post(() -> completion.onLoginCompletion(true, null));
            }
        }
    }
}
