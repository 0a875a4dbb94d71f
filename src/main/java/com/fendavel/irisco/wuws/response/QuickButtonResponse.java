/*
 * Carries the outcome of a quick-button action for display: a message, whether to show visual
 * feedback, and whether the action succeeded. All three are set in the constructor and can be
 * changed through setters.
 */
package com.fendavel.irisco.wuws.response;

public class QuickButtonResponse {
	private String displayMessage;
	private boolean displayVisualFeedback;
	private boolean isSuccess;

	/**
	 * There are no defaults: every field comes from the caller, and a null message is stored as
	 * given.
	 */
	public QuickButtonResponse(String displayMessage, boolean displayVisualFeedback, boolean isSuccess) {
		this.displayMessage = displayMessage;
		this.displayVisualFeedback = displayVisualFeedback;
		this.isSuccess = isSuccess;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	public boolean isDisplayVisualFeedback() {
		return displayVisualFeedback;
	}

	public void setDisplayVisualFeedback(boolean displayVisualFeedback) {
		this.displayVisualFeedback = displayVisualFeedback;
	}

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
