package stub.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Host stand-in for the phone's file system where CommonUtils looks for a root "su": the check
 * reads the search path of the process, which under Robolectric is this machine's (often holding
 * /bin/su), not the phone's. Here it looks in a phone's default search path instead, which the host
 * does not have, so the host's phone is not rooted.
 */
@Implements(className = "com.fendavel.irisco.utils.CommonUtils", isInAndroidSdk = false)
public class ShadowCommonUtils {

    /** The search path of an Android phone's shell. */
    static final String PHONE_PATH = "/product/bin:/apex/com.android.runtime/bin:/apex/com.android.art/bin"
            + ":/system_ext/bin:/system/bin:/system/xbin:/odm/bin:/vendor/bin:/vendor/xbin";

    /** True when a file named su is in a directory of the phone's search path. */
    @Implementation
    protected boolean isDeviceRooted() {
        for (String dir : PHONE_PATH.split(":")) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
