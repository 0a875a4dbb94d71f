/*
 * Runnable that saves a snapshot from a playback port to a file, then closes the port and reports
 * the outcome in a dialog on the camera view's activity, adding the file to the gallery on
 * success.
 */
package com.fendavel.irisco.views;

import android.app.Activity;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.io.File;

/**
 * Helper runnable class to save image in gallery
 */
class SaveImageRunnable implements Runnable {
    final RiscoCamView camView;
    final int portFilePlay;
    final String destinationFilePath;

    SaveImageRunnable(RiscoCamView camView, int portFilePlay, String destinationFilePath) {
        this.camView = camView;
        this.portFilePlay = portFilePlay;
        this.destinationFilePath = destinationFilePath;
    }

    @Override
    public void run() {
        int bRet = IPlaySDK.PLAYCatchPic(portFilePlay, destinationFilePath);
        // The port is stopped and closed before the activity is checked, so it is released even
        // when the activity is gone or the capture failed.
        IPlaySDK.PLAYStop(portFilePlay);
        IPlaySDK.PLAYCloseFile(portFilePlay);
        Activity weakActivity = camView.mWeakActivity.get();
        if (weakActivity == null) {
            return;
        }
        // A positive capture result counts as success, and zero or negative shows the failure
        // dialog. The success message also goes through showErrorDialog, under the save-image
        // title.
        if (bRet > 0) {
            VideoEventManager.galleryAddPic(weakActivity, new File(destinationFilePath));

            String imageWasSaved = weakActivity.getString(R.string.save_image_success);
            String title = weakActivity.getString(R.string.save_image);
            DialogManager.getInstance().showErrorDialog(weakActivity, imageWasSaved, title);
        } else {
            String errorDetected = weakActivity.getString(R.string.save_image_failed);
            String title = weakActivity.getString(R.string.general_error);
            DialogManager.getInstance().showErrorDialog(weakActivity, errorDetected, title);
        }
    }
}
