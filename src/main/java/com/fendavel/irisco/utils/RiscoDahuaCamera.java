/*
 * Direct-connection camera client built on INetSDK and IPlaySDK. The constructor reads the host,
 * TCP port, user and password from the camera's parameters. login() then tears down any earlier
 * session and proxy port, sets the network timeouts, logs in and starts live play with data and
 * display callbacks. PTZ presets, move-to-home and flip() all act through mLoginHandle, so they
 * depend on a successful login first. takeImage creates a VideoEventManager on first use, and
 * logout() releases it.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.net.URI;
import java.util.HashMap;

public class RiscoDahuaCamera extends RiscoCamera {

    private static final String TAG = "RiscoDahuaCamera";

    private VideoEventManager mVideoEventManager;

    /**
     * A single disconnect callback instance per camera, attached to DahuaSDK on every login.
     */
    RiscoCamera.DeviceDisConnectR disConnect = new RiscoCamera.DeviceDisConnectR();

    public RiscoDahuaCamera(Activity activity, int cameraId, CameraFragment.CameraScreenType cameraScreenType, SurfaceView containerView, RiscoCamViewListener dynamicView) {
        super(activity, cameraId, cameraScreenType, containerView, dynamicView);

        IpCamera camera = RGSystem.getInstance().getCamera(cameraId);

        // For an unknown camera the connection fields keep their inherited values and no error is
        // reported.
        if (null == camera) {
            return;
        }

        // Only the host part of "lookinUri" is kept; the URI's own port and path are dropped in
        // favour of "dahuaTCPPort".
        HashMap<String, String> params = GeneralMethods.getMapFromArrayOfKVPair(camera.getCameraParameters());

        // The fields are assigned in order, so a failure part-way through leaves the later ones
        // unset. A missing "lookinUri" makes new URI throw, and a missing or non-numeric port
        // makes parseInt throw; the exception is only printed, and the check below catches the
        // gap.
        try {
            ipAddress = new URI(params.get("lookinUri")).getHost();
            port = Integer.parseInt(params.get("dahuaTCPPort"));
            username = params.get("user");
            password = params.get("pass");

        } catch (Exception e) {
            if (LogDebug.isDebug()) e.printStackTrace();
        }

        // An empty or missing host, user or password, or a port still at -1, reports error "25"
        // instead of throwing.
        if (ipAddress == null || ipAddress.length() == 0 || port == -1 || username == null || username.length() == 0 || password == null || password.length() == 0) {
            reportError("25");
        }
    }

    @Override
    public void stopRealPlay() {
        Log.d("RiscoCamera", "Stopping camera RiscoDahuaCamera  thread starting");
        super.stopRealPlay();
    }

    /**
     * Login builds a fresh session on each call: it frees the previous handle and proxy port,
     * applies the timeouts, calls LoginEx, queries PTZ support, then starts real play. It returns
     * the handle, which is 0 on failure.
     */
    @Override
    public long login(int deviceType, RiscoCameraListener mRiscoCameraListener) {
        Log.d("RiscoCamera", "login, UPNP ");
        this.mRiscoCameraListener = mRiscoCameraListener;

        DahuaSDK.attachDisconnectionCallback(disConnect);

        // A new free play port is taken on every login, and the display callback is bound to it
        // further down.
        playPort = IPlaySDK.PLAYGetFreePort();
        // Logging out an earlier handle first keeps a repeated login from leaving the old device
        // session open.
        if (mLoginHandle != 0) {
            INetSDK.Logout(mLoginHandle);
            mLoginHandle = 0;
            Log.d("RiscoCamera", "login, UPNP mLoginHandle != 0");
        }

        // A forwarded local port is removed from mDHProxyClient and the field reset to 0 even if
        // removal fails; failures are only logged.
        if (mLocalPort > 0) {
            if (mDHProxyClient != null) {
                if (mDHProxyClient.delPort(mLocalPort) != 0) {
                    LogDebug.i(TAG, "login, mP2PClient.delPort failed");
                    Log.d("RiscoCamera", "login, UPNP mLocalPort != 0");
                }
            }
            mLocalPort = 0;
        }

        if (mDHProxyClient != null) {
            if (mDHProxyClient.exit() != 0) {
                LogDebug.i(TAG, "login, mP2PClient.exit failed");
            }
        }

        // Network parameters are global to INetSDK: 30 000 ms connect timeout, a single attempt
        // and a 30 000 ms wait, applied before LoginEx.
        NET_PARAM netParam = new NET_PARAM();
        netParam.nConnectTime = 30 * 1000;
        netParam.nConnectTryNum = 1;
        netParam.nWaittime = 30 * 1000;
        INetSDK.SetNetworkParam(netParam);
        NET_DEVICEINFO devinfo = new NET_DEVICEINFO();
        Integer error = new Integer(0);
        mLoginHandle = INetSDK.LoginEx(ipAddress,
                port,
                username,
                password,
                20,
                null,
                devinfo,
                error);

        // PTZ capability is queried once, right after a successful login.
        if (0 != mLoginHandle) {
            mIsPtz = isPtzRequest(mLoginHandle);
            Log.d("RiscoCamera", "login, UPNP mLocalPort != 0");
        }

        if (mLoginHandle != 0) {
            Log.d("RiscoCamera", "login, Login Success = " + mLoginHandle);
            // The raw-data callback is attached only when startRealPlay left a nonzero
            // lRealHandle. A failed start reports "22", while a failed login reports the SDK's
            // error value.
            if (this.startRealPlay()) {
                m_callback = new RealDataCallBackExR();
                if (0 != lRealHandle) {
                    INetSDK.SetRealDataCallBackEx(lRealHandle, m_callback, 1);
                }
                PlayCallBackR pcb = new PlayCallBackR();
                IPlaySDK.PLAYSetDisplayCallBack(playPort, pcb, 0);
            } else {
                reportError("22");
            }
        } else {
            reportError("" + error);
        }
        return mLoginHandle;
    }

    @Override
    public void takeImage(Activity activity, int variant, int cmd, int count, RiscoCamViewListener mRiscoCamViewListener, VideoEventManager.VideoEventListener videoEventListener) {

        if (null == mVideoEventManager) {
            mVideoEventManager = new VideoEventManager(activity, videoEventListener, mScreenType);
            mVideoEventManager.setActive(true);
        } else {
            mVideoEventManager.setVideoEventListener(videoEventListener);
        }

        mVideoEventManager.setActive(true);
        mVideoEventManager.takeImageWithCamera(super.mCameraId);
    }

    @Override
    public void logout() {
        // The manager is released and nulled so the next takeImage creates a new one.
        super.logout();
        if (null != mVideoEventManager)
            mVideoEventManager.releaseResources();
        mVideoEventManager = null;
    }


    /**
     * Directional, zoom and rotate PTZ commands do nothing here, and ptzMove always reports false.
     */
    @Override
    public boolean ptzMove(int param) {
        return false;
    }
    @Override
    public void ptzMoveStop(int param) {}
    @Override
    public void ptzZoomIn() {}
    @Override
    public void ptzZoomInStop() {}
    @Override
    public void ptzZoomOut() {}
    @Override
    public void ptzZoomOutStop() {}

    /**
     * Sends the preset index as the fourth byte on channel 0; the result is only passed to
     * ptzIsError.
     */
    @Override
    public void ptzPresetMoveTo(byte paramByte) {
        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, 0,
                        10, (byte) 0, paramByte, (byte) 0, false),
                "INetSDK.SDKPTZControl (move to preset)");
    }

    /**
     * Same call as moving to a preset but with a different command code; returns ptzIsError's
     * verdict on the SDK result.
     */
    @Override
    public boolean ptzPresetSet(byte paramByte) {
        return ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, 0,
                        11, (byte) 0, paramByte, (byte) 0, false),
                "INetSDK.SDKPTZControl (preset set)");
    }

    @Override
    public void ptzRotate180() {}

    @Override
    public void ptzMoveToHome() {
        ptzIsError(INetSDK.SDKPTZControlEx(mLoginHandle, 0,
                        67, 1800, 0, 1, false),
                "INetSDK.SDKPTZControlEx");
    }

    @Override
    public void flip() {
        char[] arrayOfChar = new char[5000];
        Integer error = new Integer(5);
        boolean result = INetSDK.GetNewDevConfig(mLoginHandle,
                "VideoInOptions", 0, arrayOfChar, 5000, error, 2000);
        ptzIsError(result, "INetSDK.GetNewDevConfig");

        if (result) {

            CFG_VIDEO_IN_OPTIONS option = new CFG_VIDEO_IN_OPTIONS();
            result = INetSDK.ParseData("VideoInOptions", arrayOfChar, option, null);
            if (result) {
                // Toggle mirroring for both the night and the normal profile
                if (option.stuNightOptions.bMirror) {
                    option.stuNightOptions.bMirror = false;
                } else {
                    option.stuNightOptions.bMirror = true;
                }
                if (option.stuNormalOptions.bMirror) {
                    option.stuNormalOptions.bMirror = false;
                } else {
                    option.stuNormalOptions.bMirror = true;
                }
                char[] outBuffer = new char[32 * 1024];
                Integer error1 = new Integer(5);
                result = INetSDK.PacketData("VideoInOptions", option, outBuffer, 32 * 1024);
                ptzIsError(result, "INetSDK.PacketData");
                result = INetSDK.SetNewDevConfig(mLoginHandle, "VideoInOptions", 0,
                        outBuffer, 32 * 1024L, error1, 0, 2000);
                ptzIsError(result, "INetSDK.SetNewDevConfig");
            }
        }
    }
}
