/*
 * Parses a reply whose "response" is an array of sites: after the shared ResponseState is rebuilt
 * from the top-level object, each element becomes a Site appended in order.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllForUnverifiedUser {

    private ResponseState responseState = new ResponseState();

    /**
     * null until a reply with a non-null "response" is parsed.
     */
    private ArrayList<Site> sites;

    public void fromJson(JSONObject json) {

    	try
        {
        	responseState = new ResponseState();            
            responseState.fromJson(json);
            
            if (!json.isNull("response"))
            {
                // The list is created before getJSONArray runs, so if "response" is an object
                // instead of an array, the exception is caught and sites is left as an empty list
                // rather than the previous one.
                sites = new ArrayList<Site>();
                JSONArray jsonArray = json.getJSONArray("response");
                
                for (int i = 0, count = jsonArray.length(); i < count; i++)
            	{
            		JSONObject jsonObject = jsonArray.getJSONObject(i);
            		Site site = new Site();
            		site.fromJson(jsonObject);
            		sites.add(site);
            	}
            }
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {responseState.setResult(result);}
    
    public int getStatus(){
      return responseState.getStatus();
    }

	public ArrayList<Site> getSites() {
		return sites;
	}

	public void setSites(ArrayList<Site> sites) {
		this.sites = sites;
	}

	@Override
	public String toString() {
		return "GetAllForUnverifiedUser{responseState=" + responseState
				+ ", sites=" + sites + "}";
	}

  
}
