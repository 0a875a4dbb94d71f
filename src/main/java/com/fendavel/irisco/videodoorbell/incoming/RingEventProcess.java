/*
 * Handles incoming video doorbell calls. A broadcast receiver sends ring intents to the
 * incoming-call activity and cancel intents to rejection, while a singleton holds the current ring
 * event and its listeners. Peer-to-peer SDK work runs in order on one background looper thread
 * that initialize creates, and listener callbacks are posted to the main looper. newConnection
 * runs init on that thread, which reuses a registration made within the last minute or registers
 * the doorbell account again, then logs in a ConnectDoorService. connectionTerminated releases the
 * wake lock and clears the event. A timestamped trace buffer started by wakeup collects steps
 * until the call ends.
 */
package com.fendavel.irisco.videodoorbell.incoming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norvevia.c2c.C2CEvent;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.DisplayModeIdleReceive;
import com.fendavel.irisco.videodoorbell.media.ConnectDoorService;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.notification.DoorbellIncomingActivity;
import com.fendavel.irisco.videodoorbell.notification.DoorbellNotificationData;
import com.fendavel.irisco.videodoorbell.notification.DoorbellNotificationHandler;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.TcP2PHandle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Static fields hold state common to every instance, while the ring event, listeners and
 * connection fields are per instance, which is why callers go through the object returned by
 * getInstance.
 */
public class RingEventProcess extends BroadcastReceiver {
    public static final String TAG = RingEventProcess.class.getSimpleName();
    public static final String VDB_CALL_RECEIVE_ACTION = "com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_RECEIVE_ACTION";
    public static final String VDB_CALL_CANCEL_ACTION = "com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_CANCEL_ACTION";
    public static final String VDB_DATA_MESSAGE = "VDB_DATA_MESSAGE";
    public static final String VDB_CALL_RESPONSE_ACTION_KEY = "VDB_CALL_RESPONSE_ACTION_KEY";
    private static final int RING_TIMEOUT_MAX = 60 * 1000;
    public static final String VDB_CALL_DOMAIN = "c2c.doorbell-dev.example";
    private static final String VDB_APP_ID = "YOUR_APP_ID";
    /**
     * Background looper thread and its handler, created once by initialize; everything posted
     * through handler runs one task at a time on this thread.
     */
    private static HandlerThread operationThread;
    private static Handler handler;

    private ConnectDoorService connectService;
    /**
     * Carries listener callbacks and init's success and error runnables to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Also drops the current ring event, so a later waitForEvent has nothing to replay.
     */
    public void clearListeners() {
        this.listener = null;
        this.errorListener = null;
        this.cancelListener = null;
        this.mRingEvent = null;
    }

    public interface RingEventProcessListener {
        void onRingEventReceived(RingEvent event);
    }

    public interface RingEventErrorProcessListener {
        void onError(RingEvent event);
    }

    public interface RingEventCancelProcessListener {
        void onCancel(RingEvent event);
    }

    public static final String VDB_CALL_DATA = "VDB_CALL_DATA";

    private RingEvent mRingEvent;
    private RingEventProcessListener listener = null;
    private RingEventErrorProcessListener errorListener = null;
    private RingEventCancelProcessListener cancelListener = null;


    /**
     * Lazily created singleton returned by getInstance.
     */
    private static RingEventProcess mStatus;
    public RingEventProcess() {
        Log.d(TAG, "RingEventProcess C-TOR instance " + hashCode());
    }

    /**
     * Released and cleared by connectionTerminated, but only while a ring event is set.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Set only by the first initialize call, and later calls with another context change nothing.
     * onReceive uses this context rather than the one it is given.
     */
    private static Context mContext = null;
    /**
     * Both are reset by wakeup, and each trace entry records the milliseconds elapsed since
     * initialTimeOfCall; a null buffer turns tracing off.
     */
    private static long initialTimeOfCall;
    private static StringBuffer trace;

