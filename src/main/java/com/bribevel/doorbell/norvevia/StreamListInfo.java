/*
 * Result of a stream list query with a state, the raw response text, an event count and a page
 * count.
 */
package com.bribevel.doorbell.norvevia;

public class StreamListInfo {

    private int State = 503;
    private String Data;

    private int EventCount = -1;
    private int Count = -1;

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public int getEventCount() {
        return EventCount;
    }

    public void setEventCount(int eventCount) {
        EventCount = eventCount;
    }

    /**
     * The page count is stored in the field Count; both counts default to -1 when absent.
     */
    public int getPageCount() {
        return Count;
    }

    public void setPageCount(int pageCount) {
        Count = pageCount;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

}
