package stub.doorbell;

import com.norvevia.web.Notification;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native web-service library (libbronci-web-service) behind {@link Notification}, which
 * the app never calls: the shadow only lets the class load without the library.
 */
@Implements(Notification.class)
public class ShadowNotification {
}
