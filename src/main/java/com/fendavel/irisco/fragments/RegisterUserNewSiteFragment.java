/*
 * Collects a new site's details: name and icon, product type with equipment ID and, for a control
 * panel, a PIN, a timezone, and either the user's contact address or a typed address with country
 * and state. onCreate reads the arguments, onCreateView binds views and builds four option
 * pickers, and onStart fills their lists from RegisterModule. Picking a country runs loadStates,
 * which queries states on a worker thread and applies them on the UI thread. Each picker's index
 * lives in a selected...Position field, -1 meaning none. Next validates, copies the inputs into
 * RegisterModule's Enroll and passes a Bundle to navNext.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ContactDetails;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.model.SiteIcon;
import com.fendavel.irisco.wuws.model.Timezone;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements BackPressedHandler only to close any open picker when back is pressed; see
 * onBackPressed.
 */
public class RegisterUserNewSiteFragment extends Fragment implements BackPressedHandler {

    /**
     * Weak handle to this fragment, read by the back button, the installer-invitation task and the
     * text watchers to reach this fragment's fields and resources instead of capturing them
     * directly.
     */
    final WeakReference<RegisterUserNewSiteFragment> mWeakThis = new WeakReference<>(this);

    /**
     * Passed to RegisterModule.navNext in actionNext to identify the screen that is moving on.
     */
    public static final String TAG = "RegisterUserNewSiteFragment";

    private ImageButton mButtonBack;

    private Button mButtonNext;

    private EditText mEditTextSiteName;

    private EditText mEditTextPinCodeNewSite;

    private EditText mEditTextProductID;

    private TextView mUserFullAddress;

    private EditText mEditTextCity;

    private EditText mEditTextAddress;

    private EditText mEditTextZipCode;

    private EditText mEditTextPhoneNumber;

    private ImageView mImageViewLoading;

    private ImageButton mImageButtonInfoProductId;

    /**
     * Obtained in onCreate; supplies the timezones, the countries and the Enroll to fill, and
     * performs the navigation to the next screen.
     */
    private RegisterModule mRegisterModule;

    private CheckBox mCheckBoxAddress;

    /**
     * Starts as the Enroll from the arguments and is replaced in gatherUserData by
     * RegisterModule.getEnrollToSubmit(); its userContactDetails give the address shown while the
     * checkbox is ticked.
     */
    private Enroll mEnrollToSubmit;

    /**
     * Country models in the same order as the countries name list, so selectedCountryPosition
     * indexes both; starts empty and is replaced in loadCountries.
     */
    private ArrayList<Country> mCountries;

    /**
     * State names from the last successful state query, kept in step with states;
     * validateUserAddressData requires a state only when this holds more than one entry.
     */
    private ArrayList<String> mStates;

    /**
     * Read from the arguments; when set, onStart fetches the installer invitation, and it is
     * forwarded unchanged in the next screen's Bundle.
     */
    private String mInvitationIdentifier;

    /**
     * Invitation details from the arguments, used to prefill city, address, zip code and phone and
     * to preselect the country and state.
     */
    private UserInvitationInfo mUserInvatationInfo;

    /**
     * Installer invitation response, set on the UI thread once fetched; while it is non-null
     * onStart does not fetch again.
     */
    private UserInvitationInfo mUserInstallerInvatationInfo;

    private TextView textViewProductType;
    /**
     * Enum constant names in the same order as localizedProducts, so one picker index gives both
     * the shown label and the name that validation and gatherUserData compare, ignoring case.
     */
    private ArrayList<String> products = new ArrayList<>();
    private ArrayList<String> localizedProducts = new ArrayList<>();
    /**
     * Stays -1 until the product type picker is confirmed; validateData stops with a dialog while
     * it is -1 and the ID watcher skips its check.
     */
    private int selectedProductTypePosition = -1;
    private MyOptionsPickerView productTypePicker;

    /**
     * Created empty in onCreate so the loop in onCreateView has a list to read, then replaced in
     * fetchTimeZones on each start.
     */
    private ArrayList<Timezone> mTimezones;
    private TextView textViewTimezone;
    private ArrayList<String> timezones = new ArrayList<>();
    /**
     * Index into timezones and, by the same order, mTimezones; -1 makes validateData count an
     * error.
     */
    private int selectedTimezonePosition = -1;
    private MyOptionsPickerView timezonePicker;
    private ImageButton imageButtonInfoProductType;

    private TextView textViewCountry;
    private MyOptionsPickerView countryPicker;
    private ArrayList<String> countries = new ArrayList<>();
    /**
     * Set by the country picker or by loadCountries when the invitation's country id is found;
     * gatherUserData reads the country id at this index.
     */
    private int selectedCountryPosition = -1;

    private TextView textViewState;
    private MyOptionsPickerView statePicker;
    private ArrayList<String> states = new ArrayList<>();
    /**
     * Reset to -1 by every loadStates call, so a previous country's state choice is dropped when
     * the country changes.
     */
    private int selectedStatePosition = -1;


