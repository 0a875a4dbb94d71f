/*
 * Callbacks for a request's outcome, as a result object, a failure, or a raw string.
 */
package com.fendavel.irisco.wuws;

public interface ICAPIListener {
  public void onRequestDone(Object response);

  public void onRequestFailed(String string, Object response);
  
  public void onErrorResponse(String response);
  
  public void onResponse(String response);
}
