/*
 * Wraps a reply that carries only its status block: fromJson rebuilds the shared ResponseState
 * from the top-level object, and result, status, error text and the list of validation errors are
 * all read from it.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.ValidationError;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSDSetup {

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
    
    /**
     * Returns whatever the current ResponseState holds, so its contents change after each fromJson
     * call.
     */
    public ArrayList<ValidationError> getValidationErrors() {
		return responseState.getValidationErrors();
	}
    
    public String getErrorText(){
      return responseState.getErrorText();
    }
    
    public int getStatus(){
      return responseState.getStatus();
    }

	@Override
	public String toString() {
		return "MSDSetup{responseState=" + responseState + "}";
	}
}
