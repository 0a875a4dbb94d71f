/*
 * Site-creation data that converts both ways with JSON. fromJson fills the fields and toJson
 * builds a new object, and each delegates the nested location block to SiteDetails.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.utils.LogDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSite {

    private String siteName;
    private int equipmentType;
    private String equipmentId;
    private String controlPanelPin;
    private int timeZoneId;
    private SiteDetails siteLocationDetails;

    /**
     * A JSONException stops parsing at the failing key. Its stack trace is printed only when
     * LogDebug.isDebug() returns true; otherwise the error is dropped silently.
     */
    public void fromJson(JSONObject source) {
        try {
            if (!source.isNull("siteName")) {
                siteName = source.getString("siteName");
            }
            if (!source.isNull("equipmentType")) {
                equipmentType = source.getInt("equipmentType");
            }
            if (!source.isNull("equipmentId")) {
                equipmentId = source.getString("equipmentId");
            }
            if (!source.isNull("controlPanelPin")) {
                controlPanelPin = source.getString("controlPanelPin");
            }
            if (!source.isNull("timeZoneId")) {
                timeZoneId = source.getInt("timeZoneId");
            }
            if (!source.isNull("siteLocationDetails")) {
                siteLocationDetails = new SiteDetails();
                siteLocationDetails.fromJson(source.getJSONObject("siteLocationDetails"));
            }
        } catch (JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike fromJson, this lets JSONException propagate to the caller. org.json's put removes a
     * key when given null, so a null siteName or equipmentId is left out of the output rather than
     * written as JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject destination = new JSONObject();

        destination.put("siteName", siteName);
        destination.put("equipmentType", equipmentType);
        destination.put("equipmentId", equipmentId);
        // Replacing a null PIN with the empty string keeps the key always present. It also changes
        // the field itself, so getControlPanelPin returns "" rather than null after toJson.
        if (controlPanelPin == null) {
            controlPanelPin = "";
        }
        destination.put("controlPanelPin", controlPanelPin);
        // Integer fields are always written, so an unset equipmentType or timeZoneId goes out as
        // 0.
        destination.put("timeZoneId", timeZoneId);
        // The location block is optional: with no SiteDetails set, the key is absent rather than
        // null.
        if (siteLocationDetails != null) {
            destination.put("siteLocationDetails", siteLocationDetails.toJson());
        }

        return destination;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public int getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(int equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getControlPanelPin() {
        return controlPanelPin;
    }

    public void setControlPanelPin(String controlPanelPin) {
        this.controlPanelPin = controlPanelPin;
    }

    public int getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public SiteDetails getSiteLocationDetails() {
        return siteLocationDetails;
    }

    public void setSiteLocationDetails(SiteDetails siteLocationDetails) {
        this.siteLocationDetails = siteLocationDetails;
    }

    @Override
    public String toString() {
        return "CreateSite{" +
                "siteName='" + siteName + '\'' +
                ", equipmentType=" + equipmentType +
                ", equipmentId='" + equipmentId + '\'' +
                ", controlPanelPin='" + controlPanelPin + '\'' +
                ", timeZoneId=" + timeZoneId +
                ", siteLocationDetails=" + siteLocationDetails +
                '}';
    }
}
