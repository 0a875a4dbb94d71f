package com.norvevia.web;

import androidx.annotation.NonNull;

import com.norvevia.web.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * services privilege classes.<br>
 * including user plans information getOwnerDeviceGroupPrivilegePlans.<br>
 */
class ServicePrivilege implements IServicePrivilege {

    /**
     * load services sdk core libraries.
     */
    static {
        // Runs once when the class is initialised, so every native method below is bound before
        // its first call. If the library is missing, it fails here with UnsatisfiedLinkError.
        System.loadLibrary("bronci-web-service");
    }

    /**
     * ServicePrivilege classes single object.
     *
     */
    private static ServicePrivilege mServicePrivilege;

    // core current version.
    public static final int CORE_VERSION = 1;

    // sdk current build.
    public static final int BUILD = 1000001;

    // sdk current version.
    public static final String VERSION = "1.0.0";

    /**
     * service privilege classes single object.
     *
     * @return single object
     */
    public static ServicePrivilege getInstance() {
        // Creates the single instance on the first call. The constructor is private, so this is
        // the only way to obtain one.
        if (mServicePrivilege == null) {
            mServicePrivilege = new ServicePrivilege();
        }

        return mServicePrivilege;
    }

    @Override
    public void setDebugOn(boolean isDebugOn) {
        nativeSetDebugOn(isDebugOn);
    }

    @Override
    public void init(@NonNull String appId, @NonNull String vendor, 
                     @NonNull String webServiceKey) {
        // Fails fast on null before any value is passed into native code.
        Preconditions.checkNotNull(appId);
        Preconditions.checkNotNull(vendor);
        Preconditions.checkNotNull(webServiceKey);

        nativeInit(appId, vendor, webServiceKey);
    }

    /**
     * get owner device\stream\group privilege plans.
     *
     * @param request request parameter
     * @return response json object.
     */
    @Override
    @NonNull
    public JSONObject getOwnerDeviceGroupPrivilegePlans(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        // The request crosses as its JSON text. The returned bytes are decoded with the platform
        // default charset before parsing.
        return createJSONObject(new String(nativeGetOwnerDeviceGroupPrivilegePlans(request.toString())));
    }

    /**
     * native set sdk debug switch.
     *
     * @param isDebugOn true is debug model.
     *                  false turn off debug model.
     */
    private native void nativeSetDebugOn(boolean isDebugOn);

    /**
     * native invoke the sdk init function.
     *
     * @param appId          application parameter
     * @param vendor         vendor parameter
     * @param webServiceKey  web service key parameter
     */
    private native void nativeInit(@NonNull String appId, @NonNull String vendor,
                                   @NonNull String webServiceKey);

    /**
     * native invoke the get device group privilege plans function.
     *
     * @param request parameter json data.
     * @return byte[] response json data.
     */
    private native byte[] nativeGetOwnerDeviceGroupPrivilegePlans(@NonNull String request);

    private ServicePrivilege() {
    }

    private JSONObject createJSONObject(String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            // A reply that is not a JSON object is rethrown unchecked with the JSONException as
            // cause. Callers therefore get either a non-null object or an exception.
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

}
