/*
 * Application object that starts the app's SDKs and services in onCreate, then serves as shared
 * state for the rest of the app through the static instance returned by getCurrentInstance.
 * Activity lifecycle callbacks count started activities to tell foreground from background, and
 * keep a table of flags for each activity class. A connectivity receiver forwards every network
 * broadcast to registered listeners, and a screen receiver mirrors screen on and off into
 * wasScreenOn. One TcInputDataSaver is loaded from SharedPreferences at startup and can be written
 * back with saveObject, stored as URL-encoded Java serialization.
 */
package com.fendavel.irisco;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.fendavel.irisco.chimesetup.TecomEventBus;
import com.fendavel.irisco.pushnotifications.JpushDummy;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.DahuaSDK;
import com.fendavel.irisco.utils.DisplayModeIdleReceive;
import com.fendavel.irisco.utils.UncaughtExceptionHandlerRisco;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGAnalytics;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.bribevel.doorbell.TcSendCommandHandle;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class RiscoApplication extends AnalyticsApplication implements Application.ActivityLifecycleCallbacks {

    private boolean   mLockConnection;

    private boolean isViewerActivityShown;

    /**
     * Receiver for connectivity broadcasts. It keeps the last known state and reports it to the
     * application on every broadcast, whether or not the state changed.
     */
    private class NetworkMonitor extends BroadcastReceiver {
        private RiscoApplication application = null;
        /**
         * Starts true, so a broadcast that reports neither state is treated as up.
         */
        private boolean connected = true;

        private NetworkMonitor(RiscoApplication application) {
            this.application = application;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts without extras are ignored and leave the state as it was.
            if (intent == null || intent.getExtras() == null)
                return;

            ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = manager.getActiveNetworkInfo();

            // An active, connected network means up. Down is set only when the broadcast
            // explicitly reports no connectivity. In any other case, such as a network that is
            // still connecting, the previous value is kept and announced again.
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                connected = false;
            }

            if (connected == true) {
                application.notifyNetworkUp();
            } else {
                application.notifyNetworkDown();
            }
        }
    }

    /**
     * Callbacks are delivered by notifyNetworkUp and notifyNetworkDown while the listener list is
     * locked.
     */
    public interface NetworkMomitorListener {
        public void didNetworkUp();

        public void didNetworkDown();
    }

    private static final String TAG = "RiscoApplication";

    /**
     * Static flag that callers set and read through setPaused and isPaused; nothing in this class
     * changes it.
     */
    private static boolean m_IsPaused;
    /**
     * Set partway through onCreate; getCurrentInstance returns null before that point.
     */
    private static RiscoApplication m_RiscoApp;

    private ArrayList<NetworkMomitorListener> networkListeners = new ArrayList<NetworkMomitorListener>();
    private NetworkMonitor                    networkMonitor   = null;

    public static boolean isPaused() {
        return m_IsPaused;
    }

    public static void setPaused(boolean isPaused) {
        m_IsPaused = isPaused;
    }

    /**
     * These are the values of mAppState. It is TERMINATED from onCreate until the first activity
     * starts, then FOREGROUND or BACKGROUND as the started count crosses zero.
     */
    public static final int	APP_STATE_FOREGROUND = 1000;
    public static final int	APP_STATE_BACKGROUND = 1001;
    public static final int	APP_STATE_TERMINATED = 1002;


    /**
     * Flags for one activity class, stored in activitiesState under the class's simple name.
     */
    class ActivityLiveState {
        private boolean isCreated;
        private boolean isStarted;
        private boolean isInForeround;
        private String  name;

        public ActivityLiveState(String name) {
            this.name = name;
            this.isCreated = true;
            this.isStarted = false;
        }
    };

    private int mAppState;
    /**
     * Number of activities between onStart and onStop. Example: A starts (0 to 1, foreground), B
     * starts (2), A stops (1), B stops (0, background).
     */
    private int mNumStarted;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Entries are keyed by simple class name, so every instance of the same activity class
        // shares one entry. A class that is created again reuses its entry, and only its created
        // flag is set again.
        if(!this.activitiesState.containsKey(activity.getClass().getSimpleName()))
            this.activitiesState.put(activity.getClass().getSimpleName(), new ActivityLiveState(activity.getClass().getSimpleName()));
        else {
            this.activitiesState.get(activity.getClass().getSimpleName()).isCreated = true;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        if (mNumStarted == 0) {
            // going to foreground
            mAppState = APP_STATE_FOREGROUND;
        }
        mNumStarted++;

        // Only classes already seen in onActivityCreated are tracked; other classes are ignored
        // here and in the callbacks below.
        if(this.activitiesState.containsKey(activity.getClass().getSimpleName()))
            this.activitiesState.get(activity.getClass().getSimpleName()).isStarted = true;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if(this.activitiesState.containsKey(activity.getClass().getSimpleName()))
            this.activitiesState.get(activity.getClass().getSimpleName()).isStarted = false;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if(this.activitiesState.containsKey(activity.getClass().getSimpleName()))
            this.activitiesState.get(activity.getClass().getSimpleName()).isStarted = false;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mNumStarted--;
        if (mNumStarted == 0) {
            // going to background
            mAppState = APP_STATE_BACKGROUND;
        }

        // Stopping clears both flags, so isActivityLive stays false until the class is created and
        // started again.
        if(this.activitiesState.containsKey(activity.getClass().getSimpleName())) {
            this.activitiesState.get(activity.getClass().getSimpleName()).isStarted = false;
            this.activitiesState.get(activity.getClass().getSimpleName()).isCreated = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    /**
     * Hashtable is synchronized, so each single get or put call needs no outer lock.
     */
    private Hashtable<String, ActivityLiveState> activitiesState = new Hashtable<String, ActivityLiveState>();

    /**
     * True only when the activity's class has an entry whose created and started flags are both
     * set; unknown classes give false.
     */
    public boolean isActivityLive(Activity activity)
    {
        if(this.activitiesState.containsKey(activity.getClass().getSimpleName()))
        {
            ActivityLiveState state = this.activitiesState.get(activity.getClass().getSimpleName());
            return state.isCreated && state.isStarted;
        }
        else
            return false;
    }

    /**
     * True from onCreate until the first activity start, since the state never goes back to
     * terminated after that.
     */
    public boolean isAppTerminated() {
        return mAppState==APP_STATE_TERMINATED;
    }

    public boolean isAppInForeground() {
        return mAppState==APP_STATE_FOREGROUND;
    }

    /**
     * Manual call flag and peer id. setManualCall(boolean, Object) sets both, and the one-argument
     * overload sets only the flag.
     */
    private boolean ismanualCall = false;
    private Object  mManualCallPeerId = null;

    public void setManualCall(boolean ismanualCall, Object peerId) {

        this.ismanualCall = ismanualCall;
        mManualCallPeerId = peerId;
    }

    private Activity  mCurrentActivity = null;

    public Activity getCurrentActivity() { return mCurrentActivity; }
    public void setCurrentActivity(Activity activity) { mCurrentActivity = activity; }

    /**
     * Optional alarm screen owner registered from outside. stopAlarm does nothing while it is null
     * and swallows any exception thrown while removing the screen.
     */
    private AlarmManager alarmManager = null;

    public void registerAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public void stopAlarm() {
        try {
            if (alarmManager != null)
                alarmManager.removeAlarmScreen();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayModeIdleReceive.init(this);

        // This receiver is registered before m_RiscoApp is set, and it reaches the instance
        // through getCurrentInstance only when a broadcast arrives.
        dispayChaneReceiver = new ScreenReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(dispayChaneReceiver, intentFilter);

        DahuaSDK.initSDK();

        DoorbellUtils.initializeSDK();

        RGAnalytics.initialize(this);
        ICAPI.setContext(this);
        initPushServices(this);

        CommonUtils.getInstance().setContext(this);

        RiscoApplication.m_RiscoApp = this;

        // A crash of the main thread opens the crash report screen, then goes on to the handler
        // the thread had (captured by the constructor, so it is set per thread, not as default).
        Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandlerRisco(this));

        // The color map is built only once; later calls keep the existing instance.
        if(RGColorMap.getInstance() == null)
            RGColorMap.initialize(this);

        RGSystem.getInstance(this);

        this.networkMonitor = new NetworkMonitor(this);

        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver gets the current state soon
        // after registration.
        registerReceiver(this.networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        TecomEventBus.getDefault();

        // Must run before any caller uses getInputData, which returns null until then.
        initData();

        // Set after the startup work and before the callbacks are registered, so the first
        // onActivityStarted moves the app to foreground.
        mAppState = APP_STATE_TERMINATED;

        registerActivityLifecycleCallbacks(this);

        TcSendCommandHandle.getInstance().initCommand();

        // Enables the MainScreen component on every launch. DONT_KILL_APP lets the change apply
        // without stopping this process.
        ComponentName alias =  new ComponentName(this, "com.fendavel.irisco.MainScreen");

        Log.d("RiscoApplication", "Component name = " + alias);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        RingEventProcess.initialize(this);
        RiscoPay.confirmSubscription(this);
    }

    public static RiscoApplication getCurrentInstance() {
        return m_RiscoApp;
    }

    private void initPushServices(Context context) {
        // JPush is used only when Google Play services are unavailable
        if (!RGUser.checkPlayServices(context)) {
            JpushDummy.setDebugMode(true);
            JpushDummy.init(this);
        }
    }

    public static void configureJPush(Context context) {
        JpushDummy.configureJPush(context);
    }

    /**
     * enable MultiDex support
     * @param base application context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Adds a listener once; registering the same object again is ignored.
     */
    public void registerNetworkListener(NetworkMomitorListener listener) {
        synchronized (this.networkListeners) {
            if (this.networkListeners.contains(listener) == false) {
                this.networkListeners.add(listener);
            }
        }
    }

    public void unregisterNetworkListener(NetworkMomitorListener listener) {
        synchronized (this.networkListeners) {
            if (this.networkListeners.contains(listener) == true) {
                this.networkListeners.remove(listener);
            }
        }
    }

    /**
     * Calls each listener on the receiver's thread while holding the list lock, so register and
     * unregister calls from other threads wait until delivery ends.
     */
    private void notifyNetworkUp() {
        synchronized (this.networkListeners) {
            for (NetworkMomitorListener listener: this.networkListeners) {
                listener.didNetworkUp();
            }
        }
    }

    private void notifyNetworkDown() {
        synchronized (this.networkListeners) {
            for (NetworkMomitorListener listener: this.networkListeners) {
                listener.didNetworkDown();
            }
        }
    }

    /**
     * Loaded by initData and replaced by setInputData. saveObject writes whatever object it is
     * given, which need not be this one.
     */
    private TcInputDataSaver tcData;
    /**
     * Any failure to read or decode the stored string leaves a new TcInputDataSaver. Example: on
     * first run getObject returns null, URLDecoder.decode throws, and the last catch supplies the
     * new object.
     */
    private void initData() {

        try {
            tcData = deSerialization(getObject());
            Log.d("tst", tcData.toString());
        } catch (IOException e) {
            e.printStackTrace();
            tcData = new TcInputDataSaver();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            tcData = new TcInputDataSaver();
        } catch (Exception e) {
            tcData = new TcInputDataSaver();

            e.printStackTrace();
        }
    }

    /**
     * Serializes the object to bytes. ISO-8859-1 then maps each byte to one char from 0 to 255,
     * and URL encoding turns that into plain text for SharedPreferences.
     */
    private String serialize(TcInputDataSaver tcInputDataSaver ) throws IOException {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bo);
        oos.writeObject(tcInputDataSaver);

        String encodeObject = bo.toString("ISO-8859-1");
        encodeObject = URLEncoder.encode(encodeObject, "UTF-8");


        oos.close();
        bo.close();

        Log.d("tst", "serialize str =" + encodeObject);



        return encodeObject;

    }
    /**
     * Reverses serialize: the string is URL-decoded, then ISO-8859-1 turns each char back into the
     * same byte before the object is read.
     */
    private TcInputDataSaver deSerialization(String str ) throws IOException, ClassNotFoundException {

        str = URLDecoder.decode(str, "UTF-8");
        ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes( "ISO-8859-1"));
        ObjectInputStream is = new ObjectInputStream(in);

        TcInputDataSaver tcInputDataSaver = (TcInputDataSaver)is.readObject();

        is.close();
        in.close();
        return tcInputDataSaver;

    }

    /**
     * Stores an already serialized string under the key that getObject reads; commit writes
     * synchronously.
     */
    public void saveObject(String strObject){
        SharedPreferences sharedPref = getSharedPreferences("TcInputDataSaver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("TcInputDataSaver", strObject);
        editor.commit();
    }

    /**
     * If serialization throws, an empty string is stored. The next startup then fails to decode it
     * and falls back to a new TcInputDataSaver.
     */
    public void saveObject(TcInputDataSaver tcInputDataSaver){
        String strObject = "";
        try {
            strObject = serialize(tcInputDataSaver);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPref = getSharedPreferences("TcInputDataSaver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("TcInputDataSaver", strObject);
        editor.commit();
    }
    /**
     * Returns null when nothing has been saved yet.
     */
    String getObject(){

        SharedPreferences sharedPref = getSharedPreferences("TcInputDataSaver", Context.MODE_PRIVATE);

        return sharedPref.getString("TcInputDataSaver", null);
    }

    public TcInputDataSaver getInputData() {
        return tcData;
    }

    public void setInputData(TcInputDataSaver tcData) {
        this.tcData = tcData;
    }

    public boolean isManualCall() {
        return ismanualCall;
    }

    public void setManualCall(boolean ismanualCall) {
        this.ismanualCall = ismanualCall;
    }

    /**
     * A missing peer id is replaced by an empty string and kept, so callers never get null.
     */
    public Object getManualCallPeerId() {
        if(mManualCallPeerId == null) {
            mManualCallPeerId = "";
        }
        return mManualCallPeerId;
    }

    public void lockConnection(boolean value) {
        mLockConnection = value;
    }

    public boolean isViewerActivityShown() {
        return isViewerActivityShown;
    }

    public void setViewerActivityShown(boolean viewerActivityShown) {
        isViewerActivityShown = viewerActivityShown;
    }


    /**
     * Forwards screen broadcasts to onScreenOff and onScreenOn on the application instance.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                RiscoApplication.getCurrentInstance().onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                RiscoApplication.getCurrentInstance().onScreenOn();
            }
        }

    }

    private ScreenReceiver dispayChaneReceiver;
    /**
     * Starts true and follows the last screen broadcast: false after screen off, true after screen
     * on.
     */
    public boolean wasScreenOn = true;

    private void onScreenOff() {
        if (wasScreenOn) {
            wasScreenOn = false;
        }
    }

    private void onScreenOn() {
        if(!wasScreenOn){
            wasScreenOn = true;
        }
    }

}
