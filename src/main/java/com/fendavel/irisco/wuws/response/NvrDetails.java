/*
 * Parses a single-NVR reply: the top-level object refreshes the shared ResponseState, and the
 * whole "response" object is handed to NVR.fromJson.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.NVR;

import org.json.JSONException;
import org.json.JSONObject;

public class NvrDetails {
	private ResponseState responseState = new ResponseState();
	private NVR nvr;
	

	public void fromJson(JSONObject json) {

		try {

			responseState = new ResponseState();
			responseState.fromJson(json);
			
			if(!json.isNull("response")){
				JSONObject response = json.getJSONObject("response");
				
				// nvr is replaced only when "response" is present, so it can stay null or keep an
				// earlier value.
				nvr = new NVR();
				nvr.fromJson(response);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}	
		
		
		
	}
	public ResponseState getResponseState() {
		return responseState;
	}
	public void setResponseState(ResponseState responseState) {
		this.responseState = responseState;
	}
	public NVR getNvr() {
		return nvr;
	}
	public void setNvr(NVR nvr) {
		this.nvr = nvr;
	}
	@Override
	public String toString() {
		return "NvrDetails{responseState=" + responseState + ", nvr=" + nvr
				+ "}";
	}
	
	
	
	
}
