/*
 * Holds the server's password-change timestamp as an unparsed string, read by fromJson.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInfo {
	private String passwordLastChangedAt;

	
	public String getPasswordLastChangedAt() {
		return passwordLastChangedAt;
	}

	public void setPasswordLastChangedAt(String passwordLastChangedAt) {
		this.passwordLastChangedAt = passwordLastChangedAt;
	}

	@Override
	public String toString() {
		return "PasswordInfo{" +
				"passwordLastChangedAt='" + passwordLastChangedAt + '\'' +
				'}';
	}

	public void fromJson(JSONObject json) {
		// A missing or null key leaves any earlier value unchanged, and a JSONException is only
		// printed as a trace.
		if (!json.isNull("passwordLastChangedAt")) {
			try {
				setPasswordLastChangedAt(json.getString("passwordLastChangedAt"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
