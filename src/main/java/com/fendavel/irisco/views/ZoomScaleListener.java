/*
 * Turns pinch gestures on the camera view into pan-tilt-zoom commands. The first spreading or
 * pinching movement of a gesture starts one continuous zoom in or out, and the end of the gesture
 * sends the matching stop. The zoom-in and zoom-out flags live on the view, which is reached
 * through a weak reference.
 */
package com.fendavel.irisco.views;

import android.view.ScaleGestureDetector;

import java.lang.ref.WeakReference;

class ZoomScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final RiscoCamView riscoCamView;
    final WeakReference weakThis;

    ZoomScaleListener(RiscoCamView riscoCamView, WeakReference weakThis) {
        this.riscoCamView = riscoCamView;
        this.weakThis = weakThis;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        RiscoCamView riscoCam = (RiscoCamView) weakThis.get();
        if (riscoCam == null) {
            return;
        }
        // Only one stop is sent, and zoom-in is checked first.
        if (riscoCam.mPtzZoomIn) {
            riscoCam.mRiscoCamera.ptzZoomInStop();
        } else if (riscoCam.mPtzZoomOut) {
            riscoCam.mRiscoCamera.ptzZoomOutStop();
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        RiscoCamView riscoCam = (RiscoCamView) weakThis.get();
        return riscoCam != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        RiscoCamView riscoCam = (RiscoCamView) weakThis.get();
        if (riscoCam == null) {
            return false;
        }
        float factor = detector.getScaleFactor();
        // A started zoom is never switched: while zoom-in is running, a later factor of 0.9
        // changes nothing. A factor of exactly 1 sends no command.
        if (factor > 1.f) {
            if (!riscoCam.mPtzZoomIn && !riscoCam.mPtzZoomOut) {
                riscoCam.mPtzZoomIn = true;
                riscoCam.mRiscoCamera.ptzZoomIn();
            } else {
                return true;
            }
        } else if (factor < 1.f) {
            if (!riscoCam.mPtzZoomOut && !riscoCam.mPtzZoomIn) { // do zoom out
                riscoCam.mPtzZoomOut = true;
                riscoCam.mRiscoCamera.ptzZoomOut();
            } else {
                return true;
            }
        }
        return true;
    }
}
