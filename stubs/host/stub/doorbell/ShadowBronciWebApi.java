package stub.doorbell;

import com.norvevia.web.BronciWebApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the native web-service library (libbronci-web-service) behind
 * {@link BronciWebApi}: the calls the app makes (sign-in and out, token, event list, event
 * videos) answered by {@link DoorbellCloud}, as the UTF-8 JSON bytes the native side returns.
 */
@Implements(BronciWebApi.class)
public class ShadowBronciWebApi {

    @Implementation
    protected void nativeInitV2(String clientId, String bundleIdentifier, String apiDomain, String regionKey,
                                String customizeId) {
    }

    @Implementation
    protected void nativeSetDebug(boolean on) {
    }

    @Implementation
    protected byte[] nativeLogin(String requestJson) {
        return bytes(() -> DoorbellCloud.get().login(new JSONObject(requestJson)));
    }

    @Implementation
    protected byte[] nativeLogout(String requestJson) {
        return bytes(() -> DoorbellCloud.get().logout());
    }

    @Implementation
    protected byte[] nativeGetTokenInfo(String account) {
        return bytes(() -> DoorbellCloud.get().tokenInfo(account));
    }

    @Implementation
    protected byte[] nativeGetEventList(String requestJson) {
        return bytes(() -> DoorbellCloud.get().eventList(new JSONObject(requestJson)));
    }

    @Implementation
    protected byte[] nativeGetEventVideoList(String requestJson) {
        return bytes(() -> DoorbellCloud.get().eventVideoList(new JSONObject(requestJson)));
    }

    private interface Call {
        JSONObject reply() throws JSONException;
    }

    private static byte[] bytes(Call call) {
        try {
            return call.reply().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
