/*
 * Collects the address step of a registration (country, state, city, street address and zip code)
 * and writes the choices into the shared Enroll object held by RegisterModule. Countries come from
 * RegisterModule, and are prefetched on the first tap if the list is empty. Choosing a country
 * starts a background state lookup through ICAPI, whose result refills the state picker on the UI
 * thread. onCreate reads the arguments, onCreateView builds the views and both pickers, and
 * onResume loads countries and pre-fills fields, so the pickers must exist before onResume runs.
 * Next validates, copies the fields into the Enroll, bundles them and asks RegisterModule to move
 * on.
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

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ContactDetails;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RegisterUserAddressFragment extends Fragment
{
    public static final String TAG = "RegisterUserAddressFragment";

    /**
     * Names shown by the country picker, kept in the same order as mCountries so a picker row
     * index maps straight to the matching Country.
     */
    private ArrayList<String> countries = new ArrayList<String>();
    private ArrayList<Country> mCountries;
    /**
     * -1 means no country chosen yet; only the country picker callback changes it, and
     * validateData blocks Next while it stays -1.
     */
    private int selectedCountryPosition = -1;

    /**
     * List handed to the state picker; loadStates clears and refills it in place and calls
     * setPicker again after each refill.
     */
    private ArrayList<String> states = new ArrayList<String>();
    /**
     * Mirror of the state names used for counting and matching; more than one entry means the user
     * must pick a state.
     */
    private ArrayList<String> mStates;
    private int selectedStatePosition;

    private EditText mEditTextCity;
    private EditText mEditTextAddress;
    private EditText mEditTextZipCode;
    private TextView textViewCountry;
    private TextView textViewState;
    private ImageView mImageViewState;
    private Button mButtonNext;

    private String mInvitationIdentifier;

    /**
     * Starts from the arguments, but the picker callbacks and gatherUserData replace it with
     * RegisterModule.getEnrollToSubmit(), so edits land on the module's shared object.
     */
    private Enroll mEnrollToSubmit;
    private RegisterModule mRegisterModule;

    private ImageButton mButtonBack;
    private ImageView mImageViewLoading;
    private UserInvitationInfo mUserInvitationInfo;
    private MyOptionsPickerView countryPicker;
    private MyOptionsPickerView statePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_register_user_details_address, container, false);

        mButtonBack = result.findViewById(R.id.imageButtonBackVerifyYourDetailsAddress);
        ProgressBar progressBar = result.findViewById(R.id.progressBarVerifyYourDetailsAddress);
        TextView textViewTitle = result.findViewById(R.id.textViewTitleVerifyYourDetailsAddress);
        TextView textViewSubTitle = result.findViewById(R.id.textViewSubTitleVerifyYourDetailsAddress);
        mImageViewState = result.findViewById(R.id.spinnerStateVerifyYourDetailsAddress_seperator);
        mEditTextCity =  result.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress =  result.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode =  result.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mButtonNext =  result.findViewById(R.id.buttonNextRegisterFlow);
        mImageViewLoading = result.findViewById(R.id.imageViewLoading);
        textViewCountry = result.findViewById(R.id.text_view_country);
        textViewState = result.findViewById(R.id.text_view_state);
        // Both fonts are loaded from the activity's assets, so the fragment must be attached when
        // the view is created.
        Typeface fontLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface fontLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        textViewTitle.setTypeface(fontLatoBold);
        textViewSubTitle.setTypeface(fontLatoBold);
        mEditTextCity.setTypeface(fontLatoRegular);
        mEditTextAddress.setTypeface(fontLatoRegular);
        mEditTextZipCode.setTypeface(fontLatoRegular);
        mButtonNext.setTypeface(fontLatoRegular);
        textViewCountry.setTypeface(fontLatoRegular);
        textViewState.setTypeface(fontLatoRegular);
        FragmentActivity activity = getActivity();
        // Only the platform ActionBar is hidden here, and only when the activity has one.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        // Country data starts empty; loadCountries in onResume, or the first tap on the country
        // field, fills both lists.
        mCountries = new ArrayList<>();
        countries.clear();

        initStatesArray();

        // The state field stays disabled and gray until a lookup returns more than one state.
        shouldEnableState(false);

        // Weak references let the click and async callbacks return early when the fragment or
        // activity has been collected, rather than keeping them reachable.
        final WeakReference<RegisterUserAddressFragment> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        mButtonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RegisterUserAddressFragment strongThis = weakThis.get();
                if (strongThis == null)
                    return;

                // Back hands over to the activity's own back handling, which leaves this step.
                getActivity().onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(nextClickListener);

        mEditTextCity.addTextChangedListener(CityTextWatcher);

        mEditTextAddress.addTextChangedListener(AddressTextWatcher);

        mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);

        // Only a non-default design controller restyles the screen; with the default one the
        // layout keeps its own look.
        DesignController design = DesignController.getInstance(getActivity());
        if (design != null && !(design instanceof DefaultDesignController))
        {
            design.setScreenBackground(result);
            design.styleMainButton(mButtonNext);
            design.setGeneralTextColor(textViewTitle);
            design.setGeneralTextColor(textViewSubTitle);

            design.styleEditText(mEditTextCity);
            design.styleEditText(mEditTextAddress);
            design.styleEditText(mEditTextZipCode);
            design.styleProgressBar(progressBar, "mainButtonColor");
            design.styleProgressBar(mImageViewLoading);
            design.styleTextView(textViewCountry);
            design.styleTextView(textViewState);
        }
        countryPicker = new MyOptionsPickerView<>(getContext(), fontLatoRegular);
        countryPicker.setPicker(countries);//添加数据
        countryPicker.setTitle(getString(R.string.choose_country));
        countryPicker.setCyclic(false);
        countryPicker.setSelectOptions(0); //设置选择上面
        // options1 is the row index in countries, which is also the index of the same Country in
        // mCountries.
        countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                selectedCountryPosition = options1;
                textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
                // The state label goes back to the choose_state prompt so a state of the previous
                // country is not shown; validateData treats this prompt as not chosen when states
                // exist.
                textViewState.setText(getString(R.string.choose_state));

                // Asynchronous: the state list is refilled later on the UI thread, so the state
                // field is disabled until then.
                loadStates(mCountries.get(selectedCountryPosition).getId());

                // Rebinds to the module's Enroll so the country id is written to the object that
                // later steps read.
                mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();

                if(mEnrollToSubmit.userContactDetails == null)
                    mEnrollToSubmit.userContactDetails = new ContactDetails();

                if(selectedCountryPosition >= 0){
                    mEnrollToSubmit.userContactDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());
                    // A country change wipes any stored state, so a state of the old country is
                    // never sent with the new country id.
                    if(mEnrollToSubmit.userContactDetails.getCountryState() != null
                    && !mEnrollToSubmit.userContactDetails.getCountryState().isEmpty()){
                        mEnrollToSubmit.userContactDetails.setCountryState("");
                    }
                }
            }


        });

        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterUserAddressFragment strongThis = weakThis.get();
                if (strongThis == null)
                    return;

                // An empty list means countries were never loaded. The API cache is cleared and
                // data prefetched, then the list is filled and the picker opened once data
                // arrives.
                if(mCountries.size() == 0){
                    DialogManager.getInstance().showLoadingDialog(getActivity(), strongThis.getString(R.string.loading));
                    //to clear the cache for loading the new fields
                    ICAPI.cacheClear();
                    mRegisterModule.prefetchData(new RegisterModule.iDone()
                    {
                        @Override
                        public void onDataLoaded()
                        {
                            FragmentActivity activity = weakActivity.get();
                            if (activity == null) return;
                            // The picker and views must be touched on the UI thread, so the
                            // prefetch callback hops there before loading countries.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    RegisterUserAddressFragment strongThis = weakThis.get();
                                    if (strongThis == null) return;
                                    loadCountries();
                                    countryPicker.show();
                                }
                            });
                        }
                    });
                }else{
                    countryPicker.show();
                }
            }
        });

        // Built like the country picker, but bound to the states list that loadStates keeps
        // refilling.
        statePicker = new MyOptionsPickerView<>(getContext(), fontLatoRegular);
        statePicker.setPicker(states);//添加数据
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        statePicker.setSelectOptions(0); //设置选择上面
        statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                selectedStatePosition = options1;
                textViewState.setText(String.valueOf(states.get(selectedStatePosition)));

                mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();

                if(mEnrollToSubmit.userContactDetails == null)
                    mEnrollToSubmit.userContactDetails = new ContactDetails();

                // The state_province placeholder shows when a country has at most one state; it is
                // stored as an empty state, not as that text.
                if(textViewState != null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
                    mEnrollToSubmit.userContactDetails.setCountryState(textViewState.getText().toString());
                }else {
                    mEnrollToSubmit.userContactDetails.setCountryState("");
                }
            }
        });

        // Clicks only reach this listener while shouldEnableState(true) has enabled the field, so
        // an empty or single-state list cannot be opened.
        textViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statePicker.show();
            }
        });

        return result;
    }

    private void initStatesArray()
    {
        mStates = new ArrayList<>();
    }

    /**
     * Pre-fills from the invitation info when present, though only the three text fields.
     * Otherwise it uses earlier enroll contact details to restore the country label, picker row
     * and state.
     */
    private void fillUIData()
    {
        if(mUserInvitationInfo != null ){
            mEditTextCity.setText(mUserInvitationInfo.getCity());
            mEditTextAddress.setText(mUserInvitationInfo.getAddress());
            mEditTextZipCode.setText(mUserInvitationInfo.getZipCode());
        }else if(mEnrollToSubmit != null && mEnrollToSubmit.getUserContactDetails() != null){
            // Linear search for the stored country id. For example, with ids [3, 7, 9] and a
            // stored 7, the loop stops at i = 1, which sets the label and the picker row.
            int i = 0;
            int countriesLength = mCountries.size();
            for (; i < countriesLength; i++){
                if(mCountries.get(i).getId() == mEnrollToSubmit.getUserContactDetails().getCountryId()){
                    break;
                }
            }
            textViewCountry.setText(mCountries.get(i).getName());
            countryPicker.setSelectOptions(i);
            // An empty stored state triggers a fresh state lookup for that country; otherwise the
            // stored state text is shown as it is.
            if(mEnrollToSubmit.userContactDetails.getCountryState() != null && mEnrollToSubmit.userContactDetails.getCountryState().isEmpty()){
                loadStates(mCountries.get(i).getId());
            }else{
                textViewState.setText(mEnrollToSubmit.getUserContactDetails().getCountryState());
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments may carry the invitation id, an earlier Enroll and invitation info; each can
        // be absent and then stays null.
        if (getArguments() != null)
        {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvitationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
        }

        // The module is the shared source for countries, the Enroll being built and navigation to
        // the next step.
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Countries are reloaded whenever the list is null or holds fewer than five entries, so a
        // short list is fetched again each time the screen resumes.
        if(mCountries == null || mCountries.size() < 5){
            loadCountries();
        }

        // Runs after loadCountries because fillUIData looks the stored country up in mCountries.
        fillUIData();
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            actionNext();
        }
    };

    /**
     * The error is cleared while typing and set again after each change, so a blank city shows its
     * error as soon as the text becomes empty.
     */
    private TextWatcher CityTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            mEditTextCity.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mEditTextCity.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String city = mEditTextCity.getText().toString();
            // mWeakThis is declared later in field order but is set during construction, before
            // any text change can fire.
            String error = isValidForNonEmpty(city) ? null : mWeakThis.get().getResources().getString(R.string.empty_city);
            mEditTextCity.setError(error);
        }
    };

    /**
     * Same clear-then-recheck pattern as the city watcher, here for the street address.
     */
    private TextWatcher AddressTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String address = mEditTextAddress.getText().toString();
            String error = isValidForNonEmpty(address) ? null : mWeakThis.get().getResources().getString(R.string.empty_address);
            mEditTextAddress.setError(error);
        }
    };

    /**
     * Same clear-then-recheck pattern for the zip code, which only has to be non-blank.
     */
    private TextWatcher ZipCodeTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String zipCode = mEditTextZipCode.getText().toString();
            String error =  isValidForNonEmpty(zipCode) ? null : mWeakThis.get().getResources().getString(R.string.empty_zipcode);
            mEditTextZipCode.setError(error);
        }
    };

    /**
     * Used by the text watchers to reach resources through the fragment rather than through a
     * captured activity.
     */
    final WeakReference<RegisterUserAddressFragment> mWeakThis = new WeakReference<>(this);

    /**
     * Order matters: validation first, then gatherUserData copies the fields into the module's
     * Enroll, and only then is the bundle built so it carries the updated object.
     */
    private void actionNext()
    {
        boolean validate = validateData();

        if (!validate)
        {
            return;
        }

        gatherUserData();

        Bundle dataBundle = bundleRegisterData();

        mRegisterModule.navNext(RegisterUserAddressFragment.TAG, dataBundle);
    }

    /**
     * Counts every failed check instead of stopping at the first one, so all problems surface
     * together; country and state show as dialogs, and text fields show inline errors.
     */
    private boolean validateData()
    {
        int errors = 0;

        if(textViewCountry != null){
            if (selectedCountryPosition==-1)
            {
                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_country), null);
                errors++;
            }

            // A state is required only when more than one was loaded and the label still shows
            // either prompt. With 0 or 1 states the check passes without a choice.
            if(mStates.size() > 1 && (textViewState.getText().toString().equalsIgnoreCase(getString(R.string.choose_state)) ||
                    textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province)))){
                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_state), null);
                errors++;
            }
        }

        if(mEditTextCity != null){
            if (!isValidForNonEmpty(mEditTextCity.getText().toString()))
            {
                errors++;
                mEditTextCity.setError(getActivity().getString(R.string.empty_city));
            }
            else
            {
                mEditTextCity.setError(null, null);
            }
        }

        if(mEditTextAddress != null){
            if (!isValidForNonEmpty(mEditTextAddress.getText().toString()))
            {
                errors++;
                mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
            }
            else
            {
                mEditTextAddress.setError(null, null);
            }
        }

        if(mEditTextZipCode != null){
            if (!isValidForNonEmpty(mEditTextZipCode.getText().toString()))
            {
                errors++;
                mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
            }
            else
            {
                mEditTextZipCode.setError(null, null);
            }
        }

        return errors == 0;
    }

    private boolean isValidTextInput(String text)
    {
        int length = text.length();
        return (length >= 1) && (length <= 64);
    }

    /**
     * Whitespace-only text counts as empty: "  " trims to "" and fails, while " a " passes.
     */
    private boolean isValidForNonEmpty(String text)
    {
        if (text == null || text.trim().isEmpty())
            return false;
        return true;
    }

    private void showErrorToUser(FragmentActivity activity, String title, String text)
    {
        // A null activity means the fragment is detached, so no dialog is shown.
        if (activity == null) return;

        DialogManager.getInstance().showErrorDialog(activity, title, text);
    }

    @NonNull
    private Bundle bundleRegisterData(RegisterUserAddressFragment strongThis)
    {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("invitationIdentifier", strongThis.mInvitationIdentifier);
        dataBundle.putParcelable(UserInvitationInfo.TAG, strongThis.mUserInvitationInfo);
        dataBundle.putParcelable(Enroll.TAG, strongThis.mEnrollToSubmit);
        return dataBundle;
    }

    /**
     * Uses the same keys that onCreate reads back, so the next step gets the invitation id, the
     * invitation info and the updated Enroll.
     */
    private Bundle bundleRegisterData()
    {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("invitationIdentifier", mInvitationIdentifier);
        dataBundle.putParcelable(UserInvitationInfo.TAG, mUserInvitationInfo);
        dataBundle.putParcelable(Enroll.TAG, mEnrollToSubmit);
        return dataBundle;
    }

    /**
     * Writes into the module's shared Enroll and creates ContactDetails the first time it is
     * missing.
     */
    private void gatherUserData()
    {
        mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();

        if(mEnrollToSubmit.userContactDetails == null)
            mEnrollToSubmit.userContactDetails = new ContactDetails();

        // The country id is written only when a country was picked; otherwise any earlier id stays
        // in place.
        if(selectedCountryPosition >= 0)
            mEnrollToSubmit.userContactDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());

        mEnrollToSubmit.userContactDetails.setAddress(mEditTextAddress.getText().toString());

        // Mirrors the state picker callback, so the state_province placeholder is saved as an
        // empty state.
        if(textViewState != null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
            mEnrollToSubmit.userContactDetails.setCountryState(textViewState.getText().toString());
        }else {
            mEnrollToSubmit.userContactDetails.setCountryState("");
        }

        mEnrollToSubmit.userContactDetails.setCity(mEditTextCity.getText().toString());
        mEnrollToSubmit.userContactDetails.setAddress(mEditTextAddress.getText().toString());
        mEnrollToSubmit.userContactDetails.setZipCode(mEditTextZipCode.getText().toString());


    }

    /**
     * Rebuilds countries from the module's list in the same index order. It then preselects the
     * stored country, from the invitation first and otherwise from earlier enroll data, and
     * requests that country's states.
     */
    private void loadCountries() {
        if (mRegisterModule != null) {
            this.mCountries = mRegisterModule.getCountries();

            // The loading dialog covers the rebuild and is dismissed at the end; loadStates shows
            // its own dialog for the lookup.
            DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

            int countriesCount = 0;

            if (mCountries != null)
                countriesCount = mCountries.size();

            countries.clear();
            for (int i = 0; i < countriesCount; i++)
            {
                countries.add(mCountries.get(i).getName());
            }

            countryPicker.setPicker(countries);

            if(mUserInvitationInfo != null ){
                int i = 0;
                int countriesLength = countriesCount;
                for (; i < countriesLength; i++){
                    if(mCountries.get(i).getId() == mUserInvitationInfo.getCountryId()){
                        break;
                    }
                }
                countryPicker.setSelectOptions(i);
                // States are requested with the stored id itself, not with the id of the matched
                // picker row.
                loadStates(mUserInvitationInfo.getCountryId());
            } else if(mEnrollToSubmit != null && mEnrollToSubmit.getUserContactDetails() != null){
                int i = 0;
                int countriesLength = countriesCount;
                for (; i < countriesLength; i++){
                    if(mCountries.get(i).getId() == mEnrollToSubmit.getUserContactDetails().getCountryId()){
                        break;
                    }
                }
                countryPicker.setSelectOptions(i);
                loadStates(mEnrollToSubmit.getUserContactDetails().getCountryId());
            }

            DialogManager.getInstance().dismissDialogOnUiThread();
        }
    }

    private void loadStates(final int countryId) {
        // Both lists are cleared and the field disabled at once, so states of the previous country
        // cannot be picked while the lookup runs.
        mStates.clear();

        if(textViewState != null){
            states.clear();
            states.addAll(mStates);
            shouldEnableState(false);
            statePicker.setPicker(states);//添加数据
        }

        final WeakReference<RegisterUserAddressFragment> weakThis = new WeakReference<>(this);

        // No request is made when the fragment is detached or ICAPI reports that responses can no
        // longer be delivered; the lists then stay empty.
        if(getActivity() == null) return;

        if(!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) return;
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        // The lookup runs through ICAPI off the UI thread. The delivery checks are repeated before
        // the request and before posting back, because the fragment may be removed meanwhile.
        ICAPI.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RegisterUserAddressFragment strongThis = weakThis.get();
                if (strongThis == null) return;

                RGSystem system = RGSystem.getInstance();
                ICAPI api = new ICAPI();
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity())
                    return;
                final StateIndex stateIndex = api.stateIndex(system.getElasURL(), countryId);

                // Dismissed as soon as the request returns, before the lists are refilled on the
                // UI thread.
                DialogManager.getInstance().dismissDialogOnUiThread();

                // The lists are refilled on the UI thread below. On an error response both stay
                // empty, so the UI step disables the field and shows the state_province placeholder.
                final boolean loaded = !ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText());

                FragmentActivity activity = strongThis.getActivity();
                if (activity == null) return;
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity())
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RegisterUserAddressFragment strongThis = weakThis.get();
                        // isAdded guards against touching views and resources of a fragment that
                        // was removed while the request ran.
                        if (strongThis == null || !strongThis.isAdded()) return;

                        strongThis.mStates.clear();
                        strongThis.states.clear();
                        if (loaded)
                        {
                            strongThis.mStates.addAll(stateIndex.getStates());
                            strongThis.states.addAll(stateIndex.getStates());
                        }

                        statePicker.setPicker(states);

                        // More than one state enables the picker. With zero or one, the field is
                        // disabled and shows the state_province placeholder, which gatherUserData
                        // stores as empty.
                        if(strongThis.mStates.size() > 1){
                            shouldEnableState(true);
                        } else {
                            shouldEnableState(false);
                            strongThis.textViewState.setText(strongThis.getString(R.string.state_province));
                        }


                        // Preselects the stored state by case-insensitive name, with the
                        // invitation's state taking priority over the enroll's; when nothing
                        // matches, the picker keeps its current row.
                        if(mUserInvitationInfo != null ) {
                            if(mUserInvitationInfo.getCountryState() != null
                               && !mUserInvitationInfo.getCountryState().isEmpty()){
                                for(int i = 0; i < mStates.size(); i++){
                                    if(mUserInvitationInfo.getCountryState().equalsIgnoreCase(mStates.get(i))){
                                        statePicker.setSelectOptions(i);
                                        break;
                                    }
                                }
                            }
                        }else{
                            if(mEnrollToSubmit != null && mEnrollToSubmit.getUserContactDetails() != null && mEnrollToSubmit.getUserContactDetails().getCountryState() != null &&
                               !mEnrollToSubmit.getUserContactDetails().getCountryState().isEmpty()) {
                                for(int i = 0; i < mStates.size(); i++){
                                    if(mStates.get(i).equalsIgnoreCase(mEnrollToSubmit.getUserContactDetails().getCountryState())){
                                        statePicker.setSelectOptions(i);
                                        break;
                                    }
                                }
                            }
                        }

                        DialogManager.getInstance().dismissDialogOnUiThread();

                    }
                });
            }
        });
    }

    /**
     * Enabled shows white text and disabled shows gray; loadStates and onCreateView use this to
     * gate whether the state picker can be opened.
     */
    private void shouldEnableState(boolean isEnabled){
        if(isEnabled){
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        }else{
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }
}
