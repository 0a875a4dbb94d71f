/*
 * Holds one user's account profile. fromJson fills it from a JSON object, and it travels between
 * Android components as a Parcelable. fromJson copies each key that is present and not JSON null
 * into the matching field, and hands the nested location, password and terms objects to their own
 * fromJson methods. writeToParcel and the protected Parcel constructor must keep the same field
 * order, because the Parcel is read back by position. CREATOR passes the Parcel to that
 * constructor. The no-argument constructor fills location and both id lists first, so they are
 * non-null before any JSON arrives.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendavel.irisco.wuws.response.PasswordInfo;
import com.fendavel.irisco.wuws.response.TermsAndConditions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {
    private int userId;
    private String email;
    private String name;
    private int roleId;
    private String roleName;
    private String createdAt;
    private String modifiedAt;
    private String profilePhotoUri;
    private LocationUser location;
    private boolean isRiscoAdmin;
    private boolean emailVerified;
    private int companyId;
    private String companyName;
    private int companyOwnerUserId;
    /**
     * Integer ids read from the JSON permissions array. fromJson and setPermissions replace the
     * whole list and never merge into it.
     */
    private ArrayList<Integer> permissions;
    private boolean aboveCompanyAccess;
    /**
     * Integer region ids from assignedRegions, handled the same way as permissions.
     */
    private ArrayList<Integer> assignedRegions;
    private String unverifiedUserAllowedUntil;
    private boolean userVerificationPending;
    private PasswordInfo passwordInfo;
    private TermsAndConditions termsAndConditions;

    /**
     * Starts location, permissions and assignedRegions as empty objects, so their getters return
     * non-null values even when the JSON lacks those keys. passwordInfo and termsAndConditions
     * stay null until fromJson finds them.
     */
    public UserInfo() {
        super();
        this.location = new LocationUser();
        this.permissions = new ArrayList<>();
        this.assignedRegions = new ArrayList<>();
    }
    /**
     * Updates only the fields whose keys are present, so calling it twice lays the second object
     * over the first. A JSONException is caught and printed, for example when a key holds text
     * where getInt or getJSONArray expects a number or an array. Fields parsed before the error
     * keep their new values and every later key is skipped, so a non-numeric companyId leaves
     * companyId and every field after it unchanged.
     */
    public void fromJson(JSONObject jsonObjectData) {
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // keeps the current value.
            if (!jsonObjectData.isNull("userId")) {
                this.setUserId(jsonObjectData.getInt("userId"));
            }
            if (!jsonObjectData.isNull("email")) {
                this.setEmail(jsonObjectData.getString("email"));
            }
            if (!jsonObjectData.isNull("name")) {
                this.setName(jsonObjectData.getString("name"));
            }
            if (!jsonObjectData.isNull("roleId")) {
                this.setRoleId(jsonObjectData.getInt("roleId"));
            }
            if (!jsonObjectData.isNull("roleName")) {
                this.setRoleName(jsonObjectData.getString("roleName"));
            }
            if (!jsonObjectData.isNull("createdAt")) {
                this.setCreatedAt(jsonObjectData.getString("createdAt"));
            }
            if (!jsonObjectData.isNull("modifiedAt")) {
                this.setModifiedAt(jsonObjectData.getString("modifiedAt"));
            }
            if (!jsonObjectData.isNull("profilePhotoUri")) {
                this.setProfilePhotoUri(jsonObjectData.getString("profilePhotoUri"));
            }
            // A fresh LocationUser replaces the one made by the constructor rather than updating
            // it in place.
            if (!jsonObjectData.isNull("location")) {
                final JSONObject location = jsonObjectData.getJSONObject("location");
                LocationUser locationUser = new LocationUser();
                locationUser.fromJson(location);
                this.setLocation(locationUser);
            }
            if (!jsonObjectData.isNull("isRiscoAdmin")) {
                this.setRiscoAdmin(jsonObjectData.getBoolean("isRiscoAdmin"));
            }
            if (!jsonObjectData.isNull("emailVerified")) {
                this.setEmailVerified(jsonObjectData.getBoolean("emailVerified"));
            }
            if (!jsonObjectData.isNull("companyId")) {
                this.setCompanyId(jsonObjectData.getInt("companyId"));
            }
            if (!jsonObjectData.isNull("companyName")) {
                this.setCompanyName(jsonObjectData.getString("companyName"));
            }
            if (!jsonObjectData.isNull("companyOwnerUserId")) {
                this.setCompanyOwnerUserId(jsonObjectData.getInt("companyOwnerUserId"));
            }
            if (!jsonObjectData.isNull("permissions")) {
                JSONArray jsonArray = jsonObjectData.getJSONArray("permissions");
                int size = jsonArray.length();
                // The list is sized to the array length: an array [3, 7] yields the list [3, 7],
                // and an empty array yields an empty list that replaces the old one. If an element
                // is not numeric, the exception leaves the previous list in place, because the
                // setter runs only after the loop.
                ArrayList<Integer> permissions = new ArrayList<>(size);
                for (int i=0; i<size; i++) {
                    permissions.add(jsonArray.getInt(i));
                }
                this.setPermissions(permissions);
            }
            if (!jsonObjectData.isNull("aboveCompanyAccess")) {
                this.setAboveCompanyAccess(jsonObjectData.getBoolean("aboveCompanyAccess"));
            }
            if (!jsonObjectData.isNull("assignedRegions")) {
                JSONArray jsonArray = jsonObjectData.getJSONArray("assignedRegions");
                int size = jsonArray.length();
                ArrayList<Integer> regions = new ArrayList<>(size);
                for (int i=0; i<size; i++) {
                    regions.add(jsonArray.getInt(i));
                }
                this.setAssignedRegions(regions);
            }
            if (!jsonObjectData.isNull("unverfiedUserAllowedUntil")) {
                this.setUnverifiedUserAllowedUntil(jsonObjectData.getString("unverfiedUserAllowedUntil"));
            }
            if (!jsonObjectData.isNull("userVerificationPending")) {
                this.setUserVerificationPending(jsonObjectData.getBoolean("userVerificationPending"));
            }
            // PasswordInfo is built and filled first, then stored through its setter.
            if (!jsonObjectData.isNull("passwordInfo")) {
                PasswordInfo passwordInfo = new PasswordInfo();
                passwordInfo.fromJson(jsonObjectData.getJSONObject("passwordInfo"));
                this.setPasswordInfo(passwordInfo);
            }
            // Stored directly in the field before its own fromJson fills it.
            if (!jsonObjectData.isNull("termsAndConditions")) {
                this.termsAndConditions = new TermsAndConditions();
                this.termsAndConditions.fromJson(jsonObjectData.getJSONObject("termsAndConditions"));
            }
        } catch (JSONException e) {
            // Errors are only printed, so the caller gets no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public Object getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getProfilePhotoUri() {
        return profilePhotoUri;
    }

    public void setProfilePhotoUri(String profilePhotoUri) {
        this.profilePhotoUri = profilePhotoUri;
    }

    public LocationUser getLocation() {
        return location;
    }

    public void setLocation(LocationUser location) {
        this.location = location;
    }

    public boolean isRiscoAdmin() {
        return isRiscoAdmin;
    }

    public void setRiscoAdmin(boolean riscoAdmin) {
        isRiscoAdmin = riscoAdmin;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getCompanyOwnerUserId() {
        return companyOwnerUserId;
    }

    public void setCompanyOwnerUserId(int companyOwnerUserId) {
        this.companyOwnerUserId = companyOwnerUserId;
    }

    /**
     * Returns the held list itself, so any change the caller makes to it changes this object.
     */
    public ArrayList<Integer> getPermissions() {
        return permissions;
    }

    /**
     * Keeps the given list reference as it is; null is accepted and stored.
     */
    public void setPermissions(ArrayList<Integer> permissions) {
        this.permissions = permissions;
    }

    public boolean isAboveCompanyAccess() {
        return aboveCompanyAccess;
    }

    public void setAboveCompanyAccess(boolean aboveCompanyAccess) {
        this.aboveCompanyAccess = aboveCompanyAccess;
    }

    public ArrayList<Integer> getAssignedRegions() {
        return assignedRegions;
    }

    public void setAssignedRegions(ArrayList<Integer> assignedRegions) {
        this.assignedRegions = assignedRegions;
    }

    public String getUnverifiedUserAllowedUntil() {
        return unverifiedUserAllowedUntil;
    }

    public void setUnverifiedUserAllowedUntil(String unverifiedUserAllowedUntil) {
        this.unverifiedUserAllowedUntil = unverifiedUserAllowedUntil;
    }

    public boolean isUserVerificationPending() {
        return userVerificationPending;
    }

    public void setUserVerificationPending(boolean userVerificationPending) {
        this.userVerificationPending = userVerificationPending;
    }

    public PasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    public void setPasswordInfo(PasswordInfo passwordInfo) {
        this.passwordInfo = passwordInfo;
    }

    public TermsAndConditions getTermsAndConditions() {
        return termsAndConditions;
    }

    /**
     * Joins each field, with strings in single quotes and nested objects through their own
     * toString; a null string shows as null.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "userId=" + userId +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", roleId=" + roleId +
                ", roleName='" + roleName + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", modifiedAt='" + modifiedAt + '\'' +
                ", profilePhotoUri='" + profilePhotoUri + '\'' +
                ", location=" + location +
                ", isRiscoAdmin=" + isRiscoAdmin +
                ", emailVerified=" + emailVerified +
                ", companyId=" + companyId +
                ", companyName='" + companyName + '\'' +
                ", companyOwnerUserId=" + companyOwnerUserId +
                ", permissions=" + permissions +
                ", aboveCompanyAccess=" + aboveCompanyAccess +
                ", assignedRegions=" + assignedRegions +
                ", unverifiedUserAllowedUntil='" + unverifiedUserAllowedUntil + '\'' +
                ", userVerificationPending=" + userVerificationPending +
                ", passwordInfo=" + passwordInfo +
                ", termsAndConditions=" + termsAndConditions +
                '}';
    }

    /**
     * Zero means the parceled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.email);
        dest.writeString(this.name);
        dest.writeInt(this.roleId);
        dest.writeString(this.roleName);
        dest.writeString(this.createdAt);
        dest.writeString(this.modifiedAt);
        dest.writeString(this.profilePhotoUri);
        // writeParcelable records the object's class name with its data, so the reader can rebuild
        // it, or a null, with the class loader it supplies.
        dest.writeParcelable(this.location, flags);
        // Each flag goes out as byte 1 for true or 0 for false, and the reader treats any nonzero
        // byte as true.
        dest.writeByte(this.isRiscoAdmin ? (byte) 1 : (byte) 0);
        dest.writeByte(this.emailVerified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.companyId);
        dest.writeString(this.companyName);
        dest.writeInt(this.companyOwnerUserId);
        // The Integer list is written with its length first, then element by element.
        dest.writeList(this.permissions);
        dest.writeByte(this.aboveCompanyAccess ? (byte) 1 : (byte) 0);
        dest.writeList(this.assignedRegions);
        dest.writeString(this.unverifiedUserAllowedUntil);
        dest.writeByte(this.userVerificationPending ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.termsAndConditions, flags);
    }

    /**
     * Rebuilds a UserInfo from a Parcel filled by writeToParcel, reading in exactly that order;
     * CREATOR calls it.
     */
    protected UserInfo(Parcel in) {
        this.userId = in.readInt();
        this.email = in.readString();
        this.name = in.readString();
        this.roleId = in.readInt();
        this.roleName = in.readString();
        this.createdAt = in.readString();
        this.modifiedAt = in.readString();
        this.profilePhotoUri = in.readString();
        // Uses LocationUser's class loader to resolve the class name that writeParcelable stored.
        this.location = in.readParcelable(LocationUser.class.getClassLoader());
        this.isRiscoAdmin = in.readByte() != 0;
        this.emailVerified = in.readByte() != 0;
        this.companyId = in.readInt();
        this.companyName = in.readString();
        this.companyOwnerUserId = in.readInt();
        // A fresh list is needed because readList appends into the list it is given rather than
        // creating one.
        this.permissions = new ArrayList<Integer>();
        in.readList(this.permissions, Integer.class.getClassLoader());
        this.aboveCompanyAccess = in.readByte() != 0;
        this.assignedRegions = new ArrayList<Integer>();
        in.readList(this.assignedRegions, Integer.class.getClassLoader());
        this.unverifiedUserAllowedUntil = in.readString();
        this.userVerificationPending = in.readByte() != 0;
        this.termsAndConditions = in.readParcelable(TermsAndConditions.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to unparcel UserInfo objects; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
