/*
 * Returns the public external storage root up to Android P, and on later releases the app's own
 * external files subdirectory named "external".
 */
package com.fendavel.irisco.utils;

import android.os.Build;
import android.os.Environment;

import com.fendavel.irisco.RiscoApplication;

import java.io.File;

public class RiscoAppEnvironment {

    public static File getExternalStorageDirectory() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return Environment.getExternalStorageDirectory();
        } else {
            return RiscoApplication.getCurrentInstance().getExternalFilesDir("external");
        }
    }

}
