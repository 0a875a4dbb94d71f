/*
 * Singleton that owns one NVR connection: it logs in through a RiscoDahuaP2PCameraConnector, sets
 * the network SDK parameters and takes a port from the play SDK. All SDK work (login, relogin,
 * logout, fast playback, teardown on network or device loss) is posted to the single "NVR
 * operation" HandlerThread, so those steps run one after another. Results go back to the main
 * thread. mLoginHandle is the shared session state: non-zero means logged in. register(nvr) must
 * come before login(). One-shot Callbacks learn the login result, while NetworkCallbacks hear
 * about network loss and recovery. A failed reconnect is retried every second until it succeeds.
 */
package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.SDK_HARDDISK_STATE;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.response.NvrP2pSession;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RiscoDahuaP2PNvr implements RiscoApplication.NetworkMomitorListener {
    private static final String TAG = "RiscoDahuaP2PNvr";
    /**
     * Used for both the connect time and the wait time passed to INetSDK.SetNetworkParam before
     * each login.
     */
    private final int TIMEOUT = 30000;
    private final int TRY_NUMBER = 1;
    private int playPort = 1;
    /**
     * Stays false until the first takePlayPort, so the initial value 1 is not released to the play
     * SDK.
     */
    private boolean playPortTaken = false;
    private static final RiscoDahuaP2PNvr instance = new RiscoDahuaP2PNvr();
    private DeviceDisConnectR disConnect = new DeviceDisConnectR();
    private NET_DEVICEINFO_Ex mDeviceInfo;
    private int mLocalPort;

    /**
     * Zero means no session. A non-zero value is the SDK login handle, and DeviceDisConnectR
     * compares it to tell the current session from a stale one.
     */
    private long mLoginHandle;
    private volatile boolean mIsLoading;
    /**
     * Once set by logout, later logout calls do nothing and didNetworkUp(int) returns at once.
     */
    private volatile boolean mIsLoggedOut = false;
    private NVR mNVR;
    private RiscoDahuaP2PCameraConnector mDHProxyClient;
    private NvrP2pSession mNvrP2pSession;
    /**
     * Rebuilt on each successful login(int) with the IpCameras whose NVR id matches the one being
     * logged in.
     */
    private ArrayList<IpCamera> channelCameras = null;

    private Handler mainThread = new Handler(Looper.getMainLooper());
    private Handler operationHandler = null;
    private HandlerThread operationThread;
    private boolean isOffline = false;

    /**
     * Guards mIsLoading through setIsLoading/getIsLoading.
     */
    private Object loadingLock = new Object();
    private ArrayList<NVR> mNVRs = new ArrayList<>();

    private RiscoDahuaP2PNvr() {
        // The latch makes the constructor wait, up to 100 ms, for the thread's looper to create
        // operationHandler. Every posting method dereferences operationHandler.
        CountDownLatch latch = new CountDownLatch(1);
        operationThread = new HandlerThread("NVR operation") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                operationHandler = new Handler(getLooper());
                latch.countDown();
            }
        };
        operationThread.start();
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            LogDebug.i(TAG, ex.toString());
        }
        RiscoApplication.getCurrentInstance().registerNetworkListener(this);
    }

    public static RiscoDahuaP2PNvr getInstance() {
        return instance;
    }

    /**
     * The lock covers only the read. The returned object is the same list that register and logout
     * change.
     */
    public ArrayList<NVR> allNvrs() {
        synchronized (mNVRs) {
            return mNVRs;
        }
    }

    /**
     * Returns false when an NVR with the same id is already registered. Otherwise it drops the
     * current connector and zeroes the handle, so the next login() performs a real login. It also
     * clears both snapshot caches and leaves the new NVR as the only list entry.
     */
    public boolean register(final NVR nvr) {
        synchronized (mNVRs) {
            for (NVR item : mNVRs) {
                if (item.getId() == nvr.getId()) {
                    return false;
                }
            }
        }
        if (mDHProxyClient != null) {
            mDHProxyClient.logout();
            mDHProxyClient = null;
        }
        mLoginHandle = 0;
        if (shouldUpdateSnapshotTable != null) {
            shouldUpdateSnapshotTable.clear();
        }
        if (snapshots != null) {
            snapshots.clear();
        }
        mNVRs.clear();
        mNVRs.add(nvr);
        this.mNVR = nvr;
        this.mNVR.setAPI(this);
        // mNVR already equals nvr here, so setNvr's id comparison matches and clears nothing. The
        // caches were cleared above.
        setNvr(mNVR);
        return true;
    }

    /**
     * Empties the registered list only. The connector, handle and caches are left as they are.
     */
    public void reset() {
        if (mNVRs != null)
            mNVRs.clear();
    }

    private void setIsLoading(boolean isLoading) {
        synchronized (loadingLock) {
            this.mIsLoading = isLoading;
        }
    }

    private boolean getIsLoading() {
        synchronized (loadingLock) {
            return this.mIsLoading;
        }
    }

    /**
     * A call made while a login is in flight returns without notifying. Callbacks added meanwhile
     * are still served by doLogin's notifyOnLogin once the attempt ends. When already logged in,
     * callbacks are notified at once.
     */
    public synchronized void login() {
        if (getIsLoading() || isLoggedIn()) {
            if (isLoggedIn()) {
                notifyOnLogin();
            }
            return;
        }
        setIsLoading(true);
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<>(this);
        operationHandler.post(() -> self.get().doLogin());
    }

    /**
     * On the main thread, each non-null callback gets onConnected when the handle is non-zero and
     * onFailed otherwise. The list is then cleared, so each callback hears one result. Exceptions
     * from callbacks are caught here.
     */
    private void notifyOnLogin() {
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        mainThread.post(() -> {
            try {
                for (int index = 0; index < mCallbacks.size(); index++) {
                    Callback callback = mCallbacks.get(index);
                    if (callback != null) {
                        if (mLoginHandle != 0x0l) {
                            callback.onConnected(self.get());
                        } else {
                            callback.onFailed();
                        }
                    }
                }
                mCallbacks.clear();
            } catch (Exception e) {
                //do nothing
            }
        });
    }

    public void doLogin() {
        // A handle set by another path, such as reconnect, skips the SDK login but still answers
        // waiting callbacks.
        if (mLoginHandle != 0x0) {
            setIsLoading(false);
            notifyOnLogin();
            return;
        }
        try {
            mLoginHandle = login(mNVR.getId());
            isOffline = mLoginHandle == 0;
            notifyOnLogin();
        } catch (Exception e) {
            e.printStackTrace();
            // Callbacks are answered even when login throws. The handle is then unchanged, so they
            // usually get onFailed.
            notifyOnLogin();
        }
        setIsLoading(false);
    }

    /**
     * Does nothing when no NVR is set or RGSystem's auto refresh is not running, and then action
     * is not posted. Otherwise it relogs in and posts action to the main thread whatever the
     * result, leaving the caller to check isLoggedIn.
     */
    private void reconnect(final Runnable action) {
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<>(this);
        operationHandler.post(() -> {
            if (self.get().mNVR == null) {
                return;
            }

            if (!RGSystem.getInstance().isAutoRefreshRunning()) {
                return;
            }

            Log.d(TAG, "NVR: start reconnect");
            self.get().setIsLoading(true);
            long handle = self.get().relogin(self.get().mNVR.getId());
            self.get().mLoginHandle = handle;
            self.get().isOffline = handle == 0;
            self.get().mIsLoading = false;
            self.get().mainThread.post(action);
            self.get().setIsLoading(false);
        });
    }

    public boolean isOffline() {
        return isOffline;
    }

    /**
     * Releases the port held from the previous login before asking for a free one, so the instance
     * holds one play port at a time.
     */
    private void takePlayPort() {
        if (playPortTaken) {
            IPlaySDK.PLAYReleasePort(playPort);
        }
        playPort = IPlaySDK.PLAYGetFreePort();
        playPortTaken = true;
    }

    /**
     * Always replaces the connector and zeroes the handle first, then logs in. Unlike login(int),
     * it resolves the disk count even when the handle is 0, and it does not rebuild
     * channelCameras.
     */
    private long relogin(int nvrId) {
        Log.d(TAG, "NVR: start relogin to NVR" + nvrId);

        if (mDHProxyClient != null) {
            mDHProxyClient.logout();
            this.mDHProxyClient = null;
            this.mLoginHandle = 0;
        }
        mDHProxyClient = new RiscoDahuaP2PCameraConnector(mNVR);
        DahuaSDK.attachDisconnectionCallback(disConnect);
        takePlayPort();

        NET_PARAM m_stNetParam = new NET_PARAM();
        m_stNetParam.nConnectTime = TIMEOUT;
        m_stNetParam.nConnectTryNum = TRY_NUMBER;
        m_stNetParam.nWaittime = TIMEOUT;
        INetSDK.SetNetworkParam(m_stNetParam);
        mDeviceInfo = new NET_DEVICEINFO_Ex();

        long handle = 0;
        Integer error = new Integer(0);

        handle = mDHProxyClient.login(mDeviceInfo, error);
        SDK_HARDDISK_STATE getHardDiskState = new SDK_HARDDISK_STATE();
        if (mDeviceInfo.nDiskNum == 0) {
            // 4: hard disk state query
            if (INetSDK.QueryDevState(handle,
                    4, getHardDiskState, 5000)) {
                // The cast keeps only the low 8 bits, e.g. a dwDiskNum of 300 becomes 44.
                mDeviceInfo.nDiskNum = (byte) getHardDiskState.dwDiskNum;
            } else {
                Context context = RiscoApplication.getCurrentInstance().getApplicationContext();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // When the query fails, the flag stored under "hdd_state_<id>" decides. A missing
                // key defaults to true, so the count falls back to 1.
                boolean hasDisk = sp.getBoolean("hdd_state_" + mNVR.getId(), true);
                if (hasDisk) {
                    mDeviceInfo.nDiskNum = 1;
                }
            }
        } else {
            Context context = RiscoApplication.getCurrentInstance().getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            // A device that reports disks itself marks that NVR as having a disk for later failed
            // queries.
            editor.putBoolean("hdd_state_" + mNVR.getId(), true);
            editor.commit();
        }
        isOffline = handle == 0;
        return handle;
    }

    /**
     * Registers the disconnect callback and takes a play port, applies the connect parameters,
     * then replaces any existing connector before logging in. The disk query and the camera list
     * are handled only when the handle is non-zero.
     */
    private long login(int nvrId) {
        Log.d(TAG, "NVR: start login to NVR " + nvrId);
        DahuaSDK.attachDisconnectionCallback(disConnect);
        takePlayPort();

        NET_PARAM m_stNetParam = new NET_PARAM();
        m_stNetParam.nConnectTime = TIMEOUT;
        m_stNetParam.nConnectTryNum = TRY_NUMBER;
        m_stNetParam.nWaittime = TIMEOUT;
        INetSDK.SetNetworkParam(m_stNetParam);
        mDeviceInfo = new NET_DEVICEINFO_Ex();

        long handle = 0;
        Integer error = new Integer(0);

        if (mDHProxyClient != null) {
            mDHProxyClient.logout();
            this.mDHProxyClient = null;
        }

        this.mDHProxyClient = new RiscoDahuaP2PCameraConnector(mNVR);
        handle = mDHProxyClient.login(mDeviceInfo, error);
        if (handle != 0) {
            SDK_HARDDISK_STATE getHardDiskState = new SDK_HARDDISK_STATE();
            if (mDeviceInfo.nDiskNum == 0) {
                // 4: hard disk state query
                if (INetSDK.QueryDevState(handle,
                        4, getHardDiskState, 5000)) {
                    mDeviceInfo.nDiskNum = (byte) getHardDiskState.dwDiskNum;
                }
            }
            Log.d(TAG, "NVR: start logged IN" + handle);
            if (channelCameras != null) {
                channelCameras.clear();
            } else {
                channelCameras = new ArrayList<>();
            }
            // For example, cameras with NVR ids 5, 7, 5 and nvrId 5 give a channel list holding
            // the first and third camera.
            ArrayList<IpCamera> cameras = RGSystem.getInstance().getArrayIpCameras();
            if (cameras != null && !cameras.isEmpty()) {
                for (IpCamera camera : cameras) {
                    if (camera.getNvrId() == nvrId) {
                        channelCameras.add(camera);
                    }
                }
            }
        }
        isOffline = handle == 0;
        LogDebug.i(TAG, "NVR: start logged IN " + handle + " finished");
        return handle;
    }

    public void logout() {
        // Rebuilds the operation thread when operationHandler is null. Here the wait is up to 5
        // seconds, and the network listener is registered again.
        if (operationHandler == null) {
            if (shouldUpdateSnapshotTable != null) {
                shouldUpdateSnapshotTable.clear();
            }

            mCallbacks = new ArrayList<>();
            CountDownLatch latch = new CountDownLatch(1);
            operationThread = new HandlerThread("NVR operation") {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    operationHandler = new Handler(getLooper());
                    latch.countDown();
                }
            };
            operationThread.start();
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (Exception ex) {
                LogDebug.i(TAG, ex.toString());
            }
            RiscoApplication.getCurrentInstance().registerNetworkListener(this);
        }
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        operationHandler.post(() -> {
            try {
                // The flag makes the teardown run once. Later logouts find it set and skip
                // everything.
                if (!mIsLoggedOut) {
                    if (mNVR != null) {

                        setIsLoading(true);
                        if (mDHProxyClient != null) {
                            mDHProxyClient.logout();
                            mDHProxyClient = null;
                            mLoginHandle = 0;
                        }
                    }

                    if (mNVR != null) {
                        synchronized (mNVRs) {
                            for (NVR nvr : mNVRs) {
                                if (mNVR.getId() == nvr.getId()) {
                                    mNVRs.remove(nvr);
                                    // Leaving the loop right after remove avoids continuing an
                                    // iteration over a list that was just changed.
                                    break;
                                }
                            }
                        }
                    }

                    isOffline = true;
                    snapshots.clear();
                    mCallbacks.clear();
                    setIsLoading(false);
                    mIsLoggedOut = true;
                }
            } catch (Exception ex) {
                self.get().setIsLoading(false);
            }

        });
    }

    /**
     * Both tables are keyed by the decimal string of the channel or alarm area number, e.g. 3
     * becomes "3".
     */
    private Hashtable<String, Bitmap> snapshots = new Hashtable<>();
    private Hashtable<String, String> shouldUpdateSnapshotTable = new Hashtable<>();

    public Bitmap getSnapshot(int channelOrAlarmArea) {
        return snapshots.get("" + channelOrAlarmArea);
    }

    /**
     * Returns true only for the first query of a key, marking it at the same time. For example,
     * shouldUpdateSnapshot(3) is true once and then false until the table is cleared by register,
     * setNvr with another id, or logout on a rebuilt thread.
     */
    public boolean shouldUpdateSnapshot(int channelOrAlarmArea) {
        if (shouldUpdateSnapshotTable.containsKey("" + channelOrAlarmArea)) {
            return false;
        }
        shouldUpdateSnapshotTable.put("" + channelOrAlarmArea, "" + channelOrAlarmArea);
        return true;
    }

    /**
     * Null bitmaps and channel 0 are ignored and give null. Otherwise it returns the bitmap
     * previously stored for that key, or null.
     */
    public Bitmap setSnapshot(int channelOrAlarmArea, Bitmap thumbnail) {
        if (thumbnail == null || channelOrAlarmArea == 0) {
            return null;
        }
        return snapshots.put("" + channelOrAlarmArea, thumbnail);
    }

    /**
     * The work is queued, so the returned true only means it was posted. It does nothing without a
     * login, find handle or play port.
     */
    public boolean startFastForward(long lFindHandle, int playPort) {
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        operationHandler.post(() -> {
                    if (self.get().mLoginHandle == 0x0l
                            || lFindHandle == 0
                            || playPort == 0) {
                        return;
                    }
                    // FastPlayBack is called only when the play SDK accepted fast mode, shown by a
                    // non-zero result.
                    if (0 != IPlaySDK.PLAYFast(playPort)) {
                        // playback speed is raised five steps
                        for (int index = 0; index < 5; index++) {
                            INetSDK.FastPlayBack(lFindHandle);
                        }
                    }
                }
        );
        return true;
    }

    /**
     * Queued like startFastForward. It restarts normal play on the surface and, only if that
     * succeeds, returns the playback stream to normal speed.
     */
    public boolean stopFastForward(long lFindHandle, int playPort, SurfaceView surface) {
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        operationHandler.post(() -> {
                    if (self.get().mLoginHandle == 0x0l
                            || lFindHandle == 0
                            || playPort == 0 || surface == null) {
                        return;
                    }
                    if (0 != IPlaySDK.PLAYPlay(playPort, surface)) {
                        INetSDK.NormalPlayBack(lFindHandle);
                    }
                }
        );
        return true;
    }

    /**
     * One-shot login result listener. notifyOnLogin removes every callback after calling it.
     */
    public interface Callback {
        void onConnected(RiscoDahuaP2PNvr nvrAPI);

        void onFailed();
    }

    private ArrayList<Callback> mCallbacks = new ArrayList<>();

    /**
     * Callbacks wait until the next notifyOnLogin, so adding one before login() ensures it hears
     * the result.
     */
    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Switching to an NVR with a different id clears both snapshot caches, so old channel images
     * are not shown for the new device.
     */
    public void setNvr(NVR nvr) {
        if (mNVR != null && mNVR.getId() != nvr.getId()) {
            if (snapshots != null) {
                snapshots.clear();
            }
            if (shouldUpdateSnapshotTable != null) {
                shouldUpdateSnapshotTable.clear();
            }
        }
        this.mNVR = nvr;
    }

    public boolean isLoading() {
        return getIsLoading();
    }

    public boolean isLoggedIn() {
        return mLoginHandle != 0;
    }

    public long getLoginHandle() {
        return mLoginHandle;
    }

    /**
     * mDeviceInfo exists only after a login or relogin attempt has created it.
     */
    public int getDisksCount() {
        return mDeviceInfo.nDiskNum;
    }

    public RiscoDahuaP2PCameraConnector getDHProxyClient() {
        return mDHProxyClient;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public void execute(Runnable action) {
        RiscoCamView.execute(action);
    }

    public interface NetworkCallback {
        void didNetworkDown(RiscoDahuaP2PNvr api);

        void didNetworkUp(RiscoDahuaP2PNvr api);
    }

    private ArrayList<NetworkCallback> networkCallbacks = new ArrayList<>();

    /**
     * Duplicates, as judged by contains, are not added twice.
     */
    public void addNetworkCallback(NetworkCallback callback) {
        synchronized (networkCallbacks) {
            if (!networkCallbacks.contains(callback)) {
                networkCallbacks.add(callback);
            }
        }
    }

    public void removeNetworkCallback(NetworkCallback callback) {
        synchronized (networkCallbacks) {
            if (networkCallbacks.contains(callback)) {
                networkCallbacks.remove(callback);
            }
        }
    }

    private int reconnect = 0;
    private boolean isNetworkOn = true;

    /**
     * The network-off flag is set and the teardown runs on the operation thread; notifications then
     * run on the main thread. While isNetworkOn is false, SDK disconnect events are ignored.
     */
    @Override
    public void didNetworkDown() {
        ICAPI.firstAuthenticationCall = true;
        ICAPI.firstAuthenticationSiteCall = true;

        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        operationHandler.post(() -> {
            // With this false, DeviceDisConnectR ignores disconnect events that follow the
            // teardown.
            self.get().isNetworkOn = false;
            if (self.get().mDHProxyClient != null) {
                self.get().mDHProxyClient.logout();
                self.get().mDHProxyClient = null;
                // Zeroing the handle makes isLoggedIn false, and late disconnect events for the
                // old handle no longer match.
                self.get().mLoginHandle = 0;
            }

            self.get().mainThread.post(() -> {
                synchronized (self.get().networkCallbacks) {
                    for (NetworkCallback item : self.get().networkCallbacks) {
                        item.didNetworkDown(self.get());
                    }
                }
            });
        });
    }

    @Override
    public void didNetworkUp() {
        reconnect = 0;
        // Setting the flag before delegating lets the isNetworkOn check in didNetworkUp(int) pass,
        // so only a finished logout stops the reconnect.
        isNetworkOn = true;
        didNetworkUp(reconnect);
    }

    /**
     * On success, network listeners get didNetworkUp on the main thread. On failure, it waits 1000
     * on the main thread, then posts back to the operation thread to try again. The loop ends once
     * reconnect returns early because no NVR is set or auto refresh stopped.
     */
    private void doReconnect() {
        WeakReference<RiscoDahuaP2PNvr> self = new WeakReference<RiscoDahuaP2PNvr>(this);
        reconnect(() -> {
            if (self.get().isLoggedIn()) {
                self.get().mainThread.post(() -> {
                    synchronized (self.get().networkCallbacks) {
                        for (NetworkCallback item : self.get().networkCallbacks) {
                            item.didNetworkUp(self.get());
                        }
                    }
                });
            } else {
                // retry until the login succeeds
                self.get().mainThread.postDelayed(() -> {
                    self.get().operationHandler.post(() -> {
                        doReconnect();
                    });
                }, 1000);
            }
        });
    }

    public void didNetworkUp(final int reconnect) {
        ICAPI.firstAuthenticationCall = true;
        ICAPI.firstAuthenticationSiteCall = true;
        // Ignored while the network is marked down or after logout has run.
        if (!isNetworkOn || mIsLoggedOut) {
            return;
        }
        this.isNetworkOn = true;
        doReconnect();
        return;
    }

    /**
     * SDK disconnection callback registered on every login and relogin. Loading is marked at once
     * on the calling thread, and the rest runs on the operation thread.
     */
    public class DeviceDisConnectR implements CB_fDisConnect {

        @Override
        public void invoke(long loginHandle, String szDevip, int port) {
            outer().setIsLoading(true);
            WeakReference<DeviceDisConnectR> self = new WeakReference<>(this);
            self.get().outer().operationHandler.post(() -> {
                // A disconnect is dropped when the network is already down, because didNetworkDown
                // did the teardown, or when it belongs to an earlier handle than the current
                // session.
                if (!self.get().outer().isNetworkOn
                        || self.get().outer().mLoginHandle != loginHandle) {
                    self.get().outer().setIsLoading(false);
                    return;
                }
                if (self.get().outer().mDHProxyClient != null) {
                    self.get().outer().mDHProxyClient.logout();
                    self.get().outer().mDHProxyClient = null;
                }

                self.get().outer().setIsLoading(false);
                self.get().outer().mLoginHandle = 0;
                // After the connector is dropped and the handle zeroed, listeners are notified
                // through didNetworkUp on the main thread.
                self.get().outer().mainThread.post(() -> {
                    synchronized (self.get().outer().networkCallbacks) {
                        for (NetworkCallback callback : self.get().outer().networkCallbacks) {
                            callback.didNetworkUp(self.get().outer());
                        }
                    }
                });

            });
        }


        /**
         * Gives the lambdas the enclosing instance through the weakly held callback object.
         */
        private RiscoDahuaP2PNvr outer() {
            return RiscoDahuaP2PNvr.this;
        }
    }

    /**
     * Runs on the operation thread when it exists. Otherwise it runs synchronously on the caller's
     * thread, and a null action is ignored.
     */
    public void executeCommand(Runnable action) {
        if (operationHandler != null && action != null) {
            operationHandler.post(action);
        } else if (action != null) {
            action.run();
        }
    }
}
