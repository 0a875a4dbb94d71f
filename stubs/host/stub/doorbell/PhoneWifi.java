package stub.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Wi-Fi around the phone: the networks a scan finds (the home network and the
 * doorbell's and the chime's own set-up networks, "phoneWifi" of the doorbell data file), and
 * joining one of them, as the user does in the system Wi-Fi settings.
 */
public final class PhoneWifi {
    private PhoneWifi() {
    }

    /** Wi-Fi on, and the networks of the data file in every scan. */
    public static void install(Context context) throws JSONException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        JSONArray networks = DoorbellCloud.get().phoneWifi();
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < networks.length(); i++) {
            ScanResult result = new ScanResult();
            result.SSID = networks.getJSONObject(i).getString("ssid");
            result.BSSID = String.format("02:00:00:00:00:%02x", i);
            result.capabilities = networks.getJSONObject(i).getString("capabilities");
            result.level = networks.getJSONObject(i).getInt("level");
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** The phone joins network ssid. */
    public static void join(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
