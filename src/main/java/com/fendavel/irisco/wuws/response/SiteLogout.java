/*
 * Parses a logout reply, keeping its response state and the "response" value, which is read as a
 * string straight from the top-level object. A JSONException is printed and swallowed, leaving
 * response unchanged.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteLogout {
    private ResponseState responseState;
    /**
     * Stays null when the reply has no "response" key or its value is JSON null.
     */
    private String response;

    public SiteLogout() {
        this.responseState = new ResponseState();
    }

    public void fromJson(JSONObject jsonResponse) {
        try {
            this.responseState = new ResponseState();
            this.responseState.fromJson(jsonResponse);
            if (!jsonResponse.isNull("response")) {
                setResponse(jsonResponse.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "SiteLogout{" +
                "responseState=" + responseState +
                ", response='" + response + '\'' +
                '}';
    }
}
