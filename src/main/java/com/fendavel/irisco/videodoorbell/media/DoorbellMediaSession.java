/*
 * Bundles one call's video codec and audio codec behind the DoorbellHandle. createSession builds
 * and initialises both and wires captured audio to C2CHandle.audioPutInData on the handle's
 * current session line. The handle then feeds in received frames and calls the mute, video, record
 * and snapshot methods, which do nothing once release has set the codecs to null. While recording,
 * decoded audio is routed into the video codec until stopRecord detaches it.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.os.Handler;
import android.os.Looper;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.C2CHandle;

public class DoorbellMediaSession {
    private DoorbellVideoCodec mVideoCodec;
    private DoorbellAudioCodec mAudioCodec;
    private C2CHandle mC2CHandle;
    private DoorbellHandle handler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    DoorbellMediaSession() {}

    /**
     * Must run before the other methods; until then both codecs are null and every call does
     * nothing.
     */
    public void createSession(DoorbellHandle handler) {
        this.handler = handler;
        mC2CHandle = handler.getC2CHandle();
        mVideoCodec = new DoorbellVideoCodec();
        mVideoCodec.initial();

        mAudioCodec = new DoorbellAudioCodec() {

            @Override
            void onAudioPutIn(byte[] data, int timestamp, int seq, int type) {
                // If getSessionLineId throws OperationInvalidException, that captured audio chunk
                // is dropped.
                try {
                     mC2CHandle.audioPutInData(handler.getSessionLineId(),data,data.length, timestamp,seq ,0x40,type);
                } catch (DoorProcess.OperationInvalidException e) {
                }
            }
        };
        mAudioCodec.initial();
    }

    void onReceiveVideo(int lineId, BaseVideoFrame frame) {
        if (mVideoCodec != null) {
            mVideoCodec.onReceiveVideo(lineId, frame);
        }
    }

    public void onReceiveAudio(int lineId, BaseAudioFrame frame, boolean playNow) {
        if (mAudioCodec != null) {
            mAudioCodec.onReceiveAudio(lineId, frame, playNow);
        }
    }

    public void setDoorbellVideoCodecListener(DoorbellVideoCodec.DoorbellVideoCodecListener l) {
        if (mVideoCodec != null) {
            mVideoCodec.setDoorbellVideoCodecListener(l);
        }
    }

    public void muteMicrophone() {
        if(mAudioCodec != null){
            mAudioCodec.muteMicrophone();
        }
    }

    public void muteSpeaker() {
        if(mAudioCodec != null){
            mAudioCodec.muteSpeaker();
        }
    }
    /**
     * Without an audio codec, both queries report muted, so a pause saves a muted state and resume
     * leaves audio off.
     */
    public boolean isMicrophoneMuted(){
        if(mAudioCodec != null){
            return mAudioCodec.isMicrophoneMuted();
        }
        return true;
    }
    public boolean isSpeackerMuted(){
        if(mAudioCodec != null){
            return mAudioCodec.isSpeackerMuted();
        }
        return true;
    }
    public void unmuteMicrophone() {
        if(mAudioCodec != null){
            mAudioCodec.unmuteMicrophone();
        }
    }

    public void unmuteSpeaker() {
        if(mAudioCodec != null){
            mAudioCodec.unmuteSpeaker();
        }
    }

    /**
     * Sets the codecs to null so later calls become no-ops; the session cannot be used again
     * without another createSession.
     */
    public void release() {
        if (mVideoCodec != null) {
            mVideoCodec.release();
            mVideoCodec = null;
        }

        if(mAudioCodec != null){
            mAudioCodec.release();
            mAudioCodec = null;
        }

    }

    /**
     * Recording needs the video codec; without it nothing happens and the operation is never
     * called. Decoded audio is forwarded into the video codec so it is recorded alongside video.
     */
    void startRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if(mVideoCodec != null){
            if(mAudioCodec != null){
                mAudioCodec.setAudioDecodedDataListener((audio,sampleRate,channelCount,stamp,sampleRateIndex,sampleRateType)->{
                    mVideoCodec.onReceiveAudio(audio,sampleRate,channelCount,stamp,sampleRateIndex,sampleRateType);
                });
            }
            mVideoCodec.startRecord(operation);
        }
    }

    /**
     * Video recording is stopped before the audio listener is detached. Without a video codec the
     * operation completes at once with (true, null), so the handle's teardown continues.
     */
    void stopRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if (mVideoCodec != null) {
            mVideoCodec.stopRecord(operation);
            if(mAudioCodec != null){
                mAudioCodec.setAudioDecodedDataListener(null);
            }
        }else {
            if(operation != null){
                operation.onComplete(true,null);
            }
        }
    }

    public void disableVideo() {
        if(mVideoCodec != null){
            mVideoCodec.disableVideo();
        }
    }

    public void enableVideo() {
        if(mVideoCodec != null){
            mVideoCodec.enableVideo();
        }
    }

    /**
     * The fallback posts (null, 0, 0) to the main thread, so callers always get exactly one
     * callback.
     */
    public void takeSnapshot(DoorbellVideoCodec.DoorbellVideoSnapshotCompletion completion) {
        if (mVideoCodec != null) {
            mVideoCodec.takeSnapshot(completion);
        } else {
            if (completion != null) {
                mainHandler.post(() -> {
                    completion.onSnapshot(null,0,0);
                });
            }
        }
    }
}
