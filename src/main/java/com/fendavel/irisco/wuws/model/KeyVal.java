/*
 * Holds one key/value pair read from a JSON object whose two string fields are both optional.
 * fromJson copies only the keys that are present and not null, so a pair built with the
 * two-argument constructor keeps its values for any key the JSON lacks.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named setting as the cloud sends it ({"key", "val"}): site profile features, the remote
 * configuration parameters and the camera parameters.
 */
public class KeyVal {

    private String key;
    private String val;

    public KeyVal() {
    }

    public KeyVal(String key, String val) {
        this.key = key;
        this.val = val;
    }

    /**
     * Any JSONException is printed and swallowed, and fields set before it keep their new values.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("key")) {
                setKey(json.getString("key"));
            }
            if (!json.isNull("val")) {
                setVal(json.getString("val"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return "KeyVal{" +
                "key='" + key + '\'' +
                ", val='" + val + '\'' +
                '}';
    }
}
