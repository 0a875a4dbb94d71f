/*
 * Parses a follower reply whose "response" may be either an array or a single object. An array
 * fills arrayFollowers with one Follower per element, in order, and an object fills the single
 * response field. Anything else fills neither. The top-level object always refreshes the shared
 * ResponseState first, which backs the result and status getters.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Follower;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerResponse {

    private ResponseState responseState = new ResponseState();

    private Follower response;
    private ArrayList<Follower> arrayFollowers;

    public void fromJson(JSONObject json) {

        try {

            responseState = new ResponseState();
            responseState.fromJson(json);
            
            
            JSONArray jsonArray = null;
            
            // optJSONArray returns null rather than throwing when the value is missing or not an
            // array, which lets the array case be tested before the object case.
            if (json.optJSONArray("response") != null)
            {
            	// Each branch sets only its own field. After parsing an object, arrayFollowers is
            	// null on a new instance or still holds the list from an earlier call, and the
            	// reverse holds for response.
            	arrayFollowers = new ArrayList<Follower>();
            	jsonArray = json.getJSONArray("response");
            	
            	for (int i = 0, count = jsonArray.length(); i < count; i++)
            	{
            		JSONObject jsonObject = jsonArray.getJSONObject(i);
            		Follower follower = new Follower();
            		follower.fromJson(jsonObject);
            		arrayFollowers.add(follower);
            	}
            }
            else if (json.optJSONObject("response") != null) 
            {
            	JSONObject jsonResponse = json.getJSONObject("response");

                jsonArray = json.optJSONArray("");
                
                response = new Follower();
                response.fromJson(jsonResponse);
            } 
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public ResponseState getResponseState() {
        return responseState;
    }

    public int getStatus(){
      return responseState.getStatus();
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

	public Follower getResponse() {
		return response;
	}

	public void setResponse(Follower response) {
		this.response = response;
	}

	public ArrayList<Follower> getArrayFollowers() {
		return arrayFollowers;
	}

	public void setArrayFollowers(ArrayList<Follower> arrayFollowers) {
		this.arrayFollowers = arrayFollowers;
	}

	@Override
	public String toString() {
		return "FollowerResponse{responseState=" + responseState
				+ ", response=" + response + ", arrayFollowers="
				+ arrayFollowers + "}";
	}

   
}
