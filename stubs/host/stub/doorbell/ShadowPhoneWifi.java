package stub.doorbell;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stands in for the phone's Wi-Fi scanning behind {@link WifiManager}: as on a phone, scans asked
 * for while one runs are answered by that scan's single "results available" broadcast
 * (Robolectric's own shadow sends one broadcast per request).
 */
@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {
    private boolean scanning;

    @Implementation
    @Override
    protected boolean startScan() {
        if (!scanning && getScanResults() != null && !getScanResults().isEmpty()) {
            scanning = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                scanning = false;
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            });
        }
        return true;
    }
}
