/*
 * Drives the panic button through one shared instance bound to the current host activity. Pressing
 * the button view starts a short countdown in an overlay; finishing it opens a send dialog, and
 * the chosen option sends an immediate or delayed panic report on a background worker. A delayed
 * report's cancellation token and expiry time are stored per site in shared preferences, and a
 * one-second tick on the main-thread handler shows the remaining time, posts a reminder and clears
 * that state when the delay runs out. While a token exists, releasing the button sends a cancel
 * request instead. Registered listeners hear each outcome once, on the main thread, and are then
 * dropped.
 */
package com.fendavel.irisco;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.ICAPIListener;
import com.fendavel.irisco.wuws.response.PanicReport;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PanicManager  {

    /**
     * Seconds the overlay stays up after an early release; the press countdown itself starts at
     * two less.
     */
    public static final int PANIC_PAUSE = 5;
    /**
     * Both keys get the current site id appended, so each site keeps its own token and expiry.
     */
    public static final String KEY_CANCELLATION_TOKEN = "Settings.KEY_CANCELLATION_TOKEN";
    public static final String KEY_PANIC_EXPIRES = "Settings.KEY_PANIC_EXPIRES";

    private static PanicManager INSTANCE = new PanicManager();

    private ViewGroup viewGroup;
    /**
     * Weak so the shared instance does not keep a finished activity alive; each use re-reads it
     * and may get null.
     */
    private WeakReference<FragmentActivity> weakActivity;
    /**
     * The countdown, pause, panic tick and listener callbacks all run on this main-thread handler,
     * where view updates are allowed.
     */
    private Handler handlerUI = new Handler(Looper.getMainLooper());

    private TextView textViewDelay;
    private TextView textViewPanicTimer;
    /**
     * Seconds left in the press countdown; it stays at 0 after completion, which turns pause into
     * a no-op.
     */
    private int countDownDelay;
    private Runnable runnablePause;
    private Runnable runnableCountDown;
    private Runnable runnableCompletion;
    private Runnable runnablePanicDelay;

    /**
     * Seconds left on a delayed panic, decremented by the tick; it also holds the configured delay
     * offered in the send dialog.
     */
    private int panicDelay;
    /**
     * Non-null while a sent panic can still be cancelled; canCancel and the button's press and
     * release behaviour depend on it.
     */
    private String cancellationToken;
    private MenuItem panicMenuItem;
    private View panicView;
    /**
     * One-shot listeners: onResponse and onPanicChanged call each entry once and then clear the
     * list.
     */
    private ArrayList<ICAPIListener> icapiListeners = new ArrayList<>();
    /**
     * Added to the listener list at the start of each send or cancel, so it hears that request's
     * outcome.
     */
    private ICAPIListener pendingIcapiListener;
    private int[] panicViewLocation = new int[2];

    private PanicManager() {
    }

    public static PanicManager getInstance () {
        return INSTANCE;
    }

    /**
     * A second call with the same activity keeps the current bindings and ignores the viewGroup
     * argument.
     */
    public static synchronized PanicManager getInstance(FragmentActivity activity, ViewGroup viewGroup) {

        // INSTANCE is created with the class, so it is initialised here for each new host activity.
        if(INSTANCE.weakActivity == null || INSTANCE.weakActivity.get() != activity) {
            INSTANCE.init(activity, viewGroup);
        }

        return INSTANCE;
    }

    public void init(FragmentActivity activity, ViewGroup viewGroup) {
        this.weakActivity = new WeakReference<>(activity);
        this.viewGroup = viewGroup;

        // The countdown number sits inside the overlay group, while the panic timer label is
        // looked up in the activity layout.
        textViewDelay = (TextView) this.viewGroup.findViewById(R.id.panicDelay);
        textViewPanicTimer = (TextView) activity.findViewById(R.id.panicDelayTimer);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        // Tapping the overlay hides it and stops the countdown before the send dialog can appear.
        this.viewGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;
                localThis.hide();
            }
        });

        // Restores a delayed panic that is still running for the current site, for example after
        // the activity was recreated.
        siteChanged();
    }

    /**
     * The remaining seconds come from the stored expiry. Only when they are positive and a stored
     * token exists does it show the cancel icon and timer and restart the tick. When no time
     * remains, the token is cleared in memory and in storage.
     */
    public void siteChanged() {
        FragmentActivity activity = weakActivity.get();
        if (activity == null) return;

        panicDelay = panicExpiresInSeconds(activity);
        if (panicDelay > 0) {
            cancellationToken = DataStorageManager.getFromSharedPreferences(
                    activity, KEY_CANCELLATION_TOKEN + getSiteId() );
            if (cancellationToken != null) {
                if (panicMenuItem != null) panicMenuItem.setIcon(R.drawable.panic_cancel);
                textViewPanicTimer.setVisibility(View.VISIBLE);

                final WeakReference<PanicManager> weakThis = new WeakReference<>(this);

                // Removing the previous tick first keeps a single countdown running, so the delay
                // is not decremented twice per second.
                if (runnablePanicDelay != null)
                    handlerUI.removeCallbacks(runnablePanicDelay);

                runnablePanicDelay = new Runnable() {
                    @Override
                    public void run() {
                        PanicManager localThis = weakThis.get();
                        if (localThis == null) return;

                        panicDelay--;

                        // The reminder notification goes out once, when 20 seconds remain.
                        if (panicDelay == 20) {
                            sendNotification();
                        }

                        if (panicDelay > 0) {
                            textViewPanicTimer.setText(getPanicTimerLabel(panicDelay));
                            handlerUI.postDelayed(runnablePanicDelay, 1000);
                        } else {
                            // At zero the delay has expired: the normal icon returns, the timer
                            // hides, the stored token and expiry are reset, and listeners receive
                            // an empty string.
                            if (panicMenuItem != null)
                                panicMenuItem.setIcon(R.drawable.panic_icon);
                            textViewPanicTimer.setVisibility(View.GONE);
                            textViewPanicTimer.setText(null);

                            setCancellationToken(null);
                            setPanicSent(0);
                            onPanicChanged("");
                        }
                    }
                };

                handlerUI.postDelayed(runnablePanicDelay, 1000);
            }
        } else {
            setCancellationToken(null);
        }
    }

    /**
     * Starts the press countdown in the overlay; without an overlay it goes straight to the send
     * dialog.
     */
    public void show() {
        if (viewGroup == null) {
            onCountDownCompletion();
            return;
        }

        // A pause left over from an earlier release would otherwise hide the overlay during this
        // new countdown.
        handlerUI.removeCallbacks(runnablePause);

        // With PANIC_PAUSE at 5 this starts at 3: the label shows 3, then 2 and 1 a second apart,
        // and at 0 the overlay hides and the send dialog opens, about three seconds after the
        // press.
        countDownDelay = PANIC_PAUSE - 2;

        textViewDelay.setText(String.valueOf(countDownDelay));

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);

        runnableCountDown = new Runnable() {
            @Override
            public void run() {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;

                countDownDelay--;
                localThis.textViewDelay.setText(String.valueOf(countDownDelay));

                if (localThis.countDownDelay >= 1) {
                    localThis.handlerUI.postDelayed(localThis.runnableCountDown, 1000);
                } else {
                    localThis.hide();
                    localThis.onCountDownCompletion();
                }
            }
        };

        viewGroup.setVisibility(View.VISIBLE);
        handlerUI.postDelayed(runnableCountDown, 1000);
    }

    /**
     * Stops the countdown and any pending pause, so a release before the countdown ends never
     * reaches the send dialog.
     */
    public void hide() {
        handlerUI.removeCallbacks(runnableCountDown);
        handlerUI.removeCallbacks(runnablePause);
        if (viewGroup != null) viewGroup.setVisibility(View.GONE);
    }

    /**
     * Acts only when the countdown was interrupted with time left. It shows the overlay again with
     * the frozen number and hides it after pauseInSeconds, for example 5 seconds after the
     * release.
     */
    public void pause(int pauseInSeconds) {
        if (countDownDelay >= 1) {
            final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
            runnablePause = new Runnable() {
                @Override
                public void run() {
                    PanicManager localThis = weakThis.get();
                    if (localThis == null) return;

                    localThis.hide();
                }
            };

            if (viewGroup != null) viewGroup.setVisibility(View.VISIBLE);
            handlerUI.postDelayed(runnablePause, pauseInSeconds * 1000);
        }
    }

    public void setOnCountDownCompletion(Runnable runnable) {
        runnableCompletion = runnable;
    }

    /**
     * Positive sends at once and the delay button sends with the configured delay; any other
     * choice gives listeners an empty string.
     */
    public void onCountDownCompletion() {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);

        // Kept in panicDelay so panicSend uses the same value for a delayed report and its timer.
        panicDelay = RGSystem.getInstance().getPanicDelay();
        Dialog dialog = DialogUI.dialogSendPanic(
                weakActivity.get(),
                null,
                String.valueOf(panicDelay),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        PanicManager localThis = weakThis.get();
                        if (localThis == null) return;

                        dialog.dismiss();
                        if (which == DialogUI.BUTTON_POSITIVE) {
                            localThis.panicSend(false);
                        } else { if (which == DialogUI.BUTTON_SEND_DELAY) {
                                localThis.panicSend(true);
                            } else {
                                localThis.onPanicChanged("");
                            }
                        }
                    }
                }
        );

        dialog.show();
    }

    /**
     * Sends the report off the main thread, then updates the UI through the handler; delay false
     * gives 0 seconds, true gives the panicDelay shown in the dialog.
     */
    private void panicSend(boolean delay) {
        int delaySeconds = delay ? panicDelay : 0;

        icapiListeners.add(pendingIcapiListener);

        // This loading dialog is dismissed at the end of the main-thread runnable, after the
        // result is handled.
        DialogManager.getInstance().showLoadingDialog(weakActivity.get(), null);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);

        ICAPI.execute(new Runnable() {
            public void run() {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;

                RGSystem systemInstance = RGSystem.getInstance();
                RGUser userInstance = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                // On a failed login listeners get onResponse(null) and no report is sent.
                if (!icapi.authenticate(localThis.weakActivity.get(), userInstance.getUserName(), userInstance.getPassword())) {
                    localThis.onResponse(weakThis);
                    return;
                }

                final PanicReport response = icapi.panicReport(
                        systemInstance.getElasURL(),
                        userInstance.getAuthorizationTokenType(userInstance.getUserName()),
                        userInstance.getAuthorizationToken(userInstance.getUserName()),
                        userInstance.getICAPISessionId(userInstance.getUserName()),
                        userInstance.getICAPISiteId(userInstance.getUserName()),
                        "",
                        delaySeconds
                );

                FragmentActivity lauchActivity = localThis.weakActivity.get();
                if (lauchActivity == null) return;

                final boolean error = ICAPI.isError(
                        lauchActivity,
                        response.getResponseState()
                );

                // On success the token is kept even for an immediate send, so canCancel turns
                // true; only a delayed send also records an expiry of now plus the configured
                // delay.
                if (!error) {
                    localThis.setCancellationToken(response.getCancellationToken());
                    if (delaySeconds != 0) {
                        localThis.setPanicSent(System.currentTimeMillis());
                    }
                }

                localThis.handlerUI.post(new Runnable() {
                    public void run() {
                        PanicManager localThis = weakThis.get();
                        if (localThis == null) return;

                        // Only a successful delayed report starts the visible timer; immediate
                        // sends and errors both end in onResponse, which gives listeners null.
                        if (delaySeconds > 0 && !error) {
                            if (localThis.cancellationToken != null) {
                                if (localThis.panicMenuItem != null) {
                                    localThis.panicMenuItem.setIcon(R.drawable.panic_cancel);
                                    // The icon and timer label change only when a menu item is
                                    // attached.
                                    localThis.textViewPanicTimer.setText(getPanicTimerLabel(localThis.panicDelay));
                                    localThis.textViewPanicTimer.setVisibility(View.VISIBLE);
                                }
                                onPanicChanged(response);
                            }

                            // Replaces any running tick, so a new delayed report restarts from the
                            // full delay instead of running two countdowns.
                            if (localThis.runnablePanicDelay != null)
                                localThis.handlerUI.removeCallbacks(localThis.runnablePanicDelay);

                            localThis.runnablePanicDelay = new Runnable() {
                                @Override
                                public void run() {
                                    PanicManager localThis = weakThis.get();
                                    if (localThis == null) return;

                                    localThis.panicDelay--;

                                    if (localThis.panicDelay == 20) {
                                        localThis.sendNotification();
                                    }

                                    if (localThis.panicDelay > 0) {
                                        localThis.textViewPanicTimer.setText(getPanicTimerLabel(localThis.panicDelay));
                                        localThis.handlerUI.postDelayed(localThis.runnablePanicDelay, 1000);
                                    } else {
                                        if (localThis.panicMenuItem != null)
                                            localThis.panicMenuItem.setIcon(R.drawable.panic_icon);
                                        localThis.textViewPanicTimer.setVisibility(View.GONE);
                                        localThis.textViewPanicTimer.setText(null);

                                        localThis.setCancellationToken(null);
                                        localThis.setPanicSent(0);
                                        onPanicChanged(response);
                                    }
                                }
                            };

                            localThis.handlerUI.postDelayed(localThis.runnablePanicDelay, 1000);
                        } else {
                            localThis.onResponse(weakThis);
                        }

                        // The completion callback runs after either outcome, before the loading
                        // dialog is dismissed.
                        if (localThis.runnableCompletion != null) localThis.runnableCompletion.run();

                        DialogManager.getInstance().dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Asks the server to cancel the report tied to the stored token, after the same login step as
     * panicSend.
     */
    private void panicCancelSend() {
        icapiListeners.add(pendingIcapiListener);

        DialogManager.getInstance().showLoadingDialog(weakActivity.get(), null);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);

        ICAPI.execute(new Runnable() {
            public void run() {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;

                RGSystem systemInstance = RGSystem.getInstance();
                RGUser userInstance = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                if (!icapi.authenticate(localThis.weakActivity.get(), userInstance.getUserName(), userInstance.getPassword())) {
                    localThis.onResponse(weakThis);
                    return;
                }

                final PanicReport response = icapi.cancelPanicReport(
                        systemInstance.getElasURL(),
                        userInstance.getAuthorizationTokenType(userInstance.getUserName()),
                        userInstance.getAuthorizationToken(userInstance.getUserName()),
                        userInstance.getICAPISessionId(userInstance.getUserName()),
                        userInstance.getICAPISiteId(userInstance.getUserName()),
                        localThis.cancellationToken
                );

                FragmentActivity launchActivity = localThis.weakActivity.get();
                if (launchActivity == null) return;

                if (!ICAPI.isError(
                        launchActivity,
                        response.getResponseState()
                )) {
                    // Storage is cleared on the worker thread right away; the timer and icon
                    // changes are posted because views may only change on the main thread.
                    localThis.setCancellationToken(null);
                    localThis.setPanicSent(0);
                    localThis.handlerUI.post(new Runnable() {
                        public void run() {
                            PanicManager localThis = weakThis.get();
                            if (localThis == null) return;

                            // Stopping the tick keeps it from reaching zero later and notifying
                            // listeners a second time.
                            localThis.handlerUI.removeCallbacks(localThis.runnablePanicDelay);
                            localThis.runnablePanicDelay = null;

                            if (localThis.panicMenuItem != null)
                                localThis.panicMenuItem.setIcon(R.drawable.panic_icon);
                            localThis.textViewPanicTimer.setVisibility(View.GONE);
                            localThis.textViewPanicTimer.setText(null);

                            if (localThis.runnableCompletion != null) {
                                localThis.runnableCompletion.run();
                            }
                        }
                    });

                    localThis.onPanicChanged(response);
                } else {
                    localThis.onResponse(weakThis);
                }

                // This runs on the worker thread, so the UI-thread variant of the dismiss call is
                // used.
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
        });
    }

    /**
     * Reminds the user that the pending panic can still be cancelled; tapping the reminder opens
     * AppLaunchActivity with the reminder text as an extra.
     */
    private void sendNotification() {
        FragmentActivity activity = weakActivity.get();
        if (activity == null) return;

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = activity.getString(R.string.string_default);

        // Notification channels exist from Android O on; the channel is created once and reused
        // when already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                CharSequence channelName = activity.getString(R.string.name_of_app);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelId);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        String text = activity.getString(R.string.panic_cancel_reminder);

        Intent notificationIntent = new Intent(activity, AppLaunchActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("com.fendavel.irisco.notification_message_text_key", text);
        // A timestamp in the action makes each intent distinct, so FLAG_UPDATE_CURRENT does not
        // merge it with an earlier reminder's PendingIntent.
        notificationIntent.setAction(activity.getPackageName() + new Date().getTime());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_white : R.drawable.icon)
                .setContentTitle(activity.getString(R.string.name_of_app))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentText(text);

        String ringtoneUriStr = PreferenceManager.getDefaultSharedPreferences(activity).getString("prefnotificationsoundfile", "");
        // A stored sound resource name replaces the default sound while keeping the other
        // defaults; with no stored name only the default sound is requested.
        if (!TextUtils.isEmpty(ringtoneUriStr)) {
            builder.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/" + ringtoneUriStr));
            builder.setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
        } else {
            builder.setDefaults( NotificationCompat.DEFAULT_SOUND);
        }

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        long time = new Date().getTime();
        // Masking the sign bit keeps the id non-negative, and a time-based id gives each reminder
        // its own notification instead of replacing the last one.
        notificationManager.notify((int)time & 0x7fffffff, builder.build());
    }

    /**
     * Each non-null listener gets onResponse(null) on the main thread, then the list is emptied so
     * that each listener fires once.
     */
    private void onResponse(final WeakReference<PanicManager> weakThis) {
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;

                for (ICAPIListener icapiListener : localThis.icapiListeners) {
                    if (icapiListener != null)
                        icapiListener.onResponse(null);
                }
                localThis.icapiListeners.clear();
            }
        });
    }

    /**
     * Passes the server response, or an empty string, to onRequestDone; posting lets the worker
     * thread call it too.
     */
    private void onPanicChanged(final Object response) {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                PanicManager localThis = weakThis.get();
                if (localThis == null) return;

                for (ICAPIListener icapiListener : localThis.icapiListeners) {
                    if (icapiListener != null)
                        icapiListener.onRequestDone(response);
                }
                localThis.icapiListeners.clear();
            }
        });
    }

    /**
     * Persisting under the site key lets siteChanged restore the token later; null clears it.
     */
    private void setCancellationToken(String cancellationToken) {
        this.cancellationToken = cancellationToken;
        DataStorageManager.saveToSharedPreferences(weakActivity.get(), KEY_CANCELLATION_TOKEN + getSiteId(), cancellationToken);
    }

    private void setPanicSent(long time) {
        // Expiry is time plus the configured delay in milliseconds. setPanicSent(0) with a
        // 60-second delay stores 60000, far in the past, so panicExpiresInSeconds then returns 0.
        long panicExpires = time + RGSystem.getInstance().getPanicDelay() * 1000L;
        DataStorageManager.saveToSharedPreferencesLong(weakActivity.get(), KEY_PANIC_EXPIRES + getSiteId(), panicExpires);
    }

    /**
     * Whole seconds left until the stored expiry, truncated: 90,500 ms left gives 90, and an
     * expiry already past gives 0.
     */
    public int panicExpiresInSeconds(Context context) {
        long seconds = (DataStorageManager.getFromSharedPreferencesLong (
                context,
                KEY_PANIC_EXPIRES + getSiteId()
        ) - System.currentTimeMillis()) / 1000L;
        if (seconds > 0L) {
            return (int) seconds;
        }
        return 0;
    }

    /**
     * Without a selected site the suffix is empty, so all such keys fall back to the bare prefix.
     */
    private String getSiteId() {
        return RGSystem.getInstance().getSite() != null ? (RGSystem.getInstance().getSite().getId() + "") : "";
    }

    /**
     * 125 seconds becomes "02:05"; minutes and seconds are each padded to two digits.
     */
    private String getPanicTimerLabel(int time) {
        int minutes = time / 60;
        int seconds = time % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Does nothing once the host activity has been collected.
     */
    public void panicCancel() {
        FragmentActivity activity = weakActivity.get();
        if (activity == null) return;
        panicCancelSend();
    }

    /**
     * True from a successful send until the token is cleared, either by a cancel or by the delay
     * running out.
     */
    public boolean canCancel() {
        return cancellationToken != null;
    }

    /**
     * Polls every 32 ms on the handler until the view with id menuItemPanic exists, then attaches
     * the touch handling; a null handler means the main looper is used.
     */
    public static void setPanicView(Activity activity, Handler handler) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        final WeakReference<Handler> weakHandler = new WeakReference<>(handler);

        // retry until the panic menu item view has been laid out
        handler.postDelayed(() -> {

            Activity localActivity = weakActivity.get();
            if (localActivity == null) return;

            // If the original handler was collected, the retry continues on a new main-thread
            // handler.
            Handler localHandler = weakHandler.get();
            if (localHandler == null) {
                localHandler = new Handler(Looper.getMainLooper());
            }

            View view = localActivity.findViewById(R.id.menuItemPanic);
            if (view != null) {
                PanicManager.getInstance().setPanicView(view);
            } else {
                setPanicView(localActivity, localHandler);
            }
        }, 32);
    }

    /**
     * Attaches press handling to the panic button view and centres the timer label under it; a
     * null view removes the listener from the previous view.
     */
    public void setPanicView(View view) {
        if (view == null) {
            if (panicView != null) {
                panicView.setOnTouchListener(null);
                panicView = null;
            }
            return;
        }

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        panicView = view;
        panicView.setOnTouchListener((view1, motionEvent) -> {

            // When panic is not permitted the touch is not consumed, so the view's normal handling
            // applies.
            if (!isPanicEnabled()) return false;

            PanicManager localThis = weakThis.get();
            if (localThis == null) return false;

            // A press starts the countdown unless a panic can be cancelled. A release then sends
            // the cancel, or stops the countdown and leaves the overlay up for PANIC_PAUSE
            // seconds.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!localThis.canCancel()) localThis.show();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (localThis.canCancel()) {
                    localThis.panicCancel();
                } else {
                    localThis.hide();
                    localThis.pause(PANIC_PAUSE);
                }
            }

            return true;
        });

        panicView.getLocationOnScreen(panicViewLocation);

        int center = textViewPanicTimer.getWidth() / 2;
        // Centres the label on the view: a view at x 900 and 120 wide with an 80-wide label gives
        // 900 + 60 - 40 = 920.
        textViewPanicTimer.setX(panicViewLocation[0] + ( panicView.getWidth() / 2 ) - center);

        if (textViewPanicTimer.getVisibility() != View.VISIBLE) {
            textViewPanicTimer.setText(null);
        }
    }

    /**
     * The item's icon shows whether a panic can be cancelled and is set here to match the current
     * state.
     */
    public void setMenuItem(MenuItem menuItem) {
        panicMenuItem = menuItem;

        if (panicMenuItem == null) return;

        if (canCancel()) {
            panicMenuItem.setIcon(R.drawable.panic_cancel);
        } else {
            panicMenuItem.setIcon(R.drawable.panic_icon);
        }
    }

    public void addICAPIListener(ICAPIListener icapiListener) {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        // Added through the handler, so the listener joins the list in order with notifications
        // already posted there.
        handlerUI.post(() -> {
            PanicManager localThis = weakThis.get();
            if (localThis == null) return;

            if (icapiListener != null)
                localThis.icapiListeners.add(icapiListener);
        });
    }

    /**
     * Kept until replaced; each send or cancel adds it to the listener list again.
     */
    public void setPendingICAPIListener(ICAPIListener pendingIcapiListener) {
        this.pendingIcapiListener = pendingIcapiListener;
    }

    /**
     * Needs a panel and the site's panic permission; any exception while reading them counts as
     * disabled.
     */
    public static boolean isPanicEnabled() {
        try {
            return RGSystem.getInstance().hasPanel()
                    && RGSystem.getInstance().getSiteDetails().isPanicButtonUserPermission();
        } catch (Exception ignore) {
            return false;
        }
    }

}
