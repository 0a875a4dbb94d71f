/*
 * Shows a form for registering a new site. The user enters a site name, a product type and id, a
 * pin for control panels, a time zone and a site icon, and either uses the account address or
 * fills in country, state, city, address, zip and phone. Countries and time zones are fetched page
 * by page on ICAPI workers on each start, and states are fetched when a country is picked. Picker
 * positions index parallel lists held in fields. Done validates the form, builds a CreateSite with
 * SiteDetails, authenticates and registers on a worker, and shows a success dialog or a message
 * for the server's createResult code. onCreate must create the lists before onCreateView reads
 * them, and onResume decides the checkbox default on its first run.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSiteAdded;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ConstantsRisco.ProductType;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.CreateSite;
import com.fendavel.irisco.wuws.model.LocationUser;
import com.fendavel.irisco.wuws.model.SiteDetails;
import com.fendavel.irisco.wuws.model.SiteIcon;
import com.fendavel.irisco.wuws.model.Timezone;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * this Fragment is for create new site
 * 
 */

public class CreateNewSiteFragment extends Fragment {

	public static final String TAG = "CreateNewSiteFragment";
	private static final String KEY_CHECKBOX = "KEY_CHECKBOX";

	/** Top views */
	private ImageButton mImageButtonBack;
	private TextView mTextViewTitle;

	/** Layout views */
	private TextView mTextViewSiteDetails;
	private EditText mEditTextSiteName;

	private EditText mEditTextProductId;
	/**
	 * Pin field. It is hidden at start and shown only while the control panel product is selected.
	 * Its text is still sent as the panel pin in createSite for every product, empty if never
	 * typed.
	 */
	private EditText mEditTextPinCode;
	private ImageButton mImageButtonInfoProductId;
    private ImageButton imageButtonInfoProductType;

	private TextView textViewProductType;
	private TextView textViewCountry;
	private TextView textViewState;
	private TextView textViewTimezone;

	/**
	 * Id of the parent container, read in onCreateView. retreiveAnotherSite replaces this
	 * container with the sites list, so the form must be hosted in a container with an id.
	 */
	private int mLayoutContainerId;

	/**
	 * Wrapper of the same-address option. On the first resume it is hidden when the account email
	 * is not verified, and the user-address text is then reused as a plain label.
	 */
	private View mUseAddress;

	/**
	 * When checked, the account address is used and the form's address fields are hidden. When
	 * unchecked, the country, state, city, address, zip and phone fields show, and
	 * validateUserAddressData requires them.
	 */
	private CheckBox mCheckBoxSameAddress;
	private TextView mTextViewSameAddress;

	/** Layout views: 'Ill use the same address of my account' is checked */
	private TextView mTextViewUserAddress;



	/** Layout views: 'Ill use the same address of my account' is unchecked */
	private EditText mEditTextCity;
	private EditText mEditTextAddress;
	private EditText mEditTextZipCode;
	private EditText mEditTextPhoneNumber;

	/** Layout buttons */
	private Button mButtonDone;
	/**
	 * Opens the sites list through retreiveAnotherSite. It is hidden in onCreateView when the
	 * account email is not verified.
	 */
	private Button mRetreiveAnoter;

	/** Called after the site was added; without it the fragment goes back */
	private DialogFragmentCallback mDialogFragmentCallback;


	/** spinners data for create site */
	private ArrayList<String> products = new ArrayList<String>();
	/** localized products */
	private ArrayList<String> localizedProducts = new ArrayList<String>();
	/**
	 * Int codes sent as equipment type. This list, products (enum names used in comparisons) and
	 * localizedProducts (picker text) are filled in the same order in onCreateView, so one picker
	 * position indexes all three.
	 */
	private ArrayList<Integer> productType = new ArrayList<Integer>();

	/**
	 * Stays -1 until a product is picked in the picker. validateData then reports a missing
	 * product, and prodIdTextWatcher skips the id check.
	 */
	private int selectedProductTypePosition = -1;

	/**
	 * Time zones appended page by page by loadTimezones. This list is not index-aligned with
	 * timezones, because entries without a name are skipped there, so createSite looks the id up
	 * by name.
	 */
	private ArrayList<Timezone> mTimezones;
	private ArrayList<String> timezones = new ArrayList<String>();

	/**
	 * Index into timezones set by the time zone picker. It is -1 until chosen, and validateData
	 * rejects -1.
	 */
	private int selectedTimezonePosition = -1;

	/**
	 * Countries from loadCountries. The countries list holds their names in the same order, so
	 * selectedCountryPosition indexes both, and the id at that position is sent as the site's
	 * country.
	 */
	private ArrayList<Country> mCountries;
	private ArrayList<String> countries = new ArrayList<String>();
	private int selectedCountryPosition = -1;


	/**
	 * States of the selected country. loadStates fills it only when its response still matches
	 * that country. It holds the same strings as states, and validateUserAddressData asks for a
	 * state only when more than one is loaded.
	 */
	private ArrayList<String> mStates;
	private ArrayList<String> states = new ArrayList<String>();
	private int selectedStatePosition = -1;

	/** MyOptionsPickerView (spinner like) for create new site */
	private MyOptionsPickerView productTypePicker;
	/**
	 * All four pickers are built in onCreateView. The loaders refill them with setPicker when
	 * their data arrives, so the lists must not be replaced, only cleared and refilled.
	 */
	private MyOptionsPickerView timezonePicker;
	private MyOptionsPickerView countryPicker;
	private MyOptionsPickerView statePicker;


	/** Add Site Icons*/
    private ImageView ivHome, ivHouse, ivOffice,ivStore;
	/**
	 * Highlight and normal tints for the site icons. colorGreen may be replaced by a design
	 * controller color later in onCreateView.
	 */
	private int colorGreen,mColorWhite;
	/**
	 * One background drawable shared by the icons. The click listener moves it from icon to icon,
	 * so at most one icon shows it at a time.
	 */
	private Drawable bgImage;
	/**
	 * Checkbox state saved in onPause and put back in onResume after the first resume.
	 */
	private boolean checkBoxSelected;
	/**
	 * True from onCreateView until the first onResume, which picks the default checkbox state from
	 * the account's email verification.
	 */
	private boolean firstTime;

	/** Selected Site Icon, saved for the created site */
	private SiteIcon selectedSiteIcon=SiteIcon.HOME;

	/**
	 * A single listener instance is set on all four site icons.
	 */
	SiteIconClickListener siteIconClickListener = new SiteIconClickListener();

    /**
     * Handles taps on the site icons. It first returns every icon to white with no background,
     * then gives the tapped icon the shared background and highlight tint, so exactly one icon
     * looks selected.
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


            ImageView currentImage=(ImageView)v;
            currentImage.setBackground(bgImage);
            currentImage.setColorFilter(colorGreen);

			// The tag must equal a SiteIcon constant name, since Enum.valueOf throws
			// IllegalArgumentException for any other text. An icon without a tag is highlighted
			// but leaves selectedSiteIcon unchanged.
			if(v.getTag()!=null){
				selectedSiteIcon = SiteIcon.valueOf(v.getTag().toString());
			}
        }
    }

    /**
     * Same clearing as the click listener. onCreateView calls it once before marking the default
     * home icon.
     */
    private void resetIcon(){
        ivHome.setColorFilter(mColorWhite);
        ivHouse.setColorFilter(mColorWhite);
        ivOffice.setColorFilter(mColorWhite);
        ivStore.setColorFilter(mColorWhite);

        ivHome.setBackground(null);
        ivHouse.setBackground(null);
        ivOffice.setBackground(null);
        ivStore.setBackground(null);
    }

