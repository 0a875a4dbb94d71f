/*
 * Holds a country's id, name and three ISO code strings as read from one JSON object. fromJson
 * copies each non-null key into its field through the setters, and toString prints all five for
 * logging. Without a prior fromJson or setter call, id is 0 and the strings are null, so an unread
 * id looks the same as an id of 0.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country of /api/ic/country/Index: id, name and ISO 3166 codes (alpha-2, alpha-3, numeric).
 */
public class Country {

    private int id;
    private String name;
    private String isoAlpha2;
    private String isoAlpha3;
    private String isoNumeric;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        // Keys are read in the order id, name, isoAlpha2, isoAlpha3, isoNumeric. If one throws,
        // for example a non-numeric id string given to getInt, the exception is printed, the keys
        // after it are skipped, and the object is left partly filled.
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("isoAlpha2")) {
                setIsoAlpha2(json.getString("isoAlpha2"));
            }
            if (!json.isNull("isoAlpha3")) {
                setIsoAlpha3(json.getString("isoAlpha3"));
            }
            if (!json.isNull("isoNumeric")) {
                // isoNumeric is read with getString, not getInt, so a code sent as a string keeps
                // leading zeros such as "040", and a JSON number is kept as its text.
                setIsoNumeric(json.getString("isoNumeric"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsoAlpha2() {
        return isoAlpha2;
    }

    public void setIsoAlpha2(String isoAlpha2) {
        this.isoAlpha2 = isoAlpha2;
    }

    public String getIsoAlpha3() {
        return isoAlpha3;
    }

    public void setIsoAlpha3(String isoAlpha3) {
        this.isoAlpha3 = isoAlpha3;
    }

    public String getIsoNumeric() {
        return isoNumeric;
    }

    public void setIsoNumeric(String isoNumeric) {
        this.isoNumeric = isoNumeric;
    }

    @Override
    public String toString() {
        return "Country{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", isoAlpha2='" + isoAlpha2 + '\'' +
                ", isoAlpha3='" + isoAlpha3 + '\'' +
                ", isoNumeric='" + isoNumeric + '\'' +
                '}';
    }
}
