/*
 * Fingerprint authentication through FingerprintManagerCompat, backed by an AES/CBC/PKCS7 key in
 * AndroidKeyStore that needs user authentication. The check methods show a settings dialog or
 * start a permission request and return false when a precondition is missing. authenticate builds
 * the key, cipher and CryptoObject on first use, then starts the scan. Below API 23 the
 * constructor leaves both managers null.
 */
package com.fendavel.irisco.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Biometrics {

    private KeyguardManager mKeyguardManager;
    private FingerprintManagerCompat mFingerprintManager;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;
    /**
     * Alias under which generateKey creates the key and cipherInit reads it back.
     */
    private static final String KEY_NAME = "iriscobiometricskey";
    /**
     * Stays null until init succeeds, and authenticate reads null as a sign that init must still
     * run.
     */
    private FingerprintManagerCompat.CryptoObject mCryptoObject;

    public Biometrics(FragmentActivity activity) {
        if (!isFingerprintApiSupported())
            return;

        mKeyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        mFingerprintManager = FingerprintManagerCompat.from(activity);
    }

    /**
     * The key must exist before cipherInit reads it. mKeyStore is null after generateKey fails,
     * and cipherInit returns false for an invalidated key; in both cases mCryptoObject stays null.
     */
    private void init() {
        if (isFingerprintApiSupported()) {
            generateKey();

            if (mKeyStore != null && cipherInit()) {
                mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);
            }
        }
    }

    public boolean isFingerprintApiSupported() {
        // Version M is API 23, where the platform fingerprint and KeyGenParameterSpec APIs first
        // appear.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean hasFingerprintHardware() {
        try {
            // Any exception here gives false, including the one when the constructor skipped
            // creating the manager.
            return mFingerprintManager.isHardwareDetected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The dialog's lambda holds the activity only weakly. The method returns false right after
     * showing the dialog and does not wait for the user.
     */
    public boolean isKeyguardSecure(FragmentActivity activity) {
        WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);

        if (!mKeyguardManager.isKeyguardSecure()) {
            DialogManager.getInstance().showErrorDialogWithCancel(activity, activity.getString(R.string.biometric_trun_on_message), activity.getString(R.string.enable_your_biometric).toUpperCase(), activity.getString(R.string.ok), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.menu_settings_icon, activity.getTheme()), (dialog, i) -> {
                FragmentActivity keepActivity = activityWeakReference.get();

                if (keepActivity == null)
                    return;

                // Only button index 0 opens the system security settings and dismisses the dialog;
                // other indexes return without action here.
                if (i == 0) {
                    keepActivity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dialog.dismiss();
                    return;
                }
            });

            return false;
        }

        return true;
    }

    /**
     * False below API 23 and whenever the manager throws, with the exception logged.
     */
    public boolean hasEnrolledFingerprints() {
        try {
            if (isFingerprintApiSupported()) {
                return mFingerprintManager.hasEnrolledFingerprints();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Without fingerprint hardware it returns false silently; with hardware but no enrolled prints
     * it shows the settings dialog and then returns false.
     */
    public boolean hasEnrolledFingerprints(FragmentActivity activity) {
        WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);

        if (!hasFingerprintHardware())
            return false;

        if (!hasEnrolledFingerprints()) {
            DialogManager.getInstance().showErrorDialogWithCancel(activity, activity.getString(R.string.biometric_trun_on_message), activity.getString(R.string.enable_your_biometric).toUpperCase(), activity.getString(R.string.ok), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.menu_settings_icon, activity.getTheme()), (dialog, i) -> {
                FragmentActivity keepActivity = activityWeakReference.get();

                if (keepActivity == null)
                    return;

                if (i == 0) {
                    keepActivity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dialog.dismiss();
                    return;
                }
            });

            return false;
        }

        return true;
    }

    public boolean hasPermissions(FragmentActivity activity, Runnable callback) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Keep the callback so it can run once the permission result arrives
            SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_FINGERPRINT, callback);
            // The result arrives later in the activity's onRequestPermissionsResult, matched by
            // the PERMISSION_FINGERPRINT request code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, ConstantsRisco.PERMISSION_FINGERPRINT);
            return false;
        }

        return true;
    }

    /**
     * Returns without calling the callback when the crypto setup fails. A null callback is
     * replaced by one whose overrides only call super, so results are ignored.
     */
    public void authenticate(FingerprintManagerCompat.AuthenticationCallback callback, CancellationSignal cancellationSignal) {
        if (mCryptoObject == null) {
            init();

            if (mCryptoObject == null)
                return;
        }

        callback = callback == null ? new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        } : callback;

        // Passes flags 0 and no Handler. The cancellation signal lets the caller stop the scan.
        mFingerprintManager.authenticate(mCryptoObject, 0, cancellationSignal, callback, null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // An AndroidKeyStore KeyStore must be loaded with null before use.
            mKeyStore.load(null);
            int purposeAll = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
            KeyGenParameterSpec keyGenParameterSpec;

            KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(KEY_NAME, purposeAll);
            keyBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            keyBuilder.setUserAuthenticationRequired(true);
            keyBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyGenParameterSpec = keyBuilder.build();

            mKeyGenerator.init(keyGenParameterSpec);
            mKeyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | IOException | InvalidAlgorithmParameterException exc) {
            exc.printStackTrace();
            mKeyStore = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME,
                    null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public KeyguardManager getKeyguardManager() {
        return mKeyguardManager;
    }
}
