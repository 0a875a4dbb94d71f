/*
 * Decides when a user login should produce a report about the server URL in use, and remembers the
 * stored URL in shared preferences. getInstance returns null until initialize runs.
 * reportUserLogin compares RGSystem's current URL with the stored one.
 */
package com.fendavel.iriscomodulelib;

import android.app.Application;
import android.content.Context;

import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

public class RGAnalytics {

    private final String TAG = RGAnalytics.class.getSimpleName();

    private static final String GOOGLE_ANALYTICS_ELAS_URL_KEY = "Settings.GOOGLE_ANALYTICS_ELAS_URL_KEY";

    // the single RGAnalytics instance
    private static RGAnalytics ANALYTIC = null;

    private Context mContext;

    /**
     * Throws if an instance already exists, so a second initialize call fails instead of replacing
     * the first instance.
     */
    private RGAnalytics() {
        if (ANALYTIC != null) {
            throw new IllegalStateException("Instance of ColorMap is already existed");
        }
    }

    public static void initialize(Application application) {
        ANALYTIC = new RGAnalytics();
        ANALYTIC.setContext(application);
    }

    public static RGAnalytics getInstance() {
        return ANALYTIC;
    }


    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private boolean isFirstTimeLogin() {

        return (DataStorageManager.getFromSharedPreferences(getContext(), GOOGLE_ANALYTICS_ELAS_URL_KEY) == null);
    }

    private String lastKnownElasUrl() {
        return DataStorageManager.getFromSharedPreferences(getContext(), GOOGLE_ANALYTICS_ELAS_URL_KEY);
    }

    private void saveLastKnoenElasUrl() {
        DataStorageManager.saveToSharedPreferences(getContext(), GOOGLE_ANALYTICS_ELAS_URL_KEY, RGSystem.getInstance().getElasURL());
    }

    /**
     * On the first login no URL is stored yet, so the method reports and stores the current one.
     * Later logins report only when the stored URL differs, ignoring case. The stored value is not
     * updated then, so each later login on a different URL reports again.
     */
    public void reportUserLogin() {

        if(isFirstTimeLogin()) {
            reportCustomUrl("", RGSystem.getInstance().getDefaultElasUrl(), RGSystem.getInstance().getElasURL());
            saveLastKnoenElasUrl();
        } else {
            if(lastKnownElasUrl() != null && !lastKnownElasUrl().equalsIgnoreCase(RGSystem.getInstance().getElasURL())) {
                reportCustomUrl("", RGSystem.getInstance().getDefaultElasUrl(), RGSystem.getInstance().getElasURL());
            }
        }
    }

    private void reportCustomUrl(String elasRegion, String defaultElasUrl, String usingElasUrl) {
    }
}
