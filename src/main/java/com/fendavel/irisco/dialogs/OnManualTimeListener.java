/*
 * Callback for a manually entered time of day, or a cancel.
 */
package com.fendavel.irisco.dialogs;

public interface OnManualTimeListener {
    void onTimeEntered(String hour, String minute, String second);

    void onTimeCancel();
}
