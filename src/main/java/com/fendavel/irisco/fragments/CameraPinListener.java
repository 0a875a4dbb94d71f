/*
 * Handles the PIN dialog result for CameraFragment: both outcomes unlock orientation changes, and
 * only a correct PIN goes on to take an image on the UI thread.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;

class CameraPinListener implements OnPINCodeEnterListener {
    final CameraFragment cameraFragment;

    CameraPinListener(CameraFragment cameraFragment) {
        this.cameraFragment = cameraFragment;
    }

    @Override
    public void onCorrectPINCodeEntered() {
        cameraFragment.unlockOrientationChanges();

        cameraFragment.getActivity().runOnUiThread(() -> cameraFragment.callTakeImage());
    }

    @Override
    public void onPINCodeCancel() {
        cameraFragment.unlockOrientationChanges();
    }
}
