// Stand-in for the parts of a phone the camera screens store media on: mounted storage and the media store.
package stub.cameras;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Makes the host a phone whose shared storage is mounted and which has a media store ({@link PhoneMediaStore}).
 * Robolectric's default phone has removed storage and no media provider.
 */
public final class PhoneMedia {

    private PhoneMedia() {
    }

    /** Sets the phone up; called once per run before the app starts. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }
}
