/*
 * Holds only the response state of a settings-save reply; fromJson replaces it with a fresh
 * ResponseState filled from the JSON, and setResult writes into whichever one is current.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONObject;

public class SiteSettingsSet {
    private ResponseState responseState = new ResponseState();

    public SiteSettingsSet() {}

    public void fromJson(JSONObject jsonResponse) {
        this.responseState = new ResponseState();
        this.responseState.fromJson(jsonResponse);
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    @Override
    public String toString() {
        return "SiteSettingsSet{" +
                "responseState=" + responseState +
                '}';
    }
}
