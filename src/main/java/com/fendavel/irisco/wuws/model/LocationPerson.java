/*
 * Holds one location's country ids, address, GPS text, time zone and two phone numbers. toJSON
 * writes it as JSON and fromJson fills it from JSON. Both methods use the field name as the key
 * for each field, including isoCode, so keys written by toJSON are the ones fromJson reads. Unlike
 * LocationUser, which uses countryCode for the same field, this class has no Parcel support.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent one user location
 */
public class LocationPerson {
    private int countryId;
    private int isoCode;
    private String state;
    private String town;
    private String address1;
    private String address2;
    private String zipCode;
    private String gps;
    private int timeZoneId;
    private String phone1;
    private String phone2;

    /**
     * Builds a new object on each call. Both ints are always written, as 0 when never set. String
     * fields left null are dropped rather than written as JSON null, because org.json's put
     * removes a key whose value is null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("countryId", countryId);
        json.put("isoCode", isoCode);
        json.put("state", state);
        json.put("town", town);
        json.put("address1", address1);
        json.put("address2", address2);
        json.put("zipCode", zipCode);
        json.put("gps", gps);
        json.put("timeZoneId", timeZoneId);
        json.put("phone1", phone1);
        json.put("phone2", phone2);

        return json;
    }


    /**
     * Copies only keys that are present and not JSON null. Calling it on an existing object
     * therefore updates just the fields the source carries. getInt in org.json also accepts a
     * numeric string such as "12".
     */
    public void fromJson(JSONObject sourceJson) {
        try {

            if (!sourceJson.isNull("countryId")) {
                this.setCountryId(sourceJson.getInt("countryId"));
            }

            if (!sourceJson.isNull("isoCode")) {
                this.setIsoCode(sourceJson.getInt("isoCode"));
            }

            if (!sourceJson.isNull("state")) {
                this.setState(sourceJson.getString("state"));
            }

            if (!sourceJson.isNull("town")) {
                this.setTown(sourceJson.getString("town"));
            }

            if (!sourceJson.isNull("address1")) {
                this.setAddress1(sourceJson.getString("address1"));
            }

            if (!sourceJson.isNull("address2")) {
                this.setAddress2(sourceJson.getString("address2"));
            }

            if (!sourceJson.isNull("zipCode")) {
                this.setZipCode(sourceJson.getString("zipCode"));
            }

            if (!sourceJson.isNull("gps")) {
                this.setGps(sourceJson.getString("gps"));
            }

            if (!sourceJson.isNull("timeZoneId")) {
                this.setTimeZoneId(sourceJson.getInt("timeZoneId"));
            }

            if (!sourceJson.isNull("phone1")) {
                this.setPhone1(sourceJson.getString("phone1"));
            }

            if (!sourceJson.isNull("phone2")) {
                this.setPhone2(sourceJson.getString("phone2"));
            }

        } catch (JSONException e) {
            // A value that cannot be converted stops parsing at that key. Fields read before it
            // keep their new values, and later keys are not read.
            e.printStackTrace();
        }
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(int isoCode) {
        this.isoCode = isoCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public int getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    @Override
    public String toString() {
        return "LocationUser{" +
                "countryId=" + countryId +
                ", isoCode=" + isoCode +
                ", state='" + state + '\'' +
                ", town='" + town + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", gps='" + gps + '\'' +
                ", timeZoneId=" + timeZoneId +
                ", phone1='" + phone1 + '\'' +
                ", phone2='" + phone2 + '\'' +
                '}';
    }
}
