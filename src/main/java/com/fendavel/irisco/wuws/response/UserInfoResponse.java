package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents the user info response received from the server.
 */
public class UserInfoResponse {

	private ResponseState responseState = new ResponseState();
	private UserInfo userInfo;

	/**
	 * Initialize UserInfo from JSONObject. json Object is received from server.
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(jSON);

			// userInfo is replaced only when "response" is present and non-null; otherwise it
			// keeps its previous value, null on a fresh object.
			if(!jSON.isNull("response")) {
				// This local shadows the field; setUserInfo stores it.
				UserInfo userInfo = new UserInfo();
				JSONObject response = jSON.getJSONObject("response");
				userInfo.fromJson(response);
				setUserInfo(userInfo);
			}
		} catch (JSONException e) {
			// Errors are only printed; a failure before setUserInfo leaves userInfo unchanged.
			e.printStackTrace();
		}
	}
	
	public ResponseState getResponseState() {
		return responseState;
	}

	public void setResult(int result) {
		responseState.setResult(result);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public String toString() {
		return "UserInfoResponse{" +
				"responseState=" + responseState +
				", userInfo=" + userInfo +
				'}';
	}
}
