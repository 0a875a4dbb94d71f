/*
 * Parses the answer to a panic request. fromJson rebuilds the ResponseState from the whole JSON,
 * then reads the response object twice: once into a ControlPanelStatus wrapped in a new
 * ControlPanelState, and once for a cancellation token. Result, status and error text are
 * delegated to the ResponseState rather than kept here.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicReport {
	private ResponseState responseState;
	private ControlPanelState controlPanelState;
	private String cancellationToken;
	
	public PanicReport() {
		responseState = new ResponseState();
	}
	
	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			// System Status
			if (!json.isNull("response")) {
				// Created only when a response exists, so getControlPanelState returns null for an
				// answer without one, and before fromJson runs.
				controlPanelState = new ControlPanelState();
				JSONObject controlPanelJSON = json.getJSONObject("response");
				ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
				controlPanelStatus.fromJson(controlPanelJSON);
				// System Status
				controlPanelState.setStatus(controlPanelStatus);
			}
			// The response object is read again for the token. If the status parse above throws,
			// this step is skipped and the token keeps its earlier value.
			if (!json.isNull("response")) {
				JSONObject response = json.getJSONObject("response");
				if (!response.isNull("cancellationToken"))
					cancellationToken = response.getString("cancellationToken");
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

	public ControlPanelState getControlPanelState() {
		return controlPanelState;
	}
	
	public String getCancellationToken() {
		return cancellationToken;
	}
	
	public void setCancellationToken(String cancellationToken) {
		this.cancellationToken = cancellationToken;
	}

	@Override
	public String toString() {
		return "PanicReport{" +
				"responseState=" + responseState +
				", controlPanelState=" + controlPanelState +
				", cancellationToken='" + cancellationToken + '\'' +
				'}';
	}
}
