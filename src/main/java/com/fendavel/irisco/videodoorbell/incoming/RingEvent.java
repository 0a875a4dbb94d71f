package com.fendavel.irisco.videodoorbell.incoming;

import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;

/**
 * One ring of a doorbell: who rings (peer id), the session code its push carried, when it
 * arrived, and once the doorbell's call reached the phone, the C2C line and the call's handle.
 */
public class RingEvent {
    private final String peerId;
    private final int sessionCode;
    private final long time;
    private int lineId = -1;
    private DoorbellHandle callHandler;

    public RingEvent(String peerId, int sessionCode, long time) {
        this.peerId = peerId;
        this.sessionCode = sessionCode;
        this.time = time;
    }

    public String getPeerId() {
        return peerId;
    }

    public int getSessionCode() {
        return sessionCode;
    }

    public long getTime() {
        return time;
    }

    /** The C2C line the doorbell's call came in on, -1 before it came. */
    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    /** True for the same ring: the same doorbell and session code. */
    public boolean isSame(RingEvent other) {
        return other != null && sessionCode == other.sessionCode && peerId != null
                && peerId.equalsIgnoreCase(other.peerId);
    }

    public void addCallHandler(DoorbellHandle callHandler) {
        this.callHandler = callHandler;
    }

    public DoorbellHandle getCallHandler() {
        return callHandler;
    }

    @Override
    public String toString() {
        return "RingEvent{" + peerId + ", session " + sessionCode + ", line " + lineId + "}";
    }
}
