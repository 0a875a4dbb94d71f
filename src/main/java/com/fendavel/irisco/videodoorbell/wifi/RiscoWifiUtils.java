/*
 * Wraps the system WifiManager behind a lazily created singleton built from the application
 * context. It reads the current network name with its surrounding quotes removed and turns Wi-Fi
 * on and off. It scans by registering a one-shot receiver that hands results to a callback. It
 * also joins a network by SSID and optional password, and classifies scan results as open or
 * secured and by signal level.
 */
package com.fendavel.irisco.videodoorbell.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;

import java.lang.ref.WeakReference;
import java.util.List;

public class RiscoWifiUtils {
    private static final String TAG = RiscoWifiUtils.class.getSimpleName();

    private WifiManager wifiManager;

    private static RiscoWifiUtils riscoWifiUtils = null;
    private String connectedWifiName;



    private RiscoWifiUtils() {
        wifiManager = (WifiManager) RiscoApplication.getCurrentInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static RiscoWifiUtils getInstance () {
        if (riscoWifiUtils == null) {
            synchronized (RiscoWifiUtils.class) {
                riscoWifiUtils = new RiscoWifiUtils();
            }
        }
        return riscoWifiUtils;
    }

    public boolean isWifiEnabled ()  {
        return wifiManager.isWifiEnabled();
    }

    public void disableWifi () {
        wifiManager.setWifiEnabled(false);
    }

    public void enableWifi () {
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Returns the no_connection string when Wi-Fi is not connected or no connection info is
     * available. Otherwise it returns the SSID with one leading and one trailing double quote
     * removed, so "HomeNet" in quotes becomes HomeNet. The result is also stored in
     * connectedWifiName.
     */
    public String getConnectedWifiName () {
        if (isConnectedViaWifi()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
                connectedWifiName = wifiInfo.getSSID();
            else {
                connectedWifiName = RiscoApplication.getCurrentInstance().getResources().getString(R.string.no_connection);
            }
        }else
            connectedWifiName = RiscoApplication.getCurrentInstance().getResources().getString(R.string.no_connection);
        if (connectedWifiName != null) {
            if (connectedWifiName.startsWith("\""))
                connectedWifiName = connectedWifiName.substring(1);
            if (connectedWifiName.endsWith("\""))
                connectedWifiName = connectedWifiName.substring(0, connectedWifiName.length() - 1);
        }
        return connectedWifiName;
    }

    /**
     * Uses the per-type NetworkInfo lookup for TYPE_WIFI and reports its connected state.
     */
    private boolean isConnectedViaWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RiscoApplication.getCurrentInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Connected means the name lookup returned something other than the localized no_connection
     * text.
     */
    public boolean isConnectedWithWifi () {
        return !RiscoApplication.getCurrentInstance().getResources().getString(R.string.no_connection).equals(getConnectedWifiName());
    }

    public interface ScanCallback {
        void onScanComplete (List<ScanResult> scanResults);
    }

    /**
     * Switches Wi-Fi on if needed, then registers a fresh receiver before starting the scan so the
     * results broadcast is not missed. Each call adds its own receiver, and each receiver delivers
     * at most one result list.
     */
    public void scanWifi (ScanCallback scanCallback) {

        if (!isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }


        RiscoApplication.getCurrentInstance().registerReceiver(new WifiScanReceiver(scanCallback),
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();

    }

    /**
     * Holds the callback only weakly: if the caller keeps no other reference to it, it may be
     * collected and the results are dropped silently.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        private WeakReference<ScanCallback> weakScanCallback;


        WifiScanReceiver(ScanCallback scanCallback) {
            weakScanCallback = new WeakReference<>(scanCallback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Unregisters itself on the first results broadcast, so the callback fires once
                // per scan.
                RiscoApplication.getCurrentInstance().unregisterReceiver(this);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                System.out.println("SCAN RESULTS: " + scanResults.size());
                if (weakScanCallback != null && weakScanCallback.get() != null) {
                    weakScanCallback.get().onScanComplete(scanResults);
                }
            }
        }
    };

    /**
     * Builds a WifiConfiguration with the SSID wrapped in double quotes, the quoted form the
     * platform expects for a text SSID. A null or blank password means an open network with no key
     * management; otherwise the quoted password is set as the pre-shared passphrase. After
     * disconnecting, enableNetwork with true enables the new entry and disables the others, and
     * reconnect starts joining. Both outcomes are only printed, not returned.
     */
    public void connectWifi (String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        WifiManager wifiManager = (WifiManager) RiscoApplication.getCurrentInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = -1;

        if (password == null || password.trim().isEmpty()) {
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
        } else {
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
        }

        boolean isenablenetwork = wifiManager.enableNetwork(netId, true);
        boolean isConnected = wifiManager.reconnect();

        System.out.println("connectWifi() called with: ssid = [" + ssid + "]");
        System.out.println("connectWifi() called with: isenablenetwork = [" + isenablenetwork + "], isConnected = [" + isConnected + "]");

    }

    /**
     * A result counts as open when its capabilities string is null, blank, or contains no WPA or
     * WEP marker in upper or lower case. For example, "[WPA2-PSK-CCMP][ESS]" is secured because it
     * contains WPA, while "[ESS]" is open.
     */
    public boolean isOpen(ScanResult result) {
        String cap = result.capabilities;
        return cap == null || cap.trim().isEmpty() || (!cap.contains("WPA") && !cap.contains("wpa") && !cap.contains("WEP") && !cap.contains("wep") && !cap.contains("WEP2") && !cap.contains("wep2"));
    }

    /**
     * Unlike getConnectedWifiName, returns the SSID as the platform reports it, quotes included,
     * and null when there is no connection info.
     */
    public String getSSID () {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getSSID() : null;
    }

    /**
     * Maps the scan result's RSSI to one of four levels, 0 to 3. Returns 0 for a null result, and
     * also when getConnectionInfo returns null, even though the level depends only on the scan
     * result.
     */
    public int getSignalStrength (ScanResult scanResult) {
        if (scanResult == null) {
            return 0;
        }else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo != null ? WifiManager.calculateSignalLevel(scanResult.level, 4) : 0;
        }
    }

    /**
     * Toggles Wi-Fi off and straight back on, with no wait in between.
     */
    public void invalidate() {
        disableWifi();
        enableWifi();
    }
}
