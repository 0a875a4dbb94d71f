/*
 * Tests that a site's design colours reach RGColorMap once UnifiedDesignFileDownloader has fetched
 * the files named in the site details. Each test signs in, picks a site and then calls
 * updateUnifiedFiles itself, so a change to the served colors.js must be made before that call.
 * The checks cover plain hex colours, a trailing alpha, gradient arrays for types 2 and 4, a type
 * without entries, and the button text colour that both design controllers apply.
 */
package com.fendavel.iriscomodulelib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.UnifiedDesignController;
import com.fendavel.irisco.views.designcontrollers.UnifiedDesignControllerV5;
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

    /**
     * One host per test: created in setUp and stopped in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The host must be started before launch, and both must happen before any sign-in or cloud
        // edit in a test.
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
        // The download is called directly, not left to RGSystem, and reads the unified design
        // entry of the site just picked.
        new UnifiedDesignFileDownloader(host.top()).updateUnifiedFiles(RGSystem.getInstance().getSiteDetails().getUnifiedDesign());
        // This check comes first so that a missing key fails as an assertion rather than as a
        // NullPointerException on the next line.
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
        // The served text "#1565C080" is read with its alpha last, but the result is an ARGB int,
        // so the trailing 80 becomes the leading byte: 0x80 followed by 1565C0.
        assertEquals(0x801565C0, RGColorMap.getInstance().getColor("tabViewColor").getHexColor());
    }

    /** Puts these colours into the site's colors.js, then signs in and downloads the design. */
    private void downloadColours(String... keysAndColours) throws Exception {
        JSONObject colours = host.cloud.state().site(101).getJSONObject("designFiles").getJSONObject("colors.js");
        // The arguments alternate key, JSON text, so i steps by two; an odd count makes
        // keysAndColours[i + 1] throw.
        for (int i = 0; i < keysAndColours.length; i += 2) {
            // new JSONObject parses the lenient single-quoted text the tests pass, so unquoted
            // keys and '...' strings are accepted.
            colours.put(keysAndColours[i], new JSONObject(keysAndColours[i + 1]));
        }
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        new UnifiedDesignFileDownloader(host.top()).updateUnifiedFiles(RGSystem.getInstance().getSiteDetails().getUnifiedDesign());
    }

    private static int[] gradientColours(String key) {
        // The cast fails with ClassCastException when the colour is drawn as a plain
        // ColorDrawable, as a type 3 colour is below.
        return ((GradientDrawable) RGColorMap.getInstance().getColor(key).getDrawableColor()).getColors();
    }

    @Test
    public void gradientColoursAreDrawnWithAsManyEntriesAsTheyHave() throws Exception {
        downloadColours(
                "screenBackgroundColor", "{type: 2, color: '#0D47A1', center: '', gradients: ['0x1565C0', '0x1E88E5', '0x42A5F5']}",
                "tabViewColor", "{type: 4, color: '#0D47A1', center: '0.5,0.5', gradients: ['0x42A5F5', '0x1E88E5']}",
                "alertViewColor", "{type: 3, color: '#0D47A1', center: ''}",
                "menuScreenBackgroundColor", "{type: 2, color: '#0D47A1', gradients: ['0x42A5F5']}");
        // Type 2 puts the main colour first and then each gradient entry; the entries "0x1565C0"
        // and so on carry no alpha, so they come back opaque (0xFF...). Four entries in gives four
        // colours out.
        assertArrayEquals(new int[]{0xFF0D47A1, 0xFF1565C0, 0xFF1E88E5, 0xFF42A5F5}, gradientColours("screenBackgroundColor"));
        // Type 4 with a center reverses the order of type 2: gradient entries first and the main
        // colour last.
        assertArrayEquals(new int[]{0xFF42A5F5, 0xFF1E88E5, 0xFF0D47A1}, gradientColours("tabViewColor"));
        // a gradient without entries is its one colour
        assertEquals(0xFF0D47A1, ((ColorDrawable) RGColorMap.getInstance().getColor("alertViewColor").getDrawableColor()).getColor());
        // one without a center keeps its gradient
        assertArrayEquals(new int[]{0xFF0D47A1, 0xFF42A5F5}, gradientColours("menuScreenBackgroundColor"));
        // a colour written as text is a plain one
        assertEquals(1, new ComplexColor("#29313A").getColorTypeValue());
        // A bare hex string passed to ComplexColor gives type value 1 and an opaque ColorDrawable.
        assertEquals(0xFF29313A, ((ColorDrawable) new ComplexColor("#29313A").getDrawableColor()).getColor());
    }

    @Test
    public void mainPageButtonTextTakesTheButtonFontColour() throws Exception {
        downloadColours(
                "mainPageButtonGradiantStartColor", "{type: 1, color: '#42A5F5', center: ''}",
                "mainPageButtonGradiantEndColor", "{type: 1, color: '#1565C0', center: ''}",
                "mainPageButtonFrameColor", "{type: 1, color: '#BDBDBD', center: ''}",
                "mainButtonFontColor", "{type: 1, color: '#FFFFFF', center: ''}");
        Button button = new Button(host.top());
        // Both the V5 controller and the older controller must accept the same button and return
        // true; 300 is passed as it stands.
        assertTrue(new UnifiedDesignControllerV5(host.top()).setMainPageButtonColors(button, 300));
        // White comes from mainButtonFontColor, not from the start, end or frame colours, which
        // are all different.
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
        assertTrue(new UnifiedDesignController(host.top()).setMainPageButtonColors(button, 300));
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
    }
}
