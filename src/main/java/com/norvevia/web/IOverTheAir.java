/*
 * Declares the package-private firmware-update contract that OverTheAir implements: a two-string
 * init, a JSON version query, and a bin-file URI call that returns a plain String.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

interface IOverTheAir {
    void setDebugOn(boolean debugOn);

    void init(@NonNull String authority, @NonNull String appId);

    @NonNull
    JSONObject getVersionInfo(@NonNull JSONObject request);

    @NonNull
    String generateBinFileURI(@NonNull JSONObject request);

    /**
     * Interface fields are implicitly public static final, so each one is a String constant. STATE
     * alone is capitalised, and JSONObject keys are case-sensitive.
     */
    interface Field {
        String DESCRIPTION_FIRMWARE = "description";
        String MODEL = "model";
        String VERSION = "version";
        String SIZE = "size";
        String RELEASE_DATE = "release_date";
        String MD5_FILE = "md5file";
        String POLICY = "policy";
        String ACCOUNT = "account";
        String DOMAIN = "domain";
        String PUSH = "push";
        String STATE = "State";
    }
}
