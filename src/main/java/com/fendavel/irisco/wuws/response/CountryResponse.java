/*
 * Reads a single-country reply: after rebuilding the shared ResponseState from the top-level
 * object, it hands the whole "response" object to Country.fromJson.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Country;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryResponse {
	private ResponseState responseState = new ResponseState();

	private Country country;

	public void fromJson(JSONObject json) {

		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("response")) {
				JSONObject response = json.getJSONObject("response");

				// country stays null when "response" is missing or JSON null, so callers must
				// check it before use.
				country = new Country();
				country.fromJson(response);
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

	public Country getCountry() {
		return country;
	}

	@Override
	public String toString() {
		return "CountryResponse{responseState=" + responseState + ", country="
				+ country + "}";
	}

}
