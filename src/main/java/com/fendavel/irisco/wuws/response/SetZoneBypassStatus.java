/*
 * Parses the answer to a zone bypass change. fromJson replaces the ResponseState with one read
 * from the whole JSON. It then converts a present response object into a ControlPanelStatus held
 * by a new ControlPanelState. Result, status and error text are delegated to the ResponseState.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class SetZoneBypassStatus {
	private ResponseState responseState;
	private ControlPanelState controlPanelState;


	public SetZoneBypassStatus() {
		responseState = new ResponseState();
	}

	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("response")) {
				controlPanelState = new ControlPanelState();
				// If the response is not an object, this throws after controlPanelState has
				// already been replaced, leaving an empty ControlPanelState.
				JSONObject controlPanelJSON = json.getJSONObject("response");
				ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
				controlPanelStatus.fromJson(controlPanelJSON);
				// System Status
				controlPanelState.setStatus(controlPanelStatus);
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

	@Override
	public String toString() {
		return "SetZoneBypassStatus{" +
				"responseState=" + responseState +
				", controlPanelState=" + controlPanelState +
				'}';
	}
}
