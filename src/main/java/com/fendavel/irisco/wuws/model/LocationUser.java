/*
 * Holds one user's location and moves it along two paths. toJSON and fromJson map each field to a
 * JSON key. writeToParcel and the Parcel constructor pass the fields in one fixed order between
 * Android components. In JSON the isoCode field travels under the key countryCode, so data written
 * with the key isoCode does not fill it. CREATOR lets the platform rebuild instances from a
 * Parcel.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one user location
 */
public class LocationUser implements Parcelable {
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
     * Leaves the ints at 0 and the Strings null until fromJson or the setters fill them.
     */
    public LocationUser() {
    }


    /**
     * Converts object to JSON
     *
     * @return JSONObject of Location object.
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {
        // Builds a new object on each call. The three ints are always written, and null Strings
        // are left out because org.json's put removes a key whose value is null.
        JSONObject json = new JSONObject();
        json.put("countryId", countryId);
        // Written under the key countryCode rather than the field name. fromJson reads the same
        // key, so the two methods must change together.
        json.put("countryCode", isoCode);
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
     * Fill the data into the class.
     *
     * @param sourceJson JSONObject of Location object.
     */
    public void fromJson(JSONObject sourceJson) {
        // Keys that are absent or JSON null leave their fields as they were, so this can update an
        // existing object in part. getInt also accepts numeric strings.
        try {

            if (!sourceJson.isNull("countryId")) {
                this.setCountryId(sourceJson.getInt("countryId"));
            }

            if (!sourceJson.isNull("countryCode")) {
                this.setIsoCode(sourceJson.getInt("countryCode"));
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
            // A failed conversion stops parsing at that key. Earlier fields keep their new values,
            // and later ones are not read.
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

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is shared with LocationUser(Parcel). A Parcel has no field names, so
        // reordering either side shifts every value that follows, for example putting the isoCode
        // value into timeZoneId.
        dest.writeInt(this.countryId);
        dest.writeInt(this.isoCode);
        dest.writeString(this.state);
        dest.writeString(this.town);
        dest.writeString(this.address1);
        dest.writeString(this.address2);
        dest.writeString(this.zipCode);
        dest.writeString(this.gps);
        dest.writeInt(this.timeZoneId);
        dest.writeString(this.phone1);
        dest.writeString(this.phone2);
    }

    /**
     * Reads in the same order writeToParcel wrote. A String written as null comes back as null.
     */
    protected LocationUser(Parcel in) {
        this.countryId = in.readInt();
        this.isoCode = in.readInt();
        this.state = in.readString();
        this.town = in.readString();
        this.address1 = in.readString();
        this.address2 = in.readString();
        this.zipCode = in.readString();
        this.gps = in.readString();
        this.timeZoneId = in.readInt();
        this.phone1 = in.readString();
        this.phone2 = in.readString();
    }

    /**
     * Android finds this static field by name. createFromParcel hands the Parcel to the protected
     * constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Creator<LocationUser> CREATOR = new Creator<LocationUser>() {
        @Override
        public LocationUser createFromParcel(Parcel source) {
            return new LocationUser(source);
        }

        @Override
        public LocationUser[] newArray(int size) {
            return new LocationUser[size];
        }
    };
}
