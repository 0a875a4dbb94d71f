/*
 * Wraps android.util.Log behind a check that compares the literal "release" with "debug"; since
 * the strings differ, no method here logs and isDebug returns false.
 */
package com.fendavel.irisco.utils;

import android.util.Log;

public class LogDebug {

    public static void i(String TAG, String message){ if ("release".equalsIgnoreCase("debug")) Log.i(TAG, message);}

    public static void e(String TAG, String message, Throwable tr){if ("release".equalsIgnoreCase("debug")) Log.e(TAG, message, tr);}

    public static void e(String TAG, String message){if ("release".equalsIgnoreCase("debug")) Log.e(TAG, message);}

    public static void w(String TAG, String message){if ("release".equalsIgnoreCase("debug")) Log.w(TAG, message);}

    public static void iExtended(String TAG, String message) {
        if ("release".equalsIgnoreCase("debug")) {
            int len = 1000;
            // Splits the message into 1000-character pieces: 2500 characters are logged as 0–1000,
            // 1000–2000 and 2000–2500, and a length of exactly 2000 adds an empty third piece.
            for (int i = 0; i <= message.length() / len; i++) {
                int start = i * len;
                int end = (i + 1) * len;
                end = end > message.length() ? message.length() : end;
                Log.i(TAG ,message.substring(start, end));
            }
        }
    }

    public static boolean isDebug(){
        if ("release".equalsIgnoreCase("debug"))
            return true;
        else
            return false;
    }

}
