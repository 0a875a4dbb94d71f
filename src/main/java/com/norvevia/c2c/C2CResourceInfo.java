package com.norvevia.c2c;

import java.io.Serializable;

/** What a released connection used: socket, mode, relay ports and the peer's address. */
public class C2CResourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int socket;
    public int mode;
    public int relayCalleePort;
    public int relayCallerPort;
    public String peerIPAddr;
    public int peerPort;
}
