package com.fendavel.irisco.fragments;

/**
 * Implemented by components that can consume a back press themselves.
 */
public interface BackPressedHandler {
    /**
     * @return <code>true</code> if this class has processed back pressing, <code>false</code> otherwise
     */
    boolean onBackPressed();
}
