/*
 * Collects the address part of a registration flow (country, state or province, city, street
 * address and zip code) and passes it on to the next step. onCreate reads the invitation key and
 * prior verify data from the arguments. onCreateView prefills the text fields, builds the country
 * and state pickers, and calls loadCountries, which may preselect a saved country and start
 * loadStates. loadStates fetches that country's states through ICAPI.execute and applies the
 * result on the UI thread. The Next button runs validateData, then gatherData and bundleData, and
 * hands the bundle to RegisterModule.navNext.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.LocationUser;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.UserVerifyGet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerifyYourDetailsAddressFragment extends Fragment {

    /**
     * Passed to RegisterModule.navNext so the module knows which step is moving forward.
     */
    public static final String TAG = "VerifyYourDetailsAddressFragment";

    private ImageButton mButtonBack;
    private Button mButtonNext;
    private EditText  mEditTextCity, mEditTextAddress, mEditTextZipCode;
    private RegisterModule mRegisterModule;
    private UserVerifyGet mUserVerifyGet;
    /**
     * Country objects kept index-for-index with the countries name list, with the placeholder
     * country at index 0.
     */
    private ArrayList<Country> mCountries;
    /**
     * States of the chosen country, rebuilt by loadStates; validateData and the enable check read
     * its size.
     */
    private ArrayList<String> mStates;

    /**
     * Invitation key taken from the arguments and forwarded unchanged in the next bundle.
     */
    private String mValidationKey;
    private ImageView mImageViewLoading;

    private MyOptionsPickerView countryPicker;
    private TextView textViewCountry;
    /**
     * Picker display names, filled in the same order as mCountries so a picker position indexes
     * both lists.
     */
    private ArrayList<String> countries =new ArrayList<String>();
    /**
     * Picker position of the chosen country; -1 means none has been picked yet, and 0 is the
     * placeholder entry.
     */
    private int selectedCountryPosition = -1;

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder country with id -1, shown as the first picker entry; gatherData also yields
        // -1 when nothing real is chosen.
        defaultCountry = new Country();
        defaultCountry.setId(-1);
        defaultCountry.setName(getString(R.string.country));
        if (getArguments() != null) {
            // Both argument keys are written back under the same names by bundleData, so they pass
            // through to the next step.
            mValidationKey = getArguments().getString("invitationIdentifier");
            mUserVerifyGet = getArguments().getParcelable("USER_VERIFY_PARCABLE");
        }
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    /**
     * Lets the text watchers reach the fragment's resources through a weak reference.
     */
    final WeakReference<VerifyYourDetailsAddressFragment> mWeakThis = new WeakReference(this);
    private TextView textViewState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verify_your_details_address, container, false);
        mButtonBack = (ImageButton) rootView.findViewById(R.id.imageButtonBackVerifyYourDetailsAddress);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarVerifyYourDetailsAddress);
        TextView textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitleVerifyYourDetailsAddress);
        TextView textViewDescription = (TextView) rootView.findViewById(R.id.textViewVerifyYourDetailsAddress);
        mEditTextCity = (EditText) rootView.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress = (EditText) rootView.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode = (EditText) rootView.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mButtonNext = (Button) rootView.findViewById(R.id.buttonNextRegisterFlow);
        mImageViewLoading = (ImageView) rootView.findViewById(R.id.imageViewLoading);
        textViewCountry = (TextView) rootView.findViewById(R.id.text_view_country);
        textViewState = (TextView) rootView.findViewById(R.id.text_view_state);

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());

        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets()));
        textViewDescription.setTypeface(typefaceLatoRegular);
        mEditTextCity.setTypeface(typefaceLatoRegular);
        mEditTextAddress.setTypeface(typefaceLatoRegular);
        mEditTextZipCode.setTypeface(typefaceLatoRegular);
        mButtonNext.setTypeface(typefaceLatoRegular);

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Prefills the free-text fields from verify data supplied earlier in the flow; country and
        // state are restored later by loadCountries and loadStates.
        if (null != mUserVerifyGet) {
            mEditTextCity.setText(mUserVerifyGet.getCity());
            mEditTextAddress.setText(mUserVerifyGet.getAddress());
            mEditTextZipCode.setText(mUserVerifyGet.getZipCode());
        }

        final WeakReference<VerifyYourDetailsAddressFragment> weakThis = new WeakReference<>(this);
        // Seeds the country list with only the placeholder until loadCountries replaces it with
        // the module's list.
        mCountries = new ArrayList<>();
        mCountries.add(0, defaultCountry);
        mStates = new ArrayList<>();

        ArrayList list= new ArrayList();
        for(int i = 0 ; i < mCountries.size() ; i++)list.add(mCountries.get(i).getName());

        // The country picker starts with the names list as it is now; loadCountries hands it the
        // full list later.
        countryPicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));
        countryPicker.setCyclic(false);
        countryPicker.setSelectOptions(0);
        countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int position, int option2, int options3) {
                try {
                    // The position indexes both countries and mCountries, which loadCountries
                    // fills in the same order; picking the placeholder at 0 loads states for id
                    // -1.
                    selectedCountryPosition = position;
                    textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
                    loadStates(mCountries.get(selectedCountryPosition).getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryPicker.show();
            }
        });

        // The state picker shows the states list, which loadStates clears and refills from the
        // fetched states.
        statePicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        statePicker.setSelectOptions(0);
        statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int position, int option2, int options3) {
                try {
                    // Stored for the picker only; gatherData reads the state from the label text,
                    // not from this index.
                    selectedStatePosition = position;
                    textViewState.setText(String.valueOf(states.get(selectedStatePosition)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        textViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statePicker.show();
            }
        });

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fragment through the weak reference so a click after release does
                // nothing.
                final VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment = weakThis.get();
                if (null == verifyYourDetailsAddressFragment) {
                    return;
                }
                verifyYourDetailsAddressFragment.getActivity().onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // validateData reports every problem itself, so the click just stops when any field
            // fails.
            if(!validateData())
            return;

                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The work runs in a Runnable handed to ICAPI.execute, so the fragment may
                        // already be gone; a cleared reference ends it.
                        final VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment = weakThis.get();
                        if (null == verifyYourDetailsAddressFragment) {
                            return;
                        }
                        DialogManager.getInstance().showLoadingDialog(verifyYourDetailsAddressFragment.getActivity(), verifyYourDetailsAddressFragment.getString(R.string.loading), mImageViewLoading);
                        RGSystem rgSystem = RGSystem.getInstance();
                        RGUser rgUser = RGUser.getInstance();

                        // Builds the UserInfo from the current field values; the loading dialog
                        // stays up while the next step is reached.
                        UserInfo userInfo = gatherData(verifyYourDetailsAddressFragment, rgSystem);

                        RegisterModule registerModule = RegisterModule.getInstance(verifyYourDetailsAddressFragment.getActivity());
                            Bundle bundle = bundleData(verifyYourDetailsAddressFragment, userInfo);

                             // Moves the flow forward with the invitation key, prior verify data
                             // and new UserInfo.
                             mRegisterModule.navNext(TAG, bundle);
                    }
                });
            }
        });
        // Each watcher checks its field again on every edit, so an error clears as soon as the
        // input becomes valid.
        mEditTextCity.addTextChangedListener(CityTextWatcher);
        mEditTextAddress.addTextChangedListener(AddressTextWatcher);
        mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);
        // DesignController
        DesignController designController = DesignController.getInstance(getActivity());
        if (null != designController) {
            // Custom styling is applied only for a non-default design controller; the default look
            // comes from the layout.
            if (!(designController instanceof DefaultDesignController)) {
                designController.setScreenBackground(rootView);
                designController.styleMainButton(mButtonNext);
                designController.setGeneralTextColor(textViewTitle);
                designController.setGeneralTextColor(textViewDescription);
                designController.styleEditText(mEditTextCity);
                designController.styleEditText(mEditTextAddress);
                designController.styleEditText(mEditTextZipCode);
                designController.styleProgressBar(progressBar);
                designController.styleProgressBar(mImageViewLoading);
            }
        }
        // Runs last because it fills the country picker and may call loadStates, which need both
        // pickers and textViewState set up.
        loadCountries();
        return rootView;
    }
    private MyOptionsPickerView statePicker;
    /**
     * Counter bumped by each loadStates call; a state response is applied only if it still matches
     * the latest value.
     */
    private int mStatesRequest;


    /**
     * Picker position of the chosen state.
     */
    private int selectedStatePosition;
    /**
     * Display list behind the state picker, refilled in step with mStates.
     */
    private ArrayList<String> states = new ArrayList<>();

    Country defaultCountry;

    @NonNull
    private Bundle bundleData(VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment, UserInfo userInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", verifyYourDetailsAddressFragment.mValidationKey);
        bundle.putParcelable("USER_VERIFY_PARCABLE", verifyYourDetailsAddressFragment.mUserVerifyGet);
        bundle.putParcelable("USER_INFO_PARCABLE", userInfo);
        return bundle;
    }

    @NonNull
    private UserInfo gatherData(VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment, RGSystem rgSystem) {

        UserInfo userInfo = rgSystem.getUserInfo();
        if (null == userInfo) {
            userInfo = new UserInfo();
        }
        if (null == userInfo.getLocation()) {
            userInfo.setLocation(new LocationUser());
        }
        userInfo.setName(verifyYourDetailsAddressFragment.mUserVerifyGet.getName());
        // The country id is found by comparing the label text with each country name, ignoring
        // case; with no match it stays -1. For example, a label of "spain" matches a country named
        // "Spain".
        int countryID=-1;
        String currentCountryName = (String)textViewCountry.getText();
        for(int i = 0 ; i<mCountries.size();i++){
           if(currentCountryName.equalsIgnoreCase(mCountries.get(i).getName())){
               countryID = mCountries.get(i).getId();
               break;
           }
       }
        userInfo.getLocation().setCountryId(countryID);
        // When the label still shows the state/province placeholder, an empty state is sent
        // instead of the placeholder text.
        if (textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province)))
            userInfo.getLocation().setState("");
        else
            userInfo.getLocation().setState(textViewState.getText().toString());

        userInfo.getLocation().setTown(mEditTextCity.getText().toString());
        userInfo.getLocation().setAddress1(mEditTextAddress.getText().toString());
        userInfo.getLocation().setZipCode(mEditTextZipCode.getText().toString());
        userInfo.getLocation().setTimeZoneId(userInfo.getLocation().getTimeZoneId());
        userInfo.getLocation().setPhone1(verifyYourDetailsAddressFragment.mUserVerifyGet.getPhone());

        return userInfo;
    }

    private boolean validateData() {
        // Checks every field without stopping at the first failure, so all errors show at once;
        // the result is true only when none fail.
        boolean didError =false;
        if(textViewCountry != null) {
            // Catches both the placeholder (position 0) and no choice at all (-1).
            if ( selectedCountryPosition <= 0) {
                didError=true;
                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_country), null);

            }
            // A state is required only when the country has more than one state loaded. The label
            // still showing either prompt text counts as no choice.
            if((mStates.size()>1 ) && (textViewState.getText().toString().equalsIgnoreCase(getString(R.string.choose_state))||textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province)))){
                didError =true;
                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_state), null);
            }
        }
        if(mEditTextCity != null) {
            if (!isValidTextInput(mEditTextCity.getText().toString())) {
                didError = true;
                mEditTextCity.setError(getActivity().getString(R.string.empty_city));
            } else {
                mEditTextCity.setError(null, null);
            }
        }
        if(mEditTextAddress != null){
            if (!isValidTextInput(mEditTextAddress.getText().toString())){
                didError =true;
                    mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
            }else{
                mEditTextAddress.setError(null, null);
            }
        }
        if(mEditTextZipCode != null){
            if (!isValidTextInput(mEditTextZipCode.getText().toString())){
                didError =true;
                mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
            }else{
                mEditTextZipCode.setError(null, null);
            }
        }
        return !didError;
    }
    private void showErrorToUser(FragmentActivity activity, String errorTitle, String errorText) {
        // The activity is null once the fragment is detached; then no dialog can be shown, so
        // nothing is reported.
        if (null == activity) {
            return;
        }
        DialogManager.getInstance().showErrorDialog(activity, errorTitle, errorText);
    }
    /**
     * Posts to the UI thread and, when the login container already holds a fragment, replaces it
     * with the account-verified screen.
     */
    private void accountVerified() {
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = weakActivity.get();
                if (null == activity) {
                    return;
                }
                AccountVerifiedFragment accountVerifiedFragment = new AccountVerifiedFragment();
                final FragmentManager fm = activity.getSupportFragmentManager();
                if (null != fm.findFragmentById(R.id.relativeLayoutRootLogin)) {
                    fm.beginTransaction().replace(R.id.relativeLayoutRootLogin, accountVerifiedFragment).commit();
                } else {
                    fm.beginTransaction().show(accountVerifiedFragment);
                }

            }
        });
    }




    /**
     * Accepts 1 to 64 characters. For example, "" fails, a 64-character string passes and a
     * 65-character string fails. Whitespace counts as content, so "  " passes.
     */
    private boolean isValidTextInput(String text){
        return (text.length() >= 1) &&  (text.length() <= 64);
    }

    private TextWatcher CityTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any shown error is cleared while the edit is in progress; afterTextChanged then
            // decides whether to show it again.
            mEditTextCity.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextCity.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String cityString = mEditTextCity.getText().toString();
            String errorText = null;
            if(!isValidTextInput(cityString)){
                // The error text comes through the weak reference; the watcher is attached only to
                // this fragment's own field.
                errorText = mWeakThis.get().getResources().getString(R.string.empty_city);
            }

            // Passing null clears the error, so valid text shows no message.
            mEditTextCity.setError(errorText);
        }
    };


    private TextWatcher AddressTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String addressString = mEditTextAddress.getText().toString();
            String errorText = null;
            if(!isValidTextInput(addressString)){
                // Same rule as the city field: any length outside 1 to 64 shows the empty-address
                // message.
                errorText = mWeakThis.get().getResources().getString(R.string.empty_address);
            }

            mEditTextAddress.setError(errorText);
        }
    };


    private TextWatcher ZipCodeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String zipCodeString = mEditTextZipCode.getText().toString();
            String errorText = null;
            if(!isValidTextInput(zipCodeString)){
                // Same rule as the city field: any length outside 1 to 64 shows the empty-zip-code
                // message.
                errorText = mWeakThis.get().getResources().getString(R.string.empty_zipcode);
            }

            mEditTextZipCode.setError(errorText);
        }
    };


    private void loadCountries(){
        if (mRegisterModule != null) {
            // Takes the country list from RegisterModule and puts the placeholder in front, so
            // picker position 0 is always the placeholder.
            mCountries = mRegisterModule.getCountries();
            mCountries.add(0, defaultCountry);
            DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
            int sizeCountry = 0;
            if (mCountries != null)
                sizeCountry = mCountries.size();
            // Rebuilds the names list in the same order as mCountries, so a picker position
            // indexes both.
            countries.clear();
            for(int i = 0 ; i < sizeCountry ; i++){
                countries.add(mCountries.get(i).getName());
            }
            countryPicker.setPicker(countries);

            // Preselects the country saved in the verify data by id. For example, if that id sits
            // at index 3 of mCountries, which counts the placeholder, the picker opens on row 3
            // and that country's states are loaded.
            if (mUserVerifyGet != null) {
                int index = 0;
                boolean isFound = false;
                for(int i = 0; i < mCountries.size() ; i++){
                    if(mCountries.get(i).getId() == mUserVerifyGet.getCountryId()){
                        index = i;
                        isFound = true;
                        break;
                    }
                }
                if(isFound) {
                    countryPicker.setSelectOptions(index);
                    loadStates(mUserVerifyGet.getCountryId());
                }
            }
            // The dialog is dismissed here, while loadStates, if called above, opens its own
            // dialog.
            DialogManager.getInstance().dismissDialog();


        }
    }

    /**
     * Builds a list holding only the state/province placeholder.
     */
    private void initStatesArray() {
        mStates = new ArrayList<String>();
        mStates.add(getString(R.string.state_province));
    }

    private void loadStates(final int countryId) {
        // Clears the old states at once, so validateData sees no states while the new ones load.
        mStates.clear();
        if (textViewState != null) {
            states.clear();
            states.addAll(mStates);
            // Disables the state label and shows the placeholder until the response decides
            // whether states exist.
            shouldEnableState(false);
            textViewState.setText(getString(R.string.state_province));
            statePicker.setPicker(states);

        }

        final WeakReference<VerifyYourDetailsAddressFragment> weakThis = new WeakReference<>(this);
        // Tags this request. For example, choosing country A (request 1) then B (request 2) means
        // a late reply for A is dropped because 1 no longer equals mStatesRequest.
        final int request = ++mStatesRequest;
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment = weakThis.get();
                if (null == verifyYourDetailsAddressFragment) {
                    return;
                }
                final RGSystem rgSystem = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();
                // Fetches the states for the country from the service URL held by RGSystem; the
                // fetch runs in the Runnable passed to ICAPI.execute.
                final StateIndex stateIndex = icapi.stateIndex(rgSystem.getElasURL(), countryId);

                // A failed response leaves both lists empty, so the state label stays disabled.
                final boolean statesLoaded = !ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText());
                FragmentActivity activity = verifyYourDetailsAddressFragment.getActivity();
                if (null == activity) {
                    return;
                }
                // The result is posted to the UI thread only when ICAPI allows a response to reach
                // both this fragment and its activity.
                if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final VerifyYourDetailsAddressFragment verifyYourDetailsAddressFragment1 = weakThis.get();
                            if (null == verifyYourDetailsAddressFragment1 || request != mStatesRequest) {
                                return;
                            }
                            if (statesLoaded) {
                                // mStates and states get the same entries in the same order, so a
                                // picker index matches in both.
                                mStates.addAll(stateIndex.getStates());
                                states.addAll(stateIndex.getStates());
                            }
                            statePicker.setPicker(states);
                            // The state label is enabled only when at least two states came back;
                            // otherwise it stays disabled and shows the placeholder.
                            if (verifyYourDetailsAddressFragment1.mStates.size() > 1) {
                                shouldEnableState(true);
                            } else {

                                shouldEnableState(false);
                                verifyYourDetailsAddressFragment1.textViewState.setText(getResources().getString(R.string.state_province));
                            }
                            // Restores the state saved in the verify data by exact, case-sensitive
                            // name match, moving the picker to that row.
                            if (mUserVerifyGet != null && mUserVerifyGet.getState() != null && !mUserVerifyGet.getState().isEmpty()) {
                                for (int i = 0; i < mStates.size(); i++) {
                                    if (mUserVerifyGet.getState().equals(mStates.get(i))) {
                                        statePicker.setSelectOptions(i);
                                        break;
                                    }
                                }
                            }
                            DialogManager.getInstance().dismissDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches the state label between enabled with white text and disabled with gray text, so it
     * cannot be clicked while disabled.
     */
    private void shouldEnableState(boolean shouldEnable) {
        if (shouldEnable) {
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        } else {
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }

}
