/*
 * Turns the doorbell's H.264 frames into Bitmaps: onReceiveVideo feeds frames to the shared
 * VideoCodec, which calls back onVideoDecoded with RGBA pixels that are copied into one reused
 * Bitmap and handed to the listener. A DoorbellRecorder is created on the first frame decoded
 * while drawing is allowed, so recording and audio calls before that do nothing and stopRecord
 * completes at once. Snapshot requests are one-shot: the next drawn frame is copied and delivered
 * on the main thread. initial() must run before frames can be decoded, and release() detaches the
 * decoder again.
 */
package com.fendavel.irisco.videodoorbell.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.PayloadType;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoCodec;
import com.norvevia.codec.VideoInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DoorbellVideoCodec implements VideoCallback {
    private static final String TAG = "DoorbellVideoCodec";


    public interface DoorbellVideoSnapshotCompletion {
        void onSnapshot(Bitmap bitmap, int width, int height);
    }

    public interface DoorbellVideoCodecListener {
        public void onVideoDecoded(Bitmap value, int width, int height);
    }
    private final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Reused for every frame while the size stays the same, so the listener gets the same instance
     * each time.
     */
    private Bitmap mDisplayBitmap;
    private int mDisplayBitmapWidth, mDisplayBitmapHeight;

    private AtomicReference<DoorbellVideoCodecListener> listener = new AtomicReference<>();
    private VideoCodec mVideoCodec;
    /**
     * Receive line of the last successfully decoded frame; -1 until the first.
     */
    private int mCodecLineId = -1;

    /**
     * Gates onVideoDecoded; true only after a non-null listener is set.
     */
    private AtomicBoolean isDrawAllowed = new AtomicBoolean(false);
    /**
     * Gates the input side: while set, incoming frames are dropped before decoding.
     */
    private AtomicBoolean isVideoDisabled = new AtomicBoolean(false);

    /**
     * At most one pending request; a newer request replaces an unanswered one.
     */
    private AtomicReference<DoorbellVideoSnapshotCompletion> snapshotCompletion = new AtomicReference<>();
    private DoorbellRecorder recorder;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Size of the last decoded frame, handed to the recorder; zero until a frame is decoded.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Until this runs, onReceiveVideo drops every frame with a warning.
     */
    public void initial() {
        mVideoCodec = VideoCodec.getInstance();
        mVideoCodec.initial();
        mVideoCodec.setVideoCallback(this);
    }

    /**
     * Requires initial() first; the callback is unregistered before the decoder is released, and
     * the codec reference is cleared so later frames are dropped.
     */
    public void release() {
        mVideoCodec.setVideoCallback(null);
        mVideoCodec.release();
        if (listener.get() != null) {
            listener.set(null);
        }
        mVideoCodec = null;
    }

    /**
     * Drawing is off while the listener changes and back on only for a non-null one. A null
     * listener disables drawing but leaves the previous listener stored, and a new listener drops
     * the old bitmap so the next frame allocates one.
     */
    public synchronized void setDoorbellVideoCodecListener(DoorbellVideoCodecListener listener) {
        isDrawAllowed.set(false);
        if (listener != null) {
            if (mDisplayBitmap != null) {
                mDisplayBitmap = null;
            }
            this.listener.set(listener);
        }
        isDrawAllowed.set(listener != null);
    }

    @Override
    public void onVideoDecoded(int frameId, byte[] bytes, int rgbaLength, int width, int height, VideoInfo videoInfo) {
        try {
            if (!isDrawAllowed.get()) return;
            videoWidth = width;
            videoHeight = height;
            // The recorder is created lazily, only once drawing is allowed and a frame arrives.
            if (recorder == null) {
                recorder = new DoorbellRecorder();
            }
            if (listener.get() != null) {
                if (mDisplayBitmap == null) {
                    mDisplayBitmapWidth = width;
                    mDisplayBitmapHeight = height;
                    mDisplayBitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
                } else if (mDisplayBitmapWidth != width || mDisplayBitmapHeight != height) {
                    mDisplayBitmap.recycle();
                    mDisplayBitmapWidth = width;
                    mDisplayBitmapHeight = height;
                    mDisplayBitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
                }
                // The first rgbaLength bytes must cover the whole bitmap at 4 bytes per pixel. For
                // example, 640x480 needs 1,228,800 bytes, otherwise the copy throws and the frame
                // is skipped.
                mDisplayBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes, 0, rgbaLength));
                // The request is cleared before posting, so it fires once; the copy is mutable and
                // separate from the display bitmap that the next frame overwrites.
                if (snapshotCompletion.get() != null) {
                    DoorbellVideoSnapshotCompletion snapCompletion = snapshotCompletion.get();
                    snapshotCompletion.set(null);
                    Bitmap shoot = mDisplayBitmap.copy(mDisplayBitmap.getConfig(), true);
                    mainHandler.post(() -> snapCompletion.onSnapshot(shoot, mDisplayBitmapWidth, mDisplayBitmapHeight));
                }
                listener.get().onVideoDecoded(mDisplayBitmap, width, height);
            } else {
                Log.v(TAG, "on decode video, lineId = " + rgbaLength + " width = " +
                        width + " height =" + height);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int fps;
    void onReceiveVideo(int codecLineId, BaseVideoFrame videoFrame)
    {
        if(isVideoDisabled.get())
            return;

        PayloadType payloadType = videoFrame.getPayloadType();
        if(payloadType != PayloadType.H264)
        {
            Log.e(TAG, "not supported video codec ("+payloadType+")");
            return;
        }
        if(mVideoCodec == null)
        {
            Log.w(TAG, "video codec is not initial");
            return;
        }

        byte[] data = videoFrame.getData();
        int dataLen = videoFrame.getLength();
        int code = payloadType.getCode();
        int frameType = videoFrame.getFrameType();
        int tmsp = videoFrame.getTimestamp();
        int indx = videoFrame.getFrameId();
        fps = videoFrame.getFPS();

        if(codecLineId == mCodecLineId || frameType == BaseVideoFrame.FRAME_TYPE_IDR)//schedule to the same receive line
        {
            int result = mVideoCodec.decode(data, dataLen, code, frameType, tmsp, indx, fps);
            if(result < 0)
            {
                Log.w(TAG, "video decode failed  " + result);
            }
            else
            {
                // The line and the recording are updated only on a successful decode, and
                // recording waits until a frame size is known.
                mCodecLineId = codecLineId;
                if (recorder != null && videoWidth != 0 && videoHeight != 0) {
                    recorder.writeVideo(videoFrame, videoWidth, videoHeight);
                }
            }
        }
    }

    /**
     * Audio reaches the recorder only once it exists, that is after the first drawn frame.
     */
    public void onReceiveAudio(byte[] buf, int offset, long timestamp, PayloadType payloadType,
                               int frameType, int fps) {
        if (recorder != null) {
            recorder.writeAudio(buf, offset, timestamp, payloadType, frameType, fps);
        }
    }

    public void onReceiveAudio(BaseAudioFrame audioFrame) {
        if (recorder != null) {
            recorder.writeAudio(audioFrame);
        }
    }

    public void startRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if (recorder != null) {
            recorder.startRecord(operation);
        }
    }

    /**
     * Without a recorder the operation still completes, reporting true on the main thread.
     */
    public void stopRecord(DoorbellRecorder.DoorbellRecorderOperation operation) {
        if (recorder != null) {
            recorder.stopRecord(operation);
        } else if (operation != null) {
            mainHandler.post(() -> operation.onComplete(true, null));
        }
    }

    /**
     * Stops only the decoding input; frames already in the decoder may still be drawn.
     */
    public void disableVideo() {
        boolean videoDisabled = isVideoDisabled.get();
        if (!videoDisabled) {
            isVideoDisabled.set(true);
        }
    }

    public void enableVideo() {
        boolean videoDisabled = isVideoDisabled.get();
        if (videoDisabled) {
            isVideoDisabled.set(false);
        }
    }

    /**
     * A null request is ignored, so any pending one stays in place.
     */
    public void takeSnapshot(DoorbellVideoSnapshotCompletion snapshotCompletion) {
        if (snapshotCompletion != null) {
            this.snapshotCompletion.set(snapshotCompletion);
        }
    }
}
