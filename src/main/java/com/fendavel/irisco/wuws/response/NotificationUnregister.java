package com.fendavel.irisco.wuws.response;

/**
 * Answer of a push notification unregistration: the envelope; ICAPI sets the status itself when the call
 * fails before an answer.
 */
public class NotificationUnregister extends ResponseJson {

	public void setStatus(int status) {
		getResponseState().setStatus(status);
	}
}
