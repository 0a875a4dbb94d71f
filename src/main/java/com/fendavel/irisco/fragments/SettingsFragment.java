/*
 * Builds the settings screen: the signed-in user, app version, notification sound, panic delay,
 * emergency or ARC number, MSD reporting type, installation company, subscription plan, logout and
 * a biometrics switch. onCreateView reads current values from the RGSystem and RGUser singletons,
 * the shared preferences and DataStorageManager. It then attaches listeners that write changes
 * back to those same stores. The biometrics switch depends on the isDisable flag: unchecking it
 * while enabled asks for the PIN through DisablePinCodeListener, and checking it while disabled
 * runs callBiometric. Choosing a reporting type either sends new MSDSettings at once or opens a
 * ScheduleDialog with this fragment as its callback. onCorrectDatesChosen then sends the settings
 * to the server and refreshes the label on the UI thread.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.PanicManager;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.AlertFragmentNotificationSound;
import com.fendavel.irisco.dialogs.DialogBiometricsSetup;
import com.fendavel.irisco.dialogs.DialogCompany;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogPinCodeDisable;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.ScheduleDialog;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.TableSeparatorView;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.EndUserBillingContext;
import com.fendavel.irisco.wuws.model.MSDSettings;
import com.fendavel.irisco.wuws.model.MSDType;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.MSDSetup;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsFragment extends Fragment implements ScheduleDialog.OnDateChosen {

    public static final String TAG = SettingsFragment.class.getName();
    private String mScreenName;

    private EndUserBillingContext billingContext;
    /**
     * Used by the subscription-plan row to open either the user's current subscription or the best
     * available one.
     */
    private RiscoPayNavigation navigation;

    private LinearLayout mLinearLayoutLogout;
    private LinearLayout mLinearLayoutNotificationSound;
    private TextView mTextViewNotificationSoundLabel;
    private LinearLayout mLinearLayoutPrivacyPolicy;
    private LinearLayout mLinearLayoutTermsAndConditions;
    private LinearLayout mLinearLayoutSubscriptionPlan;
    private RelativeLayout mLinearLayoutCompany;
    private ViewGroup mViewGroupRoot;
    /**
     * Scaled font density, used to turn measured pixel sizes back into the sp units that
     * TextView.setTextSize(float) expects.
     */
    private float mDensity;
    private EditText mEditTextPoliceNumber;
    private CheckBox mCheckBoxApply;
    private EditText mEditTextPanicDelay;
    private Biometrics mBiometrics;
    private boolean mShouldHideBiometrics;
    /**
     * The reporting-type choice dialog. CustomAdapter passes it to the choice listener as the
     * dialog argument, and onDestroy dismisses it.
     */
    private AlertDialog msdTypeDialog;
    /**
     * Settings the server has accepted in onCorrectDatesChosen. The UI-thread step reads them back
     * to refresh the label.
     */
    private MSDSettings msdSetting;


    private TextView textViewMSReportingType;

    TableSeparatorView viewBio;
    private TextView tvCompany;
    private ImageView ivArrow;
    /**
     * Position of the current reporting type in the choice dialog: 0 always, 1 schedule, 2 never.
     * While it is -1, CustomAdapter checks no radio button.
     */
    private int indexOfMSOD = -1;
    /**
     * Package-private so DisablePinCodeListener can set the switch state directly.
     */
    ToggleButton mToggleButton;
    RelativeLayout linearLayoutBiometricsRecognition;
    /**
     * Last police or ARC number that was confirmed with the keyboard action or loaded from
     * storage. The apply checkbox saves the field text only while it still equals this value,
     * compared ignoring case.
     */
    String policeNumberOld;
    /**
     * True while biometrics counts as off. The switch listener asks for the PIN only when this is
     * false and the switch is unchecked. It starts setup only when this is true and the switch is
     * checked.
     */
    AtomicBoolean isDisable = new AtomicBoolean(false);
    private int threeClick = 0;
    /**
     * Becomes true once a number has been confirmed or loaded. Until then, checking the apply box
     * stores nothing, and unchecking it leaves the current site's key untouched.
     */
    AtomicBoolean isDonePress = new AtomicBoolean(false);
    /**
     * Kept so onDestroy can dismiss it. It is created each time the "schedule" choice is picked.
     */
    private ScheduleDialog scheduleDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigation = RiscoPayNavigation.getNavigation();
        billingContext = RGSystem.getInstance().getEndUserBillingContext();
    }

    /**
     * Inflates the layout and wires every settings row. It also sets isDisable, policeNumberOld
     * and isDonePress, which the listeners attached here read later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScreenName = "Settings";
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mViewGroupRoot = (ViewGroup) view;
        TextView signedInText = (TextView) view.findViewById(R.id.signedInText);

        mDensity = getResources().getDisplayMetrics().scaledDensity;

        // Without system or user info, the signed-in label keeps its inflated text.
        if (RGSystem.getInstance() != null) {
            if (RGSystem.getInstance().getUserInfo() != null) {
                signedInText.setText(getString(R.string.signed_in_as) + " " + RGSystem.getInstance().getUserInfo().getName());
            }
        }

        String packageName = getActivity().getPackageName();
        String versionName = null;
        String version = "";
        PackageInfo pInfo = null;
        try {
            // If the package is not found, pInfo stays null and the version text ends with an
            // empty version string.
            pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            if (pInfo.versionName != null) {
                versionName = pInfo.versionName;
                versionName = versionName != null ? versionName : "";
            }

            versionName = versionName != null ? versionName : "";
            // strip a leading alphabetic prefix such as "abc." from the version name
            Pattern prefixPattern = Pattern.compile("[a-zA-Z]+\\.");
            Matcher prefixMatcher = prefixPattern.matcher(versionName);
            if (prefixPattern != null) {
                // The pattern is not anchored, so replaceFirst removes the first letters-then-dot
                // run wherever it occurs; for example "1.2.rc.4" becomes "1.2.4".
                version = prefixMatcher.replaceFirst("");
            }
        }


        TextView versionText = (TextView) view.findViewById(R.id.versionText);
        versionText.setText(getString(R.string.name_of_app) + " " + getString(R.string.version) + " " + version);
        tvCompany = (TextView) view.findViewById(R.id.tv_company);
        tvCompany.setTextColor(ContextCompat.getColor(getContext(), R.color.grayed_out_text));
        ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        linearLayoutBiometricsRecognition = (RelativeLayout) view.findViewById(R.id.linearLayoutBiometricsRecognition);
        viewBio = (TableSeparatorView) view.findViewById(R.id.view_bio);
        mToggleButton = view.findViewById(R.id.switchCompatBiometricsRecognition);

        mTextViewNotificationSoundLabel = (TextView) view.findViewById(R.id.textViewNotificationSoundLabelSettings);
        // An empty stored sound name leaves the label with its layout text.
        String sNotificationSound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefnotificationsound", "");

        if (!TextUtils.isEmpty(sNotificationSound)) {
            mTextViewNotificationSoundLabel.setText(sNotificationSound);
        }

        String siteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());

        Site site = RGSystem.getInstance().getSite(siteId);
        // The biometrics row and its separator are shown only when the current site requires a PIN
        // and the device reports both fingerprint API support and fingerprint hardware.
        // mBiometrics is created only on this path, and callBiometric reads it.
        if (site != null && site.isRequirePin()) {
            mBiometrics = new Biometrics(getActivity());
            if (!mBiometrics.isFingerprintApiSupported() ||
                    !mBiometrics.hasFingerprintHardware()) {
                linearLayoutBiometricsRecognition.setVisibility(View.GONE);
                viewBio.setVisibility(View.GONE);
            } else {
                linearLayoutBiometricsRecognition.setVisibility(View.VISIBLE);
                viewBio.setVisibility(View.VISIBLE);
            }
        } else {
            viewBio.setVisibility(View.GONE);
            linearLayoutBiometricsRecognition.setVisibility(View.GONE);
        }
        // The notification-sound and company listeners hold the activity only weakly, and each
        // returns early once it has been collected.
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        mLinearLayoutNotificationSound = (LinearLayout) view.findViewById(R.id.linearLayoutNotificationSound);

        mLinearLayoutNotificationSound.setOnClickListener(v -> {
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            AlertFragmentNotificationSound alertFragment = new AlertFragmentNotificationSound();

            alertFragment.setTextViewNotificationSoundLabel(mTextViewNotificationSoundLabel);
            alertFragment.show(fragmentManager, null);
        });

        LinearLayout linearLayoutPanicDelay = (LinearLayout) view.findViewById(R.id.linearLayoutPanicDelay);
        // The panic-delay row is shown only when PanicManager reports that panic is enabled.
        if (PanicManager.isPanicEnabled()) {
            linearLayoutPanicDelay.setVisibility(View.VISIBLE);
        } else {
            linearLayoutPanicDelay.setVisibility(View.GONE);
        }

        GeneralTextView generalTextViewPanicDelay = (GeneralTextView) view.findViewById(R.id.textViewPanicDelay);
        // The label is aligned to END when the default locale's country code is "il" (any case),
        // and to START otherwise.
        generalTextViewPanicDelay.setGravity( Locale.getDefault().getCountry().equalsIgnoreCase("il") ? Gravity.END : Gravity.START);

        mEditTextPanicDelay = (EditText) view.findViewById(R.id.editTextPanicDelay);
        int iPanicDelay = RGSystem.getInstance().getPanicDelay();

        // A negative stored delay leaves the field empty.
        if (iPanicDelay >= 0) {
            mEditTextPanicDelay.setText(String.valueOf(iPanicDelay));
        }

        mEditTextPanicDelay.setOnFocusChangeListener((v, hasFocus) -> {
            // Hides the keyboard as soon as the field loses focus.
            if (hasFocus == false) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        mEditTextPanicDelay.setOnEditorActionListener((v, actionId, event) -> {
            // The Enter key, Done and Next all commit the typed delay.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                String sPanicDelay = mEditTextPanicDelay.getText().toString();
                RGSystem.getInstance().setPanicDelay(sPanicDelay);

                // The value is read back as an int after the raw text is handed to the setter, so
                // the field then shows whatever getPanicDelay returns, not the text that was
                // typed.
                sPanicDelay = String.valueOf(RGSystem.getInstance().getPanicDelay());
                mEditTextPanicDelay.setText(sPanicDelay);

                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Returning true marks the action as consumed.
                return true;
            }
            return false;
        });

        // The terms and privacy rows open their web links only for these four package names. For
        // any other package both rows are hidden, if present in the layout.
        if ((packageName.equals("com.homeguard")) || (packageName.equals("com.myelas")) || (packageName.equals("com.homeguardapp")) || (packageName.equals("com.fendavel.planafabrega.v2"))) {
            mLinearLayoutTermsAndConditions = (LinearLayout) view.findViewById(R.id.linearTermsAndConditions);
            mLinearLayoutTermsAndConditions.setOnClickListener(v -> {
                String url = getString(R.string.terms_and_conditions_web_site_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });

            mLinearLayoutPrivacyPolicy = (LinearLayout) view.findViewById(R.id.linearLayoutPrivacyPolicy);
            mLinearLayoutPrivacyPolicy.setOnClickListener(v -> {
                String url = getString(R.string.privacy_policy_web_site_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            mLinearLayoutTermsAndConditions = (LinearLayout) view.findViewById(R.id.linearTermsAndConditions);
            if (mLinearLayoutTermsAndConditions != null) {
                mLinearLayoutTermsAndConditions.setVisibility(View.GONE);
            }
            mLinearLayoutPrivacyPolicy = (LinearLayout) view.findViewById(R.id.linearLayoutPrivacyPolicy);
            if (mLinearLayoutPrivacyPolicy != null) {
                mLinearLayoutPrivacyPolicy.setVisibility(View.GONE);
            }
        }

        DesignController designController = DesignController.getInstance(getActivity());

        // Only a non-default design controller restyles the logout button as rounded.
        if ((designController != null) && (!(designController instanceof DefaultDesignController))) {

            designController.styleMainButtonRounded((Button) view.findViewById(R.id.logoutButton));
        }

        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            // The logo is hidden first and shown again only when setImageLogo returns true.
            view.findViewById(R.id.companyLogoImage).setVisibility(View.INVISIBLE);

            if (designController.setImageLogo((ImageView) view.findViewById(R.id.companyLogoImage))) {
                view.findViewById(R.id.companyLogoImage).setVisibility(View.VISIBLE);
            }
        }

        if (designController != null) {

            packageName.equals("com.fendavel.securitas.als");
        }

        // In the Feenstra design the police row is hidden and none of its wiring runs. In that
        // case setMSOndemand is skipped, and mEditTextPoliceNumber and mCheckBoxApply stay null.
        if (RGSystem.getInstance().isFeenstraDesign()) {
            View viewTableSeparator = view.findViewById(R.id.tableSeparatorViewPolice);
            viewTableSeparator.setVisibility(View.GONE);

            View linearLayoutPolice = view.findViewById(R.id.linearLayoutPolice);
            linearLayoutPolice.setVisibility(View.GONE);
        } else {

            // Shows the MSD reporting row only when the user has an MSD setting.
            setMSOndemand(view);

            mEditTextPoliceNumber = (EditText) view.findViewById(R.id.policeNumber);
            mCheckBoxApply = (CheckBox) view.findViewById(R.id.cb_apply);
            mEditTextPoliceNumber.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });

            if (designController != null) {
                designController.styleEditText(mEditTextPoliceNumber);
                designController.styleCheckBox(mCheckBoxApply);
            }

            // For these two packages the number field takes no keyboard input (TYPE_NULL), and
            // tapping it calls the ARC number instead.
            if (packageName.equals("com.falckalarmdk") || packageName.equals("com.falckalarmno")) {
                mEditTextPoliceNumber.setInputType(InputType.TYPE_NULL);

                mEditTextPoliceNumber.setOnClickListener(v -> {
                    final String goTo = "tel:" + RGSystem.getInstance().getArcNumber();

                    int permissionCallPhone = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                    // Without CALL_PHONE, the call is wrapped in a runnable stored in SharedState
                    // under the same request code passed to requestPermissions. The permission is
                    // then requested.
                    if (permissionCallPhone != PackageManager.PERMISSION_GRANTED) {
                        WeakReference<SettingsFragment> settingsFragmentWeakReference = new WeakReference<>(SettingsFragment.this);
                        WeakReference<Activity> activityWeakReference = new WeakReference<>(getActivity());
                        // The runnable holds the activity and fragment weakly and does nothing if
                        // either is gone when it runs.
                        Runnable runnable = () -> {
                            Activity activity = activityWeakReference.get();
                            if (activity == null) {
                                return;
                            }
                            SettingsFragment settingsFragment = settingsFragmentWeakReference.get();
                            if (settingsFragment == null) {
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(goTo));
                            // The call is placed only if the permission has been granted by the
                            // time the runnable runs.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            activity.startActivity(intent);
                        };
                        SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_CALL_PHONE, runnable);
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, ConstantsRisco.PERMISSION_CALL_PHONE);
                    } else {

                        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        String mPhoneNumber = tMgr.getLine1Number();
                        // When getLine1Number returns a number, ACTION_CALL calls straight away.
                        // When it returns null, ACTION_DIAL only opens the dialer with the ARC
                        // number filled in.
                        if (mPhoneNumber != null) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(goTo));
                            getActivity().startActivity(callIntent);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(goTo));
                            getActivity().startActivity(callIntent);
                        }
                    }
                });
            }

            // The Falck design shows the ARC number with a package-specific label instead of the
            // police number.
            if (RGSystem.getInstance().isFalckDesign()) {
                TextView textViewPoliceNumberLabel = (TextView) view.findViewById(R.id.textViewPoliceNumber);

                if (packageName.equals("com.falckalarmno")) {
                    textViewPoliceNumberLabel.setText(R.string.arc);
                } else if (packageName.equals("com.falckalarmdk")) {
                    textViewPoliceNumberLabel.setText(R.string.arc_denmark);

                }
                final String arcNumber = RGSystem.getInstance().getArcNumber();
                // A non-blank ARC number counts as already confirmed, so the apply checkbox can
                // save it without pressing Done.
                if (arcNumber != null && arcNumber.trim().length() > 0) {
                    isDonePress.set(true);
                    policeNumberOld = arcNumber;
                }

                mEditTextPoliceNumber.setText(arcNumber);
                // shrink the text size until the ARC number fits the field width
                mEditTextPoliceNumber.post(() -> {

                    boolean shouldNotifyAboutSizeMatch = false;

                    int widthAvailable = mEditTextPoliceNumber.getWidth();
                    int paddingLeft = mEditTextPoliceNumber.getPaddingLeft();
                    int paddingRight = mEditTextPoliceNumber.getPaddingRight();
                    widthAvailable -= (paddingLeft + paddingRight);
                    float defaultTextSize = mEditTextPoliceNumber.getTextSize();

                    Paint mMeasureTextPaint = new Paint();
                    mMeasureTextPaint.setTextSize(defaultTextSize);
                    mMeasureTextPaint.setTypeface(mEditTextPoliceNumber.getTypeface());
                    int iwidthTaken = (int) mMeasureTextPaint.measureText(arcNumber);

                    float textSize = defaultTextSize;
                    // Lowers the pixel size by 1 until the measured width is below the padded
                    // width. For example, a width of 300 px with 20 px of padding leaves 280. Text
                    // measuring 290 px at size 48 drops to 47, 46 and so on until it measures
                    // under 280.
                    while (iwidthTaken >= widthAvailable) {
                        shouldNotifyAboutSizeMatch = true;
                        textSize -= 1;
                        mMeasureTextPaint.setTextSize(textSize);
                        iwidthTaken = (int) mMeasureTextPaint.measureText(arcNumber);
                    }

                    if (shouldNotifyAboutSizeMatch) {

                        // One more pixel is taken off as margin before converting. For example, a
                        // loop result of 40 px at density 2.0 becomes (40 - 1) / 2 = 19.5 sp.
                        textSize -= 1;
                        textSize = (textSize / mDensity);
                        mEditTextPoliceNumber.setTextSize(textSize);
                        mEditTextPoliceNumber.requestLayout();
                    }
                });
            } else {
                String policeNumber = RGSystem.getInstance().getPoliceNumer();

                // A non-blank police number counts as already confirmed, as in the ARC branch.
                if (policeNumber != null && policeNumber.trim().length() > 0) {
                    isDonePress.set(true);
                    policeNumberOld = policeNumber;
                }

                mEditTextPoliceNumber.setText(policeNumber);
            }


            // Confirming the number stores it in RGSystem and under the per-site key
            // "emergencynumbersiteId" plus the site id in the "app_settings" preferences. When the
            // apply box is checked, it also becomes the global "emergencynumber".
            mEditTextPoliceNumber.setOnEditorActionListener((v, actionId, event) -> {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {

                    isDonePress.set(true);
                    // Recorded as confirmed so later checkbox changes can save this exact text.
                    policeNumberOld = mEditTextPoliceNumber.getText().toString();
                    String policeNumber = mEditTextPoliceNumber.getText().toString();
                    RGSystem.getInstance().setPoliceNumer(policeNumber);

                    String keyEmergencyNumberArray = "emergencynumbersiteId" + RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
                    SharedPreferences sharedPref = getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                    sharedPref.edit().putString(keyEmergencyNumberArray, policeNumber).apply();
                    if (mCheckBoxApply.isChecked()) {
                        sharedPref.edit().putString("emergencynumber", policeNumber).apply();
                    }

                    String currentPoliceNumber = RGSystem.getInstance().getPoliceNumer();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    return true;
                }

                return false;
            });

            // A non-empty global emergency number replaces the number loaded above and checks the
            // apply box. This runs before the checkbox listener is attached, so setChecked here
            // writes nothing to the preferences.
            String emergencyNumber = getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("emergencynumber", "");
            if (!emergencyNumber.equalsIgnoreCase("")) {
                mCheckBoxApply.setChecked(true);
                policeNumberOld = emergencyNumber;
                isDonePress.set(true);
                mEditTextPoliceNumber.setText(emergencyNumber);
            }
            mCheckBoxApply.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Checking the box saves the field as the global number only if it was
                    // confirmed and has not been edited since.
                    if (isDonePress.get()) {
                        String policeNumber = mEditTextPoliceNumber.getText().toString();
                        if (policeNumberOld.equalsIgnoreCase(policeNumber)) {
                            getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("emergencynumber", policeNumber).apply();
                        }
                    }
                } else {
                    // Unchecking clears the global number and the per-site number of every other
                    // site. The current site's key is cleared and then rewritten with the field
                    // text, which is also saved to RGSystem. Both happen only if that text was
                    // confirmed and is unchanged. The current site is left alone if nothing was
                    // confirmed.
                    String siteId1 = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
                    SharedPreferences sharedPref = getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                    sharedPref.edit().putString("emergencynumber", "").apply();
                    for (Site site1 : RGSystem.getInstance().getArraySites()) {
                        if (!String.valueOf(site1.getId()).equalsIgnoreCase(siteId1)) {
                            String keyEmergencyNumberArray = "emergencynumbersiteId" + String.valueOf(site1.getId());
                            sharedPref.edit().putString(keyEmergencyNumberArray, "").apply();
                        } else {
                            if (isDonePress.get()) {
                                String policeNumber = mEditTextPoliceNumber.getText().toString();
                                String keyEmergencyNumberArray = "emergencynumbersiteId" + String.valueOf(site1.getId());
                                sharedPref.edit().putString(keyEmergencyNumberArray, "").apply();
                                if (policeNumberOld.equalsIgnoreCase(policeNumber)) {
                                    sharedPref.edit().putString(keyEmergencyNumberArray, policeNumber).apply();
                                    RGSystem.getInstance().setPoliceNumer(policeNumber);
                                }
                            }
                        }
                    }
                }
            });

            // With a non-default design and a "tabViewColor" entry, the signed-in label loses its
            // background resource.
            if ((designController != null) && !(designController instanceof DefaultDesignController)) {
                ComplexColor backgroundColor = RGColorMap.getInstance().getColor("tabViewColor");
                if (backgroundColor != null) {
                    signedInText.setBackgroundResource(0);
                }
            }
        }

        SiteGetDetails siteGetDetails = RGSystem.getInstance().getSiteDetails();

        mLinearLayoutCompany = (RelativeLayout) view.findViewById(R.id.linearLayoutCompany);

        // The company row shows the company's name and opens a dialog only when site details
        // include a company. Otherwise the row has no click listener and shows a placeholder text.
        if (siteGetDetails != null && siteGetDetails.getCompany() != null) {
            tvCompany.setText(siteGetDetails.getCompany().getName());

            // The dialog shows the company object captured when the view was created.
            mLinearLayoutCompany.setOnClickListener(v -> {
                DialogCompany dialogCompany = null;
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                dialogCompany = DialogCompany.newINSTANCE(siteGetDetails.getCompany());
                if (getActivity() == null) {
                    return;
                }
                dialogCompany.show(getActivity()
                        .getSupportFragmentManager(), null);
            });

        } else {
            ivArrow.setVisibility(View.GONE);
            tvCompany.setText(R.string.no_installation_company);


        }

        mLinearLayoutLogout = (LinearLayout) view.findViewById(R.id.linearLayoutLogout);
        mLinearLayoutSubscriptionPlan = (LinearLayout) view.findViewById(R.id.subscription_plan);

        // The subscription row is visible only when RiscoPay reports that billing is active for
        // the current site.
        if (RiscoPay.isBillingActive(site)) {
            mLinearLayoutSubscriptionPlan.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutSubscriptionPlan.setVisibility(View.GONE);
        }

        mLinearLayoutSubscriptionPlan.setOnClickListener(v -> {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            RGSystem rgSystem = RGSystem.getInstance();
            Site sites = rgSystem.getSite();
            // Without billing details the tap does nothing. Otherwise a MainScreen host unlocks
            // and hides its action bar and then navigates by isUserHaveSubscription: the user's
            // own subscription when true, the best offer when false.
            if (sites.getSiteBillingDetails() == null) return;
            BasicAccess basicAccess = sites.getSiteBillingDetails().getBasicAccess();
            Log.i(TAG, "onClick: PRODUCT ID " + basicAccess.getProductId());

            if (getActivity() instanceof MainScreen) {
                MainScreen mainScreen = (MainScreen) getActivity();
                mainScreen.actionBarLock(false);
                mainScreen.actionBarHide();
                if (basicAccess.isUserHaveSubscription()) {
                    navigation.navigateToUserSubscription(mainScreen);
                } else {
                    navigation.navigateToBestSubscription(mainScreen);
                }
            }
        });


        // The cast requires the fragment to be hosted by MainScreen, which owns the logout dialog.
        mLinearLayoutLogout.setOnClickListener(v -> ((MainScreen) getActivity()).showLogOutDialog(v));

        // PinCode is the site's stored PIN under "prefpincode". PinCodeFirst is the value stored
        // under the same key for the user name, which is "Yes" once biometrics has been enabled.
        String PinCode = null;
        String PinCodeFirst = null;
        if (site != null) {
            DialogPinCode.siteNameTemp = site.getName();
            String siteID = String.valueOf(site.getId());
            DataStorageManager dataStorage = new DataStorageManager(ConstantsRisco.getActivity());
            PinCode = dataStorage.getFoggyData("prefpincode", siteID);
            PinCodeFirst = dataStorage.getFoggyData("prefpincode", RGUser.getInstance().getUserName());

            // On API 23 and later, a missing fingerprint manager, missing hardware or no enrolled
            // fingerprints treats the PIN as absent, so the switch starts off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) RiscoApplication.getCurrentInstance().getSystemService(Context.FINGERPRINT_SERVICE);

                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
                    PinCode = "";
                }
            }
        }

        // Initial switch state: an empty PIN gives off and disabled. A PIN with no user entry
        // writes "Yes" and gives on. A user entry of "Yes" (any case) gives on. Any other entry
        // gives off and disabled. isDisable stays false in both "on" cases. None of these
        // setChecked calls reach the listener, which is attached afterwards.
        if (TextUtils.isEmpty(PinCode)) {
            mToggleButton.setChecked(false);
            isDisable.set(true);
        } else if (PinCodeFirst == null) {
            DataStorageManager dataStorage = new DataStorageManager(ConstantsRisco.getActivity());
            dataStorage.saveFoggyData("prefpincode", "Yes", RGUser.getInstance().getUserName());
            mToggleButton.setChecked(true);
        } else if (PinCodeFirst.equalsIgnoreCase("Yes")) {
            mToggleButton.setChecked(true);
        } else {
            mToggleButton.setChecked(false);
            isDisable.set(true);
        }
        mToggleButton.setOnCheckedChangeListener((compoundButton, checked) -> {

            // The user unchecked while enabled. If the current site requires a PIN,
            // DialogPinCodeDisable is shown, and DisablePinCodeListener then either completes the
            // disable or checks the switch again.
            if (!checked && !isDisable.get()) {
                mToggleButton.setChecked(false);
                String siteId1 = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
                Site site1 = RGSystem.getInstance().getSite(siteId1);
                if (site1.isRequirePin()) {
                    DialogPinCodeDisable dialogPinCode = null;
                    dialogPinCode = DialogPinCodeDisable.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                    dialogPinCode.setOnPinCodeEnterListener(new DisablePinCodeListener(SettingsFragment.this));
                    dialogPinCode.show(getActivity().getSupportFragmentManager(), null);
                }
            }

            // The user checked while disabled. The switch is styled and kept checked, and
            // callBiometric starts setup. isDisable stays true until the setup dialog reports a
            // correct PIN.
            if (checked && isDisable.get()) {
                designController.styleCheckButton(mToggleButton);

                mToggleButton.setChecked(true);

                callBiometric();
            }
        });

        return view;
    }

    /**
     * Shows DialogBiometricsSetup for the current site once mBiometrics reports permissions, a
     * secure keyguard and enrolled fingerprints. If any of these checks fails, no dialog is shown.
     * The runnable passed to hasPermissions calls this method again, but only if the activity and
     * fragment are still alive when it runs.
     */
    private void callBiometric() {
        String siteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        WeakReference<SettingsFragment> weakFragment = new WeakReference<>(SettingsFragment.this);

        FragmentActivity fragmentActivity = weakActivity.get();
        if (fragmentActivity == null) {
            return;
        }
        SettingsFragment settingsFragment = weakFragment.get();
        if (settingsFragment == null) {
            return;
        }

        Runnable runnable = () -> {

            FragmentActivity fA = weakActivity.get();
            if (fA == null) {
                return;
            }
            SettingsFragment settingsFragment1 = weakFragment.get();
            if (settingsFragment1 == null) {
                return;
            }
            SettingsFragment.this.callBiometric();
        };

        if (settingsFragment.mBiometrics.hasPermissions(fragmentActivity, runnable)) {
            if (!settingsFragment.mBiometrics.isKeyguardSecure(fragmentActivity)) {
                return;
            }
            if (!settingsFragment.mBiometrics.hasEnrolledFingerprints(fragmentActivity)) {
                return;
            }
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

            String title = settingsFragment.getString(R.string.use_touch_id);
            Drawable drawable = settingsFragment.getResources().getDrawable(R.drawable.touch_id, fragmentActivity.getTheme());
            DialogBiometricsSetup dialogBiometricsSetup = new DialogBiometricsSetup(settingsFragment, siteId, title, drawable);
            dialogBiometricsSetup.setDialogFragmentCallback((fragment, requestCode) -> dialogBiometricsSetup.dismiss());
            dialogBiometricsSetup.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    // Clearing isDisable means a later uncheck asks for the PIN. The switch is
                    // already checked, so setChecked(true) does not fire the listener again.
                    isDisable.set(false);
                    mToggleButton.setChecked(true);
                    dialogBiometricsSetup.dismiss();
                }

                @Override
                public void onPINCodeCancel() {
                    // With isDisable still true, this uncheck matches neither listener branch, so
                    // no PIN dialog opens.
                    mToggleButton.setChecked(false);
                    dialogBiometricsSetup.dismiss();
                }
            });
            dialogBiometricsSetup.show(fragmentManager, null);
        }
    }

    /**
     * Deletes the stored PIN of each site in RGSystem's list, skipping sites with an empty entry.
     * DisablePinCodeListener calls it after a correct PIN. An empty list deletes nothing.
     */
    final void setPincodeEmpty() {
        List<Site> sites = RGSystem.getInstance().getArraySites();

        for (Site site : sites) {
            String siteID = String.valueOf(site.getId());
            DataStorageManager dataStorage = new DataStorageManager(ConstantsRisco.getActivity());
            String temp = dataStorage.getFoggyData("prefpincode", siteID);
            if (!TextUtils.isEmpty(temp)) {
                dataStorage.deleteFoggyData("prefpincode", siteID);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the choice and schedule dialogs so their windows do not outlive the fragment.
        if (msdTypeDialog != null) {
            msdTypeDialog.dismiss();
        }
        if (scheduleDialog != null) {
            scheduleDialog.dismiss();
        }
    }

    private void setMSOndemand(View view) {
        // Without an MSD setting the row keeps its layout visibility and gets no click listener.
        if (RGUser.getInstance().getMSOnDemandSetting() != null) {
            LinearLayout linearLayoutMS = (LinearLayout) view.findViewById(R.id.linearLayoutMS);
            linearLayoutMS.setVisibility(View.VISIBLE);
            textViewMSReportingType = (TextView) view.findViewById(R.id.textViewMSReportingType);
            setTextViewMSReportingByType(RGUser.getInstance().getMSOnDemandSetting());

            linearLayoutMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDialogMSODType();
                }
            });
        }
    }

    // type 0 = never, 1 = always, 2 = scheduled; the index is the position in the choice dialog
    private void setTextViewMSReportingByType(MSDSettings msdSettings) {
        // indexOfMSOD follows the item order in openDialogMSODType: ON maps to 0 (always),
        // Schedule to 1 and OFF to 2 (never). A type matching none of the cases leaves both the
        // label and the index unchanged.
        switch (msdSettings.getType()) {
            case MSDType.OFF:
                textViewMSReportingType.setText(R.string.never);
                indexOfMSOD = 2;
                break;
            case MSDType.ON:
                textViewMSReportingType.setText(R.string.always);
                indexOfMSOD = 0;
                break;
            case MSDType.Schedule:
                String valueTextReportingText = getScheduleDatesText();
                textViewMSReportingType.setText(valueTextReportingText);
                indexOfMSOD = 1;
                break;
        }
    }

    /**
     * Parses the stored start and end strings with ICAPI.parseDate. It formats both as "yyyy-MM-dd
     * HH:mm" in the device's default time zone and joins them with " - ".
     */
    private String getScheduleDatesText() {
        MSDSettings msdSettings = RGUser.getInstance().getMSOnDemandSetting();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        String utcStartDate = msdSettings.getSchedStart();
        String utcEndDate = msdSettings.getSchedEnd();

        Date startDate = ICAPI.parseDate(utcStartDate, null);
        Date endDate = ICAPI.parseDate(utcEndDate, null);

        return formatter.format(startDate) + " - " + formatter.format(endDate);
    }

    /**
     * Shows a single-choice list of always, schedule and never, with indexOfMSOD pre-checked.
     * "Always" and "never" build MSDSettings with start and end both set to now and pass them
     * straight to onCorrectDatesChosen. "Schedule" opens a ScheduleDialog and passes it this
     * fragment as its ScheduleDialog.OnDateChosen callback.
     */
    protected void openDialogMSODType() {

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }

        final CharSequence[] items = {getString(R.string.always), getString(R.string.schedule), getString(R.string.never)};

        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(fragmentActivity);
        WeakReference<SettingsFragment> weakFragment = new WeakReference<>(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragmentActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View alertView = layoutInflater.inflate(R.layout.dialog_auto_report, null);
        alertDialog.setView(alertView);

        final ListView listView = alertView.findViewById(R.id.list_view);
        listView.setAdapter(new CustomAdapter(items, indexOfMSOD, (dialog, which) -> {
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            SettingsFragment settingsFragment = weakFragment.get();
            if (settingsFragment == null) {
                return;
            }
            // The choice is acted on when the fragment is still attached, or when no dialog was
            // passed. The else branch therefore only ever sees a non-null dialog and just
            // dismisses it.
            if ((getActivity() != null && isAdded()) || dialog == null) {

                switch (which) {
                    case 0:
                        MSDSettings msdSettings = new MSDSettings();
                        msdSettings.setType(MSDType.ON);
                        // Start and end are both set to now, since only the schedule type uses a
                        // date range.
                        msdSettings.setSchedStart(ICAPI.formatDate(new Date()));
                        msdSettings.setSchedEnd(ICAPI.formatDate(new Date()));
                        onCorrectDatesChosen(msdSettings);
                        break;

                    case 1:
                        scheduleDialog = new ScheduleDialog(activity, settingsFragment);
                        scheduleDialog.show();
                        break;

                    case 2:
                        MSDSettings msdSettings1 = new MSDSettings();
                        msdSettings1.setType(MSDType.OFF);
                        msdSettings1.setSchedStart(ICAPI.formatDate(new Date()));
                        msdSettings1.setSchedEnd(ICAPI.formatDate(new Date()));
                        onCorrectDatesChosen(msdSettings1);
                        break;

                }

                if (dialog != null) {

                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }));

        DesignController instance = DesignController.getInstance(fragmentActivity);
        // A non-default design recolours the dialog background and title, preferring
        // "navigationBarTitleFontColor" for the title text when that colour exists.
        if (instance != null && !(instance instanceof DefaultDesignController)) {
            instance.setScreenBackground(alertView);

            TextView dialogTitle = alertView.findViewById(R.id.title);
            instance.setGeneralTextColor(dialogTitle);

            ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarTitleFontColor != null) {
                int textColor = navigationBarTitleFontColor.getHexColor();
                dialogTitle.setTextColor(textColor);
            }
            DesignController.setColor(dialogTitle, "navigationBarColor");
        }

        // Assigned before the user can pick anything, so CustomAdapter's clicks pass this dialog
        // to the listener.
        msdTypeDialog = alertDialog.create();
        msdTypeDialog.show();
    }

    /**
     * Sets only the label text; indexOfMSOD is left as it is.
     */
    protected void setMSReportingTypeText(String value) {
        textViewMSReportingType.setText(value);
    }

    @Override
    public void onCorrectDatesChosen(MSDSettings msdSettings) {
        DialogManager.getInstance().showLoadingDialog(getActivity(), null);
        WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
        WeakReference<SettingsFragment> weakFragment = new WeakReference<>(SettingsFragment.this);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                if (ICAPI.canReturnResponseToFragment(weakFragment.get())) {

                    if (ICAPI.canReturnResponseToActivity()) {
                        boolean isAuthenticated = icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());

                        // A failed authentication ends the task before msdSetup is sent.
                        if (!isAuthenticated) {
                            return;
                        }

                        MSDSetup msdSetup = icapi.msdSetup(
                                rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                rgUser.getICAPISessionId(rgUser.getUserName()),
                                rgUser.getICAPISiteId(rgUser.getUserName()),
                                msdSettings
                        );

                        if (ICAPI.canReturnResponseToFragment(weakFragment.get()) && ICAPI.canReturnResponseToActivity()) {
                            // isError receives the activity together with the response state, and
                            // a flagged error stops the task before the settings are stored.
                            if (ICAPI.isError(weakActivity.get(), msdSetup.getResponseState(), ICAPI.getErrors(msdSetup.getResponseState()))) {
                                return;
                            }
                        } else {
                            return;
                        }

                        SettingsFragment settingsFragment = weakFragment.get();
                        if (settingsFragment == null) {
                            return;
                        }
                        // The new settings are committed to both the fragment and RGUser before
                        // the UI refresh, which reads them from the fragment.
                        settingsFragment.msdSetting = msdSettings;
                        RGUser.getInstance().setMSOnDemandSetting(msdSettings);
                        Activity activity = weakActivity.get();

                        if (activity == null) {
                            return;
                        }
                        if (ICAPI.canReturnResponseToFragment(weakFragment.get()) && ICAPI.canReturnResponseToActivity()) {

                            // The label must be updated on the UI thread. The loading dialog is
                            // dismissed in the same step.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final SettingsFragment settingsFragment1 = weakFragment.get();
                                    if (settingsFragment1 == null) {
                                        return;
                                    }
                                    settingsFragment1.setTextViewMSReportingByType(settingsFragment1.msdSetting);
                                    DialogManager.getInstance().dismissDialog();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * View holder that caches a row's radio button in the row view's tag.
     */
    private class Holder {
        RadioButton radioButton;
    }

    /**
     * Adapter for the reporting-type dialog. It draws one radio button per item and checks the one
     * at selectedItemIndex. On a click it moves the selection and forwards msdTypeDialog and the
     * new index to the listener, the same way an AlertDialog single-choice list reports a choice.
     */
    private class CustomAdapter extends BaseAdapter {

        private int selectedItemIndex;
        private CharSequence[] items;
        private DialogInterface.OnClickListener clickListener;
        private DesignController designController;

        CustomAdapter(final CharSequence[] items, int selectedItemIndex, DialogInterface.OnClickListener clickListener) {
            this.items = items;
            this.selectedItemIndex = selectedItemIndex;
            this.clickListener = clickListener;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.single_choice_list_item, null);
                holder = new Holder();
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The position is read from the button's tag at click time, because a recycled row's
            // tag is reset to its new position just below.
            holder.radioButton.setOnClickListener(v -> {

                selectedItemIndex = (Integer) v.getTag();
                notifyDataSetChanged();

                if (clickListener != null) {
                    clickListener.onClick(msdTypeDialog, selectedItemIndex);
                }
            });
            holder.radioButton.setTag(position);
            CharSequence item = items[position];
            holder.radioButton.setText(item);

            // Rows are unchecked explicitly because a recycled view keeps its previous checked
            // state.
            if (position == selectedItemIndex) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            // The design controller is fetched once and reused for later rows.
            if (designController == null) {
                designController = DesignController.getInstance(getContext());
            }

            if (designController != null && !(designController instanceof DefaultDesignController)) {
                // A non-default design removes the row background, tints the radio drawables with
                // "checkImageBackgroundColor" (white by default) and applies the general text
                // colour.
                convertView.setBackground(null);

                Drawable[] drawables = holder.radioButton.getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    DesignController.setColor(drawable, "checkImageBackgroundColor", Color.WHITE);
                }

                designController.setGeneralTextColor(holder.radioButton);
            }
            return convertView;
        }
    }

}