    /**
     * Binds the views and styles them, prefills the address from the invitation, registers
     * listeners and builds the four pickers. The country and timezone pickers start with empty
     * lists here because mCountries and mTimezones are still empty; onStart fills them. onCreate
     * must already have run, since it creates mTimezones.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_register_user_new_site, container, false);
        mButtonBack = root.findViewById(R.id.imageButtonBackNewSite);
        ProgressBar mProgressBarLoading = root.findViewById(R.id.progressBarNewSite);

        TextView textViewTitleNewSite = root.findViewById(R.id.textViewTitleNewSite);
        TextView textViewSubTitleNewSite = root.findViewById(R.id.textViewSubTitleNewSite);
        textViewProductType = root.findViewById(R.id.text_view_product_type);
        imageButtonInfoProductType = root.findViewById(R.id.imageButtonInfoProductTypeRegisterUserNewSite);
        mImageButtonInfoProductId = root.findViewById(R.id.imageButtonInfoProductIdRegisterUserNewSite);

        textViewTimezone = root.findViewById(R.id.text_view_time_zone);

        textViewCountry = root.findViewById(R.id.text_view_country);
        textViewState = root.findViewById(R.id.text_view_state);

        // The four site icons share one listener, which moves the highlight and records the chosen
        // SiteIcon from the tapped view's tag.
        ivHome = root.findViewById(R.id.iv_home);
        ivHouse = root.findViewById(R.id.iv_house);
        ivOffice = root.findViewById(R.id.iv_office);
        ivStore = root.findViewById(R.id.iv_store);

        ivHome.setOnClickListener(siteIconClickListener);
        ivHouse.setOnClickListener(siteIconClickListener);
        ivOffice.setOnClickListener(siteIconClickListener);
        ivStore.setOnClickListener(siteIconClickListener);

        // Default highlight colours and the single background drawable that marks the selected
        // icon; the design controller block below may replace colorGreen and tint bgImage before
        // the first icon is highlighted.
        colorGreen = ContextCompat.getColor(getContext(), R.color.green);
        mColorWhite = ContextCompat.getColor(getContext(), R.color.white);
        bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);

        // Starts the state label disabled and grey until loadStates finds states; textViewState
        // has to be bound before this call.
        shouldEnableState(false);

        mEditTextSiteName = root.findViewById(R.id.editTextSiteNameNewSite);
        mEditTextProductID = root.findViewById(R.id.editTextProductIDNewSite);
        mEditTextPinCodeNewSite = root.findViewById(R.id.editTextPinCodeNewSite);
        mCheckBoxAddress = root.findViewById(R.id.checkBoxIsTriggered);
        // Ticked before its listener is attached, so this call neither hides fields nor fills the
        // summary; onStart does both.
        mCheckBoxAddress.setChecked(true);
        TextView mTextCheckBoxAddress = root.findViewById(R.id.textViewCheckBox);
        mEditTextCity = root.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress = root.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode = root.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mEditTextPhoneNumber = root.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
        // Visible here, but onStart hides it again while the checkbox is ticked.
        mEditTextPhoneNumber.setVisibility(View.VISIBLE);
        mUserFullAddress = root.findViewById(R.id.textViewNewSiteUserFulAddress);
        mButtonNext = root.findViewById(R.id.buttonNextNewSite);
        mImageViewLoading = root.findViewById(R.id.imageViewLoadingNewSite);

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        // Set fonts to TextViews and Button
        textViewTitleNewSite.setTypeface(typefaceLatoBold);
        textViewSubTitleNewSite.setTypeface(typefaceLatoBold);
        mTextCheckBoxAddress.setTypeface(typefaceLatoRegular);
        mEditTextCity.setTypeface(typefaceLatoRegular);
        mEditTextAddress.setTypeface(typefaceLatoRegular);
        mEditTextZipCode.setTypeface(typefaceLatoRegular);
        mEditTextPhoneNumber.setTypeface(typefaceLatoRegular);
        mUserFullAddress.setTypeface(typefaceLatoRegular);
        mEditTextSiteName.setTypeface(typefaceLatoRegular);
        mEditTextProductID.setTypeface(typefaceLatoRegular);
        mEditTextPinCodeNewSite.setTypeface(typefaceLatoRegular);
        mButtonNext.setTypeface(typefaceLatoRegular);
        textViewProductType.setTypeface(typefaceLatoRegular);
        textViewTimezone.setTypeface(typefaceLatoRegular);
        textViewCountry.setTypeface(typefaceLatoRegular);
        textViewState.setTypeface(typefaceLatoRegular);

        hideActionBar();

        // mCountries starts empty, so this loop and the country loop further down add nothing
        // until loadCountries replaces the list in onStart.
        mCountries = new ArrayList<>();
        ArrayList<String> countriesNames = new ArrayList<>();
        for(int i =0; i< mCountries.size(); i++){
            countriesNames.add(mCountries.get(i).getName());
        }

        // mStates has to exist before loadStates clears it and before validateUserAddressData
        // reads its size.
        initStatesArray();

        mEditTextSiteName.addTextChangedListener(SiteNameTextWatcher);
        mEditTextProductID.addTextChangedListener(prodIdTextWatcher);
        mEditTextPinCodeNewSite.addTextChangedListener(pinCodeTextWatcher);
        // Captured once so the two info buttons can show their dialog only while the activity
        // still exists.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without action when the fragment is no longer reachable through the weak
                // handle.
                RegisterUserNewSiteFragment fragment = mWeakThis.get();

                if(fragment == null) {
                    return;
                }

                // Hands the back button to the activity, which also lets onBackPressed close any
                // open picker.
                fragment.getActivity().onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(nextClickListener);

        // Built once at view creation from two string resources separated by a blank line and
        // shown in an info dialog when the button is tapped.
        String messageProductId = getString(R.string.SNfor_control_panel_video_recorder) + "\n\n" + getString(R.string.SNfor_control_video_doorbell);
        mImageButtonInfoProductId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if(activity == null) {
                    return;
                }

                DialogInfoPassword dialog = new DialogInfoPassword();
                dialog.setMessage(messageProductId);
                dialog.show(activity.getSupportFragmentManager(), null);
            }
        });

        // Same pattern as the product ID hint, with a single line break between the two resources.
        String messageProductType = getString(R.string.select_product_videorecorder_new) + "\n" + getString(R.string.video_doorbell_header_title);
        imageButtonInfoProductType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if(activity == null) {
                    return;
                }

                DialogInfoPassword dialog = new DialogInfoPassword();
                dialog.setMessage(messageProductType);
                dialog.show(activity.getSupportFragmentManager(), null);
            }
        });

        // Prefill happens before the address watchers are attached, so filling these fields does
        // not raise error marks.
        if(mUserInvatationInfo != null) {
            mEditTextCity.setText(mUserInvatationInfo.getCity());
            mEditTextAddress.setText(mUserInvatationInfo.getAddress());
            mEditTextZipCode.setText(mUserInvatationInfo.getZipCode());


            // Phone 1 wins when it is non-empty; otherwise phone 2 is used if present, and with
            // neither the field stays empty.
            if (mUserInvatationInfo.getPhone1() != null && mUserInvatationInfo.getPhone1().length() > 0) {
                mEditTextPhoneNumber.setText(mUserInvatationInfo.getPhone1());
            } else if (mUserInvatationInfo.getPhone2() != null){
                mEditTextPhoneNumber.setText(mUserInvatationInfo.getPhone2());
            }

        }


        // Ticking shows the one-line summary and refreshes it from the Enroll; clearing shows the
        // manual fields without touching their contents.
        mCheckBoxAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVisibiltyofUserAddress(isChecked);
                if(isChecked){
                    fillFullAddress();
                }
            }
        });
        // Attached after the prefill above, so these watchers only react to later edits.
        mEditTextCity.addTextChangedListener(CityTextWatcher);
        mEditTextAddress.addTextChangedListener(AddressTextWatcher);
        mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);
        mEditTextPhoneNumber.addTextChangedListener(PhoneNumberTextWatcher);

        // Styling is applied only for a non-default design controller; the default look comes from
        // the layout.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(root);

            designController.styleMainButton(mButtonNext);

            designController.setGeneralTextColor(textViewTitleNewSite);
            designController.setGeneralTextColor(textViewSubTitleNewSite);
            designController.setGeneralTextColor(mTextCheckBoxAddress);

            designController.styleEditText(mEditTextCity);
            designController.styleEditText(mEditTextAddress);
            designController.styleEditText(mEditTextZipCode);
            designController.styleEditText(mEditTextPhoneNumber);
            designController.styleEditText(mEditTextSiteName);
            designController.styleEditText(mEditTextProductID);
            designController.styleEditText(mEditTextPinCodeNewSite);

            designController.setGeneralTextColor(mUserFullAddress);

            designController.styleProgressBar(mProgressBarLoading, "mainButtonColor");
            designController.styleProgressBar(mImageViewLoading);

            designController.setIconColor(mImageButtonInfoProductId.getDrawable());
            designController.setIconColor(imageButtonInfoProductType.getDrawable());
            designController.styleCheckBox(mCheckBoxAddress);

            designController.styleTextView(textViewProductType);
            ImageView imageViewLineInfoProductType = root.findViewById(R.id.imageViewLineInfoProductTypeRegisterUserNewSite);
            designController.setIconColor(imageViewLineInfoProductType.getBackground());

            designController.styleTextView(textViewTimezone);

            // Keeps the green highlight when no icon colour is configured; otherwise the highlight
            // uses checkImageBackgroundColor and the selection circle is tinted with the menu
            // selected background colour through SRC_IN, or left untinted when that colour is
            // absent.
            if (DesignController.getColor("iconColor", -1) == -1) {
                colorGreen = ContextCompat.getColor(getContext(), R.color.green);
            } else {

                colorGreen = DesignController.getColor("checkImageBackgroundColor", -1);

                ComplexColor complexColor = RGColorMap.getInstance().getColor("menuScreenSelectedBackgroundColor");
                if (complexColor == null) {
                    bgImage.clearColorFilter();
                } else {
                    int hexColor = complexColor.getHexColor();
                    bgImage.setColorFilter(hexColor, PorterDuff.Mode.SRC_IN);
                }

            }
        }
        // Highlights the home icon so the screen matches the default selectedSiteIcon of HOME.
        ivHome.setBackground(bgImage);
        ivHome.setColorFilter(colorGreen);

        /*
        Product Type
        */
        products.add(ConstantsRisco.ProductType.ControlPanel.name());
        // Both lists are appended in the same order, so picker index 0 is ControlPanel in each,
        // index 1 IPCamera, and so on.
        products.add(ConstantsRisco.ProductType.IPCamera.name());
        products.add(ConstantsRisco.ProductType.NVR.name());
        products.add(ConstantsRisco.ProductType.SmarthomeGW.name());
        products.add(ConstantsRisco.ProductType.DOORBELL.name());

