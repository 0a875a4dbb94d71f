/*
 * Carries a password, a name and a LocationPerson for a person. toJSON converts it to JSON and
 * fromJson fills it from JSON, with the location handled by LocationPerson's own methods. The
 * fields are package-private, so classes in this package can set them without going through the
 * setters.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoViewModel {
    String password;
    String name;
    LocationPerson location;

    /**
     * With org.json, putting a null value removes the key, so an unset password or name is left
     * out of the JSON rather than written as null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("password", password);
        json.put("name", name);
        // A missing location is replaced by a new LocationPerson stored in the field. toJSON
        // therefore always emits a location object, and getLocation returns non-null from then on.
        if (location == null) {
            location = new LocationPerson();
        }
        json.put("location", location.toJSON());
        return json;
    }

    /**
     * Only present, non-null keys are applied; a JSONException is printed and leaves later keys
     * unread, with earlier ones already set.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("password")) {
                setPassword(json.getString("password"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("location")) {
                final JSONObject locationJson = json.getJSONObject("location");
                final LocationPerson locationPerson = new LocationPerson();
                locationPerson.fromJson(locationJson);
                setLocation(locationPerson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationPerson getLocation() {
        return location;
    }

    public void setLocation(LocationPerson location) {
        this.location = location;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersonInfoViewModel{");
        sb.append("password='").append(password).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", location=").append(location);
        sb.append('}');
        return sb.toString();
    }
}
