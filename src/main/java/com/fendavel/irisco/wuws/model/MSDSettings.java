/*
 * Reads from JSON the window in which the monitoring station may be asked for reports. type
 * selects the mode, and the two schedule bounds are kept as the raw strings the server sent.
 * Nothing here parses or checks them, so a caller must compare them itself. Each key is read only
 * when it is present and not null.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the monitoring station may be asked on demand for reports: type 0 never, 1 always, 2 on a schedule between schedStart and schedEnd (yyyy-MM-dd'T'HH:mm:ss).
 */
public class MSDSettings {

    private int type;
    private String schedStart;
    private String schedEnd;

    /**
     * With "type" missing the field stays 0, which the class comment maps to never; a failure on
     * one key skips every key after it.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("type")) {
                setType(json.getInt("type"));
            }
            if (!json.isNull("schedStart")) {
                setSchedStart(json.getString("schedStart"));
            }
            if (!json.isNull("schedEnd")) {
                setSchedEnd(json.getString("schedEnd"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSchedStart() {
        return schedStart;
    }

    public void setSchedStart(String schedStart) {
        this.schedStart = schedStart;
    }

    public String getSchedEnd() {
        return schedEnd;
    }

    public void setSchedEnd(String schedEnd) {
        this.schedEnd = schedEnd;
    }

    @Override
    public String toString() {
        return "MSDSettings{" +
                "type=" + type +
                ", schedStart='" + schedStart + '\'' +
                ", schedEnd='" + schedEnd + '\'' +
                '}';
    }
}
