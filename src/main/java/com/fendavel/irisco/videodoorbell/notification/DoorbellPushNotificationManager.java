/*
 * Turns doorbell push payloads into a ringing call notification and tracks the one call currently
 * on screen. handlePushNotificationManager passes the payload to processNotification through
 * FragmentUtils.notifyToCloseMonitor. processNotification filters for doorbell alerts and calls
 * showIncommingDoorbellNotification, which registers the call with RingEventProcess, builds
 * accept, decline, tap and full-screen intents carrying a DoorbellNotificationData, and posts a
 * high-priority call notification. The singleton's dataInProcess, notificationId and timeoutTimer
 * are shared state. A 30-second timer rejects unanswered calls, and clearLast, stopTimeoutTimer
 * and cancelCurrentPushNotification let other code end the call state.
 */
package com.fendavel.irisco.videodoorbell.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.utils.DisplayModeIdleReceive;
import com.fendavel.irisco.utils.TimeoutTimer;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class DoorbellPushNotificationManager {
    private static final String TAG = DoorbellPushNotificationManager.class.getSimpleName();

    private static DoorbellPushNotificationManager pushnotificationManager = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    private TimeoutTimer timeoutTimer;
    private static long SCHEDULE_TIME = 1;
    public static final String NOTIFICATION_IS_DOORBELL = "com.fendavel.irisco.notification_is_doorbell_key";
    public static final String NOTIFICATION_DOORBELL_DATA = "com.fendavel.irisco.notification_doorbell_data";


    /**
     * Lazily creates the one shared instance. It is synchronized so concurrent first calls cannot
     * build two managers, each with its own call state.
     */
    public static synchronized DoorbellPushNotificationManager getInstance() {
        if (pushnotificationManager == null) {
            pushnotificationManager = new DoorbellPushNotificationManager();
        }
        return pushnotificationManager;
    }

    /**
     * Returns true whatever listener is passed; the listener is not used.
     */
    public boolean onActivityStarted(DoorbellPushNotificationActivityListener listener) {
        return true;
    }


    // Data of the call currently being shown
    private DoorbellNotificationData dataInProcess = null;

    /**
     * Shows the incoming-call notification for one doorbell push. message is the fallback
     * notification text; it is replaced by the stored doorbell's name when camid resolves to a
     * doorbell with a non-empty name. A failure during that lookup leaves message unchanged. Any
     * later exception is caught and printed, so no notification appears but the caller is not
     * interrupted.
     */
    public void showIncommingDoorbellNotification(Service service, String message, Map<String, String> data) {
        try {
            message.substring(message.lastIndexOf(" ") + 1);
            String camId = data.get("camid");
            // Retrieve doorbell name to show for notification.
            Context context = RiscoApplication.getCurrentInstance();
            RiscoDoorbell doorbell = DoorbellUtils.getDoorbell(context, camId);
            String dbellName = "";
            if (doorbell != null && doorbell.getName() != null) {
                dbellName = doorbell.getName();
            }
            if (dbellName != null && !dbellName.isEmpty()) {
                message = dbellName;
            }
        } catch (Exception e) {
            // If can't extract/retrieve doorbell name, let the message be raw
        }

        try {
            // Create notification channel for push notification
            createChannel(service);

            // Create data for this call
            DoorbellNotificationData notificationData = new DoorbellNotificationData(data);
            // Recorded on the call data so receivers of the intents can tell the ring arrived
            // while the application reported itself terminated.
            boolean appIsNotRunning = RiscoApplication.getCurrentInstance().isAppTerminated();
            notificationData.appIsNotRunning = appIsNotRunning;

            // Create new connection
            RingEventProcess.getInstance().newConnection(notificationData);

            // Skip if the same call is already being shown
            if (dataInProcess != null) {
                // RingEventProcess.newConnection has already run at this point, so a repeated push
                // still reaches it. Only the notification, timer and intents are skipped.
                if (dataInProcess.isSame(notificationData)) {
                    return;
                }
            }

            // Set before the notification is built, so a repeat push arriving later is dropped
            // until clearLast or the timeout resets this field.
            dataInProcess = notificationData;


            // Accept and decline both go as broadcasts to RingEventProcess. The intent action and
            // the VDB_CALL_RESPONSE_ACTION_KEY extra carry the same action string, and
            // VDB_CALL_DATA carries the serialized call data.
            Intent acceptCallIntent = new Intent(service, RingEventProcess.class);
            acceptCallIntent.putExtra("VDB_CALL_RESPONSE_ACTION_KEY", "com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_RECEIVE_ACTION");
            acceptCallIntent.putExtra("VDB_CALL_DATA", notificationData);
            acceptCallIntent.setAction("com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_RECEIVE_ACTION");


            Intent declineCallIntent = new Intent(service, RingEventProcess.class);
            declineCallIntent.putExtra("VDB_CALL_RESPONSE_ACTION_KEY", "com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_CANCEL_ACTION");
            declineCallIntent.putExtra("VDB_CALL_DATA", notificationData);
            declineCallIntent.setAction("com.fendavel.irisco.videodoorbell.incoming.VDB_CALL_CANCEL_ACTION");


            // Distinct request codes 1200 and 1201 keep the accept and decline broadcasts as
            // separate PendingIntents. With FLAG_UPDATE_CURRENT, each new call replaces the extras
            // of the previous one.
            PendingIntent acceptCallPendingIntent = PendingIntent.getBroadcast(service, 1200, acceptCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent declineCallPendingIntent = PendingIntent.getBroadcast(service, 1201, declineCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Intent used for the full screen action
            Intent intent = new Intent(service, DoorbellIncomingActivity.class);
            RiscoDoorbell callingDoorbell = DoorbellUtils.getDoorbell(service, notificationData.peerId);
            // The doorbell is attached to the call data before the data is put into the intent, so
            // the activity receives it along with the call.
            notificationData.doorbell = callingDoorbell;
            intent.putExtra("VDB_CALL_DATA", notificationData);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Create intent to be put into notification click action
            Intent notificationIntent = new Intent(service, DoorbellIncomingActivity.class);
            RiscoDoorbell doorbell = DoorbellUtils.getDoorbell(service, notificationData.peerId);
            notificationData.doorbell = doorbell;
            notificationIntent.putExtra("VDB_CALL_DATA", notificationData);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tap action and the full-screen action both open DoorbellIncomingActivity with
            // request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // Uses the channel created above on API 26 and later; on older versions, the priority,
            // sound and category set here decide how the notification rings. The title comes from
            // the answered_call string and the body is the doorbell name or the raw message.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(service, CHANNEL_ID)
                            .setSmallIcon(R.drawable.front_door_img)
                            .setContentTitle(service.getString(R.string.answered_call))
                            .setContentText(message)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .addAction(R.drawable.accept_call_icon,
                                    service.getString(R.string.accept_call), acceptCallPendingIntent)
                            .addAction(R.drawable.reject_call_icon,
                                    service.getString(R.string.decline_call), declineCallPendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(uri)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setContentIntent(pendingIntent)
                            .setFullScreenIntent(fullScreenPendingIntent, true)
                    ;


            Date date = new Date();
            // The millisecond time is cast to int first, keeping its low 32 bits, and the mask
            // then clears the sign bit so the id is never negative; for example, low bits
            // 0x80000005 give id 5. The id is kept so cancelCurrentPushNotification can cancel
            // this notification later.
            notificationId = (int) date.getTime() & Integer.MAX_VALUE;
            Notification notification = mBuilder.build();


            // Reject the call if it is not answered in time
            startTimeoutTimer();


            // On API 26 and later the notification is attached to the service via startForeground,
            // which also puts the service in the foreground. Older versions post it through
            // NotificationManager once DisplayModeIdleReceive.unlockScreen runs its callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.startForeground(notificationId, notification);
            } else {
                DisplayModeIdleReceive.unlockScreen(() -> {
                    NotificationManager notificationManager = (NotificationManager)
                            RiscoApplication.getCurrentInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces any running timer with a new one of 30 * 1000 = 30000 ms. Its callback clears
     * dataInProcess so a later push for the same call is shown again, then rejects the incoming
     * call through RingEventProcess and closes system dialogs.
     */
    public void startTimeoutTimer() {
        stopTimeoutTimer();
        timeoutTimer = new TimeoutTimer(30 * 1000, () -> {
            dataInProcess = null;
            RingEventProcess.getInstance().rejectIncoming();
            RingEventProcess.getInstance().closeSystemDialogs(RiscoApplication.getCurrentInstance());
        });
    }

    /**
     * Cancels and drops the timer and closes system dialogs, but only when a timer exists; with no
     * timer it does nothing. startTimeoutTimer calls it first so only one timer is kept.
     */
    public void stopTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            RingEventProcess.getInstance().closeSystemDialogs(RiscoApplication.getCurrentInstance());
            timeoutTimer = null;
        }
    }

    /**
     * Entry point for a push payload. Processing runs inside the callback given to
     * FragmentUtils.notifyToCloseMonitor rather than directly, and exceptions thrown while setting
     * that up are printed.
     */
    public void handlePushNotificationManager(Service service, Map<String, String> data) {
        try {
            FragmentUtils.notifyToCloseMonitor(() -> processNotification(service, data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processNotification(final Service service, final Map<String, String> data) {
        try {
            String camId = data.get("camid");
            String alertType = data.get("alerttype");
            String fullmessage = data.get("msg");

            // A push is treated as a doorbell ring only if camid is non-blank, alerttype trims to
            // 8 ignoring case, and msg contains the fixed phrase. Any other push is ignored here
            // and shows no notification.
            if (camId != null && !camId.trim().isEmpty() &&
                    alertType != null && alertType.trim().equalsIgnoreCase("8")
                    && fullmessage != null && fullmessage.contains("Someone is at your")) {
                // If is doorbell event type, do the following
                showIncommingDoorbellNotification(service, fullmessage, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the call data from a notification intent, either directly or as a Serializable stored
     * under the same key inside the bundle extra. Returns null when neither applies or when any
     * exception is caught.
     */
    private DoorbellNotificationData getDoorbellPushData(Intent intent) {
        DoorbellNotificationData data = null;
        try {
            Bundle dataBundle = intent.getBundleExtra(NOTIFICATION_DOORBELL_DATA);
            if ((Object) dataBundle instanceof DoorbellNotificationData) {
                data = (DoorbellNotificationData) (Object) dataBundle;
            } else if (dataBundle instanceof Bundle) {
                data = (DoorbellNotificationData) dataBundle.getSerializable(NOTIFICATION_DOORBELL_DATA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Clears the call currently in process.
     */
    public void clearLast() {
        dataInProcess = null;

    }

    /**
     * Stays -1 until the first notification is built and is not reset afterwards, so later cancels
     * target the most recent id.
     */
    private int notificationId = -1;

    /**
     * Cancels the current doorbell notification and its timeout timer.
     */
    public void cancelCurrentPushNotification() {
        // Does nothing until a notification id has been assigned. Unlike stopTimeoutTimer, it
        // drops the timer without closing system dialogs. dataInProcess is left as is, so
        // clearLast is needed before the same call can show again.
        try {
            Context context = RiscoApplication.getCurrentInstance();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationId != -1) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This id links the builder in showIncommingDoorbellNotification to the channel registered in
     * createChannel; both read this same field.
     */
    private String CHANNEL_ID = "VDBChannel";
    private String CHANNEL_NAME = "VDB Channel";

    /**
     * Registers a high-importance channel whose sound is the default ringtone, played on the ring
     * stream. It is called before every notification. Under Android's channel rules,
     * re-registering an existing id keeps the sound settings it was first created with.
     */
    public void createChannel(Service service) {
        // Notification channels are new in API 26 and not available
        // before
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("VDB Notifications");
        channel.setSound(soundNotification, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());

        // requireNonNull throws if the service cannot supply a NotificationManager. The caller
        // catches the exception, so no notification is shown.
        NotificationManager notificationManager = Objects.requireNonNull(service.getSystemService(NotificationManager.class));
        notificationManager.createNotificationChannel(channel);
    }
}
