package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Timezone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contain the list of timezones received from server.
 */
public class TimezoneIndex {

	private ResponseState responseState = new ResponseState();
	private int totalRows;
	/**
	 * Created once and never cleared, so each fromJson call appends its rows after any already
	 * held.
	 */
	private ArrayList<Timezone> mTimezones = new ArrayList<Timezone>();

	/**
	 * Initialize timezones from json object.
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		try {
			// Replaced on every call so an earlier response's status is not kept.
			responseState = new ResponseState();
			responseState.fromJson(jSON);
			if(!jSON.isNull("response")) {
				JSONObject jResponse = jSON.getJSONObject("response");
				if (!jResponse.isNull("totalRows")) {
					// Taken as sent by the server; it is not compared with the number of rows
					// parsed.
					totalRows = jResponse.getInt("totalRows");
				}
				if (!jResponse.isNull("rows")) {
					JSONArray jsonArray = jResponse.getJSONArray("rows");
					int len = jsonArray.length();
					// A JSONException on any row stops the loop; rows added before it stay in the
					// list.
					for (int i = 0; i < len; i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						Timezone timezone = new Timezone();
						timezone.fromJson(jsonObj);
						mTimezones.add(timezone);
					}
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
	
	/**
	 * Get the response status after sending request to server
	 * @return status code of the response.
	 */
	public int getStatus() {
		return responseState.getStatus();
	}

	public int getTotalRows() {
		return totalRows;
	}

	public ArrayList<Timezone> getTimezones() {
		return mTimezones;
	}

	@Override
	public String toString() {
		return "TimezoneIndex{" +
				"responseState=" + responseState +
				", totalRows=" + totalRows +
				", mTimezones=" + mTimezones +
				'}';
	}
	
	
}
