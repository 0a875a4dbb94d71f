/*
 * Covers the login screen's server address dialog, both typed input and a scanned QR code. The QR
 * tests write a 240×240 PNG into a temporary folder and name its path in the JVM-wide
 * "camera.image" property, which the camera used by the scanner reads. Each test compares
 * RGSystem's getElasURL before and after, and finds the outcome message by its string resource.
 * The property is cleared in tearDown so no later test scans a file left by an earlier one.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fendavel.iriscomodulelib.module.RGSystem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.host.AppHost;

/**
 * The login screen's server address: typed into its dialog, or read from a QR code by the scanner
 * (the stand-in camera sees an image file), with the scan's outcome told once the login screen is back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A JUnit rule that creates the folder before each test and deletes it afterwards, with the QR
     * image inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so this must be cleared before the next test
        // starts.
        System.clearProperty("camera.image");
        host.stop();
    }

    @Test
    public void typedServerAddressIsUsedForTheNextSignIn() {
        host.tap("custom_link_icon");
        host.type("editTextServerAddress", "https://cloud.example/ICAPI");
        // android:button1 is the dialog's positive button.
        host.tap("android:button1");
        assertEquals("https://cloud.example/ICAPI", RGSystem.getInstance().getElasURL());
    }

    @Test
    public void anAddressThatIsNoUrlIsRefused() {
        String before = RGSystem.getInstance().getElasURL();
        host.tap("custom_link_icon");
        host.type("editTextServerAddress", "cloud example");
        host.tap("android:button1");
        // Input without URL form is expected to leave the address unchanged and to show the
        // invalid-entry message.
        assertEquals(before, RGSystem.getInstance().getElasURL());
        assertTrue(host.screen(), host.find(host.top().getString(R.string.invalid_entry_try_again)) != null);
    }

    @Test
    public void serverAddressFromAQrCode() throws Exception {
        System.setProperty("camera.image", qrCode("https://qr.example/ICAPI").getPath());
        host.tap("custom_link_icon");
        // android:button3 is the dialog's neutral button, which starts the scanner on the image
        // named above.
        host.tap("android:button3");
        // The scanner's result comes back to LoginActivity, which must be on top again.
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("https://qr.example/ICAPI", RGSystem.getInstance().getElasURL());
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.server_url_was_set)));
        // the result's dialog takes the taps: no sign-in from the screen behind it
        assertThrows(AppHost.Refused.class, () -> host.tap("buttonLoginLogin"));
    }

    @Test
    public void aQrCodeThatIsNoUrlLeavesTheAddress() throws Exception {
        String before = RGSystem.getInstance().getElasURL();
        System.setProperty("camera.image", qrCode("not a server").getPath());
        host.tap("custom_link_icon");
        host.tap("android:button3");
        assertEquals(before, RGSystem.getInstance().getElasURL());
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.incorrect_qr_code_error)));
    }

    /** An image file showing the text as a QR code. */
    private File qrCode(String text) throws Exception {
        // Encodes the text as a 240×240 module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // Copies the matrix pixel by pixel: black where a module is set, white elsewhere; the x,y
        // order of setRGB matches matrix.get(x, y).
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // TemporaryFolder.newFile throws if the name already exists, so this helper can be used
        // only once per test.
        File file = folder.newFile("qr.png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
