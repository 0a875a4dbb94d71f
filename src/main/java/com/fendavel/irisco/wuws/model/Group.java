package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group (A..D = id 0..3) of a partition, with its state (1 not ready, 2 ready, 3 armed). The
 * partition id is not in the JSON: RGSystem sets it when it files the group under a partition.
 */
public class Group {

    private int id;
    private int state;
    private int partId;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("state")) {
                setState(json.getInt("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys fromJson reads, as PartArm sends them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("state", state);
        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", state=" + state +
                ", partId=" + partId +
                '}';
    }
}
