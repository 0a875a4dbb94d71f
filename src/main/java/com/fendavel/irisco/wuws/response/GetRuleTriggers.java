package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.RuleTrigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Answer of SmartHome/GetRuleTriggers: the control panel triggers stored for the rules asked about, as an
 * array under "response".
 */
public class GetRuleTriggers extends ResponseJson {

	private ArrayList<RuleTrigger> ruleTriggers;

	@Override
	public void fromJson(JSONObject json) {
		getResponseState().fromJson(json);
		JSONArray array = json.optJSONArray("response");
		if (array == null) {
			return;
		}
		ruleTriggers = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++) {
				RuleTrigger trigger = new RuleTrigger();
				trigger.fromJson(array.getJSONObject(i));
				ruleTriggers.add(trigger);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Null when the answer held no trigger list. */
	public ArrayList<RuleTrigger> getRuleTriggers() {
		return ruleTriggers;
	}

	public void setStatus(int status) {
		getResponseState().setStatus(status);
	}
}
