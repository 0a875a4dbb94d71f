/*
 * Wraps a reply whose only content is its status block: fromJson rebuilds the shared ResponseState
 * from the top-level object, and the result and status getters read from it, with no "response"
 * payload parsed.
 */
package com.fendavel.irisco.wuws.response;

import org.json.JSONObject;

public class MSDHandle {

    private ResponseState responseState = new ResponseState();

    public void fromJson(JSONObject json) {

        responseState = new ResponseState();
        responseState.fromJson(json);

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

	@Override
	public String toString() {
		return "MSDHandle{responseState=" + responseState + "}";
	}
    
    

   
}
