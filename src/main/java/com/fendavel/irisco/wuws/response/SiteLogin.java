/*
 * Parses a site-login reply into a response state, a session id, an expiry value and the site's
 * billing details. fromJson reads the three values from the nested "response" object and leaves
 * each one untouched when its key is missing or null. getResult, getErrorText and getStatus
 * delegate to whichever ResponseState fromJson created last.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteLogin {
    private ResponseState responseState;
    private String sessionId;
    /**
     * Stored exactly as the string the server sent; no date parsing happens in this class.
     */
    private String expiresAt;

    /**
     * Starts as an empty SiteBillingDetails, so a reply without a billing block still leaves an
     * object here unless the setter was given null; it is replaced only when "siteBillingDetails"
     * is present.
     */
    private SiteBillingDetails siteBillingDetails = new SiteBillingDetails();

    public SiteBillingDetails getSiteBillingDetails() {
        return siteBillingDetails;
    }

    public void setSiteBillingDetails(SiteBillingDetails siteBillingDetails) {
        this.siteBillingDetails = siteBillingDetails;
    }

    public SiteLogin() {
        this.responseState = new ResponseState();
    }

    public void fromJson(JSONObject jsonResponse) {
        try {
            this.responseState = new ResponseState();
            this.responseState.fromJson(jsonResponse);
            if (!jsonResponse.isNull("response")) {
                JSONObject jsonResponseResponse = jsonResponse.getJSONObject("response");
                if (!jsonResponseResponse.isNull("sessionId")) {
                    setSessionId(jsonResponseResponse.getString("sessionId"));
                }

                if (!jsonResponseResponse.isNull("expiresAt")) {
                    setExpiresAt(jsonResponseResponse.getString("expiresAt"));
                }

                if (!jsonResponseResponse.isNull("siteBillingDetails")) {
                    siteBillingDetails = new SiteBillingDetails(jsonResponseResponse.getJSONObject("siteBillingDetails"));
                    setSiteBillingDetails(siteBillingDetails);
                }
            }
        } catch (JSONException e) {
            // The exception is printed and swallowed, so values parsed before it stay set and the
            // caller learns of the failure only through the response state and the missing fields.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }

    public int getResult() {
        return this.responseState.getResult();
    }

    /**
     * Writes into the current ResponseState, which the next fromJson call replaces.
     */
    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public String getErrorText() {
        return this.responseState.getErrorText();
    }

    public int getStatus() {
        return this.responseState.getStatus();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        return "SiteLogin{" +
                "responseState=" + responseState +
                ", sessionId='" + sessionId + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                ", siteBillingDetails=" + siteBillingDetails +
                '}';
    }
}
