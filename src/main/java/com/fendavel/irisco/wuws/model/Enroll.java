/*
 * Carries the data collected for registration: login, contact details, app and language ids,
 * marketing consent, and a site with its equipment, PIN, time zone, icon and location. It moves
 * that data two ways. toJson builds a JSON form that renames some fields, writing sitePin as
 * controlPanelPin and the consent flag as agreeToReceiveMarketingInformation, and leaves siteIcon
 * out. writeToParcel and the Parcel constructor pass every field, icon included, in one fixed
 * order. The fields are public and also have getters and setters, so both access paths change the
 * same state.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent the needed fields for registration process.
 */
public class Enroll implements Parcelable {

    public static final String TAG = Enroll.class.getName();


    public String useranme;
    public String password;
    public String name;
    public ContactDetails userContactDetails;
    public String appId;
    public String langId;
    public boolean isAgredToReceiveMarketingInformation;
    public String siteName;
    public int equipmentType;
    public String equipmentId;
    /**
     * Starts at HOME so a new object has an icon without a setter call; the Parcel constructor
     * also falls back to HOME when no name was written.
     */
    public SiteIcon siteIcon = SiteIcon.HOME;

    public String postRegistrationBaseUrl;
    public String sitePin;
    public int timeZoneId;
    public ContactDetails siteLocationDetails;


    /**
     * Leaves every field except siteIcon at its Java default, for callers to fill through the
     * public fields or the setters.
     */
    public Enroll() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Parcel values carry no names, so any change
     * to the order in one method must be made in the other, or every later field gets the wrong
     * value.
     */
    protected Enroll(Parcel in) {
        useranme = in.readString();
        password = in.readString();
        name = in.readString();
        postRegistrationBaseUrl = in.readString();
        // Passes the ContactDetails class loader so the nested object's CREATOR can be found while
        // it is rebuilt.
        userContactDetails = in.readParcelable(ContactDetails.class.getClassLoader());
        appId = in.readString();
        langId = in.readString();
        // The boolean travels as one byte: 1 for true, 0 for false. Any nonzero byte reads back as
        // true.
        isAgredToReceiveMarketingInformation = in.readByte() != 0;
        siteName = in.readString();
        equipmentType = in.readInt();
        equipmentId = in.readString();
        sitePin = in.readString();
        timeZoneId = in.readInt();
        String iconName = in.readString();
        // valueOf needs the exact name of an enum constant, so the string written in writeToParcel
        // must match one. A null string gives HOME.
        siteIcon = iconName == null ? SiteIcon.HOME : SiteIcon.valueOf(iconName);
        siteLocationDetails = in.readParcelable(ContactDetails.class.getClassLoader());
    }

    /**
     * Builds a new JSONObject on each call. String fields that are null are missing from the
     * result, because org.json's put removes a key whose value is null. The ints and the boolean
     * are always present.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("useranme", useranme);
        json.put("password", password);
        json.put("name", name);
        json.put("postRegistrationBaseUrl", postRegistrationBaseUrl);
        // userContactDetails must be set before this call, because its own toJson is called on it
        // directly.
        json.put("userContactDetails", userContactDetails.toJson());
        json.put("appId", appId);
        json.put("langId", langId);
        json.put("agreeToReceiveMarketingInformation", isAgredToReceiveMarketingInformation);
        json.put("siteName", siteName);
        json.put("equipmentType", equipmentType);
        json.put("equipmentId", equipmentId);
        // The PIN is sent under the key controlPanelPin, not sitePin.
        json.put("controlPanelPin", sitePin);
        json.put("timeZoneId", timeZoneId);
        // A missing location is replaced on this object itself, not only in the output. After
        // toJson the field is no longer null, and an empty ContactDetails is what gets sent.
        if (siteLocationDetails == null) {
            siteLocationDetails = new ContactDetails();
        }
        json.put("siteLocationDetails", siteLocationDetails.toJson());

        return json;
    }

    public SiteIcon getSiteIcon() {
        return siteIcon;
    }

    public void setSiteIcon(SiteIcon siteIcon) {
        this.siteIcon = siteIcon;
    }

    public String getUseranme() {
        return useranme;
    }

    public void setUseranme(String useranme) {
        this.useranme = useranme;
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

    public ContactDetails getUserContactDetails() {
        return userContactDetails;
    }

    public void setUserContactDetails(ContactDetails userContactDetails) {
        this.userContactDetails = userContactDetails;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getLangId() {
        return langId;
    }

    public void setLangId(String langId) {
        this.langId = langId;
    }

    public boolean isAgredToReceiveMarketingInformation() {
        return isAgredToReceiveMarketingInformation;
    }

    public void setAgredToReceiveMarketingInformation(boolean agredToReceiveMarketingInformation) {
        isAgredToReceiveMarketingInformation = agredToReceiveMarketingInformation;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public int getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(int equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getPostRegistrationBaseUrl() {
        return postRegistrationBaseUrl;
    }

    public void setPostRegistrationBaseUrl(String postRegistrationBaseUrl) {
        this.postRegistrationBaseUrl = postRegistrationBaseUrl;
    }

    public String getSitePin() {
        return sitePin;
    }

    public void setSitePin(String sitePin) {
        this.sitePin = sitePin;
    }

    public int getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public ContactDetails getSiteLocationDetails() {
        return siteLocationDetails;
    }

    public void setSiteLocationDetails(ContactDetails siteLocationDetails) {
        this.siteLocationDetails = siteLocationDetails;
    }

    @Override
    public String toString() {
        return "Enroll{" +
                "useranme='" + useranme + '\'' +
                ", password='" + password + '\'' +
                ", name='" + name + '\'' +
                ", postRegistrationBaseUrl='" + postRegistrationBaseUrl + '\'' +
                ", userContactDetails=" + userContactDetails +
                ", appId='" + appId + '\'' +
                ", langId='" + langId + '\'' +
                ", isAgredToReceiveMarketingInformation=" + isAgredToReceiveMarketingInformation +
                ", siteName='" + siteName + '\'' +
                ", equipmentType=" + equipmentType +
                ", equipmentId='" + equipmentId + '\'' +
                ", sitePin='" + sitePin + '\'' +
                ", timeZoneId=" + timeZoneId +
                ", siteLocationDetails=" + siteLocationDetails +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(useranme);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(postRegistrationBaseUrl);
        // flags is handed down so the nested ContactDetails writes with the same options.
        dest.writeParcelable(userContactDetails, flags);
        dest.writeString(appId);
        dest.writeString(langId);
        dest.writeByte((byte) (isAgredToReceiveMarketingInformation ? 1 : 0));
        dest.writeString(siteName);
        dest.writeInt(equipmentType);
        dest.writeString(equipmentId);
        dest.writeString(sitePin);
        // Same order as read in Enroll(Parcel): time zone before the icon name
        dest.writeInt(timeZoneId);
        // siteIcon must not be null here, because getIconName is called on it.
        dest.writeString(siteIcon.getIconName());
        dest.writeParcelable(siteLocationDetails, flags);
    }

    /**
     * Android looks up this static field by name to rebuild Enroll objects. createFromParcel hands
     * the Parcel to the protected constructor, and newArray returns an array of nulls of the given
     * size.
     */
    public static final Creator<Enroll> CREATOR = new Creator<Enroll>() {
        @Override
        public Enroll createFromParcel(Parcel in) {
            return new Enroll(in);
        }

        @Override
        public Enroll[] newArray(int size) {
            return new Enroll[size];
        }
    };
}
