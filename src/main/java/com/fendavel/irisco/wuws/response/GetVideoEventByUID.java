/*
 * Parses a reply for a single video event: the top-level object refreshes the shared
 * ResponseState, which backs the result, status and error getters, and the whole "response" object
 * is passed to VideoEvent.fromJson.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.VideoEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoEventByUID {

	private ResponseState responseState = new ResponseState();

	private VideoEvent videoEvent;

	public void fromJson(JSONObject json) {
		try {

			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("response")) {

				JSONObject jsonResponse = json.getJSONObject("response");

				// videoEvent is replaced only when "response" is present; a reply without it keeps
				// the previous event, or null on a new instance.
				videoEvent = new VideoEvent();
				videoEvent.fromJson(jsonResponse);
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

	public VideoEvent getVideoEvent() {
		return videoEvent;
	}

	public void setVideoEvent(VideoEvent videoEvent) {
		this.videoEvent = videoEvent;
	}

	@Override
	public String toString() {
		return "GetVideoEventByUID{responseState=" + responseState
				+ ", videoEvent=" + videoEvent + "}";
	}

}
