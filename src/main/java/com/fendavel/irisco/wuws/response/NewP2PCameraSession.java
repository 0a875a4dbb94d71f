/*
 * Holds a peer-to-peer camera session reply and tracks how long it stays usable. fromJson reads
 * status and result from the top level, and the uid, token and timeout in seconds from "response".
 * setResult stamps creationTime whenever the result is 0. isError treats anything but result 0
 * with status 200 as a failure, and isExpired compares the age since creationTime with the timeout
 * less a 20-second margin.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewP2PCameraSession {


    private int status;
    /**
     * Starts at -1 so that an instance never filled from JSON reports isError true.
     */
    private int result = -1;

    private String p2pUid;
    private String authenticationToken;
    private int p2pSessionTimeOut;

    /**
     * Milliseconds from System.currentTimeMillis; it stays 0 until stamped, in which case
     * isExpired measures age from the epoch.
     */
    private long creationTime;

    public NewP2PCameraSession() {
    }

    public void fromJson(JSONObject json) {

        try {

            if (!json.isNull("status"))
                setStatus(json.getInt("status"));

            // setResult is used when the key exists, so a 0 result stamps creationTime.
            if(!json.isNull("result"))
                setResult(json.getInt("result"));
            else
                this.result = 0;

            if (!json.isNull("response")) {

                JSONObject jsonResponse = json.getJSONObject("response");

                if (!jsonResponse.isNull("p2pUid"))
                    setP2pUid(jsonResponse.getString("p2pUid"));

                if (!jsonResponse.isNull("authenticationToken"))
                    setAuthenticationToken(jsonResponse.getString("authenticationToken"));

                if (!jsonResponse.isNull("p2pSessionTimeOut"))
                    setP2pSessionTimeOut(jsonResponse.getInt("p2pSessionTimeOut"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {

        this.result = result;

        if(result == 0)
            creationTime = System.currentTimeMillis();
    }

    public String getP2pUid() {
        return p2pUid;
    }

    public void setP2pUid(String p2pUid) {
        this.p2pUid = p2pUid;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public int getP2pSessionTimeOut() {
        return p2pSessionTimeOut;
    }

    public void setP2pSessionTimeOut(int p2pSessionTimeOut) {
        this.p2pSessionTimeOut = p2pSessionTimeOut;
    }

    public boolean isError() {

        if (result != 0)
            return true;

        // A missing status leaves 0, which also counts as an error.
        if (status != 200)
            return true;

        return false;
    }

    @Override
    public String toString() {
        return "NewP2PCameraSession{" +
                "status=" + status +
                ", result=" + result +
                ", p2pUid='" + p2pUid + '\'' +
                ", authenticationToken='" + authenticationToken + '\'' +
                ", p2pSessionTimeOut=" + p2pSessionTimeOut +
                '}';
    }


    /**
     * creationTime is not compared, so two sessions with the same fields are equal whatever their
     * age; hashCode agrees by using the same five fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NewP2PCameraSession that = (NewP2PCameraSession) o;

        if (status != that.status) return false;
        if (result != that.result) return false;
        if (p2pSessionTimeOut != that.p2pSessionTimeOut) return false;
        if (p2pUid != null ? !p2pUid.equals(that.p2pUid) : that.p2pUid != null) return false;
        return authenticationToken != null ? authenticationToken.equals(that.authenticationToken) : that.authenticationToken == null;

    }

    @Override
    public int hashCode() {
        int result1 = status;
        result1 = 31 * result1 + result;
        result1 = 31 * result1 + (p2pUid != null ? p2pUid.hashCode() : 0);
        result1 = 31 * result1 + (authenticationToken != null ? authenticationToken.hashCode() : 0);
        result1 = 31 * result1 + p2pSessionTimeOut;
        return result1;
    }

    /**
     * Restarts the expiry clock without changing the result.
     */
    public void updateCreateTime() {
        creationTime = System.currentTimeMillis();
    }

    public boolean isExpired() {

        long timeFromCreate = System.currentTimeMillis() - creationTime;

        // Example: with a 60-second timeout, an age of 39.9 s gives 39 after integer division, and
        // 39 >= 40 is false; at 40.0 s it becomes true. A timeout of 20 or less counts as expired
        // at once.
        boolean isExpired = (int)(timeFromCreate / 1000) >= (getP2pSessionTimeOut() - 20);

        return isExpired;
    }
}
