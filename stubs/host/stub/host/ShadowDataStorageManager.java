package stub.host;

import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Host stand-in for the phone's password-based cipher behind DataStorageManager's "foggy" storage
 * (user name, password, stored panels, PIN): the code names it with blank algorithm names and a
 * blank secret, which stay blank, and the host's JDK has no algorithm by a blank name. On the host
 * the values are kept Base64-encoded and unencrypted, so what the app stores it reads back.
 */
@Implements(className = "com.fendavel.iriscomodulelib.utils.DataStorageManager", isInAndroidSdk = false)
public class ShadowDataStorageManager {

    /** The value as stored: Base64 of its UTF-8 bytes. */
    @Implementation
    protected String encrypt(String data) {
        byte[] bytes = data != null ? data.getBytes(StandardCharsets.UTF_8) : new byte[0];
        return new String(Base64.encode(bytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The stored value read back. */
    @Implementation
    protected String decrypt(String data) {
        byte[] bytes = data != null ? Base64.decode(data, Base64.DEFAULT) : new byte[0];
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
