/*
 * Coordinates a multi-step registration process as a single shared instance that holds the current
 * activity, the registration key and the enrollment being built. Callers create or get the
 * instance, call registerToFlow to map an incoming type code to a flow type, then call startFlow,
 * which picks the matching iRegisterFlow, hands it this module and starts it. Flows drive screens
 * through navNext and the fragment helpers. prefetchData fills the country and time zone lists
 * through ICAPI and reports back once both lists are done; finish clears the state and the shared
 * instance.
 */
package com.fendavel.irisco.flows.register;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.model.Timezone;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.irisco.wuws.response.UserVerifyGet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;

public class RegisterModule {

    private static final String TAG = RegisterModule.class.getName();

    protected FragmentActivity mActivity;

    @NonNull
    protected String incomingType;

    @NonNull
    protected String mRegKey;

    /**
     * Registration keys that startFlow must refuse. A key found here makes startFlow dismiss the
     * current dialog and return before any flow is chosen.
     */
    protected ArrayList<String> burnedKeys = new ArrayList<>();

    // region Listeners Vars
    public interface IRegisterModule {
        void nextAction();
        boolean isBackAllowed();
    }
    // endregion Listeners Vars

    public enum flowType {
        AccountVerification,
        Invitation4Owner,
        EndUserSelfRegistration,
        SelfRegistrationConfirmation
    }

    /**
     * Data fields left for flows to fill and for screens to read through the getters below.
     */
    protected UserInvitationInfo inviteOwnerInfo;
    protected UserInvitationInfo inviteInstallerInfo;
    protected UserVerifyGet mAccountUserVerifyGet;

    /**
     * Process-wide instance. It is replaced by createInstance and cleared by finish.
     */
    private static RegisterModule INSTANCE = null;

    private iRegisterFlow mCurrentFlow;

    private flowType mRegFlowType;

    private Enroll mEnrollToSubmit;

    private ArrayList<Country> mCountries;
    private ArrayList<Timezone> mTimezones;
    private ArrayList<String> mStates;

    // region Initiation and New Commend
    private RegisterModule(FragmentActivity _activity) {
        this.mActivity = _activity;
    }

    /**
     * Returns the existing instance when there is one, even if it was built with a different
     * activity. The given activity is used only when no instance exists yet.
     */
    public static RegisterModule getInstance(@NonNull FragmentActivity _activity) {
        if (INSTANCE == null) {
            INSTANCE = new RegisterModule(_activity);
        }
        return INSTANCE;
    }

    @NonNull
    public static RegisterModule createInstance(@NonNull FragmentActivity _activity) {
        if (INSTANCE != null) {
            INSTANCE.finish();
        }
        INSTANCE = new RegisterModule(_activity);
        return INSTANCE;
    }

    /**
     * Stores the type and key, then maps the type code to a flow: "4" and "5" give
     * Invitation4Owner, "12" SelfRegistrationConfirmation, "14" AccountVerification. Any other
     * code leaves mRegFlowType unchanged, and startFlow relies on it having been set.
     */
    public void registerToFlow(@NonNull String incomingType, @NonNull String regKey) {
        this.incomingType = incomingType;
        this.mRegKey = regKey;
        if (incomingType != null) {
            switch (incomingType) {
                case "4":
                case "5":
                    mRegFlowType = flowType.Invitation4Owner;
                    break;
                case "12":
                    mRegFlowType = flowType.SelfRegistrationConfirmation;
                    break;
                case "14":
                    mRegFlowType = flowType.AccountVerification;
                    break;
                case "EndUserSelfRegistration":
                    mRegFlowType = flowType.EndUserSelfRegistration;
                    break;
            }
        }
    }

    /**
     * Logs every refused key, which helps trace why a start was skipped.
     */
    public void startFlow() {
        for (String key : burnedKeys) {
            LogDebug.i(TAG, "startFlow() key:: " + key);
        }

        if (burnedKeys.contains(mRegKey)) {
            LogDebug.i(TAG, "startFlow() NO:: " + mRegKey);
            DialogManager.getInstance().dismissDialog();
            LogDebug.i(TAG, "Already handeled");
            return;
        }

        // Builds the enrollment before the flow starts, so the flow can read it through
        // getEnrollToSubmit.
        mEnrollToSubmit = getEnrollToSubmit();

        switch (mRegFlowType) {
            case Invitation4Owner:
                mCurrentFlow = FlowEndUserInvitationAsOwner.getInstance();
                break;
            case SelfRegistrationConfirmation:
                mCurrentFlow = FlowUserSelfRegistrationConfirmation.getInstance();
                break;
            case AccountVerification:
                mCurrentFlow = FlowUserAccountVerification.getInstance();
                break;
            case EndUserSelfRegistration:
                mCurrentFlow = FlowEndUserSelfRegistration.getInstance();
                break;
        }

        // setModule must come before startFlow so the flow can reach this module while it starts.
        if (mCurrentFlow != null) {
            mCurrentFlow.setModule(this);
            mCurrentFlow.startFlow();
        }

    }
    // endregion Initiation and New Commend

