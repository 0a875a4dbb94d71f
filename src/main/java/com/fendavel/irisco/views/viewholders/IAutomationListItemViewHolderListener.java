/*
 * Callbacks from an automation row: a door lock press with 0 for unlock or 1 for lock, an on/off
 * toggle, and a pulse tap.
 */
package com.fendavel.irisco.views.viewholders;

import com.fendavel.irisco.wuws.model.UtilityOutput;

public interface IAutomationListItemViewHolderListener {
    void onDoorLockButtonPressed(UtilityOutput model, int lastCommand);

    void onCheckedChanged(UtilityOutput model, boolean isChecked);

    void onClick(UtilityOutput model);
}
