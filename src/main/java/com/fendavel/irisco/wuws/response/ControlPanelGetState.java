/*
 * Turns a control-panel state reply into fields. fromJson first rebuilds the shared ResponseState
 * from the top-level object. When a "response" object is present, it then copies id, cpid, the
 * Acom flag and a nested ControlPanelState out of it. The result, status and error getters all
 * delegate to that ResponseState, so they reflect the latest fromJson call, and isHaEnabled reads
 * through the nested state with false as its fallback.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelGetState {

    private ResponseState responseState = new ResponseState();

    private int id;
    private String cpid;
    private boolean isAcomEnabled;
    private ControlPanelState state;

    public void fromJson(JSONObject json) {

        try {

            // A fresh ResponseState per call keeps result and error data from an earlier parse out
            // of this one.
            responseState = new ResponseState();
            responseState.fromJson(json);

            if (!json.isNull("response")) {

                JSONObject jsonResponse = json.getJSONObject("response");

                // Each key is optional: a missing or JSON null key leaves the field at its prior
                // value (0, null or false on a new object), so reusing one instance can mix old
                // and new data.
                if (!jsonResponse.isNull("id"))
                    setId(jsonResponse.getInt("id"));

                if (!jsonResponse.isNull("cpid"))
                    setCpid(jsonResponse.getString("cpid"));

                if (!jsonResponse.isNull("isAcomEnabled"))
                    setAcomEnabled(jsonResponse.getBoolean("isAcomEnabled"));

                // state is replaced only when the key is present; otherwise any earlier
                // ControlPanelState stays.
                if (!jsonResponse.isNull("state")) {
                    JSONObject jsonObject = jsonResponse.getJSONObject("state");
                    state = new ControlPanelState();
                    state.fromJson(jsonObject);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {responseState.setResult(result);}

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public boolean isAcomEnabled() {
        return isAcomEnabled;
    }

    public void setAcomEnabled(boolean acomEnabled) {
        isAcomEnabled = acomEnabled;
    }

    public ControlPanelState getState() {
        return state;
    }

    public void setState(ControlPanelState state) {
        this.state = state;
    }

    /**
     * With no state, or a state whose status is null, this returns false instead of throwing.
     */
    public boolean isHaEnabled() {
        if (getState() != null && getState().getStatus() != null)
            return getState().getStatus().isHaEnabled();
        else
            return false;
    }

    @Override
    public String toString() {
        return "ControlPanelGetState{" +
                "responseState=" + responseState +
                ", id=" + id +
                ", cpid='" + cpid + '\'' +
                ", isAcomEnabled=" + isAcomEnabled +
                ", state=" + state +
                '}';
    }
}
