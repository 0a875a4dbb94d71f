/*
 * Parses the answer to a password reset into a ResponseState, plus the account's email and name
 * from the response object. Result, status and error text are delegated to that state.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Result;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset {
	private ResponseState responseState;
	private String email;
	private String name;

	public PasswordReset() {
		responseState = new ResponseState();
	}
	
	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			// The result starts as ASNoError, so an answer with no result key reads as success. A
			// result present in the JSON overwrites it inside fromJson.
			responseState.setResult(Result.ASNoError);
			responseState.fromJson(json);
			
			if (!json.isNull("response")) {
				JSONObject response = json.getJSONObject("response");
				// Absent keys keep whatever email or name was set before.
				if (!response.isNull("email"))
					setEmail(response.getString("email"));
				
				if (!response.isNull("name"))
					setName(response.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ResponseState getResponseState() {
		return responseState;
	}

	public int getResult() {
		return responseState.getResult();
	}
	
	public void setResult(int result) {
		responseState.setResult(result);
	}
	
	public String getErrorText() {
		return responseState.getErrorText();
	}

	public int getStatus() {
		return responseState.getStatus();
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

	@Override
	public String toString() {
		return "PasswordReset{" +
				"responseState=" + responseState +
				'}';
	}
}
