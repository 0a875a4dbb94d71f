package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the panel status returned after triggering a zone camera.
 */
public class TriggerZoneCamera {

	private ResponseState responseState = new ResponseState();
	private ControlPanelState controlPanelState;

	/**
	 * Initialize control panel state from received json object.
	 * @param jSON json object built from string that was received from the server.
	 */
	public void fromJson(JSONObject jSON) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(jSON);
			// controlPanelState is replaced only when "response" is present and non-null;
			// otherwise it keeps its previous value, null on a fresh object.
			if(!jSON.isNull("response")) {
				controlPanelState = new ControlPanelState();
				// The response object is the panel status itself; it is parsed as a
				// ControlPanelStatus and wrapped in a new ControlPanelState.
				JSONObject jsonPanelStatus = jSON.getJSONObject("response"); 
				ControlPanelStatus status = new ControlPanelStatus();
				status.fromJson(jsonPanelStatus);
				controlPanelState.setStatus(status);
			}
		} catch (JSONException e) {
			// Errors are only printed; a state created before the failure is kept without a
			// status.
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

	/**
	 * @return Status received.
	 */
	public ControlPanelState getControlPanelState() {
		return controlPanelState;
	}

	public void setControlPanelState(ControlPanelState controlPanelState) {
		this.controlPanelState = controlPanelState;
	}

	@Override
	public String toString() {
		return "TriggerZoneCamera{" +
				"responseState=" + responseState +
				", controlPanelState=" + controlPanelState +
				'}';
	}
	
}
