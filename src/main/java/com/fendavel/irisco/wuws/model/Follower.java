/*
 * Holds one follower's contact data plus the lists of group ids for which it receives email and
 * SMS alerts, and converts it to and from JSON. fromJson copies each key that is present and not
 * null into its field and keeps earlier values for the rest. toJson writes every field under the
 * same key names fromJson reads. Both group lists pass through toJsonArray on the way out.
 */
package com.fendavel.irisco.wuws.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent one follower (contact).
 */
public class Follower {

    private int followerId;
    private String contact;
    private String email;
    private String phone;
    private String countryPhoneCode;
    /**
     * Null until a setter or fromJson fills it. While it is null, toJson writes an empty array for
     * it.
     */
    private ArrayList<Integer> activeGroupsPerEmail;
    private ArrayList<Integer> activeGroupsPerSMS;
    private String langId;
    /**
     * Kept as one raw string; neither JSON method splits it.
     */
    private String partAssociationCSV;
    private boolean enabled;


    /**
     * Fill the data into the class.
     *
     * @param sourceJson JSONObject of follower.
     */
    public void fromJson(JSONObject sourceJson) {
        try {

            if (!sourceJson.isNull("followerId")) {
                this.setFollowerId(sourceJson.getInt("followerId"));
            }

            if (!sourceJson.isNull("contact")) {
                this.setContact(sourceJson.getString("contact"));
            }

            if (!sourceJson.isNull("email")) {
                this.setEmail(sourceJson.getString("email"));
            }

            if (!sourceJson.isNull("phone")) {
                this.setPhone(sourceJson.getString("phone"));
            }

            if (!sourceJson.isNull("countryPhoneCode")) {
                this.setCountryPhoneCode(sourceJson.getString("countryPhoneCode"));
            }

            // A new list replaces any previous one, so calling fromJson again does not add to the
            // old ids. Each element must read as an int. For [3, 7] the list becomes 3 then 7, in
            // array order, and duplicates are kept.
            if (!sourceJson.isNull("activeGroupsPerEmail")) {
                this.activeGroupsPerEmail = new ArrayList<>();

                JSONArray activeGroupsPerEmailArr = sourceJson.getJSONArray("activeGroupsPerEmail");

                for (int i = 0, len = activeGroupsPerEmailArr.length(); i < len; i++) {
                    int groupId = activeGroupsPerEmailArr.getInt(i);
                    this.activeGroupsPerEmail.add(groupId);
                }
            }


            // Same handling as the email list: a new list, filled in array order.
            if (!sourceJson.isNull("activeGroupsPerSMS")) {
                this.activeGroupsPerSMS = new ArrayList<>();

                JSONArray activeGroupsPerSMSArr = sourceJson.getJSONArray("activeGroupsPerSMS");

                for (int i = 0, len = activeGroupsPerSMSArr.length(); i < len; i++) {
                    int groupId = activeGroupsPerSMSArr.getInt(i);
                    this.activeGroupsPerSMS.add(groupId);
                }
            }

            if (!sourceJson.isNull("langId")) {
                this.setLangId(sourceJson.getString("langId"));
            }

            if (!sourceJson.isNull("partAssociationCSV")) {
                this.setPartAssociationCSV(sourceJson.getString("partAssociationCSV"));
            }

            if (!sourceJson.isNull("enabled")) {
                this.setEnabled(sourceJson.getBoolean("enabled"));
            }


        } catch (JSONException e) {
            // A failed conversion stops parsing at that key. Fields read before it stay set, and
            // later ones keep their old values.
            e.printStackTrace();
        }
    }

    /**
     * Convert follower object to JSON.
     *
     * @return JSONObject of follower.
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // The int and boolean are always written. Null String fields are dropped, because
        // org.json's put removes a key whose value is null. fromJson treats the missing key the
        // same as JSON null.
        json.put("followerId", this.followerId);
        json.put("contact", this.contact);
        json.put("email", this.email);
        json.put("phone", this.phone);
        json.put("countryPhoneCode", this.countryPhoneCode);
        json.put("activeGroupsPerEmail", toJsonArray(this.activeGroupsPerEmail));
        json.put("activeGroupsPerSMS", toJsonArray(this.activeGroupsPerSMS));
        json.put("langId", this.langId);
        json.put("partAssociationCSV", this.partAssociationCSV);
        json.put("enabled", this.enabled);

        return json;
    }


    /**
     * Converts integer list to json array.
     *
     * @param intArr Integer list.
     * @return JSONArray object, empty if the list is null.
     * @throws JSONException
     */
    public static JSONArray toJsonArray(ArrayList<Integer> intArr) throws JSONException {
        // Makes a new array on each call and only reads the list.
        JSONArray json = new JSONArray();
        if (intArr == null) {
            return json;
        }
        // Appends elements in list order: [2, 5] gives the JSON array [2,5].
        for (int i = 0, len = intArr.size(); i < len; i++) {
            json.put(intArr.get(i));
        }
        return json;
    }


    public int getFollowerId() {
        return followerId;
    }

    public void setFollowerId(int followerId) {
        this.followerId = followerId;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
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

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public ArrayList<Integer> getActiveGroupsPerEmail() {
        return activeGroupsPerEmail;
    }

    public void setActiveGroupsPerEmail(ArrayList<Integer> activeGroupsPerEmail) {
        this.activeGroupsPerEmail = activeGroupsPerEmail;
    }

    public ArrayList<Integer> getActiveGroupsPerSMS() {
        return activeGroupsPerSMS;
    }

    public void setActiveGroupsPerSMS(ArrayList<Integer> activeGroupsPerSMS) {
        this.activeGroupsPerSMS = activeGroupsPerSMS;
    }

    public String getLangId() {
        return langId;
    }

    public void setLangId(String langId) {
        this.langId = langId;
    }

    public String getPartAssociationCSV() {
        return partAssociationCSV;
    }

    public void setPartAssociationCSV(String partAssociationCSV) {
        this.partAssociationCSV = partAssociationCSV;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "Follower{" +
                "followerId=" + followerId +
                ", contact='" + contact + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", countryPhoneCode='" + countryPhoneCode + '\'' +
                ", activeGroupsPerEmail=" + activeGroupsPerEmail +
                ", activeGroupsPerSMS=" + activeGroupsPerSMS +
                ", langId='" + langId + '\'' +
                ", partAssociationCSV='" + partAssociationCSV + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
