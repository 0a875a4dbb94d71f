/*
 * Holds one site's identity, ownership ids, state codes and flags, filled either from a server
 * JSON object through fromJson or from an Android Parcel through the protected constructor and
 * CREATOR. fromJson keeps the JSON object it was given. copy and fromJson(Site) both work by
 * re-parsing that stored object rather than copying fields, so values set through setters
 * afterwards are not carried over. Login data, billing details and the last error code sit beside
 * the parsed fields. equals and hashCode look only at eleven scalar and string fields.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Site implements Parcelable {
    private String TAG = Site.class.getSimpleName();

    private SiteLogin siteLogin = null;
    /**
     * Kept only in memory: it is not written to the parcel, not read from JSON, and ignored by
     * equals, hashCode and toString.
     */
    private transient int lastErrorCode = 0;
    private String siteUUID;
    private int id;
    private String name;
    private int ownerUserId;
    private int masterUserId;
    private int companyId;
    private int userId;
    private int userInvitationState;
    private int serviceState;
    private boolean requirePin;
    private boolean siteDetailsMissing;
    private String siteIcon;
    private SiteBillingDetails siteBillingDetails;
    /**
     * The JSON object last passed to fromJson, which copy and fromJson(Site) re-parse; it stays
     * null for sites built with the no-argument or Parcel constructor.
     */
    private JSONObject jsonObject;


    /**
     * Reads siteUUID through siteIcon in exactly the order writeToParcel writes them; changing the
     * order on one side without the other shifts every later field onto the wrong value.
     */
    protected Site(Parcel in) {
        siteUUID = in.readString();
        id = in.readInt();
        name = in.readString();
        ownerUserId = in.readInt();
        masterUserId = in.readInt();
        companyId = in.readInt();
        userId = in.readInt();
        userInvitationState = in.readInt();
        serviceState = in.readInt();
        // Booleans travel as single bytes: writeToParcel writes 1 or 0, and any non-zero byte
        // reads back as true.
        requirePin = in.readByte() != 0;
        siteDetailsMissing = in.readByte() != 0;
        siteIcon = in.readString();
    }

    public Site() {
    }

    public static final Creator<Site> CREATOR = new Creator<Site>() {
        @Override
        public Site createFromParcel(Parcel in) {
            return new Site(in);
        }

        @Override
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };

    public Site(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(siteUUID);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(ownerUserId);
        dest.writeInt(masterUserId);
        dest.writeInt(companyId);
        dest.writeInt(userId);
        dest.writeInt(userInvitationState);
        dest.writeInt(serviceState);
        dest.writeByte((byte) (requirePin ? 1 : 0));
        dest.writeByte((byte) (siteDetailsMissing ? 1 : 0));
        dest.writeString(siteIcon);
        // Billing details are nested as a Parcelable after siteIcon, using the caller's flags.
        dest.writeParcelable(siteBillingDetails, flags);
    }

    public SiteBillingDetails getSiteBillingDetails() {
        return siteBillingDetails;
    }

    public void setSiteBillingDetails(SiteBillingDetails siteBillingDetails) {
        this.siteBillingDetails = siteBillingDetails;
    }

    /**
     * Copies each key that is present and not JSON null into its field. A missing or null key
     * leaves the field's current value, so calling this again on an existing Site overwrites only
     * what the new object carries. The first JSONException, such as a non-numeric "id", stops
     * parsing there: earlier fields keep their new values, later ones keep their old ones, and the
     * trace is printed instead of thrown. siteIcon and the login data are never read here.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            // Stored before any key is read, so it is replaced even when parsing fails partway.
            this.jsonObject = jsonObject;
            if (!jsonObject.isNull("siteUUID")) {
                setSiteUUID(jsonObject.getString("siteUUID"));
            }
            if (!jsonObject.isNull("id")) {
                setId(jsonObject.getInt("id"));
            }
            if (!jsonObject.isNull("name")) {
                setName(jsonObject.getString("name"));
            }
            if (!jsonObject.isNull("ownerUserId")) {
                setOwnerUserId(jsonObject.getInt("ownerUserId"));
            }
            if (!jsonObject.isNull("masterUserId")) {
                setMasterUserId(jsonObject.getInt("masterUserId"));
            }
            if (!jsonObject.isNull("companyId")) {
                setCompanyId(jsonObject.getInt("companyId"));
            }
            if (!jsonObject.isNull("userId")) {
                setUserId(jsonObject.getInt("userId"));
            }
            if (!jsonObject.isNull("userInvitationState")) {
                setUserInvitationState(jsonObject.getInt("userInvitationState"));
            }
            if (!jsonObject.isNull("serviceState")) {
                setServiceState(jsonObject.getInt("serviceState"));
            }
            if (!jsonObject.isNull("requirePin")) {
                setRequirePin(jsonObject.getBoolean("requirePin"));
            }
            if (!jsonObject.isNull("siteDetailsMissing")) {
                setSiteDetailsMissing(jsonObject.getBoolean("siteDetailsMissing"));
            }
            // A fresh SiteBillingDetails is built from the nested object, replacing any earlier
            // one; without the key, the earlier billing details stay.
            if (!jsonObject.isNull("siteBillingDetails")) {
                JSONObject sBJsonObject = jsonObject.getJSONObject("siteBillingDetails");
                siteBillingDetails = new SiteBillingDetails(sBJsonObject);
                setSiteBillingDetails(siteBillingDetails);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSiteUUID() {
        return siteUUID;
    }

    public void setSiteUUID(String siteUUID) {
        this.siteUUID = siteUUID;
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

    public int getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(int ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public int getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(int masterUserId) {
        this.masterUserId = masterUserId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserInvitationState() {
        return userInvitationState;
    }

    public void setUserInvitationState(int userInvitationState) {
        this.userInvitationState = userInvitationState;
    }

    public int getServiceState() {
        return serviceState;
    }

    public void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }

    public boolean isRequirePin() {
        return requirePin;
    }

    public void setRequirePin(boolean requirePin) {
        this.requirePin = requirePin;
    }

    public boolean isSiteDetailsMissing() {
        return siteDetailsMissing;
    }

    public void setSiteDetailsMissing(boolean siteDetailsMissing) {
        this.siteDetailsMissing = siteDetailsMissing;
    }

    /**
     * check if user grand master of the site
     */
    public boolean isUserGrandMaster() {
        // True when the two ids are equal, e.g. userId 17 and ownerUserId 17; a Site whose ids
        // were never set also returns true, since both default to 0.
        return getUserId() == getOwnerUserId();
    }

    public String getSiteIcon() {
        return siteIcon;
    }

    public void setSiteIcon(String siteIcon) {
        this.siteIcon = siteIcon;
    }

    @Override
    public String toString() {
        // Also prints billing details and login data, which equals and hashCode ignore, so two
        // equal sites can print differently.
        final StringBuffer stringBuffer = new StringBuffer("Site{");
        stringBuffer.append("siteUUID='").append(siteUUID).append('\'');
        stringBuffer.append(", id=").append(id);
        stringBuffer.append(", name='").append(name).append('\'');
        stringBuffer.append(", ownerUserId=").append(ownerUserId);
        stringBuffer.append(", masterUserId=").append(masterUserId);
        stringBuffer.append(", companyId=").append(companyId);
        stringBuffer.append(", userId=").append(userId);
        stringBuffer.append(", userInvitationState=").append(userInvitationState);
        stringBuffer.append(", serviceState=").append(serviceState);
        stringBuffer.append(", requirePin=").append(requirePin);
        stringBuffer.append(", siteDetailsMissing=").append(siteDetailsMissing);
        stringBuffer.append(", siteIcon='").append(siteIcon).append('\'');
        stringBuffer.append(", siteBillingDetails=").append(siteBillingDetails);
        stringBuffer.append(", siteLogin=").append(siteLogin);
        stringBuffer.append('}');
        return stringBuffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain Site.
        if (o == null || getClass() != o.getClass()) return false;

        Site site = (Site) o;

        if (id != site.id) return false;
        if (ownerUserId != site.ownerUserId) return false;
        if (masterUserId != site.masterUserId) return false;
        if (companyId != site.companyId) return false;
        if (userId != site.userId) return false;
        if (userInvitationState != site.userInvitationState) return false;
        if (serviceState != site.serviceState) return false;
        if (requirePin != site.requirePin) return false;
        if (siteDetailsMissing != site.siteDetailsMissing) return false;
        if (!Objects.equals(siteUUID, site.siteUUID)) return false;
        return Objects.equals(name, site.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields equals compares, so equal sites always produce equal
        // hashes.
        return Objects.hash(siteUUID, id, name, ownerUserId, masterUserId, companyId, userId, userInvitationState, serviceState, requirePin, siteDetailsMissing);
    }

    public void setLoginData(SiteLogin siteLogin) {
        this.siteLogin = siteLogin;
    }

    public SiteLogin getSiteLogin() {
        return siteLogin;
    }

    /**
     * The copy is rebuilt from the stored JSON: it refers to the same JSONObject and gets newly
     * built billing details, but no login data, siteIcon or error code.
     */
    public Site copy() {
        Site site = new Site();
        site.fromJson(this.jsonObject);
        return site;
    }

    /**
     * Re-parses the other site's stored JSON into this one, which then also keeps that object as
     * its own jsonObject.
     */
    public void fromJson(Site site) {
        this.fromJson(site.jsonObject);
    }

    /**
     * Nothing in this class resets the code, so it holds the last value set until the next call.
     */
    public void setLastError(int errCode) {
        lastErrorCode = errCode;
    }
    public int getLastErrorCode() {
        return lastErrorCode;
    }
}
