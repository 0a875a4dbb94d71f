/*
 * Parses a list of NVRs: after the shared ResponseState is rebuilt from the top-level object, each
 * element of the "response" array becomes an NVR appended in order.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.NVR;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NvrIndex {
	private ResponseState responseState = new ResponseState();
	/**
	 * Starts empty, so getNvrs returns an empty list rather than null before any parse.
	 */
	private ArrayList<NVR> nvrs = new ArrayList<NVR>();

	public void fromJson(JSONObject json) {

		try {

			responseState = new ResponseState();
			responseState.fromJson(json);
			
			if(!json.isNull("response")){
				// The array is fetched before the list is replaced, so a non-array "response"
				// throws first and the previous list stays.
				JSONArray jsonArray = json.getJSONArray("response");
				nvrs = new ArrayList<NVR>();
				for (int i = 0, count = jsonArray.length(); i < count; i++) {
					NVR nvr = new NVR();
					nvr.fromJson(jsonArray.getJSONObject(i));
					nvrs.add(nvr);
				}
				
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
	public ArrayList<NVR> getNvrs() {
		return nvrs;
	}
	public void setNvrs(ArrayList<NVR> nvrs) {
		this.nvrs = nvrs;
	}
	@Override
	public String toString() {
		return "NvrIndex{responseState=" + responseState + ", nvrs=" + nvrs
				+ "}";
	}
	
	

}
