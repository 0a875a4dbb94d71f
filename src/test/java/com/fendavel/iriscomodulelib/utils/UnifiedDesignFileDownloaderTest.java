package com.fendavel.iriscomodulelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * Branding: the design files a site's details list are downloaded from the cloud stand-in and
 * RGColorMap reads its colours from them (RGSystem starts this itself only in the unified design
 * build).
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedDesignFileDownloaderTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theSiteDesignColoursAreReadFromTheServer() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        new UnifiedDesignFileDownloader(host.top()).updateUnifiedFiles(RGSystem.getInstance().getSiteDetails().getUnifiedDesign());
        assertNotNull(RGColorMap.getInstance().getColor("mainButtonColor"));
        assertEquals(0xFF1565C0, RGColorMap.getInstance().getColor("mainButtonColor").getHexColor());
    }

    @Test
    public void aColourWithItsAlphaKeepsIt() throws Exception {
        // a half-transparent tab colour, its alpha last
        host.cloud.state().site(101).getJSONObject("designFiles").getJSONObject("colors.js")
                .put("tabViewColor", new JSONObject().put("type", 1).put("color", "#1565C080").put("center", ""));
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        new UnifiedDesignFileDownloader(host.top()).updateUnifiedFiles(RGSystem.getInstance().getSiteDetails().getUnifiedDesign());
        assertEquals(0x801565C0, RGColorMap.getInstance().getColor("tabViewColor").getHexColor());
    }
}
