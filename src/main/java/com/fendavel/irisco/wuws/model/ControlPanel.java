/*
 * Holds an id, a cpid string and an Acom flag, filled from a JSON object by fromJson and printed
 * by toString.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanel {
    private int id;
    private String cpid;
    private boolean isAcomEnabled;

    /**
     * isNull is true for absent keys as well as JSON null, so either leaves the field as it was; a
     * wrong type, such as a string id, throws and skips the keys after it.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id"))
                setId(jsonObject.getInt("id"));
            if (!jsonObject.isNull("cpid"))
                setCpid(jsonObject.getString("cpid"));
            if (!jsonObject.isNull("isAcomEnabled"))
                setAcomEnabled(jsonObject.getBoolean("isAcomEnabled"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    @Override
    public String toString() {
        return "ControlPanel{" +
                "id=" + id +
                ", cpid='" + cpid + '\'' +
                ", isAcomEnabled=" + isAcomEnabled +
                '}';
    }
}
