package com.norvevia.c2c;

import java.io.Serializable;

/** What a finished registration reports: the registered peer id and its token. */
public class C2CExtraInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String peerId;
    public String token;
}
