/*
 * Answers WebBase64's native calls with java.util.Base64 over the UTF-8 bytes of a substring.
 */
package stub.doorbell;

import com.common.jnilib.WebBase64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stands in for the native libwebbase64 behind {@link WebBase64}: Base64 of part of a string. */
@Implements(WebBase64.class)
public class ShadowWebBase64 {

    @Implementation
    protected String base64Encode(String data, int offset, int length) {
        return Base64.getEncoder().encodeToString(data.substring(offset, offset + length).getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected String base64Decode(String data, int offset, int length, boolean urlSafe) {
        String part = data.substring(offset, offset + length);
        return new String((urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(part), StandardCharsets.UTF_8);
    }
}
