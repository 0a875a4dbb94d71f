/*
 * Result of a service query with a state, a message and the raw response text.
 */
package com.bribevel.doorbell.norvevia;

public class SpServiceInfo {

    /**
     * Stays 403 until set; WebAPIHelper copies the response "State" here.
     */
    private int State = 403;
    private String StateMessage;
    private String Data;

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public String getStateMessage() {
        return StateMessage;
    }

    public void setStateMessage(String stateMessage) {
        StateMessage = stateMessage;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

}
