/*
 * Handles push message intents on the IntentService worker thread. It forwards the message data to
 * the RGSystem singleton and posts a notification that reopens AppLaunchActivity. onHandleIntent
 * prefers the "m" extra and falls back to "title", then releases the receiver's wake lock on every
 * path. sendNotification makes sure a channel exists on Android O and later, picks a sound from
 * the push or from preferences, and posts under an id taken from the current time.
 */
package com.fendavel.irisco.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.Date;

public class GcmIntentService extends IntentService {

  /*******[ static ]***************************************************************************************************/

  private static final String TAG = "GcmIntentService";

  /*******[ private members ]******************************************************************************************/

  public static final String NOTIFICATION_MESSAGE_TXT = "com.fendavel.irisco.notification_message_text_key";
  public static final String NOTIFICATION_MESSAGE_CP = "com.fendavel.irisco.notification_message_cp_key";
  public static final String NOTIFICATION_MESSAGE_PRIORITY = "com.fendavel.irisco.notification_message_priority_key";
  public static final String NOTIFICATION_MESSAGE_CAMID = "com.fendavel.irisco.notification_message_camid";
  public static final String NOTIFICATION_MESSAGE_EVENT_BANDLE = "com.fendavel.irisco.notification_message_event_bundle";
  public static final String NOTIFICATION_MESSAGE_EVENT = "com.fendavel.irisco.notification_message_event";
  public static final String NOTIFICATION_MESSAGE_ALERT_TYPE = "com.fendavel.irisco.notification_message_alert_type";
  public static final String NOTIFICATION_MESSAGE_MSG_I = "com.fendavel.irisco.notification_message_msg_i";

  private NotificationManager mNotificationManager;

  /*******[ public interfaces ]****************************************************************************************/

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    LogDebug.i(TAG, "onHandleIntent, extras=" + extras);
    if (LogDebug.isDebug()) {
      // Extras are used without a null check, so intents sent to this service must carry extras.
      for (String key : extras.keySet()) {
        LogDebug.i(TAG, "key=" + key + ", value=" + extras.get(key));
      }
    }

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

      String msg = extras.getString("m");
      // An empty "m" posts nothing, because neither this branch nor the null fallback below runs.
      if (msg != null && msg.length() > 0) {
        String cp = extras.getString("cp");
        String priority = extras.getString("p");
        String soundFile = extras.getString("s");
        String siteId = extras.getString("si");
        if (RGSystem.getInstance() != null) RGSystem.getInstance().notificationMessageRecived(msg, cp, priority, siteId);

        sendNotification(msg, cp, priority, soundFile);
      }

      // Only a missing "m" falls back to "title", which is posted with no cp, priority or sound,
      // so the preference sound applies.
      if (msg == null) {
        String title = extras.getString("title");
        if (title != null) {
          sendNotification(title, null, null, null);
        }
      }

      LogDebug.i(TAG, "received=" + extras.toString());
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  /*******[ private interfaces ]***************************************************************************************/

  // Put the message into a notification and post it.

  private void sendNotification(String msg, String cp, String priority, String soundFile) {
    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    String packId = getString(R.string.string_default);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel channel = mNotificationManager.getNotificationChannel(packId);
      // The channel is created only once; after that, the existing channel is reused as it is.
      if(channel == null) {
        String description = getString(R.string.name_of_app);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        channel = new NotificationChannel(packId, description, importance);
        channel.setDescription(packId);
        mNotificationManager.createNotificationChannel(channel);
      }
    }

    //
    //  SET INTENT IN NOTIFICATION
    //
    Intent notifyIntent = new Intent(this, AppLaunchActivity.class);
    // Reuses a running AppLaunchActivity and clears the activities above it, instead of stacking a
    // new copy.
    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    notifyIntent.putExtra(NOTIFICATION_MESSAGE_CP, cp);
    notifyIntent.putExtra(NOTIFICATION_MESSAGE_TXT, msg);
    notifyIntent.putExtra(NOTIFICATION_MESSAGE_PRIORITY, priority);
    // Intent.filterEquals ignores extras, so this time-based action keeps
    // PendingIntent.getActivity, called with request code 0 and no flags, from returning an
    // earlier PendingIntent that carries an older message.
    notifyIntent.setAction(getPackageName() + (new Date().getTime()));
    PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this,packId)
        .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_white : R.drawable.icon)
        .setContentTitle(getString(R.string.name_of_app))
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(msg))
        .setContentText(msg);

    //
    //   start to setting sound
    //
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String ringtonePreference = prefs.getString("prefnotificationsoundfile", "");
    // A sound name sent in the push overrides the stored preference; an empty result falls back to
    // the default sound.
    if(soundFile != null) {
      ringtonePreference = soundFile;
    }

    if (!TextUtils.isEmpty(ringtonePreference)) {
      Uri soundUri = Uri.parse("android.resource://"+getPackageName()+"/"+ringtonePreference);
      notifyBuilder.setSound(soundUri);
      // From Android O the channel's sound governs, so the notification goes to the sound's own
      // channel, whose id is the sound string, as the app's other notification channels are made.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        if (mNotificationManager.getNotificationChannel(ringtonePreference) == null) {
          NotificationChannel channel = new NotificationChannel(ringtonePreference, getString(R.string.name_of_app), NotificationManager.IMPORTANCE_DEFAULT);
          channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
          channel.setDescription(ringtonePreference);
          mNotificationManager.createNotificationChannel(channel);
        }
        notifyBuilder.setChannelId(ringtonePreference);
      }
      // Keeps the other defaults but drops the default sound, so the default does not replace the
      // custom sound.
      notifyBuilder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
    } else {
      notifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
    }
    notifyBuilder.setAutoCancel(true);
    notifyBuilder.setContentIntent(notifyPendingIntent);

    // The cast keeps the low 32 bits of the time and the mask clears the sign bit: 0x180000005
    // becomes 0x80000005, then 5. Two notifications posted in the same millisecond share an id, so
    // the later one replaces the earlier.
    int id = (int) new Date().getTime() & 0x7fffffff;

    mNotificationManager.notify(id, notifyBuilder.build());
  }

}