    // region Public Methods
    public void navNext(String target,Bundle bundle){
        if (mCurrentFlow == null) {
            return;
        }

        mCurrentFlow.nextStep(target,bundle);
    }

    /**
     * Replaces the content of the login root layout on the UI thread, without adding to the back
     * stack. It returns quietly once finish() has cleared the activity.
     */
    protected void showFrag(final Fragment _frag) {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.relativeLayoutRootLogin, _frag).commit();
            }
        });
    }

    protected void showFragAndBackStack(final Fragment _frag, final String _frgTAG) {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tag is compared ignoring case. "LoginFragment" opens LoginActivity and
                // finishes this activity instead of showing the fragment passed in.
                if (_frgTAG.equalsIgnoreCase("LoginFragment")) {
                    Intent i = new Intent(mActivity,
                            LoginActivity.class);
                    mActivity.startActivity(i);
                    mActivity.finish();
                } else {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

                    transaction.replace(R.id.relativeLayoutRootLogin, _frag, _frgTAG);

                    // The fragment goes on the back stack under its tag only when the transaction
                    // permits it. Committing with state loss allowed keeps the commit from failing
                    // after the activity has saved its state.
                    if (transaction.isAddToBackStackAllowed()) {
                        transaction.addToBackStack(_frgTAG);
                    }

                    transaction.commitAllowingStateLoss();
                }

            }
        });
    }

    // region Interfaces Methods

    /**
     * Prefetch Data from ICAPI and provide listeners in case you wait for the data
     *     before showing to the user
     *
     * @param dataLodedListener : Listener Will be Fired in case of all the needed data are loaded
     */
    private boolean isTimeZonesLoadCompleted = false;
    /**
     * The two flags are reset on every prefetch. Each callback reads the other flag, so the
     * listener fires once the second list is done.
     */
    private boolean isCountryLoadCompleted = false;

    /**
     * RGUser and RGSystem are created here when missing, which getEnrollToSubmit and both fetch
     * methods depend on. Without a listener, any callbacks set by an earlier call stay in place.
     */
    public void prefetchData(final iDone dataLodedListener) {
        isTimeZonesLoadCompleted = false;
        isCountryLoadCompleted = false;

        if (RGUser.getInstance() == null) {
            RGUser.initialize(mActivity);
        }

        if (RGSystem.getInstance() == null) {
            String defaultNumber = mActivity.getString(R.string.default_emergency_number);
            // Three specific package names use the ARC number as the default instead of the
            // emergency number.
            if (mActivity.getPackageName().equals("com.falckalarmno") ||
                    mActivity.getPackageName().equals("com.falckalarmdk") ||
                    mActivity.getPackageName().equals("com.fendavel.falc.falclarm")) {
                defaultNumber = mActivity.getString(R.string.default_arc_number);
            }
            RGSystem.initialize(mActivity, mActivity.getString((R.string.elas_url)),
                    defaultNumber);
        }

        if (dataLodedListener != null) {
            this.reqTimeZone = new iTimeZone() {
                @Override
                public ArrayList<Timezone> timeZonesLoaded() {
                    // Fires the listener only when countries already finished, then marks time
                    // zones done. If countries finish later, their callback sees this flag and
                    // fires instead.
                    if (isCountryLoadCompleted) {
                        dataLodedListener.onDataLoaded();
                    }

                    isTimeZonesLoadCompleted = true;

                    return mTimezones;
                }
            };

            this.reqCountry = new iCountries() {
                @Override
                public ArrayList<Country> countriesLoaded() {
                    if (isTimeZonesLoadCompleted) {
                        dataLodedListener.onDataLoaded();
                    }

                    isCountryLoadCompleted = true;

                    return mCountries;
                }
            };
        }

        fetchCountries();
        fetchTimeZones();
    }

    private iTimeZone reqTimeZone;
    private void fetchTimeZones() {
        // The list is replaced before the request runs, so getTimezones returns an empty list
        // until pages arrive.
        prepareTimeZone();

        final int pageSize = 500;

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGSystem system = RGSystem.getInstance();

                ICAPI objTimeZone = new ICAPI();
                int pageIndex = 0;
                // The first request asks for 500 rows from offset 0.
                TimezoneIndex timezoneIndex = objTimeZone.timezoneIndex(system.getElasURL(), pageSize, pageIndex * pageSize);

                boolean isError = ICAPI.isError(mActivity, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
                // The loop keeps adding pages while the server total is larger than what has been
                // collected. It stops on the first error ICAPI.isError reports.
                while (!isError && timezoneIndex.getTotalRows() > mTimezones.size()) {
                    mTimezones.addAll(timezoneIndex.getTimezones());

                    // Stops as soon as the total is reached, so no extra request is made after the
                    // last page.
                    if (timezoneIndex.getTotalRows() <= mTimezones.size()) {
                        break;
                    }

                    pageIndex++;

                    // For the second page pageIndex is 1, so this asks for a size of 1000 at
                    // offset 500. The size argument grows by 500 on each page.
                    timezoneIndex = objTimeZone.timezoneIndex(system.getElasURL(), pageSize * (pageIndex + 1), pageIndex * pageSize);

                    isError = ICAPI.isError(mActivity, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
                }

                // Runs even after an error, so the listener can still fire with a partial list.
                if (reqTimeZone != null) {
                    reqTimeZone.timeZonesLoaded();
                }
            }
        });
    }

    private iCountries reqCountry;
    private void fetchCountries() {
        // Also resets the states list, which always starts with the state/province placeholder
        // string.
        prepareCountryState();

        final int pageSize = 500;

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGSystem system = RGSystem.getInstance();
                ICAPI objCountry = new ICAPI();
                int pageIndex = 0;
                CountryIndex countryIndex = objCountry.countryIndex(system.getElasURL(), pageSize, pageIndex * pageSize);

                boolean isError = ICAPI.isError(mActivity, countryIndex.getResponseState(), countryIndex.getErrorText());
                // Besides the total-row and error checks, pageIndex <= 10 caps the loop at 11
                // added pages, for example 5500 rows at 500 per page. One more request is made
                // after the last page is added.
                while (!isError && countryIndex.getTotalRows() > mCountries.size() && pageIndex <= 10) {
                    mCountries.addAll(countryIndex.getArrayCountries());

                    pageIndex++;

                    // Same size and offset scheme as the time zone fetch.
                    countryIndex = objCountry.countryIndex(system.getElasURL(), pageSize * (pageIndex + 1), pageIndex * pageSize);

                    isError = ICAPI.isError(mActivity, countryIndex.getResponseState(), countryIndex.getErrorText());
                }

                if (reqCountry != null) {
                    reqCountry.countriesLoaded();
                }
            }
        });
    }

    private void prepareTimeZone() {
        mTimezones = new ArrayList<>();
    }

    private void prepareCountryState() {
        mCountries = new ArrayList<>();
        mStates = new ArrayList<>();
        mStates.add(mActivity.getString(R.string.state_province));
    }
    // endregion Prefetch Data
    // endregion Public Methods

    public void finish() {
        // Once the activity is null, showFrag and showFragAndBackStack do nothing, and a later
        // getInstance builds a new module.
        mActivity = null;
        mRegFlowType = null;

        mEnrollToSubmit = null;

        if (mCurrentFlow != null) {
            mCurrentFlow.finish();
        }

        INSTANCE = null;
    }


    @NonNull
    public Enroll getEnrollToSubmit() {
        if (mEnrollToSubmit == null) {
            mEnrollToSubmit = new Enroll();
            mEnrollToSubmit.setAppId("eu-risco");
            mEnrollToSubmit.setLangId(RGUser.getInstance().getLanguageCode());
            mEnrollToSubmit.setPostRegistrationBaseUrl(RGSystem.getInstance().getElasURL());
        }

        return mEnrollToSubmit;
    }

    public ArrayList<Country> getCountries() {
        return mCountries;
    }

    public ArrayList<Timezone> getTimezones() {
        return mTimezones;
    }

    public UserInvitationInfo getInviteOwnerInfo() {
        return inviteOwnerInfo;
    }

    public UserInvitationInfo getInviteInstallerInfo() {
        return inviteInstallerInfo;
    }

    public UserVerifyGet getAccountUserVerifyGet() {
        return mAccountUserVerifyGet;
    }

    // region Inner Interfaces
    public interface iDone{
        void onDataLoaded();
    }

    /**
     * The return value is ignored by the fetch code, which calls this only as a completion signal.
     */
    public interface iTimeZone{
        ArrayList<Timezone> timeZonesLoaded();
    }

    public interface iCountries{
        ArrayList<Country> countriesLoaded();
    }
    // endregion Inner Interfaces

    public interface iRiscoModuleMethods{
        void initRegisterModule();
        void submitNextAction();
        void fillUIData();
    }

    /**
     * Each flow singleton chosen in startFlow is used through this contract: it receives the
     * module via setModule and is then started. It later gets nextStep calls from navNext and
     * finish from the module's finish.
     */
    public interface iRegisterFlow {
        void startFlow();
        void navigateTo(String _target,Bundle bundle);
        void nextStep(String _target,Bundle bundle);
        String computeNextStep(String _target);
        void submitData();
        void setModule(RegisterModule mRegisterModule);
        void finish();
        void endFlow();
    }
}
