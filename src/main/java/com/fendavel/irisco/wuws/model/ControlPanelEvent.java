/*
 * Holds one event entry, fifteen scalar fields plus an optional nested MSD, filled from a JSON
 * object by fromJson. Values compare by content: equals and hashCode cover the same sixteen
 * fields, so instances behave consistently as set members or map keys, and toString prints them
 * all. fromJson writes only fields whose keys are present and non-null, so a reused instance keeps
 * earlier values for keys a later object omits.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelEvent {
    private int lineNumber;
    private String logTime;
    private String eventText;
    private String eventName;
    private String eventDescriptorHint;
    private int sourceType;
    private String sourceName;
    private int group;
    private String groupName;
    private int sourceID;
    private int reportStatus;
    private int priority;
    private String viUID;
    /**
     * Kept as the raw string from the JSON; nothing here splits it.
     */
    private String partAssociationCSV;
    private int eventId;
    /**
     * Null until a JSON object with a non-null msd key is parsed or setMsd is called.
     */
    private MSD msd;

    /**
     * All keys share one try block, so the first JSONException ends parsing: if sourceType holds a
     * non-numeric string, lineNumber through eventDescriptorHint are set but sourceName onward,
     * msd included, are not. The exception is only printed and the caller is not told.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            // isNull is true for an absent key and for JSON null, so both leave the field at its
            // default of 0 or null.
            if (!jsonObject.isNull("lineNumber"))
                setLineNumber(jsonObject.getInt("lineNumber"));
            if (!jsonObject.isNull("logTime"))
                setLogTime(jsonObject.getString("logTime"));
            if (!jsonObject.isNull("eventText"))
                setEventText(jsonObject.getString("eventText"));
            if (!jsonObject.isNull("eventName"))
                setEventName(jsonObject.getString("eventName"));
            if (!jsonObject.isNull("eventDescriptorHint"))
                setEventDescriptorHint(jsonObject.getString("eventDescriptorHint"));
            if (!jsonObject.isNull("sourceType"))
                setSourceType(jsonObject.getInt("sourceType"));
            if (!jsonObject.isNull("sourceName"))
                setSourceName(jsonObject.getString("sourceName"));
            if (!jsonObject.isNull("group"))
                setGroup(jsonObject.getInt("group"));
            if (!jsonObject.isNull("groupName"))
                setGroupName(jsonObject.getString("groupName"));
            if (!jsonObject.isNull("sourceID"))
                setSourceID(jsonObject.getInt("sourceID"));
            if (!jsonObject.isNull("reportStatus"))
                setReportStatus(jsonObject.getInt("reportStatus"));
            if (!jsonObject.isNull("priority"))
                setPriority(jsonObject.getInt("priority"));
            if (!jsonObject.isNull("viUID"))
                setViUID(jsonObject.getString("viUID"));
            if (!jsonObject.isNull("partAssociationCSV"))
                setPartAssociationCSV(jsonObject.getString("partAssociationCSV"));
            if (!jsonObject.isNull("eventId"))
                setEventId(jsonObject.getInt("eventId"));
            if (!jsonObject.isNull("msd")) {
                // getJSONObject throws if msd is not an object, after every scalar field has
                // already been set.
                JSONObject jsonObject1 = jsonObject.getJSONObject("msd");
                // A fresh MSD replaces any earlier one instead of being filled over it.
                msd = new MSD();
                msd.fromJson(jsonObject1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getEventText() {
        return eventText;
    }

    public void setEventText(String eventText) {
        this.eventText = eventText;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDescriptorHint() {
        return eventDescriptorHint;
    }

    public void setEventDescriptorHint(String eventDescriptorHint) {
        this.eventDescriptorHint = eventDescriptorHint;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getViUID() {
        return viUID;
    }

    public void setViUID(String viUID) {
        this.viUID = viUID;
    }

    public String getPartAssociationCSV() {
        return partAssociationCSV;
    }

    public void setPartAssociationCSV(String partAssociationCSV) {
        this.partAssociationCSV = partAssociationCSV;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public MSD getMsd() {
        return msd;
    }

    public void setMsd(MSD msd) {
        this.msd = msd;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a ControlPanelEvent. The
     * seven int fields are checked before the eight strings and msd, and any difference returns
     * false at once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ControlPanelEvent that = (ControlPanelEvent) o;

        if (lineNumber != that.lineNumber) return false;
        if (sourceType != that.sourceType) return false;
        if (group != that.group) return false;
        if (sourceID != that.sourceID) return false;
        if (reportStatus != that.reportStatus) return false;
        if (priority != that.priority) return false;
        if (eventId != that.eventId) return false;
        // Null-safe string test: two nulls count as equal, null against a value as unequal; the
        // same pattern repeats for each string below.
        if (logTime != null ? !logTime.equals(that.logTime) : that.logTime != null) return false;
        if (eventText != null ? !eventText.equals(that.eventText) : that.eventText != null)
            return false;
        if (eventName != null ? !eventName.equals(that.eventName) : that.eventName != null)
            return false;
        if (eventDescriptorHint != null ? !eventDescriptorHint.equals(that.eventDescriptorHint) : that.eventDescriptorHint != null)
            return false;
        if (sourceName != null ? !sourceName.equals(that.sourceName) : that.sourceName != null)
            return false;
        if (groupName != null ? !groupName.equals(that.groupName) : that.groupName != null)
            return false;
        if (viUID != null ? !viUID.equals(that.viUID) : that.viUID != null) return false;
        if (partAssociationCSV != null ? !partAssociationCSV.equals(that.partAssociationCSV) : that.partAssociationCSV != null)
            return false;
        // msd equality is whatever MSD.equals decides, with two nulls counted equal.
        return msd != null ? msd.equals(that.msd) : that.msd == null;

    }

    /**
     * Folds the same sixteen fields as equals with the multiply-by-31 step, null objects adding 0,
     * so equal events hash alike. Example: starting from lineNumber 2 with logTime null, the value
     * after the next step is 62; later steps may overflow int and wrap, which only changes the
     * hash value.
     */
    @Override
    public int hashCode() {
        int result = lineNumber;
        result = 31 * result + (logTime != null ? logTime.hashCode() : 0);
        result = 31 * result + (eventText != null ? eventText.hashCode() : 0);
        result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
        result = 31 * result + (eventDescriptorHint != null ? eventDescriptorHint.hashCode() : 0);
        result = 31 * result + sourceType;
        result = 31 * result + (sourceName != null ? sourceName.hashCode() : 0);
        result = 31 * result + group;
        result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
        result = 31 * result + sourceID;
        result = 31 * result + reportStatus;
        result = 31 * result + priority;
        result = 31 * result + (viUID != null ? viUID.hashCode() : 0);
        result = 31 * result + (partAssociationCSV != null ? partAssociationCSV.hashCode() : 0);
        result = 31 * result + eventId;
        // The equals and hashCode pairing holds only if MSD.hashCode agrees with MSD.equals.
        result = 31 * result + (msd != null ? msd.hashCode() : 0);
        return result;
    }

    /**
     * Strings appear in single quotes, a null one as 'null', and msd through its own toString.
     */
    @Override
    public String toString() {
        return "ControlPanelEvent{" +
                "lineNumber=" + lineNumber +
                ", logTime='" + logTime + '\'' +
                ", eventText='" + eventText + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventDescriptorHint='" + eventDescriptorHint + '\'' +
                ", sourceType=" + sourceType +
                ", sourceName='" + sourceName + '\'' +
                ", group=" + group +
                ", groupName='" + groupName + '\'' +
                ", sourceID=" + sourceID +
                ", reportStatus=" + reportStatus +
                ", priority=" + priority +
                ", viUID='" + viUID + '\'' +
                ", partAssociationCSV='" + partAssociationCSV + '\'' +
                ", eventId=" + eventId +
                ", msd=" + msd +
                '}';
    }

}
