/*
 * Parses the answer to a rule trigger the same way as the other panel responses: a fresh
 * ResponseState from the whole JSON, and the response object read as a ControlPanelStatus inside a
 * new ControlPanelState. Only the whole state, a result setter and the panel state are exposed.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRuleTrigger {
	private ResponseState responseState;
	private ControlPanelState controlPanelState;


	public SetRuleTrigger() {
		responseState = new ResponseState();
	}

	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("response")) {
				controlPanelState = new ControlPanelState();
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

	/**
	 * Writes into the embedded ResponseState; the value is read back through getResponseState.
	 */
	public void setResult(int result) {
		responseState.setResult(result);
	}

	public ControlPanelState getControlPanelState() {
		return controlPanelState;
	}

	@Override
	public String toString() {
		return "SetRuleTrigger{" +
				"responseState=" + responseState +
				", controlPanelState=" + controlPanelState +
				'}';
	}
}
