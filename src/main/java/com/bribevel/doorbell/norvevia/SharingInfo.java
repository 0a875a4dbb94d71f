/*
 * Result of a sharing call holding a state, the raw response text, a message and a page count,
 * with no success check of its own.
 */
package com.bribevel.doorbell.norvevia;

public class SharingInfo {

    /**
     * Defaults to 500, and the message defaults to an empty string rather than null.
     */
    private int State = 500;
    private String Data;
    private String StateMessage = "";

    private int PageCount = -1;

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public int getPageCount() {
        return PageCount;
    }

    public void setPageCount(int pageCount) {
        PageCount = pageCount;
    }

    public void setStateMessage(String stateMessage) {
        StateMessage = stateMessage;
    }

    public String getStateMessage() {
        return StateMessage;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

}
