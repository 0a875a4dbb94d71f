/*
 * Lets the user view and edit one site's name, street address, city, zip code, phone, country,
 * state and time zone, choose a site icon, and resign from the site. onCreate builds four
 * completion callbacks and empty lists, and onResume starts loadSiteDetails on a worker. Its
 * callback starts the country, time zone and (when the location has a country id) state loads, and
 * each finished load sets its own flag. When canPopulateFields sees all four flags set, that
 * callback posts populateFields to the UI thread, which fills the pickers and fields. Saving goes
 * from the edit button through validate and a confirmation dialog to siteUpdate. Resigning goes
 * from a confirmation dialog through siteDelete to removeSite, and some subscription states make
 * the whole form read-only.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.SpinnerAdapterVerifyYourDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.ListenerEditText;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.SiteDetails;
import com.fendavel.irisco.wuws.model.SiteIcon;
import com.fendavel.irisco.wuws.model.Timezone;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Site address screen
 *
 */

public class SiteAddressFragment extends Fragment {

    private static final String TAG = SiteAddressFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores mSite and from which onCreateView reads it
     * back after recreation.
     */
    private static final String SITE = "site";
    /**
     * Set by the one-argument constructor or restored from the saved state; the no-argument
     * constructor leaves it null until a saved state supplies it.
     */
    Site mSite;
    /**
     * When null, requests use the session id kept by RGUser and authenticateSite does a plain site
     * login; when set, authenticateSite may replace it once it has expired.
     */
    SiteLogin mSiteLogin;
    /**
     * Written on a worker thread by loadSiteDetails and read later by the completion callbacks,
     * populateCountries and the resign dialog.
     */
    SiteGetDetails mSiteDetails;

    //================================================================================
    // UI members
    //================================================================================
    private View mRoot;
    private ImageButton mImageButtonX;
    private ImageButton mImageButtonEdit;
    private TextView mTextViewLabelTop;
    private ListenerEditText mEditTextSiteName;
    private ListenerEditText mEditTextAddress;
    private ListenerEditText mEditTextCity;
    private TextView textViewTimezone;
    /**
     * Names shown by timezonePicker; populateTimeZone rebuilds it from mTimezones in the same
     * order, so one position indexes both lists.
     */
    private ArrayList<String> timezones = new ArrayList<>();
    private MyOptionsPickerView timezonePicker;
    /**
     * -1 means no time zone chosen; siteUpdate returns without sending anything while it is -1.
     */
    private int selectedTimezonePosition = -1;
    private TextView textViewCountry;
    /**
     * Country names for countryPicker, built in mCountries order so the picker index also indexes
     * mCountries.
     */
    private ArrayList<String> countries = new ArrayList<>();
    private MyOptionsPickerView countryPicker;
    /**
     * -1 means no country chosen; validate counts that as an error and siteUpdate refuses to send.
     */
    private int selectedCountryPosition = -1;
    private TextView textViewState;
    /**
     * Picker-side copy of mStates, refilled by populateStates; the chosen state's name is what
     * siteUpdate sends.
     */
    private ArrayList<String> states = new ArrayList<>();
    private MyOptionsPickerView statePicker;
    /**
     * Reset to -1 by loadStates and by an empty state list; set to 0 when populateStates finds
     * states.
     */
    private int selectedStatePosition = -1;
    private ListenerEditText mEditTextZipCode;
    private ListenerEditText mEditTextPhone;
    private InputMethodManager mImm;

    /**
     * Filled by loadTimezones on a worker thread; the Timezone ids here are what siteUpdate sends
     * and what populateFields matches.
     */
    private ArrayList<Timezone> mTimezones;
    private ArrayList<Country> mCountries;
    private ArrayList<String> mStates;
    /**
     * Country currently matched or chosen; the country picker compares its id with the picked
     * entry to decide whether states must be reloaded.
     */
    private Country mCountry;

    private SpinnerAdapterVerifyYourDetails mAdapterStates;

    /**
     * One watcher per edit text, created in onCreateView and attached in populateFields; each
     * clears that field's error once it has text.
     */
    private TextWatcherImpl siteNameTextWatcherImpl;
    private TextWatcherImpl addressTextWatcherImpl;
    private TextWatcherImpl cityTextWatcherImpl;
    private TextWatcherImpl phoneTextWatcherImpl;
    private TextWatcherImpl zipCodeTextWatcherImpl;

    /**
     * Text color for enabled fields; a themed design replaces it with the generalFontColor value
     * in onCreateView.
     */
    private int mColorWhite;
    private int mColorDisabled;
    /**
     * Passed to the site login call only when authenticateSite finds the stored login expired.
     */
    private String mPinCode;

    /**
     * The four load flags start false in onCreate; populateFields runs only after all four are
     * true, and the site details flag also keeps onResume from loading twice.
     */
    private boolean mDownloadedCountry;
    private boolean mDownloadedTimeZone;
    private boolean mDownloadedSiteDetails;
    private boolean mDownloadedStates;

    private ImageView ivHome;
    private ImageView ivHouse;
    private ImageView ivOffice;
    private ImageView ivStore;
    /**
     * Defaults to HOME and is updated by each icon click before it is saved for the site.
     */
    private SiteIcon selectedSiteIcon = SiteIcon.HOME;

    /**
     * One listener shared by the four icon views; it tells them apart by each view's tag.
     */
    SiteIconClickListener siteIconClickListener = new SiteIconClickListener();
    private TextView mTextChosseIcon;

    //================================================================================
    // Constructors
    //================================================================================

    public SiteAddressFragment() {

    }

    public SiteAddressFragment(Site site) {
        mSite = site;
    }

    /**
     * Only used when authenticateSite has to log in to the site again.
     */
    public void setPinCode(String pinCode) {
        mPinCode = pinCode;
    }
    /**
     * Supplies an existing site session, whose id is then used instead of the one kept by RGUser.
     */
    public void setSiteLogin(SiteLogin siteLogin) {
        mSiteLogin = siteLogin;
    }

    //================================================================================
    // TextWatcher implementor
    //================================================================================

    private class TextWatcherImpl implements TextWatcher {

        /**
         * Holds the field weakly; get() may return null once the view is gone, and
         * afterTextChanged checks for that.
         */
        private WeakReference<ListenerEditText> wEditText;

        TextWatcherImpl(WeakReference<ListenerEditText> wEditText) {
            this.wEditText = wEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text leaves any error in place; only text that is not empty clears it.
            if (!s.toString().isEmpty() && wEditText != null) {
                ListenerEditText listenerEditText = wEditText.get();
                if (listenerEditText != null) {
                    listenerEditText.setError(null, null);
                }
            }
        }
    }

    //================================================================================
    // UI actions
    //================================================================================

