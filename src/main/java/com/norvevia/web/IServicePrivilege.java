/*
 * Declares a package-private contract with a three-string init, no auth type, and one JSON
 * privilege-plan query.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

interface IServicePrivilege {
    void init(@NonNull String authority, @NonNull String appId, @NonNull String appSecret);

    void setDebugOn(boolean debugOn);

    @NonNull
    JSONObject getOwnerDeviceGroupPrivilegePlans(@NonNull JSONObject request);
}
