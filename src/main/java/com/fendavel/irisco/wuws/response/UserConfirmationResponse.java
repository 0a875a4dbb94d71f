package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

/** Response received when confirming a user registration.
 */
public class UserConfirmationResponse {

	private ResponseState responseState = new ResponseState();
	private int createResult;
	private String userName;
	private String name;
 
	public UserConfirmationResponse() {
		
	}
	
	/**
	 * Initialize response from json object..
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		try {
			// Replaced on every call so a reused object does not keep an earlier status.
			responseState = new ResponseState();
			responseState.fromJson(jSON);
			if(!jSON.isNull("response")) {
				JSONObject jResponse = jSON.getJSONObject("response");
				// Each key is read only when present and non-null; a missing key keeps the current
				// value, 0 or null on a fresh object.
				if(!jResponse.isNull("createResult")) {
					setCreateResult(jResponse.getInt("createResult"));  
				}
				// The user name is read from the key "useranme" exactly as spelled; the lookup
				// matches only that spelling.
				if(!jResponse.isNull("useranme")) {
					setUserName(jResponse.getString("useranme"));  
				}
				if(!jResponse.isNull("name")) {
					setName(jResponse.getString("name"));  
				}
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
	
	public String getErrorTextCodeID() {
		return responseState.getErrorTextCodeID();
	}
	
	/**
	 * Get the response status after sending request to server
	 * @return status code of the response.
	 */
	public int getStatus() {
		return responseState.getStatus();
	}

	public int getCreateResult() {
		return createResult;
	}

	public void setCreateResult(int createResult) {
		this.createResult = createResult;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
