/*
 * Holds one door device's account data as three mutable strings: the ODP account and a local
 * account and password. TcDataInitManager keys its paired-device map by getOdpAcc, so that field
 * should be set before an instance is added.
 */
package com.bribevel.doorbell;

public class DoorAccInfo {

    private String odpAcc;
    private String odpLocalAcc;
    private String odpLocalPwd;

    public DoorAccInfo() {

    }

    /**
     * Leaves the local account and password null.
     */
    public DoorAccInfo(String odpAcc) {
        this.odpAcc = odpAcc;

    }

    public DoorAccInfo(String odpAcc, String odpLocalAcc, String odpLocalPwd) {
        this.odpAcc = odpAcc;
        this.odpLocalAcc = odpLocalAcc;
        this.odpLocalPwd = odpLocalPwd;
    }


    public String getOdpAcc() {
        return odpAcc;
    }

    public void setOdpAcc(String odpAcc) {
        this.odpAcc = odpAcc;
    }

    public String getOdpLocalAcc() {
        return odpLocalAcc;
    }

    public void setOdpLocalAcc(String odpLocalAcc) {
        this.odpLocalAcc = odpLocalAcc;
    }

    public String getOdpLocalPwd() {
        return odpLocalPwd;
    }

    public void setOdpLocalPwd(String odpLocalPwd) {
        this.odpLocalPwd = odpLocalPwd;
    }


}
