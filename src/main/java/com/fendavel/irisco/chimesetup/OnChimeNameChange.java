package com.fendavel.irisco.chimesetup;

/**
 * Receives the chime rename result: either the entered name or a cancel.
 */
public interface OnChimeNameChange {
    void onChangeName(String name);
    void onCancel();
}
