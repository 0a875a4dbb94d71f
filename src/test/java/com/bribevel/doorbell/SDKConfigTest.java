/*
 * Checks that initialSDKDomains returns 1 for the accepted domain and derives the local account
 * and password as SHA-1 hex of a fixed prefix joined with the class's keys, returns 0 for another
 * domain and leaves the user domain null, and returns -1 for an empty domain.
 */
package com.bribevel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/** The doorbell SDK starts only for the P2P domain its callers pass. */
public class SDKConfigTest {

    @Test
    public void acceptsTheCallersDomainOnly() {
        SDKConfig config = new SDKConfig();
        assertEquals(1, config.initialSDKDomains("c2c.doorbell-dev.example", "YOUR_APP_ID"));
        assertEquals(DigestUtils.sha1Hex("acme" + SDKConfig.ODPACCKEY), config.getDbcLocalAcc());
        assertEquals(DigestUtils.sha1Hex("acme" + SDKConfig.SMPPWDKEY), config.getAppLocalPwd());
        assertEquals("YOUR_APP_ID", config.getmAPPName());

        SDKConfig other = new SDKConfig();
        assertEquals(0, other.initialSDKDomains("login.other.example", "YOUR_APP_ID"));
        assertNull(other.getmUserDomain());
        assertEquals(-1, other.initialSDKDomains("", "YOUR_APP_ID"));
    }
}
