/*
 * Mutable holder for a control panel's connection details and status snapshot. fromJson fills it
 * from a JSON object, and getters and setters read it back. fromJson copies each top-level key it
 * finds. For the nested "status" object it builds a fresh ControlPanelStatus and hands the
 * sub-object to that class's own fromJson. Keys that are missing or JSON null leave the matching
 * field untouched, so calling fromJson again on the same instance merges rather than resets.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelState {

    private boolean isOnline;
    private int type;
    private int media;
    private String lastConnectedTime;
    private String lastLogUpdate;
    private String lastStatusUpdate;
    private String lastEvReported;
    /**
     * Declared as Object, but fromJson stores whatever source.getString returns here, so after
     * parsing it holds a String rather than a nested JSON value.
     */
    private Object features;
    private ControlPanelStatus status;

    /**
     * Keys are read in a fixed order inside one try block. The first JSONException, for example a
     * "type" value that is not a number, skips every key after it and keeps the fields set before
     * it, with only a stack trace printed.
     */
    public void fromJson(JSONObject source) {
        try {
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // keeps the field's current value.
            if (!source.isNull("isOnline")) {
                setOnline(source.getBoolean("isOnline"));
            }
            if (!source.isNull("type")) {
                setType(source.getInt("type"));
            }
            if (!source.isNull("media")) {
                setMedia(source.getInt("media"));
            }
            if (!source.isNull("lastConnectedTime")) {
                setLastConnectedTime(source.getString("lastConnectedTime"));
            }
            if (!source.isNull("lastLogUpdate")) {
                setLastLogUpdate(source.getString("lastLogUpdate"));
            }
            if (!source.isNull("lastStatusUpdate")) {
                setLastStatusUpdate(source.getString("lastStatusUpdate"));
            }
            if (!source.isNull("lastEvReported")) {
                setLastEvReported(source.getString("lastEvReported"));
            }
            if (!source.isNull("features")) {
                setFeatures(source.getString("features"));
            }
            // status is replaced only after getJSONObject succeeds, so a non-object value keeps
            // the old status. Errors inside the nested parse are caught by ControlPanelStatus
            // itself and do not reach this catch.
            if (!source.isNull("status")) {
                JSONObject statusObject = source.getJSONObject("status");
                status = new ControlPanelStatus();
                status.fromJson(statusObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * {@link ControlPanelType} Alarm
     */
    public int getType() {
        return type;
    }

    /**
     * @see ControlPanelType
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getMedia() {
        return media;
    }

    public void setMedia(int media) {
        this.media = media;
    }

    public String getLastConnectedTime() {
        return lastConnectedTime;
    }

    public void setLastConnectedTime(String lastConnectedTime) {
        this.lastConnectedTime = lastConnectedTime;
    }

    public String getLastLogUpdate() {
        return lastLogUpdate;
    }

    public void setLastLogUpdate(String lastLogUpdate) {
        this.lastLogUpdate = lastLogUpdate;
    }

    public String getLastStatusUpdate() {
        return lastStatusUpdate;
    }

    public void setLastStatusUpdate(String lastStatusUpdate) {
        this.lastStatusUpdate = lastStatusUpdate;
    }

    public String getLastEvReported() {
        return lastEvReported;
    }

    public void setLastEvReported(String lastEvReported) {
        this.lastEvReported = lastEvReported;
    }

    public Object getFeatures() {
        return features;
    }

    public void setFeatures(Object features) {
        this.features = features;
    }

    public ControlPanelStatus getStatus() {
        return status;
    }

    public void setStatus(ControlPanelStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ControlPanelState{" +
                "isOnline=" + isOnline +
                ", type=" + type +
                ", media=" + media +
                ", lastConnectedTime='" + lastConnectedTime + '\'' +
                ", lastLogUpdate='" + lastLogUpdate + '\'' +
                ", lastStatusUpdate='" + lastStatusUpdate + '\'' +
                ", lastEvReported='" + lastEvReported + '\'' +
                ", features=" + features +
                ", status=" + status +
                '}';
    }
}
