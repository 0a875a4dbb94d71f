/*
 * Generic wrapper for a server answer. fromJson fills a ResponseState from the whole JSON and
 * keeps the response object itself unparsed for the caller to read. Result, status, validation
 * errors and error text are passed through from that state.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ValidationError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseJson {
	private ResponseState responseState;
	private JSONObject response;

	public ResponseJson() {
		responseState = new ResponseState();
	}

	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			// getJSONObject throws if the response is an array or a scalar. That exception is
			// caught below, and response keeps its earlier value.
			if (!json.isNull("response"))
				setResponse(json.getJSONObject("response"));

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

	public ArrayList<ValidationError> getValidationErrors() {
		return responseState.getValidationErrors();
	}

	public String getErrorText() {
		return responseState.getErrorText();
	}

	public String getErrorTextCodeID() {
		return responseState.getErrorTextCodeID();
	}

	public int getStatus() {
		return responseState.getStatus();
	}

	public JSONObject getResponse() {
		return response;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "ResponseJson{" +
				"responseState=" + responseState +
				", response=" + response +
				'}';
	}
}
