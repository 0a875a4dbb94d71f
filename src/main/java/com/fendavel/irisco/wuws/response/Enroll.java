/*
 * Parses an enrollment reply: the top-level object refreshes the shared ResponseState, and the
 * optional createResult and siteId are copied from the nested "response" object. Result, status,
 * error text and its code id are all read through that ResponseState.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Enroll {

    private ResponseState responseState = new ResponseState();

    private int createResult;
    private int siteId;
    
    /**
     * Public result codes with the distinct values 111 to 115; fromJson neither reads nor assigns
     * them.
     */
    public static final int SCHEME_NOT_SUPPORTED_ERROR = 111;
    public static final int CLIENT_CERTIFICATE_ERROR = 112;
    public static final int TIMEOUT_ERROR = 113;
    public static final int PARSING_ERROR = 114;
    public static final int SERVER_CERTIFICATE_ERROR = 115;

    public void fromJson(JSONObject json) {
        try {

        	responseState = new ResponseState();
            responseState.fromJson(json);

            if (!json.isNull("response")) {

                JSONObject response = json.getJSONObject("response");

                // Missing keys leave createResult and siteId at 0 on a new instance, so a 0 cannot
                // be told apart from an absent value.
                if (!response.isNull("createResult"))
                    setCreateResult(response.getInt("createResult"));

                if (!response.isNull("siteId"))
                    setSiteId(response.getInt("siteId"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    /**
     * Overwrites only the result inside the current ResponseState; the next fromJson call replaces
     * that object and the value is lost.
     */
    public void setResult(int result) {responseState.setResult(result);}
    
    public String getErrorText(){
      return responseState.getErrorText();
    }
    
    
    public String getErrorTextCodeID(){
      return responseState.getErrorTextCodeID();
    }
    
    public int getStatus(){
      return responseState.getStatus();
    }

	public int getCreateResult() {
		return createResult;
	}

	public void setCreateResult(int createResult) {
		this.createResult = createResult;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	@Override
	public String toString() {
		return "Enroll{responseState=" + responseState + ", createResult="
				+ createResult + ", siteId=" + siteId + "}";
	}
    
}
