/*
 * Runs the login screen: it binds the email and password fields, a show/hide password toggle, and
 * links to forgot-password, register and a custom-link dialog. It also watches connectivity
 * through a receiver that onResume registers and onPause unregisters. The login button and the
 * keyboard Done action both call login. login checks the fields, stores the credentials on the
 * RGUser singleton, and passes authentication, site loading and account checks to ICAPI.execute.
 * Results reach the UI through runOnUiThread, and weak references let a gone activity or fragment
 * stop the work. Depending on stored panels, the site list and email verification, the flow ends
 * in the sites screen, a direct login to the only site, or a verify-account screen.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.ListenerEditText;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in a container with id relativeLayoutRootLogin, which every screen change made here
 * replaces (forgot password, sites, verify account and the free-control screen).
 */
public class LoginFragment extends Fragment {

    /**
     * Log tag, used when a sites-screen commit fails.
     */
    public static final String TAG = "LoginFragment";
    /**
     * onActivityResult compares against this code, and on RESULT_OK copies the "email" extra into
     * the email field.
     */
    public static final int REQUEST_CODE_VERIFY_EMAIL = 101;
    /**
     * Static, so it is shared by every instance and by the static helpers. onCreateView resets it
     * to false. It is set true when login starts and in loginSite, and cleared again on the exits
     * of the login flow.
     */
    private static boolean sIsLoading;
    private TextView mTextViewAppName;
    private EditText mEditTextEmail;
    private ListenerEditText mEditTextPassword;
    /**
     * A second password field that this class only fetches and restyles under a custom design.
     */
    private ListenerEditText mEditTextPassword1;
    private ImageButton mImageButtonPassword;
    private TextView mTextViewForgotPassword;
    private Button mButtonLogin;
    private ImageView mImageViewLoading;
    private TextView mTextViewRegister;
    private ImageView customLinkIcon;
    private TextView mTextViewNetError;
    /**
     * The toggle works out its state by comparing the button's current drawable with this
     * instance, so the same object must be the one set on the button.
     */
    private Drawable mDrawablePasswordHidden;
    /**
     * Tinted with the main button color under a custom design; the hidden icon is not tinted.
     */
    private Drawable mDrawablePasswordShown;
    /**
     * Loaded once so the background login task can pass it to ICAPI.isError without calling
     * getString off the UI thread.
     */
    private String mMessageNoInternet;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mTextViewAppName = view.findViewById(R.id.textViewAppNameLogin);
        mEditTextEmail = view.findViewById(R.id.editTextEmailLogin);
        mEditTextPassword = view.findViewById(R.id.editTextPasswordLogin);
        mEditTextPassword1 = view.findViewById(R.id.editTextPasswordLogin1);
        mImageButtonPassword = view.findViewById(R.id.imageButtonPasswordLoginFragment);
        mTextViewForgotPassword = view.findViewById(R.id.textViewForgotPasswordLogin);
        mButtonLogin = view.findViewById(R.id.buttonLoginLogin);
        mImageViewLoading = view.findViewById(R.id.imageViewLoadingLogin);
        mTextViewRegister = view.findViewById(R.id.textViewRegisterLogin);
        customLinkIcon = view.findViewById(R.id.custom_link_icon);

        mTextViewNetError = view.findViewById(R.id.textViewNetError);
        // Stays hidden until the network receiver reports no connection. login reads this
        // visibility to decide whether the device is offline.
        mTextViewNetError.setVisibility(View.INVISIBLE);

        // Each new view starts with no login in progress, even if an earlier instance left the
        // shared flag set.
        sIsLoading = false;

        // getActivity() is expected to be non-null here because onCreateView runs while the
        // fragment is attached.
        Typeface tfs = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        mEditTextEmail.setTypeface(tfs);
        mEditTextPassword.setTypeface(tfs);
        mTextViewForgotPassword.setTypeface(tfs);
        mButtonLogin.setTypeface(tfs);
        mTextViewRegister.setTypeface(tfs);

        mMessageNoInternet = getString(R.string.no_network_error);

