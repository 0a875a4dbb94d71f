/*
 * Encrypts and decrypts strings with AES under a key derived from a mac and an app id, carrying
 * the ciphertext as Base64 text. Both methods build the key the same way, so text encoded with one
 * mac and appId pair decodes only with that same pair. Failures return null rather than throwing.
 */
package com.bribevel.doorbell.norvevia;

import com.bribevel.doorbell.LogUtils;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

class DataCiphered {

    private final static String TAG = DataCiphered.class.getSimpleName();

    /**
     * Returns null if data is null or any crypto step fails, so callers must check the result.
     */
    public static String encode(String data, String appId, String mac) {

        byte[] content = null;
        try {
            // the AES key is the hex MD5 of "mac|appId"
            byte[] keyMd5Byte = (new String(mac + '|' + appId)).getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMd5Byte, 0, keyMd5Byte.length);
            String key16 = new String(Hex.encodeHex(md.digest()));

            // MD5 gives 16 bytes and hex encoding doubles that to 32 characters, so the key is 32
            // bytes and AES runs with a 256-bit key.
            Key key = new SecretKeySpec(key16.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            content = cipher.doFinal(data.getBytes());

        } catch (NoSuchAlgorithmException e) {
            LogUtils.LOGE(TAG, "not find MD5 algorithm");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "encrypt fail");
            e.printStackTrace();
            return null;
        }

        String encodedString = new String(Base64.encodeBase64(content));

        return encodedString;
    }

    public static String decode(String data, String appId, String mac) {
        byte[] content = null;
        try {

            byte[] keyMd5Byte = (new String(mac + '|' + appId)).getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMd5Byte, 0, keyMd5Byte.length);
            String key16 = new String(Hex.encodeHex(md.digest()));

            Key key = new SecretKeySpec(key16.getBytes(), "AES");
            // 解密經過Base64解碼的字串

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is Base64-decoded before decryption; any exception here, such as a padding
            // error, makes the method return null.
            content = cipher.doFinal(Base64.decodeBase64(data.getBytes()));

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "decrypt fail, message = " + e.getMessage());
            return null;
        }
        return new String(content);
    }
}
