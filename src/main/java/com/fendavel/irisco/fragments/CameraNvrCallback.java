/*
 * Relays connection results from a RiscoDahuaP2PNvr to a CameraFragment through that fragment's
 * main handler. It holds the fragment both directly and through a weak reference. Each callback
 * posts a task that reads the weak reference; if it has been cleared, the task stops the camera
 * and file video through the direct reference instead of updating views.
 */
package com.fendavel.irisco.fragments;

import android.view.View;

import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.wuws.model.IpCamera;

import java.lang.ref.WeakReference;

class CameraNvrCallback implements RiscoDahuaP2PNvr.Callback {
    final CameraFragment cameraFragment;
    final WeakReference weakThis;
    final IpCamera ipCam;

    CameraNvrCallback(CameraFragment cameraFragment, WeakReference weakThis, IpCamera ipCam) {

        this.cameraFragment = cameraFragment;
        this.weakThis = weakThis;
        this.ipCam = ipCam;
    }

    @Override
    public void onConnected(RiscoDahuaP2PNvr nvr) {
        // Posting to mHandlerMain runs the fragment update on that handler's thread.
        cameraFragment.mHandlerMain.post(() -> {
            CameraFragment fr = (CameraFragment) weakThis.get();
            if (fr == null) {
                cameraFragment.stopRiscoCamVideo();
                cameraFragment.playFileVideoStop();
                return;
            }
            fr.onNvrChannelConnected(ipCam);
        });
    }

    @Override
    public void onFailed() {
        cameraFragment.mHandlerMain.post(() -> {
            CameraFragment fr = (CameraFragment) weakThis.get();
            if (fr == null) {
                cameraFragment.stopRiscoCamVideo();
                cameraFragment.playFileVideoStop();
                return;
            }
            // On failure the loading flag is cleared and every video view is hidden, leaving only
            // the missing-video layout visible before the fragment is notified.
            fr.isLoadingVideo = false;
            fr.setLoadingImageViewVisibility(View.GONE, null);
            fr.riscoCamView.setVisibility(View.GONE);
            fr.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
            fr.cameraImageView.setVisibility(View.GONE);
            fr.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
            fr.onNvrChannelConnectFail();
        });
    }
}
