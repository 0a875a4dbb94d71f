/*
 * Links a smart-home rule id to alarm panel events and partitions, read from and written back to
 * JSON. fromJson fills the fields from the cloud's answer, toJson builds the same keys for
 * sending, and toJsonRuleIds collects only the ids of a list of triggers for a lookup. Lists left
 * null stay null in both directions, so a round trip keeps absent lists absent.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What the alarm panel adds to a smart-home rule: the panel events that start it (cpEventIds, used
 * when bit 4 of type is set) and the partitions they count in.
 */
public class RuleTrigger {

    private int ruleId;
    private int type;
    /**
     * Null until set or read; after fromJson an empty JSON array gives an empty list, not null.
     */
    private ArrayList<Integer> cpEventIds;
    private ArrayList<Integer> partitions;

    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("ruleId")) {
                setRuleId(json.getInt("ruleId"));
            }
            if (!json.isNull("type")) {
                setType(json.getInt("type"));
            }
            if (!json.isNull("cpEventIds")) {
                // toList throws on a non-integer element, which ends the whole read, so partitions
                // is then not read either.
                setCpEventIds(toList(json.getJSONArray("cpEventIds")));
            }
            if (!json.isNull("partitions")) {
                setPartitions(toList(json.getJSONArray("partitions")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys fromJson reads; unset lists are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ruleId", ruleId);
        json.put("type", type);
        if (cpEventIds != null) {
            // JSONArray wraps the list's Integer values as numbers, so a list holding 3 and 7 is
            // written as [3,7].
            json.put("cpEventIds", new JSONArray(cpEventIds));
        }
        if (partitions != null) {
            json.put("partitions", new JSONArray(partitions));
        }
        return json;
    }

    /**
     * The rule ids of the triggers, as GetRuleTriggers asks for them.
     */
    public static JSONArray toJsonRuleIds(ArrayList<RuleTrigger> ruleTriggers) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array instead of failing.
        if (ruleTriggers != null) {
            for (RuleTrigger ruleTrigger : ruleTriggers) {
                array.put(ruleTrigger.getRuleId());
            }
        }
        return array;
    }

    private static ArrayList<Integer> toList(JSONArray array) throws JSONException {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<Integer> getCpEventIds() {
        return cpEventIds;
    }

    public void setCpEventIds(ArrayList<Integer> cpEventIds) {
        this.cpEventIds = cpEventIds;
    }

    public ArrayList<Integer> getPartitions() {
        return partitions;
    }

    public void setPartitions(ArrayList<Integer> partitions) {
        this.partitions = partitions;
    }
}