        localizedProducts.add(ConstantsRisco.ProductType.ControlPanel.toString());
        localizedProducts.add(ConstantsRisco.ProductType.IPCamera.toString());
        localizedProducts.add(ConstantsRisco.ProductType.NVR.toString());
        localizedProducts.add(ConstantsRisco.ProductType.SmarthomeGW.toString());
        localizedProducts.add(ConstantsRisco.ProductType.DOORBELL.toString());

        productTypePicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        productTypePicker.setPicker(localizedProducts);
        productTypePicker.setTitle(getString(R.string.choose_product));
        productTypePicker.setCyclic(false);
        //监听确定选择按钮
        productTypePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3) {
                // Setting the product ID to its own text fires prodIdTextWatcher, so the ID is
                // checked again against the new type's length rule.
                selectedProductTypePosition = option1;
                textViewProductType.setText(localizedProducts.get(selectedProductTypePosition));
                mEditTextProductID.setText(mEditTextProductID.getText());

                if(mEditTextPinCodeNewSite == null){return;}
                // Compares getIndexVal with the picker index, so it relies on ControlPanel's index
                // value matching its place in the lists above; the PIN is cleared in both
                // branches, and clearing fires the PIN watcher, which marks the empty field with
                // the length error.
                if (ConstantsRisco.ProductType.ControlPanel.getIndexVal() == option1) {
                    mEditTextPinCodeNewSite.setVisibility(View.VISIBLE);
                    mEditTextPinCodeNewSite.setText("");
                } else {
                    mEditTextPinCodeNewSite.setVisibility(View.INVISIBLE);
                    mEditTextPinCodeNewSite.setText("");
                }

            }
        });
        textViewProductType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                productTypePicker.show();
            }
        });

        /*
        Country
         */
        for(int i =0; i< mCountries.size(); i++){
            countries.add(mCountries.get(i).getName());
        }

        countryPicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));
        countryPicker.setCyclic(false);
        //监听确定选择按钮
        countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3) {
                // A confirmed country starts a fresh state query, which also clears the state list
                // and the current state choice.
                selectedCountryPosition = option1;
                textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
                loadStates( mCountries.get(selectedCountryPosition).getId());
            }
        });
        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                countryPicker.show();
            }
        });

        /*
        State
         */
        statePicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        // The picker holds this same states list, and loadStates calls setPicker again after
        // changing it.
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        //监听确定选择按钮
        statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3) {
                selectedStatePosition = option1;
                textViewState.setText(String.valueOf(states.get(selectedStatePosition)));
            }
        });
        textViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statePicker.show();
            }
        });

        /*
        Time Zone
         */
        for(int i =0; i< mTimezones.size(); i++){
            timezones.add(mTimezones.get(i).getName());
        }

        timezonePicker = new MyOptionsPickerView<>(getContext(), typefaceLatoRegular);
        timezonePicker.setPicker(timezones);
        timezonePicker.setTitle(getString(R.string.choose_time_zone));
        timezonePicker.setCyclic(false);
        //监听确定选择按钮
        timezonePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3) {
                // Records the index only; gatherUserData turns the name at this index back into a
                // timezone id.
                selectedTimezonePosition = option1;
                textViewTimezone.setText(String.valueOf(timezones.get(selectedTimezonePosition)));
            }
        });
        textViewTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                timezonePicker.show();
            }
        });

        return root;
    }

    /**
     * Gives loadStates and validation an empty list to start from.
     */
    private void initStatesArray(){
        mStates = new ArrayList<>();
    }

    /**
     * Returns true at once while the checkbox is ticked, since the user's own address is used
     * then. Otherwise each failing field adds one error and all are marked in one pass: country
     * must be chosen, a state only when more than one state is listed, city, address and zip must
     * be non-blank, and phone must be 1 to 64 characters. For example, a phone of three spaces
     * passes, while a city of three spaces fails.
     */
    private boolean validateUserAddressData() {

        if (mCheckBoxAddress.isChecked()) {
            return true;
        }

        int errors = 0;
        if(textViewCountry!=null){
            if (selectedCountryPosition == -1) {
                errors++;

                // Country and state errors appear as dialogs, not on a field, because they are
                // shown on text labels rather than edit fields.
                showErrorToUser(getActivity(),getActivity().getString(R.string.please_chose_country), null);
            }

            // With exactly one state listed, or none, no state choice is needed; with two or more
            // and none chosen this counts an error.
            if (mStates.size() > 1) {

                if (selectedStatePosition == -1) {
                    errors++;

                    showErrorToUser(getActivity(),getActivity().getString(R.string.please_chose_state), null);
                }

            }
        }

        if (mEditTextCity != null) {
            if (isValidForNonEmpty(mEditTextCity.getText().toString()) == false) {
                errors++;
                mEditTextCity.setError(getActivity().getString(R.string.empty_city));
            } else {
                mEditTextCity.setError(null, null);
            }

        }

        if (mEditTextAddress != null) {
            if (isValidForNonEmpty(mEditTextAddress.getText().toString()) == false) {
                errors++;
                mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
            } else {
                mEditTextAddress.setError(null, null);
            }

        }

        if (mEditTextZipCode != null) {
            if (isValidForNonEmpty(mEditTextZipCode.getText().toString()) == false) {
                errors++;
                mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
            } else {
                mEditTextZipCode.setError(null, null);
            }
        }


        if (mEditTextPhoneNumber != null) {
            if (isValidTextInput(mEditTextPhoneNumber.getText().toString()) == false) {
                errors++;
                mEditTextPhoneNumber.setError(getActivity().getString(R.string.empty_phone_number));
            } else {
                mEditTextPhoneNumber.setError(null, null);
            }
        }

        if (errors != 0) {
            return false;
        }

        return true;
    }
    /**
     * Shows the text through DialogManager's error dialog; a null activity makes this do nothing.
     * Every caller in this class passes a null header.
     */
    private void showErrorToUser(final FragmentActivity activity, final String json, final String header) {
        if(activity == null) {
            return;
        }

        DialogManager.getInstance().showErrorDialog(activity, json, header);

    }
    /**
     * Builds the summary as address, city and zip joined by comma and space, for example "1 Main
     * St, Springfield, 12345"; a null part prints as "null" by string concatenation. Does nothing
     * when there is no Enroll.
     */
    private void fillFullAddress() {
        if (mEnrollToSubmit == null) {
            return;
        }

        String fullAddress = mEnrollToSubmit.userContactDetails.getAddress() + ", " + mEnrollToSubmit.userContactDetails.getCity() + ", " + mEnrollToSubmit.userContactDetails.getZipCode();
        mUserFullAddress.setText(fullAddress);

    }
    /**
     * Switches between the one-line summary and the manual address fields; GONE makes the hidden
     * set take no layout space.
     */
    private void setVisibiltyofUserAddress(boolean isChecked) {
        if (isChecked) {
            mUserFullAddress.setVisibility(View.VISIBLE);

            textViewCountry.setVisibility(View.GONE);
            textViewState.setVisibility(View.GONE);
            mEditTextCity.setVisibility(View.GONE);
            mEditTextAddress.setVisibility(View.GONE);
            mEditTextZipCode.setVisibility(View.GONE);
            mEditTextPhoneNumber.setVisibility(View.GONE);
        } else {
            mUserFullAddress.setVisibility(View.GONE);

            textViewCountry.setVisibility(View.VISIBLE);
            textViewState.setVisibility(View.VISIBLE);
            mEditTextCity.setVisibility(View.VISIBLE);
            mEditTextAddress.setVisibility(View.VISIBLE);
            mEditTextZipCode.setVisibility(View.VISIBLE);
            mEditTextPhoneNumber.setVisibility(View.VISIBLE);
        }
    }
    private void hideActionBar() {

        // Uses the framework action bar, not a support one; when there is none nothing happens.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes any dialog left from the previous screen before this one builds its views.
        DialogManager.getInstance().dismissDialogOnUiThread();
        // Created here, before onCreateView runs, because onCreateView loops over this list.
        mTimezones = new ArrayList<>();

        if (getArguments() != null) {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            // The keys read here match the ones bundleRegisterData writes.
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvatationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
        }

        mRegisterModule = RegisterModule.getInstance(getActivity());

    }
    /**
     * Reads timezones synchronously from RegisterModule. When none are available, one Timezone
     * with id 27 and no name is added so the picker still has a row, and the picker is told to
     * select it. The loading dialog is shown and dismissed within this same call.
     */
    private void fetchTimeZones() {
        mTimezones = mRegisterModule.getTimezones();
        if (mTimezones == null) {
            mTimezones = new ArrayList<>();
        }
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        if (mTimezones.size() == 0) {
            Timezone timezone = new Timezone();
            timezone.setId(27);
            mTimezones.add(timezone);
            timezonePicker.setSelectOptions(0);

        }
        int size = mTimezones.size();
        // Cleared first so repeated starts do not append a second copy of the names.
        timezones.clear();
        for (int i = 0; i < size; i++) {
            timezones.add(mTimezones.get(i).getName());
        }
        // Rebinds the picker after the name list was rebuilt above.
        timezonePicker.setPicker(timezones);

        DialogManager.getInstance().dismissDialog();
    }
    @Override
    public void onStart() {
        super.onStart();
        fetchTimeZones();
        loadCountries();
        mCheckBoxAddress.setChecked(true);
        setVisibiltyofUserAddress(true);
        fillFullAddress();

        // Fetches the installer invitation on a background thread and fills in the site name from
        // it on the UI thread, until it is loaded, so a later start keeps the site name typed.
        if(mInvitationIdentifier != null && mUserInstallerInvatationInfo == null) {
            // The ICAPI instance is made on the calling thread and used inside the runnable for
            // the blocking request.
            final ICAPI icapi = new ICAPI();
            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RGSystem rgSystem = RGSystem.getInstance();

                    final FragmentActivity activity = mWeakThis.get().getActivity();
                    String invitationIdentifier = mWeakThis.get().mInvitationIdentifier;
                    if(activity == null || invitationIdentifier == null) {
                        return;
                    }

                    // Checked before and after the request so a response is not shown once the
                    // activity can no longer take it.
                    if(ICAPI.canReturnResponseToActivity() == false) {
                        return;
                    }

                    DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading), mWeakThis.get().mImageViewLoading);
                    // Blocking request on the worker thread, sent to the address from
                    // RGSystem.getElasURL().
                    final UserInvitationInfo response = icapi.userInvatationInstallerInfoPOST(rgSystem.getElasURL(), invitationIdentifier);
                    if(ICAPI.canReturnResponseToActivity() == false) {
                        return;
                    }

                    // The response's state and error text decide whether it is an error; on error
                    // the site name is left as it is.
                    boolean isError = ICAPI.isError(activity, response.getResponseState(), response.getErrorText());
                    if(isError == false) {
                        if(ICAPI.canReturnResponseToActivity() == false) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stored on the UI thread; once set, later onStart calls skip the
                                // fetch.
                                mWeakThis.get().mUserInstallerInvatationInfo = response;

                                if(mWeakThis.get().mEditTextSiteName != null) {
                                    mWeakThis.get().mEditTextSiteName.setText(mWeakThis.get().mUserInstallerInvatationInfo.getSiteName());
                                }
                            }
                        });
                    }
                    // Reached after success and after an error response, closing the loading
                    // dialog shown before the request.
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
            });

        }

    }
    /**
     * Static, so it is shared by every instance of this fragment and survives its recreation in
     * the same process: -1 before any pause, 1 ticked, 0 not ticked. For example, clearing the box
     * and leaving stores 0; on return onStart ticks it, then onResume clears it again and shows
     * the fields.
     */
    private static int lastPausedChecked = -1;
    @Override
    public void onResume() {
        super.onResume();
        if(lastPausedChecked != -1) {
            mCheckBoxAddress.setChecked(lastPausedChecked == 1);
            setVisibiltyofUserAddress(lastPausedChecked == 1);
        }
    }
    @Override
    public void onPause() {
        // Stored before the superclass call so the next onResume can undo the forced tick done in
        // onStart.
        lastPausedChecked = mCheckBoxAddress.isChecked() ? 1 : 0;
        super.onPause();
    }
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Adds nothing to the default dump output.
        super.dump(prefix, fd, writer, args);
    }

    /**
     * Because of the short-circuit, address errors are only checked and marked once validateData
     * passes. On success the inputs are copied into the Enroll, a loading dialog is shown and
     * RegisterModule.navNext receives the Bundle; the Next button disabled by its click listener
     * is enabled again on both paths.
     */
    private void actionNext() {
        if (validateData() && validateUserAddressData()) {
            gatherUserData();
            DialogManager.getInstance().showLoadingDialog(getActivity());
            Bundle bundle = bundleRegisterData();
            mRegisterModule.navNext(TAG, bundle);
            mButtonNext.setEnabled(true);
        } else {
            mButtonNext.setEnabled(true);
        }
    }
    /**
     * Counts errors instead of returning early, so every bad field is marked in one pass. A
     * missing product type is the exception: it returns at once. ID lengths are 15 characters for
     * a control panel, plus a PIN of 4 or 6, and 12 for IP camera, NVR, smart home gateway and
     * doorbell.
     */
    private boolean validateData() {
        // Each failed check adds one here; any non-zero count makes the method return false at the
        // end.
        int errors = 0;

        if (mEditTextSiteName != null) {
            // Length is counted untrimmed, so a name of spaces passes as long as it has 1 to 64
            // characters.
            if (isValidTextInput(mEditTextSiteName.getText().toString()) == false) {
                errors++;
                mEditTextSiteName.setError(getActivity().getString(R.string.invalid_site_name));
            } else {
                mEditTextSiteName.setError(null, null);
            }

        }

        if(textViewTimezone!=null){
            if(selectedTimezonePosition == -1){
                errors++;
                // The timezone error is shown as a dialog and validation goes on to the product
                // checks.
                showErrorToUser(getActivity(),getActivity().getString(R.string.choose_time_zone),null);
            }
        }

        if(textViewProductType!=null){
            if(selectedProductTypePosition == -1){
                showErrorToUser(getActivity(),getActivity().getString(R.string.choose_product_type),null);
                return false;
            }

            else {
                // Resolves the chosen index to its enum name, then picks the matching length rule
                // by comparing names, ignoring case.
                String type = products.get(selectedProductTypePosition);

                if (ConstantsRisco.ProductType.ControlPanel.name().equalsIgnoreCase(type)) {
                    if (isValidPinCodeInput(mEditTextPinCodeNewSite.getText().toString()) == false) {
                        errors++;
                        mEditTextPinCodeNewSite.setError(getString(R.string.pincode_length_limit_error));
                    } else {
                        mEditTextPinCodeNewSite.setError(null, null);
                    }

                    // These branches only set an ID error; clearing it is left to
                    // prodIdTextWatcher.
                    if (mEditTextProductID != null) {
                        if (isValidControlPanelInput(mEditTextProductID.getText().toString()) == false) {
                            errors++;
                            mEditTextProductID.setError(getString(R.string.equipment_digit));
                        }
                    }

                } else if (ConstantsRisco.ProductType.IPCamera.name().equalsIgnoreCase(type)) {
                    if (mEditTextProductID != null) {
                        if (isValidIPCameraInput(mEditTextProductID.getText().toString()) == false) {
                            errors++;
                            mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                        }
                    }


                } else if (ConstantsRisco.ProductType.SmarthomeGW.name().equalsIgnoreCase(type)) {
                    if (mEditTextProductID != null) {
                        if (isValidSmartHomeInput(mEditTextProductID.getText().toString()) == false) {
                            errors++;
                            mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                        }
                    }
                } else if (ConstantsRisco.ProductType.NVR.name().equalsIgnoreCase(type)) {
                    if (mEditTextProductID != null) {
                        if (isValidIPCameraInput(mEditTextProductID.getText().toString()) == false) {
                            errors++;
                            mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                        }
                    }
                } else if (ConstantsRisco.ProductType.DOORBELL.name().equalsIgnoreCase(type)) {
                    // DOORBELL uses the same 12-character rule as the smart home gateway.
                    if (mEditTextProductID != null) {
                        if (isValidSmartHomeInput(mEditTextProductID.getText().toString()) == false) {
                            errors++;
                            mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                        }
                    }
                }

            }
        }

        if (errors != 0) {
            return false;
        }

        return true;
    }

    /**
     * Accepts 1 to 64 characters inclusive, whitespace included: "" fails, 64 characters pass, 65
     * fail.
     */
    private boolean isValidTextInput(final String input) {
        if (input.length() < 1 || input.length() > 64) {
            return false;
        }

        return true;
    }
    /**
     * Rejects null and text that trims to empty: "  " fails, " a " passes.
     */
    private boolean isValidForNonEmpty(String input) {
        if (input == null) {
            return false;
        }

        input = input.trim();
        if (input.isEmpty()) {
            return false;
        }
        return true;
    }
    /**
     * Length-only check for exactly 15 characters, the same rule as isValidControlPanelInput.
     */
    private boolean isValidProductIdInput(String input) {
        if (input.length() != 15) {
            return false;
        }

        return true;

    }
    /**
     * Only the length is checked, never which characters are used; 14 or 16 characters fail.
     */
    private boolean isValidControlPanelInput(String input) {
        if (input.length() != 15) {
            return false;
        }

        return true;

    }
    /**
     * Exactly 12 characters of any kind; also used for NVR IDs.
     */
    private boolean isValidIPCameraInput(String input) {
        if (input.length() != 12) {
            return false;
        }

        return true;

    }
    /**
     * Exactly 12 characters of any kind; also used for doorbell IDs.
     */
    private boolean isValidSmartHomeInput(String input) {
        if (input.length() != 12) {
            return false;
        }

        return true;

    }
    /**
     * Accepts a length of 4 or 6 only, for example "1234" or "123456"; "12345" fails. Which
     * characters are used is not checked here.
     */
    private boolean isValidPinCodeInput(String input) {
        int len = input.length();
        if (len == 4 || len == 6) {
            return true;
        }
        return false;
    }
    @NonNull
    private Bundle bundleRegisterData(RegisterUserNewSiteFragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", fragment.mInvitationIdentifier);
        bundle.putParcelable(UserInvitationInfo.TAG, fragment.mUserInvatationInfo);
        bundle.putParcelable(Enroll.TAG, fragment.mEnrollToSubmit);
        return bundle;
    }
    private Bundle bundleRegisterData() {
        // Uses the same keys onCreate reads, so the Bundle has the same shape as this screen's own
        // arguments.
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", mInvitationIdentifier);
        bundle.putParcelable(UserInvitationInfo.TAG, mUserInvatationInfo);
        bundle.putParcelable(Enroll.TAG, mEnrollToSubmit);
        return bundle;
    }
    private void gatherUserData() {
        // Any exception while filling is printed and swallowed, so actionNext still bundles and
        // navigates with whatever was set before it.
        try {
            // Replaces the Enroll taken from the arguments with the one held by RegisterModule,
            // and fills that one.
            mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();
            mEnrollToSubmit.setSiteName(mEditTextSiteName.getText().toString());
            mEnrollToSubmit.setSiteIcon(selectedSiteIcon);

            mEnrollToSubmit.setEquipmentId(mEditTextProductID.getText().toString());
            mEnrollToSubmit.setSitePin(mEditTextPinCodeNewSite.getText().toString());

            String type = products.get(selectedProductTypePosition);
            int productTypeValue = 0;
            ContactDetails siteLocationDetails ;


            // Turns the chosen enum name into its numeric value; 0 is sent if no constant's name
            // matches.
            for (ConstantsRisco.ProductType productType : ConstantsRisco.ProductType.values()) {
                if (productType.name().equalsIgnoreCase(type)) {
                    productTypeValue = productType.getVal();
                    break;
                }
            }

            mEnrollToSubmit.setEquipmentType(productTypeValue);

            // The timezone is matched by display name, ignoring case, and the first match wins; the
            // nameless placeholder matches a null name. If nothing matches, no timezone id is set.
            String name = timezones.get(selectedTimezonePosition);
            for(Timezone timezone :mTimezones){
                if(name == null ? timezone.getName() == null : name.equalsIgnoreCase(timezone.getName())){
                    mEnrollToSubmit.setTimeZoneId(timezone.getId());
                    break;
                }

            }


            // Gives the typed-address path an object to write into when the Enroll has none yet.
            if(mEnrollToSubmit.siteLocationDetails == null){
                mEnrollToSubmit.siteLocationDetails = new ContactDetails();
            }

            if (mCheckBoxAddress.isChecked()) {
                // Assigns the same object, not a copy, so site location and user contact details
                // are one instance afterwards.
                mEnrollToSubmit.siteLocationDetails = mEnrollToSubmit.userContactDetails;

            } else {

                siteLocationDetails = mEnrollToSubmit.siteLocationDetails;
                // The user's phone is copied first and then replaced by the typed number further
                // down.
                mEnrollToSubmit.siteLocationDetails.setPhone(mEnrollToSubmit.userContactDetails.getPhone());

                // Safe to index because this branch runs only when the checkbox is cleared, and
                // validation then required a country choice.
                siteLocationDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());
                siteLocationDetails.setAddress(mEditTextAddress.getText().toString());

                // The state is taken from the label text; while it still shows the placeholder,
                // ignoring case, an empty state is sent.
                if(textViewState!= null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))){
                    siteLocationDetails.setCountryState(textViewState.getText().toString());
                } else {
                    siteLocationDetails.setCountryState("");
                }

                siteLocationDetails.setCity(mEditTextCity.getText().toString());
                siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
                siteLocationDetails.setZipCode(mEditTextZipCode.getText().toString());
                siteLocationDetails.setPhone(mEditTextPhoneNumber.getText().toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCountries() {
        // Reads countries synchronously from RegisterModule; a null result counts as zero
        // countries and leaves the picker empty.
        if (mRegisterModule != null) {
            {
                mCountries = mRegisterModule.getCountries();

                DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

                int counrySize = 0;
                if (mCountries != null) {
                    counrySize = mCountries.size();
                }
                 countries.clear();
                for (int i = 0; i < counrySize; i++) {
                    countries.add(mCountries.get(i).getName());
                }
                countryPicker.setPicker(countries);


                // With invitation info, the country whose id matches the invitation is
                // preselected, or the label shows the country placeholder; its states are then
                // loaded either way. Without invitation info no states load until the user picks a
                // country.
                if (mUserInvatationInfo != null) {
                    int size = counrySize;

                    int position = 0;
                    boolean isCountryExist = false;

                    for (int i = 0; i < size; i++) {
                        if(mCountries.get(i).getId() == mUserInvatationInfo.getCountryId()){
                            isCountryExist = true;
                            position = i;
                            break;
                        }
                    }

                    if(isCountryExist){
                        selectedCountryPosition = position;
                        countryPicker.setSelectOptions(selectedCountryPosition);
                        textViewCountry.setText(countries.get(selectedCountryPosition));
                    }else{
                        textViewCountry.setText(getResources().getString(R.string.country));
                    }

                    loadStates(mUserInvatationInfo.getCountryId());


                }

                // Closes the loading dialog shown above.
                DialogManager.getInstance().dismissDialog();
            }
        }
    }
    /**
     * First empties both state lists, disables the label, resets the choice and shows the
     * placeholder, so an old country's states cannot stay selected while the query runs. The query
     * runs on a worker thread and its result is applied on the UI thread.
     */
    private void loadStates(int countryID) {
        mStates.clear();
        if(textViewState!=null) {
            states.clear();
            states.addAll(mStates);
            shouldEnableState(false);
            selectedStatePosition = -1;
            textViewState.setText(getString(R.string.state_province));
            statePicker.setPicker(states);
        }
        final WeakReference<RegisterUserNewSiteFragment> weakFragment = new WeakReference<>(this);
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        ICAPI.execute( () -> {
            RegisterUserNewSiteFragment fragment = weakFragment.get();
            if(fragment == null) {
                return;
            }
            RGSystem rgSystem = RGSystem.getInstance();

            final ICAPI icapi = new ICAPI();
            final StateIndex response = icapi.stateIndex(rgSystem.getElasURL(), countryID);
            // Passes no activity when judging the response; the result only decides below whether
            // the lists are replaced.
            boolean isError = ICAPI.isError(null, response.getResponseState(), response.getErrorText());



            final FragmentActivity activity = fragment.getActivity();
            if(activity == null) {
                return;
            }

            // Drops the response when the fragment or activity can no longer take it, before any
            // UI work is queued.
            if (ICAPI.canReturnResponseToFragment(weakFragment.get()) == false) {
                return;
            }
            if (ICAPI.canReturnResponseToActivity() == false) {
                return;
            }

            activity.runOnUiThread(() -> {

                RegisterUserNewSiteFragment fragment1 = weakFragment.get();
                if(fragment1 == null) {
                    return;
                }

                // On error the lists keep the empty contents set at the start of this method.
                if (isError == false) {
                    fragment1.states.clear();
                    fragment1.mStates.clear();
                    fragment1.states.addAll(response.getStates());
                    fragment1.mStates.addAll(response.getStates());
                }

                // Matches the invitation's state by exact, case-sensitive equality: with states
                // "A" and "B" and invitation state "B", index 1 is selected and the label shows
                // "B"; with "b" nothing matches, the label shows the placeholder and stays enabled
                // because the list is not empty.
                if(mUserInvatationInfo!=null){
                    int size = mStates.size();
                    int position = 0;
                    boolean stateFound = false;
                    for (int i = 0; i < size; i++) {
                        String state = mStates.get(i);
                        String userInvatationState = mUserInvatationInfo.getCountryState();
                        if(state.equals(userInvatationState)){
                            stateFound = true;
                            position = i;
                            break;
                        }
                    }

                    if(stateFound){
                        shouldEnableState(true);
                        selectedStatePosition = position;
                        statePicker.setSelectOptions(selectedStatePosition);
                        textViewState.setText(states.get(selectedStatePosition));
                    }else{
                        shouldEnableState(mStates.size() != 0);
                        textViewState.setText(getResources().getString(R.string.state_province));
                    }


                }else {
                    // Without invitation info the label is enabled whenever at least one state
                    // came back, and shows the placeholder otherwise.
                    if(fragment1.mStates.size()!=0){
                        shouldEnableState(true);
                    }else {
                        shouldEnableState(false);
                        fragment1.textViewState.setText(getString(R.string.state_province));
                    }
                }

                // Rebinds the picker after the lists were filled above.
                statePicker.setPicker(states);
                DialogManager.getInstance().dismissDialog();
            });

        });
    }
    /**
     * Enabled uses white text and disabled uses grey; these colours are fixed and do not follow
     * the design controller. textViewState must already be bound.
     */
    private void shouldEnableState(boolean shouldEnabled){
        if(shouldEnabled){
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        }else{
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes whichever of the four pickers exist, then returns false.
        if (productTypePicker != null) {
            productTypePicker.dismiss();
        }

        if (timezonePicker != null) {
            timezonePicker.dismiss();
        }
        if (countryPicker != null) {
            countryPicker.dismiss();
        }
        if (statePicker != null) {
            statePicker.dismiss();
        }
        return false;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Disabled before actionNext runs; actionNext enables it again on both paths before
            // this returns.
            mButtonNext.setEnabled(false);
            actionNext();
        }
    };

    /**
     * Errors are cleared while the text changes and set again afterwards only when the name falls
     * outside 1 to 64 characters.
     */
    private TextWatcher SiteNameTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextSiteName.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mEditTextSiteName.setError(null, null);

        }

        @Override
        public void afterTextChanged(Editable s) {

            String input = mEditTextSiteName.getText().toString();

            String error = null;
            if (isValidTextInput(input) == false) {
                error = mWeakThis.get().getResources().getString(R.string.invalid_site_name);
            }

            // A null error clears the mark.
            mEditTextSiteName.setError(error);

        }
    };

    private ImageView ivHome;
    private ImageView ivHouse;
    private ImageView ivOffice;
    private ImageView ivStore;
    private Drawable bgImage;
    /**
     * Tint for the selected icon, green by default or the design controller's colour; unselected
     * icons are tinted mColorWhite.
     */
    private int colorGreen;
    private int mColorWhite;

    /**
     * Sent with the Enroll in gatherUserData; starts as HOME to match the first icon highlighted
     * in onCreateView.
     */
    private SiteIcon selectedSiteIcon = SiteIcon.HOME;

    SiteIconClickListener siteIconClickListener = new SiteIconClickListener();


    /**
     * Resets all four icons to a white tint with no background, then gives the tapped one the
     * shared selection circle and highlight tint. Its tag must equal a SiteIcon constant name
     * exactly, since valueOf throws IllegalArgumentException otherwise; with no tag the highlight
     * moves but selectedSiteIcon keeps its value.
     */
    class SiteIconClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            ivHome.setColorFilter(mColorWhite);
            ivHouse.setColorFilter(mColorWhite);
            ivOffice.setColorFilter(mColorWhite);
            ivStore.setColorFilter(mColorWhite);
            ivHome.setBackground(null);
            ivHouse.setBackground(null);
            ivOffice.setBackground(null);
            ivStore.setBackground(null);
            ImageView selectediv = (ImageView)v;
            selectediv.setBackground(bgImage);
            selectediv.setColorFilter(colorGreen);
            if(v.getTag()!=null){
                selectedSiteIcon = SiteIcon.valueOf(v.getTag().toString());
            }

        }
    }


    /**
     * Checks the ID length live for the chosen product type; with no type chosen it leaves the
     * field unmarked.
     */
    private TextWatcher prodIdTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextProductID.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mEditTextProductID.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {

            String input = mEditTextProductID.getText().toString();
            String error = null;


            if (selectedProductTypePosition == -1) {
                return;
            }

            if(products ==null){
                return;
            }
            String type = products.get(selectedProductTypePosition);

            // Covers control panel, IP camera, smart home gateway and NVR; a DOORBELL selection
            // matches no branch here, so its ID length is checked only when Next is pressed.
            if (ConstantsRisco.ProductType.ControlPanel.name().equalsIgnoreCase(type)) {
                if (isValidControlPanelInput(input) == false) {
                    error = mWeakThis.get().getResources().getString(R.string.equipment_digit);
                }
                mEditTextProductID.setError(error);

            } else if (ConstantsRisco.ProductType.IPCamera.name().equalsIgnoreCase(type)) {
                if (isValidIPCameraInput(input) == false) {
                    error = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
                mEditTextProductID.setError(error);

            } else if (ConstantsRisco.ProductType.SmarthomeGW.name().equalsIgnoreCase(type)) {
                if (isValidSmartHomeInput(input) == false) {
                    error = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
                mEditTextProductID.setError(error);

            } else if (ConstantsRisco.ProductType.NVR.name().equalsIgnoreCase(type)) {
                if (isValidIPCameraInput(input) == false) {
                    error = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
                mEditTextProductID.setError(error);

            }


        }
    };
    /**
     * Checks the PIN length live on every edit, whether or not a control panel is chosen.
     */
    private TextWatcher pinCodeTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextPinCodeNewSite.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mEditTextPinCodeNewSite.setError(null, null);

        }

        @Override
        public void afterTextChanged(Editable s) {

            String input = mEditTextPinCodeNewSite.getText().toString();


            // A valid length clears the mark; any other length shows the length error.
            if (isValidPinCodeInput(input) == false) {
                mEditTextPinCodeNewSite.setError(mWeakThis.get().getResources().getString(R.string.pincode_length_limit_error));
            } else {
                mEditTextPinCodeNewSite.setError(null, null);

            }


        }
    };
    /**
     * Marks the city while it is blank after trimming.
     */
    private TextWatcher CityTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextCity.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mEditTextCity.setError(null, null);

        }

        @Override
        public void afterTextChanged(Editable s) {

            String input = mEditTextCity.getText().toString();

            String error = null;
            if (isValidForNonEmpty(input) == false) {
                error = mWeakThis.get().getResources().getString(R.string.empty_city);
            }

            mEditTextCity.setError(error);

        }
    };
    /**
     * Marks the address while it is blank after trimming.
     */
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

            String input = mEditTextAddress.getText().toString();

            String error = null;
            if (isValidForNonEmpty(input) == false) {
                error = mWeakThis.get().getResources().getString(R.string.empty_address);
            }

            mEditTextAddress.setError(error);

        }
    };
    /**
     * Marks the zip code while it is blank after trimming.
     */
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

            String input = mEditTextZipCode.getText().toString();

            String error = null;
            if (isValidForNonEmpty(input) == false) {
                error = mWeakThis.get().getResources().getString(R.string.empty_zipcode);
            }

            mEditTextZipCode.setError(error);

        }
    };
    /**
     * Uses the 1 to 64 character rule without trimming, so a number of spaces is accepted.
     */
    private TextWatcher PhoneNumberTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextPhoneNumber.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mEditTextPhoneNumber.setError(null, null);

        }

        @Override
        public void afterTextChanged(Editable s) {

            String input = mEditTextPhoneNumber.getText().toString();

            String error = null;
            if (isValidTextInput(input) == false) {
                error = mWeakThis.get().getResources().getString(R.string.empty_phone_number);
            }

            mEditTextPhoneNumber.setError(error);

        }
    };
}
