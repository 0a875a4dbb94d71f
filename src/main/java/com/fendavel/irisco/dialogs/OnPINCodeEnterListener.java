/*
 * Callback for a correct PIN entry or a cancelled PIN prompt.
 */
package com.fendavel.irisco.dialogs;

public interface OnPINCodeEnterListener {

	void onCorrectPINCodeEntered();

	void onPINCodeCancel();

}
