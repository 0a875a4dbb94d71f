/*
 * Parses the reply to an admin password change: the shared ResponseState is rebuilt from the
 * top-level object, and the login-attempt counters are read from that same top level rather than
 * from the "response" object.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class NvrChangeAdminPassword {

	private ResponseState responseState = new ResponseState();

	private int currentLoginAttempt;
	private int maxLoginAttempts;

	public void fromJson(JSONObject json) {

		try {

			responseState = new ResponseState();
			responseState.fromJson(json);

			// Missing counters keep their previous values, which are 0 on a new instance.
			if (!json.isNull("currentLoginAttempt"))
				currentLoginAttempt = (json.getInt("currentLoginAttempt"));

			if (!json.isNull("maxLoginAttempts"))
				maxLoginAttempts = (json.getInt("maxLoginAttempts"));

			if (!json.isNull("response"))
				json.getJSONObject("response");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ResponseState getResponseState() {
		return responseState;
	}

	public void setResponseState(ResponseState responseState) {
		this.responseState = responseState;
	}

	public int getCurrentLoginAttempt() {
		return currentLoginAttempt;
	}

	public void setCurrentLoginAttempt(int currentLoginAttempt) {
		this.currentLoginAttempt = currentLoginAttempt;
	}

	public int getMaxLoginAttempts() {
		return maxLoginAttempts;
	}

	public void setMaxLoginAttempts(int maxLoginAttempts) {
		this.maxLoginAttempts = maxLoginAttempts;
	}
}
