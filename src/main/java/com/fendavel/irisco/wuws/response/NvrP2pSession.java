/*
 * Holds a P2P session answer from the server. fromJson fills a ResponseState, this object's own
 * status and result, and the response's channel list, UID, token, timeout and channel number. It
 * also records a local timestamp whenever a session becomes usable. isExpired compares the time
 * elapsed since that timestamp with the server timeout, and isError checks the locally parsed
 * result and status. The timestamp is set by a non-null p2pUid, by setResult(0) and by updateTime,
 * so callers can restart a session's clock without a new response.
 */
package com.fendavel.irisco.wuws.response;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fendavel.irisco.wuws.model.Result;

public class NvrP2pSession {

	private ResponseState responseState;
	private int[] channels;
	private String p2pUid;
	private String authenticationToken;
	private int p2pSessionTimeOut;


	private int status;
	private int result;
	/**
	 * Set to -1 by the constructor and kept there until a response carries channelNo, so -1 marks
	 * an absent value.
	 */
	private int channelNo;

	/**
	 * Epoch milliseconds of the last refresh. It stays 0 until a refresh happens, which makes
	 * isExpired return true.
	 */
	private long creationTime;

	public NvrP2pSession() {
		channelNo = -1;
		responseState = new ResponseState();
	}

	public void fromJson(JSONObject json) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(json);

			if (!json.isNull("status"))
				this.setStatus(json.getInt("status"));

			// A missing result is stored as 0 directly, bypassing setResult, so it does not
			// refresh creationTime.
			if (!json.isNull("result"))
				this.setResult(json.getInt("result"));
			else
				this.result = 0;

			if (!json.isNull("response")) {
				JSONObject response = json.getJSONObject("response");
				if (!response.isNull("channels")) {
					JSONArray channelJsonArray = response.getJSONArray("channels");
					int length = channelJsonArray.length();
					// Replaces any earlier array. A JSONException inside the loop leaves it partly
					// filled, because the catch only prints the trace.
					channels = new int[length];
					for (int i = 0; i< length ; i++) {
						channels[i] = channelJsonArray.getInt(i);
					}
				}

				if (!response.isNull("p2pUid")) {
					p2pUid = response.getString("p2pUid");
					if (p2pUid != null) {
						creationTime = System.currentTimeMillis();
					}
				}

				if (!response.isNull("authenticationToken"))
					authenticationToken = response.getString("authenticationToken");

				if (!response.isNull("p2pSessionTimeOut"))
					p2pSessionTimeOut = response.getInt("p2pSessionTimeOut");

				if (!response.isNull("channelNo"))
					channelNo = response.getInt("channelNo");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ResponseState getResponseState() {
		return responseState;
	}

	public void setResponseState(ResponseState responseState) {
		this.responseState = responseState;
	}

	public String getP2pUid() {
		return p2pUid;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public int getP2pSessionTimeOut() {
		return p2pSessionTimeOut;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
		// A zero result marks a freshly usable session, so the expiry clock restarts here.
		if(result == 0){
			creationTime = System.currentTimeMillis();
		}
	}

	@Override
	public String toString() {
		return "NvrP2pSession{" +
				"responseState=" + responseState +
				", channels=" + Arrays.toString(channels) +
				", p2pUid='" + p2pUid + '\'' +
				", authenticationToken='" + authenticationToken + '\'' +
				", p2pSessionTimeOut=" + p2pSessionTimeOut +
				", channelNo=" + channelNo +
				'}';
	}

	/**
	 * Restarts the expiry clock. With p2pSessionTimeOut 300, isExpired turns true once 280 whole
	 * seconds have passed, because elapsed milliseconds are divided by 1000 with truncation, so
	 * 279.9 seconds still counts as 279.
	 */
	public void updateTime(){
		creationTime = System.currentTimeMillis();
	}


	/**
	 * return true if the time since creationTime has reached the P2p Session Time out (less 20 seconds)
	 * @return boolean
	 */
	public boolean isExpired(){
		// treat the session as expired 20 sec before the timeout
		return ( ((System.currentTimeMillis() - creationTime)/1000) >= this.getP2pSessionTimeOut() - 20);
	}

	/**
	 * return true if result or status is not success
	 * @return boolean
	 */
	public boolean isError(){
		// Both checks read this object's own fields, not responseState. A status left at its
		// default 0, because the response omitted it, also counts as an error.
		if(this.getResult() != Result.ASNoError)
			return true;
		if(this.getStatus() != 200)
			return true;
		return false;
	}
}
