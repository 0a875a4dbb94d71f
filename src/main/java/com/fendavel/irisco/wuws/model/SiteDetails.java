/*
 * Carries a site's name, time zone and postal address between the edit screens and the cloud.
 * fromJson and toJson cover only the address fields: siteName and timeZoneId are never read from
 * or written to JSON here and must be set through their setters. The state field travels under the
 * key "countryState".
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name, time zone and address of a site being created or edited. As JSON (a new site's
 * "siteLocationDetails") it carries the address with the same keys as ContactDetails; the name
 * and time zone travel beside it.
 */
public class SiteDetails {

    /**
     * Not part of the JSON in either direction.
     */
    private String siteName;
    private int countryId;
    private String state;
    private String city;
    private String address;
    private String zipCode;
    private String phone;
    /**
     * Set only through setTimeZoneId; it stays 0 when never set.
     */
    private int timeZoneId;

    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("countryId")) {
                setCountryId(json.getInt("countryId"));
            }
            if (!json.isNull("countryState")) {
                // The JSON key differs from the field name; toJson writes it back under the same
                // key.
                setState(json.getString("countryState"));
            }
            if (!json.isNull("city")) {
                setCity(json.getString("city"));
            }
            if (!json.isNull("address")) {
                setAddress(json.getString("address"));
            }
            if (!json.isNull("zipCode")) {
                setZipCode(json.getString("zipCode"));
            }
            if (!json.isNull("phone")) {
                setPhone(json.getString("phone"));
            }
        } catch (JSONException e) {
            // A JSONException ends the read early; fields before it keep their new values, later
            // ones their old.
            e.printStackTrace();
        }
    }

    /**
     * The address keys fromJson reads; null strings are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // countryId is always written, as 0 when never set, while null strings drop out because
        // JSONObject.put removes the key for a null value.
        json.put("countryId", countryId);
        json.put("countryState", state);
        json.put("city", city);
        json.put("address", address);
        json.put("zipCode", zipCode);
        json.put("phone", phone);
        return json;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
