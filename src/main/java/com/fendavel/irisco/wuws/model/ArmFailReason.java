/*
 * Fills an id, an ArmFailSource and a list of ArmFailReasonCode values from one JSON object in
 * fromJson. Numeric source and code values become enum constants by ordinal, so the declaration
 * order of those two enums is the number mapping. Absent or null keys leave the current field
 * untouched, so a second fromJson call keeps earlier values wherever the new object is silent.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArmFailReason {
    private Integer id;
    private ArmFailSource source;
    private List<ArmFailReasonCode> reasonCodes;


    public ArmFailSource getSource() {
        return source;
    }

    public void setSource(ArmFailSource source) {
        this.source = source;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<ArmFailReasonCode> getReasonCodes() {
        return reasonCodes;
    }

    public void setReasonCodes(List<ArmFailReasonCode> reasonCodes) {
        this.reasonCodes = reasonCodes;
    }

    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id"))
                setId(jsonObject.getInt("id"));
            if (!jsonObject.isNull("source")) {
                int sourceId = jsonObject.getInt("source");
                // Out-of-range ids are ignored rather than mapped: with 15 sources, 15 or -1
                // leaves source as it was.
                if (sourceId >= 0 && sourceId < ArmFailSource.values().length)
                    setSource(ArmFailSource.values()[sourceId]);
            }
            if (!jsonObject.isNull("reasonCodes")) {
                JSONArray jsonArray = jsonObject.getJSONArray("reasonCodes");
                // An empty array creates no list, so on a fresh object reasonCodes stays null
                // instead of becoming empty.
                if (jsonArray != null && jsonArray.length() != 0) {
                    reasonCodes = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optInt yields 0 for an entry that is not a number, which maps to
                        // ConfirmedAlarm.
                        int id = jsonArray.optInt(i);
                        // Codes at or past the enum size are skipped, so 25 against 21 constants
                        // adds nothing.
                        if (ArmFailReasonCode.values().length > id) {
                            reasonCodes.add(ArmFailReasonCode.values()[id]);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A type mismatch, such as a non-integer id, ends parsing here; fields set before it
            // keep their new values.
            e.printStackTrace();
        }
    }
}