        mDrawablePasswordHidden = ResourcesCompat.getDrawable(
                getResources(), R.drawable.icon_password_hidden, getActivity().getTheme()
        );
        mDrawablePasswordShown = ResourcesCompat.getDrawable(
                getResources(), R.drawable.icon_password_shown, getActivity().getTheme()
        );
        // Starts in the hidden state so the icon matches the asterisk transformation set next.
        mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
        mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());


        // Tapping the password field clears any error that isLoginValid set on it.
        mEditTextPassword.setOnClickListener(v -> mEditTextPassword.setError(null));
        mEditTextEmail.setOnClickListener(v -> {
            // Tapping the email field clears the password error only while the password is still
            // empty.
            if (mEditTextPassword.getText().length() == 0) {
                mEditTextPassword.setError(null);

            }
        });
        // In right-to-left layouts the password text is aligned right.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mEditTextPassword.setGravity(Gravity.RIGHT);
        }

        // Prefills from the stored user. After a failed login the password has been set to null,
        // so only the email comes back.
        if (RGUser.getInstance().getUserName() != null) {
            mEditTextEmail.setText(RGUser.getInstance().getUserName());
        }

        if (RGUser.getInstance().getPassword() != null) {
            mEditTextPassword.setText(RGUser.getInstance().getPassword());
        }

        // The listeners hold weak references so the views' callbacks do not keep the activity or
        // fragment reachable. Each listener returns early once its referent is gone.
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());
        final WeakReference<LoginFragment> loginWeakReference = new WeakReference<>(this);
        // Only IME_ACTION_DONE starts a login, and returning true consumes it. Any other action
        // returns false so the default editor handling still runs.
        mEditTextPassword.setOnEditorActionListener((v, actionId, event) -> {
            FragmentActivity activity;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                activity = activityWeakReference.get();
                if (activity == null) {
                    return false;
                }

                login();

                return true;
            }

            return false;
        });

        // Fires on key events the keyboard reports, so focus leaves the field when Back hides the
        // keyboard.
        mEditTextPassword.setKeyImeChangeListener((keyCode, event) -> {
            // Drop the focus when Back closes the keyboard
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                mEditTextPassword.clearFocus();
        });
        mImageButtonPassword.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            LoginFragment fragment = loginWeakReference.get();
            if (fragment == null) {
                return;
            }

            int flags;
            boolean showPassword = false;
            // The hidden icon means the text is masked now, so this click reveals it. Any other
            // drawable means it is visible, so the click masks it.
            if (fragment.mImageButtonPassword.getDrawable().equals(
                    fragment.mDrawablePasswordHidden)
            ) {
                fragment.mImageButtonPassword.setImageDrawable(
                        fragment.mDrawablePasswordShown
                );
                // A null transformation shows the raw characters.
                fragment.mEditTextPassword.setTransformationMethod(null);
                showPassword = true;
            } else {
                fragment.mImageButtonPassword.setImageDrawable(
                        fragment.mDrawablePasswordHidden
                );
            }

            if (showPassword) {
                flags = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            } else {
                flags = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            // The variation must be combined with TYPE_CLASS_TEXT to form a full input type. For
            // example, hiding yields TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
            flags |= InputType.TYPE_CLASS_TEXT;

            // setInputType with a password variation installs the platform's own transformation.
            // That is why the asterisk method is set again after this call, and not before it,
            // when hiding.
            fragment.mEditTextPassword.setInputType(flags);
            if (!showPassword) {
                fragment.mEditTextPassword.setTransformationMethod(
                        new AsteriskTransformationMethod()
                );
            }

            // Move cursor to end of text
            fragment.mEditTextPassword.setSelection(
                    fragment.mEditTextPassword.getText().length()
            );
        });

        mTextViewForgotPassword.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            // The replace goes on the back stack, so Back returns to this login screen.
            ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.replace(R.id.relativeLayoutRootLogin, forgotPasswordFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });

        mButtonLogin.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            login();

        });
        customLinkIcon.setOnClickListener(view1 -> {
            openDialogToCustomizeLink();
        });

        mTextViewRegister.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            // The stored and shown password are both cleared before LoginActivity takes over
            // registration. The cast assumes the host is a LoginActivity.
            RGUser.getInstance().removePassword();
            mEditTextPassword.setText("");

            ((LoginActivity) activity).userClickedRegister();
        });

        // The register option is hidden for these designs and packages
        String packageName = getActivity().getPackageName();
        if (RGSystem.getInstance().isFalckDesign() ||
                RGSystem.getInstance().isFeenstraDesign() ||
                RGSystem.getInstance().isPlanaFabregaDesign() ||
                packageName.equals("com.fendavel.securitas.als") ||
                packageName.equals("com.fendavel.g4sdenmark")
        ) {
            mTextViewRegister.setVisibility(View.GONE);
        } else {
            mTextViewRegister.setVisibility(View.VISIBLE);
        }

        DesignController designController = DesignController.getInstance(getActivity());
        // Only a non-default design controller restyles the screen; otherwise the layout's own
        // styling stays.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(mTextViewRegister);
            designController.styleMainButton(mButtonLogin);
            // Sets the login button's state-list colors from the design's named color keys:
            // highlighted for the pressed state, and the main color for the other two.
            DesignController.setStateListDrawable(
                    mButtonLogin,
                    "mainButtonHighlightedColor",
                    "mainButtonColor",
                    "mainButtonColor"
            );
            designController.setGeneralTextColor(mTextViewForgotPassword);
            designController.styleEditText(mEditTextEmail);
            designController.styleEditText(mEditTextPassword);
            designController.styleEditText(mEditTextPassword1);
            designController.styleProgressBar(mImageViewLoading);

            // Uses the design's main button color, or white when the key is absent, to tint the
            // shown-password icon.
            int color = DesignController.getColor("mainButtonColor",
                    Color.WHITE);
            mDrawablePasswordShown.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            ImageView imageLogo = view.findViewById(R.id.imageViewLogoLogin);
            designController.setImageLogo(imageLogo);
        }

        return view;
    }

    /**
     * Does nothing when the host activity is not a LoginActivity, including when the fragment is
     * detached and getActivity() returns null.
     */
    private void openDialogToCustomizeLink() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).showCustomizedUrlDialog();
        }
    }

    private void hideActionBar() {
        // This is the framework action bar from android.app.Activity, not a support toolbar. A
        // null bar is skipped.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is left to the superclass call above.
        if (requestCode == REQUEST_CODE_VERIFY_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes data is non-null whenever the result is RESULT_OK.
                String email = data.getStringExtra("email");
                mEditTextEmail.setText(email);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideActionBar();

        // An e-mail may have been passed in the arguments
        Bundle arguments = getArguments();
        // An "email" argument overwrites the prefilled user name on every resume.
        if (arguments != null) {
            String email = arguments.getString("email");
            if (email != null) {
                mEditTextEmail.setText(email);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        // Listens for the connectivity-change broadcast, which drives the offline banner.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on each resume and unregistered on each pause. Keeping these paired matters,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(networkChangeReceiver, intentFilter);

        // Clears any dialog still showing from a previous attempt when the screen comes back.
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the registration in onResume.
        getActivity().unregisterReceiver(networkChangeReceiver);

        // Dismissing here keeps a loading or error dialog from outliving the visible screen.
        DialogManager.getInstance().dismissDialog();
    }

    private void login() {
        // Both ICAPI flags are set before each attempt, whatever the outcome of the checks below.
        ICAPI.firstPushSendCall = true;
        ICAPI.firstAuthenticationCall = true;
        // The offline decision rests on the banner the receiver maintains, not on a fresh query.
        // When offline, it shows an error dialog, hides the keyboard and stops.
        if (mTextViewNetError.getVisibility() == View.VISIBLE) {
            String dialogTitle = getResources().getString(R.string.no_network_error);
            String dialogMessage = getResources().getString(R.string.no_network);

            DialogManager.getInstance().showErrorDialog(getActivity(), dialogTitle, dialogMessage);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
            }

            return;
        }

        String username = mEditTextEmail.getText().toString();
        String password = mEditTextPassword.getText().toString();

        // isLoginValid sets the field error itself, so this only needs to stop.
        if (!isLoginValid(username, password)) {
            return;
        }

        FragmentActivity activity = getActivity();
        // The loading dialog uses mImageViewLoading. Later steps dismiss it through DialogManager.
        DialogManager.getInstance().showLoadingDialog(
                activity, null, mImageViewLoading
        );
        sIsLoading = true;

        // The credentials go into the RGUser singleton, and the background task reads them back
        // from there. A null pin clears any stored pin code.
        saveLoginData(password, username, null);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                activity
        ).edit();
        // Removing the cached site list means the task below normally fetches it again. commit()
        // writes synchronously, so the removal is done before the task starts.
        editor.remove("prefsitegetall");
        editor.commit();

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        final WeakReference<LoginFragment> loginWeakReference = new WeakReference<>(
                LoginFragment.this
        );

        final LoginFragment fragment = LoginFragment.this;

        // Work inside this lambda touches views only through reads and through helpers that post
        // to runOnUiThread.
        ICAPI.execute(() -> {
            // Stops quietly if the fragment has been collected.
            LoginFragment loginFragment = loginWeakReference.get();
            if (loginFragment == null) {
                return;
            }

            FragmentActivity currentActivity = activityWeakReference.get();
            // A gone activity or a detached fragment ends the attempt and clears the loading flag.
            if (currentActivity == null || !fragment.isAdded()) {
                sIsLoading = false;
                return;
            }

            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            // Authenticates with the credentials just saved on RGUser, not with the local strings.
            boolean loggedIn = icapi.authenticateApi(
                    currentActivity, user.getUserName(), user.getPassword()
            );

            if (loggedIn) {
                String strSiteGetAll = PreferenceManager.getDefaultSharedPreferences(
                        currentActivity).getString("prefsitegetall", null);

                SiteGetAll siteGetAll = null;
                // A null or empty cache leads to a server fetch. Otherwise the cached JSON is
                // parsed, and if parsing fails with JSONException, it falls back to the same
                // fetch.
                if (TextUtils.isEmpty(strSiteGetAll)) {
                    siteGetAll = icapi.siteGetAll(
                            system.getElasURL(),
                            user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName())
                    );
                } else {
                    try {
                        JSONObject jsite = new JSONObject(strSiteGetAll);
                        siteGetAll = new SiteGetAll();
                        siteGetAll.fromJson(jsite);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        siteGetAll = icapi.siteGetAll(
                                system.getElasURL(),
                                user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName())
                        );
                    }
                }

                // Checked again because the network calls above can take long enough for the
                // fragment to be detached.
                if (currentActivity == null || !fragment.isAdded()) {
                    sIsLoading = false;
                    return;
                }

                String error = null;
                // When the offline banner is showing, the no-internet message is passed as the
                // error text.
                if (loginFragment.mTextViewNetError.getVisibility() == View.VISIBLE) {
                    error = loginFragment.mMessageNoInternet;
                }
                // When isError returns true, the attempt ends here.
                if (ICAPI.isError(currentActivity, siteGetAll.getResponseState(), error, true)) {
                    return;
                }

                ArrayList<Site> sites = siteGetAll.getSites();
                // The site list is stored even when it is null.
                system.setArraySites(sites);

                if (sites != null) {
                    // Push registration runs only when a site list came back.
                    fragment.registerNotifOnAllSites();
                }

                // A false result means isAccountVerified has already handled the UI
                // (verify-account screen or the above-company error), so nothing more happens
                // here.
                if (fragment.isAccountVerified(currentActivity)) {
                    MultiPanelManager panelManager = new MultiPanelManager(currentActivity);
                    // Chooses the next screen. Any stored panel leads to the sites screen. With no
                    // panels and exactly one site, it logs straight into that site. Otherwise it
                    // opens the sites screen. For example, 0 panels and 1 site gives a direct
                    // login, and 0 panels and 3 sites gives the sites screen.
                    if (panelManager.getAllPanels().size() > 0) {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        loginFragment.openSitesScreen(currentActivity, true);

                    } else if (sites != null && sites.size() == 1) {
                        LoginFragment.loginSite(currentActivity, sites.get(0),
                                R.id.relativeLayoutRootLogin);
                    } else {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        loginFragment.openSitesScreen(currentActivity, true);
                    }
                }
            } else {
                // A failed authentication drops the stored password but keeps the typed user name.
                fragment.saveLoginData(null, username, null);
                sIsLoading = false;
            }
        });
    }

    /**
     * Sends one registration call for the device's push id.
     */
    private void registerNotifOnAllSites() {
        String registrationIdForSending = RGUser.getInstance().getRegistrationIdForSending();
        // Without a registration id there is nothing to register.
        if (registrationIdForSending == null) {
            return;
        }

        // The context is captured now, while the fragment is attached, for the package name used
        // inside the task.
        final Context context = getActivity();
        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();

            ICAPI icapi = new ICAPI();
            RGUser.PushType pushType;
            // A case-insensitive match on the GCM value selects GCM. Any other push type string
            // selects JPUSH, and the enum's ordinal is what gets sent.
            if (user.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value)) {
                pushType = RGUser.PushType.GCM;
            } else {
                pushType = RGUser.PushType.JPUSH;
            }

            icapi.notificationRegisterAll(
                    system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    pushType.ordinal(),
                    registrationIdForSending,
                    context.getPackageName(),
                    null,
                    user.getLanguageCode()
            );
        });
    }

    /**
     * Only empty strings fail, so a value of spaces such as " " passes. The user name is checked
     * first, so at most one field shows an error at a time.
     */
    private boolean isLoginValid(String username, String password) {
        if (username.equalsIgnoreCase("")) {
            String tooShortUsername = getString(R.string.enter_correct_username);
            mEditTextEmail.setError(tooShortUsername);
            return false;
        }

        if (password.equalsIgnoreCase("")) {
            String tooShortPassword = getString(R.string.enter_correct_password);
            mEditTextPassword.setError(tooShortPassword);
            return false;
        }
        return true;
    }

    /**
     * The parameter order is password, user name, pin. Nulls are passed through to the singletons,
     * which is how callers clear a value.
     */
    private void saveLoginData(String password, String username, String pin) {
        RGUser.getInstance().setPassword(password);
        RGUser.getInstance().setUserName(username);
        RGSystem.getInstance().setPinCode(pin);
    }

    /**
     * Clears the selected site for the current user first, then does the fragment change on the UI
     * thread.
     */
    private void openSitesScreen(final FragmentActivity activity, final boolean addToBackStack) {
        RGUser.getInstance().setICAPISiteId(null, RGUser.getInstance().getUserName());

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        if (activity == null) {
            return;
        }

        final LoginFragment fragment = LoginFragment.this;
        activity.runOnUiThread(() -> {
            FragmentActivity activity1 = activityWeakReference.get();
            if (activity1 == null) {
                return;
            }

            // The password field is kept for one design flag and cleared for all others.
            if (!RGSystem.getInstance().isFalckDesign()) {
                fragment.mEditTextPassword.setText("");
            }

            DialogManager.getInstance().dismissDialog();
            sIsLoading = false;

            FragmentManager fragmentManager = activity1.getSupportFragmentManager();
            SitesFragment sitesFragment = new SitesFragment();
            // Stops without a transaction when ICAPI reports the response can no longer be
            // returned to the activity.
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.relativeLayoutRootLogin, sitesFragment);
            // commit() throws IllegalStateException after the activity has saved its state. Any
            // such exception is caught and logged, so the sites screen is skipped.
            try {
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            } catch (Exception e) {
                Log.d(TAG, "ER: 3");
            }
        });
    }

    /**
     * Same as the three-argument form with no back-stack entry.
     */
    public static void openSitesScreen(FragmentActivity activity, int containerViewId) {
        openSitesScreen(activity, containerViewId, false);
    }

    /**
     * Static variant usable from other screens. Unlike the instance version, it leaves the
     * password field alone and also checks whether the container's current fragment can receive
     * the response.
     */
    public static void openSitesScreen(
            FragmentActivity activity, int containerViewId, boolean addToBackStack) {
        RGUser.getInstance().setICAPISiteId(null, RGUser.getInstance().getUserName());

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
        activity.runOnUiThread(() -> {
            FragmentActivity activity1 = activityWeakReference.get();
            if (activity1 == null) {
                return;
            }

            DialogManager.getInstance().dismissDialog();
            sIsLoading = false;

            FragmentManager fragmentManager = activity1.getSupportFragmentManager();
            Fragment sitesFragment = new SitesFragment();
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            // If the container already holds a SitesFragment, that fragment is removed first with
            // commitAllowingStateLoss. The replace below then adds a fresh instance.
            Fragment removeFragment = fragmentManager.findFragmentById(containerViewId);
            if (!ICAPI.canReturnResponseToFragment(removeFragment)) {
                return;
            }
            if (removeFragment instanceof SitesFragment) {
                FragmentTransaction clearFragmentTransaction = fragmentManager.beginTransaction();
                clearFragmentTransaction.remove(removeFragment).commitAllowingStateLoss();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, sitesFragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }

            // Uses plain commit, so this can throw if the state is already saved.
            fragmentTransaction.commit();
        });
    }

    /**
     * Shows the animated loader and hands off to SitesFragment.loginSite. On success it opens the
     * main screen. For callback actions 1 or 2 it falls back to the sites screen.
     */
    public static void loginSite(final FragmentActivity activity, final Site site,
                                 final int containerViewId) {
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
        activity.runOnUiThread(() -> {
            FragmentActivity activity1 = activityWeakReference.get();
            if (activity1 == null) {
                return;
            }

            DialogManager.getInstance().showAnimatedLoaderDialog(activity1);
            sIsLoading = true;
            SitesFragment.loginSite(site, activity1, () -> {
                FragmentActivity fa = activityWeakReference.get();
                if (fa == null) {
                    return;
                }
                // Without user info the main screen is not opened; only the loading flag is
                // cleared.
                if (RGSystem.getInstance().getUserInfo() == null) {
                    sIsLoading = false;
                    return;
                }

                sIsLoading = false;

                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                RiscoPayNavigation.getNavigation().openMainScreen(fa);
            }, (dialogFragment, action) -> {
                // Only actions 1 and 2 react. The dialog is dismissed only while the fragment
                // manager's state is not saved, and then the sites screen opens without a
                // back-stack entry.
                if (action == 1 || action == 2) {
                    FragmentActivity fa = activityWeakReference.get();
                    if (fa == null) {
                        return;
                    }
                    if (dialogFragment != null) {
                        if (!fa.getSupportFragmentManager().isStateSaved()) {
                            dialogFragment.dismiss();
                        }
                    }
                    openSitesScreen(fa, containerViewId, false);
                }
            });
            // Cleared as soon as SitesFragment.loginSite returns, whatever the callbacks do later.
            sIsLoading = false;
        });
    }

    /**
     * Authenticates again and fetches user info. Null info gives false. An above-company user is
     * logged out, gets an error, and the method returns false. Otherwise the info is stored on
     * RGSystem. A verified email gives true. An unverified one schedules the verify-account screen
     * and returns false.
     */
    private boolean isAccountVerified(final FragmentActivity activity) {
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        ICAPI icapi = new ICAPI();

        if (!ICAPI.canReturnResponseToActivity()) {
            return false;
        }

        // Uses getActivity() rather than the activity parameter.
        if (!icapi.authenticateApi(getActivity(), user.getUserName(), user.getPassword())) {
            return false;
        }

        UserInfo userInfo = icapi.userInfo(
                system.getElasURL(),
                user.getAuthorizationTokenType(user.getUserName()),
                user.getAuthorizationToken(user.getUserName())
        ).getUserInfo();
        if (userInfo == null) {
            return false;
        }

        // Such users are not allowed past login. The user info is not stored in this case.
        if (userInfo.isAboveCompanyAccess()) {
            aboveCompanyAccessUser(activity);
            return false;
        }
        system.setUserInfo(userInfo);

        if (userInfo.isEmailVerified()) {
            return true;
        }

        FragmentActivity activity1 = getActivity();
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(
                activity1
        );
        final WeakReference<LoginFragment> fragmentWeakReference = new WeakReference<>(
                LoginFragment.this
        );
        // Stops when ICAPI reports the response cannot be returned to this fragment.
        if (!ICAPI.canReturnResponseToFragment(fragmentWeakReference.get())) {
            return false;
        }
        if (ICAPI.canReturnResponseToActivity()) {
            activity1.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    LoginFragment fragment = fragmentWeakReference.get();
                    if (fragment == null) {
                        return;
                    }
                    // Clears the shown password before the verify-account screen replaces the
                    // login view.
                    fragment.mEditTextPassword.setText("");
                    // display reports whether the screen was shown. Only then is the loading
                    // dialog dismissed and the flag cleared.
                    boolean shown = VerifyYourAccountFragment.display(
                            activity, R.id.relativeLayoutRootLogin, userInfo, true,
                            new FragmentCallback() {
                                @Override
                                public void onClick(Fragment fragment, int value) {
                                    FragmentActivity activity = activityWeakReference.get();
                                    if (activity == null) {
                                        return;
                                    }
                                    if (!ICAPI.canReturnResponseToActivity()) {
                                        sIsLoading = false;
                                        return;
                                    }
                                    // A value of 1 continues into the app, either by logging into
                                    // the only site or by opening the sites screen. Other values
                                    // do nothing.
                                    if (value == 1) {
                                        ArrayList<Site> arraySites = RGSystem.getInstance().
                                                getArraySites();
                                        if (arraySites != null && arraySites.size() == 1) {
                                            RGUser user = RGUser.getInstance();
                                            LoginFragment.loginSite(activity, arraySites.get(0),
                                                    R.id.relativeLayoutRootLogin);
                                        } else {
                                            openSitesScreen(activity, false);
                                        }
                                    }
                                }
                            }
                    );

                    if (shown) {
                        DialogManager.getInstance().dismissDialog();
                        sIsLoading = false;
                    }
                }
            });

        }
        return false;
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver can fire before onCreateView has bound the banner, so a null view is
            // skipped.
            if (mTextViewNetError == null) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }

            if (activeNetwork != null) {
                // A network that is still connecting counts as connected, so the banner hides
                // early. A missing ConnectivityManager or a null active network counts as offline.
                if (activeNetwork.isConnectedOrConnecting()) {
                    isConnected = true;
                }
            }
            if (isConnected) {
                mTextViewNetError.setVisibility(View.INVISIBLE);
            } else {
                mTextViewNetError.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Replaces the container with the free-control screen, with no back-stack entry, and hides the
     * loading image first.
     */
    private void openFreeControlV4() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Skips the transaction while the activity is being recreated for a configuration change.
        if (activity.isChangingConfigurations() || activity.isChangingConfigurations()) {
            return;
        }
        mImageViewLoading.setVisibility(View.GONE);
        FreeControlV4Fragment freeControlV4Fragment = new FreeControlV4Fragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.relativeLayoutRootLogin, freeControlV4Fragment)
                .commit();
    }

    /**
     * Logs out a user with above-company access and shows a wrong credentials error.
     */
    private void aboveCompanyAccessUser(final FragmentActivity activity) {
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        // Both singletons are logged out before the UI work is posted, so the user is logged out
        // even if the activity has gone.
        system.logout();

        user.logout();
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        // Stops when ICAPI reports the response can no longer be returned to the activity.
        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                DialogManager.getInstance().dismissDialog();
                // The loading state ends before the error dialog appears.
                sIsLoading = false;

                DialogManager.getInstance().showErrorDialog(
                        activity,
                        activity.getString(R.string.wrong_credentials_message),
                        activity.getString(R.string.error)
                );
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
