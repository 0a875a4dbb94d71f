/*
 * Implements IOverTheAir as a lazily created singleton backed by the same native library that
 * Notification loads. getVersionInfo follows the null-check, serialise, native call and parse
 * path. generateBinFileURI returns the decoded native bytes as a String with no JSON parsing.
 * Three public constants carry build and version numbers.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import com.norvevia.web.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class OverTheAir implements IOverTheAir {
    /**
     * These are compile-time constants, so other classes copy the values into their own bytecode
     * and need recompiling to see a change.
     */
    public static final int BUILD = 1000001;
    public static final int CORE_VERSION = 1;
    public static final String VERSION = "1.0.0";

    private static OverTheAir mOverTheAir = null;

    private OverTheAir() {
    }

    public static OverTheAir getInstance() {
        if (mOverTheAir == null) {
            mOverTheAir = new OverTheAir();
        }

        return mOverTheAir;
    }

    @Override
    public void setDebugOn(boolean debugOn) {
        nativeSetDebugOn(debugOn ? 1 : 0);
    }

    @Override
    public void init(@NonNull String authority, @NonNull String appId) {
        nativeInit(Preconditions.checkNotNull(authority), Preconditions.checkNotNull(appId));
    }

    @NonNull
    @Override
    public JSONObject getVersionInfo(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] responseBytes = nativeGetVersionInfo(request.toString());
        return getResponseJSONObject(new String(responseBytes));
    }

    @NonNull
    @Override
    public String generateBinFileURI(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] responseBytes = nativeGenerateBinFileURI(request.toString());
        // There is no JSON parsing, so unlike getVersionInfo this call never raises the
        // RuntimeException from getResponseJSONObject.
        return new String(responseBytes);
    }

    private JSONObject getResponseJSONObject(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new RuntimeException("Get response json failed.");
        }
    }

    private native void nativeSetDebugOn(int debugOn);

    private native void nativeInit(String authority, String appId);

    private native byte[] nativeGetVersionInfo(String request);

    private native byte[] nativeGenerateBinFileURI(String request);

    static {
        // Loading a library name that Notification has already loaded is ignored, so either class
        // may initialise first.
        System.loadLibrary("bronci-web-service");
    }
}
