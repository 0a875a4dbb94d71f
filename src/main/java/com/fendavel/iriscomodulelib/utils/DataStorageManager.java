/*
 * Wraps SharedPreferences access for the app. Static helpers read and write plain values in the
 * APP_SETTINGS file, and a map of zone IDs to image URIs in USER_SETTINGS. Instance methods store
 * encrypted strings in a named preference file: the current-panel file, the multi-panel file, or a
 * file per site or user. Encryption derives a key from SECRET and salts it with a string kept in
 * APP_SETTINGS, which the first encrypt call creates. Decryption reads the same salt, uses
 * ANDROID_ID when none is stored, and retries with ANDROID_ID if the first attempt fails.
 */
package com.fendavel.iriscomodulelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DataStorageManager {

    /***
     * Preference file name for app
     */
    public static final String APP_SETTINGS = "app_settings";

    /**
     * Preference file holding zone ID to image URI strings; saveUserImagesState rewrites it as a
     * whole.
     */
    public static final String USER_SETTINGS = "user_settings";

    /**
     * Preference file for encrypted values of the current panel.
     */
    public static final String USER_CURRENT_PANEL = "irisco_current_panel";

    /**
     * Preference file for encrypted values keyed per panel in multi-panel mode.
     */
    public static final String MULTI_PANEL_SETTINGS = "irisco_multi_panel_settings";

    public static final String APP_VERSION_NAME_AND_CODE = "app_version_name_and_code";

    /***
     * Preference field for salt - randomization key
     */
    private static final String SALT = "salt";

    private static final String TAG = "DataStorageManager";

    /**
     * Charset used both for plaintext bytes and for salt bytes, so encrypt and decrypt must agree
     * on it.
     */
    protected final String UTF8 = "utf-8";

    // FIXME use passcode to secure keys - secure keys should not be hard coded secret
    private final char[] SECRET = {};

    private Context context;


    public DataStorageManager(Context context) {
        this.context = context;
    }

    /**
     * commit() writes synchronously and reports whether the write succeeded; any exception also
     * gives false.
     */
    public static boolean deleteFromSharedPreferences(Context context, String key) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key);
            return editor.commit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }
    }

    /**
     * The string, boolean and long savers all write into APP_SETTINGS with a synchronous commit,
     * whose result is returned.
     */
    public static boolean saveToSharedPreferences(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean saveToSharedPreferences(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
    public static boolean saveToSharedPreferencesLong(Context context, String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        return editor.commit();
    }


    public static String getFromSharedPreferences(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }


    /**
     * Returns 0 when the key is absent, which cannot be told apart from a stored 0.
     */
    public static long getFromSharedPreferencesLong(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, 0L);
    }

    /**
     * clear() comes first, so zones missing from the map are dropped from the file. A URI is kept
     * only if its path exists as a file, or if the path resolved by
     * GeneralMethods.getImagePathFromURI exists. Null URIs are skipped, and every change lands in
     * one commit.
     */
    public static boolean saveUserImagesState(Context context, Hashtable<String, Uri> userImages) {
        SharedPreferences sharedPref = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();

        Object keys[] = userImages.keySet().toArray();

        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            Uri uri = userImages.get(key);
            if (uri != null) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    editor.putString(key.toString(), uri.toString());
                } else {
                    file = new File(GeneralMethods.getImagePathFromURI(context, uri));
                    if (file.exists()) {
                        editor.putString(key.toString(), uri.toString());
                    }
                }
            }
        }
        return editor.commit();
    }

    public static Hashtable<String, Uri> getUserImages(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        Hashtable<String, Uri> hashtable = new Hashtable<>();
        // Every key is cast to String and read with getString, which relies on this file holding
        // only the strings that saveUserImagesState writes.
        Object keys[] = sharedPref.getAll().keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String zoneId = (String) keys[i];
            String uri = sharedPref.getString(zoneId, null);
            hashtable.put(zoneId, Uri.parse(uri));
        }
        return hashtable;
    }


    /**
     * Returns false when the key is absent.
     */
    public static boolean getFromSharedPreferencesBoolean(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }


    /**
     * Passing a null value removes the key instead of storing it.
     */
    public boolean saveCurrentPanelData(String key, String value) {
        return saveFoggyData(key, value, USER_CURRENT_PANEL);
    }

    public String getCurrentPanelData(String key) {
        return getFoggyData(key, USER_CURRENT_PANEL);
    }

    public boolean deleteCurrentPanelData(String key) {
        return deleteFoggyData(key, USER_CURRENT_PANEL);
    }


    public boolean saveMultiPanelData(String key, String value) {
        return saveFoggyData(key, value, MULTI_PANEL_SETTINGS);
    }

    public String getMultiPanelData(String key) {
        return getFoggyData(key, MULTI_PANEL_SETTINGS);
    }


    /**
     * Returns key names only; the values stay encrypted and are read one at a time with
     * getMultiPanelData.
     */
    public ArrayList<String> getAllMultiPanelkeys() {
        Map<String, ?> allKeys = context.getSharedPreferences(MULTI_PANEL_SETTINGS, Context.MODE_PRIVATE).getAll();
        ArrayList arr = new ArrayList();
        for (Map.Entry<String, ?> entry : allKeys.entrySet()) {
            arr.add(entry.getKey());
        }
        return arr;
    }

    public boolean deleteMultiPanelData(String key) {
        return deleteFoggyData(key, MULTI_PANEL_SETTINGS);
    }

    /**
     * Removes the stored "prefpincode" entry from the preference file of each site, named by site
     * ID, then stores an encrypted empty string under the current user name's file. A failure for
     * one site is ignored so the loop still reaches the rest. getFoggyData then returns "" for the
     * current user rather than null.
     */
    public static void removeAllStoredPinCodeForBiometrics(MainScreen mainScreen) {
        try {
            String prefPinCode = "prefpincode";
            DataStorageManager dataStorageManager = new DataStorageManager(mainScreen);
            ArrayList<Site> arraySites = RGSystem.getInstance().getArraySites();
            if (arraySites != null) {
                String userId;
                for (Site site : arraySites) {
                    try {
                        userId = "" + site.getId();
                        dataStorageManager.deleteFoggyData(prefPinCode, userId);
                    } catch (Exception ignored) {

                    }
                }
            }
            String userId = RGUser.getInstance().getUserName();
            dataStorageManager.saveFoggyData(prefPinCode, "", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null key or file name returns false. A null value removes the key. If encryption returns
     * null, the stored value stays untouched and false is returned. Any exception is logged and
     * also gives false.
     */
    public boolean saveFoggyData(String key, String value, String preferenceName) {
        if (key == null || preferenceName == null) {
            return false;
        }
        try {
            boolean res = false;
            if (value == null) {
                SharedPreferences.Editor edit = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE).edit();
                edit.remove(key);
                res = edit.commit();
            } else {
                String encrypted = encrypt(value);
                if (encrypted != null) {
                    SharedPreferences.Editor edit = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE).edit();
                    edit.putString(key, encrypted);
                    res = edit.commit();
                }
            }
            return res;
        } catch (Exception e) {
            Log.e(TAG, "");
        }
        return false;
    }

    /**
     * Returns null for a null key, a missing entry or a failed decryption, so callers cannot tell
     * these cases apart.
     */
    public String getFoggyData(String key, String preferenceName) {
        if (key == null)
            return null;
        try {
            String encrypted = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE).getString(key, null);
            if (encrypted != null) {
                return decrypt(encrypted);
            } else {
                return encrypted;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Unlike saveFoggyData, this does not catch exceptions.
     */
    public boolean deleteFoggyData(String key, String preferenceName) {
        if (key == null)
            return false;
        SharedPreferences.Editor edit = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE).edit();
        edit.remove(key);
        return edit.commit();
    }


    /**
     * Uses PBE with 500 iterations, salted by the stored salt. The output is Base64 without line
     * breaks so it fits on one preference line. Any failure returns null.
     */
    private String encrypt(final String data) {
        try {
            String salt = getFromSharedPreferences(context, SALT);
            if (salt == null) {
                // The new salt must be saved before use, since decrypt reads it back from
                // APP_SETTINGS; an unsaved salt would make the value unreadable.
                salt = UUID.randomUUID().toString();
                saveToSharedPreferences(context, SALT, salt);
            }
            //noinspection CharsetObjectCanBeUsed
            byte[] clearBytes = data != null ? data.getBytes(UTF8) : new byte[0];

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKey key = factory.generateSecret(new PBEKeySpec(SECRET));
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(UTF8), 500));
            return new String(Base64.encode(cipher.doFinal(clearBytes), Base64.NO_WRAP), UTF8);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
    }

    private String decrypt(final String data) {
        try {
            String salt = getFromSharedPreferences(context, SALT);
            if (salt == null) {
//                Can not use UUID for decrypt then - it will produce different result every time
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                salt = android_id;
            }
            //noinspection CharsetObjectCanBeUsed
            byte[] encryptedBytes = data != null ? Base64.decode(data, Base64.DEFAULT) : new byte[0];

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKey key = factory.generateSecret(new PBEKeySpec(SECRET));
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(UTF8), 500));
            return new String(cipher.doFinal(encryptedBytes), UTF8);
        } catch (Exception ignored) {
            if (LogDebug.isDebug()) {
                ignored.printStackTrace();
            }
//            one way hack for saved preferences that were created with ANDROID_ID as salt
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A value that was encrypted with ANDROID_ID as salt fails under a stored UUID salt
            // and is recovered here; if that also fails, the result is null.
            return decryptWithSalt(data, android_id);
        }
    }

    /**
     * Same decryption as decrypt, but with the given salt and no further fallback. A null salt
     * throws inside the try block and gives null.
     */
    private String decryptWithSalt(final String data, String salt) {
        try {
            //noinspection CharsetObjectCanBeUsed
            byte[] encryptedBytes = data != null ? Base64.decode(data, Base64.DEFAULT) : new byte[0];

            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            SecretKey key = factory.generateSecret(new PBEKeySpec(SECRET));
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(UTF8), 500));
            return new String(cipher.doFinal(encryptedBytes), UTF8);
        } catch (Exception ignored) {
            if (LogDebug.isDebug()) {
                ignored.printStackTrace();
            }
            return null;
        }
    }
}
