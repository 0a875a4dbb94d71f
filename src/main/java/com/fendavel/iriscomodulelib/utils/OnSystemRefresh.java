package com.fendavel.iriscomodulelib.utils;

/**
 * Simple callback interface for system refresh
 *
 */

public interface OnSystemRefresh {
    /**
     * The only callback. error carries the text passed by the refreshing code.
     */
    void onSystemRefresh(String error);
}