    public static void initialize(@NonNull Context context) {
        if (mContext == null) {
            mContext = context;
            if (operationThread == null) {
                // The latch lets the caller wait until onLooperPrepared has assigned handler, so
                // work posted right after initialize finds a handler. await returns after at most
                // 100 ms whether or not the count reached zero.
                CountDownLatch latch = new CountDownLatch(1);
                operationThread = new HandlerThread("Cloud operation") {
                    @Override
                    protected void onLooperPrepared() {
                        super.onLooperPrepared();
                        handler = new Handler(getLooper());
                        latch.countDown();
                    }
                };
                operationThread.start();
                try {
                    latch.await(100, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    operationThread = null;
                    Log.i(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Runs DoorbellHandle.test on the operation thread, with success and failure callbacks that
     * only log.
     */
    public static void testDoorbell(RiscoDoorbell doorbell) {
        handler.post(() -> DoorbellHandle.test(doorbell, () -> {
            Log.d(TAG, "Test is OK");
        }, () -> {
            Log.d(TAG, "Test is FAIL");
        }));
    }

    @NonNull
    public static RingEventProcess getInstance() {
        // The singleton is created on first use and refused until initialize has stored a context.
        if (mStatus == null) {
            if (mContext == null) {
                throw new RuntimeException("must call 'initialize' first");
            }
            mStatus = new RingEventProcess();
        }
        return mStatus;
    }

    public void rejectIncoming() {
        DoorbellHandle callHandler = DoorbellHandle.getCallHandler();
        if (callHandler != null) {
            // A failing reject is swallowed so that stopSession still runs; connectionTerminated
            // then clears state even when there is no call handler.
            try {
                callHandler.reject();
            } catch (Exception e) {
            }
            callHandler.stopSession();
        }
        connectionTerminated();
    }

    public void closeSystemDialogs(@NonNull Context context) {
        // On API 26 and above this broadcasts the close-system-dialogs intent and stops the
        // DoorbellNotificationHandler service. The current push notification is cancelled on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialog);
            Intent stopServiceIntent = new Intent(context, DoorbellNotificationHandler.class);
            context.stopService(stopServiceIntent);
        }
        DoorbellPushNotificationManager.getInstance().cancelCurrentPushNotification();

    }

    public static void trace(String what) {
        // Copying the field to a local keeps a traceDump that nulls it between the check and the
        // append from causing a failure. Example: 1500 ms after wakeup, trace("call terminated")
        // appends "\n1500 : call terminated".
        StringBuffer current = trace;
        if (current != null) {
            String str = "\n" + (System.currentTimeMillis() - initialTimeOfCall) + " : " + what;
            current.append(str);
        }
    }

    /**
     * Logs the whole buffer once, then disables tracing until the next wakeup.
     */
    private static void traceDump() {
        if (trace != null) {
            Log.d(TAG, trace.toString());
            trace = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception raised while handling the broadcast is printed and the broadcast is
        // dropped.
        try {
            Log.d(TAG, "onReceive : intent " + mContext);

            // Broadcasts are ignored until initialize has run.
            if (mContext == null) {
                return;
            }
            DoorbellPushNotificationManager.getInstance().stopTimeoutTimer();
            DoorbellNotificationData dbData =
                    (DoorbellNotificationData) intent.getSerializableExtra(VDB_CALL_DATA);

            RiscoDoorbell incomingDoorbell = DoorbellUtils.getDoorbell(mContext, dbData.peerId);
            // The action is matched without regard to case. A ring from a peer with no stored
            // doorbell opens nothing, but dialogs are still closed below.
            if (intent.getAction().equalsIgnoreCase(VDB_CALL_RECEIVE_ACTION)) {
                if (incomingDoorbell != null) {
                    dbData.doorbell = incomingDoorbell;
                    Log.d(TAG, "onReceive : VDB_CALL_RECEIVE_ACTION " + dbData);

                    Intent incomingIntent = new Intent(mContext, DoorbellIncomingActivity.class);
                    incomingIntent.putExtra(VDB_CALL_DATA, dbData);
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity, which
                    // gets the intent through onNewIntent instead of a new one being stacked.
                    incomingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(incomingIntent);

                }

            } else if (intent.getAction().equalsIgnoreCase(VDB_CALL_CANCEL_ACTION)) {
                Log.d(TAG, "onReceive : VDB_CALL_CANCEL_ACTION " + VDB_CALL_CANCEL_ACTION);
                rejectIncoming();

            }
            // Runs after both known actions and after any other action.
            closeSystemDialogs(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last startRegisterProcess call; init compares it against the 60-second reuse
     * window.
     */
    private long experesionTime = 0;
    /**
     * Set after domain setup succeeds, so initSDKDomains does its work only once.
     */
    private boolean isDomainInited;
    private TcP2PHandle mCtoCHandle;
    private long expiredAt = 0;
    private boolean isLoggedIn = false;

    public boolean newConnection(@NonNull DoorbellNotificationData data) {
        return this.newConnection(data, null);
    }

    /**
     * Always returns true at once, with the real work running on the operation thread. The init
     * success callback comes back on the main thread and hops back to the operation thread, and
     * login happens only when no ConnectDoorService exists. A reused registration therefore keeps
     * its existing login, while a fresh one finds the service cleared by init. Login failure posts
     * error to the main thread, but init failure is reported through setError to the error
     * listener instead.
     */
    public boolean newConnection(@NonNull DoorbellNotificationData data, Runnable error) {
        handler.post(() -> {
                RingEvent event = new RingEvent(data.peerId, data.sessionCode, System.currentTimeMillis());

                init(data, () -> handler.post(() -> {
                    Log.w(TAG, "new incoming init result = SUCCESS");
                    if (connectService == null) {
                        connectService = new ConnectDoorService();
                        connectService.login(event,
                                () -> {
                                    Log.w(TAG, "new incoming login result = SUCCESS");
                                },
                                () -> {
                                    Log.w(TAG, "new incoming login result = FAILURE");
                                    if (error != null) {
                                        mainHandler.post(error);
                                    }
                                });
                    }
                }), () -> {
                    Log.w(TAG, "new incoming init result = FAILURE");
                    setError(null);
                });
        });
        return true;
    }


    /**
     * The screen is unlocked first. The trace is restarted so that each push starts a fresh
     * timeline, and exceptions from the callback are printed.
     */
    public static void wakeup(@NonNull Runnable onUnlockScreen) {
        DisplayModeIdleReceive.unlockScreen(() -> {
            try {
                initialTimeOfCall = System.currentTimeMillis();
                trace = new StringBuffer();
                trace("New push received");
                onUnlockScreen.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Runs on the operation thread. Example: a handle registered 30 s ago gives 30000 / 1000 = 30,
     * which is at most 60, so success is posted with no new registration. At 61 s the test fails
     * and a full registration follows. Because of integer division, anything up to 60.999 s still
     * counts as 60.
     */
    private void init(@NonNull DoorbellNotificationData notificationData, Runnable success, Runnable error) {
        Log.d(TAG, "init => " + notificationData + ", handle = " + mCtoCHandle);
        // Reuse the P2P handle if it was set up within the last minute
        if (mCtoCHandle != null && ((System.currentTimeMillis() - experesionTime) / 1000) <= 60) {
            mainHandler.post(success);
        } else {
            // mCtoCHandle is set before the checks below, but the timestamp only once registration
            // starts, so a call within the next 60 s reuses the handle only after a success.
            if (connectService != null) {
                connectService.logout();
                connectService = null;
            }
            String user = null;
            String password = null;
            // Account and password come from the stored doorbell that matches the notification's
            // peer ID.
            RiscoDoorbell doorbell = DoorbellUtils.getDoorbell(RiscoApplication.getCurrentInstance(), notificationData.peerId);
            user = doorbell.getAccount();
            password = doorbell.getPassword();
            trace("Start init of connection to VDB [account = " + user
                    + ", pwd = ***, srv = " + VDB_CALL_DOMAIN
                    + ", appName = " + VDB_APP_ID + "]");

            mCtoCHandle = TcP2PHandle.getInstance();
            mCtoCHandle.initialize(user, user);
            Log.d(TAG, "OnCreate => new P2PEventListener srv = " + VDB_CALL_DOMAIN + ", appName = " + VDB_APP_ID);
            // Both error exits post the error runnable and skip startRegisterProcess.
            if (TextUtils.isEmpty(VDB_CALL_DOMAIN) || TextUtils.isEmpty(VDB_APP_ID)) {
                mainHandler.post(error);
                return;
            }
            mCtoCHandle.setLocalAuthentication(SDKConfig.getInstance().getAppLocalAcc(),
                    SDKConfig.getInstance().getAppLocalPwd(), 0);
            Log.d(TAG, "OnCreate => setLocalAuthentication");

            if (TextUtils.isEmpty(user)) {
                mainHandler.post(error);
                return;
            }
            mCtoCHandle.startRegisterProcess(user, password);
            // Stamped only after registration starts, which opens the reuse window used above.
            experesionTime = System.currentTimeMillis();
            mainHandler.post(success);
        }
    }

    private void initSDKDomains() {
        if (!isDomainInited) {
            int result = SDKConfig.getInstance().initialSDKDomains(VDB_CALL_DOMAIN,
                    VDB_APP_ID);
            trace("init domains (" + VDB_CALL_DOMAIN + ") result = " + result + ", app ID = " + VDB_APP_ID);
            // Only a result of 1 counts as success; any other result leaves isDomainInited false,
            // so the next call tries again.
            if (result == 1) {
                TcDataInitManager.getInstance().initializeBronciWebAPI();
                TcP2PHandle.getInstance().setLocalAuthentication(SDKConfig.getInstance().getAppLocalAcc(),
                        SDKConfig.getInstance().getAppLocalPwd(), 0);
                isDomainInited = true;
            }
        }
    }

    public void stopConnection() {
        this.connectionTerminated();
        Log.d(TAG, "stopConnection ");
    }


    public void connectionTerminated() {
        // The trace is written and dumped straight away on the calling thread. Releasing the wake
        // lock and clearing the event are posted to the operation thread, so they run after SDK
        // work posted before them. Exceptions from release are ignored.
        Log.d(TAG, "connectionTerminated ");
        trace("call terminated");
        traceDump();
        handler.post(() -> {
            if (this.mRingEvent != null) {
                try {
                    if (mWakeLock != null) {
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                } catch (Exception e) {
                }
                Log.d(TAG, "connectionTerminated " + this.mRingEvent);
                this.mRingEvent = null;
            }
        });
    }

    public void waitForEvent(RingEventProcessListener listener) {
        Log.d(TAG, "waitForEvent RingEvent = " + this.mRingEvent);
        // An event already present is replayed to the new listener on the main thread, and the
        // listener is then stored for later set calls. The replay reads mRingEvent when it runs,
        // so it may see a newer event or null.
        if (this.mRingEvent != null) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onRingEventReceived(this.mRingEvent);
                }
            });
        }
        this.listener = listener;
    }

    /**
     * An event matching the current one is only logged and is still replaced. The call handler is
     * created with setupIncomingCall and attached to the event. The listener is checked again
     * inside the post because clearListeners may run before it.
     */
    public void set(RingEvent ringEvent) {
        if (mRingEvent != null) {
            if (mRingEvent.isSame(ringEvent)) {
                Log.d(TAG, "set RingEvent = " + ringEvent + ", will declined");
            }
        }
        mRingEvent = ringEvent;

        DoorbellHandle handle = DoorbellHandle.setupIncomingCall(mRingEvent);
        mRingEvent.addCallHandler(handle);
        Log.d(TAG, "set RingEvent = " + ringEvent + ", listener " + listener + ",callHandler = " + handle);
        if (this.listener != null && mRingEvent != null) {
            mainHandler.post(() -> {
                if (this.listener != null) {
                    try {
                        this.listener.onRingEventReceived(this.mRingEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public RingEvent get() {
        Log.d(TAG, "get RingEvent = " + this.mRingEvent + ", instance " + hashCode());
        return mRingEvent;
    }

    public void setError(C2CEvent error) {
        // Runs only when an error listener is registered. It passes the current ring event to that
        // listener and then drops the ring listener, so later set calls no longer notify it.
        mainHandler.post(() -> {
            if (this.errorListener != null) {
                this.errorListener.onError(this.mRingEvent);
                this.listener = null;
            }
        });
    }

    public void setErrorListener(RingEventErrorProcessListener listener) {
        this.errorListener = listener;
    }

    public void setCancelListener(RingEventCancelProcessListener listener) {
        this.cancelListener = listener;
    }


    public void cancel(RingEvent ringEvent) {
        // Hands the given event, not the stored one, to the cancel listener on the main thread;
        // mRingEvent is left unchanged.
        mainHandler.post(() -> {
            if (this.cancelListener != null) {
                this.cancelListener.onCancel(ringEvent);
            }
        });
    }
}
