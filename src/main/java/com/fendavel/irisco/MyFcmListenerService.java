/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications or doorbell
 * handling, and registers each new device token with the server. onMessageReceived logs the
 * message and passes any data payload to handleMessage, which branches on the "m" key. With "m",
 * the text goes to RGSystem and is then shown by sendNotification when RGSystem knows the site, or
 * by showNotification with a site name taken from the text or the cached site list. Without "m", a
 * logged-in user's type-8 camera alerts are sorted by their wording, where only a doorbell ring
 * leads to further work, and other messages with a title get a plain notification. Both
 * notification builders reuse the mNotificationManager field, pick or create a channel per sound,
 * and fill a launch intent using the extra keys declared as constants.
 */
package com.fendavel.irisco;

import android.annotation.SuppressLint;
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.notification.DoorbellNotificationHandler;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
	/**
	 * Extra keys under which the notification's launch intent carries the payload to
	 * AppLaunchActivity; in this class only the CP, TXT, PRIORITY and SITEID keys are filled.
	 */
	public static final String NOTIFICATION_MESSAGE_CP = "com.fendavel.irisco.notification_message_cp_key";
	public static final String NOTIFICATION_MESSAGE_TXT = "com.fendavel.irisco.notification_message_text_key";
	public static final String NOTIFICATION_MESSAGE_PRIORITY = "com.fendavel.irisco.notification_message_priority_key";
	public static final String NOTIFICATION_MESSAGE_SITEID = "com.fendavel.irisco.notification_message_si_key";
	public static final String NOTIFICATION_MESSAGE_EVENT = "com.fendavel.irisco.notification_message_event";
	public static final String NOTIFICATION_MESSAGE_EVENT_BANDLE = "com.fendavel.irisco.notification_message_event_bundle";
	public static final String NOTIFICATION_MESSAGE_CAMID = "com.fendavel.irisco.notification_message_camid";
	public static final String NOTIFICATION_MESSAGE_MSG_I = "com.fendavel.irisco.notification_message_msg_i";
	public static final String NOTIFICATION_MESSAGE_ALERT_TYPE = "com.fendavel.irisco.notification_message_alert_type";
	public static final String TAG="MyFcmListenerService";
	
	/**
	 * Reassigned from getSystemService at the start of showNotification and sendNotification, so a
	 * value left from an earlier message is never used.
	 */
	private NotificationManager mNotificationManager;

	/**
	 * Initializes the RGUser singleton with the application instance when the service runs before
	 * anything else has created it. It then reports whether that user canLogin; a still-null
	 * instance counts as logged out.
	 */
	private boolean isUserLoggedIn() {
		if (RGUser.getInstance() == null) {
			RGUser.initialize(RiscoApplication.getCurrentInstance());
		}

		RGUser user = RGUser.getInstance();
		return user != null && user.canLogin();
	}

	/**
	 * Logs every field of the message for diagnosis; only a message whose data map has entries is
	 * handled further.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogDebug.i(TAG, "onMessageReceived");
		if (remoteMessage != null) {
			if (remoteMessage.getNotification() != null) {
				Log.i(TAG, "onMessageReceived: Remote Message BODY  " + remoteMessage.getNotification().getBody());

			}

			if (remoteMessage.getNotification() != null) {
				Log.i(TAG, "onMessageReceived: Remote Message TITLE  " + remoteMessage.getNotification().getTitle());

			}
			Log.i(TAG, "onMessageReceived: Remote Message DATA  " + remoteMessage.getData());
			Log.i(TAG, "onMessageReceived: Remote Message Collapsekey  " + remoteMessage.getCollapseKey());
			Log.i(TAG, "onMessageReceived: Remote Message FORM  " + remoteMessage.getFrom());
			Log.i(TAG, "onMessageReceived: Remote Message MESSAGE ID  " + remoteMessage.getMessageId());
			Log.i(TAG, "onMessageReceived: Remote Message MESSAGE TYPE  " + remoteMessage.getMessageType());
			Log.i(TAG, "onMessageReceived: Remote Message TO  " + remoteMessage.getTo());
			Log.i(TAG, "onMessageReceived: Remote Message NOTIFICATION  " + remoteMessage.getNotification());
			Log.i(TAG, "onMessageReceived: Remote Message ORIGINAL PRIORITY  " + remoteMessage.getOriginalPriority());
			Log.i(TAG, "onMessageReceived: Remote Message SENT TIME  " + remoteMessage.getSentTime());
			Log.i(TAG, "onMessageReceived: Remote Message TTL  " + remoteMessage.getTtl());
			Log.i(TAG, "onMessageReceived: Remote Message INTENT  " + remoteMessage.toIntent());

		}
		// A message with an empty data map, such as a notification-only push, is logged here but
		// produces no notification from this service.
		if (remoteMessage.getData().size() > 0) {
			LogDebug.i(TAG, "onMessageReceived Message data payload1: " + remoteMessage.getData());
			handleMessage(remoteMessage);

		}
	}

	/**
	 * Routes one data payload. The keys "m", "cp", "p", "s" and "si" feed the panel notification
	 * path, and "camid", "alerttype", "msg" and "title" feed the path used when "m" is absent.
	 */
	@SuppressLint("LongLogTag")
	private void handleMessage(RemoteMessage messageData) {
		// Extract the payload from the message
		Map<String, String> data = messageData.getData();
		String bundleData, cp, priority, sound, siteId;
		// sentTime is in milliseconds
		long sentTime = messageData.getSentTime();

		// Without a data map there is nothing to route.
		if (data == null) {
			return;
		}

		// A non-empty "m" marks a panel message. An empty "m" string fails both this test and the
		// bundleData == null test below, so such a message is dropped without a notification.
		bundleData = data.get("m");
		if (bundleData != null && bundleData.length() > 0) {
			cp = data.get("cp");
			priority = data.get("p");
			sound = data.get("s");
			siteId = data.get("si");

			// RGSystem receives the message before any notification is posted, even when the site
			// turns out to be unknown.
			RGSystem system = RGSystem.getInstance();
			if (system != null) {
				system.notificationMessageRecived(bundleData, cp, priority, siteId);
			}

			// The result of this lookup decides which builder runs: a known site goes to
			// sendNotification, an unknown one to showNotification with a name found here.
			Site site = system != null ? system.getSite(siteId) : null;
			if (site == null) {
				LogDebug.i(TAG, "onMessageReceived Message Notification site == null data " + data);

				String siteName = null;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				// A missing "s" key falls back to the stored sound preference; its default of ""
				// later selects the default channel and the system default sound.
				sound = data.get("s");
				if (sound == null) {
					sound = prefs.getString("prefnotificationsoundfile", "");
				}

				String strSiteName = null;

				// Example: "Alarm armed, Site: Home" splits into "Alarm armed" and " Site: Home";
				// the trimmed second token matches case-insensitively, and siteName becomes the
				// whole token "Site: Home" with its prefix.
				String[] msgSplit = bundleData.split(",");
				if (msgSplit != null && msgSplit.length > 0) {
					for (String s : msgSplit) {
						s = s.trim();
						if (s.toLowerCase().startsWith("site:")) {
							strSiteName = s;
							break;
						}
					}
				}

				if (strSiteName != null) {
					siteName = strSiteName;
				} else {
					// Look up the site name in the cached site list
					try {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
						String strSites = pref.getString("prefsitegetall", null);
						System.out.println("strSites: " + strSites);

						ICAPI icapi = new ICAPI();
						if (strSites != null && !strSites.isEmpty() && icapi.isValidForCacheWithoutResultCode(strSites)) {
							SiteGetAll siteGetAll = new SiteGetAll();
							siteGetAll.fromJson(new JSONObject(strSites));
							List<Site> site_result = siteGetAll.getSites();
							if (site_result != null && !site_result.isEmpty()) {
								for (Site s: site_result) {
									String id = String.valueOf(s.getId());
									if (id.equals((siteId))) {
										siteName = s.getName();
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A message for an unknown site ends here once its notification is posted.
				showNotification(bundleData, cp, priority, sound, siteName, siteId);
				return;
			} else {
				// sendNotification looks the site up again and posts nothing if RGSystem no longer
				// returns it.
				sendNotification(bundleData, cp, priority, sound, siteId);
			}
		}

		// Messages without "m" are camera or titled messages, and they are ignored entirely unless
		// a user can log in.
		if (bundleData == null) {
			String title;

			if (!isUserLoggedIn()) {
				Log.i(TAG, "User is logged out");
				return;
			}

			// Delivery delay used only for the log: sent at 1000 ms and handled at 1500 ms gives
			// 500 ms.
			long delay = System.currentTimeMillis() - sentTime;
			Log.i(TAG, "handleMessage: sentTime = " + sentTime + " ms, delay is " + delay + " ms.");
			Log.i(TAG, "handleMessage: ");

			//Check for message type: Motion, PIR, Request for video
			String camId, alertType, msgType, msg;
			//Checking for message type&alert type:8 && camid.length>0
			camId = data.get("camid");

			alertType = data.get("alerttype");

			LogDebug.i(TAG, "onMessageReceived Message data payload2: camId" + camId);

			// Only a non-empty camid together with alert type "8" (compared case-insensitively)
			// enters camera handling; any other combination falls through to the title branch.
			if (camId != null && camId.length() > 0 && alertType != null && alertType.equalsIgnoreCase("8")) {
				String msg_i = data.get("msg_i");

				msg = data.get("msg");

				LogDebug.i(TAG, "onMessageReceived Message data payload3: alertType :" + alertType);

				String time = data.get("time");

				// The tests run in order and the first match wins. For example, "type=motion"
				// splits into two parts, so only "type" is logged, and the text checks below never
				// run even if the text mentions a doorbell. Every branch except the doorbell one
				// only logs.
				String[] msgSplit = msg != null ? msg.split("=") : null;
				if (msgSplit != null && msgSplit.length > 1) {
					Log.d("MyFcmListenerService", "GCM message type:" + msgSplit[0]);
				} else if (msg != null && msg.contains("Motion Detected")) {
					msgType = msg;
					if (!TextUtils.isEmpty(msgType)) {
						Log.d("MyFcmListenerService", "GCM motion detection message :" + msgType);
					}
				} else if (msg != null && msg.contains("PIR Detected")) {
					msgType = msg;
					if (!TextUtils.isEmpty(msgType)) {
						Log.d("MyFcmListenerService", "GCM PIR detection message :" + msgType);
					}
				} else if (msg != null && msg.contains("Your plan is going to expire")) {
					msgType = msg;
					Log.d("MyFcmListenerService", "GCM CR plan message :" + msgType);
				} else if (msg != null && msg.contains("Someone is at your")) {
					// The doorbell work runs in the callback passed to RingEventProcess.wakeup. On
					// Android O and later, the whole RemoteMessage is parcelled into a Bundle
					// under "VDB_DATA_MESSAGE" and DoorbellNotificationHandler is started; below
					// O, only the data map is handed to DoorbellPushNotificationManager.
					RingEventProcess.wakeup(() -> {
						Log.d("DoorbellNotificationHandler", "DoorbellNotificationHandler request to create");
						final Intent intent = new Intent(this, DoorbellNotificationHandler.class);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

							final Bundle bundle = new Bundle();
							bundle.putParcelable("VDB_DATA_MESSAGE", messageData);
							intent.putExtra("VDB_DATA_MESSAGE", bundle);

							// A service started this way must call startForeground within the
							// system's time limit, or Android stops it.
							this.startForegroundService(intent);
						} else {
							DoorbellPushNotificationManager.getInstance().handlePushNotificationManager(this, data);
						}
					});
				} else if (msg != null && msg.contains("Updating to new firmware")) {
					msgType = msg;
					if (!TextUtils.isEmpty(msgType)) {
						Log.d("MyFcmListenerService", "GCM update version message:" + msgType);
					}
				}
			} else {
				// A titled message is shown with its title as the body and with no sound, site or
				// cp. The sound then comes from the preference, and the content title is just the
				// app name.
				title = data.get("title");
				if (title != null) {
					showNotification(title, null, null, null, null, null);
				}
			}
		}
	}

	/**
	 * Stores the new token on RGUser when an instance exists. Then, in the work handed to
	 * ICAPI.execute, it sets firstPushSendCall and registers the token with the server, but only
	 * when RGSystem exists and the user has a name with an authorization token for it.
	 */
	@Override
	public void onNewToken(String token) {
		LogDebug.i(TAG, "Refreshed token");
		LogDebug.i(TAG, "onNewToken() called with: RGUser.getDefault() = [" + RGUser.getInstance() + "]");
		if (RGUser.getInstance() != null) {
			RGUser.getInstance().setRegistrationId(token);
		}
		Context context = this;
		ICAPI.execute(() -> {
			ICAPI.firstPushSendCall = true;
			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();
			if (system != null && user != null && user.getUserName() != null && user.getAuthorizationToken(user.getUserName()) != null) {
				ICAPI icapi = new ICAPI();

				// An unset push type defaults to GCM, and any other value that isn't the GCM value
				// (compared case-insensitively) maps to JPUSH. The enum ordinal is what gets sent,
				// so reordering the PushType constants changes the number the server receives.
				String pushTypeStr = user.getPushType();
				if (pushTypeStr == null) {
					pushTypeStr = RGUser.PushType.GCM.value;
				}
				RGUser.PushType pushType = pushTypeStr.equalsIgnoreCase(RGUser.PushType.GCM.value) ? RGUser.PushType.GCM : RGUser.PushType.JPUSH;
				icapi.notificationRegisterAll(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
						pushType.ordinal(), token, context.getPackageName(), null, user.getLanguageCode());
			}

		});
	}

	/**
	 * Posts a notification for a site not known to RGSystem. siteName is the site name found by
	 * the caller and may be null.
	 */
	private void showNotification(String body, String cp, String priority, String strNotificationSound, String siteName, String siteId) {
		// A null manager makes the method return without posting anything.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			System.out.println("TEST SITE : " + siteName);
			if (mNotificationManager == null) {
				LogDebug.i(TAG, "onMessageReceived Message Notification mNotificationManager == null return");
				return;
			}

			// display the notification
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// A null sound takes the stored preference, and its "" default leads to the default
			// channel below.
			if (strNotificationSound == null) {
				strNotificationSound = mSharedPreferences.getString("prefnotificationsoundfile", "");
			}

			String channelId = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Create the NotificationChannel
				String defaultChannelId = getString(R.string.string_default);
				// The four bundled sounds are identified by the decimal ids of their raw
				// resources. A sound value from the payload or the preference matches one only
				// when it is exactly that decimal string.
				String beep = String.valueOf(R.raw.beep);
				String light = String.valueOf(R.raw.light);
				String quick = String.valueOf(R.raw.quick);
				String ring = String.valueOf(R.raw.ring);

				String packageName = getPackageName();

				// Android fixes a channel's sound once the channel exists, so each sound gets its
				// own channel whose id is the sound string itself. That is the default-string id
				// for an empty sound, otherwise the decimal id of the raw resource. A channel is
				// created here only when it is missing. When it already exists, the chain ends in
				// the else, which keeps the default-string id for an empty sound; otherwise
				// channelId is taken from strNotificationSound below.
				if (TextUtils.isEmpty(strNotificationSound) && mNotificationManager.getNotificationChannel(defaultChannelId) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel mChannel = new NotificationChannel(defaultChannelId, getString(R.string.name_of_app), importance);
					mChannel.setDescription(defaultChannelId);
					mNotificationManager.createNotificationChannel(mChannel);

					channelId = defaultChannelId;
				} else if (strNotificationSound.equalsIgnoreCase(beep) && mNotificationManager.getNotificationChannel(beep) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(beep, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.beep), audioAttributes);
					channel.setDescription(beep);
					mNotificationManager.createNotificationChannel(channel);

					channelId = beep;
				} else if (strNotificationSound.equalsIgnoreCase(light) && mNotificationManager.getNotificationChannel(light) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(light, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.light), audioAttributes);
					channel.setDescription(light);
					mNotificationManager.createNotificationChannel(channel);

					channelId = light;
				} else if (strNotificationSound.equalsIgnoreCase(quick) && mNotificationManager.getNotificationChannel(quick) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(quick, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.quick), audioAttributes);
					channel.setDescription(quick);
					mNotificationManager.createNotificationChannel(channel);

					channelId = quick;
				} else if (strNotificationSound.equalsIgnoreCase(ring) && mNotificationManager.getNotificationChannel(ring) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(ring, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.ring), audioAttributes);
					channel.setDescription(ring);
					mNotificationManager.createNotificationChannel(channel);

					channelId = ring;
				} else {
					channelId = TextUtils.isEmpty(strNotificationSound) ? defaultChannelId : null;
				}
			}

			// Example: sound "12345" that matches none of the bundled ids gets a channel with id
			// and description "12345" and no sound of its own set. Below O, channelId is still
			// null here, so it simply becomes the sound string, possibly "", which the builder
			// doesn't use on those versions.
			if (channelId == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (mNotificationManager.getNotificationChannel(strNotificationSound) == null) {
						int importance = NotificationManager.IMPORTANCE_DEFAULT;

						NotificationChannel mChannel = new NotificationChannel(strNotificationSound, getString(R.string.name_of_app), importance);
						mChannel.setDescription(strNotificationSound);
						mNotificationManager.createNotificationChannel(mChannel);
					}
				}

				channelId = strNotificationSound;
			}

			// CLEAR_TOP with SINGLE_TOP brings an existing AppLaunchActivity forward instead of
			// stacking a new one. Because Intent matching ignores extras, the action is made
			// unique with the current time; this keeps each PendingIntent, all created with
			// request code 0 and no flags, from resolving to an earlier one with old extras.
			Intent intent = new Intent(this, AppLaunchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("com.fendavel.irisco.notification_is_doorbell_key", false);
			intent.putExtra(NOTIFICATION_MESSAGE_CP, cp);
			intent.putExtra(NOTIFICATION_MESSAGE_TXT, body);
			intent.putExtra(NOTIFICATION_MESSAGE_PRIORITY, priority);
			intent.putExtra(NOTIFICATION_MESSAGE_SITEID, siteId);
			intent.setAction(this.getPackageName() + (new Date()).getTime());
			int requestID = 0;
			int flags = 0;
			PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, flags);

			// Example: siteName "Home" gives the title "<app name>, Site: Home"; a null siteName
			// leaves just the app name.
			String title = "";
			if (siteName != null) {
				title = ", Site: " + siteName;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_white : R.drawable.icon)
					.setContentTitle(getString(R.string.name_of_app) + title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
					.setContentText(body);

			// A non-empty sound becomes an android.resource URI, which resolves when the value is
			// a raw resource id. The defaults then keep vibration and lights but drop the default
			// sound; an empty sound uses the default sound instead. On O and later, the channel's
			// own settings take precedence over these builder values.
			if (!TextUtils.isEmpty(strNotificationSound)) {
				builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + strNotificationSound));
				builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			builder.setAutoCancel(true);
			builder.setContentIntent(pIntent);


			// The id is the current millisecond time cut to an int and masked to be non-negative,
			// so successive notifications get new ids and don't replace each other; two posted in
			// the same millisecond would share an id.
			int notificationPushID = (int) (new Date()).getTime() & 0x7FFFFFFF;
			mNotificationManager.notify(notificationPushID, builder.build());

			LogDebug.i(TAG, "onMessageReceived Message Notification handled property");
		} catch (Exception e) {
			// Any failure while building or posting is only logged, and the message then shows no
			// notification.
			LogDebug.i(TAG, "onMessageReceived Message Notification Body: " + e.getMessage());

		}
	}

	// Creates a notification for a site known to RGSystem
	private void sendNotification(String body, String cp, String priority, String strNotificationSound, String siteId) {
		// Works like showNotification, except that the site name comes from RGSystem instead of
		// from the caller.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			// handleMessage calls this only after RGSystem returned this site, so the instance was
			// present then; if it is missing now, the exception lands in the catch below and
			// nothing is shown.
			Site site = RGSystem.getInstance().getSite(siteId);
			if (site == null) {
				LogDebug.i(TAG, "onMessageReceived Message Notification site == null return");
				return;
			}
			String siteName =site.getName();

			System.out.println("TEST SITE : " + siteName);
			if (mNotificationManager == null) {
				LogDebug.i(TAG, "onMessageReceived Message Notification mNotificationManager == null return");
				return;
			}

			// display the notification
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (strNotificationSound == null) {
				strNotificationSound = mSharedPreferences.getString("prefnotificationsoundfile", "");
			}

			String channelId = null;

			// Channel selection follows the same rules as in showNotification: one channel per
			// sound string, created only when it is missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Create the NotificationChannel
				String defaultChannelId = getString(R.string.string_default);
				String beep = String.valueOf(R.raw.beep);
				String light = String.valueOf(R.raw.light);
				String quick = String.valueOf(R.raw.quick);
				String ring = String.valueOf(R.raw.ring);

				String packageName = getPackageName();

				if (TextUtils.isEmpty(strNotificationSound) && mNotificationManager.getNotificationChannel(defaultChannelId) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel mChannel = new NotificationChannel(defaultChannelId, getString(R.string.name_of_app), importance);
					mChannel.setDescription(defaultChannelId);
					mNotificationManager.createNotificationChannel(mChannel);

					channelId = defaultChannelId;
				} else if (strNotificationSound.equalsIgnoreCase(beep) && mNotificationManager.getNotificationChannel(beep) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(beep, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.beep), audioAttributes);
					channel.setDescription(beep);
					mNotificationManager.createNotificationChannel(channel);

					channelId = beep;
				} else if (strNotificationSound.equalsIgnoreCase(light) && mNotificationManager.getNotificationChannel(light) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(light, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.light), audioAttributes);
					channel.setDescription(light);
					mNotificationManager.createNotificationChannel(channel);

					channelId = light;
				} else if (strNotificationSound.equalsIgnoreCase(quick) && mNotificationManager.getNotificationChannel(quick) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(quick, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.quick), audioAttributes);
					channel.setDescription(quick);
					mNotificationManager.createNotificationChannel(channel);

					channelId = quick;
				} else if (strNotificationSound.equalsIgnoreCase(ring) && mNotificationManager.getNotificationChannel(ring) == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(ring, getString(R.string.name_of_app), importance);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.ring), audioAttributes);
					channel.setDescription(ring);
					mNotificationManager.createNotificationChannel(channel);

					channelId = ring;
				} else {
					channelId = TextUtils.isEmpty(strNotificationSound) ? defaultChannelId : null;
				}
			}

			// A sound that isn't bundled, or whose channel already exists, uses the sound string
			// itself as the channel id; the channel is created first when it is absent.
			if (channelId == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (mNotificationManager.getNotificationChannel(strNotificationSound) == null) {
						int importance = NotificationManager.IMPORTANCE_DEFAULT;

						NotificationChannel mChannel = new NotificationChannel(strNotificationSound, getString(R.string.name_of_app), importance);
						mChannel.setDescription(strNotificationSound);
						mNotificationManager.createNotificationChannel(mChannel);
					}
				}

				channelId = strNotificationSound;
			}

			// The launch intent gets the same extras, flags and time-based unique action as in
			// showNotification, so each PendingIntent keeps its own extras.
			Intent intent = new Intent(this, AppLaunchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("com.fendavel.irisco.notification_is_doorbell_key", false);
			intent.putExtra(NOTIFICATION_MESSAGE_CP, cp);
			intent.putExtra(NOTIFICATION_MESSAGE_TXT, body);
			intent.putExtra(NOTIFICATION_MESSAGE_PRIORITY, priority);
			intent.putExtra(NOTIFICATION_MESSAGE_SITEID, siteId);
			intent.setAction(this.getPackageName() + (new Date()).getTime());
			int requestID = 0;
			int flags = 0;
			PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, flags);

			String title = "";
			if (siteName != null) {
				title = ", Site: " + siteName;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_white : R.drawable.icon)
					.setContentTitle(getString(R.string.name_of_app) + title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
					.setContentText(body);

			if (!TextUtils.isEmpty(strNotificationSound)) {
				builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + strNotificationSound));
				builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			builder.setAutoCancel(true);
			builder.setContentIntent(pIntent);


			// Same time-derived, non-negative id as in showNotification, so earlier notifications
			// are not replaced.
			int notificationPushID = (int) (new Date()).getTime() & 0x7FFFFFFF;
			mNotificationManager.notify(notificationPushID, builder.build());

			LogDebug.i(TAG, "onMessageReceived Message Notification handled property");
		} catch (Exception e) {
			// A failure is only logged, and no notification appears for this message.
			LogDebug.i(TAG, "onMessageReceived Message Notification Body: " + e.getMessage());

		}
	}

}
