package com.norvevia.c2c;

import java.io.Serializable;

/** An alert a peer sent: its line, the peer's uid and the alert text. */
public class NotificationPacket implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int lineID;
    private final String peerUid;
    private final String detail;

    public NotificationPacket(int lineID, String peerUid, String detail) {
        this.lineID = lineID;
        this.peerUid = peerUid;
        this.detail = detail;
    }
}
