/*
 * Handles the buttons of the delete-video dialog. The positive button asks the player fragment to
 * delete the file at its clip's full path, and any other button only dismisses the current dialog.
 */
package com.fendavel.irisco.fragments;

import android.content.DialogInterface;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;

import java.lang.ref.WeakReference;

class DeleteVideoClickListener implements DialogInterface.OnClickListener {
    final PlayerFragment owner;
    final WeakReference weakFragment;

    DeleteVideoClickListener(PlayerFragment fragment, WeakReference reference) {
        owner = fragment;
        weakFragment = reference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fragment comes from the weak reference. A collected or detached fragment turns the
        // click into a no-op, because deleteVideo needs its activity, strings and executor.
        PlayerFragment fragment = (PlayerFragment)this.weakFragment.get();
        if ((fragment == null) || (!fragment.isAdded())) {
            return;
        }
        if (which==DialogUI.BUTTON_POSITIVE){
            fragment.deleteVideo(fragment.videoData.getFullPath());
        }else{
            DialogManager.getInstance().dismissDialog();
        }
    }
}
