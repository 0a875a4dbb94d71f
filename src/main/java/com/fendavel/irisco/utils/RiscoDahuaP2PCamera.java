/*
 * Runs one networked camera through the INetSDK network library and the IPlaySDK decoder. It gets
 * a login handle either by logging in through its own proxy connector or by borrowing the handle
 * of a shared NVR, then starts live play. Raw stream bytes arriving in invoke are fed to the
 * decoder port and, while recording, to a second port. The PTZ, rotate and mirror commands all act
 * on mLoginHandle and mChannel, so login, setupFrom or the setters must run first. For NVR
 * thumbnails, the first decoded frame can write a JPEG to external storage and then posts a
 * completion runnable to mHandler.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.SurfaceView;

import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.SNAP_PARAMS;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.io.File;

/**
 * Implements CB_fRealDataCallBackEx so that, once SetRealDataCallBackEx registers this object, the
 * SDK delivers stream data to invoke.
 */
public class RiscoDahuaP2PCamera extends RiscoCamera implements CB_fRealDataCallBackEx {

    private static final String TAG = "RiscoDahuaP2PCamera";
    /**
     * Set through setNvrDevice; while null, the thumbnail path never saves a snapshot file.
     */
    NVR nvrDevice = null;

    public RiscoDahuaP2PCamera(Activity activity, int snapWidth, CameraFragment.CameraScreenType cameraScreenType, SurfaceView surfaceView, RiscoCamViewListener listener) {
        super(activity, snapWidth, cameraScreenType, surfaceView, listener);
    }

    /**
     * An existing connector is reset and mLoginHandle is cleared to 0, so a stale handle does not
     * survive into the next login. Otherwise a connector bound to this camera is created. Either
     * way, login then calls mDHProxyClient.login on it.
     */
    private void resetDHProxyClient() {

        if (mDHProxyClient != null) {
            mDHProxyClient.reset();
            mLoginHandle = 0;
        } else {
            mDHProxyClient = new RiscoDahuaP2PCameraConnector(this);
        }
    }

    /**
     * Returns the login handle, or 0 on failure. On the direct path it reports "22" through
     * reportError when live play fails to start, or the string form of nError when the handle is
     * 0. On the NVR path it only copies the shared handle and queries PTZ support, without
     * starting play.
     */
    @Override
    public long login(int uid, RiscoCameraListener listener) {

        mRiscoCameraListener = listener;

        Integer nError = new Integer(0);

        if (!isNvr()) {

            resetDHProxyClient();
            // A free decoder port is taken before login, so invoke and the display callback have a
            // port to feed.
            playPort = IPlaySDK.PLAYGetFreePort();
            NET_PARAM _NET_PARAM = new NET_PARAM();
            _NET_PARAM.nConnectTime = 30000; // connect timeout, ms
            _NET_PARAM.nConnectTryNum = 1; // connect attempts number
            _NET_PARAM.nWaittime = 30000; // wait timeout, ms
            // Applied on the static SDK before the login call, so this login uses these timeouts.
            INetSDK.SetNetworkParam(_NET_PARAM);
            NET_DEVICEINFO deviceInfo = new NET_DEVICEINFO();
            mLoginHandle = mDHProxyClient.login(deviceInfo, nError);


            // PTZ capability can only be queried once a nonzero handle exists.
            if (mLoginHandle != 0) {
                mIsPtz = isPtzRequest(mLoginHandle);
            }

            if (mLoginHandle != 0) {

                if (startRealPlay()) {

                    // The real-data callback is registered only when startRealPlay produced a
                    // nonzero play handle; after that, invoke receives the stream.
                    if (lRealHandle != 0) {
                        INetSDK.SetRealDataCallBackEx(lRealHandle, this, 1);
                    }

                    PlayCallBackR f = new PlayCallBackR();
                    IPlaySDK.PLAYSetDisplayCallBack(playPort, f, 0);
                } else {
                    reportError("22");
                }
            } else {
                reportError(nError + "");
            }
        } else {
            // No play port, play stream or callbacks are set up on this path.
            mLoginHandle = RiscoDahuaP2PNvr.getInstance().getLoginHandle();
            mIsPtz = isPtzRequest(mLoginHandle);
        }

        return mLoginHandle;
    }

