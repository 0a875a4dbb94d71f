package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device of a panel's device collection: its number and description (for the partitions
 * collection, the partition id and name).
 */
public class Dev {

    private int num;
    private String desc;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("num")) {
                setNum(json.getInt("num"));
            }
            if (!json.isNull("desc")) {
                setDesc(json.getString("desc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