	@Override
	public void onPause(){
		// Saved here because the view may be rebuilt before the next resume. onResume restores it,
		// since firstTime is false by then.
		checkBoxSelected=mCheckBoxSameAddress.isChecked();


		// Only the product picker is closed here. The country, state and time zone pickers are
		// left as they are.
		if(productTypePicker!=null){

			if(productTypePicker.isShowing()) {
				productTypePicker.dismiss();
			}

		}

		super.onPause();
		// Releases the action bar lock that onResume sets when the host is MainScreen.
		if(getActivity() instanceof MainScreen){
			((MainScreen)getActivity()).actionBarLock(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_create_new_site, container, false);

		// container parent ID
		mLayoutContainerId = container.getId();


		// Top views
		mImageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackCreateNewSiteFragment);
		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleCreateNewSiteFragment);

		// Layout views
		mTextViewSiteDetails = (TextView) view.findViewById(R.id.textViewSiteDetailsCreateNewSiteFragment);
		mEditTextSiteName = (EditText) view.findViewById(R.id.editTextSiteNameCreateNewSiteFragment);



		mEditTextProductId = (EditText) view.findViewById(R.id.editTextProductIdCreateNewSiteFragment);
		mImageButtonInfoProductId = (ImageButton) view.findViewById(R.id.imageButtonInfoProductIdCreateNewSite);
		mEditTextPinCode = (EditText) view.findViewById(R.id.editTextPinCodeCreateNewSiteFragment);
		// Hidden until the control panel product is chosen in the product picker.
		mEditTextPinCode.setVisibility(View.GONE);

		mUseAddress = view.findViewById(R.id.useAddress);

		mCheckBoxSameAddress = (CheckBox) view.findViewById(R.id.checkBoxCreateNewSiteFragment);
		mTextViewSameAddress = (TextView) view.findViewById(R.id.textViewCheckBoxCreateNewSiteFragment);
		mTextViewUserAddress = (TextView) view.findViewById(R.id.textViewUserAddressCreateNewSiteFragment);

		mEditTextCity = (EditText) view.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
		mEditTextAddress = (EditText) view.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
		mEditTextZipCode = (EditText) view.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
		mEditTextPhoneNumber = (EditText) view.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
		mEditTextPhoneNumber.setVisibility(View.VISIBLE);

		mButtonDone = (Button) view.findViewById(R.id.buttonDoneCreateNewSiteFragment);
		mRetreiveAnoter = (Button) view.findViewById(R.id.buttonRetriveAnotherSites);

		textViewProductType = (TextView) view.findViewById(R.id.text_view_product_type);
        imageButtonInfoProductType = (ImageButton) view.findViewById(R.id.imageButtonInfoProductTypeCreateNewSite);

		textViewTimezone = (TextView) view.findViewById(R.id.text_view_time_zone);
		textViewCountry = (TextView) view.findViewById(R.id.text_view_country);
		textViewState = (TextView) view.findViewById(R.id.text_view_state);

		// The state field starts visible but greyed and disabled. loadStates enables it once
		// states arrive for a chosen country.
		shouldEnableState(false);

		// Fonts
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewSiteDetails.setTypeface(typefaceLatoRegular);
		mEditTextSiteName.setTypeface(typefaceLatoRegular);
		mEditTextProductId.setTypeface(typefaceLatoRegular);
		mEditTextPinCode.setTypeface(typefaceLatoRegular);
		mTextViewSameAddress.setTypeface(typefaceLatoRegular);
		mTextViewUserAddress.setTypeface(typefaceLatoRegular);
		mEditTextCity.setTypeface(typefaceLatoRegular);
		mEditTextAddress.setTypeface(typefaceLatoRegular);
		mEditTextZipCode.setTypeface(typefaceLatoRegular);
		mEditTextPhoneNumber.setTypeface(typefaceLatoRegular);
		mButtonDone.setTypeface(typefaceLatoRegular);
		textViewProductType.setTypeface(typefaceLatoRegular);
		textViewTimezone.setTypeface(typefaceLatoRegular);
		textViewCountry.setTypeface(typefaceLatoRegular);
		textViewState.setTypeface(typefaceLatoRegular);

        // ========== add site icon ===========//
        ivHome=(ImageView)view.findViewById(R.id.iv_home);
        ivHouse=(ImageView)view.findViewById(R.id.iv_house);
        ivOffice=(ImageView)view.findViewById(R.id.iv_office);
        ivStore=(ImageView)view.findViewById(R.id.iv_store);

        ivHome.setOnClickListener(siteIconClickListener);
        ivHouse.setOnClickListener(siteIconClickListener);
        ivOffice.setOnClickListener(siteIconClickListener);
        ivStore.setOnClickListener(siteIconClickListener);

        colorGreen=ContextCompat.getColor(getContext(),R.color.green);
        mColorWhite=ContextCompat.getColor(getContext(),R.color.white);

