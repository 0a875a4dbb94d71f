/*
 * Holds one event group's id with flags that allow SMS and email alerts. fromJson fills it from
 * JSON and the getters read it back. A key that is absent or JSON null is skipped, and its field
 * keeps its previous value, which is 0 or false on a new object.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one group alert type.
 */
public class EventGroupAlertType {

    private int eventGroup;
    private boolean smsAllowed;
    private boolean emailAllowed;

    /**
     * Fills the data into the class.
     *
     * @param sourceJson JSON object of one group alert type.
     */
    public void fromJson(JSONObject sourceJson) {
        try {
            if (!sourceJson.isNull("eventGroup")) {
                this.setEventGroup(sourceJson.getInt("eventGroup"));
            }

            if (!sourceJson.isNull("smsAllowed")) {
                this.setSmsAllowed(sourceJson.getBoolean("smsAllowed"));
            }

            if (!sourceJson.isNull("emailAllowed")) {
                this.setEmailAllowed(sourceJson.getBoolean("emailAllowed"));
            }

        } catch (JSONException e) {
            // A value that cannot be converted ends parsing here. Fields set from earlier keys
            // keep their new values, and later keys are not read.
            e.printStackTrace();
        }
    }

    /**
     * @return Group id.
     */
    public int getEventGroup() {
        return eventGroup;
    }

    /**
     * @param eventGroup Group id.
     */
    public void setEventGroup(int eventGroup) {
        this.eventGroup = eventGroup;
    }

    public boolean isSmsAllowed() {
        return smsAllowed;
    }

    public void setSmsAllowed(boolean smsAllowed) {
        this.smsAllowed = smsAllowed;
    }

    public boolean isEmailAllowed() {
        return emailAllowed;
    }

    public void setEmailAllowed(boolean emailAllowed) {
        this.emailAllowed = emailAllowed;
    }

    @Override
    public String toString() {
        return "EventGroupAlertType{" +
                "eventGroup=" + eventGroup +
                ", smsAllowed=" + smsAllowed +
                ", emailAllowed=" + emailAllowed +
                '}';
    }
}
