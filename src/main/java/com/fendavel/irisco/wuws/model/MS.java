/*
 * Holds one record with an account, a numeric id, a name, nested on-demand settings and a flag.
 * fromJson fills it from a JSON object and toString renders it for logs. fromJson reads each key
 * only when it is present and non-null, so keys the JSON lacks keep whatever the object already
 * held. Calling it again on a filled object therefore merges rather than resets. The nested
 * onDemand object is parsed by MSDSettings' own fromJson.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MS {

    private String account;
    private int id;
    private String name;
    private MSDSettings onDemand;
    private boolean vuPointEnabled;

    /**
     * A JSONException, for example a string where an int is expected, stops parsing at that key.
     * Fields set before it stay set, later ones are skipped, and the error is printed rather than
     * thrown.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("account")) {
                setAccount(json.getString("account"));
            }
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            // A fresh MSDSettings replaces any earlier one each time the key is present; when the
            // key is absent or null the previous onDemand is kept.
            if (!json.isNull("onDemand")) {
                final JSONObject onDemandJson = json.getJSONObject("onDemand");
                onDemand = new MSDSettings();
                onDemand.fromJson(onDemandJson);
            }
            if (!json.isNull("vuPointEnabled")) {
                setVuPointEnabled(json.getBoolean("vuPointEnabled"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public MSDSettings getOnDemand() {
        return onDemand;
    }

    public void setOnDemand(MSDSettings onDemand) {
        this.onDemand = onDemand;
    }

    public boolean isVuPointEnabled() {
        return vuPointEnabled;
    }

    public void setVuPointEnabled(boolean vuPointEnabled) {
        this.vuPointEnabled = vuPointEnabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MS{");
        sb.append("account='").append(account).append('\'');
        sb.append(", id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", onDemand=").append(onDemand);
        sb.append(", vuPointEnabled=").append(vuPointEnabled);
        sb.append('}');
        return sb.toString();
    }
}
