/*
 * Parsed doorbell push payload, Serializable so it can travel as an intent extra. The constructor
 * reads the camid, msg_i and msg keys, and isSame compares two pushes by peer, message id and
 * session code.
 */
package com.fendavel.irisco.videodoorbell.notification;

import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;

import java.io.Serializable;
import java.util.Map;

public class DoorbellNotificationData implements Serializable {
	public String msgId;	//	msg_i
	public String msg;		//	msg
	public int sessionCode;	//	msg_i
    public String peerId;    //  camid
    public long creationTime = -1;

    public boolean appIsNotRunning;
    public RiscoDoorbell doorbell;

	/**
	 * Any failure, such as a non-numeric msg_i or a null payload, nulls the string fields so
	 * doorbellPushDataIsValid reports false; sessionCode then stays 0 and creationTime stays -1.
	 */
	DoorbellNotificationData(final Map<String, String> payload) {
		try {
			peerId = payload.get("camid");
			msgId = payload.get("msg_i");
			msg = payload.get("msg");

			sessionCode = Integer.valueOf(msgId);

			creationTime = System.currentTimeMillis();
		} catch (Exception ex) {
            peerId = null;
			msgId = null;
			msg = null;
			ex.printStackTrace();
		}
	}

	public boolean doorbellPushDataIsValid() {
		return peerId != null && peerId.length() > 0 && msg != null && msg.length() > 0;
	}

	/**
	 * Expects this object's peerId and msgId to be non-null; both string comparisons ignore case.
	 */
	public boolean isSame(DoorbellNotificationData doorbelPushData) {
		if(doorbelPushData != null) {
			return  	peerId.equalsIgnoreCase(doorbelPushData.peerId) &&
						msgId.equalsIgnoreCase(doorbelPushData.msgId) &&
						sessionCode == doorbelPushData.sessionCode;
		}
		return false;
	}

    @Override
    public String toString() {
        return peerId + ", msgId = " + msgId + ", msg = " + msg + ", sessionCode = " + sessionCode + ", creationTime = " + creationTime;
    }
}
