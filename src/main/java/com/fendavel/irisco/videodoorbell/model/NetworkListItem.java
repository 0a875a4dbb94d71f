/*
 * Serializable holder for one network list entry: the current network's name, its WifiData and the
 * isNetwortExpend flag.
 */
package com.fendavel.irisco.videodoorbell.model;

import com.fendavel.irisco.videodoorbell.wifi.WifiData;

import java.io.Serializable;

public class NetworkListItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String currentNetwork;

    private WifiData wifiData;

    /**
     * Package-private, so same-package code can set it without the setter; toString leaves it out.
     */
    boolean isNetwortExpend;

    @Override
    public String toString() {
        return "NetworkListItem{" +
                "currentNetwork=" + currentNetwork +
                ", wifiData=" + wifiData +
                '}';
    }

    public String getCurrentNetwork() {
        return currentNetwork;
    }

    public void setCurrentNetwork(String currentNetwork) {
        this.currentNetwork = currentNetwork;
    }

    public WifiData getWifiData() {
        return wifiData;
    }

    public void setWifiData(WifiData wifiData) {
        this.wifiData = wifiData;
    }

    public boolean isNetwortExpend() {
        return isNetwortExpend;
    }

    public void setNetwortExpend(boolean networtExpend) {
        isNetwortExpend = networtExpend;
    }
}
