/*
 * Manages one doorbell call at a time through a static current instance, opened either as an
 * outgoing monitor (openMonitor or test) or as an incoming ring (setupIncomingCall). For a
 * monitor, a DoorbellMonitor connects first. On a P2P or relay connection its callback builds a
 * DoorbellMediaSession and starts a Session on that connection's line id; any other result ends
 * the call or reports test failure. DoorProcess callbacks pass received frames to the media
 * session, which the mute, video, record and snapshot methods also drive. The static flags
 * isMonitorOn and isIncomingCallOn are shared by every instance and cleared by endCall,
 * stopSession and releaseSession, which stop recording first and, in its completion, terminate the
 * line, stop the process and clear the static handle.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.C2CHandle;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.videodoorbell.incoming.RingEvent;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.bribevel.doorbell.cloud.TcInputDataSaver;

import java.util.concurrent.atomic.AtomicBoolean;

public class DoorbellHandle extends DoorProcess {
    final private static String TAG = RingEventProcess.TAG;
    /**
     * Static current instance: set by the constructor and the factories, returned by
     * getCallHandler, and set to null by the teardown methods.
     */
    private static DoorbellHandle handle = null;
    private C2CHandle c2c = C2CHandle.getInstance();
    private DoorbellMediaSession mediaSession;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DoorbellHandleTerminationListener listener;
    private DoorbellHandleIncommingCallnListener incommingCallnListener;
    /**
     * Set only by test and posted once to the main thread when the first monitor result arrives.
     */
    private Runnable testOnSuccess;
    private Runnable testOnFailure;
    /**
     * Guards pause and resume so a second pause cannot overwrite the mute states saved by the
     * first.
     */
    private AtomicBoolean isInPause = new AtomicBoolean(false);
    private AtomicBoolean isInTest = new AtomicBoolean(false);
    /**
     * Static, so shared by all instances: openMonitor and test set it, and teardown clears it. A
     * connection that arrives after it is cleared is terminated at once instead of being set up.
     */
    private static AtomicBoolean isMonitorOn = new AtomicBoolean(false);
    /**
     * Decides in setupIncomingCall whether a ring starts a new session or resets the running one.
     */
    private static AtomicBoolean isIncomingCallOn = new AtomicBoolean(false);
    private AtomicBoolean isMicMutedBeforePause = new AtomicBoolean(false);
    private AtomicBoolean isSpeakerMutedBeforePause = new AtomicBoolean(false);
    /**
     * Holds a video listener that arrives before a media session exists; setupOutgoingCall hands
     * it to the new session and clears it.
     */
    private DoorbellVideoCodec.DoorbellVideoCodecListener videoCodecListener;
    private DoorbellMonitor monitor;
    private boolean monitor_audioEnable = false;
    /**
     * -1 means there is no connection line to terminate on teardown.
     */
    private int callId = -1;
    private DoorProcess.Session incommingSession = null;

    /**
     * Publishes itself as the static handle, so creating any instance replaces the current call
     * handle.
     */
    private DoorbellHandle() {
        super(C2CHandle.getInstance());
        handle = this;
    }

    public static DoorbellHandle getCallHandler() {
        return handle;
    }

    public static DoorbellHandle openMonitor(RiscoDoorbell doorbell, DoorbellHandleTerminationListener l) {
        return openMonitor(doorbell, l, true);
    }

    /**
     * Connection probe: isInTest makes the monitor callback only report success or failure instead
     * of building media. With a null doorbell it resets isMonitorOn and returns null, and neither
     * runnable is called.
     */
    public static DoorbellHandle test(RiscoDoorbell doorbell, Runnable onSuccess, Runnable onFailure) {
        Log.d(TAG, "Test is started .....");
        isMonitorOn.set(true);
        if (doorbell != null) {
            handle = new DoorbellHandle();
            handle.testOnSuccess = onSuccess;
            handle.testOnFailure = onFailure;
            handle.isInTest.set(true);
            // Audio is off because a successful test returns before any media session is created.
            handle.monitor(doorbell, RiscoApplication.getCurrentInstance().getInputData(), false);
            return handle;
        } else {
            Log.d(TAG, "Test is finished no active doorbell find");
            isMonitorOn.set(false);
            return null;
        }

    }

    /**
     * Sets isMonitorOn before monitor starts so that the connection callback sees the monitor as
     * wanted; a later teardown clears it.
     */
    public static DoorbellHandle openMonitor(RiscoDoorbell doorbell, DoorbellHandleTerminationListener l,boolean audioEnable) {
        isMonitorOn.set(true);
        handle = new DoorbellHandle();
        handle.listener = l;
        handle.monitor(doorbell, RiscoApplication.getCurrentInstance().getInputData(),audioEnable);
        return handle;
    }

    /**
     * Lets the incoming flow mark a call as active early, so the following setupIncomingCall takes
     * the reset branch instead of starting a new session.
     */
    public static void incommingFlowStarted(){
        isIncomingCallOn.set(true);
    }

    /**
     * Marks a manual call with the peer id "uid@domain" and opens a DoorbellMonitor whose result
     * callback decides between test reporting, dropping the line or setting up media.
     */
    private void monitor(RiscoDoorbell doorbell, TcInputDataSaver dataSaver,boolean audioEnable) {
        monitor_audioEnable = audioEnable;
        RiscoApplication.getCurrentInstance().setManualCall(true, doorbell.getVdbUid() + "@" + doorbell.getDomain());
        monitor = new DoorbellMonitor(doorbell, dataSaver);
        DoorbellHandle self = this;
        monitor.openMonitor(r -> {
            switch (r) {
                case CONNECTED_P2P:
                case CONNECTED_RELAY: {
                    // In test mode a connection only counts as success: the method returns without
                    // building a media session or storing callId.
                    if (isInTest.get()) {
                        self.isInTest.set(false);
                        if (self.testOnSuccess != null) {
                            self.mainHandler.post(testOnSuccess);
                        }
                        return;
                    }
                    // If teardown cleared the flag while the connection was being made, the new
                    // line is terminated instead of being set up.
                    if (!isMonitorOn.get()) {
                        self.c2c.terminateConnection(r.getLineId());
                        return;
                    }
                    RiscoApplication.getCurrentInstance().setViewerActivityShown(true);
                    self.callId = r.getLineId();
                    setupOutgoingCall(doorbell, r.getLineId());
                    // Applied after setupOutgoingCall so a media session exists; enableAudio still
                    // does nothing while the app is in the background.
                    if (monitor_audioEnable) {
                        enableAudio();
                    } else {
                        disableAudio();
                    }
                    break;
                }
                default: {
                    // Any result other than a P2P or relay connection lands here: in test mode it
                    // posts the failure callback, otherwise onTerminated(-1) tears down and
                    // notifies the termination listener.
                    if (isInTest.get()) {
                        self.isInTest.set(false);
                        if (self.testOnFailure != null) {
                            self.mainHandler.post(testOnFailure);
                            self.stopSession();
                        }
                        return;
                    }
                    self.onTerminated(-1);
                    break;
                }
            }
        });
    }

    /**
     * Builds a handle and media session only when no handle exists, so a ring during an existing
     * call reuses it. If no incoming call is flagged, it starts a Session from the event's line
     * id, peer id and session code and sets the flag; otherwise it resets the process to a session
     * for the new event. A null event returns the current handle unchanged, which may be null.
     */
    public static DoorbellHandle setupIncomingCall(RingEvent event) {
        if (event != null) {
            if (handle == null) {
                handle = new DoorbellHandle();
                handle.mediaSession = new DoorbellMediaSession();
                handle.mediaSession.createSession(handle);

            }
            Log.d(TAG, "setupIncomingCall");
            if(!isIncomingCallOn.get()){
                String peerId = event.getPeerId();
                handle.callId = event.getLineId();
                int sessionCode = event.getSessionCode();
                isIncomingCallOn.set(true);
                handle.start(new Session(handle.callId, peerId, true, sessionCode));
                Log.d(TAG, "setupIncomingCall " + sessionCode);
            }else {
                String peerId = event.getPeerId();
                handle.callId = event.getLineId();
                int sessionCode = event.getSessionCode();
                handle.reset(new Session (handle.callId, peerId, true, sessionCode));
            }

        }
        return getCallHandler();
    }

    public static boolean isIncommingCallOn() {
        return isIncomingCallOn.get();
    }

    /**
     * Creates a new media session for each outgoing call and forwards any pending video listener,
     * clearing it so it is not applied again. The peer id uses the same "uid@domain" form as
     * monitor.
     */
    void setupOutgoingCall(RiscoDoorbell doorbell, int lineId) {
        mediaSession = new DoorbellMediaSession();
        mediaSession.createSession(this);
        if (videoCodecListener != null) {
            mediaSession.setDoorbellVideoCodecListener(videoCodecListener);
            videoCodecListener = null;
        }
        String peerId = doorbell.getVdbUid() + "@" + doorbell.getDomain();
        start(new Session(lineId, peerId));
    }

    public void endCall() {
        endCall(null);
    }

    /**
     * Clears both static flags, then stops recording; only in that completion does it terminate
     * the line, stop the process, detach the listener, release the media session, reset callId to
     * -1, clear the handle and post onFinish to the main thread.
     */
    public void endCall(Runnable onFinish) {
        if (this.handle != null) {
            isMonitorOn.set(false);
            isIncomingCallOn.set(false);
            DoorbellHandle self = this;
            stopRecord((b, p) -> {
                if (self.callId != -1) {
                    Log.d(TAG, "stopSession terminateConnection callId = " + self.callId);
                    self.c2c.terminateConnection(self.callId);

                }
                self.stop();
                // The listener is detached from the session only when one was kept pending in
                // videoCodecListener.
                if (self.videoCodecListener != null) {
                    if (self.mediaSession != null) {
                        self.mediaSession.setDoorbellVideoCodecListener(null);
                        self.videoCodecListener = null;
                    }
                }

                if (self.mediaSession != null) {
                    self.mediaSession.release();
                }
                self.callId =-1;
                self.handle = null;

                if (onFinish != null) {
                    new Handler(Looper.getMainLooper()).post(onFinish);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(onFinish);
        }
    }

    public void stopSession() {
        stopSession(null);
    }
    /**
     * Follows the same steps as stopSession, but it keeps the media session unreleased and catches
     * any exception thrown inside the completion. The flags are cleared before the handle check,
     * so they reset even when no handle exists.
     */
    public void releaseSession(Runnable onFinish){
        isMonitorOn.set(false);
        isIncomingCallOn.set(false);
        if (this.handle != null) {
            DoorbellHandle self = this;
            stopRecord((b, p) -> {
                try {
                    if (self.callId != -1) {
                        Log.d(TAG, "stopSession terminateConnection callId = " + self.callId);
                        self.c2c.terminateConnection(self.callId);
                    }
                    self.stop();
                    if (self.videoCodecListener != null) {
                        if (self.mediaSession != null) {
                            self.mediaSession.setDoorbellVideoCodecListener(null);
                            self.videoCodecListener = null;

                        }
                    }
                    handle = null;
                    if (onFinish != null) {
                        self.mainHandler.post(onFinish);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    }
    /**
     * Same teardown as endCall except that callId keeps its value; it does nothing beyond clearing
     * the flags when no handle exists.
     */
    public void stopSession(Runnable onFinish) {
        isMonitorOn.set(false);
        isIncomingCallOn.set(false);
        if (this.handle != null) {
            DoorbellHandle self = this;
            stopRecord((b, p) -> {
                if (self.callId != -1) {
                    Log.d(TAG, "stopSession terminateConnection callId = " + self.callId);
                    self.c2c.terminateConnection(self.callId);
                }
                self.stop();
                if (self.videoCodecListener != null) {
                    if (self.mediaSession != null) {
                        self.mediaSession.setDoorbellVideoCodecListener(null);
                        self.videoCodecListener = null;
                    }
                }

                if (self.mediaSession != null) {
                    self.mediaSession.release();
                }

                handle = null;
                if (onFinish != null) {
                    self.mainHandler.post(onFinish);
                }
            });
        }
    }

    /**
     * Synchronized; without a media session the listener is stored until setupOutgoingCall passes
     * it on.
     */
    public synchronized void setDoorbellVideoCodecListener(DoorbellVideoCodec.DoorbellVideoCodecListener l) {
        if (mediaSession != null) {
            mediaSession.setDoorbellVideoCodecListener(l);
        } else {
            videoCodecListener = l;
        }
    }

    /**
     * Used by DoorbellMediaSession.createSession to reach the C2C instance for sending captured
     * audio.
     */
    C2CHandle getC2CHandle() {
        return C2CHandle.getInstance();
    }

    @Override
    public void onRejectResponse(int callId, int code, int result) {
        Log.d(TAG, "onRejectResponse");

    }

    @Override
    public void onAudioPlayResponse(int callId, boolean hasData, boolean enable) {
        Log.d(TAG, "onAudioPlayResponse");
    }

    @Override
    public void onIncomingState(int callId, int result) {
        Log.d(TAG, "onIncomingState");
    }

    /**
     * Tells RingEventProcess that the connection ended, then notifies the incoming-call listener
     * on the main thread.
     */
    @Override
    public void onIncomingCancelled(int lineId, int result, int callPayloadDataIvdCallType) {
        Log.d(TAG, "onIncomingCancelled");
        RingEventProcess.getInstance().connectionTerminated();

        if (incommingCallnListener != null) {
            DoorbellHandle self = this;
            mainHandler.post(() -> {
                self.incommingCallnListener.onIncomingCancelled();
            });
        }

    }

    @Override
    public void onMediaConnection(int callId, int result) {
        Log.d(TAG, "onMediaConnection");
    }

    /**
     * Frames that arrive while mediaSession is null are dropped.
     */
    @Override
    public void onReceiveVideo(int callId, BaseVideoFrame frame) {
        if (mediaSession != null) {
            mediaSession.onReceiveVideo(callId, frame);
        }
    }

    @Override
    public void onReceiveAudio(int callId, BaseAudioFrame frame, boolean playNow) {
        if (mediaSession != null) {
            mediaSession.onReceiveAudio(callId, frame, playNow);
        }
    }

    /**
     * Stops the process first. If both a media session and the static handle exist, it starts
     * stopping recording without waiting, detaches the video listener and releases the session.
     * The handle is cleared only if it still points to this instance, so a newer call's handle
     * survives. RingEventProcess and the termination listener are told in every case.
     */
    @Override
    public void onTerminated(int result) {
        Log.d(TAG, "terminated, finish activity");
        stop();

        if (mediaSession != null) {
            if (handle != null) {
                stopRecord(null);
                if (mediaSession != null) {
                    mediaSession.setDoorbellVideoCodecListener(null);
                    mediaSession.release();
                }
                if (handle == this) {
                    handle = null;
                }
            }
        }
        RingEventProcess.getInstance().connectionTerminated();

        if (listener != null) {
            DoorbellHandle self = this;
            mainHandler.post(() -> {
                self.listener.onTerminate();
            });

        }
    }

    @Override
    public void onUnlockResponse(boolean success, int lineId, int audioOn, int videoOn) {
        Log.d(TAG, "onUnlockResponse");
    }

    @Override
    public void onAnswerResponse(boolean success, int lineId, int iFarmIndex, boolean isConference, int result) {
        Log.d(TAG, "onAnswerResponse");
    }

    @Override
    public void onAnsewrTaskDone() {
        Log.e(TAG,"on answer task done");
    }

    /**
     * Works only in the foreground; the mute methods have no such check, so audio can always be
     * turned off.
     */
    public void enableAudio() {
        if(RiscoApplication.getCurrentInstance().isAppInForeground()) {
            if (mediaSession != null) {
                mediaSession.unmuteMicrophone();
                mediaSession.unmuteSpeaker();
                Log.d(TAG, "enableAudio");
            }
        }else{
            Log.d(TAG,"User requested to enable audio but app in background!");
        }
    }

    public void disableAudio() {
        if (mediaSession != null) {
            mediaSession.muteMicrophone();
            mediaSession.muteSpeaker();
            Log.d(TAG, "disableAudio");
        }
    }

    public void unmuteSpeaker() {
        if(RiscoApplication.getCurrentInstance().isAppInForeground()) {
            if (mediaSession != null) {
                mediaSession.unmuteSpeaker();
            }
        }
    }

    public void unmuteMicrophone() {
        if(RiscoApplication.getCurrentInstance().isAppInForeground()) {
            if (mediaSession != null) {
                mediaSession.unmuteMicrophone();
            }
        }
    }

    public void muteSpeaker() {
        if (mediaSession != null) {
            mediaSession.muteSpeaker();
        }
    }

    public void muteMicrophone() {
        if (mediaSession != null) {
            mediaSession.muteMicrophone();
        }
    }

    public void startRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if (mediaSession != null) {
            mediaSession.startRecord(operation);
        }
    }

    /**
     * Without a media session it completes at once with (true, null), so teardown steps waiting on
     * the completion still run.
     */
    public void stopRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if (mediaSession != null) {
            mediaSession.stopRecord(operation);
        }else {
            if(operation != null){
                operation.onComplete(true,null);
            }
        }
    }

    /**
     * Saves the mute states before muting so that resume can restore them. It acts only with a
     * media session, so otherwise isInPause stays false. Example: mic muted and speaker on before
     * pause means resume unmutes only the speaker.
     */
    public void pause() {
        if (!isInPause.get()) {
            if (mediaSession != null) {
                isMicMutedBeforePause.set(mediaSession.isMicrophoneMuted());
                isSpeakerMutedBeforePause.set(mediaSession.isSpeackerMuted());
                disableAudio();
                disableVideo();
                isInPause.set(true);
            }
        }
    }

    /**
     * Unlike enableAudio, this has no foreground check. The saved states are reset to false after
     * use.
     */
    public void resume() {
        if (isInPause.get()) {
            if (mediaSession != null) {
                if(!isMicMutedBeforePause.get()) {
                    mediaSession.unmuteMicrophone();
                }
                isMicMutedBeforePause.set(false);
                if(!isSpeakerMutedBeforePause.get()) {
                    mediaSession.unmuteSpeaker();
                }
                isSpeakerMutedBeforePause.set(false);
                enableVideo();
                isInPause.set(false);
            }
        }
    }

    public void disableVideo() {
        if (mediaSession != null) {
            mediaSession.disableVideo();
        }
    }

    public void enableVideo() {
        if (mediaSession != null) {
            mediaSession.enableVideo();
        }
    }

    /**
     * Without a media session the completion still runs on the main thread with (null, 0, 0),
     * matching DoorbellMediaSession.
     */
    public void takeSnapshot(DoorbellVideoCodec.DoorbellVideoSnapshotCompletion completion) {
        if (mediaSession != null) {
            mediaSession.takeSnapshot(completion);
        } else {
            if (completion != null) {
                mainHandler.post(() -> {
                    completion.onSnapshot(null, 0, 0);
                });

            }
        }
    }

    public void setTerminateListener(DoorbellHandleTerminationListener l) {
        this.listener = l;
    }

    public boolean isPaused() {
        return isInPause.get();
    }

    public interface DoorbellHandleTerminationListener {
        void onTerminate();
    }

    public void setIncommingCallnListener(DoorbellHandleIncommingCallnListener incommingCallnListener) {
        this.incommingCallnListener = incommingCallnListener;
    }

    public interface DoorbellHandleIncommingCallnListener {
        void onIncomingCancelled();
    }


}
