/*
 * Handles the result of the PIN dialog that opens when the biometrics switch in SettingsFragment
 * is turned off. A correct PIN keeps the switch off and clears the stored PIN data. Cancelling
 * turns the switch back on.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

class DisablePinCodeListener implements OnPINCodeEnterListener {
    final SettingsFragment fragment;

    DisablePinCodeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCorrectPINCodeEntered() {
        // Setting isDisable before unchecking makes the fragment's switch listener skip its
        // PIN-dialog branch. That branch runs only while isDisable is false.
        fragment.isDisable.set(true);
        fragment.mToggleButton.setChecked(false);

        DataStorageManager dataStorage = new DataStorageManager(ConstantsRisco.getActivity());
        // The per-user "prefpincode" entry is overwritten with an empty value. setPincodeEmpty
        // then deletes each site's entry.
        dataStorage.saveFoggyData("prefpincode", "", RGUser.getInstance().getUserName());
        fragment.setPincodeEmpty();
    }

    @Override
    public void onPINCodeCancel() {

        // isDisable is still false here, so the switch listener takes neither branch when the
        // switch turns back on.
        fragment.mToggleButton.setChecked(true);
    }
}
