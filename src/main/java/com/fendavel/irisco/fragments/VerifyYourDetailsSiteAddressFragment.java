/*
 * Collects a site's name, address and timezone on a setup screen and sends them to the server as
 * the site's details. onCreate starts background loads of the country and timezone lists into
 * shared fields. onCreateView builds the form and the three option pickers, and fills fields from
 * cached site details. Picking a country starts a state load for that country. Next either copies
 * the user's own location or validates the typed fields, then authenticates and posts the update
 * off the UI thread, reporting the outcome through the fragment callback; Back either logs out
 * fully or restores the previous site.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.SpinnerAdapterVerifyYourDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Location;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.SiteDetails;
import com.fendavel.irisco.wuws.model.Timezone;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment for Verify your Details screen.
 */
public class VerifyYourDetailsSiteAddressFragment extends Fragment {
    public static final String TAG = "com.fendavel.irisco.fragments.VerifyYourDetailsSiteAddressFragment";
    /**
     * Passed to the fragment callback after the server accepts the update; after an error dialog
     * is dismissed the callback gets -1 instead.
     */
    public static final int WHICH_NEXT = 0;

    // Constants
    private static final String PREVIOUS_SITEID = "previoussiteid";
    private static final String PREVIOUS_SITEPINCODE = "previoussitepincode";

    private EditText mEditTextSiteName;
    private Site mSite;

    private EditText mEditTextCity;
    private EditText mEditTextAddress;
    private EditText mEditTextZipCode;
    private TextView textViewTimezone;
    private TextView textViewCountry;
    private TextView textViewState;
    private ImageButton mButtonBack;
    private Button mButtonNext;
    private TextView mTextViewAddress;
    private TextView mTextViewUseSameAddress;
    private ImageView mImageviewLoading;
    /**
     * Display names shown by the three pickers; a picker position is used as an index into the
     * matching object list (mCountries, mTimezones) or into states, so each names list must stay
     * in the same order as its source list.
     */
    private ArrayList<String> timezones = new ArrayList<>();
    private MyOptionsPickerView timezonePicker;
    /**
     * Positions start at -1, meaning nothing chosen yet, and are set only when the user confirms a
     * picker choice; selectedStatePosition has no initializer and so starts at 0.
     */
    private int selectedTimezonePosition = -1;
    private ArrayList<String> countries = new ArrayList<>();
    private MyOptionsPickerView countryPicker;
    private int selectedCountryPosition = -1;
    private ArrayList<String> states = new ArrayList<>();
    private MyOptionsPickerView statePicker;
    private int selectedStatePosition;

    /**
     * Flipped by taps on the "use same address" view; when true, Next copies the logged-in user's
     * location instead of reading the address fields.
     */
    private boolean mUseSameAddress;

    /**
     * Filled together with states in loadStates from the same server list, so both hold the same
     * names in the same order; the prefill code looks up a site's state here by exact string
     * match.
     */
    private ArrayList<String> mStates;

    private SpinnerAdapterVerifyYourDetails mAdapterStates;

    /**
     * Country objects from the paged server load; their order matches countries, so a picker
     * position picks the country whose id is sent.
     */
    private ArrayList<Country> mCountries;

    private ArrayList<Timezone> mTimezones;

    private Handler mHandlerUI;

    /**
     * Read once in onCreateView from RGSystem; the prefill code and both loader callbacks use it
     * to preselect the site's current country and timezone.
     */
    private SiteGetDetails mSiteDetails;

    private FragmentCallback mFragmentCallback;

    /**
     * Site id and PIN code of the site that was active before this screen; onBackPressed writes
     * them back into RGUser and RGSystem when leaving without logging out.
     */
    private String previousSiteId;
    private String previousSitePinCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs after onCreate, so the lists created there exist, though the background loaders may
        // still be filling them while this method runs.
        View view = inflater.inflate(
                R.layout.fragment_verify_your_details_siteaddress, container,
                false);

