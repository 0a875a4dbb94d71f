/*
 * Drives one channel of an NVR for live view, snapshots and local recording. startRealPlay builds
 * a RiscoDahuaP2PCamera through setupCamera and binds it to the NVR's login handle and channel.
 * stopRealPlay tears down recording, talk, live and file playback and then drops that camera. snap
 * registers a receiver for its channel in a static map and sends the SDK request from a new
 * thread; one shared static callback routes each reply back by serial. startRecord opens a PlaySDK
 * port, starts data recording and passes the port to the camera, and stopRecord undoes those steps
 * in reverse order.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.CB_fSnapRev;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.SNAP_PARAMS;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NvrCamera {
  /**
   * The channel on the NVR; snap also uses it as the request serial and the receiver map key.
   */
  private int mNvrChannelNumber;
  /**
   * Only reported back through Callback; it is never passed to the SDK.
   */
  private int mCameraId;
  private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
  /**
   * Set by startRealPlay and null whenever nothing is playing; pauseRealPlay and resumeRealPlay
   * require a successful startRealPlay first.
   */
  private RiscoDahuaP2PCamera mRiscoDahuaP2PCamera;

  /**
   * Assigned in setupCamera; isPtzSupported reads it, so it needs setupCamera to have run.
   */
  private IpCamera cloudCamera = null;

  /**
   * Meaningful only while mIsRecording is true.
   */
  private int mRecordPort;
  private boolean mIsRecording;

  // The SDK holds one snapshot receive callback for all channels. Each request carries its channel
  // as the serial, and the picture goes to the receiver that waits on that serial.
  private static final Map<Integer, CB_fSnapRev> sSnapReceivers = new ConcurrentHashMap<>();
  private static final CB_fSnapRev sSnapRev = (ILoginHandle, pBuf, RevLen, EncodeType, CmdSerial) -> {
    // remove rather than get, so each waiting receiver fires at most once, and replies with no
    // waiting receiver are dropped.
    CB_fSnapRev receiver = sSnapReceivers.remove(CmdSerial);
    if (receiver != null) {
      receiver.invoke(ILoginHandle, pBuf, RevLen, EncodeType, CmdSerial);
    }
  };

  public NvrCamera(final RiscoDahuaP2PNvr riscoDahuaP2PNvr, final int nvrCameraNumber, final int localDeviceId) {
    mRiscoDahuaP2PNvr = riscoDahuaP2PNvr;
    mNvrChannelNumber = nvrCameraNumber;
    mCameraId = localDeviceId;
  }

  public RiscoDahuaP2PCamera getmRiscoDahuaP2PCamera() {
    return this.mRiscoDahuaP2PCamera;
  }

  public boolean startRealPlay(FragmentActivity activity, IpCamera cam, SurfaceView previewSurfaceHolder, RiscoCamViewListener delegate) {
    try {

    mRiscoDahuaP2PCamera = setupCamera(activity, cam, previewSurfaceHolder, delegate);
    if(mRiscoDahuaP2PCamera != null) {
    String s = GeneralMethods.getMapFromKeyVal(cam.getCameraParameters()).get("model");

    // PTZ support is decided by an exact model-name match, ignoring case.
    boolean ptz = s.equalsIgnoreCase("SD49225T-HN") ||
                  s.equalsIgnoreCase("IPC-A15") ||
                  s.equalsIgnoreCase("RVCM82E0800A") ||
                  s.equalsIgnoreCase("SD49425XB-HNR");


      // This rebinds the camera to the NVR login handle and this object's channel number,
      // replacing the channel that setupCamera set from cam.getNvrChannelNo().
      mRiscoDahuaP2PCamera.setLoginHandle(mRiscoDahuaP2PNvr.getLoginHandle());
      mRiscoDahuaP2PCamera.setChannel(mNvrChannelNumber);
      mRiscoDahuaP2PCamera.setPtzSupported(ptz);
      mRiscoDahuaP2PCamera.setNvr(true);

    }
    return mRiscoDahuaP2PCamera != null;
    } catch (Exception e) {
        return false;
      }

  }

  public void stopRealPlay() {
    if(mRiscoDahuaP2PCamera != null) {
      // Runs while the field is still set, because stopRecord calls setupForRecord on the camera.
      stopRecord();
      mRiscoDahuaP2PCamera.stopRecord();
      mRiscoDahuaP2PCamera.stopTalk();
      mRiscoDahuaP2PCamera.stopRealPlay();
      mRiscoDahuaP2PCamera.stopFilePlay();
      // Clearing the field is what makes isPlaying and startRecord report that nothing is playing.
      mRiscoDahuaP2PCamera = null;
    }
  }

  public void pauseRealPlay() {
    mRiscoDahuaP2PCamera.pauseRealPlay();
  }

  public void resumeRealPlay() {
    mRiscoDahuaP2PCamera.resumeRealPlay();
  }

  public boolean isPlaying() {
    if(mRiscoDahuaP2PCamera == null) {
      return false;
    }

    return mRiscoDahuaP2PCamera.isPlaying();
  }


  private RiscoDahuaP2PCamera setupCamera(FragmentActivity activity, IpCamera cam, SurfaceView previewSurfaceHolder, RiscoCamViewListener delegate) {
    // The fallback listener ignores every event except a streaming error, which stops playback.
    if(delegate==null)
      delegate = new RiscoCamViewListener() {
        @Override
        public void onWifiSignalChanged(int level) {
        }

        @Override
        public void onStartStreamingSession() {

        }

        @Override
        public void onEndStreamingSession() {

        }

        @Override
        public void onStreamingError(String errorMessage) {
          stopRealPlay();
        }

        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {

        }

        @Override
        public void onPlayFileVideoStart() {

        }

        @Override
        public void onPlayFileVideoEnd() {

        }
      };
    this.cloudCamera = cam;

    RiscoDahuaP2PCamera p2pCamera = new RiscoDahuaP2PCamera(activity,
            cam.getId(), CameraFragment.CameraScreenType.CAMERA_TYPE, previewSurfaceHolder,
            delegate );

    // A weak reference, so the start listener does not keep the delegate alive; once the delegate
    // is collected, the callback does nothing.
    WeakReference<RiscoCamViewListener> weakDelegate = new WeakReference<>(delegate);
    p2pCamera.setRiscoCameraListener(() -> {
      RiscoCamViewListener listener = weakDelegate.get();
      if (listener == null) {
        return;
      }
      listener.onStartStreamingSession();
    }, 0);

    p2pCamera.setChannel(cam.getNvrChannelNo());

    // isPtzSupported reads cloudCamera, which is why cam is stored above before this call.
    p2pCamera.setupPtzForChannel(mRiscoDahuaP2PNvr.getLoginHandle(), isPtzSupported());

    p2pCamera.setupFrom(mRiscoDahuaP2PNvr);

    // Only a started camera gets setupForRealPlay and is returned. On failure, stopRealPlay acts
    // on the field, which still holds any camera from an earlier start, because p2pCamera has not
    // been stored yet.
    if(p2pCamera.startRealPlay()) {
      p2pCamera.setupForRealPlay();
      return p2pCamera;
    }

    stopRealPlay();
    return null;
  }


  /**
   * Returns true for five model names compared ignoring case; for example, "ip ptz camera" matches
   * the last one.
   */
  public boolean isPtzSupported() {
    String s = GeneralMethods.getMapFromKeyVal(cloudCamera.getCameraParameters()).get("model");
    if(s.equalsIgnoreCase("SD49225T-HN")) {
      return true;
    }
    if (s.equalsIgnoreCase("IPC-A15")) {
      return true;
    }
    if (s.equalsIgnoreCase("RVCM82E0800A")) {
      return true;
    }
    if (s.equalsIgnoreCase("SD49425XB-HNR")) {
      return true;
    }
    if (s.equalsIgnoreCase("IP PTZ Camera")) {
      return true;
    }
    return false;
  }


  /**
   * Results go to the delegate through the SDK receive callback, matched by the channel the request
   * carries as its serial. The request itself is sent from a new thread.
   */
  public void snap(Activity activity, int targetImageViewWidth, int targetImageViewHeight, NvrCamera.Callback delegate) {
    // The id, channel and login handle are read now, so the worker thread and reply use the values
    // from the time of the call.
    final int finalCameraId = mCameraId;

    final int finalChannelNo = mNvrChannelNumber;

    final long finalmLoginHandle = mRiscoDahuaP2PNvr.getLoginHandle();

    WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
    SharedState.getInstance().setTestfSnapSet(true);

    // put replaces any receiver already waiting on this channel, so when two snaps overlap on one
    // channel, only the later delegate gets the picture.
    sSnapReceivers.put(finalChannelNo, (ILoginHandle, pBuf, RevLen, EncodeType, CmdSerial) -> {
      Activity a = activityWeakReference.get();
      if (a == null) {
        return;
      }
      if (EncodeType == 0) {
        // Failed  !
        if(delegate== null)
          return;
        delegate.onSnapPicture(finalCameraId, null);
      } else {
        BitmapFactory.Options opts;
        // If either target dimension is 0, the image is decoded at half width and half height with
        // no bounds pass. Otherwise a bounds-only decode reads the image size first, and the
        // sample size is derived from the target size.
        if (targetImageViewWidth == 0 || targetImageViewHeight == 0) {
          opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = false;
          opts.inSampleSize = 2;
        } else {
          opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(pBuf, 0, RevLen, opts);
          opts.inJustDecodeBounds = false;

          opts.inSampleSize = VideoEventManager.calculateInSampleSize(
                  opts, targetImageViewWidth, targetImageViewHeight);
        }
        final Bitmap finalSnapPicture = BitmapFactory.decodeByteArray(pBuf, 0, RevLen, opts);
        if(delegate== null)
          return;
        delegate.onSnapPicture(finalCameraId, finalSnapPicture);
      }
    });
    // The same static callback is installed on every call, so replies always go through
    // sSnapReceivers.
    INetSDK.SetSnapRevCallBack(sSnapRev);

    Thread mCaptureWaitThread = new Thread(() -> {
      SNAP_PARAMS snapParams = new SNAP_PARAMS();
      snapParams.Channel = finalChannelNo;
      snapParams.Quality = 3;
      snapParams.ImageSize = 1;
      snapParams.mode = 0;
      snapParams.InterSnap = 5;
      // The serial equals the channel, so the reply finds the receiver registered above.
      snapParams.CmdSerial = finalChannelNo;
      // If the request cannot be sent, the SharedState snapshot listener is notified once and
      // cleared, then the delegate gets onSnapPictureError. Both run on this worker thread.
      if (!INetSDK.SnapPictureEx(finalmLoginHandle, snapParams)) {
        if (SharedState.getInstance().getVideoEventListenerSnap() != null) {
          SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(finalCameraId, null);
          SharedState.getInstance().setVideoEventListenerSnap(null);
        }
        if(delegate== null)
          return;
        delegate.onSnapPictureError(finalCameraId);
      }
    });

    mCaptureWaitThread.start();
  }


  public boolean startRecord(String riscoFileName, Activity activity, Callback delegate) {
    // Recording needs a camera that is playing and no recording already running; otherwise this
    // returns false without touching PlaySDK.
    if(mIsRecording) {
      return false;
    }
    if(mRiscoDahuaP2PCamera == null) {
      return false;
    }
    if (!mRiscoDahuaP2PCamera.isPlaying()) {
      return false;
    }

    WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

    // Weak references, so the error callback held by PlaySDK does not keep the activity or
    // delegate alive.
    WeakReference<NvrCamera.Callback> delegateWeakReference = new WeakReference<>(delegate);

    // The port is taken before anything is opened; every path that fails to start recording
    // releases it below.
    this.mRecordPort = IPlaySDK.PLAYGetFreePort();

    // Shows an error dialog, using the storage message when external storage is unavailable, then
    // stops recording and passes the same message to the delegate.
    IPlaySDKCallBack.fRecordErrorCallBack errorCallBack = (lPlayhandle, lError) -> {
      Activity activity1 = activityWeakReference.get();
      if (activity1 == null) {
        return;
      }

      String unknown = activity1.getString(R.string.unknown_error_message);

      if (!VideoEventManager.isExternalStorageAvailable()) {
        unknown = activity1.getString(R.string.external_storage_not_available);
      }
      DialogManager.getInstance().showErrorDialog(activity1, unknown, activity1.getString(R.string.general_error));
      NvrCamera.this.stopRecord();
      NvrCamera.Callback cb = delegateWeakReference.get();
      if (cb != null) {
        cb.onError(unknown);
      }
    };


    // Opens the port as a stream with a 102,400-byte buffer.
    boolean isOpened1 = IPlaySDK.PLAYOpenStream(this.mRecordPort, null, 0, 1024 * 100) != 0;
    if (isOpened1) {
      // Plays with no surface, so the port only feeds the recorder and draws nothing.
      boolean isPlaying = IPlaySDK.PLAYPlay(this.mRecordPort, (SurfaceView) null) != 0;
      if (isPlaying) {
        mIsRecording = IPlaySDK.PLAYStartDataRecord (this.mRecordPort, riscoFileName, 5, errorCallBack, 0) != 0;
        if (!mIsRecording) {
          IPlaySDK.PLAYStop(this.mRecordPort);
          IPlaySDK.PLAYCloseStream(this.mRecordPort);
          // Removes any file the failed start may have created.
          File file = new File(riscoFileName);
          if (file.exists()) {
            file.delete();
          }

        }
      } else {
        IPlaySDK.PLAYCloseStream(this.mRecordPort);
      }
    }

    if (!mIsRecording) {
      IPlaySDK.PLAYReleasePort(this.mRecordPort);
    }
    // Called on success and on failure; on failure the port number passed is one already released.
    mRiscoDahuaP2PCamera.setupForRecord(mIsRecording, mRecordPort);
    return mIsRecording;
  }



  public void stopRecord () {
    // Returns early when not recording, so repeated calls, or a call from the error callback after
    // a stop, do nothing.
    if ( !mIsRecording) {
      return;
    }

    // Cleared before the SDK calls; the teardown runs in the reverse order of startRecord.
    mIsRecording = false;
    IPlaySDK.PLAYStopDataRecord(mRecordPort);
    IPlaySDK.PLAYStop(mRecordPort);
    IPlaySDK.PLAYCloseStream(mRecordPort);
    IPlaySDK.PLAYReleasePort(mRecordPort);

    mRiscoDahuaP2PCamera.setupForRecord(false, 0);
  }


  /**
   * onError comes from recording errors, onSnapPicture gets a null bitmap when the reply's encode
   * type is 0, and onSnapPictureError comes when the request cannot be sent.
   */
  public interface Callback {
    void onError(final String error);
    void onSnapPicture(int cameraId, Bitmap snapPicture);
    void onSnapPictureError(int cameraId);
  }

  public int getCameraId() {
    return mCameraId;
  }

}
