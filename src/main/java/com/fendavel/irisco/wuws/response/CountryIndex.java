/*
 * Parses a paged country list reply. The shared ResponseState is rebuilt from the top-level
 * object, then totalRows and a "rows" array are read from the nested "response" object. Each row
 * becomes a Country, appended in array order, and result, status and error text come from that
 * ResponseState.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryIndex {

    private ResponseState responseState = new ResponseState();

    private int totalRows;
    /**
     * Starts as an empty list, so the getter returns an empty list rather than null when no rows
     * were ever parsed.
     */
    private ArrayList<Country> arrayCountries = new ArrayList<Country>();

    public void fromJson(JSONObject json) {

        try
        {
            responseState = new ResponseState();            
            responseState.fromJson(json);
            
            if (!json.isNull("response"))
            {
            	JSONObject response = json.getJSONObject("response");
            	
                // totalRows is taken as the server reports it and is not checked against the
                // number of rows; a page of 20 rows can report a total of, say, 350.
                if (!response.isNull("totalRows"))
                    totalRows = response.getInt("totalRows");

                if(!response.isNull("rows"))
                {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    // A new list replaces the old one only when "rows" is present, so an empty
                    // "rows" array yields an empty list while a missing key keeps the previous
                    // list.
                    arrayCountries = new ArrayList<Country>();
                    
                    for (int i = 0, count = jsonArray.length(); i < count; i++)
                	{
                		JSONObject jsonObject = jsonArray.getJSONObject(i);
                		Country country = new Country();
                		country.fromJson(jsonObject);
                		arrayCountries.add(country);
                	}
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
    
    public String getErrorText(){
      return responseState.getErrorText();
    }
    
    public int getStatus(){
      return responseState.getStatus();
    }

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public ArrayList<Country> getArrayCountries() {
		return arrayCountries;
	}

	public void setArrayCountries(ArrayList<Country> arrayCountries) {
		this.arrayCountries = arrayCountries;
	}

	@Override
	public String toString() {
		return "CountryIndex{responseState=" + responseState + ", totalRows="
				+ totalRows + ", arrayCountries=" + arrayCountries + "}";
	}
    
    

}
