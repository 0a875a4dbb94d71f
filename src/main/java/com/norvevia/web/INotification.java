/*
 * Declares the package-private notification contract that Notification implements: a two-string
 * init with no app secret, a version query with no argument, and JSON-in, JSON-out calls for
 * notification tokens, badges and user subscriptions.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import org.json.JSONObject;

interface INotification {
    void setDebugOn(boolean debugOn);

    void init(@NonNull String authority, @NonNull String appId);

    @NonNull
    JSONObject getVersion();

    @NonNull
    JSONObject updateNotificationToken(@NonNull JSONObject request);

    @NonNull
    JSONObject subscribeUserByBindingRelation(@NonNull JSONObject request);

    @NonNull
    JSONObject clearBadge(@NonNull JSONObject request);

    @NonNull
    JSONObject subscribeUserByAuth(@NonNull JSONObject request);

    @NonNull
    JSONObject unsubscribeUser(@NonNull JSONObject request);

    @NonNull
    JSONObject updateSubscriptionUser(@NonNull JSONObject request);
}
