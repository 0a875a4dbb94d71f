package com.bribevel.doorbell;

import org.apache.commons.codec.digest.DigestUtils;

/** SHA-1 digests, used to derive the local P2P credentials. */
public class SHA1 {

    /** The SHA-1 digest of text as 40 lower-case hex digits. */
    public static String encode(String text) {
        return DigestUtils.sha1Hex(text);
    }
}
