/*
 * Shows an end-user licence agreement dialog when needed. shouldShowEULA compares the version code
 * stored at the last acceptance with the installed one and checks a stored acceptance flag.
 * Agreeing saves both values, so the dialog stays away until the version code changes; cancelling
 * finishes the activity. Back presses and outside taps cannot dismiss the dialog, so one of the
 * two buttons must be chosen.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

public class RiscoEULA {

    private final String TAG = "RISCo_EULA";
    /**
     * Preference keys: one holds the version code accepted last, the other holds the acceptance
     * flag "1".
     */
    private final String VERSION_NUMER_KEY = "Settings.VERSION_NUMBER_EULA_KEY";
    private final String IRISCO_EULA_KRY = "irisco_eula";
    private Activity mActivity;

    public RiscoEULA(Activity activity)
    {
        mActivity=activity;
    }

    /**
     * Returns null when the package cannot be found, after printing the stack trace.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public void  show() {

        if (shouldShowEULA()){
            PackageInfo versionInfo = getPackageInfo();

            // The title joins the app name, " v" plus versionName, and the terms heading.
            String title = mActivity.getString(R.string.name_of_app) + " v" + versionInfo.versionName + " "+mActivity.getString(R.string.terms_and_conditions);
            String message = mActivity.getString(R.string.eula);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveEULAWasAccepted();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    });
            builder.create().show();
        }
    }

    private int getAppVersion() {
        try {
            // Uses versionCode as the version that is compared; a missing package becomes a
            // RuntimeException rather than a fallback value.
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

     private  void saveEULAWasAccepted(){

        DataStorageManager.saveToSharedPreferences(mActivity, IRISCO_EULA_KRY, "1");
        // The version code is stored as a decimal string so shouldShowEULA can compare it with
        // string equality.
        DataStorageManager.saveToSharedPreferences(mActivity,VERSION_NUMER_KEY,""+getAppVersion());

    }

    private boolean shouldShowEULA() {
        boolean shouldShow;
        String eula_version_number = DataStorageManager.getFromSharedPreferences(mActivity,VERSION_NUMER_KEY);
        String current_version_number = ""+getAppVersion();

        // Example: a stored "41" against an installed 42 compares unequal, so the agreement shows
        // again even when the flag is "1"; a missing stored value also shows it.
        if (eula_version_number==null || !eula_version_number.equals(current_version_number) ){
            shouldShow=true;
        }else {//eula_version_number equals current_version_number
             String irisco_eula_value = DataStorageManager.getFromSharedPreferences(mActivity, IRISCO_EULA_KRY);
            if (irisco_eula_value==null || !irisco_eula_value.equals("1")){
              shouldShow=true;
            }else {
                shouldShow=false;
            }
        }
        return  shouldShow;


    }

}