        // Fetched once and shared by the icons. When a non-default design is active it is tinted
        // below.
        bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);




		// Hide the action bar
		FragmentActivity checkActivity = getActivity();

		// The action bar is hidden here and again in onResume, where a MainScreen host also gets
		// it hidden and locked.
		ActionBar actionBar = checkActivity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		// Listeners keep only weak references to the activity and this fragment. Each callback
		// returns early once either has been collected.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<>(this);

		// Top listeners

		mImageButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// To check if keyboard is shown, will hide him
				UiUtils.hideKeyboard(getActivity());
				
				FragmentActivity activity = weakActivity.get();
				if(activity == null){
					return; 
				}

				// Back button, return on top of fragment stack
				activity.onBackPressed();
			}
		});

		// ILL use the same address of my account listeners
        mCheckBoxSameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every checkbox change reruns useSameAddress, which may itself uncheck and
                // disable the box when the account has no usable address.
                CreateNewSiteFragment fragment = weakThis.get();
                if(fragment == null){
                    return;
                }
                fragment.useSameAddress(isChecked);
            }
        });


        mButtonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null){
					return;
				}
				
				CreateNewSiteFragment fragment = weakThis.get();
				if(fragment == null){
					return; 
				}
				
				// createSite runs its own validation before any request is sent, so a tap on an
				// invalid form only marks errors.
				fragment.createSite();
			}
		});

		mRetreiveAnoter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null){
					return;
				}
				
				CreateNewSiteFragment fragment = weakThis.get();
				if(fragment == null){
					return;
				}
				
				fragment.retreiveAnotherSite();
			}
		});

		// Built once, outside the listener, from two strings separated by a blank line. It is
		// shown in an info dialog on every tap.
		final String messageProductId = getString(R.string.SNfor_control_panel_video_recorder) + "\n\n" +
				getString(R.string.SNfor_control_video_doorbell);

		mImageButtonInfoProductId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = weakActivity.get();

				if(activity == null){
					return; 
				}

				DialogInfoPassword dialog = new DialogInfoPassword();
				dialog.setMessage(messageProductId);
				dialog.show(activity.getSupportFragmentManager(), null);
			}
		});

        // Same pattern as the product id info, here joined with one newline and shown for the
        // product type button.
        final String messageProductType = getString(R.string.select_product_videorecorder_new) + "\n" +
                getString(R.string.video_doorbell_header_title);

        imageButtonInfoProductType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();

                if(activity == null){
                    return;
                }

                DialogInfoPassword dialog = new DialogInfoPassword();
                dialog.setMessage(messageProductType);
                dialog.show(activity.getSupportFragmentManager(), null);
            }
        });




		// The styling below runs only for a non-default design controller. With the default one
		// the layout's own colors stay, and the icons keep the green resource highlight.
		DesignController designController = DesignController.getInstance(checkActivity);
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(view);

			DesignController.setStateListDrawable(mImageButtonBack,  "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");

			designController.setIconColor(mImageButtonBack.getDrawable());
			designController.styleMainButton(mButtonDone);

			designController.setGeneralTextColor(mRetreiveAnoter);

			designController.setGeneralTextColor(mTextViewTitle);

			designController.setGeneralTextColor(mTextViewSiteDetails);

			designController.setGeneralTextColor(mTextViewUserAddress);

			designController.styleCheckBox(mCheckBoxSameAddress);

			designController.styleEditText(mEditTextSiteName);

			designController.styleEditText(mEditTextAddress);
			designController.styleEditText(mEditTextZipCode);
			designController.styleEditText(mEditTextCity);
			
			designController.styleEditText(mEditTextProductId);
			designController.styleEditText(mEditTextPinCode);
			designController.styleEditText(mEditTextPhoneNumber);
			
			designController.setIconColor(mImageButtonInfoProductId.getDrawable());
            designController.setIconColor(imageButtonInfoProductType.getDrawable());


			designController.setGeneralTextColor(textViewProductType);
			designController.setGeneralTextColor(textViewTimezone);
			// From resources
			Drawable setDrawable = getResources().getDrawable(R.drawable.chevron_down_14x7, checkActivity.getTheme());

			// One tinted chevron drawable is used as the trailing icon on the product, time zone,
			// country and state fields.
			designController.setIconColor(setDrawable);
			textViewProductType.setCompoundDrawablesWithIntrinsicBounds(null, null, setDrawable, null);
			textViewTimezone.setCompoundDrawablesWithIntrinsicBounds(null, null, setDrawable, null);
			// One tinted selector drawable becomes the background of the time zone, country and
			// state fields.
			final Drawable editText = getResources().getDrawable(R.drawable.xml_edittext_selector,checkActivity.getTheme());

			designController.setIconColor(editText);
			textViewTimezone.setBackground(editText);
			
			ImageView imageViewLine = (ImageView) view.findViewById(R.id.imageViewLineProductTypeCreateNewSite);
			DesignController.setColor(imageViewLine.getBackground(), "iconColor", Color.WHITE);
			
			designController.setGeneralTextColor(mTextViewSameAddress);

			designController.setGeneralTextColor(textViewCountry);
			textViewCountry.setBackground(editText);
			textViewCountry.setCompoundDrawablesWithIntrinsicBounds(null, null, setDrawable, null);

			designController.setGeneralTextColor(textViewState);

			textViewState.setBackground(editText);
			textViewState.setCompoundDrawablesWithIntrinsicBounds(null, null, setDrawable, null);

            //** ---- SELECTED SITE ICON ---- **/
            if(DesignController.getColor("iconColor",-1)==-1){
                // When getColor returns the -1 default passed for "iconColor", the green resource
                // color stays the highlight tint.
                colorGreen=ContextCompat.getColor(getContext(),R.color.green);
            }else{

                // With a design icon color, the highlight tint comes from
                // "checkImageBackgroundColor". The shared background is tinted with the menu
                // selected color in SRC_IN mode, or left untinted when that color is missing.
                colorGreen = DesignController.getColor("checkImageBackgroundColor",-1);

                RGColorMap colorMap=RGColorMap.getInstance();
                ComplexColor mainScreenSelectedBG =colorMap.getColor("menuScreenSelectedBackgroundColor");

                if(mainScreenSelectedBG==null){
                    bgImage.clearColorFilter();
                }else{
                    int mainScreenColor = mainScreenSelectedBG.getHexColor();
                    bgImage.setColorFilter(mainScreenColor, PorterDuff.Mode.SRC_IN);
                }
            }
		}

        // Starts with the home icon highlighted, to match the initial selectedSiteIcon of HOME.
        resetIcon();
        ivHome.setBackground(bgImage);
        ivHome.setColorFilter(colorGreen);


		// listeners
		mEditTextSiteName.addTextChangedListener(SiteNameTextWatcher);
		// Each watcher shows its field's error while the user types. createSite still revalidates
		// every field on Done.
		mEditTextProductId.addTextChangedListener(prodIdTextWatcher);
		mEditTextPinCode.addTextChangedListener(pinCodeTextWatcher);
		mEditTextCity.addTextChangedListener(CityTextWatcher);
		mEditTextAddress.addTextChangedListener(AddressTextWatcher);
		mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);

		// product selection

		// products based on ConstantsRisco Lists
		
		products.clear();
		// The lists are cleared first because the fragment's fields survive when its view is
		// recreated, and onCreateView refills them each time.
		localizedProducts.clear();
		productType.clear();
		// The same five constants are added in the same order to all three lists. A new product
		// must be added at the same place in each list, or the positions will point at different
		// products.
		products.add(ProductType.ControlPanel.name());
		products.add(ProductType.IPCamera.name());
		products.add(ProductType.NVR.name());
		products.add(ProductType.SmarthomeGW.name());
		products.add(ProductType.DOORBELL.name());
		// =============================

		localizedProducts.add(ProductType.ControlPanel.toString());
		localizedProducts.add(ProductType.IPCamera.toString());
		localizedProducts.add(ProductType.NVR.toString());
		localizedProducts.add(ProductType.SmarthomeGW.toString());
		localizedProducts.add(ProductType.DOORBELL.toString());

		// add int products type
		productType.add(ProductType.ControlPanel.getVal());
		productType.add(ProductType.IPCamera.getVal());
		productType.add(ProductType.NVR.getVal());
		productType.add(ProductType.SmarthomeGW.getVal());
		productType.add(ProductType.DOORBELL.getVal());
		// MyOptionsPickerView data

		productTypePicker = new MyOptionsPickerView(getContext(), typefaceLatoRegular);
		productTypePicker.setPicker(localizedProducts);
		productTypePicker.setTitle(getString(R.string.choose_product));
		productTypePicker.setCyclic(false);
		productTypePicker.setSelectOptions(0);

		// MyOptionsPickerView underListener
		productTypePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int option1, int option2, int option3) {
				selectedProductTypePosition = option1;
				textViewProductType.setText(localizedProducts.get(selectedProductTypePosition));

				// A control panel needs the pin, so the id field moves to the pin with Next. The
				// pin gets Done when the account address is used, because it is then the last
				// field. Otherwise Next carries on into the address fields.
				if (ProductType.ControlPanel.name().equalsIgnoreCase(products.get(selectedProductTypePosition))) {
					if (mCheckBoxSameAddress.isChecked()) {
						mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						mEditTextPinCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
					} else {
						mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						mEditTextPinCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					}
					mEditTextPinCode.setVisibility(View.VISIBLE);
				} else {
					// Other products hide the pin. The id field is last when the account address
					// is used, so it gets Done, and otherwise Next.
					if (mCheckBoxSameAddress.isChecked()) {
						mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_DONE);
					} else {
						mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					}
					mEditTextPinCode.setVisibility(View.GONE);
				}
				// Setting the same text again fires prodIdTextWatcher, so the current id is
				// rechecked against the length rule of the newly chosen product.
				mEditTextProductId.setText(mEditTextProductId.getText());
			}
		});

		// product spinner listener
		textViewProductType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				productTypePicker.show();

			}
		});

		// Country spinner

		countries.clear();
		// mCountries is usually empty at this point, because loadCountries starts in onStart,
		// after this method. It already holds data when the view is recreated for a fragment that
		// loaded it before.
		for (int i = 0; i < mCountries.size(); i++)
			countries.add(mCountries.get(i).getName());

		// MyOptionsPickerView data
		countryPicker = new MyOptionsPickerView(getContext(), typefaceLatoRegular);
		countryPicker.setPicker(countries);
		countryPicker.setTitle(getString(R.string.choose_country));
		countryPicker.setCyclic(false);
		countryPicker.setSelectOptions(0);

		// MyOptionsPickerView underListener
		countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int option1, int option2, int option3) {

				selectedCountryPosition = option1;

				// set country
				textViewCountry.setText(countries.get(selectedCountryPosition));

				// Picking a country discards any loaded states and fetches the states of the new
				// country by its id.
				loadStates(mCountries.get(selectedCountryPosition).getId());

			}
		});

		// country spinner listener
		textViewCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				countryPicker.show();

			}

		});

		// State spinner

		// MyOptionsPickerView data
		statePicker = new MyOptionsPickerView(getContext(), typefaceLatoRegular);
		statePicker.setPicker(states);
		statePicker.setTitle(getString(R.string.choose_state));
		statePicker.setCyclic(false);
		statePicker.setSelectOptions(0);

		// MyOptionsPickerView underListener
		statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int option1, int option2, int option3) {

				selectedStatePosition = option1;

				// set state
				textViewState.setText(states.get(selectedStatePosition));

			}
		});

		// state spinner listener
		textViewState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				statePicker.show();

			}
		});

		// Time zone
		// MyOptionsPickerView data

		timezones.clear();
		// As with countries, names are only present here when the fragment loaded time zones
		// before this view was built.
		for (int i = 0; i < mTimezones.size(); i++)
			timezones.add(mTimezones.get(i).getName());

		timezonePicker = new MyOptionsPickerView(getContext(), typefaceLatoRegular);
		timezonePicker.setPicker(timezones);
		timezonePicker.setTitle(getString(R.string.choose_time_zone));
		timezonePicker.setCyclic(false);
		timezonePicker.setSelectOptions(0);

		// MyOptionsPickerView underListener
		timezonePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int option1, int option2, int option3) {

				selectedTimezonePosition = option1;
				textViewTimezone.setText(timezones.get(selectedTimezonePosition));
			}
		});

		textViewTimezone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null) {
					return;
				}

				// An empty list means loading has not finished or returned nothing. A loading
				// dialog is shown, ICAPI's cache is cleared and the time zones are loaded again.
				if (fragment.timezones.size() == 0) {
					DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
					ICAPI.cacheClear();

					fragment.loadTimezones();

					// queued after loadTimezones() to show the list once it is loaded
					ICAPI.execute(new Runnable() {
						@Override
						public void run() {
							FragmentActivity warmActivity = weakActivity.get();
							if (warmActivity == null) {
								return;
							}

							warmActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CreateNewSiteFragment fragment = weakThis.get();
									if (fragment == null) {
										return;
									}

									DialogManager.getInstance().dismissDialog();

									if (fragment.timezones.size() > 0) {
										fragment.timezonePicker.show();
									} else {
										// Still nothing after the reload. One more index request
										// is made so that ICAPI.isError can report its response
										// state and error text against the activity.
										ICAPI.execute(new Runnable() {
											@Override
											public void run() {
												ICAPI icApi = new ICAPI();
												final TimezoneIndex res = icApi.timezoneIndex(RGSystem.getInstance().getElasURL(), 500, 0);
												FragmentActivity errorActivity = weakActivity.get();
												if (errorActivity == null) {
													return;
												}
												errorActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														ICAPI.isError((Activity) weakActivity.get(), res.getResponseState(), res.getErrorText());
													}
												});
											}
										});
									}

								}
							});
						}
					});

				} else {
					fragment.timezonePicker.show();
				}
			}
		});

		// init user address

		RGSystem system = RGSystem.getInstance();
		if (system != null) {

			UserInfo userInfo = system.getUserInfo();

			if ((userInfo != null)) {

				// Accounts whose email is not verified cannot open the retrieve-another-site list.
				if (!userInfo.isEmailVerified())
					mRetreiveAnoter.setVisibility(View.GONE);

			}
		}

		// ** To retain our CheckBox_SameAddress state **
		firstTime = true;
		// Checked by default. onResume may change this on its first run, depending on the
		// account's email verification.
		setCheckBoxChecked(true);

		return view;
	}

	/** Product id length check */
	private boolean isValidControlPanelInput(String input) {
		// A control panel id must be exactly 15 characters. Only the length is checked, not which
		// characters are used. The same rule applies to access control ids.
		return !(input.length() != 15);
	}

	private boolean isValidIPCameraInput(String input) {
		// Exactly 12 characters. The watcher also uses this check for NVR and doorbell ids.
		return !(input.length() != 12);
	}

	private boolean isValidSmartHomeInput(String input) {
		return !(input.length() != 12);
	}

	private boolean isValidAccessControlInput(String input) {
		return !(input.length() != 15);
	}

	/** Pin code length check */
	private boolean isValidPinCodeInput(String input) {
		// Accepts a pin of 4 or 6 characters. For example, "1234" and "123456" pass, while "12345"
		// and an empty pin fail.
		int count = input.length();
		if (count != 4 && count != 6) {
			return false;
		} else {
			return true;
		}
	}

	/** Text field length check */
	private boolean isValidTextInput(String input) {
		// Accepts 1 to 64 characters, so an empty string or 65 characters fails. Used for the site
		// name and for each address and phone field.
		return 1 <= input.length() && input.length() <= 64;
	}

	// ========= Error Listeners to check valid input ===========//

	private TextWatcher SiteNameTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The error is cleared on every edit and set again in afterTextChanged, so the shown
			// error always matches the current text.
			mEditTextSiteName.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextSiteName.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Resources are reached through mWeakThis. That field is declared below these
			// watchers, but it is assigned while the fragment is constructed, before any text
			// change can call them.
			String input = mEditTextSiteName.getText().toString();
			String errorMsg = null;

			if (!isValidTextInput(input)) {
				errorMsg = mWeakThis.get().getResources().getString(R.string.invalid_site_name);
			}
			mEditTextSiteName.setError(errorMsg);
		}
	};

	private TextWatcher prodIdTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextProductId.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextProductId.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// With no product chosen yet there is no length rule, so the id is not checked.
			if (selectedProductTypePosition == -1)
				return;
			if (products == null)
				return;

			String input = mEditTextProductId.getText().toString();
			// The product's enum name selects the rule: 15 characters for control panel and access
			// control, 12 for IP camera, smart home gateway, NVR and doorbell.
			String product = products.get(selectedProductTypePosition).toString();
			String errorMsg = null;

			if (ProductType.ControlPanel.name().equalsIgnoreCase(product)) {
				if (!isValidControlPanelInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit);
				}

				mEditTextProductId.setError(errorMsg);

			} else if (ProductType.IPCamera.name().equalsIgnoreCase(product)) {
				if (!isValidIPCameraInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}

				mEditTextProductId.setError(errorMsg);

			} else if (ProductType.SmarthomeGW.name().equalsIgnoreCase(product)) {
				if (!isValidSmartHomeInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}

				mEditTextProductId.setError(errorMsg);
			} else if (ProductType.AccessControl.name().equalsIgnoreCase(product)) {
				if (!isValidAccessControlInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit);
				}

				mEditTextProductId.setError(errorMsg);
			} else if (ProductType.NVR.name().equalsIgnoreCase(product)) {
				if (!isValidIPCameraInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}

				mEditTextProductId.setError(errorMsg);
			} else if (ProductType.DOORBELL.name().equalsIgnoreCase(product)) {
				if (!isValidIPCameraInput(input)) {
					errorMsg = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}

				mEditTextProductId.setError(errorMsg);
			}
		}
	};

	private TextWatcher pinCodeTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPinCode.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPinCode.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String input = mEditTextPinCode.getText().toString();
			// Unlike the other watchers, a valid pin clears the error here explicitly, besides the
			// clearing done on each change.
			if (!isValidPinCodeInput(input)) {
				String errorMsg = mWeakThis.get().getResources().getString(R.string.pincode_length_limit_error);
				mEditTextPinCode.setError(errorMsg);
			} else {
				mEditTextPinCode.setError(null, null);
			}
		}
	};

	private TextWatcher CityTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextCity.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextCity.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String input = mEditTextCity.getText().toString();
			String errorMsg = null;

			if (!isValidTextInput(input)) {
				// City, address and zip all use the same 1 to 64 character rule as the site name,
				// each with its own message.
				errorMsg = mWeakThis.get().getResources().getString(
						R.string.empty_city);
			}
			mEditTextCity.setError(errorMsg);
		}
	};

	private TextWatcher AddressTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextAddress.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextAddress.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String input = mEditTextAddress.getText().toString();
			String errorMsg = null;

			if (!isValidTextInput(input)) {
				errorMsg = mWeakThis.get().getResources().getString(
						R.string.empty_address);
			}
			mEditTextAddress.setError(errorMsg);
		}
	};

	private TextWatcher ZipCodeTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextZipCode.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextZipCode.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String input = mEditTextZipCode.getText().toString();
			String errorMsg = null;

			if (!isValidTextInput(input)) {
				errorMsg = mWeakThis.get().getResources().getString(
						R.string.empty_zipcode);
			}
			mEditTextZipCode.setError(errorMsg);
		}
	};

	/**
	 * Weak reference to this fragment, used by the watchers above and by validateData to reach
	 * resources and the activity.
	 */
	final WeakReference<CreateNewSiteFragment> mWeakThis = new WeakReference<>(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// fragment created
		super.onCreate(savedInstanceState);
		
		// Created here, before onCreateView reads them. They are kept for the fragment's lifetime,
		// so the loaders append into the same lists on each start.
		mCountries = new ArrayList<>();
		mStates = new ArrayList<>();
		mTimezones = new ArrayList<>();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Both loads run on every start. Each paging loop only appends while fewer rows are held
		// than the server's total, so a list that is already complete is not filled twice.
		loadCountries();
		loadTimezones();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		RGSystem rgSystem = RGSystem.getInstance();
		UserInfo userInfo = rgSystem.getUserInfo();

		// === Default check ===
		if (firstTime) {
			// First resume: with no user info or a verified email, the account address stays
			// checked. Otherwise the option is hidden, the address text becomes a site address
			// label, and the form's own address fields are used.
			if ((userInfo == null) || userInfo.isEmailVerified()) {
				setCheckBoxChecked(true);
			} else {
				if(mUseAddress!=null) {
					mUseAddress.setVisibility(View.GONE);
					mTextViewUserAddress.setVisibility(View.VISIBLE);
					mTextViewUserAddress.setText(getString(R.string.site_address));
				}
				setCheckBoxChecked(false);
			}
			firstTime = false;
		} else {
			// Later resumes restore the state saved in onPause.
			setCheckBoxChecked(checkBoxSelected);
		}

		FragmentActivity checkActivity = getActivity();

		if (checkActivity == null) {
			return;
		}

		// A MainScreen host gets its action bar hidden and locked, and onPause unlocks it. Other
		// hosts only have the platform action bar hidden.
		if (checkActivity instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarHide();
			((MainScreen) getActivity()).actionBarLock(true);
		} else {
			ActionBar actionBar = checkActivity.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	}

	/**
	 * Keeps the checkbox, the saved flag and the visible fields in step. useSameAddress may still
	 * turn the box off when the account has no address to show.
	 */
	private void setCheckBoxChecked(boolean value) {
		mCheckBoxSameAddress.setChecked(value);
		checkBoxSelected = value;
		useSameAddress(value);
	}

	/**
	 * Method to bring from server the all country, this method load Country
	 * list to spinner
	 */
	private void loadCountries() {
		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		
		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null) {
					return;
				}				
				
				// Runs on an ICAPI worker. Pages of countries are fetched, with 500 as the first
				// page size, and appended until the list holds the server's total or a request
				// fails.
				RGSystem system = RGSystem.getInstance();
				ICAPI icApi = new ICAPI();
				int pagesize = 500;
				int showpage = 0;
				int offset = 0;
				
				CountryIndex res = icApi.countryIndex(system.getElasURL(), pagesize, offset);

				boolean isError = ICAPI.isError(null, res.getResponseState(), res.getErrorText());

				// Worked example: with a total of 1200 and each page adding 500 rows, requests use
				// offsets 0, 500 and 1000, and the loop ends once the count reaches 1200.
				while (!isError && res.getTotalRows() > fragment.mCountries.size()) {
					fragment.mCountries.addAll(res.getArrayCountries());

					if (res.getTotalRows() > fragment.mCountries.size()) {
						showpage++;
						offset = pagesize * showpage;

						res = icApi.countryIndex(system.getElasURL(), pagesize * (showpage + 1), offset);
						isError = ICAPI.isError(null, res.getResponseState(), res.getErrorText());
					} else {
						break;
					}

				}

				FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				// Names are rebuilt and handed to the picker on the UI thread, so the picker is
				// only touched from that thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FragmentActivity activity = weakActivity.get();
						if (activity == null) {
							return;
						}

						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null) {
							return;
						}

						int size = 0;
						if (fragment.mCountries != null) {
							size = fragment.mCountries.size();
						}

						fragment.countries.clear();
						for (int i = 0; i < size; i++) {
							countries.add(fragment.mCountries.get(i).getName());
						}
						
						fragment.countryPicker.setPicker(countries);
						
						// The loading dialog is not dismissed after the fragment manager has saved
						// its state.
						if (activity.getSupportFragmentManager().isStateSaved()) {
							return;
						}

						DialogManager.getInstance().dismissDialog();
					}
				});
			}
		});
	}

	private void loadStates(final int aCountryId) {
		// States are cleared at once, so the previous country's states cannot be picked while the
		// new request runs. The field is greyed and shows the state hint meanwhile.
		mStates.clear();

		// Clear states Adapter
		if (textViewState != null) {
			states.clear();
			states.addAll(mStates);
			shouldEnableState(false);
			textViewState.setText(getString(R.string.state_province));
			statePicker.setPicker(states);
		}

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null) {
					return;
				}

				// do work
				if (!(fragment.isAdded()) || fragment.isRemoving() || fragment.isDetached()) {
					return;
				}
				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}

				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}


				RGSystem system = RGSystem.getInstance();
				ICAPI icApi = new ICAPI();
				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				// A single request returns all states of the country; there is no paging here.
				final StateIndex res = icApi.stateIndex(system.getElasURL(), aCountryId);
				final boolean isError = ICAPI.isError(null, res.getResponseState(), res.getErrorText());

				// update UI
				FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						FragmentActivity activity = weakActivity.get();
						if (activity == null) {
							return;
						}

						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null) {
							return;
						}

						// Both lists are filled here on the UI thread, only for the country still
						// selected, and then handed to the picker.
						if (!isError && fragment.selectedCountryPosition != -1
								&& fragment.mCountries.get(fragment.selectedCountryPosition).getId() == aCountryId) {
							fragment.mStates.clear();
							fragment.states.clear();
							fragment.mStates.addAll(res.getStates());
							fragment.states.addAll(res.getStates());
						}

						// The state field is enabled only when states exist, so for a country
						// without states it stays disabled.
						if (fragment.mStates.size() > 0) {
												shouldEnableState(true);
						}else {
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
	 * Method to bring from server the all TimeZone, this method load TimeZone
	 * list to spinner
	 */

	private void loadTimezones() {

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<>(this);
		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null) {
					return;
				}

				// do the work
				if (fragment.isRemoving() || fragment.isDetached() || !fragment.isAdded()) {
					return;
				}

				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				// Same paging as loadCountries, here over time zones.
				RGSystem system = RGSystem.getInstance();
				ICAPI icApi = new ICAPI();
				int pagesize = 500;
				int showpage = 0;
				int offset = 0;
				
				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				TimezoneIndex res = icApi.timezoneIndex(system.getElasURL(), pagesize, offset);
				boolean isError = ICAPI.isError(null, res.getResponseState(), res.getErrorText());

				while (!isError && res.getTotalRows() > fragment.mTimezones.size()) {
					fragment.mTimezones.addAll(res.getTimezones());

					if (res.getTotalRows() > fragment.mTimezones.size()) {
						showpage++;
						offset = pagesize * showpage;

						res = icApi.timezoneIndex(system.getElasURL(), pagesize * (showpage + 1), offset);
						isError = ICAPI.isError(null, res.getResponseState(), res.getErrorText());
					} else {
						break;
					}
				}

				// Unlike loadCountries, the activity is taken from the fragment itself, so a
				// fragment that lost its activity stops here.
				FragmentActivity activity = fragment.getActivity();
				if (activity == null) {
					return;
				}
				if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
					return;
				}
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null) {
							return;
						}

						if (fragment.mTimezones == null) {
							fragment.mTimezones = new ArrayList<Timezone>();
						}

						if (fragment.mTimezones.size() == 0) {
							// fallback entry when no time zone was loaded
							Timezone timezone = new Timezone();
							timezone.setId(27);
							fragment.mTimezones.add(timezone);
							fragment.timezonePicker.setSelectOptions(0);
						}

						int c = fragment.mTimezones.size();
						fragment.timezones.clear();
						for (int i = 0; i < c; i++) {
							// Entries without a name are skipped, so timezones can be shorter than
							// mTimezones.
							String name = fragment.mTimezones.get(i).getName();
							if (name != null)
								fragment.timezones.add(name);

						}
						fragment.timezonePicker.setPicker(timezones);
					}
				});

			}
		});

	}

	/**
	 * Opens the sites list to retrieve another site
	 */

	private void retreiveAnotherSite() {
		// The new list is built before the activity check. Nothing is committed if ICAPI reports
		// that the activity cannot take the result.
		SitesFragment retriveSite = new SitesFragment(true);
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		
		if(!ICAPI.canReturnResponseToActivity()){
			return; 
		}
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager
				.findFragmentByTag("SitesFragment");
		
		if (fragment != null) {
			// If SitesFragment is already there, remove it first
			transaction.remove(fragment).commit();
			// A fresh transaction is needed, because the first one was already committed to remove
			// the old list.
			transaction = fragmentManager.beginTransaction();
		}
		
		transaction.replace(mLayoutContainerId, retriveSite,
				"SitesFragment");// Add the fragment in
														// FrameLayout
		
		transaction.addToBackStack("SitesFragment");

		// The transaction is added to the back stack, so Back returns to this form.
		transaction.commit();
	}

	/**
	 * Site CreateSite Object is created and populated with data
	 * the object is passed to the ICAPI to register the new site
	 */

	private void createSite() {

		 // Address checks run only when the general ones pass, because && stops at the first
		 // false.
		 if (validateData()&&validateUserAddressData()) {
			DialogManager.getInstance().showLoadingDialog(getActivity(), null);

			
			final CreateSite createSite = new CreateSite();

			createSite.setSiteName(mEditTextSiteName.getText().toString());

			// set product type

			createSite.setEquipmentType(productType.get(selectedProductTypePosition));

			// set serial number / imei
			createSite.setEquipmentId(mEditTextProductId.getText().toString());

			// set time zone id
			String tempTimezone = timezones.get(selectedTimezonePosition);
			
			// The time zone id is found by name, ignoring case. With no match, no time zone id is
			// set on the request.
			for (Timezone entry : mTimezones) {
				if (tempTimezone.equalsIgnoreCase(entry.getName())) {
						createSite.setTimeZoneId(entry.getId());
						break;
				}
			}

			// set pin code
			createSite.setControlPanelPin(mEditTextPinCode.getText().toString());

			SiteDetails siteDetails = new SiteDetails();

			siteDetails.setSiteName(mEditTextSiteName.getText().toString());

			// Account address: values come from the user's location. phone1 is used when it is
			// non-empty, otherwise phone2, and otherwise no phone is set.
			if (mCheckBoxSameAddress.isChecked()) {
				RGSystem system = RGSystem.getInstance();
				UserInfo userInfo = system.getUserInfo();

				// Without account info the form switches to its own address fields and stops here.
				// The user has to fill them and press Done again.
				if (userInfo == null) {
					useSameAddress(false);
					DialogManager.getInstance().dismissDialog();
					return;
				}

				// get user address
				siteDetails.setCountryId(userInfo.getLocation().getCountryId());
				siteDetails.setState(userInfo.getLocation().getState());
				siteDetails.setCity(userInfo.getLocation().getTown());
				siteDetails.setAddress(userInfo.getLocation().getAddress1());
				siteDetails.setZipCode(userInfo.getLocation().getZipCode());

				LocationUser locationUser = userInfo.getLocation();
				if (locationUser != null) {
					if (locationUser.getPhone1() != null && !locationUser.getPhone1().isEmpty()) {
						siteDetails.setPhone(userInfo.getLocation().getPhone1());
					} else if (locationUser.getPhone2() != null && !locationUser.getPhone2().isEmpty()) {
						siteDetails.setPhone(userInfo.getLocation().getPhone2());
					}
				}
			} else {
				// Form address: the country id comes from the picked index, and the state is set
				// only when one was picked.
				siteDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());

				if (selectedStatePosition != -1)
					siteDetails.setState(textViewState.getText().toString());

				siteDetails.setCity(mEditTextCity.getText().toString());
				siteDetails.setAddress(mEditTextAddress.getText().toString());
				siteDetails.setZipCode(mEditTextZipCode.getText().toString());
				siteDetails.setPhone(mEditTextPhoneNumber.getText().toString());
			}

			createSite.setSiteLocationDetails(siteDetails);

			final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<>(this);
			final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

			// The network work runs through executeAsync. Authentication must succeed before the
			// site is registered with the user's token type and token.
			ICAPI.executeAsync(new Runnable() {
				@Override
				public void run() {
					CreateNewSiteFragment fragment = weakThis.get();
					if (fragment == null) {
						return;
					}

					if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
						return;
					}
					if (!ICAPI.canReturnResponseToActivity()) {
						return;
					}

					RGSystem system = RGSystem.getInstance();

					final RGUser rGUser = RGUser.getInstance();
					ICAPI api = new ICAPI();
					if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
						return;
					}
					if (!ICAPI.canReturnResponseToActivity()) {
						return;
					}

					boolean isApproved = api.authenticateApi(fragment.getActivity(), rGUser.getUserName(), rGUser.getPassword());

					// A failed authentication only closes the loading dialog; no message is shown
					// from here.
					if (!isApproved) {
						DialogManager.getInstance().dismissDialogOnUiThread();
						return;
					}

					final ResponseJson jsonUserId = api.registerCreateNewSite(
							system.getElasURL(),
							rGUser.getAuthorizationTokenType(rGUser.getUserName()),
							rGUser.getAuthorizationToken(rGUser.getUserName()), createSite);

					FragmentActivity activity = weakActivity.get();
					if (activity == null) {
						return;
					}
					if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
						return;
					}
					if (!ICAPI.canReturnResponseToActivity()) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							CreateNewSiteFragment fragment = weakThis.get();
							if (fragment == null) {
								return;
							}

							final FragmentActivity activity = weakActivity.get();
							if (activity == null) {
								return;
							}

							// The loading dialog closes before the result is handled, whatever the
							// outcome.
							DialogManager.getInstance().dismissDialog();

							if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
								return;
							}

							if (ICAPI.canReturnResponseToActivity()) {
								if (!ICAPI.isError(activity, jsonUserId.getResponseState())) {
									// Check the result.
									int result = -1;

									// createResult stays -1 if the field cannot be read, and then
									// nothing more is shown.
									try {
										result = (Integer) jsonUserId.getResponse().get("createResult");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									 if(result == -1){
										 return;
									}

									int id =-1;
									try{
										if(!jsonUserId.getResponse().isNull("siteId")) {
											id = jsonUserId.getResponse().getInt("siteId");
										}
									}catch(Exception e){
										e.printStackTrace();
									}

									// A positive site id stores the chosen icon for that site
									// under the current user name, even when the result code is
									// not 0.
									if (id > 0){
										RGUser rgUser = RGUser.getInstance();
										String currentUsername = rgUser.getUserName();
										CommonUtils.getInstance().saveSiteIcon(id,selectedSiteIcon,currentUsername);
									}

									String errorCreateString="";
									// Codes 0 to 17 map to their own messages and any other code
									// to the general error. Only code 0 opens the success dialog;
									// every other code shows its message in an error dialog.
									switch (result) {
										case 0:
											errorCreateString = getString(R.string.registration_succeeded);
											break;
										case 1:
											errorCreateString = getString(R.string.registration_unauthorized);
											break;
										case 2:
											errorCreateString = getString(R.string.create_resault_registration_internalerror2);
											break;
										case 3:
											errorCreateString = getString(R.string.invalid_equipment_sn_mac);
											break;
										case 4:
											errorCreateString = getString(R.string.equipment_notexist);
											break;
										case 5:
											errorCreateString = getString(R.string.pin_not_match);
											break;
										case 6:
											errorCreateString = getString(R.string.equipment_never_connected);
											break;
										case 7:
											errorCreateString = getString(R.string.equipment_inuse);
											break;
										case 8:
											errorCreateString = getString(R.string.create_resault_registration_equipmentusedbycompany8);
											break;
										case 9:
											errorCreateString = getString(R.string.create_resault_registration_equipmentusedbyanothercloud9);
											break;
										case 10:
											errorCreateString = getString(R.string.create_resault_registration_equipmentnotsupported10);
											break;
										case 11:
											errorCreateString = getString(R.string.no_more_site_allow);
											break;
										case 12:
											errorCreateString = getString(R.string.user_already_registered_create_result_12);
											break;
										case 13:
											errorCreateString = getString(R.string.validation_key_wrong);
											break;
										case 14:
											errorCreateString = getString(R.string.create_resault_registration_rcinstancenotregistered14);
											break;
										case 15:
											errorCreateString = getString(R.string.create_resault_registration_equipmentnotaccessible15);
											break;
										case 16:
											errorCreateString = getString(R.string.invalid_email_address);
											break;
										case 17:
											errorCreateString = getString(R.string.create_resault_registration_SiteLocationDetailsMissing17);
											break;
										// default - general error
										default:
											errorCreateString = getString(R.string.general_error);
											break;
									}

									if (result == 0) {
										DialogSiteAdded res = new DialogSiteAdded();
										res.setDialogFragmentCallback(new DialogFragmentCallback() {
											@Override
											public void onClick(DialogFragment dialog, int which) {
												// On the success dialog, deletePanelForUser runs for
												// the current user name before the dialog closes and
												// the form is left.
												MultiPanelManager multiPanelManager = new MultiPanelManager(dialog.getActivity());

												String userName = RGUser.getInstance().getUserName();
												multiPanelManager.deletePanelForUser(userName);

												dialog.dismiss();
												CreateNewSiteFragment fragment = weakThis.get();
												if (fragment == null) {
													return;
												}

												FragmentActivity activity = weakActivity.get();
												if (activity == null) {
													return;
												}

												if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
													return;
												}
												if (!ICAPI.canReturnResponseToActivity()) {
													return;
												}

												if (fragment.mDialogFragmentCallback != null) {
													fragment.mDialogFragmentCallback.onClick(dialog, 0);
												} else {
													activity.onBackPressed();
												}
											}
										});

										FragmentManager fm = activity.getSupportFragmentManager();
										if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
											return;
										}
										if (!ICAPI.canReturnResponseToActivity()) {
											return;
										}

										res.show(fm, null);
									}
									else{
										if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
											return;
										}
										if (!ICAPI.canReturnResponseToActivity()) {
											return;
										}

										DialogManager.getInstance().showErrorDialog(activity, errorCreateString,fragment.getString(R.string.registration_failed));
									}
								}
								else{
									if (!(ICAPI.canReturnResponseToFragment(weakThis.get()))) {
										return;
									}
									if (!ICAPI.canReturnResponseToActivity()) {
										return;
									}

									// When the response state is an error, the server's error text
									// is shown.
									DialogManager.getInstance().showErrorDialog(jsonUserId.getErrorText(), null);
								}
							}
						}
					});
				}
			});

		}
	}
	
	private void useSameAddress(boolean isChecked) {
		RGSystem system = RGSystem.getInstance();
		UserInfo userInfo = system.getUserInfo();

		if ((userInfo != null) && userInfo.isEmailVerified()) {

			// Builds "address1, town, zip " from the non-null parts. For example, "1 Main",
			// "Springfield" and "12345" give "1 Main, Springfield, 12345 ", and the last character
			// is trimmed below.
			StringBuilder address = new StringBuilder();
			String string;

			if ((string = userInfo.getLocation().getAddress1()) != null) {
				address.append(string).append(",");
			}

			if ((string = userInfo.getLocation().getTown()) != null) {
				address.append(" ").append(string).append(",");
			}

			if ((string = userInfo.getLocation().getZipCode()) != null) {
				address.append(" ").append(string).append(" ");
			}

			// A check when all three parts are missing turns into unchecked, and the box is
			// disabled, since there is no address to show.
			if (isChecked && (userInfo.getLocation().getTown() == null)
					&& (userInfo.getLocation().getAddress1() == null)
					&& (userInfo.getLocation().getZipCode() == null)) {
				isChecked = false;
				checkBoxSelected = false;
				mCheckBoxSameAddress.setChecked(false);
				mCheckBoxSameAddress.setEnabled(false);
			} else if ((address != null) && ((address.length() > 0) && ((address.length() - 1) > 0))) {
				address.setLength(address.length() - 1);
				mTextViewUserAddress.setText(address.toString());
			} else {
				isChecked = false;
				checkBoxSelected = false;
				mCheckBoxSameAddress.setChecked(false);
				mCheckBoxSameAddress.setEnabled(false);
			}
		}

		// Mean we would use address of user
		if (isChecked) {
			// Shows either the account address text or the form's address fields, never both. The
			// phone field belongs to the form side.
			mTextViewUserAddress.setVisibility(View.VISIBLE);

			textViewCountry.setVisibility(View.GONE);
			mEditTextCity.setVisibility(View.GONE);
			mEditTextAddress.setVisibility(View.GONE);
			mEditTextZipCode.setVisibility(View.GONE);
			textViewState.setVisibility(View.GONE);
			mEditTextPhoneNumber.setVisibility(View.GONE);
		} else {
			mTextViewUserAddress.setVisibility(View.GONE);

			textViewCountry.setVisibility(View.VISIBLE);
			textViewState.setVisibility(View.VISIBLE);
			mEditTextCity.setVisibility(View.VISIBLE);
			mEditTextAddress.setVisibility(View.VISIBLE);
			mEditTextZipCode.setVisibility(View.VISIBLE);
			mEditTextPhoneNumber.setVisibility(View.VISIBLE);
		}
	}

	private boolean validate() {
		// name
		if (mEditTextSiteName.getText().toString().length() == 0)
			return false;

		// product type
		if (selectedProductTypePosition == -1)
			return false;

		if (mEditTextProductId.getText().toString().length() < 10)
			return false;

		// timezone
		if (mTimezones != null && mTimezones.size() > 0) {
			if (selectedTimezonePosition == -1)
				return false;
		}

		if (mCheckBoxSameAddress.isChecked()) {
			// country
			if (selectedCountryPosition == -1)
				return false;

			if (mStates != null && mStates.size() > 0) {
				if (selectedStatePosition == -1)
					return false;
			}

			if (mEditTextCity.getText().toString().length() == 0)
				return false;

			if (mEditTextAddress.getText().toString().length() == 0)
				return false;

			if (mEditTextZipCode.getText().toString().length() < 4)
				return false;

		}
		return true;
	}
	
	/**
	 * A missing activity is ignored, so a detached fragment shows no dialog.
	 */
	private void showErrorToUser(FragmentActivity activity, String title, String content) {		
		if(activity == null)
			return;
		 
        DialogManager.getInstance().showErrorDialog(activity,title,content);
		
		
	}
	

	/**
	 * New account site has been created, validate data ( NULL or EMPTY ) only
	 * fields Site Name ,Product Select ,TimeZone fields shall be checked
	 * 
	 * @return true if all data is correct, otherwise return - false
	 */
	private boolean validateData() {

		int numOfValidityProblemFound = 0; // >0 validity fails

		if ((mEditTextSiteName != null)) {
			if (!isValidTextInput(mEditTextSiteName.getText().toString())) {
				mEditTextSiteName.setError(getActivity().getString(R.string.invalid_site_name));
				numOfValidityProblemFound++;
			} else
				mEditTextSiteName.setError(null, null);
		}

		// Product Selector
		if (numOfValidityProblemFound == 0) {
			// The product is checked only when the site name passed, so at most one dialog comes
			// from this method on each press.
			if (selectedProductTypePosition == -1) {
                numOfValidityProblemFound++;
				showErrorToUser(mWeakThis.get().getActivity(), getString(R.string.choose_product_type), null);
			} else {

				String product = products.get(selectedProductTypePosition);

				// A control panel checks both pin and id and marks each field. IP camera and smart
				// home gateway need 12-character ids. Other products are not length-checked here.
				if (ProductType.ControlPanel.name().equalsIgnoreCase(product)) {
					// PIN code
					if (!(isValidPinCodeInput(mEditTextPinCode.getText()
							.toString()))) {
						mEditTextPinCode.setError(getString(R.string.pincode_length_limit_error));
						numOfValidityProblemFound++;
					} else
						mEditTextPinCode.setError(null, null);

					// Product Id
					if (mEditTextProductId != null) {
						if (!isValidControlPanelInput(mEditTextProductId.getText().toString())) {
							mEditTextProductId.setError(getString(R.string.equipment_digit));
							numOfValidityProblemFound++;
						}
					}
				} else if (ProductType.IPCamera.name().equalsIgnoreCase(product)) {
					if (mEditTextProductId != null) {
						if (!isValidIPCameraInput(mEditTextProductId.getText().toString())) {
							mEditTextProductId.setError(getString(R.string.equipment_digit_12));
							numOfValidityProblemFound++;
						}
					}
				} else if (ProductType.SmarthomeGW.name().equalsIgnoreCase(product)) {
					if (mEditTextProductId != null) {
						if (!isValidSmartHomeInput(mEditTextProductId.getText().toString())) {
							mEditTextProductId.setError(getString(R.string.equipment_digit_12));
							numOfValidityProblemFound++;
						}
					}
				}

			}
		}

		// TimeZone Selection
		if (numOfValidityProblemFound == 0 && (selectedTimezonePosition == -1)) {
			// The time zone is checked only when everything before it passed.
			numOfValidityProblemFound++;
			showErrorToUser(mWeakThis.get().getActivity(), getString(R.string.choose_time_zone), null);
		}

		return (numOfValidityProblemFound == 0);
	}

	/** Validates the site address fields when the account address is not used */
	private boolean validateUserAddressData() {

		// Nothing to check when the account address is used.
		if (mCheckBoxSameAddress.isChecked())
			return true;
		else {

			int numOfValidityProblemFound = 0; // >0 validity fails

			// Unlike validateData, every check below runs, so one press can show several dialogs
			// and field errors.
			if (selectedCountryPosition == -1) {
				numOfValidityProblemFound++;
				showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_country), null);
			}

			// A state is required only when more than one state is loaded, so a country with a
			// single state passes without a pick.
			if (mStates.size() > 1) {
				if (selectedStatePosition == -1) {
					numOfValidityProblemFound++;
					showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_state), null);
				}

			}

			if ((mEditTextCity != null)) {
				if (!isValidTextInput(mEditTextCity.getText().toString())) {
					numOfValidityProblemFound++;
					mEditTextCity.setError(getActivity().getString(R.string.empty_city));
				} else
					mEditTextCity.setError(null, null);
			}

			if ((mEditTextAddress != null)) {
				if (!isValidTextInput(mEditTextAddress.getText().toString())) {
					numOfValidityProblemFound++;
					mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
				} else
					mEditTextAddress.setError(null, null);
			}
			if ((mEditTextZipCode != null)) {
				if (!isValidTextInput(mEditTextZipCode.getText().toString())) {
					numOfValidityProblemFound++;
					mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
				} else
					mEditTextZipCode.setError(null, null);
			}
			// The phone must also be 1 to 64 characters here.
			if ((mEditTextPhoneNumber != null)) {
				if (!isValidTextInput(mEditTextPhoneNumber.getText().toString())) {
					numOfValidityProblemFound++;
					mEditTextPhoneNumber.setError(getActivity().getString(R.string.empty_phone_number));
				} else
					mEditTextPhoneNumber.setError(null, null);
			}
			return (numOfValidityProblemFound == 0);

		}
	}

	/** Enable or disable state **/
	private void shouldEnableState(boolean shouldEnable) {
		// The field is always made visible. The flag only switches its color and whether it is
		// enabled, and a disabled view does not deliver clicks to the picker listener.
		textViewState.setVisibility(View.VISIBLE);
		if (shouldEnable) {
			textViewState.setTextColor(Color.WHITE);
			textViewState.setEnabled(true);
		} else {
			textViewState.setTextColor(Color.GRAY);
			textViewState.setEnabled(false);
		}
	}

	/**
	 * The callback is invoked from the success dialog after a site is added.
	 */
	public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
		mDialogFragmentCallback = dialogFragmentCallback;
	}
}
