package com.bribevel.doorbell;

import com.bribevel.doorbell.message.ReceivedMessageType;

/** A message a doorbell sent over P2P: the peer, the account it came in on, and its frame. */
public class ReceivedP2PEvent {
    private final String peerId;
    private final String loginAccount;
    private final String loginPassword;
    private final byte[] data;
    private ReceivedMessageType msg;

    public ReceivedP2PEvent(String peerId, String loginAccount, String loginPassword, byte[] data) {
        this.peerId = peerId;
        this.loginAccount = loginAccount;
        this.loginPassword = loginPassword;
        this.data = data;
    }

    public String getPeerId() {
        return peerId;
    }

    public ReceivedMessageType getMsg() {
        return msg;
    }

    public void setMsg(ReceivedMessageType msg) {
        this.msg = msg;
    }
}
