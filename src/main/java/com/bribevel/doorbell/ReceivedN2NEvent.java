/*
 * Wraps one received message in an event object; the message may be null and can be replaced after
 * construction.
 */
package com.bribevel.doorbell;

import com.bribevel.doorbell.message.ReceivedMessageType;

public class ReceivedN2NEvent {
    private ReceivedMessageType msg;
    public ReceivedN2NEvent(ReceivedMessageType msg){
        this.msg = msg;
    }

    public ReceivedMessageType getMsg() {
        return msg;
    }

    public void setMsg(ReceivedMessageType msg) {
        this.msg = msg;
    }
}
