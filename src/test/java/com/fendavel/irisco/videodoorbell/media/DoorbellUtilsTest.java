/*
 * Opens the site and polls the doorbell cloud until account doorbell101 holds a valid token. It
 * then logs out through the drawer and its confirm dialog, and polls until that token no longer
 * counts as valid.
 */
package com.fendavel.irisco.videodoorbell.media;

import com.fendavel.irisco.videodoorbell.DoorbellJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.doorbell.DoorbellCloud;
import stub.host.AppHost;

/** The site's doorbells sign in to their cloud in the background when the site opens, and out when the user leaves. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellUtilsTest {

    @Test
    public void doorbellsSignInWithTheSiteAndOutWithTheUser() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellJobs.waitFor(host, "doorbell signed in", () -> signedIn("doorbell101"));
            host.menu("Log out");
            host.tap("buttonPositiveDialogTwoButtons");
            DoorbellJobs.waitFor(host, "doorbell signed out", () -> !signedIn("doorbell101"));
        } finally {
            host.stop();
        }
    }

    /**
     * Counts the account as signed in only when the cloud's token info has code 200.
     */
    private static boolean signedIn(String account) {
        try {
            return DoorbellCloud.get().tokenInfo(account).getInt("code") == 200;
        } catch (Exception e) {
            // Any exception while asking counts as signed out, so the logout wait keeps polling
            // instead of failing.
            return false;
        }
    }
}
