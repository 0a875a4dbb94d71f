package com.bribevel.doorbell;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.bribevel.doorbell.audio.JavaAudioStream;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers of the doorbell library for accounts, audio and saved media. */
public class LibUtils {

    /** The P2P login account of a web account: "@" becomes "$", then "@domain" follows. */
    public static String processWebLoginAccount(String account, String domain) {
        return Utils.processWebLoginAccount(account, domain);
    }

    /** Turns off the echo cancellation of the current call's audio stream. */
    public static void disableEchoCancellation() {
        JavaAudioStream.disableEchoCancellation();
    }

    /** Lets the media store know about a saved picture or clip. */
    public static void mediaScan(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** A time stamp for the name of a saved file: yyyyMMdd_HHmmss. */
    public static String createFileTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
