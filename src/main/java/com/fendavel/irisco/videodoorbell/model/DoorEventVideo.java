/*
 * Holds one door event video record, filled from a JSON object by from and read or changed through
 * plain getters and setters.
 */
package com.fendavel.irisco.videodoorbell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorEventVideo {
	private long videoTime;
	private long runtime;
	private int event;
	private long size;
	private String videoUrl;

	/**
	 * Keys that are missing or JSON null leave the field's current value. A JSONException, e.g.
	 * "event" holding text that isn't a number, is printed and stops parsing, so fields read
	 * before it keep their new values. size is not read here; only setSize changes it.
	 */
	public void from(JSONObject object) {
		try {

			if(!object.isNull("video_time")){
				videoTime = object.getLong("video_time");
			}
			if(!object.isNull("runtime")){
				runtime = object.getLong("runtime");
			}

			if(!object.isNull("event")){
				event = object.getInt("event");
			}

			if(!object.isNull("video_url")){
				videoUrl = object.getString("video_url");
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public long getVideoTime() {
		return videoTime;
	}
	public void setVideoTime(long videoTime) {
		this.videoTime = videoTime;
	}
	public long getRuntime() {
		return runtime;
	}
	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}
	public int getEvent() {
		return event;
	}
	public void setEvent(int event) {
		this.event = event;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
