/*
 * Result of a service call: a numeric state, the raw response text, a message and a page count.
 */
package com.bribevel.doorbell.norvevia;

public class EACInfo {

    /**
     * Starts at 403, so an object that is never given a state does not count as succeeded.
     */
    private int State = 403;
    private String Data;

    /**
     * -1 marks an unknown count; WebAPIHelper never sets it.
     */
    private int PageCount = -1;

    private String StateMessage;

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

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public boolean isSucceed() {
        return State == 200;
    }

    public String getStateMessage() {
        return StateMessage;
    }

    public void setStateMessage(String stateMessage) {
        StateMessage = stateMessage;
    }

}
