package com.fendavel.irisco.wuws.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the list of panel states received from the server.
 */
public class StateIndex {

	private ResponseState responseState = new ResponseState();
	private ArrayList<String> mStates;
	
	/**
	 * Initializes StateIndex (all possible panel states) from JSONObject. json Object is received from server and contains all needded information in JSON format.
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		try {
			// Replaced on every call so a reused object never keeps the status of an earlier
			// response.
			responseState = new ResponseState();
			responseState.fromJson(jSON);
			// mStates is rebuilt only when "response" is present and non-null; otherwise it keeps
			// its previous value, null on a fresh object.
			if(!jSON.isNull("response")) {
				mStates = new ArrayList<>();
				JSONArray jArray = jSON.getJSONArray("response");
				int len = jArray.length();
				for (int i = 0; i < len; i++) {
					mStates.add(jArray.getString(i));
				}
			}
		} catch (JSONException e) {
			// Parse errors are only printed; entries added before the failing one stay in mStates.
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

	
	/**
	 * Get the response status after sending request to server
	 * @return status code of the response.
	 */
	public int getStatus() {
		return responseState.getStatus();
	}

	public ArrayList<String> getStates() {
		return mStates;
	}

	public void setStates(ArrayList<String> mStates) {
		this.mStates = mStates;
	}

	@Override
	public String toString() {
		return "StateIndex{" +
				"responseState=" + responseState +
				", mStates=" + mStates +
				'}';
	}
}
