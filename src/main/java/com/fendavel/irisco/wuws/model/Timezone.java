/*
 * Holds one entry of the time zone list: the numeric id a site stores and its display name.
 * fromJson sets each field only when its key is present and not null, so a missing id stays 0.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time zone of /api/ic/timezone/Index: its id (what a site stores) and name.
 */
public class Timezone {

    private int id;
    private String name;

    /**
     * Any JSONException is printed and swallowed; fields read before it keep their values.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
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

    @Override
    public String toString() {
        return "Timezone{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
