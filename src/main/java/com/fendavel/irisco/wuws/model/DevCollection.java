/*
 * Group of Dev entries sharing one device-type code, parsed from JSON. ControlPanelStatus builds a
 * list of these, and each one builds its own Dev list by calling Dev.fromJson on every array
 * element.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevCollection {

    private int devType;
    private ArrayList<Dev> devList;

    public void fromJson(JSONObject source) {
        try {
            if (!source.isNull("devType")) {
                setDevType(source.getInt("devType"));
            }
            if (!source.isNull("devList")) {
                // The list is assigned before the loop, so a non-object element at index 2 leaves
                // devList with the two Devs read before it.
                devList = new ArrayList<>();
                JSONArray devListSources = source.getJSONArray("devList");
                int count = devListSources.length();
                for (int i = 0; i < count; i++) {
                    JSONObject devListSource = devListSources.getJSONObject(i);
                    Dev dev = new Dev();
                    dev.fromJson(devListSource);
                    devList.add(dev);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {@link DevType} Alarm */
    public int getDevType() {
        return devType;
    }

    /** @see DevType  */
    public void setDevType(int devType) {
        this.devType = devType;
    }

    public ArrayList<Dev> getDevList() {
        return devList;
    }

    public void setDevList(ArrayList<Dev> devList) {
        this.devList = devList;
    }
}
