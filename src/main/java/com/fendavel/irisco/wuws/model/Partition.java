/*
 * Models one partition's armed, ready and alarm state as ints, together with its groups, an exit
 * delay value and the reasons for the last failed arm attempt. fromJson builds the group and
 * fail-reason lists by handing each array element to Group and ArmFailReason. toJson goes the
 * other way through the static toJsonGroups helper, and toJsonPartitions applies toJson across a
 * list. lastArmFailReasons is read but is neither written by toJson nor shown by toString, so it
 * does not survive a toJson-then-fromJson round trip.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partition {

    private int id;
    private int armedState;
    private int readyState;
    private int alarmState;
    private ArrayList<Group> groups;
    private int exitDelayTO;
    private List<ArmFailReason> lastArmFailReasons;

    /**
     * A key that is absent or null leaves its field as it was. A JSONException, such as an array
     * element that is not an object, is printed and ends parsing there. A list being built keeps
     * the elements added so far, and exitDelayTO, which is read last, keeps its old value.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("armedState")) {
                setArmedState(json.getInt("armedState"));
            }
            if (!json.isNull("readyState")) {
                setReadyState(json.getInt("readyState"));
            }
            if (!json.isNull("alarmState")) {
                setAlarmState(json.getInt("alarmState"));
            }
            if (!json.isNull("groups")) {
                // A new list replaces the old one each time groups is present, so groups from an
                // earlier call are not merged; an empty array gives an empty list, not null.
                groups = new ArrayList<>();
                final JSONArray groupsJson = json.getJSONArray("groups");
                final int length = groupsJson.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject groupJson = groupsJson.getJSONObject(i);
                    final Group group = new Group();
                    group.fromJson(groupJson);
                    groups.add(group);
                }
            }
            if (!json.isNull("lastArmFailReasons")) {
                // Follows the same replacement rule as groups: an empty array gives an empty list,
                // while an absent key keeps the previous list, which may be null.
                lastArmFailReasons = new ArrayList<>();
                final JSONArray failReasonsJson = json.getJSONArray("lastArmFailReasons");
                final int length = failReasonsJson.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject failReasonJson = failReasonsJson.getJSONObject(i);
                    final ArmFailReason reason = new ArmFailReason();
                    reason.fromJson(failReasonJson);
                    lastArmFailReasons.add(reason);
                }
            }

            if (!json.isNull("exitDelayTO")) {
                setExitDelayTO(json.getInt("exitDelayTO"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every scalar field is written, including zeros from fields never set. groups is always
     * present as an array, empty when the list is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("armedState", armedState);
        json.put("readyState", readyState);
        json.put("alarmState", alarmState);
        JSONArray array = toJsonGroups(groups);
        json.put("groups", array);
        json.put("exitDelayTO", exitDelayTO);
        return json;
    }

    /**
     * A null list gives an empty JSONArray rather than null; a null element inside the list fails
     * at group.toJson().
     */
    public static JSONArray toJsonGroups(ArrayList<Group> groups) throws JSONException {
        JSONArray groupsJson = new JSONArray();
        if (groups != null) {
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                Group group = groups.get(i);
                groupsJson.put(group.toJson());
            }
        }
        return groupsJson;
    }

    /**
     * Each partition is serialized in list order, and a null list gives an empty array.
     */
    public static JSONArray toJsonPartitions(ArrayList<Partition> partitions) throws JSONException {
        JSONArray partitionsJson = new JSONArray();
        if (partitions != null) {
            int size = partitions.size();
            for (int i = 0; i < size; i++) {
                Partition partition = partitions.get(i);
                partitionsJson.put(partition.toJson());
            }
        }
        return partitionsJson;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArmedState() {
        return armedState;
    }

    public void setArmedState(int armedState) {
        this.armedState = armedState;
    }

    public int getReadyState() {
        return readyState;
    }

    public void setReadyState(int readyState) {
        this.readyState = readyState;
    }

    public int getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    /**
     * Returns the field itself, so changes made through the returned list alter this partition.
     */
    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public int getExitDelayTO() {
        return exitDelayTO;
    }

    public void setExitDelayTO(int exitDelayTO) {
        this.exitDelayTO = exitDelayTO;
    }

    public List<ArmFailReason> getLastArmFailReasons() {
        return lastArmFailReasons;
    }

    public void setLastArmFailReasons(List<ArmFailReason> lastArmFailReasons) {
        this.lastArmFailReasons = lastArmFailReasons;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Partition{");
        sb.append("id=").append(id);
        sb.append(", armedState=").append(armedState);
        sb.append(", readyState=").append(readyState);
        sb.append(", alarmState=").append(alarmState);
        sb.append(", groups=").append(groups);
        sb.append(", exitDelayTO=").append(exitDelayTO);
        sb.append('}');
        return sb.toString();
    }
}
