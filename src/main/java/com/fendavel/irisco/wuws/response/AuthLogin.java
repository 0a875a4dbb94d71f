/*
 * Parses a login response into a ResponseState plus the access token, its expiry, the token type
 * and the refresh token, each kept as the string the server sent. Status and error text are read
 * back through the ResponseState.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthLogin {
    private ResponseState responseState = new ResponseState();
    private String accessToken;
    private String expiresAt;
    private String tokenType;
    private String refreshToken;


    public void fromJson(JSONObject object) {
        try {
            responseState = new ResponseState();
            // Status starts at 401 before parsing, so unless ResponseState.fromJson sets another
            // value, a reply without a status reads as 401.
            responseState.setStatus(401);
            responseState.fromJson(object);

            // Token fields are overwritten only when present and non-null, so on a repeat call a
            // missing key keeps the earlier value. A JSONException is printed and ends parsing,
            // leaving later fields unchanged.
            if (!object.isNull("response")) {
                JSONObject responseObj = object.getJSONObject("response");
                if (!responseObj.isNull("accessToken"))
                    setAccessToken(responseObj.getString("accessToken"));
                if (!responseObj.isNull("expiresAt"))
                    setExpiresAt(responseObj.getString("expiresAt"));
                if (!responseObj.isNull("tokenType"))
                    setTokenType(responseObj.getString("tokenType"));
                if (!responseObj.isNull("refreshToken"))
                    setRefreshToken(responseObj.getString("refreshToken"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        return "AuthLogin{" +
                "responseState=" + responseState +
                ", accessToken='" + accessToken + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }
}
