/*
 * Callback for a manually entered full date and time, or a cancel.
 */
package com.fendavel.irisco.dialogs;

public interface OnManualTimeDownloadListener {
    void onTimeEnteredDownload(String day, String mouth, String year, String hour, String minute, String second);

    void onTimeCancel();
}
