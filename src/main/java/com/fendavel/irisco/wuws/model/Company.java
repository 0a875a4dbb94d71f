/*
 * Holds a company's name, email, phone and proprietor flag as read from one JSON object. fromJson
 * copies each present key through the setters, and the getters and toString read the fields back.
 * Until fromJson or a setter fills a field, it keeps its Java default: null for the strings and
 * false for the flag.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company (installer or monitoring company) serving the site, from the site details.
 */
public class Company {

    private String name;
    private String email;
    private String phone;
    private boolean proprietor;

    /**
     * Absent or null keys leave the earlier value in place.
     */
    public void fromJson(JSONObject json) {
        // A JSONException from any getter is only printed. The keys after the failing one are not
        // read, the fields already set stay set, and the caller gets no signal.
        try {
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("email")) {
                setEmail(json.getString("email"));
            }
            if (!json.isNull("phone")) {
                setPhone(json.getString("phone"));
            }
            // The JSON key is isProprietor. getBoolean accepts a boolean or the text
            // "true"/"false"; any other value throws, which ends the parse here.
            if (!json.isNull("isProprietor")) {
                setProprietor(json.getBoolean("isProprietor"));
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isProprietor() {
        return proprietor;
    }

    public void setProprietor(boolean proprietor) {
        this.proprietor = proprietor;
    }

    @Override
    public String toString() {
        return "Company{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", proprietor=" + proprietor +
                '}';
    }
}
