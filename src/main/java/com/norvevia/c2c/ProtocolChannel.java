package com.norvevia.c2c;

/**
 * The protocol channel a command came in on: the line and the peer's id. The credentials stay
 * unset for received commands.
 */
public class ProtocolChannel extends C2CChannel {
    private final int line;
    private final String peerId;
    private String loginAccount;
    private String loginPassword;

    public ProtocolChannel(int line, String peerId) {
        super(PROTOCOL);
        this.line = line;
        this.peerId = peerId;
    }

    public int getLine() {
        return line;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public String getLoginPassword() {
        return loginPassword;
    }
}
