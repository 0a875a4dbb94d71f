// Stand-in for the phone's fingerprint sensor and secure lock screen (Biometrics, DialogPinCodeBiometrics), for the host and tests.
package stub.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A phone with a fingerprint sensor, one enrolled finger and a secure lock screen, whose sensor is
 * touched on demand. The key store the fingerprint key lives in comes with it.
 */
public final class FingerprintStub {
    private FingerprintStub() {
    }

    /**
     * Gives the phone the sensor, one enrolled finger, a secure lock screen and the key store.
     */
    public static void install(Application app) {
        AndroidKeyStoreStub.install();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = sensor(app);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * A finger on the sensor: the enrolled one (known) or another.
     */
    public static void touch(Application app, boolean known) {
        if (known) {
            sensor(app).authenticationSucceeds();
        } else {
            sensor(app).authenticationFails();
        }
    }

    private static ShadowFingerprintManager sensor(Application app) {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }
}
