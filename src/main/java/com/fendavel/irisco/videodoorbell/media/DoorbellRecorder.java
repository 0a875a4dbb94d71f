/*
 * Records a doorbell's live stream into an MP4 file. startRecord creates a new file, then starts a
 * detection thread that polls once a second until both video and audio codec info are known. That
 * info comes from createRecorder, or from the first frames given to writeVideo or to the
 * byte-array writeAudio. Once both are set, the thread creates the MP4 file, and only then does
 * isStarted turn true so the write methods start passing frames to MP4Context. stopRecord finishes
 * and releases the context and clears the codec info, so the next recording detects it again.
 * Completion callbacks are posted to the main thread.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.PayloadType;
import com.norvevia.ntilmpeg.mp4.extras.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.extras.MP4Context;
import com.norvevia.ntilmpeg.mp4.extras.MP4VideoInfo;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.RiscoAppEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public class DoorbellRecorder {
    private static final String TAG = "DoorbellRecorder";
    public interface DoorbellRecorderOperation {
        void onComplete(boolean success, @Nullable Exception error);
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This gate is true only between a successful detection and stopRecord. All write paths check
     * it.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * This field is non-null while detection runs and also blocks a second start. The thread
     * clears it as its last step.
     */
    private Thread initThread;

    private File mMP4RecordFile;

    private MP4VideoInfo mMP4VideoInfo;
    private MP4AudioInfo mMP4AudioInfo;

    /**
     * Holds the frame id the next P-frame must carry; -1 means no IDR frame has been seen since
     * the video info was last replaced.
     */
    private int mNextWriteIndex;
    /**
     * Set after an IDR frame is written and cleared on a write error or a gap in frame ids, so
     * P-frames are dropped until the next IDR frame.
     */
    private boolean mOpenWriteFrame;
    private MP4Context mMP4Context;
    private boolean detectOk = false;
    /**
     * Written by stopRecord and read in startRecord's completion, so a stop during detection keeps
     * the recording from starting.
     */
    private volatile boolean stopRequested;

    DoorbellRecorder(){
    }

    /**
     * A call made while a detection thread exists does nothing, and its completion is never run.
     */
    void createContext(Runnable completion){
        if(initThread == null){
            initThread = new Thread("DoorbellRecorder->start"){
                @Override
                public void run() {
                    int videoInfo = 0;
                    int audioInfo = 0;
                    MP4Context mp4Context = MP4Context.getInstance();
                    mp4Context.encoderInit();
                    mMP4Context = mp4Context;
                    detectOk = false;

                    int runningTime = 0;

                    // Poll once per second until both codec infos are known or the timeout expires
                    while(!interrupted()){
                        try {
                            // The first check happens after one full second, so detection always
                            // takes at least that long.
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            break;
                        }

                        if(mMP4AudioInfo != null) {
                            // The local flags make sure each parameter is set on the context only
                            // once per detection.
                            if (audioInfo == 0) {
                                audioInfo = 1;
                                mp4Context.setAudioParam(mMP4AudioInfo);
                                Log.d(TAG, "audio codec information detect ok " + mMP4AudioInfo);
                            }
                        }

                        if(mMP4VideoInfo != null) {
                            if (videoInfo == 0) {
                                videoInfo = 1;
                                mp4Context.setVideoParam(mMP4VideoInfo);
                                Log.d(TAG, "video codec information detect ok " + mMP4VideoInfo);
                            }
                        }

                        // Each pass adds 1000 whatever the real sleep was, so the timeout is
                        // reached after about 60 passes.
                        runningTime += 1000;
                        if (videoInfo != 0 && audioInfo != 0) {
                            Log.d(TAG, "All codecs information detect ok ");
                            detectOk = true;
                            // This sets the thread's own interrupt flag so the loop condition
                            // exits. An interrupt from stopRecord during the sleep leaves the loop
                            // through the catch instead, with detectOk still false.
                            interrupt();
                        }
                        else if(runningTime >= 60 * 1000){
                            Log.d(TAG, "Codecs information detect fail ");
                            detectOk = false;
                            interrupt();
                        }
                    }

                    if(detectOk){
                        // The MP4 file is opened for writing only when both codec infos were
                        // found; otherwise the file made by startRecord stays as it is.
                        mp4Context.createFile(mMP4RecordFile.toString(),mMP4VideoInfo,mMP4AudioInfo);
                        Log.d(TAG, "codec information detect ok");
                    }
                    else{
                        Log.d(TAG, "codec information detect end");
                    }

                    if(completion != null){
                        // The completion runs on this detection thread, not on the main thread.
                        completion.run();
                    }
                    // Cleared only after the completion has run, so startRecord keeps rejecting
                    // new starts until then.
                    initThread = null;
                }
            };
            initThread.start();
        }
    }

    /**
     * Video info is replaced only when it is missing or the size changes; for example, 1280x720
     * followed by 1280x720 at a new fps keeps the old info. Replacing it resets mNextWriteIndex.
     * Audio gets a PCM 8000 default only if none is set.
     */
    void createRecorder(int width, int height, int fps) {
        if (mMP4VideoInfo == null || mMP4VideoInfo.getWidth() != width || mMP4VideoInfo.getHeight() != height) {
            mNextWriteIndex = -1;
            mMP4VideoInfo = new MP4VideoInfo(1, width, height, fps);
        }
        if (mMP4AudioInfo == null) {
            mMP4AudioInfo = new MP4AudioInfo(MP4AudioInfo.CODEC_PCM, 8000, 2, 1);
        }
    }

    /**
     * Frame sequence example: an IDR frame with id 10 is written and 11 is expected next. A
     * P-frame with id 11 is written and 12 is expected. A P-frame with id 13 is a gap, so writing
     * stops until the next IDR frame. A negative return from writeH264 also stops it.
     */
    synchronized void writeVideo(BaseVideoFrame frame, int width, int height) {
        if (isStarted.get()) {
            byte[] array = frame.getData();
            int len = frame.getLength();
            int type = frame.getFrameType();
            int timeStamp = frame.getTimestamp();
            int frameIndex = frame.getFrameId();
            if (type == BaseVideoFrame.FRAME_TYPE_IDR) {
                mOpenWriteFrame = true;
                mNextWriteIndex = frameIndex + 1;
                if (mMP4Context.writeH264(array, len, timeStamp, true) < 0) {
                    mOpenWriteFrame = false;
                }
            } else if (type == BaseVideoFrame.FRAME_TYPE_P && mOpenWriteFrame) {
                if (mNextWriteIndex == frameIndex) {
                    if (mMP4Context.writeH264(array, len, timeStamp, false) < 0) {
                        mOpenWriteFrame = false;
                    } else {
                        mNextWriteIndex += 1;
                    }
                } else {
                    mOpenWriteFrame = false;
                }
            }
        }
        // This runs outside the isStarted check, so a frame that arrives during detection can
        // supply the video info that detection is waiting for.
        if (mMP4VideoInfo == null) {
            mNextWriteIndex = -1;
            mMP4VideoInfo = new MP4VideoInfo(1, width, height, frame.getFPS());
        }
    }

    /**
     * Only PCM 8K/11K/16K and AAC frames are written; others are dropped. Unlike the byte-array
     * overload, this one never sets audio info.
     */
    synchronized void writeAudio(BaseAudioFrame frame) {
        if (isStarted.get()) {
            byte[] array = frame.getData();
            int len = frame.getLength();
            int timeStamp= frame.getTimestamp();
            PayloadType type = frame.getPayloadType();
            if (type == PayloadType.PCM_8K || type == PayloadType.PCM_11K ||
                    type == PayloadType.PCM_16K){
                mMP4Context.writeAudio(array, len, timeStamp);
            }
            else if(type == PayloadType.AAC){
                mMP4Context.writeAdtsAAC(array, len, timeStamp);
            }
        }
    }

    /**
     * Writes AAC frames through writeAdtsAAC and the others through writeAudio. Audio info is taken
     * only from the first frame seen while none is set.
     */
    public synchronized void writeAudio(byte[] pAudio, int pAudioLen, long pTimeStamp, PayloadType pPayloadType, int pSample, int pChanel) {
        if (isStarted.get()) {
            if (pPayloadType == PayloadType.AAC) {
                // The timestamp is narrowed to int by the cast, so values above Integer.MAX_VALUE
                // wrap.
                mMP4Context.writeAdtsAAC(pAudio, pAudioLen, (int) pTimeStamp);
            } else {
                mMP4Context.writeAudio(pAudio, pAudioLen, (int) pTimeStamp);
            }
        }
        if (mMP4AudioInfo == null) {
            if (pPayloadType == PayloadType.PCM_8K || pPayloadType == PayloadType.PCM_11K || pPayloadType == PayloadType.PCM_16K) {
                // For example, PCM_11K gives 11025 Hz, PCM_16K gives 16000 and PCM_8K gives 8000.
                int sampleRate = pPayloadType == PayloadType.PCM_16K ? 16000 : (pPayloadType == PayloadType.PCM_11K ? 11025 : 8000);
                mMP4AudioInfo = new MP4AudioInfo(MP4AudioInfo.CODEC_PCM, sampleRate, 2, 1);
            } else if (pPayloadType == PayloadType.AAC) {
                mMP4AudioInfo = new MP4AudioInfo(MP4AudioInfo.CODEC_AAC, pSample, 2, pChanel);
            }
        }
    }

    /**
     * Creates the app-named folder under external storage if needed; the result of mkdirs is
     * ignored.
     */
    File getRootDir(Context context){
        File rootDr = new File(RiscoAppEnvironment.getExternalStorageDirectory()
                + File.separator + context.getString(R.string.name_of_app) + File.separator);
        rootDr.mkdirs();
        return rootDr;
    }

    /**
     * Names the file from the current time down to milliseconds, with the month abbreviated in the
     * default locale. A file with the same name is deleted and recreated empty, and an IOException
     * here reaches startRecord's catch.
     */
    File getNewFile(Context context) throws IOException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS");
        String newFileName = simpleDateFormat.format(new Date());

        File rootDr = getRootDir(context);

        File newRecord = new File(rootDr,newFileName + ".mp4");
        if(newRecord.exists()){
            newRecord.delete();
        }
        String newRecordName = newRecord.getAbsolutePath();
        File newRcordFile = new File(newRecordName);
        newRcordFile.createNewFile();
        return newRcordFile;
    }

    public void startRecord(DoorbellRecorderOperation operation) {
        // While recording or detecting, a second start is rejected with IllegalStateException.
        if(!isStarted.get() && initThread == null) {
            try {
                stopRequested = false;
                mMP4RecordFile = getNewFile(RiscoApplication.getCurrentInstance());
                createContext(() -> {
                    synchronized (this) {
                        // Here this is the recorder, so this block is synchronized with
                        // stopRecord. A stop that lands before this point keeps isStarted false.
                        isStarted.set(mMP4Context != null && detectOk && !stopRequested);
                    }
                    if (operation != null) {
                        mainHandler.post(() -> operation.onComplete(
                                isStarted.get(), isStarted.get() ? null :
                                        new DoorProcess.OperationInvalidException("Could not allocate recorder")
                        ));
                    }
                });
            }
            catch (Exception e){
                if (operation != null) {
                    mainHandler.post(() -> operation.onComplete(
                            false, e
                    ));
                }
            }
        }
        else if (operation != null) {
            mainHandler.post(() -> operation.onComplete(
                    false,
                    new IllegalStateException("Record already in process, stop current one first, before start new one")
            ));
        }
    }

    /**
     * Always reports success, even when nothing was recording. Interrupting a pending detection
     * ends its polling early.
     */
    public synchronized void stopRecord(DoorbellRecorderOperation operation) {
        // A pending detection must not start recording after this stop.
        stopRequested = true;
        Thread pending = initThread;
        if (pending != null) {
            pending.interrupt();
        }
        if(isStarted.get()){
            isStarted.set(false);
            MP4Context tmp = mMP4Context;
            if(tmp != null) {
                // The writes are synchronized with this method and isStarted is already false, so
                // no frame can reach the context while it is being finished and released.
                mMP4Context = null;

                tmp.writeDone();

                tmp.encoderRelease();
                // Clearing both infos means the next recording must get them again from
                // createRecorder or from new frames.
                mMP4AudioInfo = null;
                mMP4VideoInfo = null;
                Log.d(TAG, "stopRecord");
            }
        }
        if (operation != null) {
            mainHandler.post(() -> operation.onComplete(true, null));
        }
    }
}
