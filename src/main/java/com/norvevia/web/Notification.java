/*
 * Implements INotification as a lazily created singleton whose interface methods each call one
 * native function in the bronci-web-service library, which the static block loads when the class
 * is initialised. Each request method null-checks its JSONObject, serialises it with toString,
 * hands the string to native code and parses the returned bytes back through toJSONObject. Besides
 * the instance it keeps no fields, so the authority and app ID given to init go only to native
 * code, and nothing here enforces calling init first.
 */
package com.norvevia.web;

import androidx.annotation.NonNull;

import com.norvevia.web.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements INotification {
    private static Notification notification = null;

    private Notification() {
    }

    public static Notification getInstance() {
        // Created on the first call; later calls return the stored object, and the private
        // constructor blocks other instances.
        if (notification == null) {
            notification = new Notification();
        }
        return notification;
    }

    @Override
    public void setDebugOn(boolean debugOn) {
        // The native side takes an int, so true becomes 1 and false becomes 0.
        nativeSetDebugOn(debugOn ? 1 : 0);
    }

    @Override
    public void init(@NonNull String authority, @NonNull String appId) {
        nativeInit(Preconditions.checkNotNull(authority), Preconditions.checkNotNull(appId));
    }

    @NonNull
    @Override
    public JSONObject getVersion() {
        byte[] response = nativeGetVersion();
        // new String(byte[]) decodes with the platform default charset, which has to match what
        // the native side emits for non-ASCII text to survive.
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject updateNotificationToken(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeUpdateNotificationToken(request.toString());
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject subscribeUserByBindingRelation(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeSubscribeUserByBindingRelation(request.toString());
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject clearBadge(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeClearBadge(request.toString());
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject subscribeUserByAuth(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeSubscribeUserByAuth(request.toString());
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject unsubscribeUser(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeUnsubscribeUser(request.toString());
        return toJSONObject(new String(response));
    }

    @NonNull
    @Override
    public JSONObject updateSubscriptionUser(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeUpdateSubscriptionUser(request.toString());
        return toJSONObject(new String(response));
    }

    /**
     * JSONException is checked, so it is rethrown as an unchecked RuntimeException, which keeps
     * throws clauses off every public method. A reply that is plain text or a JSON array rather
     * than an object ends up here.
     */
    private JSONObject toJSONObject(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new RuntimeException("Get response json failed.");
        }
    }

    private native void nativeSetDebugOn(int debugOn);

    private native void nativeInit(String authority, String appId);

    private native byte[] nativeGetVersion();

    private native byte[] nativeUpdateNotificationToken(String request);

    private native byte[] nativeSubscribeUserByBindingRelation(String request);

    private native byte[] nativeClearBadge(String request);

    private native byte[] nativeSubscribeUserByAuth(String request);

    private native byte[] nativeUnsubscribeUser(String request);

    private native byte[] nativeUpdateSubscriptionUser(String request);

    static {
        // Runs once at class initialisation, before any native method can be reached; if the
        // library cannot be loaded, the class fails to initialise and getInstance cannot be used.
        System.loadLibrary("bronci-web-service");
    }
}
