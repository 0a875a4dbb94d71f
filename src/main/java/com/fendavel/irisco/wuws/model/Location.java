/*
 * Holds a site address read from one JSON object: country id and code, state, town, two address
 * lines, zip and a list of phone numbers. fromJson fills the fields through the setters, except
 * phones, which it builds directly. phones has no setter, so it changes only through fromJson or
 * through the list that getPhones returns.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Where the site is (site details "location"): country (id and ISO code), state, town, two
 * address lines, zip code and phone numbers.
 */
public class Location {

    private int countryId;
    private String countryCode;
    private String state;
    private String town;
    private String address1;
    private String address2;
    private String zip;
    /**
     * Unlike the array fields of the other models, phones starts as null rather than empty, so
     * callers must check for null before they iterate it.
     */
    private ArrayList<String> phones;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        // A JSONException from any key, for example a non-numeric countryId, is printed and the
        // keys after it are not read, so the object may end up only partly updated.
        try {
            if (!json.isNull("countryId")) {
                setCountryId(json.getInt("countryId"));
            }
            if (!json.isNull("countryCode")) {
                setCountryCode(json.getString("countryCode"));
            }
            if (!json.isNull("state")) {
                setState(json.getString("state"));
            }
            if (!json.isNull("town")) {
                setTown(json.getString("town"));
            }
            if (!json.isNull("address1")) {
                setAddress1(json.getString("address1"));
            }
            if (!json.isNull("address2")) {
                setAddress2(json.getString("address2"));
            }
            if (!json.isNull("zip")) {
                setZip(json.getString("zip"));
            }
            // Each non-null phones array replaces the list with a new one, so numbers from an
            // earlier call are dropped, not merged. An empty array gives an empty list, not null.
            if (!json.isNull("phones")) {
                JSONArray array = json.getJSONArray("phones");
                phones = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    phones.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Null when the site details had no phone list.
     */
    public ArrayList<String> getPhones() {
        return phones;
    }
}
