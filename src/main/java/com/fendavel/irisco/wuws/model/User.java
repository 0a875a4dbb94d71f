package com.fendavel.irisco.wuws.model;

import org.json.JSONObject;

/**
 * A panel user listed in the panel status ("users"). The app reads none of its fields, so nothing
 * is kept.
 */
public class User {

    /**
     * Nothing of the entry is read.
     */
    public void fromJson(JSONObject json) {
    }
}
