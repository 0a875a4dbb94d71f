package stub.doorbell;

import com.norvevia.web.OverTheAir;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native web-service library (libbronci-web-service) behind {@link OverTheAir}, which
 * the app never calls: the shadow only lets the class load without the library.
 */
@Implements(OverTheAir.class)
public class ShadowOverTheAir {
}
