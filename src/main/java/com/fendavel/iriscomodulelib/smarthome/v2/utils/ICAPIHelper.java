/*
 * Wraps an ICAPI client for home-automation requests. getICAPI authenticates once with the stored
 * user name and password and caches the client on this instance. get and post build each request
 * from the current system URL and the user's token type, token, session and site. A non-null
 * response body is returned as is, an error response is logged and thrown as IOException, and any
 * other response returns null.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.IOException;

/**
 * ICAPIHelper.
 */

public class ICAPIHelper {
    private static final String TAG = "ICAPIHelper";

    /**
     * Cached client, null until the first successful authentication, and each helper instance
     * authenticates on its own.
     */
    private ICAPI icapi;
    @NonNull
    public ICAPI getICAPI() {
        if (icapi != null) {
            return icapi;
        }

        RGUser rgUser = RGUser.getInstance();
        RGSystem.getInstance();
        icapi = new ICAPI();
        // On failure the cache is cleared so the next call tries again, and an unchecked
        // IllegalStateException is thrown instead of IOException, so callers of get or post must
        // handle both.
        if (!icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword())) {
            icapi = null;
            throw new IllegalStateException("User is not authenticated");
        }
        return icapi;
    }

    @Nullable
    public byte[] get(@NonNull String path)  throws IOException {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ResponseProtoBuf reponse = getICAPI().haRequest(  rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), "GET", path,null);
        // The body is checked before the error flag, so a response carrying both is treated as
        // success.
        if (reponse.getResponse() != null) {
            return reponse.getResponse();
        } else if (reponse.isError()) {
            String errorText = String.format("Error when getting %s from ICAPI with code %d (%s)", path,
                    reponse.getStatusCode(), reponse.getErrorResponse());
            LogDebug.e(TAG, errorText);
            throw new IOException(errorText);
        }
        return null;
    }

    @Nullable
    public byte[] post(@NonNull String path, @NonNull byte[] data) throws IOException  {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ResponseProtoBuf reponse = getICAPI().haRequest(  rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), "GET", path,null);
        if (reponse.getResponse() != null) {
            return reponse.getResponse();
        } else if (reponse.isError()) {
            String errorText = String.format("Error when getting %s from ICAPI with code %d (%s)", path,
                    reponse.getStatusCode(), reponse.getErrorResponse());
            LogDebug.e(TAG, errorText);
            throw new IOException(errorText);
        }
        return null;
    }

    @Nullable
    public void postFunctionCall(@NonNull RiscoProtoBuffer.Device device) throws IOException {
        // Serializes the device to protocol buffer bytes and passes them to post, dropping any
        // returned bytes while letting an IOException reach the caller.
        post("/device/function", device.toByteArray());

    }
}