    /**
     * Stores the snapshot listener in SharedState, records the camera index and size, and logs in
     * again. It snaps only if a handle was obtained; otherwise the stored listener is not called
     * here.
     */
    @Override
    public void takeImage(Activity activity, int snapFileIndex, int snapWidth, int snapHeight, RiscoCamViewListener listener, VideoEventManager.VideoEventListener videoEventListenerSnap) {

        SharedState.getInstance().setVideoEventListenerSnap(videoEventListenerSnap);
        mCameraId = snapFileIndex;
        mSnapWidth = snapWidth;
        mSnapHeight = snapHeight;
        // Passing null here replaces any earlier mRiscoCameraListener with null.
        login(snapFileIndex, null);

        if (mLoginHandle != 0)
            snap(mSnapWidth, mSnapHeight, listener);
    }

    @Override
    public void ptzPresetMoveTo(byte preset) {

        // The preset goes in the second parameter byte; the SDK result reaches only ptzIsError,
        // and the caller gets nothing back.
        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, 10, (byte) 0, preset, (byte) 0, false),
                "INetSDK.SDKPTZControl (move to preset)");
    }

    @Override
    public boolean ptzPresetSet(byte preset) {

        boolean result = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 11, (byte) 0, preset, (byte) 0, false);
        // Unlike ptzMove, returns what ptzIsError gives for the result, not the raw SDK flag.
        return ptzIsError(result, "INetSDK.SDKPTZControl (preset set)");
    }

    @Override
    public void ptzMoveToHome() {

        ptzIsError(INetSDK.SDKPTZControlEx(mLoginHandle, mChannel, 67, 1800, 0, 1, false), "INetSDK.SDKPTZControlEx");
    }


    /**
     * Reads the VideoInOptions config for mChannel, parses it, toggles byRotate90 and writes it
     * back. For example, 0 becomes 4 with degrees 180, and 4 becomes 0 with degrees 0. Any other
     * value matches no case, so it is written back unchanged and degrees becomes 0.
     * mPtzRotationDegrees changes only when the write succeeds.
     */
    @Override
    public void ptzRotate180() {
        boolean flag;
        final char RETURN_BUFFER_SIZE = 5000;
        // char is unsigned 16-bit, so 32768 fits here where a short would overflow.
        final char SET_BUFFER_SIZE = 32768;
        char chRtnBuf[] = new char[RETURN_BUFFER_SIZE];
        Integer error = new Integer(5);
        flag = INetSDK.GetNewDevConfig(mLoginHandle,
                "VideoInOptions",
                mChannel,
                chRtnBuf,
                RETURN_BUFFER_SIZE,
                error,
                2000);
        ptzIsError(flag, "INetSDK.GetNewDevConfig");

        if (flag) {
            CFG_VIDEO_IN_OPTIONS info = new CFG_VIDEO_IN_OPTIONS();
            flag = INetSDK.ParseData("VideoInOptions", chRtnBuf, info, null);
            // A parse failure returns quietly, without reaching ptzIsError.
            if (flag == false) {
                return;
            }
            int newDegrees = 0;
            switch (info.byRotate90) {
                case 4:
                    info.byRotate90 = 0;
                    break;
                case 0:
                    newDegrees = 180;
                    info.byRotate90 = 4;
                    break;
            }

            // Copying the value into the night and normal option sets keeps all three rotation
            // fields equal before packing.
            info.stuNightOptions.byRotate90 = info.byRotate90;
            info.stuNormalOptions.byRotate90 = info.byRotate90;
            // Submit changes
            char szBuffer[] = new char[SET_BUFFER_SIZE];
            Integer error1 = new Integer(5);
            // The packing result is only passed to ptzIsError; SetNewDevConfig runs whether or not
            // packing succeeded.
            ptzIsError(INetSDK.PacketData("VideoInOptions", info, szBuffer, SET_BUFFER_SIZE), "INetSDK.PacketData");
            flag = INetSDK.SetNewDevConfig(mLoginHandle,
                    "VideoInOptions",
                    mChannel,
                    szBuffer,
                    SET_BUFFER_SIZE,
                    error1,
                    0,
                    2000);
            if (flag) {
                mPtzRotationDegrees = newDegrees;
            }
            ptzIsError(flag, "INetSDK.SetNewDevConfig");
        }
    }

    /**
     * Uses the same read, parse, pack and write cycle as ptzRotate180, but negates bMirror in the
     * top-level, night and normal options. Because each is negated rather than set, values that
     * differed before still differ afterwards. No field on this object records the mirror state.
     */
    @Override
    public void flip() {

        boolean flag;
        final char RETURN_BUFFER_SIZE = 5000;
        final char SET_BUFFER_SIZE = 32768;
        char chRtnBuf[] = new char[RETURN_BUFFER_SIZE];
        Integer error = new Integer(5);
        flag = INetSDK.GetNewDevConfig(mLoginHandle,
                "VideoInOptions",
                mChannel,
                chRtnBuf,
                RETURN_BUFFER_SIZE,
                error,
                2000);
        ptzIsError(flag, "INetSDK.GetNewDevConfig");

        if (flag) {

            CFG_VIDEO_IN_OPTIONS info = new CFG_VIDEO_IN_OPTIONS();
            flag = INetSDK.ParseData("VideoInOptions", chRtnBuf, info, null);
            if (flag == false) {
                return;
            }

            info.stuNightOptions.bMirror = !info.stuNightOptions.bMirror;
            info.stuNormalOptions.bMirror = !info.stuNormalOptions.bMirror;
            info.bMirror = !info.bMirror;

            // Submit changes
            char szBuffer[] = new char[SET_BUFFER_SIZE];
            Integer error1 = new Integer(5);
            ptzIsError(INetSDK.PacketData("VideoInOptions", info, szBuffer, SET_BUFFER_SIZE), "INetSDK.PacketData");
            flag = INetSDK.SetNewDevConfig(mLoginHandle,
                    "VideoInOptions",
                    mChannel,
                    szBuffer,
                    SET_BUFFER_SIZE,
                    error1,
                    0,
                    2000);
            ptzIsError(flag, "INetSDK.SetNewDevConfig");
        }
    }

    @Override
    public boolean ptzMove(int direction) {

        // direction is passed straight through as the command code, with both speed bytes at 5;
        // the final false starts the motion.
        boolean ok = INetSDK.SDKPTZControl(mLoginHandle, mChannel, direction, (byte) 5, (byte) 5, (byte) 0, false);
        ptzIsError(ok, "INetSDK.SDKPTZControl (move " + direction + ")");
        return ok;
    }

    /**
     * Sends the same command and speeds as ptzMove with the final flag set to true, so callers
     * pass the direction they started.
     */
    @Override
    public void ptzMoveStop(int direction) {

        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, direction, (byte) 5, (byte) 5, (byte) 0, true),
                "INetSDK.SDKPTZControl (move)");
    }

    @Override
    public void ptzZoomIn() {

        // Zoom in and zoom out use different command codes with 15 in the second byte; each
        // matching stop method sends the same code with 0 and the flag set to true.
        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, 4, (byte) 0, (byte) 15, (byte) 0, false),
                "INetSDK.SDKPTZControl (zoom in)");
    }

    @Override
    public void ptzZoomInStop() {

        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, 4, (byte) 0, (byte) 0, (byte) 0, true),
                "INetSDK.SDKPTZControl (zoom)");
    }

    @Override
    public void ptzZoomOut() {

        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, 5, (byte) 0, (byte) 15, (byte) 0, false),
                "INetSDK.SDKPTZControl (zoom out)");
    }

    @Override
    public void ptzZoomOutStop() {

        ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, mChannel, 5, (byte) 0, (byte) 0, (byte) 0, true),
                "INetSDK.SDKPTZControl (zoom)");
    }

    /**
     * Installs the snapshot-receive callback once, then requests the picture on a new thread so
     * the caller is not blocked by the network call. A successful picture arrives through
     * TestfSnapRevR, not here. Only a failed request is handled: the shared snapshot listener gets
     * null and is cleared, then onStreamingError("") is posted to the UI thread.
     */
    private void snap(int width, int height, RiscoCamViewListener listener) {

        mSnapWidth = width;
        mSnapHeight = height;
        SharedState sharedState = SharedState.getInstance();

        // The SharedState flag keeps the callback from being installed twice; nothing in this
        // class sets it back to false.
        if (!sharedState.isTestfSnapSet()) {
            sharedState.setTestfSnapSet(true);
            TestfSnapRevR f = new RiscoCamera.TestfSnapRevR();
            INetSDK.SetSnapRevCallBack(f);
        }

        new Thread(() -> {
            SNAP_PARAMS snapParam = new SNAP_PARAMS();
            snapParam.Channel = mChannel;
            snapParam.Quality = 3;
            snapParam.ImageSize = 1;
            snapParam.mode = 0;
            snapParam.InterSnap = 5;
            snapParam.CmdSerial = 100;

            // mLoginHandle and mChannel are read when the thread runs, not when snap was called.
            boolean b = INetSDK.SnapPictureEx(mLoginHandle, snapParam);

            if (!b) {
                if (SharedState.getInstance().getVideoEventListenerSnap() != null) {
                    SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(mCameraId, null);
                    SharedState.getInstance().setVideoEventListenerSnap(null);
                }

                if (listener != null) {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        // If the activity has been collected, the view listener is skipped; the
                        // shared listener has already been told.
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        listener.onStreamingError("");
                    });
                }
            }
        }).start();
    }

    /**
     * Lets NVR code give this camera a handle it logged in itself; no play state is touched.
     */
    public void setLoginHandle(long loginId) {
        mLoginHandle = loginId;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    /**
     * Shares the NVR's login handle, local port and proxy connector instead of logging in, but
     * takes its own decoder port. mChannel is not set here, so setChannel is also needed.
     */
    public void setupFrom(RiscoDahuaP2PNvr nvr) {
        mLoginHandle = nvr.getLoginHandle();
        playPort = IPlaySDK.PLAYGetFreePort();
        mLocalPort = nvr.getLocalPort();
        mDHProxyClient = nvr.getDHProxyClient();
    }

    public void setNvrDevice(NVR newNvrDevice) {
        nvrDevice = newNvrDevice;
    }

    /**
     * Only type 0 data goes to the decoder, and only once playPort is nonzero. While recording,
     * the same bytes are copied to recordPort. The length comes from bytes.length, not dwBufSize.
     */
    @Override
    public void invoke(long lRealHandle, int dwDataType, byte[] bytes, int dwBufSize, int dwUser) {

        if (dwDataType == 0 && playPort != 0) {

            IPlaySDK.PLAYInputData(playPort, bytes, bytes.length);

            if (isRecording && recordPort != 0) {
                IPlaySDK.PLAYInputData(recordPort, bytes, bytes.length);
            }
        }
    }

    /**
     * Static and synchronized, so thumbnail threads create the directories one at a time. It saves
     * to external storage under nvr/nvr_<nvrId>/ch_<channel>.jpeg; for example, nvrId 3 and
     * channel 2 give nvr/nvr_3/ch_2.jpeg. The result of the inner mkdir is ignored, so a failure
     * there shows up as a false result from the capture.
     */
    synchronized static boolean makeSnapshot(int nPort, int nvrId, int nChannel) {

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "nvr");
        File nvrsDir = new File(Environment.getExternalStorageDirectory() +
                File.separator + "nvr" +
                File.separator + "nvr_" + nvrId);

        if (!(dir.exists() && dir.isDirectory())) {

            if (dir.mkdirs() == false) {
                return false;
            }
        }

        if (!nvrsDir.exists()) {
            nvrsDir.mkdir();
        }

        String sPicFileName = Environment.getExternalStorageDirectory()
                + File.separator + "nvr"
                + File.separator + "nvr_" + nvrId
                + File.separator + "ch_" + nChannel + ".jpeg";
        int ret = IPlaySDK.PLAYCatchPicEx(nPort, new File(sPicFileName).getAbsolutePath(), 1);
        return ret != 0;
    }

    /**
     * Posted to mHandler once the first thumbnail frame is decoded; the bitmap field is not set
     * anywhere in this class.
     */
    public abstract static class RiscoNvrThumbnailVideoStartComplition implements Runnable {

        Bitmap snapshot = null;

        public Bitmap getSnapshot() {
            return snapshot;
        }

        public void setSnapshot(Bitmap snapshot) {
            this.snapshot = snapshot;
        }
    }

    /**
     * Opens real play on mChannel, opens a stream with a 512000-byte buffer on playPort, and plays
     * into m_PlayView. If play fails, the stream is closed. It returns false when any of these
     * steps fails. Success only means playback began; completion is signalled later from the
     * decode callback.
     */
    public boolean startThumbnailRealPlay(RiscoNvrThumbnailVideoStartComplition videoStartComplition) {
        boolean bRet = true;

        lRealHandle = INetSDK.RealPlayEx(mLoginHandle, mChannel, 3);
        if (lRealHandle == 0) {
            return false;
        }

        //open video stream
        bRet = IPlaySDK.PLAYOpenStream(playPort, null, 0, 512 * 1000) != 0;
        if (bRet) {
            //Start playing
            bRet = IPlaySDK.PLAYPlay(playPort, m_PlayView) != 0;
            if (!bRet)
                IPlaySDK.PLAYCloseStream(playPort);
            else {

                // On the first decoded frame: save a thumbnail if needed, then report start
                IPlaySDK.PLAYSetVisibleDecCallBack(playPort,
                        (nPort, pBuf, nSize, pFrameInfo, nUser) -> {
                            // Frames are ignored while playPort is 0 or nType is 0. The first
                            // frame that passes both checks does the work below, and then the
                            // callback removes itself.
                            if (playPort != 0) {

                                if (pFrameInfo.nType != 0) {

                                    if (nvrDevice != null) {

                                        // An existing file is kept unless the NVR singleton asks
                                        // for a fresh snapshot of this channel, in which case it
                                        // is deleted and captured again.
                                        boolean isNeedMakeSnapshot = RiscoDahuaP2PNvr
                                                .getInstance()
                                                .shouldUpdateSnapshot(mChannel);

                                        // This path must match the one makeSnapshot builds, or the
                                        // existence check looks at the wrong file.
                                        File frontDoorCameraSnapshotFile = new File(Environment
                                                .getExternalStorageDirectory() +
                                                File.separator + "nvr" +
                                                File.separator + "nvr_" + nvrDevice.getId() +
                                                File.separator + "ch_" + mChannel + ".jpeg");

                                        boolean alreadyHasSnapshot = frontDoorCameraSnapshotFile.exists();


                                        if (frontDoorCameraSnapshotFile.exists()) {
                                            if (isNeedMakeSnapshot) {
                                                frontDoorCameraSnapshotFile.delete();
                                                alreadyHasSnapshot = false;
                                            }
                                        }

                                        if (!alreadyHasSnapshot) {

                                            new Thread() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        // The capture runs on its own thread, so the decode
                                                        // callback returns without waiting out this 2000 ms
                                                        // delay.
                                                        sleep(2000);

                                                        if (!makeSnapshot(playPort,
                                                                nvrDevice.getId(),
                                                                mChannel)) {
                                                            LogDebug.i(TAG, "Failed to make snapshot!");
                                                        }

                                                    } catch (Exception e) {
                                                        LogDebug.i(TAG, e.toString());
                                                    }
                                                }
                                            }.start();
                                        }
                                    }


                                    // Removing the callback before posting means
                                    // videoStartComplition is posted at most once per start.
                                    IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0);
                                    mHandler.post(videoStartComplition);
                                }
                            }
                        }, 0);
            }
        }
        return bRet;
    }

    /**
     * For cameras prepared with setupFrom, this repeats what login does after live play starts. It
     * registers this object for real data when lRealHandle is nonzero and installs the display
     * callback on playPort.
     */
    public void setupForRealPlay() {
        m_callback = new RiscoCamera.RealDataCallBackExR();

        if (lRealHandle != 0)
            INetSDK.SetRealDataCallBackEx(lRealHandle, RiscoDahuaP2PCamera.this, 1);

        PlayCallBackR f = new RiscoCamera.PlayCallBackR();
        IPlaySDK.PLAYSetDisplayCallBack(playPort, f, 0);
    }

    /**
     * invoke reads both values on every data chunk; a recordPort of 0 stops the copying even while
     * isRecording is true.
     */
    public void setupForRecord(boolean isRecording, int recordPort) {
        this.isRecording = isRecording;
        this.recordPort = recordPort;
    }
}
