package com.fendavel.irisco;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.fragments.BackPressedHandler;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * The signed-out screen: hosts LoginFragment and the screens it leads to (forgotten password,
 * self-registration, site list) in R.id.relativeLayoutRootLogin, the server address setting
 * (typed or from a QR code) and the e-mail links forwarded by AppLaunchActivity.
 */
public class LoginActivity extends FragmentActivity {

    private static final String TAG = "LoginActivity";

    private RegisterModule registerModule;

    /** A scan's result, handled once the activity and LoginFragment (which dismisses dialogs) have resumed. */
    private Runnable scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each singleton is created only when absent, as in AppLaunchActivity.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        if (RGUser.getInstance() == null) {
            RGUser.initialize(this);
        }
        RGSystem.getInstance(this);
        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(this);
        }
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.relativeLayoutRootLogin, new LoginFragment(), LoginFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this) {
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantsRisco.setActivity(this);
        // A link from an e-mail (forwarded by AppLaunchActivity) is handled once.
        Intent intent = getIntent();
        if (RiscoSmartLinksHandler.isSmartLink(intent)) {
            setIntent(new Intent(this, LoginActivity.class));
            RiscoSmartLinksHandler.handleSmartLink(this, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Starts the self-registration flow (user, address, terms, first site) once the countries and
     * time zones are loaded.
     */
    public void userClickedRegister() {
        DialogManager.getInstance().showLoadingDialog(this, null);
        registerModule = RegisterModule.createInstance(this);
        registerModule.prefetchData(() -> runOnUiThread(() -> {
            registerModule.registerToFlow("EndUserSelfRegistration", "");
            registerModule.startFlow();
        }));
    }

    /**
     * Lets the user type the server address (an http or https URL; empty = the default one) or
     * read it from a QR code.
     */
    public void showCustomizedUrlDialog() {
        final EditText editText = new EditText(this);
        editText.setId(R.id.editTextServerAddress);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setHint(R.string.server_address_hint);
        RGSystem system = RGSystem.getInstance();
        if (!system.isElasUrlDefault()) {
            editText.setText(system.getElasURL());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.server_address_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, (dialog, which) -> setServerAddress(editText.getText().toString().trim()))
                .setNeutralButton(R.string.server_address_scan, (dialog, which) -> ScannerManager.startScanner(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Stores a valid address (or the default for an empty one); tells the user otherwise. */
    private void setServerAddress(String address) {
        if (address.isEmpty()) {
            RGSystem.getInstance().setElasURL("");
        } else if (ScannerManager.isQRCodeValid(address)) {
            RGSystem.getInstance().setElasURL(address);
            DialogManager.getInstance().showErrorDialog(this, getString(R.string.server_url_was_set), getString(R.string.server_address_title));
        } else {
            DialogManager.getInstance().showErrorDialog(this, getString(R.string.invalid_entry_try_again), getString(R.string.server_address_title));
        }
    }

    /** Shows the account's site list in place of the current screen. */
    public void openSitesList() {
        LoginFragment.openSitesScreen(this, R.id.relativeLayoutRootLogin, true);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.relativeLayoutRootLogin);
        if (fragment instanceof BackPressedHandler && ((BackPressedHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScannerManager.SCANNER_REQUEST_CODE) {
            scanResult = () -> ScannerManager.handleScanResult(this, resultCode, data);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (scanResult != null) {
            Runnable result = scanResult;
            scanResult = null;
            result.run();
        }
    }
}