    private ListenerEditText.KeyImeChange mKeyImeChangeListener = (keyCode, event) -> {
        // Back pressed while an edit text has the keyboard clears all focus and closes any open
        // picker.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            clearUIFocus();
        }
    };

    /**
     * Clear focus from all UI components
     */
    private void clearUIFocus(){
        // Edit texts are null-checked, but the three pickers are not, so this relies on
        // onCreateView having created them.
        if(mEditTextSiteName != null){
            mEditTextSiteName.clearFocus();
        }
        if(mEditTextAddress != null){
            mEditTextAddress.clearFocus();
        }
        if(mEditTextCity != null){
            mEditTextCity.clearFocus();
        }
        if(mEditTextZipCode != null){
            mEditTextZipCode.clearFocus();
        }
        if(mEditTextPhone != null){
            mEditTextPhone.clearFocus();
        }
        timezonePicker.dismiss();
        countryPicker.dismiss();
        statePicker.dismiss();
    }

    TextView tvResignForm;

    /**
     * Makes the form read-only when the subscription state equals one of four SubscriptionState
     * keys; any other state leaves fields as they are. Runs last in onCreateView so it overrides
     * the colors and enabled flags set earlier, and any exception is only printed.
     */
    private void allignToSubscription() {
        try {
            // Without billing details or basic access the method returns at once, so fields stay
            // editable.
            if (this.mSite == null || mSite.getSiteBillingDetails() == null || mSite.getSiteBillingDetails().getBasicAccess() == null)
                return;

            BasicAccess ba = mSite.getSiteBillingDetails().getBasicAccess();

            if (ba.getSiteSubscriptionState() == (SubscriptionState.OwnerHasToPay.getKey())
                    || ba.getSiteSubscriptionState() == (SubscriptionState.Expired.getKey())
                    || ba.getSiteSubscriptionState() == (SubscriptionState.Canceled.getKey())
                    || ba.getSiteSubscriptionState() == (SubscriptionState.SubscriptionTierInsufficient.getKey())) {

                enableFields(false);

                // The icons are grayed and disabled as well, so no icon choice can be saved for
                // such a site.
                ivHome.setColorFilter(mColorDisabled);
                ivHouse.setColorFilter(mColorDisabled);
                ivOffice.setColorFilter(mColorDisabled);
                ivStore.setColorFilter(mColorDisabled);

                ivHome.setEnabled(false);
                ivHouse.setEnabled(false);
                ivOffice.setEnabled(false);
                ivStore.setEnabled(false);

                mTextChosseIcon.setTextColor(mColorDisabled);
                mTextChosseIcon.setEnabled(false);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //================================================================================
    // Fragment's lifecycle
    //================================================================================

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_site_address, container, false);
        mRoot = view;

        //================================================================================
        // Obtain references to UI components
        //================================================================================

        mImageButtonX = (ImageButton) view.findViewById(R.id.imageButtonXSiteAddress);
        mTextViewLabelTop = (TextView) view.findViewById(R.id.textViewLabelSiteAddress);
        mImageButtonEdit = (ImageButton) view.findViewById(R.id.imageButtonEditSiteAddress);
        mTextChosseIcon = (TextView) view.findViewById(R.id.text_choose_icon);

        mEditTextSiteName = (ListenerEditText) view.findViewById(R.id.editTextSiteNameSiteAddress);
        mEditTextAddress = (ListenerEditText) view.findViewById(R.id.editTextStreetAddressSiteAddress);
        mEditTextCity = (ListenerEditText) view.findViewById(R.id.editTextCitySiteAddress);
        mEditTextZipCode = (ListenerEditText) view.findViewById(R.id.editTextZipCodeSiteAddress);
        mEditTextPhone = (ListenerEditText) view.findViewById(R.id.editTextPhoneNumberSiteAddress);

        mColorWhite = ContextCompat.getColor(getContext(), R.color.white);
        // Gray used for disabled text and for pickers that have no value yet.
        mColorDisabled = ContextCompat.getColor(getContext(), R.color.grey_151_151_151);

        textViewTimezone = (TextView) view.findViewById(R.id.text_view_time_zone);
        textViewCountry = (TextView) view.findViewById(R.id.text_view_country);
        textViewState = (TextView) view.findViewById(R.id.text_view_state);
        tvResignForm = (TextView) view.findViewById(R.id.text_resign_site);
        // ORs the underline flag in so the paint flags already set are kept.
        tvResignForm.setPaintFlags(tvResignForm.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        //================================================================================
        // Set fonts
        //================================================================================

        mTextViewLabelTop.setTypeface(lato_bold);
        mEditTextSiteName.setTypeface(lato_regular);
        mEditTextAddress.setTypeface(lato_regular);
        mEditTextCity.setTypeface(lato_regular);
        mEditTextZipCode.setTypeface(lato_regular);
        mEditTextPhone.setTypeface(lato_regular);
        textViewTimezone.setTypeface(lato_regular);
        textViewCountry.setTypeface(lato_regular);
        textViewState.setTypeface(lato_regular);

        ivHome = (ImageView) view.findViewById(R.id.iv_home);
        ivHouse = (ImageView) view.findViewById(R.id.iv_house);
        ivOffice = (ImageView) view.findViewById(R.id.iv_office);
        ivStore = (ImageView) view.findViewById(R.id.iv_store);
        ivHome.setOnClickListener(siteIconClickListener);
        ivHouse.setOnClickListener(siteIconClickListener);
        ivOffice.setOnClickListener(siteIconClickListener);
        ivStore.setOnClickListener(siteIconClickListener);
        // Default highlight color and background for the selected icon; a themed design may change
        // both below.
        colorGreen = ContextCompat.getColor(this.getContext(), R.color.green);
        // One Drawable instance is shared as the background of whichever icon is selected, so a
        // color filter on it changes that icon's look too.
        bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);


        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            getActivity().getActionBar().hide();
        }


        // After recreation the saved site replaces whatever the constructor stored.
        if (savedInstanceState != null) {
            mSite = savedInstanceState.getParcelable(SITE);
        }

        // Listeners hold the activity weakly and stop if it has been collected.
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

        // Focus moves to the button so no edit text keeps it, and the keyboard is hidden before
        // navigating back.
        mImageButtonX.setOnClickListener(v -> {
            clearUIFocus();

            mImageButtonX.requestFocus();

            mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            FragmentActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            activity.onBackPressed();
        });

        // applyEdit returns once the confirmation dialog is shown, so the fields are re-enabled
        // while that dialog is still open; the save itself runs later from the dialog.
        mImageButtonEdit.setOnClickListener(v -> {
            clearUIFocus();

            //change focus to other view and hide the keyboard

            mImageButtonEdit.requestFocus();
            enableFields(false);
            mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            applyEdit();
            enableFields(true);
        });

        // Users who are not grand master get read-only fields and no edit button; a null site
        // leaves everything editable.
        if (mSite != null) {
            if (!mSite.isUserGrandMaster()) {
                enableFields(false);
                mImageButtonEdit.setVisibility(View.GONE);
            }
        }

        DesignController controller = DesignController.getInstance(getActivity());

        // DefaultDesignController keeps the layout's own colors; any other controller recolors the
        // header, texts, icons and edit texts.
        if (controller != null && !(controller instanceof DefaultDesignController)) {
            DesignController.setColor((ViewGroup) view.findViewById(R.id.relativeLayoutHeaderSiteAddress), "navigationBarColor");

            controller.setScreenBackground(view);
            DesignController.setColor(mImageButtonX.getDrawable(), "navigationBarIconColor", Color.WHITE);
            DesignController.setColor(mImageButtonEdit.getDrawable(), "checkImageBackgroundColor", Color.WHITE);

            ComplexColor titleTextColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            ComplexColor generalFontColor = RGColorMap.getInstance().getColor("generalFontColor");

            if (titleTextColor != null) {
                mTextViewLabelTop.setTextColor(titleTextColor.getHexColor());
            }

            // From here on the theme's general font color is the enabled text color used by
            // enableFields and the populate methods.
            if(generalFontColor != null){
                mColorWhite = generalFontColor.getHexColor();
            }

            controller.setGeneralTextColor(textViewCountry);
            controller.setGeneralTextColor(textViewState);
            controller.setGeneralTextColor(textViewTimezone);

            controller.setIconColor(textViewCountry.getBackground());
            controller.setIconColor(textViewState.getBackground());
            controller.setIconColor(textViewTimezone.getBackground());

            // getCompoundDrawables returns four slots (left, top, right, bottom), unused ones
            // null, and every slot is passed to setIconColor.
            Drawable[] drawables = textViewCountry.getCompoundDrawables();
            for(Drawable drawable : drawables){
                controller.setIconColor(drawable);
            }
            drawables = textViewState.getCompoundDrawables();
            for(Drawable drawable : drawables){
                controller.setIconColor(drawable);
            }
            drawables = textViewTimezone.getCompoundDrawables();
            for(Drawable drawable : drawables){
                controller.setIconColor(drawable);
            }

            controller.styleEditText(mEditTextZipCode);
            controller.styleEditText(mEditTextPhone);
            controller.styleEditText(mEditTextCity);
            controller.styleEditText(mEditTextAddress);
            controller.styleEditText(mEditTextSiteName);

            // With a white icon color the green highlight is kept; otherwise the highlight uses
            // checkImageBackgroundColor and the shared background takes the menu selection color.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE)
            {
                colorGreen = ContextCompat.getColor(getContext(), R.color.green);
            }
            else
            {

                colorGreen = DesignController.getColor("checkImageBackgroundColor",Color.WHITE);
                ComplexColor menuSelect = RGColorMap.getInstance().getColor("menuScreenSelectedBackgroundColor");
                if (menuSelect == null)
                {
                    // Without a menu selection color any earlier filter is removed from the shared
                    // background.
                    bgImage.clearColorFilter();
                    return null;
                }
                else
                {
                    int color = menuSelect.getHexColor();
                    // SRC_IN keeps the drawable's shape and replaces its color with the given one.
                    bgImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                }


            }
        }

        // Home is highlighted by default; with a site, resetIcon clears this and the stored icon
        // is highlighted instead.
        ivHome.setBackground(bgImage);
        ivHome.setColorFilter(colorGreen);

        if (mSite != null) {
            resetIcon();

            // The stored icon is looked up per site id; a value outside the four branches leaves
            // every icon unhighlighted after the reset.
            if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.HOME)) {

                ivHome.setBackground(bgImage);
                ivHome.setColorFilter(colorGreen);
            } else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.HOUSE)) {
                ivHouse.setBackground(bgImage);
                ivHouse.setColorFilter(colorGreen);
            } else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.OFFICE)) {
                ivOffice.setBackground(bgImage);
                ivOffice.setColorFilter(colorGreen);
            } else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.STORE)) {
                ivStore.setBackground(bgImage);
                ivStore.setColorFilter(colorGreen);
            }
        }

        //================================================================================
        // Assign TextWatcher implementors to UI components
        //================================================================================

        siteNameTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextSiteName));
        addressTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextAddress));
        cityTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextCity));
        phoneTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextPhone));
        zipCodeTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextZipCode));

        //================================================================================
        // Set pop up screens for country, states and timezone pickers
        //================================================================================

        countryPicker = new MyOptionsPickerView(this.getContext(), lato_regular);
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));
        textViewCountry.setTextColor(mColorDisabled);
        countryPicker.setCyclic(false);
        countryPicker.setSelectOptions(0);
        // options1 indexes both countries and mCountries. Picking index 0 rebuilds the state
        // picker from the current mStates without a request; picking a country whose id differs
        // from mCountry (say id 7 while mCountry has id 5) stores it and loads its states, posting
        // populateStates to the UI thread. Picking the country already held does nothing more.
        countryPicker.setOnoptionsSelectListener((int options1, int options2, int options3) -> {
            selectedCountryPosition = options1;
            textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
            textViewCountry.setTextColor(mColorWhite);
            textViewCountry.setError(null);

            if (mCountry == null) {
                mCountry = mCountries.get(0);
                return;
            }

            if (options1 ==  0) {
                populateStates();
            }
            else if (mCountries.get(options1).getId() != mCountry.getId()){
                mCountry = mCountries.get(options1);
                loadStates(mCountry.getId(), () -> getActivity().runOnUiThread(() -> populateStates()));
            }

        });
        textViewCountry.setOnClickListener(v -> countryPicker.show());

        statePicker = new MyOptionsPickerView(this.getContext(), lato_regular);
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        statePicker.setSelectOptions(0);
        // Stores the picked index into states and clears any error set by validate.
        statePicker.setOnoptionsSelectListener((int options1, int options2, int options3) -> {
            selectedStatePosition = options1;
            textViewState.setText(String.valueOf(states.get(selectedStatePosition)));
            textViewState.setError(null);
        });
        textViewState.setOnClickListener(v -> statePicker.show());

        // Copies names of whatever time zones are already loaded; populateTimeZone later clears
        // and rebuilds this list so its positions match mTimezones.
        for (int i = 0; i < mTimezones.size(); ++i) {
            timezones.add(mTimezones.get(i).getName());
        }
        timezonePicker = new MyOptionsPickerView(this.getContext(), lato_regular);
        timezonePicker.setPicker(timezones);
        textViewTimezone.setTextColor(mColorDisabled);
        timezonePicker.setTitle(getString(R.string.choose_time_zone));
        timezonePicker.setCyclic(false);
        timezonePicker.setSelectOptions(0);
        // The picked index indexes both timezones and mTimezones.
        timezonePicker.setOnoptionsSelectListener((int options1, int options2, int options3) -> {
            selectedTimezonePosition = options1;
            textViewTimezone.setTextColor(mColorWhite);
            textViewTimezone.setText(String.valueOf(timezones.get(selectedTimezonePosition)));
        });
        textViewTimezone.setOnClickListener(v -> timezonePicker.show());

        WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);

        // The root must be focusable in touch mode and focused to receive key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {

            // Back released while a picker is showing only closes the pickers and consumes the
            // key; otherwise false lets the activity handle back.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_BACK
            ) {
                SiteAddressFragment siteAddressFragment = wThis.get();
                if (siteAddressFragment == null) {
                    return false;
                }

                if(siteAddressFragment.hasPickerFocus()){
                    siteAddressFragment.clearUIFocus();
                    return true;
                }
            }
            return false;
        });

        this.tvResignForm.setOnClickListener(e -> didSelectResignFromSite());

        // Called last so a blocked subscription overrides the enabled state and colors set above.
        allignToSubscription();

        return view;
    }

    /**
     * Gives all four icons the enabled color and no background, ready for one to be highlighted.
     */
    private void resetIcon() {
        ivHome.setColorFilter(mColorWhite);
        ivHouse.setColorFilter(mColorWhite);
        ivOffice.setColorFilter(mColorWhite);
        ivStore.setColorFilter(mColorWhite);

        ivHome.setBackground(null);
        ivHouse.setBackground(null);
        ivOffice.setBackground(null);
        ivStore.setBackground(null);
    }

    /**
     * Builds the resign message and shows a custom confirmation dialog whose Yes button calls
     * siteDelete. A type of 1 marks a subscription-blocked site and uses that message; with type 0
     * the message depends on the site details: a company id of 0, a proprietor company, another
     * company, or a user who is not grand master. In every case the site name wrapped in double
     * quotes is the format argument.
     */
    private void didSelectResignFromSite() {
        {
            String name = mSite.getName();

            String message = "";
            int type = 0;

            if (mSite != null && mSite.getSiteBillingDetails() != null && mSite.getSiteBillingDetails().getBasicAccess() != null || mSiteDetails == null) {
                BasicAccess ba = mSite.getSiteBillingDetails().getBasicAccess();
                if (ba.getSiteSubscriptionState() == (SubscriptionState.OwnerHasToPay.getKey())
                        || ba.getSiteSubscriptionState() == (SubscriptionState.Expired.getKey())
                        || ba.getSiteSubscriptionState() == (SubscriptionState.Canceled.getKey())
                        || ba.getSiteSubscriptionState() == (SubscriptionState.SubscriptionTierInsufficient.getKey())) {
                    message = String.format(getResources().getString(R.string.are_u_sure_that_u_want_resigh_from_site), "\"" + name + "\"");
                    type = 1;
                }
            }

            if (type == 0) {
                if (mSiteDetails ==null || mSiteDetails.isUserGrandMaster()) {

                    if (mSiteDetails.getCompanyId() == 0) { //floating site
                        message = String.format(getResources().getString(R.string.resign_floating_site), "\"" + name + "\"");
                    }

                    else if (mSiteDetails.getCompany().isProprietor()) {
                        message = String.format(getResources().getString(R.string.resign_non_proprotory_site), "\"" + name + "\"");
                    } else {
                        message = String.format(getResources().getString(R.string.resign_proprotory_site), "\"" + name + "\"");
                    }
                } else {
                    message = String.format(getResources().getString(R.string.resign_non_grand_master_site), "\"" + name + "\"");
                }
            }

            // The dialog uses its own layout and a transparent window so only the layout's shape
            // shows; it is not cancelable, so only its buttons and X close it.
            Activity activity = getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();
            View mBaseDialog = inflater.inflate(R.layout.dialog_delete_site, null, false);
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
            alertDialogBuilder.setView(mBaseDialog);

            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            alertDialog.setCancelable(false);

            Button mButtonPositive = (Button) mBaseDialog.findViewById(R.id.buttonPositiveDialogMissingAnother);
            Button mButtonNegative = (Button) mBaseDialog.findViewById(R.id.buttonNegativeDialogMissingAnother);
            TextView mTextViewMessage = (TextView) mBaseDialog.findViewById(R.id.textViewMessageDialogMissingAnother);
            ImageView imageView = (ImageView) mBaseDialog.findViewById(R.id.buttonXDialog);

            ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
            Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

            mButtonPositive.setTypeface(lato_regular);
            mTextViewMessage.setTypeface(lato_regular);

            DesignController controller = DesignController.getInstance(activity);

            // Under a themed design the dialog background, main button and message text follow the
            // theme, and the negative button takes the main button color.
            if (controller != null && !(controller instanceof DefaultDesignController)) {
                controller.setScreenBackground(mBaseDialog);

                controller.styleMainButton(mButtonPositive);

                controller.setGeneralTextColor(mTextViewMessage);

                mButtonNegative.setTextColor(DesignController.getColor("mainButtonColor", Color.WHITE));
            }

            mTextViewMessage.setText(message);

            mButtonPositive.setText(getResources().getString(R.string.yes));

            // Every button dismisses the dialog through a weak reference; only the positive one
            // goes on to delete.
            WeakReference<AlertDialog> wAlertDialog = new WeakReference<>(alertDialog);

            mButtonPositive.setOnClickListener(v -> {
                final AlertDialog alertDialog14 = wAlertDialog.get();
                if (alertDialog14 == null) {
                    return;
                }

                alertDialog14.dismiss();
                siteDelete();
            });

            mButtonNegative.setOnClickListener(v -> {
                final AlertDialog alertDialog1 = wAlertDialog.get();
                if (alertDialog1 == null) {
                    return;
                }

                alertDialog1.dismiss();
            });

            imageView.setOnClickListener(v -> {
                final AlertDialog alertDialog12 = wAlertDialog.get();
                if (alertDialog12 == null) {
                    return;
                }

                alertDialog12.dismiss();
            });

            alertDialog.show();

        }
    }

    /**
     * Runs after a successful delete. An empty site list logs the user out in MainScreen, and
     * goes back from any other activity. The site session is also cleared when the deleted site is the
     * one stored as the user's current site.
     */
    private void removeSite()
    {
        // removeSite runs on the UI thread after siteDelete has refreshed the site list stored in
        // RGSystem.
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
        FragmentActivity activity = wActivity.get();
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();

        // This is the list fetched again by siteDelete; null or empty means the user has no sites
        // left.
        ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
        if (sites == null || sites.size() == 0 )
        {
            if (activity instanceof MainScreen) {
                ((MainScreen)activity).logout();
            } else if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        String iCAPISiteId = null;

        if (rgUser != null) {
            iCAPISiteId = rgUser.getICAPISiteId(rgUser.getUserName());
        }

        // The deleted id is compared as a string, ignoring case, with the site id stored for the
        // user; only a match clears that id and logs out both site sessions.
        if (iCAPISiteId != null && String.valueOf(mSite.getId()).equalsIgnoreCase(iCAPISiteId)) {
            rgUser.setICAPISiteId(null, RGUser.getInstance().getUserName());
            rgSystem.logoutSite();
            rgUser.logoutSite();
            sites.remove(mSite);
        }
        activity.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by the close and edit buttons to hide the keyboard.
        mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

        // Runs on the loadSiteDetails worker. It starts the country and time zone loads, and
        // starts the state load only when the location has a country id other than -1; otherwise
        // the states flag is set at once. Each callback sets its flag and then checks all four,
        // and the one that finds them all set posts populateFields to the UI thread.
        doneSiteDetails = () -> {
            mDownloadedSiteDetails = true;
            loadCountries(doneCountry);
            loadTimezones(doneTimeZone);
            // mSiteDetails was assigned by loadSiteDetails just before this callback ran.
            if (mSiteDetails.getLocation() != null && mSiteDetails.getLocation().getCountryId() != -1) {
                loadStates(mSiteDetails.getLocation().getCountryId(), doneStates);
            } else {
                mDownloadedStates = true;
            }
            if (canPopulateFields() && wThis.get() != null && wActivity.get() != null) {
                wActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wThis.get().populateFields(mSiteDetails);
                    }
                });
            }
        };

        doneTimeZone = () -> {
            mDownloadedTimeZone = true;
            if (canPopulateFields() && wThis.get() != null && wActivity.get() != null) {
                wActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wThis.get().populateFields(mSiteDetails);
                    }
                });
            }
        };

        doneCountry = () -> {
            mDownloadedCountry = true;
            if (canPopulateFields() && wThis.get() != null && wActivity.get() != null) {
                wActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wThis.get().populateFields(mSiteDetails);
                    }
                });
            }
        };

        // Same pattern as the other callbacks, used when the site's own country states are loaded.
        doneStates = new iDoneLoading() {
            @Override
            public void doneLoading() {
                mDownloadedStates = true;
                if (canPopulateFields() && wThis.get() != null && wActivity.get() != null) {
                    wActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wThis.get().populateFields(mSiteDetails);
                        }
                    });
                }
            }
        };

        // Created here, before onCreateView reads mTimezones, and filled later by the loaders.
        mCountries = new ArrayList<>();
        mStates = new ArrayList<>();
        mTimezones = new ArrayList<>();

        // A new fragment instance starts with nothing loaded.
        mDownloadedCountry = false;
        mDownloadedSiteDetails = false;
        mDownloadedStates = false;
        mDownloadedTimeZone = false;
    }

    @Override
    public void onResume() {
        super.onResume();


        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // In MainScreen the action bar is hidden and locked and the drawer is locked closed;
        // onPause undoes the locks.
        if (activity instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarHide();
            ((MainScreen) getActivity()).actionBarLock(true);
            ((MainScreen) activity).setDrawerLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }


        // The flag stays true after the first load, so returning to this fragment does not fetch
        // the details again.
        if (!mDownloadedSiteDetails) {
            loadSiteDetails(doneSiteDetails);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only the locks are released; the action bar is not shown again here.
        if (activity instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarLock(false);
            ((MainScreen) activity).setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the site is saved; loaded lists and picker choices are fetched again after
        // recreation.
        outState.putParcelable(SITE, mSite);
    }

    /**
     * Returns true if all global data loaded properly. Meaning countries, states,
     * timezones and all location details of site loaded for sure so fields for editing can be populated
     *
     * @return boolean wether fields can be populated from downloaded data
     */
    private boolean canPopulateFields() {
        return mDownloadedCountry && mDownloadedSiteDetails && mDownloadedStates && mDownloadedTimeZone;
    }

    /**
     * Disabled text views also stop opening their pickers, since disabled views get no clicks. The
     * color follows the state: mColorWhite when enabled, gray when disabled.
     */
    private void enableFields(boolean state) {
        textViewCountry.setEnabled(state);
        textViewState.setEnabled(state);
        textViewTimezone.setEnabled(state);

        mEditTextSiteName.setEnabled(state);
        mEditTextAddress.setEnabled(state);
        mEditTextCity.setEnabled(state);
        mEditTextZipCode.setEnabled(state);
        mEditTextPhone.setEnabled(state);
        if (state) {
            mEditTextSiteName.setTextColor(mColorWhite);
            mEditTextAddress.setTextColor(mColorWhite);
            mEditTextCity.setTextColor(mColorWhite);
            textViewState.setTextColor(mColorWhite);
            textViewCountry.setTextColor(mColorWhite);
            textViewTimezone.setTextColor(mColorWhite);
            mEditTextZipCode.setTextColor(mColorWhite);
            mEditTextPhone.setTextColor(mColorWhite);
        } else {
            mEditTextSiteName.setTextColor(mColorDisabled);
            mEditTextAddress.setTextColor(mColorDisabled);
            mEditTextCity.setTextColor(mColorDisabled);
            textViewState.setTextColor(mColorDisabled);
            textViewCountry.setTextColor(mColorDisabled);
            textViewTimezone.setTextColor(mColorDisabled);
            mEditTextZipCode.setTextColor(mColorDisabled);
            mEditTextPhone.setTextColor(mColorDisabled);
        }
    }

    /**
     * Shows a dialog asking whether current changes should be saved or not
     */
    private void applyEdit() {
        // validate marks each bad field with an error; only the positive button of the
        // confirmation starts siteUpdate.
        if (!validate()) {
            return;
        }

        DialogUI.dialogTwoButtons(getActivity(), null, getString(R.string.save_changes_confirmation), (dialog, which) -> {
            dialog.dismiss();
            if (which == DialogUI.BUTTON_POSITIVE) {
                siteUpdate();
            }
        }).show();
    }

    /**
     * Shows a loading dialog and deletes the site on a worker: API login, then the delete request,
     * then a fresh site list, then removeSite on the UI thread. The fragment and activity checks
     * are repeated after each network call because either may be gone by then.
     */
    private void siteDelete() {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        WeakReference<Fragment> wFragment = new WeakReference<>(this);
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

        WeakReference<SiteAddressFragment> wSiteAddressFragment = new WeakReference<>(this);

        ICAPI.execute(() -> {
            SiteAddressFragment siteAddressFragment = wSiteAddressFragment.get();
            if (siteAddressFragment == null) {
                return;
            }

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            ICAPI icapi = new ICAPI();

            if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            // A failed API login only dismisses the loading dialog, and nothing is deleted.
            if (!icapi.authenticateApi(siteAddressFragment.getActivity(), rgUser.getUserName(), rgUser.getPassword())) {
                DialogManager.getInstance().dismissDialogOnUiThread();
                return;
            }

            // The session comes from the login stored on mSite, not from the mSiteLogin field;
            // without one RGUser's session id is used.
            SiteLogin siteLogin = mSite.getSiteLogin();

            ResponseJson res = icapi.siteDelete(
                    rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    siteLogin == null ? rgUser.getICAPISessionId(rgUser.getUserName()) : siteLogin.getSessionId(),
                    mSite.getId()
            );

            if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            if (ICAPI.isError(wActivity.get(), res.getResponseState())) {
                return;
            }

            FragmentActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            // A failed refresh is only printed, so removeSite still runs, with whatever list
            // RGSystem already held.
            try {
                rgSystem.setArraySites(icapi.siteGetAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName())).getSites());
            } catch (Exception e) {
                e.printStackTrace();
            }

            activity.runOnUiThread(() -> {
                FragmentActivity activity1 = wActivity.get();
                if (activity1 == null) {
                    return;
                }

                DialogManager.getInstance().dismissDialog();
                siteAddressFragment.removeSite();
            });
        });
    }

    /**
     * Validates again, then collects the form into a SiteDetails on the UI thread before any
     * network work. A missing country or time zone returns silently. The state is sent as its name
     * only when one is chosen; for example country position 2 sends mCountries.get(2).getId().
     */
    private void siteUpdate() {
        if (!validate()) {
            return;
        }

        RGSystem.getInstance().getUserInfo();

        SiteDetails details = new SiteDetails();
        details.setSiteName(mEditTextSiteName.getText().toString());
        if (selectedCountryPosition == -1) {
            return;
        }

        if (selectedTimezonePosition == -1) {
            return;
        }

        details.setCountryId(mCountries.get(selectedCountryPosition).getId());

        if (selectedStatePosition != -1) {
            details.setState(states.get(selectedStatePosition));
        }
        details.setCity(mEditTextCity.getText().toString());
        details.setAddress(mEditTextAddress.getText().toString());
        details.setZipCode(mEditTextZipCode.getText().toString());
        // The position indexes mTimezones, which matches the picker list built by
        // populateTimeZone.
        details.setTimeZoneId(mTimezones.get(selectedTimezonePosition).getId());
        details.setPhone(mEditTextPhone.getText().toString());

        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        WeakReference<SiteAddressFragment> wSiteAddressFragment = new WeakReference<>(this);
        WeakReference<Fragment> wFragment = new WeakReference<>(this);
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

        // On the worker: API login, site login through authenticateSite, then the update request
        // with the site id as a string.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                SiteAddressFragment siteAddressFragment = wSiteAddressFragment.get();
                if (siteAddressFragment == null) {
                    return;
                }
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icapi = new ICAPI();

                if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                if (!icapi.authenticateApi(siteAddressFragment.getActivity(), rgUser.getUserName(), rgUser.getPassword())) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    return;
                }

                if (!siteAddressFragment.authenticateSite(wActivity.get())) {
                    return;
                }

                // A session from mSiteLogin, when present, takes priority over the one kept by
                // RGUser.
                String sessionID = rgUser.getICAPISessionId(rgUser.getUserName());
                if (mSiteLogin != null) {
                    sessionID = mSiteLogin.getSessionId();
                }

                ResponseJson res = icapi.siteUpdateDetails(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), sessionID, String.valueOf(mSite.getId()), details);

                if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // The error call receives the readable error messages for the response state as
                // well.
                if (ICAPI.isError(wActivity.get(), res.getResponseState(), ICAPI.getErrors(res.getResponseState()))) {
                    return;
                }

                // The loading dialog is dismissed before the success dialog appears, and either
                // button of that dialog navigates back.
                DialogManager.getInstance().dismissDialogOnUiThread();

                FragmentActivity activity = wActivity.get();
                if (activity == null) {
                    return;
                }

                if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                activity.runOnUiThread(() -> {
                    RiscoAlertDialog dialog = new RiscoAlertDialog(activity,
                            getResources().getString(R.string.site_updated_successfully),
                            null,
                            getString(R.string.ok)
                            , true
                    );

                    dialog.setErrorImageResourceId(R.drawable.house_checkmark);

                    dialog.setTitleFont(R.dimen.large_text_size);

                    dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                        @Override
                        public void onPositiveButtonPressed() {
                            activity.onBackPressed();
                        }

                        @Override
                        public void onNegativeButtonPressed() {
                            activity.onBackPressed();
                        }
                    });

                    dialog.show();
                });
            }
        });
    }

    /**
     * Completion callback for the loaders; it is called on the worker thread that did the load.
     */
    private interface iDoneLoading {
        void doneLoading();
    }

    private iDoneLoading doneSiteDetails;
    private iDoneLoading doneTimeZone;
    private iDoneLoading doneCountry;
    private iDoneLoading doneStates;


    /**
     * Shows the loading dialog that populateFields later dismisses, then authenticates the API and
     * the site and fetches the details for mSite. If either authentication fails the method
     * returns without calling back, so populateFields is not reached from this load.
     */
    private void loadSiteDetails(iDoneLoading doneLoading) {

        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        WeakReference<Fragment> wFragment = new WeakReference<>(this);
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
        WeakReference<SiteAddressFragment> wSiteAddressFragment = new WeakReference<>(this);
        ICAPI.execute(() -> {
            SiteAddressFragment siteAddressFragment = wSiteAddressFragment.get();
            if (siteAddressFragment == null) {
                return;
            }

            FragmentActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }
            final ICAPI icapi = new ICAPI();

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            if (!icapi.authenticateApi(activity, rgUser.getUserName(), rgUser.getPassword())) {
                return;
            }

            if (!siteAddressFragment.authenticateSite(activity)) {
                return;
            }

            String sessionID = rgUser.getICAPISessionId(rgUser.getUserName());
            if (mSiteLogin != null) {
                sessionID = mSiteLogin.getSessionId();
            }

            // Assigned on the worker; readers on the UI thread see it only after the callback
            // posts to that thread.
            mSiteDetails = icapi.siteGetDetails(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), sessionID, String.valueOf(mSite.getId()));

            if (!ICAPI.canReturnResponseToFragment(wFragment.get()) || !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            // Errors are reported, but loading continues either way
            ICAPI.isError(wActivity.get(), mSiteDetails.getResponseState());

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
    }

    /**
     * Appends every page of countries to mCountries. The first request passes 500 and 0, and each
     * later request passes 500 times (lOffset + 1) and 500 times lOffset: with 700 total rows and
     * 500 returned first, the second call passes 1000 and 500. The loop stops on an error or once
     * the list holds the total row count. The callback runs even after an error, so the flag is
     * still set and fields fill with whatever arrived.
     */
    private void loadCountries(iDoneLoading doneLoading) {
        WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
        ICAPI.executeAsync(new Runnable() {
            @Override
            public void run() {

                SiteAddressFragment siteAddressFragment = wThis.get();
                if (siteAddressFragment == null) {
                    return;
                }

                RGSystem rgSystem = RGSystem.getInstance();

                int limit = 500;
                int offset = 0;
                ICAPI icapi = new ICAPI();
                CountryIndex countryIndex = icapi.countryIndex(rgSystem.getElasURL(), limit, offset);

                boolean isError = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());

                int lOffset = 0;
                // A total of 0 rows skips the loop, leaving mCountries as it was.
                while (!isError && countryIndex.getTotalRows() > mCountries.size()) {
                    mCountries.addAll(countryIndex.getArrayCountries());
                    if (countryIndex.getTotalRows() <= mCountries.size()) {
                        break;
                    }
                    ++lOffset;
                    countryIndex = icapi.countryIndex(rgSystem.getElasURL(), limit * (lOffset + 1), limit * lOffset);
                    isError = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());
                }

                if (doneLoading != null) {
                    doneLoading.doneLoading();
                }
            }
        });
    }

    /**
     * Same paging as loadCountries, over time zones: 500 and 0 first, then 1000 and 500, and so
     * on, until an error or until mTimezones holds the total row count; the callback always runs
     * at the end.
     */
    private void loadTimezones(iDoneLoading doneLoading) {
        WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
        ICAPI.executeAsync(() -> {

            SiteAddressFragment siteAddressFragment = wThis.get();
            if (siteAddressFragment == null) {
                return;
            }

            RGSystem rgSystem = RGSystem.getInstance();

            int limit = 500;
            int offset = 0;
            ICAPI icapi = new ICAPI();
            TimezoneIndex timezoneIndex = icapi.timezoneIndex(rgSystem.getElasURL(), limit, offset);

            boolean isError = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());

            int lOffset = 0;
            while (!isError && timezoneIndex.getTotalRows() > mTimezones.size()) {
                mTimezones.addAll(timezoneIndex.getTimezones());
                if (timezoneIndex.getTotalRows() <= mTimezones.size()) {
                    break;
                }
                ++lOffset;
                timezoneIndex = icapi.timezoneIndex(rgSystem.getElasURL(), limit * (lOffset + 1), limit * lOffset);
                isError = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
            }

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
    }

    /**
     * Clears mStates and the state selection on the calling thread, then fetches the states of one
     * country on a worker. It is called both from the site details callback on a worker and from
     * the country picker on the UI thread. On an error the list stays empty but the callback still
     * runs.
     */
    private void loadStates(int countryId, iDoneLoading doneLoading) {

        mStates.clear();
        selectedStatePosition = -1;

        WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
        ICAPI.execute(() -> {

            SiteAddressFragment siteAddressFragment = wThis.get();
            if (siteAddressFragment == null) {
                return;
            }

            RGSystem rgSystem = RGSystem.getInstance();

            ICAPI icapi = new ICAPI();
            StateIndex stateIndex = icapi.stateIndex(rgSystem.getElasURL(), countryId);

            if (!ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText())) {
                mStates.addAll(stateIndex.getStates());
            }

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
    }

    final void populateFields(final SiteGetDetails details) {
        if (details == null) {
            return;
        }

        populateTimeZone();

        populateCountries();

        populateStates();

        // The name comes from mSite, not from the downloaded details.
        mEditTextSiteName.setText(mSite.getName());
        StringBuilder address = new StringBuilder();
        if (details.getLocation() != null && details.getLocation().getAddress1() != null) {
            address.append(details.getLocation().getAddress1());
        }
        if (details.getLocation() != null && details.getLocation().getAddress2() != null) {
            address.append("\n");
            address.append(details.getLocation().getAddress2());
        }
        mEditTextAddress.setText(address.toString());
        if (details.getLocation() != null) {
            mEditTextCity.setText(details.getLocation().getTown() == null ? "" : details.getLocation().getTown());
        } else {
            mEditTextCity.setText("");
        }
        if (details.getLocation() != null) {
            mEditTextZipCode.setText(details.getLocation().getZip() == null ? "" : details.getLocation().getZip());
        } else {
            mEditTextZipCode.setText("");
        }
        if (details.getLocation() != null && details.getLocation().getPhones() != null) {
            // With no location or no phone list the phone field keeps its text; an empty list
            // clears it.
            mEditTextPhone.setText(details.getLocation().getPhones().size() > 0 ? details.getLocation().getPhones().get(0) : "");
        }
        if (details.getLocation() != null) {
            // This replaces the first-state default chosen by populateStates: with states A and B
            // and a stored state B the position becomes 1. A name not in the list gives -1, and
            // the first state's text stays shown.
            selectedStatePosition = states.indexOf(details.getLocation().getState());
        }
        if (selectedStatePosition != -1) {
            statePicker.setSelectOptions(selectedStatePosition);
            if (details.getLocation() != null) {
                textViewState.setText(details.getLocation().getState());
            }
        }

        int id = details.getTimeZoneId();
        int position = -1;
        // Linear search for the detail's time zone id; no match leaves the earlier selection
        // untouched.
        for (int i = 0, size = mTimezones.size(); i < size; ++i) {
            Timezone timezone = mTimezones.get(i);
            if (timezone.getId() == id) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            selectedTimezonePosition = position;
            timezonePicker.setSelectOptions(selectedTimezonePosition);
            // Guards the text lookup in case the name list is shorter than mTimezones.
            if (selectedTimezonePosition < timezones.size()) {
                textViewTimezone.setText(timezones.get(selectedTimezonePosition));
            }
        }

        DialogManager.getInstance().dismissDialog();

        // Removing each watcher before adding it keeps repeated populateFields calls from
        // attaching the same watcher twice.
        if (mEditTextSiteName != null) {
            mEditTextSiteName.removeTextChangedListener(siteNameTextWatcherImpl);
            mEditTextSiteName.addTextChangedListener(siteNameTextWatcherImpl);
        }
        if (mEditTextAddress != null) {
            mEditTextAddress.removeTextChangedListener(addressTextWatcherImpl);
            mEditTextAddress.addTextChangedListener(addressTextWatcherImpl);
        }
        if (mEditTextCity != null) {
            mEditTextCity.removeTextChangedListener(cityTextWatcherImpl);
            mEditTextCity.addTextChangedListener(cityTextWatcherImpl);
        }
        if (mEditTextPhone != null) {
            mEditTextPhone.removeTextChangedListener(phoneTextWatcherImpl);
            mEditTextPhone.addTextChangedListener(phoneTextWatcherImpl);
        }
        if (mEditTextZipCode != null) {
            mEditTextZipCode.removeTextChangedListener(zipCodeTextWatcherImpl);
            mEditTextZipCode.addTextChangedListener(zipCodeTextWatcherImpl);
        }
    }

    /**
     * Copies mStates into the picker list. A non-empty list selects the first state, shown in the
     * enabled color only if the view is enabled; an empty one shows the placeholder in gray with
     * no selection.
     */
    private void populateStates() {
        states.clear();
        states.addAll(mStates);
        statePicker.setPicker(states);
        if (mStates.size() > 0) {
            selectedStatePosition = 0;
            textViewState.setText(states.get(0));
            if (textViewState.isEnabled()) {
                textViewState.setTextColor(mColorWhite);
            }
            statePicker.setSelectOptions(0);
        } else {
            selectedStatePosition = -1;
            textViewState.setText(R.string.state_province);
            textViewState.setTextColor(mColorDisabled);
        }
    }

    /**
     * Looks for the site's country code among each country's ISO alpha-2, alpha-3 and numeric
     * codes, ignoring case, and keeps the first match as mCountry; with no match mCountry keeps
     * its earlier value. The picker then lists all names, and the matched country's index in
     * mCountries becomes the selection.
     */
    private void populateCountries() {
        countries.clear();
        String countryCode = mSiteDetails != null && mSiteDetails.getLocation() != null ? mSiteDetails.getLocation().getCountryCode() : null;

        for (int i = 0, size = mCountries.size(); i < size; ++i) {
            Country country = mCountries.get(i);
            if (countryCode != null &&
                    (countryCode.equalsIgnoreCase(country.getIsoAlpha2()) || countryCode.equalsIgnoreCase(country.getIsoAlpha3()) || countryCode.equalsIgnoreCase(country.getIsoNumeric()))) {
                mCountry = country;
                break;
            }
        }

        int size = mCountries != null ? mCountries.size() : 0;
        for (int i = 0; i < size; ++i) {
            countries.add(mCountries.get(i).getName());
        }
        countryPicker.setPicker(countries);
        if (mCountry != null) {
            // mCountry came from this same list, so indexOf finds it unless the list has since
            // been replaced.
            selectedCountryPosition = mCountries.indexOf(mCountry);
            if (selectedCountryPosition != -1) {
                textViewCountry.setText(countries.get(selectedCountryPosition));
                countryPicker.setSelectOptions(selectedCountryPosition);
            }
        }
        // Text turns to the enabled color only for an enabled view with at least one country, so
        // read-only forms stay gray.
        if (textViewCountry.isEnabled()) {
            if (countries.size() > 0) {
                textViewCountry.setTextColor(mColorWhite);
            }
        }
    }

    /**
     * Rebuilds the picker names from mTimezones in order, keeping positions aligned for siteUpdate
     * and populateFields.
     */
    private void populateTimeZone() {
        timezones.clear();
        for (int i = 0, size = mTimezones.size(); i < size; ++i) {
            timezones.add(mTimezones.get(i).getName());
        }
        timezonePicker.setPicker(timezones);
        if (textViewTimezone.isEnabled() && timezones.size() > 0) {
            textViewTimezone.setTextColor(mColorWhite);
        }
    }


    /**
     * Highlight color for the selected icon; a themed design may replace the green here.
     */
    private int colorGreen;
    /**
     * Shared background drawn behind the selected icon.
     */
    private Drawable bgImage;

    /**
     * Each icon view's tag must hold the name of a SiteIcon constant; Enum.valueOf throws
     * IllegalArgumentException for any other text. The choice is saved at once for this site and
     * user, separately from siteUpdate.
     */
    class SiteIconClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {


            selectedSiteIcon = SiteIcon.valueOf(view.getTag().toString());
            ivHome.setColorFilter(mColorWhite);
            ivHouse.setColorFilter(mColorWhite);
            ivOffice.setColorFilter(mColorWhite);
            ivStore.setColorFilter(mColorWhite);
            ivHome.setBackground(null);
            ivHouse.setBackground(null);
            ivOffice.setBackground(null);
            ivStore.setBackground(null);
            ((ImageView) view).setBackground(bgImage);
            ((ImageView) view).setColorFilter(colorGreen);
            String userName = RGUser.getInstance().getUserName();
            CommonUtils.getInstance().saveSiteIcon(mSite.getId(), selectedSiteIcon, userName);
        }
    }

    /**
     * Counts failed checks and marks each failing field with an error text; it returns true only
     * when none fail. For example an empty city and an empty zip code give a count of 2 and false.
     * A missing time zone counts only once time zones are loaded and shows no error text, and the
     * state check applies only when the state view is visible and states exist.
     */
    private boolean validate() {
        int count = 0;

        if (mEditTextSiteName.getText().toString().length() == 0) {
            count++;
            mEditTextSiteName.setError(getString(R.string.invalid_site_name));
        }
        if (mTimezones != null && mTimezones.size() > 0 && selectedTimezonePosition == -1) {
            count++;
        }

        if (selectedCountryPosition < 0) {
            count++;
            textViewCountry.setError(getString(R.string.please_chose_country));
        }

        if (textViewState.getVisibility() == View.VISIBLE) {
            if (mStates != null && mStates.size() > 0 && selectedStatePosition == -1) {
                count++;
                textViewState.setError(getString(R.string.please_chose_state));
            }
        }

        if (mEditTextCity.getText().toString().length() == 0) {
            mEditTextCity.setError(getString(R.string.empty_city));
            count++;
        }

        if (mEditTextAddress.getText().toString().length() == 0) {
            mEditTextAddress.setError(getString(R.string.empty_address));
            count++;
        }

        if (mEditTextZipCode.getText().toString().length() == 0) {
            mEditTextZipCode.setError(getString(R.string.empty_zipcode));
            count++;
        }

        if (mEditTextPhone.getText().toString().length() == 0) {
            mEditTextPhone.setError(getString(R.string.empty_phone_number));
            count++;
        }

        return count == 0;
    }

    /**
     * Runs on a worker. A null activity gives false; without a stored site login a plain site
     * login for the user decides the result. A stored login that has expired, by its date pattern,
     * is replaced with a new login using the site id and pin code, and a failure shows an error
     * dialog on the UI thread and returns false. A stored login that has not expired gives true
     * without a request.
     */
    final boolean authenticateSite(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }

        if (mSiteLogin == null) {
            return new ICAPI().authenticateSite(activity, RGUser.getInstance().getUserName());
        }

        WeakReference<FragmentActivity> wActivity = new WeakReference<>(activity);

        if (ICAPI.isExpired(mSiteLogin.getExpiresAt(), "yyyy-MM-dd'T'HH:mm:ss")) {
            mSiteLogin = new ICAPI().authenticateSite(activity, RGUser.getInstance().getUserName(), String.valueOf(mSite.getId()), mPinCode);
            // A null login means the request failed, so the connection error message is used;
            // otherwise the error text comes from the response state.
            if (mSiteLogin == null || ICAPI.isError(null, mSiteLogin.getResponseState(), null, false)) {
                String message = activity.getString(R.string.connection_error);
                if (mSiteLogin != null) {
                    message = ICAPI.getErrors(mSiteLogin.getResponseState());
                }


                final String fMessage = message;
                activity.runOnUiThread(() -> {
                    FragmentActivity fActivity1 = wActivity.get();
                    if (fActivity1 == null) {
                        return;
                    }
                    DialogManager.getInstance().dismissDialog();

                    DialogManager.getInstance().showErrorDialog(fActivity1, fMessage, fActivity1.getString(R.string.error));
                });
                return false;
            }
        }

        return true;
    }

    /**
     * True while any of the three pickers is showing; the back key handler uses it to close
     * pickers before leaving the screen.
     */
    private boolean hasPickerFocus(){
        return (timezonePicker.isShowing() ||
                countryPicker.isShowing() ||
                statePicker.isShowing());
    }
}
