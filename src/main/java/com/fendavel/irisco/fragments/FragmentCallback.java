package com.fendavel.irisco.fragments;

import androidx.fragment.app.Fragment;

/**
 * Click callback for fragments. The button argument identifies which button was pressed.
 */
public interface FragmentCallback {
    /**
     * Method for taking action when button clicked
     *
     * @param button int
     */
    public abstract void onClick(Fragment dialogFragment, int button);
}
