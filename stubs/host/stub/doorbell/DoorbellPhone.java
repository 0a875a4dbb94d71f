package stub.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the parts of the phone the doorbell jobs go through: the Wi-Fi around it (the
 * networks a scan finds: the home network and the doorbell's and the chime's own set-up networks,
 * "phoneWifi" of the doorbell data file) and joining one, as the user does in the system Wi-Fi
 * settings; a microphone that gives silence at the pace it is recorded; the system starting the
 * services the app asks for (the ring's foreground service); and the user tapping an action of
 * the notification shown (accept, decline).
 */
public final class DoorbellPhone {
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private DoorbellPhone() {
    }

    /** Wi-Fi on with the networks of the data file in every scan, and the microphone. */
    public static void install(Context context) throws JSONException {
        services.clear();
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
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pace(record, sizeInShorts);
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pace(record, sizeInBytes / 2);
                return sizeInBytes;
            }
        });
    }

    /** Waits as long as recording this many samples takes. */
    private static void pace(AudioRecord record, int samples) {
        try {
            Thread.sleep(samples * 1000L / Math.max(1, record.getSampleRate()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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

    /** Starts the services the app asked the system to start, as the system does. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            controller.startCommand(0, services.size() + 1);
            services.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The notifications shown now (posted, or of a running foreground service). */
    public static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (service.get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    service.destroy();
                    services.remove(service);
                }
            }
        }
        List<Notification> shown = new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        for (ServiceController<? extends Service> service : services) {
            Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
            if (foreground != null && !shadowOf(service.get()).isForegroundStopped() && !shown.contains(foreground)) {
                shown.add(foreground);
            }
        }
        return shown;
    }

    /** Taps the action with this title of the notification shown; false if there is none. */
    public static boolean tapNotificationAction(String title) throws Exception {
        for (Notification notification : notifications()) {
            if (notification.actions == null) {
                continue;
            }
            for (Notification.Action action : notification.actions) {
                if (title.equalsIgnoreCase(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }
}
