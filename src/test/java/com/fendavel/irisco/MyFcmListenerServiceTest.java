/*
 * Sends push data to the app and reads the posted notifications from Robolectric's shadow
 * NotificationManager. The first two tests sign in and pass a data map through host.push, one
 * alarm with a site id and one title-only message. The third builds GcmIntentService directly with
 * an intent, so it needs no sign-in. It checks that the channel of the notification carries the
 * sound named by the message.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fendavel.irisco.pushnotifications.GcmIntentService;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stub.host.AppHost;

/**
 * Alarm push messages of the cloud: the notification, and opening the site from the alarm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anAlarmPushIsNotifiedAndOpensItsSite() throws Exception {
        host.signIn("owner@example.com", "Owner1234");
        // Alarm message: "m" is the text the notification shows, and "si" is the site id the alarm
        // dialog later opens; the other values are passed as they stand.
        Map<String, String> data = new HashMap<>();
        data.put("m", "Alarm: Cabin door");
        data.put("cp", "100200300400400");
        data.put("p", "0");
        data.put("si", "104");
        host.push(data);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the first posted notification, and the test expects only the push above to
        // have posted one.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alarm: Cabin door", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the alarm dialog over the site list opens the site
        host.tap("alertPositiveButton");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
        // 104 is the "si" value sent above, so opening from the dialog switched to that site.
        assertEquals(104, RGSystem.getInstance().getSite().getId());
    }

    /** A message with only a title (no alarm, no camera) is shown as a notification. */
    @Test
    public void aTitlePushIsNotified() {
        host.signIn("owner@example.com", "Owner1234");
        Map<String, String> data = new HashMap<>();
        // The only key is "title", and its text is expected as the notification's body text.
        data.put("title", "Service visit on Monday");
        host.push(data);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Service visit on Monday", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A GCM alarm message naming its sound is posted on a channel that plays that sound. */
    @Test
    public void aGcmAlarmWithItsOwnSoundIsPostedOnThatSoundsChannel() {
        // "s" carries the raw resource id as a decimal string.
        String beep = String.valueOf(R.raw.beep);
        Intent intent = new Intent().putExtra("m", "Alarm: Cabin door").putExtra("cp", "100200300400400").putExtra("p", "0").putExtra("s", beep);
        // handleIntent runs the service's intent handling at once on the test thread, so the
        // notification exists on the next line.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The channel's sound is expected as an android.resource URI of the app package and the
        // same resource id.
        assertEquals(Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + beep),
                notifications.getNotificationChannel(notification.getChannelId()).getSound());
    }
}
