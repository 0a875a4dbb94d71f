package stub.doorbell;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native web-service library (libbronci-web-service) behind com.norvevia.web.ServicePrivilege, which
 * the app never calls: the shadow only lets the class load without the library.
 */
@Implements(className = "com.norvevia.web.ServicePrivilege")
public class ShadowServicePrivilege {
}
