/*
 * Wraps a network video SDK and its playback SDK behind one abstract camera, leaving login,
 * snapshots and PTZ moves to subclasses. A subclass logs in and sets mLoginHandle. startRealPlay
 * then opens playPort and starts the device stream, and RealDataCallBackExR feeds raw stream data
 * into playPort, and into recordPort while a recording runs. Two-way talk negotiates a codec with
 * the device, captures microphone audio through TestAudioRecordR, frames it in AudioRecord and
 * sends it. Received talk audio goes to talkPort. Many native callbacks report to listeners by
 * posting to mHandler, and shouldStop is shared state that stops set to true and setPreLogin
 * clears. logout tears these pieces down in a fixed order.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.company.CodecSDK.AAC_ENC_Format;
import com.company.CodecSDK.AudioBuf;
import com.company.CodecSDK.ICodecSDK;
import com.company.CodecSDK.Setformat;
import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CB_fSnapRev;
import com.company.NetSDK.CB_pfAudioDataCallBack;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_PTZ_PRESET_LIST;
import com.company.NetSDK.NET_SPEAK_PARAM;
import com.company.NetSDK.NET_TALK_TRANSFER_PARAM;
import com.company.NetSDK.SDKDEV_TALKFORMAT_LIST;
import com.company.NetSDK.SDK_PRODUCTION_DEFNITION;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RiscoCamera {
    public static final String TAG = "RiscoCamera";
    protected int mLocalPort;

    protected String ipAddress;
    protected int port = -1;
    protected String username;
    protected String password;

    /**
     * Not read anywhere in this class; TIMEOUT below is 30 seconds expressed in milliseconds.
     */
    public static final int TRY_NUMBER = 1;
    public static final int TIMEOUT = 30 * 1000;

    protected CameraFragment.CameraScreenType mScreenType;
    protected WeakReference<Activity> mWeakActivity;
    protected int mChannel;
    protected long mLoginHandle;

    protected long lRealHandle;
    /**
     * Play ports are SDK port numbers. playPort starts at 1, and stopRealPlay or a failed
     * startRealPlay sets it to 0, which pauseRealPlay and stopRealPlay treat as "no port".
     * filePlayPort 0 likewise means no file is open.
     */
    protected int playPort = 1;
    protected int filePlayPort = 0;
    /**
     * Port used to play received talk audio: 99 by default, switched to 100 when the talk encode
     * type is 0. stopTalk resets it to 0.
     */
    protected int talkPort = 99;
    protected boolean isRecording;
    /**
     * Meaningful only while isRecording is true; stopRecord releases it and sets it back to 0.
     */
    protected int recordPort;
    public long m_TalkHandle = 0;
    protected long m_aacHandle = 0;
    protected long m_amrHandle = 0;
    /**
     * Index into m_TalkFormatList.type that every talk step reads. It is private and only set
     * here, so entry 0 is always the negotiated format.
     */
    private int nCurType = 0;
    protected RealDataCallBackExR m_callback;

    protected RiscoCamViewListener mRiscoCamViewListener;
    protected SurfaceView m_PlayView;
    protected Handler mHandler;

    protected int mCameraType;
    protected int mCameraId;
    protected RiscoDahuaP2PCameraConnector mDHProxyClient;

    protected boolean mIsPtz;
    protected boolean mIsSupportsPresets;
    protected int mPtzRotationDegrees;

    /**
     * Single instance so that logout and reportError can detach the same object that was attached
     * for disconnection events.
     */
    protected DeviceDisConnectR disConnect = new DeviceDisConnectR();

    protected boolean mIsFilePlaying;
    protected int mSnapWidth;
    protected int mSnapHeight;
    protected int mPlayProgress;

    private boolean m_iNvr = false;
    public boolean m_bRecordStatus = false;
    protected boolean m_bOpenAudioRecord = false;
    /**
     * Filled by the device-state query in startTalk. The encode type, sample rate and bit depth of
     * entry nCurType then drive codec setup, capture buffer size and AudioRecord framing.
     */
    protected SDKDEV_TALKFORMAT_LIST m_TalkFormatList = new SDKDEV_TALKFORMAT_LIST();

    /**
     * Atomic because native callbacks and the main thread both read it. Every stop path sets it to
     * true, and only setPreLogin clears it.
     */
    protected AtomicBoolean shouldStop = new AtomicBoolean(false);
    /**
     * Cache for getVideoSize. Once a query succeeds, later calls return videoSizeRect without
     * asking the device again.
     */
    private CFG_ENCODE_INFO encodeInfo = null;
    private Rect videoSizeRect = new Rect();

    /**
     * A camera counts as preset-capable only if it reports more presets than this; see
     * supportsPresetsRequest.
     */
    public static final int kPresetCount = 3;

    protected RiscoCameraListener mRiscoCameraListener;
    private NET_PTZ_PRESET_LIST mPtzPresetList;

    public RiscoCamera(Activity activity, int cameraId, CameraFragment.CameraScreenType screenType, SurfaceView playView,
                       RiscoCamViewListener riscoCamViewListener) {
        mCameraId = cameraId;
        mScreenType = screenType;
        m_PlayView = playView;
        mWeakActivity = new WeakReference<>(activity);
        mRiscoCamViewListener = riscoCamViewListener;
        // Bound to the main looper, so every Runnable posted from SDK callbacks runs the view
        // listener on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        try {
            // The surface callbacks link the rendering surface's lifetime to playback: destruction
            // of the surface stops the live stream that PLAYPlay draws into. Any exception while
            // registering is only printed, so construction still completes.
            if (m_PlayView != null && m_PlayView.getHolder() != null)
                m_PlayView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                        videoSurfaceCreated();
                    }

                    @Override
                    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                        videoSurfaceChanged();
                    }

                    @Override
                    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                        videoSurfaceDestryed();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void videoSurfaceCreated() {

    }

    /**
     * Sets shouldStop before stopping, so code that checks isShouldStop sees the stop even while
     * stopRealPlay waits for the monitor.
     */
    protected void videoSurfaceDestryed() {
        shouldStop.set(true);
        stopRealPlay();
    }

    protected void videoSurfaceChanged() {

    }

    public abstract long login(int channel, RiscoCameraListener listener);

    /**
     * Copies only the live-play handle and the login handle. Ports, flags and listeners of the
     * other camera are not taken over.
     */
    public void copyFrom(RiscoDahuaP2PCamera riscoDahuaP2PCamera) {
        lRealHandle = riscoDahuaP2PCamera.lRealHandle;
        mLoginHandle = riscoDahuaP2PCamera.mLoginHandle;
    }

    public void logout() {
        // Detaching the disconnection callback first keeps the teardown that follows from being
        // reported as a connection error through reportError.
        DahuaSDK.deAttachDisconnectionCallback(disConnect);

        shouldStop.set(true);
        stopRecord();
        stopTalk();
        stopRealPlay();
        // For an NVR the proxy client and login handle are left in place, so logging out one
        // channel does not close the device login. Other cameras log out and drop the client.
        if (!isNvr()) {
            if (mDHProxyClient != null) {
                mDHProxyClient.logout();
                mLoginHandle = 0;
            }
            mDHProxyClient = null;
        }
        m_callback = null;
        stopFilePlay();
        SharedState.getInstance().setTestfSnapSet(false);
    }

    public boolean startRealPlay() {
        return startRealPlay(true);
    }

    /**
     * Three nested steps must all succeed: open a stream on playPort with a 500 KB buffer, render
     * it into m_PlayView, then ask the device for the stream on mChannel. Each failure undoes the
     * steps already done in reverse order and sets playPort to 0. Sound is turned on only when
     * requested and no snapshot listener is pending in SharedState. If sound fails, the device
     * stream is stopped too and false is returned.
     */
    public boolean startRealPlay(boolean aPlaySound) {
        Log.d(TAG, "Starting camera name = " + getCameraId() + ", playPort = " + playPort);
        boolean success = IPlaySDK.PLAYOpenStream(playPort, null, 0, 500 * 1024) != 0;
        if (success) {
            success = IPlaySDK.PLAYPlay(playPort, m_PlayView) != 0;
            if (success) {
                lRealHandle = INetSDK.RealPlayEx(mLoginHandle, mChannel, 3);
                if (lRealHandle != 0) {
                    Log.d(TAG, "Starting camera name = " + getCameraId() + " INetSDK.RealPlayEx OK");

                    if (aPlaySound && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                        Log.d(TAG, "Starting camera name = " + getCameraId() + " aPlaySound" + " && SharedState.getInstance().getVideoEventListenerSnap() ");
                        success = IPlaySDK.PLAYPlaySound(playPort) != 0;

                        if (!success) {
                            INetSDK.StopRealPlayEx(lRealHandle);
                            IPlaySDK.PLAYStop(playPort);
                            IPlaySDK.PLAYCloseStream(playPort);
                            playPort = 0;
                            Log.d(TAG, "Starting camera name = " + getCameraId() + " aPlaySound" + " && SharedState.getInstance().getVideoEventListenerSnap() " + "FAILED");
                            return false;
                        }
                    }
                    Log.d(TAG, "Started camera name = " + getCameraId());
                    return true;
                } else {
                    Log.d(TAG, "Starting camera name = " + getCameraId() + " lRealHandle = 0");
                    IPlaySDK.PLAYStop(playPort);
                    IPlaySDK.PLAYCloseStream(playPort);
                    playPort = 0;
                    return false;
                }
            } else {
                Log.d(TAG, "Starting camera name = " + getCameraId() + " IPlaySDK.PLAYCloseStream(playPort);");
                IPlaySDK.PLAYCloseStream(playPort);
                playPort = 0;
                return false;
            }
        }
        Log.d(TAG, "Starting camera name = " + getCameraId() + " IPlaySDK.PLAYOpenStream(playPort); " + "FAILED");
        return false;
    }

    public boolean isNvr() {
        return m_iNvr;
    }

    public void setNvr(final boolean nvr) {
        this.m_iNvr = nvr;
    }

    public void pauseRealPlay() {
        // Stops rendering and sound but keeps the device stream and the open port, so
        // resumeRealPlay can replay into the same port. A port of 0 means playback was already
        // stopped or never started.
        if (playPort != 0) {
            IPlaySDK.PLAYStop(playPort);
            IPlaySDK.PLAYStopSound();
        }
    }

    public void resumeRealPlay() {
        IPlaySDK.PLAYPlay(playPort, m_PlayView);
        IPlaySDK.PLAYPlaySound(playPort);
    }

    /**
     * Synchronized so that surface destruction and logout cannot stop the same handles at the same
     * time. The port is stopped and closed only above Android M; on M and below only sound is
     * stopped before the handles are cleared. lRealHandle and playPort end at 0 in every case, so
     * isPlaying turns false.
     */
    public synchronized void stopRealPlay() {
        shouldStop.set(true);
        Log.d(TAG, "Stoping camera " + lRealHandle + ", port " + playPort + ", name = " + getCameraId());
        if (lRealHandle != 0) {
            INetSDK.StopRealPlayEx(lRealHandle);

            if (playPort != 0) {
                IPlaySDK.PLAYStopSound();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    IPlaySDK.PLAYStopSoundShare(playPort);
                    IPlaySDK.PLAYStop(playPort);
                    IPlaySDK.PLAYCloseStream(playPort);
                }
            }
        }
        lRealHandle = 0;
        playPort = 0;
        Log.d(TAG, "Stopped camera " + lRealHandle + ", port " + playPort + ", name = " + getCameraId());
    }

    /**
     * Plays a local recording on a fresh free port. PlayCallBackR announces the first displayed
     * frame, and the end-of-file callback goes to the listener passed in here rather than
     * mRiscoCamViewListener. A null path leaves all state untouched.
     */
    public void startFilePlay(String filePath, boolean aPlaySound, RiscoCamViewListener aRiscoCamViewListener) {
        if (filePath == null)
            return;

        filePlayPort = IPlaySDK.PLAYGetFreePort();
        IPlaySDK.PLAYOpenFile(filePlayPort, filePath);
        IPlaySDK.PLAYPlay(filePlayPort, m_PlayView);
        if (aPlaySound)
            IPlaySDK.PLAYPlaySound(filePlayPort);

        IPlaySDKCallBack.fDisplayCBFun cbFun = new PlayCallBackR();
        IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, cbFun, 0);
        IPlaySDKCallBack.fpFileEndCBFun endCBFun = new IPlaySDKCallBack.fpFileEndCBFun() {
            @Override
            public void invoke(int nPort, long nUser) {
                if (aRiscoCamViewListener != null)
                    aRiscoCamViewListener.onPlayFileVideoEnd();
            }
        };
        IPlaySDK.PLAYSetFileEndCallBack(filePlayPort, endCBFun, 0);

        mIsFilePlaying = true;
        mPlayProgress = 0;
    }

    public void stopFilePlay() {
        if (filePlayPort != 0) {
            IPlaySDK.PLAYStop(filePlayPort);
            IPlaySDK.PLAYStopSound();
            IPlaySDK.PLAYCloseFile(filePlayPort);

            filePlayPort = 0;
        }
        mIsFilePlaying = false;
        mPlayProgress = 0;
    }

    /**
     * Returns the current position so that the caller can hand it back to resumeFilePlay. The file
     * stays open on filePlayPort, unlike stopFilePlay, which closes it and sets the port to 0.
     */
    public float pauseFilePlay() {
        float pausePosition;
        pausePosition = IPlaySDK.PLAYGetPlayPos(filePlayPort);
        IPlaySDK.PLAYStop(filePlayPort);
        IPlaySDK.PLAYStopSound();
        mIsFilePlaying = false;
        return pausePosition;
    }

    /**
     * Playing starts before the position is set, so the stream is running when PLAYSetPlayPos
     * moves it to the saved point.
     */
    public void resumeFilePlay(float pausePosition, boolean aPlaySound) {
        IPlaySDK.PLAYPlay(filePlayPort, m_PlayView);
        if (aPlaySound)
            IPlaySDK.PLAYPlaySound(filePlayPort);

        IPlaySDK.PLAYSetPlayPos(filePlayPort, pausePosition);
        mIsFilePlaying = true;
    }

    public abstract void takeImage(final Activity context, final int width, final int height, final int fileNo,
                                   final RiscoCamViewListener aRiscoCamViewListener,
                                   final VideoEventManager.VideoEventListener videoEventListener);

    /**
     * Refused while already recording or when no live stream exists, because the recorder is fed
     * only from the live data callback. A second port with a 100 KB buffer and no surface decodes
     * the same stream, and PLAYStartDataRecord writes it to file_obj. Every failure path closes
     * what was opened, and the port is released whenever recording did not start.
     */
    public boolean startRecord(String file_obj) {
        if (isRecording || lRealHandle == 0)
            return false;

        // The error callback keeps its own weak reference, so a finished Activity is not kept
        // alive and the dialog is skipped once it is gone.
        final WeakReference<Activity> wrActivity = new WeakReference<>(mWeakActivity.get());

        recordPort = IPlaySDK.PLAYGetFreePort();
        boolean bOpenStream = IPlaySDK.PLAYOpenStream(recordPort, null, 0, 100 * 1024) != 0;
        if (bOpenStream) {
            boolean bPlay = IPlaySDK.PLAYPlay(recordPort, (SurfaceView) null) != 0;
            if (bPlay) {
                IPlaySDKCallBack.fRecordErrorCallBack callBack = new IPlaySDKCallBack.fRecordErrorCallBack() {
                    @Override
                    public void invoke(int errorType, long user) {
                        LogDebug.i(TAG, "fRecordErrorCallBack, var1=" + errorType + ", var2=" + user);

                        Activity activity = wrActivity.get();
                        if (activity == null)
                            return;

                        // Defaults to the generic error text and switches to the storage message
                        // only when external storage is unavailable. The same text is shown in the
                        // dialog and then passed to reportError.
                        String message = activity.getString(R.string.unknown_error_message);
                        if (!VideoEventManager.isExternalStorageAvailable()) {
                            message = activity.getString(R.string.external_storage_not_available);
                        }
                        String generalErrorMessage = activity.getString(R.string.general_error);
                        DialogManager.getInstance().showErrorDialog(activity,
                                message, generalErrorMessage);
                        stopRecord();
                        reportError(message);
                    }
                };

                isRecording = IPlaySDK.PLAYStartDataRecord(recordPort, file_obj, 5, callBack, 0) != 0;

                // A failed start deletes the file at file_obj if it was already created, so no
                // empty or partial recording is left behind.
                if (!isRecording) {
                    IPlaySDK.PLAYStop(recordPort);
                    IPlaySDK.PLAYCloseStream(recordPort);
                    File delFile = new File(file_obj);
                    if (delFile.exists())
                        delFile.delete();
                }

            } else
                IPlaySDK.PLAYCloseStream(recordPort);
        }
        if (!isRecording)
            IPlaySDK.PLAYReleasePort(recordPort);
        return isRecording;
    }

    public void stopRecord() {
        if (!isRecording)
            return;

        // isRecording is cleared before the SDK calls, so RealDataCallBackExR stops feeding
        // recordPort before that port is closed and released.
        if (recordPort != 0) {
            isRecording = false;
            IPlaySDK.PLAYStopDataRecord(recordPort);
            IPlaySDK.PLAYStop(recordPort);
            IPlaySDK.PLAYCloseStream(recordPort);
            IPlaySDK.PLAYReleasePort(recordPort);
            recordPort = 0;
        }
    }

    /**
     * Talk setup runs in a fixed order: query the talk formats, prepare the AAC or AMR encoder,
     * send the device-mode settings named in the log messages, start the talk session with
     * AudioDataCallBackR, then open microphone capture. Any failure returns early after logging,
     * and the states reached so far stay as they are. Only a capture failure stops the talk
     * session it has just started.
     */
    public void startTalk() {
        boolean b = INetSDK.QueryDevState(mLoginHandle, 9, m_TalkFormatList,
                5000);
        if (b) {
            LogDebug.i(TAG, "QueryDevState SDK_DEVSTATE_TALK_ECTYPE success");
            // 如果是 AAC 编码，需要初始化语音库
            if (m_TalkFormatList.type[nCurType].encodeType == 8) {
                m_aacHandle = ICodecSDK.AACEncInit();
                if (0L == m_aacHandle) {
                    LogDebug.i(TAG, "AACEncInit failed");
                    return;
                }

                // 设置音频参数
                AAC_ENC_Format aac_enc_format = new AAC_ENC_Format();
                // The encoder is set to two channels at 64000 bit/s and the device's sample rate.
                // AudioRecord duplicates mono samples to match this two-channel setting.
                aac_enc_format.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;
                aac_enc_format.channels = 2;
                aac_enc_format.bitRate = 64000;
                m_aacHandle = ICodecSDK.AACEncSetFormat(aac_enc_format, m_aacHandle);
                if (0L == m_aacHandle) {
                    LogDebug.i(TAG, "AACEncSetFormat failed");
                    return;
                }
            }

            // 如果是 AMR 编码，需要初始化语音库
            if (m_TalkFormatList.type[nCurType].encodeType == 3) {
                m_amrHandle = ICodecSDK.amrEncInit();
                if (0L == m_amrHandle) {
                    LogDebug.i(TAG, "amrEncInit failed");
                    return;
                }

                // 设置音频参数
                Setformat SetAMRFormat = new Setformat();
                SetAMRFormat.outbits = 0;
                SetAMRFormat.dtx = 1;
                int Amr_SetFormat = ICodecSDK.amrEncSetFormat(m_amrHandle, SetAMRFormat);
                if (Amr_SetFormat != 0) {
                    LogDebug.i(TAG, "amrEncSetFormat failed");
                    return;
                }
            }

            // Each later SetDeviceMode call depends on the one before it, and the first failure
            // aborts, so the device never gets a partial configuration past that point.
            boolean ret = INetSDK.SetDeviceMode(mLoginHandle, 2, m_TalkFormatList.type[nCurType]);
            if (!ret) {
                LogDebug.i(TAG, "SetDeviceMode SDK_TALK_ENCODE_TYPE failed");
                return;
            }

            ret = INetSDK.SetDeviceMode(mLoginHandle, 1, null);
            if (!ret) {
                LogDebug.i(TAG, "SetDeviceMode SDK_TALK_SERVER_MODE failed");
                return;
            }

            NET_TALK_TRANSFER_PARAM tranfer = new NET_TALK_TRANSFER_PARAM();
            ret = INetSDK.SetDeviceMode(mLoginHandle, 11, tranfer);
            if (!ret) {
                LogDebug.i(TAG, "SetDeviceMode SDK_TALK_TRANSFER_MODE failed");
                return;
            }

            NET_SPEAK_PARAM speak = new NET_SPEAK_PARAM();
            speak.nSpeakerChannel = 0;
            speak.nMode = 0;
            speak.nEnableWait = 0;
            ret = INetSDK.SetDeviceMode(mLoginHandle, 7, speak);
            if (!ret) {
                LogDebug.i(TAG, "SetDeviceMode SDK_TALK_SPEAK_PARAM failed");
                return;
            }

            CB_pfAudioDataCallBack cb = new AudioDataCallBackR();
            m_TalkHandle = INetSDK.StartTalkEx(mLoginHandle, cb);

            // Both flags are set only when the talk handle and capture both exist. stopTalk uses
            // m_bOpenAudioRecord to decide whether capture must be closed.
            if (0L != m_TalkHandle) {
                ret = StartAudioRecord();
                if (ret) {
                    m_bOpenAudioRecord = true;
                    m_bRecordStatus = true;
                    LogDebug.i(TAG, "startTalk success");
                } else {
                    INetSDK.StopTalkEx(m_TalkHandle);
                    LogDebug.i(TAG, "StartAudioRecord failed");
                }
            } else {
                LogDebug.i(TAG, "StartTalkEx failed");
            }
        } else {
            LogDebug.i(TAG, "QueryDevState SDK_DEVSTATE_TALK_ECTYPE failed");
        }
    }

    /**
     * Undoes startTalk in the reverse order of its resources: capture, the talk playback port, the
     * device talk session, then the encoder handles. m_TalkHandle is cleared only if StopTalkEx
     * reports success, so a failed stop leaves the handle for a later attempt. The codec handles
     * are reset to 0 here.
     */
    public void stopTalk() {
        if (m_bOpenAudioRecord) {
            IPlaySDK.PLAYCloseAudioRecord();
            m_bOpenAudioRecord = false;
        }

        if (talkPort != 0) {
            IPlaySDK.PLAYStop(talkPort);
            IPlaySDK.PLAYStopSoundShare(talkPort);
            IPlaySDK.PLAYCloseStream(talkPort);
            talkPort = 0;
        }

        if (m_bRecordStatus) {
            m_bRecordStatus = false;
        }

        if (0L != m_TalkHandle) {
            if (INetSDK.StopTalkEx(m_TalkHandle)) {
                m_TalkHandle = 0L;
                LogDebug.i(TAG, "Stop talk success");
            } else {
                LogDebug.i(TAG, "Stop talk failed");
            }
        }

        // 释放语音库句柄
        if (0L != m_aacHandle) {
            m_aacHandle = 0L;
        }

        // 释放语音库句柄
        if (0L != m_amrHandle) {
            m_amrHandle = 0L;
        }
    }

    /**
     * Asks the device for its "Encode" config and takes the first main stream's resolution, else
     * the first extra stream's, else 1280x720. Left and top stay 0, so width() and height() equal
     * right and bottom. A failed query leaves encodeInfo null so the next call retries. A failed
     * parse keeps encodeInfo, so later calls return the rect unchanged, possibly empty.
     */
    protected Rect getVideoSize(long lPlayHandle) {
        if (encodeInfo == null) {
            char[] szOutBuffer = new char[5000];
            Integer error = new Integer(5);

            boolean resultQuery = INetSDK.GetNewDevConfig(lPlayHandle, "Encode",
                    mChannel, szOutBuffer, szOutBuffer.length,
                    error, 2000);
            if (resultQuery) {
                encodeInfo = new CFG_ENCODE_INFO();
                boolean resultParse = INetSDK.ParseData("Encode", szOutBuffer,
                        encodeInfo, null);

                LogDebug.i(TAG, "resultParse=" + resultParse);
                if (resultParse) {
                    if (encodeInfo.nValidCountMainStream > 0) {
                        videoSizeRect.right = encodeInfo.stuMainStream[0].stuVideoFormat.nWidth;
                        videoSizeRect.bottom = encodeInfo.stuMainStream[0].stuVideoFormat.nHeight;
                    } else if (encodeInfo.nValidCountExtraStream > 0) {
                        videoSizeRect.right = encodeInfo.stuExtraStream[0].stuVideoFormat.nWidth;
                        videoSizeRect.bottom = encodeInfo.stuExtraStream[0].stuVideoFormat.nHeight;
                    } else {
                        videoSizeRect.right = 1280;
                        videoSizeRect.bottom = 720;
                    }
                }
            } else {
                encodeInfo = null;
            }
        }

        return videoSizeRect;
    }

    /**
     * For an NVR the cached preset flag is the answer and the device is not queried. Otherwise the
     * video size is posted to the view, and only CAMERA_TYPE screens go on to ask the device
     * whether it has PTZ. For a PTZ device, preset support, the preset list and the image rotation
     * are loaded as side effects before true is returned.
     */
    protected boolean isPtzRequest(long lPlayHandle) {
        if (isNvr())    // If previously retrieved information that the camera is nvr
            return mIsSupportsPresets;

        Rect videoSizeRect = getVideoSize(lPlayHandle);

        if (mRiscoCamViewListener != null &&
                videoSizeRect.width() > 0 && videoSizeRect.height() > 0)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRiscoCamViewListener.onVideoSizeChanged(videoSizeRect.width(), videoSizeRect.height());
                }
            });

        if (mScreenType != CameraFragment.CameraScreenType.CAMERA_TYPE)
            return false;

        SDK_PRODUCTION_DEFNITION productionDefinition = new SDK_PRODUCTION_DEFNITION();
        boolean result = INetSDK.QueryProductionDefinition(lPlayHandle, productionDefinition, 5000);
        ptzIsError(result, "INetSDK.QueryProductionDefinition");
        if (result) {
            if (productionDefinition.bPtz) {
                mIsSupportsPresets = supportsPresetsRequest(lPlayHandle);
                if (mIsSupportsPresets)
                    getPtzPresetList(lPlayHandle);

                mPtzRotationDegrees = ptzRotation(lPlayHandle);
            }
            return productionDefinition.bPtz;
        }

        return false;
    }

    /**
     * The capability reply arrives as JSON text in a char buffer. Missing keys keep their defaults
     * of 0 and false, and a parse error gives false. Support needs Preset true and PresetMax above
     * kPresetCount. For example, PresetMax 3 gives false and PresetMax 4 gives true.
     */
    protected boolean supportsPresetsRequest(long lPlayHandle) {
        char[] szOutBuffer = new char[5000];
        String strCmd = "ptz.getCurrentProtocolCaps";
        Integer error = new Integer(0);

        boolean resultQuery = INetSDK.QueryNewSystemInfo(lPlayHandle, strCmd, mChannel,
                szOutBuffer, error,3000);
        ptzIsError(resultQuery, "INetSDK.QueryNewSystemInfo");

        LogDebug.i(TAG, "supportsPresetsRequest, error=" + INetSDK.GetLastError() + ", integerError=" + error);
        if (resultQuery) {
            String jsonString = new String(szOutBuffer);

            int presetMax = 0;
            int presetMin = 0;
            boolean preset = false;

            try {
                JSONObject jsonRoot = new JSONObject(jsonString);
                if (!jsonRoot.isNull("params")) {
                    JSONObject jsonParams = jsonRoot.getJSONObject("params");
                    if (!jsonParams.isNull("caps")) {
                        JSONObject jsonCaps = jsonParams.getJSONObject("caps");
                        if (!jsonCaps.isNull("PresetMax"))
                            presetMax = jsonCaps.getInt("PresetMax");
                        if (!jsonCaps.isNull("PresetMin"))
                            presetMin = jsonCaps.getInt("PresetMin");
                        if (!jsonCaps.isNull("Preset"))
                            preset = jsonCaps.getBoolean("Preset");
                    }
                }

                LogDebug.i(TAG, "isPtzRequest, preset=" + preset
                        + ", presetMax=" + presetMax + ", presetMin=" + presetMin);

                if (preset && presetMax > kPresetCount)
                    return true;

            } catch (JSONException e) {
                if (LogDebug.isDebug())
                    e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Two-step query. The first call uses a list sized for 5 entries to learn dwRetPresetNum, and
     * the second allocates exactly that many entries and fills them. For example, a device
     * reporting 12 presets gets a second query with room for 12. mPtzPresetList stays unchanged if
     * the first query fails.
     */
    public void getPtzPresetList(long lPlayHandle) {
        NET_PTZ_PRESET_LIST presetListError = new NET_PTZ_PRESET_LIST(5);
        boolean ret = INetSDK.QueryDevState(lPlayHandle, 87,
                presetListError,3000);
        boolean isError = ptzIsError(ret, "INetSDK.QueryDevState");
        if (isError && !isNvr())
            mIsSupportsPresets = false;

        if (ret)
        {
            mPtzPresetList = new NET_PTZ_PRESET_LIST(presetListError.dwRetPresetNum);
            ret = INetSDK.QueryDevState(lPlayHandle, 87,
                    mPtzPresetList, 3000);
            isError = ptzIsError(ret, "INetSDK.QueryDevState");
            if (isError && !isNvr())
                mIsSupportsPresets = false;
            if (!ret)
                LogDebug.i(TAG, "getPtzPresetList, GetLastError=" + INetSDK.GetLastError());
        } else
            LogDebug.i(TAG, "getPtzPresetList, GetLastError=" + INetSDK.GetLastError());
    }

    /**
     * NVRs answer with the general preset flag for any index. Other cameras scan the stored list
     * for an entry whose nIndex equals preset, and no stored list means false.
     */
    public boolean isPtzPresetExists(int preset)
    {
        if (isNvr())
            return mIsSupportsPresets;

        if (mPtzPresetList != null) {
            int count = mPtzPresetList.dwRetPresetNum;
            int listCount = mPtzPresetList.pstuPtzPorsetList.length;
            for (int i = 0; i < listCount; i++) {
                if (listCount < i) {
                    break;
                } else {
                    if (mPtzPresetList.pstuPtzPorsetList[i].nIndex == preset)
                        return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the "VideoInOptions" config for channel 0. The result is 180 only when byRotate90
     * parses as 4, and every other outcome, including query or parse failure, gives 0.
     */
    protected int ptzRotation(long lPlayHandle) {
        char[] szOutBuffer = new char[5000];

        boolean resultQuery = INetSDK.GetNewDevConfig(lPlayHandle, "VideoInOptions",
                0, szOutBuffer, 5000, new Integer(5), 2000);
        ptzIsError(resultQuery, "INetSDK.GetNewDevConfig");
        if (resultQuery) {
            CFG_VIDEO_IN_OPTIONS video_in_options = new CFG_VIDEO_IN_OPTIONS();
            boolean resultParse = INetSDK.ParseData("VideoInOptions", szOutBuffer,
                    video_in_options, null);
            ptzIsError(resultParse, "INetSDK.ParseDatta");
            if (resultParse) {
                if (video_in_options.byRotate90 != 0) {
                    if (video_in_options.byRotate90 == 4) {//正向看180
                        return 180;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Only logs the call result; the return value is always false.
     */
    protected boolean ptzIsError(boolean result, String functionName) {
        LogDebug.i(TAG, "function=" + functionName + ", result=" + result);
        return false;
    }

    public abstract boolean ptzMove(final int direction);

    public abstract void ptzMoveStop(final int direction);

    public abstract void ptzZoomIn();

    public abstract void ptzZoomInStop();

    public abstract void ptzZoomOut();

    public abstract void ptzZoomOutStop();

    public abstract void ptzPresetMoveTo(final byte command);

    public abstract void ptzMoveToHome();

    public abstract boolean ptzPresetSet(final byte command);

    public abstract void ptzRotate180();

    public abstract void flip();

    /**
     * Detaches the disconnection callback so that one failure yields a single report, then builds
     * the text on the main thread. DeviceDisConnectR passes the connection-failed string itself,
     * so the listener receives "<text> (Code: <text>)". Nothing is reported if the Activity is
     * gone.
     */
    public void reportError(String message) {
        DahuaSDK.deAttachDisconnectionCallback(disConnect);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = mWeakActivity.get();
                if (activity == null)
                    return;

                String connectionFailed = activity.getString(R.string.camera_connection_failed);
                String errorMessage = connectionFailed + " (Code: " + message + ")";
                if (mRiscoCamViewListener != null)
                    mRiscoCamViewListener.onStreamingError(errorMessage);
            }
        });
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCameraType(int cameraType) {
        this.mCameraType = cameraType;
    }

    public int getCameraType() {
        return mCameraType;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public boolean isPtz() {
        return mIsPtz;
    }

    public long getLoginHandle() {
        return mLoginHandle;
    }

    public boolean isSupportsPresets() {
        return mIsSupportsPresets;
    }
    public boolean isFilePlaying() {
        return mIsFilePlaying;
    }

    public int getFilePlayPort() {
        return filePlayPort;
    }

    public int getPlayPort() {
        return playPort;
    }

    public int getPtzrotationDegrees() {
        return mPtzRotationDegrees;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Live play counts as running exactly while a device real-play handle is held; stopRealPlay
     * and failed starts reset it to 0.
     */
    public boolean isPlaying() {
        return lRealHandle != 0;
    }

    /**
     * Sets up a channel that uses an already known login handle instead of the PTZ queries. Both
     * the PTZ flag and the preset flag take the caller's value, and the video size is fetched and
     * posted like in isPtzRequest.
     */
    public void setupPtzForChannel(long deviceID, boolean isPtz) {
        mLoginHandle = deviceID;
        Rect videoSizeRect = getVideoSize(deviceID);
        if (mRiscoCamViewListener != null &&
                videoSizeRect.width() > 0 && videoSizeRect.height() > 0)
            mHandler.post(() -> mRiscoCamViewListener.onVideoSizeChanged(videoSizeRect.width(), videoSizeRect.height()));

        mIsPtz = isPtz;
        mIsSupportsPresets = isPtz;
    }

    public void setPtzSupported(boolean isSupported) {
        this.mIsSupportsPresets = isSupported;
    }

    /**
     * Must run before a new login or start, because every stop path leaves shouldStop true.
     */
    public void setPreLogin() {
        shouldStop.set(false);
    }

    /**
     * A nonzero aPlayPort takes precedence; 0 falls back to the current playPort. For example,
     * (listener, 0) with playPort 1 installs the first-frame callback on port 1.
     */
    public void setRiscoCameraListener(RiscoCameraListener aRiscoCameraListener, int aPlayPort) {
        int tPlayPort = aPlayPort != 0 ? aPlayPort : playPort;
        mRiscoCameraListener = aRiscoCameraListener;
        IPlaySDKCallBack.fVisibleDecCBFun visibleDecCBFun = new PlayVisibleDecCBFun();
        IPlaySDK.PLAYSetVisibleDecCallBack(tPlayPort, visibleDecCBFun, 0);
    }

    public boolean isShouldStop() {
        return shouldStop.get();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////// callback functions here

    public class TestAudioRecordR implements IPlaySDKCallBack.pCallFunction {

        /**
         * Called with each captured microphone buffer. It frames or encodes the buffer through
         * AudioRecord and sends the result on the current talk handle, and any exception is
         * swallowed so capture continues.
         */
        @Override
        public void invoke(byte[] chBuf, int iBufSize,
                           long nUser) {
            try {
                byte[] bt = AudioRecord(chBuf);
                INetSDK.TalkSendData(m_TalkHandle, bt);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Delivers one snapshot to the listener stored in SharedState and then clears it, so each
     * request is answered once. An encode type of 0 signals failure and delivers null.
     */
    public class TestfSnapRevR implements CB_fSnapRev {

        @Override
        public void invoke(long lLoginID, byte[] pBuf,
                           int RevLen, int EncodeType,
                           int CmdSerial) {

            Activity activity = mWeakActivity.get();
            if (activity == null)
                return;

            if (SharedState.getInstance().getVideoEventListenerSnap() == null)
                return;

            if (EncodeType == 0) { // Failure
                SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(mCameraId, null);
                SharedState.getInstance().setVideoEventListenerSnap(null);
            }
            else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With both target sizes set, the first decode reads only the bounds so that the
                // sample size can be computed before the real decode. Without them, a fixed sample
                // size of 2 halves each side, for example 1920x1080 becomes 960x540.
                if (mSnapWidth != 0 && mSnapHeight != 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(pBuf, 0, RevLen, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = VideoEventManager.calculateInSampleSize(options,
                            mSnapWidth, mSnapHeight);
                } else {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 2;
                }
                final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(pBuf, 0, RevLen, options);
                SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshotImage(mCameraId, decodedBitmap);
                SharedState.getInstance().setVideoEventListenerSnap(null);
            }
        }
    }

    /**
     * Fires on the first displayed frame, then removes itself and the visible-decode callback so
     * that playCallback is posted only once per start.
     */
    public class PlayCallBackR implements IPlaySDKCallBack.fDisplayCBFun {
        @Override
        public void invoke(int i, byte[] bytes, int i1, int i2, int i3, int i4, int i5, long l) {
            IPlaySDK.PLAYSetDisplayCallBack(playPort, null, 0);
            IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, null, 0);
            IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0);

            mHandler.post(() -> {
                if (mRiscoCameraListener != null)
                    mRiscoCameraListener.playCallback();
            });
        }
    }
    /**
     * Frames reporting zero width or height are ignored, so the one-time notification waits for a
     * real picture. It then clears the display, decode and visible callbacks before posting
     * playCallback to the main thread.
     */
    public class PlayVisibleDecCBFun implements IPlaySDKCallBack.fVisibleDecCBFun {
        @Override
        public void invoke(int nPort, byte[] pBuf, int nSize, IPlaySDKCallBack.FRAME_INFO pFrameInfo, long nUser) {
            if (pFrameInfo.nWidth == 0 || pFrameInfo.nHeight == 0)
                return;

            IPlaySDK.PLAYSetDisplayCallBack(playPort, null, 0);
            IPlaySDK.PLAYSetDecodeCallBack(playPort, null, 0);
            IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, null, 0);
            IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRiscoCameraListener != null)
                        mRiscoCameraListener.playCallback();
                }
            });
        }
    }

    /**
     * Turns an SDK disconnection into the common error path. reportError also detaches this
     * callback.
     */
    public class DeviceDisConnectR implements CB_fDisConnect {
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            Activity activity = mWeakActivity.get();
            if (activity == null)
                return;

            final String connectionFailed = activity.getString(R.string.camera_connection_failed);
            reportError(connectionFailed);
        }
    }

    /**
     * Only data type 0 is forwarded; every other type is dropped. The same buffer goes to the live
     * play port and, while isRecording is true, to the record port, which is how startRecord's
     * file gets its data.
     */
    public class RealDataCallBackExR implements CB_fRealDataCallBackEx {
        @Override
        public void invoke(long lPlayHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param) {
            switch (dwDataType) {
                case 0:
                    IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
                    if (isRecording)
                        IPlaySDK.PLAYInputData(recordPort, pBuffer, pBuffer.length);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays device talk audio only for the current talk handle and when the flag equals 1.
     * talkPort is set to 99 on each call and switched to 100 for encode type 0. For type 0 every
     * byte is shifted by 128 in place before it is played.
     */
    public class AudioDataCallBackR implements CB_pfAudioDataCallBack {
        @Override
        public void invoke(long lTalkHandle, byte[] pDataBuf, byte byAudioFlag) {
            LogDebug.i(TAG, "AudioDataCallBack received " + byAudioFlag);
            if (m_TalkHandle == lTalkHandle) {
                if (1 == byAudioFlag) {
                    talkPort = 99;
                    // 播放对讲数据
                    if (m_TalkFormatList.type[nCurType].encodeType == 0) {
                        talkPort = 100;

                        for (int i = 0; i < pDataBuf.length; i++) {
                            pDataBuf[i] = (byte) (pDataBuf[i] + 128);
                        }
                    }
                    IPlaySDK.PLAYInputData(talkPort, pDataBuf, pDataBuf.length);
                }
            }
        }
    }

    /**
     * Picks the capture buffer size from the encode type: 1280 for type 2, 320 for types 3 to 5,
     * and 1024 for all others. It then opens microphone capture with the negotiated bit depth and
     * sample rate. Encode type 0 also switches talkPort to 100. Returns whether the SDK opened
     * capture.
     */
    boolean StartAudioRecord() {
        int recordBuffSize = 1024;

        if (m_TalkFormatList.type[nCurType].encodeType == 0) {
            talkPort = 100;
        }
        int tALK_CODING_TYPE = m_TalkFormatList.type[nCurType].encodeType;

        // Record buffer size depends on the talk encode type
        switch (tALK_CODING_TYPE) {
            case 0:
            case 1:
                recordBuffSize = 1024;
                break;
            case 2:
                recordBuffSize = 1280;
                break;
            case 3:
                recordBuffSize = 320;
                break;
            case 4:
                recordBuffSize = 320;
                break;
            case 5:
                recordBuffSize = 320;
                break;
            case 8:
                recordBuffSize = 1024;
                break;
            default:
                recordBuffSize = 1024;
                break;
        }

        IPlaySDKCallBack.pCallFunction cb = new TestAudioRecordR();

        /* 音频采集 */
        int ret = IPlaySDK.PLAYOpenAudioRecord(
                cb,
                m_TalkFormatList.type[nCurType].nAudioBit,
                m_TalkFormatList.type[nCurType].dwSampleRate,
                recordBuffSize, 0);
        return ret != 0;
    }

    /**
     * Frames one captured buffer for TalkSendData. Each branch emits the same four-byte prefix, a
     * per-codec tag byte, a rate byte, and the payload length as low byte then high byte. For
     * example, a length of 640 (0x280) gives bytes 0x80 and 0x02. Unlisted encode types return
     * null, and the AMR and AAC branches also return null when encoding yields nothing.
     */
    byte[] AudioRecord(byte[] data) {
        byte[] ret = null;
        int buffSize = data.length;

        if (m_TalkFormatList.type[nCurType].encodeType == 0
                || m_TalkFormatList.type[nCurType].encodeType == 1) // PCM
        {
            // For 8-bit PCM each sample is shifted by 128 in place, so the caller's buffer
            // changes. For example, 0x00 becomes 0x80 and 0x80 becomes 0x00. The tag byte is 7 for
            // 8-bit and 12 otherwise.
            ret = new byte[buffSize + 8];

            if (m_TalkFormatList.type[nCurType].nAudioBit == 8) {
                for (int i = 0; i < buffSize; i++) {
                    data[i] = (byte) (data[i] + (byte) 128); // 8 bit音频需要转换
                }
            }

            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 1;
            ret[3] = (byte) 0xf0;

            ret[4] = (byte) ((m_TalkFormatList.type[nCurType].nAudioBit == 8) ? 7 : 12);

            ret[5] = 2;
            ret[6] = (byte) (buffSize & 0x000000FF);
            ret[7] = (byte) ((buffSize & 0x0000FF00) >> 8);

            System.arraycopy(data, 0, ret, 8, buffSize);
        } else if (m_TalkFormatList.type[nCurType].encodeType == 2) //G711A
        {
            // The G.711 branches encode into a 100 KB scratch buffer and copy only nEncodeSize
            // bytes after the header.
            byte[] byTemp = new byte[1024 * 100];
            int nEncodeSize = INetSDK.g711aEncode(data, byTemp, buffSize);

            ret = new byte[nEncodeSize + 8];
            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 1;
            ret[3] = (byte) 0xf0;

            ret[4] = 0xE;

            ret[5] = 2;
            ret[6] = (byte) (nEncodeSize & 0x000000FF);
            ret[7] = (byte) ((nEncodeSize & 0x0000FF00) >> 8);

            System.arraycopy(byTemp, 0, ret, 8, nEncodeSize);
        } else if (m_TalkFormatList.type[nCurType].encodeType == 4) //G711U
        {
            byte[] byTemp = new byte[1024 * 100];
            int nEncodeSize = INetSDK.g711uEncode(data, byTemp, buffSize);

            ret = new byte[nEncodeSize + 8];
            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 1;
            ret[3] = (byte) 0xf0;

            ret[4] = 0xA;

            ret[5] = 2;
            ret[6] = (byte) (nEncodeSize & 0x000000FF);
            ret[7] = (byte) ((nEncodeSize & 0x0000FF00) >> 8);

            System.arraycopy(byTemp, 0, ret, 8, nEncodeSize);
        }
        else if (m_TalkFormatList.type[nCurType].encodeType == 3) //AMR
        {
            // Encodes as mono 16-bit samples (2-byte step) at the negotiated rate with the handle
            // from startTalk. The rate byte is set only for 8000, 16000 and 48000 Hz and stays 0
            // for any other rate.
            byte[] pOut = new byte[1024 * 100];    //输出buffer
            Integer result = new Integer(0);

            AudioBuf buffer = new AudioBuf();
            buffer.pData = data;
            buffer.channels = 1;        //通道
            buffer.offset = 2;        //步长
            buffer.depth = 16;        //精度
            buffer.dataLen = data.length;    //数据长度
            buffer.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;    //采样率

            int resultA = ICodecSDK.amrEncEncode(m_amrHandle, buffer, pOut, result);
            if (resultA != 0) {
                return null;
            }
            if (result != 0) {
                ret = new byte[result + 8];

                ret[0] = 0;
                ret[1] = 0;
                ret[2] = 1;
                ret[3] = (byte) 0xf0;

                ret[4] = 20;
                if (8000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                    ret[5] = 2;
                else if (16000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                    ret[5] = 4;
                else if (48000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                    ret[5] = 9;

                ret[6] = (byte) (result & 0x000000FF);
                ret[7] = (byte) ((result & 0x0000FF00) >> 8);

                System.arraycopy(pOut, 0, ret, 8, result);
            } else {
                return null;
            }
        } else if (m_TalkFormatList.type[nCurType].encodeType == 8) //AAC
        {
            // Widens mono 16-bit PCM to stereo by writing each 2-byte sample twice. For example,
            // samples s0 s1 (4 bytes) become s0 s0 s1 s1 (8 bytes), which matches the two channels
            // given to the encoder in startTalk. An odd trailing byte is not copied.
            byte[] data2 = new byte[data.length * 2];
            for (int i = data.length / 2 - 1; i >= 0; i--) {
                data2[4 * i] = data[2 * i];
                data2[4 * i + 1] = data[2 * i + 1];
                data2[4 * i + 2] = data[2 * i];
                data2[4 * i + 3] = data[2 * i + 1];
            }
            if (m_aacHandle != 0) {
                byte[] pOut = new byte[1024 * 100];
                Integer result = new Integer(0);

                AudioBuf buffer = new AudioBuf();
                buffer.pData = data2;
                buffer.channels = 2;        //通道
                buffer.offset = 4;        //步长
                buffer.depth = 16;        //精度
                buffer.dataLen = data2.length;    //数据长度
                buffer.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;    //采样率

                ICodecSDK.AACEncEncode(m_aacHandle, buffer, pOut, result);
                if (result.intValue() > 0) {
                    ret = new byte[result.intValue() + 8];

                    ret[0] = 0;
                    ret[1] = 0;
                    ret[2] = 1;
                    ret[3] = (byte) 0xf0;

                    ret[4] = 23;
                    if (8000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                        ret[5] = 2;
                    else if (16000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                        ret[5] = 4;
                    else if (48000 == m_TalkFormatList.type[nCurType].dwSampleRate)
                        ret[5] = 9;

                    ret[6] = (byte) (result.intValue() & 0x000000FF);
                    ret[7] = (byte) ((result.intValue() & 0x0000FF00) >> 8);

                    System.arraycopy(pOut, 0, ret, 8, result.intValue());
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        return ret;
    }
}
