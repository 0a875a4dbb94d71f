/*
 * A lazily created single instance reports whether the phone is joined to a doorbell's Wi-Fi,
 * judged from the current network name given by RiscoWifiUtils.
 */
package com.fendavel.irisco.chimesetup;

import android.app.Notification;

import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.bribevel.doorbell.SDKConfig;

public class VideoDoorbellCommunicator {
    private SDKConfig sdkConfig = SDKConfig.getInstance();
    private static volatile VideoDoorbellCommunicator instance = null;

    private VideoDoorbellCommunicator() {
    }
    /**
     * Double-checked locking on a volatile field, so concurrent first calls still publish one
     * instance.
     */
    public static VideoDoorbellCommunicator getInstance(){
        if(instance == null){
            synchronized (VideoDoorbellCommunicator.class){
                if(instance == null){
                    instance = new VideoDoorbellCommunicator();
                }
            }
        }
        return instance;
    }
    public boolean isConnectedToVideoDoorbellWiFi(){

        String wifiNetworkName = RiscoWifiUtils.getInstance().getConnectedWifiName();
        if(wifiNetworkName != null){

            // Case-insensitive substring test: "DoorBell Camera_A1" returns true, "Home" returns
            // false, and a null name also returns false.
            if(wifiNetworkName.toLowerCase().contains("doorbell camera_"))return true;


        }
        return false;

    }
    public String currentNetworkName(){
        return RiscoWifiUtils.getInstance().getConnectedWifiName();
    }
    public void scanVideoDoorbellVisibleWiFiList(DoorbelScanWiFiCompletion completion){

    }
    public void wifiList(Notification notification){


    }
    public void receivedChimeBoxWiFiListNotification(Notification notification){

    }
    public void receivedPNPStateUpdateNotification(Notification notification){

    }
}
