/*
 * Result of a usage query: a state code and the remaining download count.
 */
package com.bribevel.doorbell.norvevia;

public class UsageInfo {

    private int State = 403;
    /**
     * Defaults to 0, the same value WebAPIHelper sets when the count is missing.
     */
    private int downloadRemainCount;

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public int getDownloadRemainCount() {
        return downloadRemainCount;
    }

    public void setDownloadRemainCount(int downloadRemainCount) {
        this.downloadRemainCount = downloadRemainCount;
    }
}
