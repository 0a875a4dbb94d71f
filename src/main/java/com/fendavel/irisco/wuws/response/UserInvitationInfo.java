/*
 * Turns the JSON answer of an invitation lookup into fields and carries them between screens as a
 * Parcel. fromJson fills a fresh ResponseState from the envelope and copies the invitation's
 * fields from the nested object. writeToParcel and the Parcel constructor move the state and the
 * eleven fields in one fixed order, and CREATOR rebuilds an instance from that stream.
 */
package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of invitation/info: who was invited (e-mail, name, phones, address) and to which site, and whether
 * the invited user still has to register. Parcelable, as the registration screens pass it on in their
 * arguments.
 */
public class UserInvitationInfo implements Parcelable {

	public static final String TAG = UserInvitationInfo.class.getName();

	/**
	 * Starts filled so that getResponseState, setResult and getErrorText work before any JSON is
	 * read.
	 */
	private ResponseState responseState = new ResponseState();
	private String email;
	private String name;
	private String phone1;
	private String phone2;
	private String address;
	private String city;
	private String zipCode;
	/**
	 * Stays 0 until an answer supplies countryId.
	 */
	private int countryId;
	private String countryState;
	private String siteName;
	private boolean newUser;

	public UserInvitationInfo() {
	}

	/**
	 * Reads the envelope and, when present, the invitation's fields under "response"; absent keys keep
	 * their values.
	 */
	public void fromJson(JSONObject json) {
		try {
			// The envelope is replaced on every call rather than merged. The invitation fields are
			// not replaced: they keep their earlier values for absent keys.
			responseState = new ResponseState();
			responseState.fromJson(json);
			if (!json.isNull("response")) {
				// If "response" is not a JSON object, this throws and the catch only prints it.
				// The envelope is still read, but every invitation field keeps its earlier value.
				JSONObject response = json.getJSONObject("response");
				email = response.optString("email", email);
				name = response.optString("name", name);
				phone1 = response.optString("phone1", phone1);
				phone2 = response.optString("phone2", phone2);
				address = response.optString("address", address);
				city = response.optString("city", city);
				zipCode = response.optString("zipCode", zipCode);
				countryId = response.optInt("countryId", countryId);
				countryState = response.optString("countryState", countryState);
				siteName = response.optString("siteName", siteName);
				// The JSON key is "isNewUser", not the field's name.
				newUser = response.optBoolean("isNewUser", newUser);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ResponseState getResponseState() {
		return responseState;
	}

	public void setResult(int result) {
		responseState.setResult(result);
	}

	public String getErrorText() {
		return responseState.getErrorText();
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getPhone1() {
		return phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getZipCode() {
		return zipCode;
	}

	public int getCountryId() {
		return countryId;
	}

	public String getCountryState() {
		return countryState;
	}

	public String getSiteName() {
		return siteName;
	}

	public boolean isNewUser() {
		return newUser;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeParcelable(responseState, flags);
		dest.writeString(email);
		dest.writeString(name);
		dest.writeString(phone1);
		dest.writeString(phone2);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(zipCode);
		dest.writeInt(countryId);
		dest.writeString(countryState);
		dest.writeString(siteName);
		// The boolean goes as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(newUser ? 1 : 0);
	}

	protected UserInvitationInfo(Parcel in) {
		// The class loader of ResponseState is passed so readParcelable can create that type.
		responseState = in.readParcelable(ResponseState.class.getClassLoader());
		email = in.readString();
		name = in.readString();
		phone1 = in.readString();
		phone2 = in.readString();
		address = in.readString();
		city = in.readString();
		zipCode = in.readString();
		countryId = in.readInt();
		countryState = in.readString();
		siteName = in.readString();
		newUser = in.readInt() == 1;
	}

	public static final Parcelable.Creator<UserInvitationInfo> CREATOR = new Parcelable.Creator<UserInvitationInfo>() {
		@Override
		public UserInvitationInfo createFromParcel(Parcel source) {
			return new UserInvitationInfo(source);
		}

		@Override
		public UserInvitationInfo[] newArray(int size) {
			return new UserInvitationInfo[size];
		}
	};
}
