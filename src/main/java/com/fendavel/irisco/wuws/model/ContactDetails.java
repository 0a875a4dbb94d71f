/*
 * Carries contact data, a country id plus state, city, address, zip code and phone strings, which
 * toJson writes to a JSON object and the Parcelable methods carry between Android components.
 * writeToParcel and the Parcel constructor must handle fields in the same order, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetails implements Parcelable {
    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    int countryId;
    String countryState;
    String city;
    String address;
    String zipCode;
    String phone;

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryState() {
        return countryState;
    }

    public void setCountryState(String countryState) {
        this.countryState = countryState;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public int describeContents() {
        // Returns 0 since no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * org.json drops a key whose value is null, so unset string fields are missing from the result
     * rather than present as null; countryId is always written, as 0 when unset.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("countryId", countryId);
        jsonObject.put("countryState", countryState);
        jsonObject.put("city", city);
        jsonObject.put("address", address);
        jsonObject.put("zipCode", zipCode);
        jsonObject.put("phone", phone);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ContactDetails{" +
                "countryId=" + countryId +
                ", countryState='" + countryState + '\'' +
                ", city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, the int first and then the five strings, must mirror the reads in the
        // Parcel constructor or fields land in the wrong slots.
        dest.writeInt(this.countryId);
        dest.writeString(this.countryState);
        dest.writeString(this.city);
        dest.writeString(this.address);
        dest.writeString(this.zipCode);
        dest.writeString(this.phone);
    }

    /**
     * Leaves countryId at 0 and every string null until setters run.
     */
    public ContactDetails() {
    }

    protected ContactDetails(Parcel in) {
        this.countryId = in.readInt();
        this.countryState = in.readString();
        this.city = in.readString();
        this.address = in.readString();
        this.zipCode = in.readString();
        this.phone = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class; newArray serves
     * typed array creation.
     */
    public static final Parcelable.Creator<ContactDetails> CREATOR = new Parcelable.Creator<ContactDetails>() {
        @Override
        public ContactDetails createFromParcel(Parcel source) {
            return new ContactDetails(source);
        }

        @Override
        public ContactDetails[] newArray(int size) {
            return new ContactDetails[size];
        }
    };
}
