/*
 * Chooses between two shared StreamUtilsApi instances, both created when the class loads: the V7
 * one when the platform is above M (API 23), otherwise V6.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import android.os.Build;

import androidx.annotation.NonNull;

public class StreamUtils {

    private static final StreamUtilsApi V6 = new StreamUtilsV6();
    private static final StreamUtilsApi V7 = new StreamUtilsV7();

    private StreamUtils() {
    }

    @NonNull
    public static StreamUtilsApi getInstance() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return V7;
        } else {
            return V6;
        }
    }

}
