package stub.doorbell;

import com.norvevia.web.EacSharing;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native web-service library (libbronci-web-service) behind {@link EacSharing}, which
 * the app never calls: the shadow only lets the class load without the library.
 */
@Implements(EacSharing.class)
public class ShadowEacSharing {
}
