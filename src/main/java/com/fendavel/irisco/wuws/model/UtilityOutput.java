/*
 * Describes one output device. fromJson reads it from JSON, toJson writes it back, and toJsonArray
 * serialises a list of them in order. fromJson sets only the keys that are present and not null,
 * and hands the nested scheduling object to UoScheduling.fromJson.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityOutput {
    private int deviceID;
    private String deviceName;
    private int lastCommand;
    private UoScheduling scheduling;
    private int deviceType;

    /**
     * A JSONException stops parsing at the failing key: earlier fields keep their new values,
     * later ones keep their old, and the error is only printed.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("deviceID")) {
                this.setDeviceID(jsonObject.getInt("deviceID"));
            }
            if (!jsonObject.isNull("deviceName")) {
                this.setDeviceName(jsonObject.getString("deviceName"));
            }
            if (!jsonObject.isNull("lastCommand")) {
                this.setLastCommand(jsonObject.getInt("lastCommand"));
            }
            if (!jsonObject.isNull("scheduling")) {
                // A new UoScheduling replaces any earlier one whenever the key is present.
                this.scheduling = new UoScheduling();
                this.scheduling.fromJson(jsonObject.getJSONObject("scheduling"));
            }
            if (!jsonObject.isNull("deviceType")) {
                this.setDeviceType(jsonObject.getInt("deviceType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three int fields are always written, so an unset object reports 0 for each. put with a
     * null value, as for a null deviceName or scheduling, leaves that key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceID", this.deviceID);
        jsonObject.put("deviceName", this.deviceName);
        jsonObject.put("lastCommand", this.lastCommand);
        // UoScheduling keeps none of the schedule, so its JSON form is an empty object.
        jsonObject.put("scheduling", this.scheduling == null ? null : new JSONObject());
        jsonObject.put("deviceType", this.deviceType);
        return jsonObject;
    }

    /**
     * Converts each element in list order. An empty list gives an empty array, and a null list or
     * null element makes the call throw.
     */
    public static JSONArray toJsonArray(ArrayList<UtilityOutput> utilityOutputs) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int size = utilityOutputs.size();
        for(int i=0; i<size; i++) {
            UtilityOutput utilityOutput = utilityOutputs.get(i);
            jsonArray.put(utilityOutput.toJson());
        }
        return jsonArray;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getLastCommand() {
        return lastCommand;
    }

    public void setLastCommand(int lastCommand) {
        this.lastCommand = lastCommand;
    }

    public Object getScheduling() {
        return scheduling;
    }

    public void setScheduling(UoScheduling scheduling) {
        this.scheduling = scheduling;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "UtilityOutput{" +
                "deviceID=" + deviceID +
                ", deviceName='" + deviceName + '\'' +
                ", lastCommand=" + lastCommand +
                ", scheduling=" + scheduling +
                ", deviceType=" + deviceType +
                '}';
    }
}
