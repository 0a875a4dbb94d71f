package com.fendavel.irisco.wuws.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of GET user/verify for an e-mail validation key: the details the account holds (name, phone,
 * address), the new e-mail being verified and the current user name. Parcelable, as the verification screens
 * pass it on in their arguments.
 */
public class UserVerifyGet implements Parcelable {

	private ResponseState responseState = new ResponseState();
	private String name;
	private String phone;
	private String address;
	private String city;
	private String zipCode;
	private int countryId;
	private String state;
	private String newEmail;
	private String currentUsername;

	public UserVerifyGet() {
	}

	/**
	 * Reads the envelope and, when present, the account's fields under "response" (also sent with an
	 * expired key, so the e-mail can be sent again); absent keys keep their values.
	 */
	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);
			if (!json.isNull("response")) {
				JSONObject response = json.getJSONObject("response");
				name = response.optString("name", name);
				phone = response.optString("phone", phone);
				address = response.optString("address", address);
				city = response.optString("city", city);
				zipCode = response.optString("zipCode", zipCode);
				countryId = response.optInt("countryId", countryId);
				state = response.optString("state", state);
				newEmail = response.optString("newEmail", newEmail);
				currentUsername = response.optString("currentUsername", currentUsername);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setResult(int result) {
		responseState.setResult(result);
	}

	public int getStatus() {
		return responseState.getStatus();
	}

	public String getErrorText() {
		return responseState.getErrorText();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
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

	public String getState() {
		return state;
	}

	public String getNewEmail() {
		return newEmail;
	}

	public String getCurrentUsername() {
		return currentUsername;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeParcelable(responseState, flags);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(zipCode);
		dest.writeInt(countryId);
		dest.writeString(state);
		dest.writeString(newEmail);
		dest.writeString(currentUsername);
	}

	protected UserVerifyGet(Parcel in) {
		responseState = in.readParcelable(ResponseState.class.getClassLoader());
		name = in.readString();
		phone = in.readString();
		address = in.readString();
		city = in.readString();
		zipCode = in.readString();
		countryId = in.readInt();
		state = in.readString();
		newEmail = in.readString();
		currentUsername = in.readString();
	}

	public static final Parcelable.Creator<UserVerifyGet> CREATOR = new Parcelable.Creator<UserVerifyGet>() {
		@Override
		public UserVerifyGet createFromParcel(Parcel source) {
			return new UserVerifyGet(source);
		}

		@Override
		public UserVerifyGet[] newArray(int size) {
			return new UserVerifyGet[size];
		}
	};
}
