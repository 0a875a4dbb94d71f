/*
 * Declares a package-private contract with a three-string init and JSON calls for usage, event
 * lists, event videos and session deletion; it has no V2 forms of these calls.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

interface IStreamList {
    void init(@NonNull String authority, @NonNull String appId, @NonNull String appSecret);

    void setDebugOn(boolean debugOn);

    @NonNull
    JSONObject getUsageInfo(@NonNull JSONObject request);

    @NonNull
    JSONObject getEventList(@NonNull JSONObject request);

    @NonNull
    JSONObject getEventListVideo(@NonNull JSONObject request);

    @NonNull
    JSONObject deleteSession(@NonNull JSONObject request);
}
