/*
 * Gates all logging behind one static debug flag that starts true and is shared by every caller.
 * The LOG* methods write to the Android log under the given tag, and the LOGPRINT* methods write
 * to standard output. TcP2PHandle's constructor sets the flag false, so output stops once that
 * singleton exists.
 */
package com.bribevel.doorbell;

import android.util.Log;

public class LogUtils {

    private static boolean debug = true;

    public static void setDebug(boolean val) {
        debug = val;
    }

    public static void LOGD(String classname, String msg) {
        if (debug) {
            Log.d(classname, msg);
        }
    }

    public static void LOGE(String classname, String msg) {
        if (debug) {
            Log.e(classname, msg);
        }
    }

    public static void LOGV(String classname, String msg) {
        if (debug) {
            Log.v(classname, msg);
        }
    }

    public static void LOGI(String classname, String msg) {
        if (debug) {
            Log.i(classname, msg);
        }
    }

    public static void LOGW(String classname, String msg) {
        if (debug) {
            Log.w(classname, msg);
        }
    }

    /**
     * Formats by String.printf rules and adds no newline unless the format has one.
     */
    public static void LOGPRINTF(String format, Object... args) {
        if (debug) {
            System.out.printf(format, args);
        }
    }

    public static void LOGPRINTLN(String str) {
        if (debug) {
            System.out.println(str);
        }
    }

    public static void LOGPRINT(String str) {
        if (debug) {
            System.out.print(str);
        }
    }

}
