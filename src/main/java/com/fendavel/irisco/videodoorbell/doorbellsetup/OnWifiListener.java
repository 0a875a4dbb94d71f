/*
 * Callback pair reporting that a Wi-Fi password was entered or that entry was cancelled.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

public interface OnWifiListener {
    void onPasswordEntered(String password);

    void onPasswordCancel();
}
