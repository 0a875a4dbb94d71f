package com.norvevia.web;

import androidx.annotation.NonNull;

import com.norvevia.web.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StreamList class.<br>
 */
class StreamList implements IStreamList {

    /**
     * load services sdk core libraries.
     */
    static {
        // This is the same library ServicePrivilege loads. Loading it again is a no-op once it is
        // loaded, and it must happen before any native method here is called.
        System.loadLibrary("bronci-web-service");
    }

    /**
     * StreamList classes single object.
     *
     */
    private static StreamList mStreamList;

    // core current version.
    public static final int CORE_VERSION = 1;

    // sdk current build.
    public static final int BUILD = 1000001;

    // sdk current version.
    public static final String VERSION = "1.0.0";

    /**
     * Creates the single instance on the first call. The private constructor leaves this as the
     * only way to get one.
     */
    public static StreamList getInstance() {
        if (mStreamList == null) {
            mStreamList = new StreamList();
        }

        return mStreamList;
    }

    @Override
    public void setDebugOn(boolean isDebugOn) {
        // The native side takes an int flag, not a boolean: 1 turns debug on and 0 turns it off.
        // Changing this Java signature means changing the native implementation with it.
        nativeSetDebugOn(isDebugOn ? 1 : 0);
    }

    @Override
    public void init(@NonNull String appId, @NonNull String vendor,
                     @NonNull String webServiceKey) {
        // Nulls are rejected here, so native code never receives a null string.
        Preconditions.checkNotNull(appId);
        Preconditions.checkNotNull(vendor);
        Preconditions.checkNotNull(webServiceKey);

        nativeInit(appId, vendor, webServiceKey);
    }

    /**
     * get event list by json request.
     *
     * @param request json parameter
     * @return response json object.
     */
    @Override
    @NonNull
    public JSONObject getEventList(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        // request.toString() gives the compact JSON text. The byte[] reply is decoded with the
        // default charset.
        return getResponseJSONObject(new String(nativeGetEventList(request.toString())));
    }

    /**
     * get event video list by json request.
     *
     * @param request json parameter
     * @return response json object.
     */
    @Override
    @NonNull
    public JSONObject getEventListVideo(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        byte[] response = nativeGetEventVideoList(request.toString());
        return getResponseJSONObject(new String(response));
    }

    /**
     * get stream usage information.
     *
     * @param request  request parameter
     * @return stream usage information data.
     */
    @Override
    @NonNull
    public JSONObject getUsageInfo(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);
        return getResponseJSONObject(new String(nativeGetUsageInfo(request.toString())));
    }

    /**
     * delete session function.
     *
     * @param request request parameter
     * @return response json object.
     */
    @Override
    @NonNull
    public JSONObject deleteSession(@NonNull JSONObject request) {
        Preconditions.checkNotNull(request);

        return getResponseJSONObject(new String(nativeDeleteSession(request.toString())));
    }


    /**
     * native set sdk debug switch.
     *
     * @param isDebugOn 1 is debug model.
     *                  0 turn off debug model.
     */
    private native void nativeSetDebugOn(int isDebugOn);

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
     * native invoke the get usage information function.
     *
     * @param request request json parameter
     * @return byte[] response usage information.
     */
    private native byte[] nativeGetUsageInfo(@NonNull String request);

    /**
     * native invoke the delete session function.
     *
     * @param request request parameter
     * @return byte[] response json data.
     */
    private native byte[] nativeDeleteSession(@NonNull String request);

    /**
     * native invoke the get event list function.
     *
     * @param request parameter json data.
     * @return byte[] response json data.
     */
    private native byte[] nativeGetEventList(@NonNull String request);

    /**
     * native invoke the get event video list function.
     *
     * @param request parameter json data.
     * @return byte[] response json data.
     */
    private native byte[] nativeGetEventVideoList(@NonNull String request);

    private StreamList() {
    }

    private JSONObject getResponseJSONObject(String response) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            // Any reply that is not a JSON object becomes an unchecked RuntimeException with a
            // fixed message. Every public method thus returns a non-null object or throws.
            throw new RuntimeException("Get response json failed.");
        }

        return jsonObject;
    }

}
