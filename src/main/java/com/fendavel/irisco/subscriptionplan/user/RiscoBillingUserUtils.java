/*
 * Records on the device, through DataStorageManager's foggy data store under a fixed key and the
 * app-name string, the name of a user who paid, and reports whether any such name is stored. One
 * lazily created singleton holds the storage manager.
 */
package com.fendavel.irisco.subscriptionplan.user;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

public class RiscoBillingUserUtils {
    private DataStorageManager dsm;
    private static final String BILLING_STATE = "BILLING_STATE";
    private static RiscoBillingUserUtils instance;

    public static synchronized RiscoBillingUserUtils getInstance() {
        if (instance == null) {
            instance = new RiscoBillingUserUtils();
        }

        return instance;
    }

    /**
     * If creating the DataStorageManager throws, the exception is only logged and dsm stays null
     * for later calls.
     */
    private RiscoBillingUserUtils() {
        try {
            dsm = new DataStorageManager(RiscoApplication.getCurrentInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAnyPaidOnTheDevice(String userName) {
        String res = dsm.getFoggyData(BILLING_STATE, RiscoApplication.getCurrentInstance().getString(R.string.name_of_app));

        // By the precedence of && over ||, this is true exactly when a stored value exists,
        // whatever userName is passed in.
        return res != null && !res.equalsIgnoreCase(userName) || res != null;
    }

    public void markPayedBy(String userName) {
        dsm.saveFoggyData(BILLING_STATE, userName, RiscoApplication.getCurrentInstance().getString(R.string.name_of_app));
    }
}
