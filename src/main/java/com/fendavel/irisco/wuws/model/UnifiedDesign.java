/*
 * Holds one design file entry read from JSON. fromJson copies the name, change stamp and server
 * path into the fields, and the getters and setters then expose each field on its own.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A design file of the site (colours, logos): its name, last change stamp and path on the server.
 */
public class UnifiedDesign {

    private String name;
    private String lastModified;
    private String relativeUrl;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        // Keys are read in a fixed order, so a JSONException on one leaves the earlier fields
        // updated and the later ones untouched. The exception is only printed and never reaches
        // the caller.
        try {
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("lastModified")) {
                setLastModified(json.getString("lastModified"));
            }
            if (!json.isNull("relativeUrl")) {
                setRelativeUrl(json.getString("relativeUrl"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getRelativeUrl() {
        return relativeUrl;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    @Override
    public String toString() {
        // Each string field is printed inside quotes, so a null field shows as 'null'.
        return "UnifiedDesign{" +
                "name='" + name + '\'' +
                ", lastModified='" + lastModified + '\'' +
                ", relativeUrl='" + relativeUrl + '\'' +
                '}';
    }
}
