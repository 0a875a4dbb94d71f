/*
 * Parses an event log response: the shared status fields go to a ResponseState, and the response
 * object gives a total count and a list of ControlPanelEvent objects, one per array entry in the
 * same order. The getters and setResult read or change that state after parsing.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelGetEventLog {
    private ResponseState responseState = new ResponseState();
    private int totalCount;
    private ArrayList<ControlPanelEvent> controlPanelEventsList;

    public void fromJson(JSONObject jSONObject) {
        try {
            // Replaced on every call so status from an earlier parse does not carry over;
            // totalCount and the list are not reset and keep old values when their keys are
            // absent.
            responseState = new ResponseState();
            responseState.fromJson(jSONObject);
            if (!jSONObject.isNull("response")) {
                JSONObject responseObj = jSONObject.getJSONObject("response");
                // totalCount is taken as sent, apart from the list, so it need not equal the list
                // size.
                if (!responseObj.isNull("totalCount")) {
                    setTotalCount(responseObj.getInt("totalCount"));
                }
                if (!responseObj.isNull("controlPanelEventsList")) {

                    // The list is assigned before the loop, so if an entry fails to parse, the
                    // list holds the events read before it and the rest are dropped. An empty
                    // array gives an empty list, while a missing key leaves the list as it was,
                    // possibly null.
                    controlPanelEventsList = new ArrayList<ControlPanelEvent>();
                    JSONArray controlPanelEventsListArray = responseObj.getJSONArray("controlPanelEventsList");
                    final int length = controlPanelEventsListArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject currentObj = controlPanelEventsListArray.getJSONObject(i);
                        ControlPanelEvent controlPanelEvent = new ControlPanelEvent();
                        controlPanelEvent.fromJson(currentObj);
                        controlPanelEventsList.add(controlPanelEvent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ArrayList<ControlPanelEvent> getControlPanelEventsList() {
        return controlPanelEventsList;
    }

    public void setControlPanelEventsList(ArrayList<ControlPanelEvent> controlPanelEventsList) {
        this.controlPanelEventsList = controlPanelEventsList;
    }

    @Override
    public String toString() {
        return "ControlPanelGetEventLog{" +
                "responseState=" + responseState +
                ", totalCount=" + totalCount +
                ", controlPanelEventsList=" + controlPanelEventsList +
                '}';
    }
}
