/*
 * Lets a dialog report a button tap back to its host.
 */
package com.fendavel.irisco.dialogs;

import androidx.fragment.app.DialogFragment;

public interface DialogFragmentCallback {
    public void onClick(DialogFragment dialog, int which);
}
