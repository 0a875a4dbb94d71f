// Stand-in for the parts of a phone the camera screens store media on: mounted storage, the user's storage and
// microphone permissions, and the media store.
package stub.cameras;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Makes the host a phone whose shared storage is mounted, on which the user has allowed the app storage and
 * microphone access, and which has a media store ({@link PhoneMediaStore}). Robolectric's default phone has
 * removed storage, no permissions and no media provider.
 */
public final class PhoneMedia {

    private PhoneMedia() {
    }

    /** Sets the phone up; called once per run before the app starts. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }
}
