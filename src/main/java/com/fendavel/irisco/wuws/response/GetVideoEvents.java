/*
 * Parses a list of video events: the shared ResponseState is rebuilt from the top-level object,
 * then totalCount and the "videoEvents" array are read from the nested "response" object, and each
 * element becomes a VideoEvent in array order.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.VideoEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoEvents {

	private ResponseState responseState = new ResponseState();

	private int totalCount;
	/**
	 * null, not empty, until a reply containing "videoEvents" is parsed.
	 */
	private ArrayList<VideoEvent> videoEvents;

	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("response")) {

				JSONObject jsonResponse = json.getJSONObject("response");

				// totalCount comes from the server and is independent of the list size; a reply
				// may report 120 events while carrying only 10.
				if (!jsonResponse.isNull("totalCount"))
					setTotalCount(jsonResponse.getInt("totalCount"));

				if (!jsonResponse.isNull("videoEvents")) {
					// The list is created before the array lookup, so a non-array "videoEvents"
					// leaves an empty list after the exception is caught.
					videoEvents = new ArrayList<VideoEvent>();
					JSONArray jsonArray = jsonResponse
							.getJSONArray("videoEvents");

					for (int i = 0, count = jsonArray.length(); i < count; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						VideoEvent videoEvent = new VideoEvent();
						videoEvent.fromJson(jsonObject);
						videoEvents.add(videoEvent);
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

	public void setResult(int result) {
		responseState.setResult(result);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public ArrayList<VideoEvent> getVideoEvents() {
		return videoEvents;
	}

	public void setVideoEvents(ArrayList<VideoEvent> videoEvents) {
		this.videoEvents = videoEvents;
	}

	@Override
	public String toString() {
		return "GetVideoEvents{responseState=" + responseState
				+ ", totalCount=" + totalCount + ", videoEvents=" + videoEvents
				+ "}";
	}

}
