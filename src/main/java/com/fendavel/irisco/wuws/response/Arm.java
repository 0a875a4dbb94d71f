/*
 * Parses an arm command response: the shared status fields go to a ResponseState, and the response
 * object, when present, becomes a ControlPanelStatus wrapped in a new ControlPanelState. The
 * getters and setResult pass straight through to the ResponseState.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Arm {
    private ResponseState responseState = new ResponseState();
    private ControlPanelState controlPanelState;

    public void fromJson(JSONObject object) {
        try {
            // A new ResponseState on each call keeps values from an earlier parse out;
            // controlPanelState is not reset the same way and keeps its previous value, or null,
            // when the response key is absent.
            responseState = new ResponseState();
            responseState.fromJson(object);

            if (!object.isNull("response")) {
                controlPanelState = new ControlPanelState();
                JSONObject responseObj = object.getJSONObject("response");
                ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
                controlPanelStatus.fromJson(responseObj);
                controlPanelState.setStatus(controlPanelStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public ControlPanelState getControlPanelState() {
        return controlPanelState;
    }

    @Override
    public String toString() {
        return "Arm{" +
                "responseState=" + responseState +
                ", controlPanelState=" + controlPanelState +
                '}';
    }
}