        mButtonBack = view
                .findViewById(R.id.imageButtonBackVerifyYourDetailsSiteAddress);
        ProgressBar progressBarVerifyYourDetailsSiteAddress = view
                .findViewById(R.id.progressBarVerifyYourDetailsSiteAddress);
        TextView textViewTitleVerifyYourDetailsSiteAddress = view
                .findViewById(R.id.textViewTitleVerifyYourDetailsSiteAddress);
        TextView textViewVerifyYourDetailsSiteAddress = view
                .findViewById(R.id.textViewVerifyYourDetailsSiteAddress);
        mEditTextSiteName = view
                .findViewById(R.id.editTextSiteNameVerifyYourDetailsSiteAddress);
        mTextViewUseSameAddress = view
                .findViewById(R.id.textViewUseVerifyYourDetailsSiteAddress);
        mTextViewAddress = view
                .findViewById(R.id.textViewAddressVerifyYourDetailsSiteAddress);
        mEditTextCity = view
                .findViewById(R.id.editTextCityVerifyYourDetailsSiteAddress);
        mEditTextAddress = view
                .findViewById(R.id.editTextAddressVerifyYourDetailsSiteAddress);
        mEditTextZipCode = view
                .findViewById(R.id.editTextZipCodeVerifyYourDetailsSiteAddress);
        mButtonNext = view
                .findViewById(R.id.buttonNextVerifyYourDetailsSiteAddress);
        mImageviewLoading = view
                .findViewById(R.id.imageViewLoadingVerifyYourDetailsSiteAddress);

        textViewTimezone = view.findViewById(R.id.text_view_time_zone);
        textViewCountry = view.findViewById(R.id.text_view_country);
        textViewState = view.findViewById(R.id.text_view_state);

        // The state field stays grey and disabled until loadStates returns at least one state for
        // a chosen country.
        shouldEnableState(false);

        Typeface typefaceLatoRegular = ConstantsRisco
                .getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceLatoBold = ConstantsRisco
                .getTypefaceLatoBold(getActivity().getAssets());

        textViewTitleVerifyYourDetailsSiteAddress
                .setTypeface(typefaceLatoBold);
        textViewVerifyYourDetailsSiteAddress.setTypeface(typefaceLatoRegular);
        mEditTextSiteName.setTypeface(typefaceLatoRegular);
        mTextViewUseSameAddress.setTypeface(typefaceLatoRegular);
        mEditTextCity.setTypeface(typefaceLatoRegular);
        mEditTextAddress.setTypeface(typefaceLatoRegular);
        mEditTextZipCode.setTypeface(typefaceLatoRegular);
        mButtonNext.setTypeface(typefaceLatoRegular);
        textViewTimezone.setTypeface(typefaceLatoRegular);
        textViewCountry.setTypeface(typefaceLatoRegular);
        textViewState.setTypeface(typefaceLatoRegular);

        // Restores the previous site values saved by onSaveInstanceState, so Back still returns to
        // the right site after a configuration change.
        if (savedInstanceState != null) {
            previousSiteId = savedInstanceState.getString(PREVIOUS_SITEID);
            previousSitePinCode = savedInstanceState.getString(PREVIOUS_SITEPINCODE);
        }

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Background tasks post UI work through this main-thread handler, because views and
        // callbacks must be touched only on the UI thread.
        mHandlerUI = new Handler(Looper.getMainLooper());

        // Listeners and background tasks hold the fragment and activity only weakly, so a pending
        // network call does not keep a closed screen alive; each callback returns early once a
        // reference has been cleared.
        final WeakReference<VerifyYourDetailsSiteAddressFragment> weakThis =
                new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new
                WeakReference<>(getActivity());

        mButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                fragment.onBackPressed(activity);
            }

        });

        // The root view must be focusable and focused to receive key events, otherwise the
        // hardware back key would not reach the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-up, so one press of back runs onBackPressed once even though
                // down and up events both arrive; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    FragmentActivity activity = weakActivity.get();
                    if (activity == null) {
                        return false;
                    }

                    VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                    if (fragment == null) {
                        return false;
                    }

                    fragment.onBackPressed(activity);
                    return true;

                }
                return false;
            }
        });

        mTextViewUseSameAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                // Each tap flips the mode; the checked icon and a single read-only address line
                // replace the country, state, timezone, city, address and zip inputs, and the next
                // tap swaps them back.
                fragment.mUseSameAddress = !fragment.mUseSameAddress;

                Drawable icon = null;
                if (fragment.mUseSameAddress) {
                    icon = ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.checked_verifyyourdetails,
                            fragment.getActivity().getTheme());
                    mTextViewAddress.setVisibility(View.VISIBLE);
                    textViewCountry.setVisibility(View.GONE);
                    textViewState.setVisibility(View.GONE);
                    textViewTimezone.setVisibility(View.GONE);
                    mEditTextCity.setVisibility(View.GONE);
                    mEditTextAddress.setVisibility(View.GONE);
                    mEditTextZipCode.setVisibility(View.GONE);
                } else {
                    icon = ResourcesCompat.getDrawable(fragment.getResources(),
                            R.drawable.checkbox_verifyyourdetails,
                            fragment.getActivity().getTheme());
                    mTextViewAddress.setVisibility(View.GONE);
                    textViewCountry.setVisibility(View.VISIBLE);
                    textViewState.setVisibility(View.VISIBLE);
                    textViewTimezone.setVisibility(View.VISIBLE);
                    mEditTextCity.setVisibility(View.VISIBLE);
                    mEditTextAddress.setVisibility(View.VISIBLE);
                    mEditTextZipCode.setVisibility(View.VISIBLE);
                }
                mTextViewUseSameAddress.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                // The summary line is built from the user's zip code, first address line and state
                // separated by spaces; for zip "1234", address "Main St" and no state it reads
                // "1234 Main St " with a trailing space.
                UserInfo userInfo = RGSystem.getInstance().getUserInfo();
                if (userInfo == null) {
                    return;
                }

                StringBuilder addressBuilder = new StringBuilder();
                addressBuilder.append(userInfo.getLocation().getZipCode())
                        .append(" ")
                        .append(userInfo.getLocation().getAddress1())
                        .append(" ");
                String state = userInfo.getLocation().getState();
                if (state != null)
                    addressBuilder.append(state);
                mTextViewAddress.setText(addressBuilder.toString());
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                // The site name is required in both modes; an empty name marks the field with an
                // error and stops before the loading dialog appears.
                String name = mEditTextSiteName.getText().toString();
                if (name.length() == 0) {
                    mEditTextSiteName.setError(getString(R.string.enter_site_name));
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(
                        fragment.getActivity(), fragment.getString(R.string.loading),
                        mImageviewLoading);


                UserInfo userInfo = RGSystem.getInstance().getUserInfo();
                final SiteDetails fSiteDetails = new SiteDetails();
                fSiteDetails.setSiteName(name);
                // In same-address mode seven fields come straight from the user's location and
                // validate is not called; this branch needs userInfo to be non-null, otherwise the
                // typed fields are validated and used.
                if (mUseSameAddress && userInfo != null) {
                    fSiteDetails.setCountryId(userInfo.getLocation().getCountryId());
                    fSiteDetails.setState(userInfo.getLocation().getState());
                    fSiteDetails.setCity(userInfo.getLocation().getTown());
                    fSiteDetails.setAddress(userInfo.getLocation().getAddress1());
                    fSiteDetails.setZipCode(userInfo.getLocation().getZipCode());
                    fSiteDetails.setTimeZoneId(userInfo.getLocation().getTimeZoneId());
                    fSiteDetails.setPhone(userInfo.getLocation().getPhone1());
                } else {
                    // validate returns false after showing its own error dialog for the first
                    // failed check.
                    if (!validate(activity)) {
                        return;
                    }

                    // validate has already required a country choice in this mode, so
                    // selectedCountryPosition indexes mCountries here.
                    if (mCountries.size() > 0) {
                        Country country = fragment.mCountries.get(selectedCountryPosition);
                        fSiteDetails.setCountryId(country.getId());
                    }

                    // The state is sent only when the chosen country has states; otherwise no
                    // state is set on the details object.
                    if (states.size() > 0) {
                        fSiteDetails.setState(states.get(selectedStatePosition));
                    }
                    fSiteDetails.setCity(mEditTextCity.getText().toString());
                    fSiteDetails.setAddress(mEditTextAddress.getText().toString());
                    fSiteDetails.setZipCode(mEditTextZipCode.getText().toString());
                    // The timezone id comes from mTimezones at the confirmed picker position,
                    // relying on timezones and mTimezones sharing the same order.
                    Timezone timezone = fragment.mTimezones.get(selectedTimezonePosition);
                    fSiteDetails.setTimeZoneId(timezone.getId());
                    if (userInfo != null)
                        fSiteDetails.setPhone(userInfo.getLocation().getPhone1());
                }

                // The network work runs through ICAPI.execute: authenticate with the stored user
                // name and password, then send the update; fSiteDetails is final so the background
                // task can read it.
                ICAPI.execute(new Runnable() {

                    @Override
                    public void run() {
                        VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                        if (fragment == null) {
                            return;
                        }

                        RGSystem instance = RGSystem.getInstance();
                        RGUser userInstance = RGUser.getInstance();

                        ICAPI icapi = new ICAPI();

                        // If authentication fails the task ends here without calling the fragment
                        // callback.
                        if (!icapi.authenticate(fragment.getActivity(), userInstance.getUserName(),
                                userInstance.getPassword())) {
                            return;
                        }


                        // The request carries the server URL, the token type, token, session id
                        // and site id stored for the current user name, plus the collected
                        // details.
                        ResponseJson responseJson = icapi.siteUpdateDetails(
                                instance.getElasURL(),
                                userInstance.getAuthorizationTokenType(
                                        userInstance.getUserName()),
                                userInstance.getAuthorizationToken(
                                        userInstance.getUserName()),
                                userInstance.getICAPISessionId(
                                        userInstance.getUserName()),
                                userInstance.getICAPISiteId(
                                        userInstance.getUserName()), fSiteDetails);


                        // Stops before touching dialogs or callbacks when either ICAPI check for
                        // the fragment or the activity fails, for example when the screen closed
                        // while the request ran.
                        if (!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                !ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        DialogManager.getInstance().dismissDialogOnUiThread();

                        // On success the callback runs on the main thread with WHICH_NEXT; the
                        // owner of the callback decides what screen comes next.
                        if (!ICAPI.isError(null, responseJson.getResponseState())) {
                            mHandlerUI.post(new Runnable() {

                                @Override
                                public void run() {
                                    VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                                    if (fragment == null) {
                                        return;
                                    }

                                    if (fragment.mFragmentCallback != null) {
                                        fragment.mFragmentCallback.onClick(fragment, WHICH_NEXT);
                                    }

                                }
                            });
                            return;
                        }

                        // On failure the server's error text is shown, and the callback receives
                        // -1 only after the user dismisses the dialog and both ICAPI checks pass
                        // again.
                        Activity activity = fragment.getActivity();
                        DialogManager.getInstance().showErrorDialog(activity,
                                ICAPI.getErrors(responseJson.getResponseState()),
                                fragment.getString(R.string.error),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                                        if (fragment == null) {
                                            return;
                                        }

                                        if (!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                                !ICAPI.canReturnResponseToActivity()) {
                                            return;
                                        }

                                        mHandlerUI.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                                                if (fragment == null) {
                                                    return;
                                                }

                                                if (fragment.mFragmentCallback != null) {
                                                    fragment.mFragmentCallback.onClick(fragment, -1);
                                                }

                                            }
                                        });
                                    }

                                });

                    }
                });
            }
        });

        // Prefills the form from the site details cached in RGSystem; each field is written only
        // when its value is non-null, so a missing value leaves the layout's hint in place.
        mSiteDetails = RGSystem.getInstance().getSiteDetails();
        if (mSiteDetails != null && mSiteDetails.getLocation() != null) {
            Location location = mSiteDetails.getLocation();
            if (location.getCountryId() != -1) {
                // Set spinner selection.
                int size = mCountries.size();
                int countryId = location.getCountryId();
                for (int i = 0; i < size; i++) {
                    if (mCountries.get(i).getId() == countryId) {
                        countryPicker.setSelectOptions(selectedCountryPosition);
                        break;
                    }
                }
            }

            if (location.getState() != null) {
                // State names are matched exactly against mStates, so a stored state only moves
                // the picker if the states for that country have already been loaded.
                int position = mStates.indexOf(location.getState());
                if (position >= 0) {
                    statePicker.setSelectOptions(position);
                }
            }

            if (location.getTown() != null) {
                mEditTextCity.setText(location.getTown());
            }

            if (location.getAddress1() != null) {
                mEditTextAddress.setText(location.getAddress1());
            }

            if (location.getAddress2() != null) {
                mEditTextAddress.setText(location.getAddress2());
            }

            if (location.getZip() != null) {
                mEditTextZipCode.setText(location.getZip());
            }

            if (mSiteDetails.getName() != null) {
                mEditTextSiteName.setText(mSiteDetails.getName());
            }
        }

        // Only a non-default design controller restyles the screen; with the default one the
        // layout's own styling is kept.
        DesignController instance = DesignController.getInstance(getActivity());
        if (instance != null) {
            if (!(instance instanceof DefaultDesignController)) {
                instance.setScreenBackground(view);
                instance.styleMainButton(mButtonNext);
                instance.setGeneralTextColor(textViewTitleVerifyYourDetailsSiteAddress);
                instance.setGeneralTextColor(textViewVerifyYourDetailsSiteAddress);
                instance.setGeneralTextColor(mTextViewUseSameAddress);
                instance.styleEditText(mEditTextSiteName);
                instance.styleEditText(mEditTextCity);
                instance.styleEditText(mEditTextAddress);
                instance.styleEditText(mEditTextZipCode);
                instance.styleProgressBar(progressBarVerifyYourDetailsSiteAddress);
            }
        }

        // Builds the country names from whatever mCountries holds at this moment; loadCountries
        // clears and rebuilds this list on the UI thread when its fetch ends.
        for (int i = 0; i < mCountries.size(); i++) {
            countries.add(mCountries.get(i).getName());
        }
        countryPicker = new MyOptionsPickerView(getContext(),
                typefaceLatoRegular);
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));//标题
        countryPicker.setCyclic(false);
        // Moving the wheel to position 0 only sets the initial display; selectedCountryPosition
        // stays -1 until the user confirms a choice, so validate still asks for a country.
        countryPicker.setSelectOptions(0);
        countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Confirming a country stores its position, shows its name and reloads the states
                // for that country's id, which also clears any earlier state choice.
                selectedCountryPosition = options1;
                textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
                loadStates(mCountries.get(selectedCountryPosition).getId());
            }

        });
        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryPicker.show();
            }
        });

        statePicker = new MyOptionsPickerView(getContext(),
                typefaceLatoRegular);
        // Bound to the states list, which loadStates empties at once and refills and rebinds on
        // the UI thread after its request.
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));//标题
        statePicker.setCyclic(false);
        statePicker.setSelectOptions(0);
        statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The confirmed position indexes states, the same list the Next handler reads
                // from.
                selectedStatePosition = options1;
                textViewState.setText(String.valueOf(states.get(selectedStatePosition)));
            }

        });
        textViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statePicker.show();
            }
        });

        // Names are taken from mTimezones in order so timezone positions match; loadTimezones
        // appends further names when its fetch ends.
        for (int i = 0; i < mTimezones.size(); i++) {
            timezones.add(mTimezones.get(i).getName());
        }
        timezonePicker = new MyOptionsPickerView(getContext(),
                typefaceLatoRegular);
        timezonePicker.setPicker(timezones);
        timezonePicker.setTitle(getString(R.string.choose_time_zone));//标题
        timezonePicker.setCyclic(false);
        timezonePicker.setSelectOptions(0);
        timezonePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The confirmed position is later used as an index into mTimezones to get the id
                // that is sent.
                selectedTimezonePosition = options1;
                textViewTimezone.setText(String.valueOf(timezones.get(selectedTimezonePosition)));
            }

        });
        textViewTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timezonePicker.show();
            }
        });

        return view;
    }

    /**
     * Runs before onCreateView, so the lists are created here before the view code reads them, and
     * the country and timezone fetches start as early as possible.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dismisses any loading dialog left by the previous screen before this one starts its own
        // loads.
        DialogManager.getInstance().dismissDialogOnUiThread();

        mCountries = new ArrayList<>();
        mStates = new ArrayList<>();
        mTimezones = new ArrayList<>();

        mSite = RGSystem.getInstance().getSite();

        loadCountries();

        loadTimezones();

    }

    /**
     * Keeps the previous site id and PIN code across recreation so onBackPressed can still restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(PREVIOUS_SITEID, previousSiteId);
        outState.putString(PREVIOUS_SITEPINCODE, previousSitePinCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Load countries.
     */
    private void loadCountries() {
        // Fetches every country page in the background into mCountries, then rebuilds the country
        // picker on the UI thread and preselects the site's current country.
        final WeakReference<VerifyYourDetailsSiteAddressFragment> weakThis =
                new WeakReference<>(this);
        ICAPI.execute(new Runnable() {

            @Override
            public void run() {
                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(
                        fragment.getActivity(), getString(R.string.loading));

                RGSystem instance = RGSystem.getInstance();

                // Page size; the first request asks for 500 rows starting at offset 0.
                int max = 500;
                int offset = 0;

                ICAPI icapi = new ICAPI();
                CountryIndex countryIndex = icapi.countryIndex(instance.getElasURL(), max, offset);
                boolean hasError = ICAPI.isError(null, countryIndex.getResponseState(),
                        countryIndex.getErrorText());
                // The loop ends on a request error or once the collected count reaches
                // getTotalRows. Each page is appended and offset grows by one; with 1200 total
                // rows the second request passes 1000 and 500 and the third passes 1500 and 1000,
                // stopping when 1200 rows are held.
                while (!hasError) {
                    if (countryIndex.getTotalRows() > fragment.mCountries.size()) {

                        fragment.mCountries.addAll(countryIndex.getArrayCountries());
                        offset++;

                        if (countryIndex.getTotalRows() > fragment.mCountries.size()) {
                            countryIndex = icapi.countryIndex(instance.getElasURL(),
                                    (offset + 1) * max, offset * max);
                            hasError = ICAPI.isError(null, countryIndex.getResponseState(),
                                    countryIndex.getErrorText());
                            continue;
                        }
                        break;
                    }
                    break;
                }

                // A null activity means the fragment is no longer attached, so there is no thread
                // or screen to post the result to.
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }

                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                        !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // Picker data must be changed on the UI thread, so the names list is rebuilt and
                // rebound there from the collected countries.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                        if (fragment == null) {
                            return;
                        }

                        int size = 0;
                        if (fragment.mCountries != null)
                            size = fragment.mCountries.size();

                        countries.clear();
                        for (int i = 0; i < size; i++) {
                            countries.add(fragment.mCountries.get(i).getName());
                        }
                        countryPicker.setPicker(countries);
                        // The site's country id is turned into a name, and that name is found in
                        // the names list ignoring case; only the wheel position moves,
                        // selectedCountryPosition and the label stay as they are.
                        if (mSiteDetails != null && mSiteDetails.getLocation() != null) {
                            int countryId = mSiteDetails.getLocation().getCountryId();
                            String name = null;
                            for (Country country :
                                    mCountries) {
                                if (country.getId() == countryId) {
                                    name = country.getName();
                                    break;
                                }
                            }

                            if (name != null) {
                                size = countries.size();
                                for (int i = 0; i < size; i++) {
                                    if (countries.get(i).equalsIgnoreCase(name)) {
                                        countryPicker.setSelectOptions(i);
                                        break;
                                    }
                                }
                            }
                        }

                        DialogManager.getInstance().dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Load states.
     *
     */
    private void loadStates(final int aCountryId) {
        // Clears both state lists and resets the label before the request, so states of the
        // previous country cannot be picked while the new ones load.
        mStates.clear();
        states.clear();
        textViewState.setText(getString(R.string.state_province));
        shouldEnableState(false);
        if (mAdapterStates != null) {
            mAdapterStates.notifyDataSetChanged();
        }

        final WeakReference<VerifyYourDetailsSiteAddressFragment> weakThis =
                new WeakReference<>(this);
        ICAPI.execute(new Runnable() {

            @Override
            public void run() {
                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(
                        fragment.getActivity(), getString(R.string.loading));

                RGSystem instance = RGSystem.getInstance();

                ICAPI icapi = new ICAPI();

                // States come in one request per country id, with no paging.
                StateIndex stateIndex = icapi.stateIndex(instance.getElasURL(), aCountryId);
                if (!ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText())) {
                    // Both lists get the same names in the same order, keeping picker positions
                    // valid indexes into either list; on an error both stay empty.
                    fragment.mStates.addAll(stateIndex.getStates());
                    fragment.states.addAll(stateIndex.getStates());
                }

                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }

                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                        !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                        if (fragment == null) {
                            return;
                        }

                        // The state field is enabled only when the country has at least one state;
                        // a country with none leaves it grey and skipped by the Next handler.
                        if (fragment.mStates.size() > 0) {
                            shouldEnableState(true);
                        } else {
                            shouldEnableState(false);
                        }

                        fragment.statePicker.setPicker(states);
                        DialogManager.getInstance().dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Load timezones.
     */
    private void loadTimezones() {
        // Fetches timezones the same way loadCountries fetches countries, using the same 500-row
        // pages and stop rules, then fills the timezone picker on the UI thread.
        final WeakReference<VerifyYourDetailsSiteAddressFragment> weakThis = new WeakReference<>(this);

        ICAPI.execute(new Runnable() {

            @Override
            public void run() {
                VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(
                        fragment.getActivity(), getString(R.string.loading));

                RGSystem instance = RGSystem.getInstance();

                int max = 500;
                int offset = 0;

                ICAPI icapi = new ICAPI();
                TimezoneIndex timezoneIndex = icapi.timezoneIndex(instance.getElasURL(), max,
                        offset);
                boolean hasError = ICAPI.isError(null, timezoneIndex.getResponseState(),
                        timezoneIndex.getErrorText());
                while (!hasError) {
                    if (timezoneIndex.getTotalRows() > fragment.mTimezones.size()) {
                        fragment.mTimezones.addAll(timezoneIndex.getTimezones());
                        offset++;

                        if (timezoneIndex.getTotalRows() > fragment.mTimezones.size()) {
                            timezoneIndex = icapi.timezoneIndex(instance.getElasURL(),
                                    (offset + 1) * max, offset * max);
                            hasError = ICAPI.isError(null, timezoneIndex.getResponseState(),
                                    timezoneIndex.getErrorText());
                            continue;
                        }
                        break;
                    }
                    break;
                }

                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }

                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                        !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        VerifyYourDetailsSiteAddressFragment fragment = weakThis.get();
                        if (fragment == null)
                            return;

                        // Guards against a null list before the size check below.
                        if (fragment.mTimezones == null)
                            fragment.mTimezones = new ArrayList<Timezone>();

                        if (fragment.mTimezones.size() == 0) {
                            // The server returned no timezones: add a placeholder with a
                            // default id so the list is never empty.
                            Timezone timeZone = new Timezone();
                            timeZone.setId(27);
                            fragment.mTimezones.add(timeZone);
                        }

                        int size = fragment.mTimezones.size();

                        // Timezones without a name are skipped, so names and mTimezones line up
                        // position by position only while every timezone has a name.
                        for (int i = 0; i < size; i++) {
                            String name = fragment.mTimezones.get(i).getName();
                            if (name != null) {
                                timezones.add(name);
                            }
                        }
                        timezonePicker.setPicker(timezones);
                        // Preselect the site's current timezone.
                        if (mSiteDetails != null) {
                            int timezoneId = mSiteDetails.getTimeZoneId();
                            String name = null;
                            for (Timezone tz :
                                    mTimezones) {
                                if (timezoneId == tz.getId()) {
                                    name = tz.getName();
                                    break;
                                }
                            }

                            size = timezones.size();
                            if (name != null) {
                                for (int i = 0; i < size; i++) {
                                    if (timezones.get(i).equalsIgnoreCase(name)) {
                                        timezonePicker.setSelectOptions(i);
                                        break;
                                    }
                                }
                            }
                        }
                        DialogManager.getInstance().dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Validate.
     *
     * @param aActivity the activity
     * @return true, if successful
     */
    private boolean validate(FragmentActivity aActivity) {
        // Verify site name.
        if (mEditTextSiteName.getText().toString().length() == 0) {
            // Checks run in a fixed order and stop at the first failure, so the user sees one
            // error dialog at a time.
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.invalid_site_name), null);
            return false;
        }

        // Validate country.
        if (!mUseSameAddress && selectedCountryPosition == -1) {
            // Skipped in same-address mode, where the country comes from the user's location.
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.please_chose_country), null);
            return false;
        }

        // Validate state.
        if (!mUseSameAddress && mStates != null
                && mStates.size() > 1 && textViewState.getVisibility() == View.VISIBLE && selectedStatePosition == -1) {
            // A state is demanded only when more than one state is loaded, the field is visible
            // and the position is -1.
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.please_chose_state), null);
            return false;
        }

        // Validate timezone.
        if (mTimezones != null
                && mTimezones.size() > 0 && selectedTimezonePosition == -1) {
            // Applies in both modes, but only once at least one timezone has been loaded.
            DialogManager.getInstance().showErrorDialog(aActivity,
                    aActivity.getString(R.string.choose_time_zone), null);
            return false;
        }

        // Verify city.
        if (!mUseSameAddress && mEditTextCity.getText().toString().length() == 0) {
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.empty_city), null);
            return false;
        }

        // Verify address.
        if (!mUseSameAddress && mEditTextAddress.getText().toString().length() == 0) {
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.empty_address), null);
            return false;
        }

        // Verify zip.
        if (!mUseSameAddress && mEditTextZipCode.getText().toString().length() < 4) {
            // A zip code must have at least four characters: "123" fails and "1234" passes.
            DialogManager.getInstance().showErrorDialog(
                    aActivity, aActivity.getString(R.string.empty_zipcode), null);
            return false;
        }

        return true;
    }

    /**
     * Sets the fragment callback.
     *
     * @param aListener the new fragment callback
     */
    public void setFragmentCallback(FragmentCallback aListener) {
        mFragmentCallback = aListener;
    }

    /**
     * Shows the state field and enables or disables it.
     *
     * @param aShouldEnable whether the state field is enabled
     */
    private void shouldEnableState(boolean aShouldEnable) {
        // The field is always made visible; a disabled view does not deliver clicks, so the grey
        // state field cannot open its picker.
        textViewState.setVisibility(View.VISIBLE);
        if (aShouldEnable) {
            textViewState.setTextColor(Color.WHITE);
            textViewState.setEnabled(true);
        } else {
            textViewState.setTextColor(Color.GRAY);
            textViewState.setEnabled(false);
        }
    }

    private void onBackPressed(FragmentActivity activity) {
        // Two exits: under AppLaunchActivity the user and system are logged out and the login
        // screen replaces this activity; otherwise only the current site is left, the previous PIN
        // code and site id are restored, and the session id and its expiry are cleared before the
        // activity handles back.
        RGSystem instance = RGSystem.getInstance();
        RGUser userInstance = RGUser.getInstance();
        if (activity instanceof AppLaunchActivity) {
            instance.logout();
            userInstance.logout();
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            instance.logoutSite();
            userInstance.logoutSite();
            instance.setPinCode(previousSitePinCode);
            userInstance.setICAPISessionIdExpiresAt(null, userInstance.getUserName());
            userInstance.setICAPISessionId(null, userInstance.getUserName());
            userInstance.setICAPISiteId(previousSiteId, userInstance.getUserName());
            activity.onBackPressed();
        }
    }

    /**
     * Expected to be called by whoever creates the fragment before it is shown;
     * onSaveInstanceState keeps the values, and onBackPressed writes them back when leaving
     * without a full logout.
     */
    public void setPreviousSite(String previousSiteId, String previousSitePinCode) {
        this.previousSiteId = previousSiteId;
        this.previousSitePinCode = previousSitePinCode;

    }
}
