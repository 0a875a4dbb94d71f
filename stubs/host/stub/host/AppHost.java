package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.MyFcmListenerService;
import com.fendavel.irisco.dialogs.DialogBiometricsSetup;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import stub.cameras.PhoneMedia;
import stub.cloud.CloudServer;
import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.doorbell.DoorbellPhone;
import stub.security.FingerprintStub;

/**
 * The host's part of running the app under Robolectric, shared by the start command (StartApp)
 * and the tests: starts the cloud stand-in and points the app's server-address setting at it,
 * starts the activities the app starts (and finishes the ones it finishes, passing results back),
 * lets the main looper and ICAPI's background executors run until the app is quiet, finds views by
 * id name or text, acts on them like a user and prints what the screen shows.
 */
public final class AppHost {

    /** One started activity, who started it and with which request code. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** The host refusing an action this screen or phone offers nothing for (no such view, list, menu item, network). */
    public static final class Refused extends IllegalArgumentException {
        Refused(String message) {
            super(message);
        }
    }

    public final CloudServer cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private String lastToast;

    private AppHost(CloudServer cloud) {
        this.cloud = cloud;
    }

    /**
     * Starts the cloud stand-in on its data file (system property cloud.data, default
     * stubs/data/cloud.json) and stores its address as the app's server address.
     */
    public static AppHost start() throws IOException {
        CloudServer cloud = CloudServer.start(new File(System.getProperty("cloud.data", "stubs/data/cloud.json")));
        RGSystem.getInstance(RuntimeEnvironment.getApplication()).setElasURL(cloud.baseUrl());
        setField(ICAPI.class, "sExecutorServiceCachedPool", new CountingPool());
        installPhone();
        return new AppHost(cloud);
    }

    /**
     * Gives Robolectric's phone the parts the app uses (the start command and the tests get the
     * same phone): a SIM card, mounted shared storage and its media store, a fingerprint sensor
     * with one enrolled finger and a secure lock screen, and the doorbell's Wi-Fi networks and
     * microphone. Permissions are granted as the user answers the app's requests (see askPermissions).
     */
    private static void installPhone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setSimSlotIndex(0).setId(1).buildSubscriptionInfo());
        PhoneMedia.install();
        FingerprintStub.install(app);
        try {
            DoorbellPhone.install(app);
        } catch (JSONException e) {
            throw new IOException("doorbell data file", e);
        }
    }

    /**
     * Stops the stand-in, destroys the activities still open and forgets the app's singletons,
     * as the end of the process would: Robolectric keeps static fields from one test to the next,
     * and these hold the finished application's context and signed-in user.
     */
    public void stop() {
        // a Smart Home V2 site's poller runs on AsyncTask's serial executor until the site is left
        if (RGSystem.getInstance() != null) {
            RGSystem.getInstance().stopAutoStatusRefresh();
        }
        drainExecutors();
        for (int i = stack.size() - 1; i >= 0; i--) {
            destroy(stack.get(i));
        }
        stack.clear();
        // a camera screen's image poll, told to stop when the screen goes, still ends the round it sleeps in;
        // a second look sees a round that hands on to the next one
        for (ExecutorService loader : imageLoaders) {
            while (running(loader) || running(loader)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        cloud.stop();
        // the terms are shown once per process, as a static flag of MainScreen keeps
        MainScreen.clearTC();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // a class that is not part of the build
            }
        }
    }

    /** The app's classes that keep their one instance in a static field of their own type. */
    private static final String[] SINGLETONS = {
            "com.fendavel.iriscomodulelib.module.RGSystem", "com.fendavel.iriscomodulelib.RGUser",
            "com.fendavel.iriscomodulelib.RGColorMap", "com.fendavel.iriscomodulelib.RGAnalytics",
            "com.fendavel.iriscomodulelib.HAManager", "com.fendavel.iriscomodulelib.VideoEventManager",
            "com.fendavel.iriscomodulelib.utils.LocalStorage", "com.fendavel.irisco.dialogs.DialogManager",
            "com.fendavel.irisco.views.designcontrollers.DesignController", "com.fendavel.irisco.utils.CommonUtils",
            "com.fendavel.irisco.utils.DisplayModeIdleReceive", "com.fendavel.irisco.flows.register.RegisterModule",
            "com.fendavel.irisco.fragments.SitesFragment", "com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation",
            "com.fendavel.irisco.subscriptionplan.sdk.RiscoPay", "com.fendavel.irisco.subscriptionplan.sdk.RiscoPayExistingUser",
            "com.fendavel.irisco.subscriptionplan.user.RiscoBillingUserUtils",
            "com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager",
            "com.fendavel.irisco.videodoorbell.incoming.RingEventProcess", "com.fendavel.irisco.chimesetup.TecomEventBus",
    };

    /** Starts the launcher activity, as tapping the app's icon does, and waits until it settles. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppLaunchActivity.class);
        open(intent, null, -1);
        settle();
        return top();
    }

    /** Starts an activity of the app with this intent, as another app or the system would. */
    public void startActivity(Intent intent) {
        open(intent, top(), -1);
        settle();
    }

    /** Opens a link of an e-mail (password reset, verification, invitation) with the app. */
    public void openLink(String url) {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, AppLaunchActivity.class), top(), -1);
        settle();
    }

    /** The intents the app sent to other apps (mail, phone, sharing), oldest first. */
    public List<Intent> externalIntents() {
        return external;
    }

    /** The activity in front, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    // ------------------------------------------------------------------ running

    /**
     * Runs the main looper and waits for ICAPI's executors, starting and finishing activities on the
     * way, until a round changes nothing (at most 50 rounds). The app's clock follows the real time
     * meanwhile, the time of the stand-in devices and of the app's own threads.
     */
    public void settle() {
        clockMark = realMillis();
        long quietSince = 0;
        for (int round = 0; round < 50; round++) {
            boolean busy = drainExecutors();
            followRealTime();
            busy |= followActivities();
            busy |= drainExecutors();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                // work the app scheduled for the next 3 s (delays, timers) is waited for too, until 3 s after it was first quiet
                Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                long wait = Math.max(next.toMillis() - SystemClock.uptimeMillis(), 0);
                quietSince = quietSince == 0 ? realMillis() : quietSince;
                if (next.isZero() || realMillis() + wait > quietSince + 3000) {
                    return;
                }
                passRealTime(wait);
            }
        }
    }

    /** Lets this much real time pass, the app's clock following it (delayed work, timers), then settles. */
    public void idle(long millis) {
        clockMark = realMillis();
        passRealTime(millis);
        settle();
    }

    /** The real time at which the app's clock last caught up with it. */
    private long clockMark;

    private static long realMillis() {
        return System.nanoTime() / 1_000_000;
    }

    /** Moves the app's clock on by the real time passed since it last caught up, running what falls due. */
    private void followRealTime() {
        long now = realMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - clockMark, 0)));
        clockMark = now;
    }

    /** Waits this much real time, running the main looper every 20 ms on the way. */
    private void passRealTime(long millis) {
        long end = realMillis() + millis;
        for (long now = realMillis(); now < end; now = realMillis()) {
            try {
                Thread.sleep(Math.min(20, end - now));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            followRealTime();
        }
    }

    /**
     * Waits until ICAPI's two executors have run what they were given (a marker task each; for a
     * pool, until no task runs), letting the main looper run meanwhile. A marker dropped by a
     * shut-down or replaced executor is given again to the current one. True if there was work.
     */
    private boolean drainExecutors() {
        noteImageLoaders();
        Marker serial = new Marker("sExecutorService");
        Marker async = new Marker("sExecutorServiceCachedPool");
        boolean busy = false;
        long deadline = System.currentTimeMillis() + 90_000;
        boolean quiet = false;
        while (System.currentTimeMillis() < deadline) {
            if (serial.done() && async.done() && !refreshing() && !siteListWorking() && !pinCheckWorking()) {
                // a second look, 10 ms on, sees work just handed on (a refresh queued for the next millisecond)
                if (quiet) {
                    break;
                }
                quiet = true;
                SystemClock.sleep(10);
                continue;
            }
            quiet = false;
            busy = true;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return busy;
    }

    /**
     * Whether the site's refresh scheduler, which runs on a real clock on one thread, is running a
     * task: a no-op given to it has not run within 20 ms.
     */
    private static boolean refreshing() {
        Object manager = field(RGSystem.class, "refreshManager", field(RGSystem.class, "SYSTEM", null));
        Object scheduler = manager == null ? null : field(SystemRefreshManager.class, "scheduler", manager);
        return scheduler instanceof ExecutorService && !isShutdown(scheduler) && running((ExecutorService) scheduler);
    }

    /**
     * Whether the site list's search, which filters on its own thread, or its sign-out, which
     * unregisters the push token and logs out on another, is running.
     */
    private static boolean siteListWorking() {
        Object sites = field(SitesFragment.class, "sitesFragment", null);
        for (String name : new String[]{"mExecutorServiceSearch", "unregisterTokenExecutor"}) {
            Object executor = sites == null ? null : field(SitesFragment.class, name, sites);
            if (executor instanceof ExecutorService && !isShutdown(executor) && running((ExecutorService) executor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a shown fingerprint set-up dialog's own thread, which waits for its PIN check and
     * then hands the result to the main thread, is running.
     */
    private boolean pinCheckWorking() {
        if (!(top() instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            Object executor = fragment instanceof DialogBiometricsSetup ? field(DialogBiometricsSetup.class, "mExecutorService", fragment) : null;
            if (executor instanceof ExecutorService && !isShutdown(executor) && running((ExecutorService) executor)) {
                return true;
            }
        }
        return false;
    }

    /** The threads on which the camera screens' image managers poll the cloud for an event's images. */
    private final List<ExecutorService> imageLoaders = new ArrayList<>();

    /** Notes the image managers' threads made since the last look. */
    private void noteImageLoaders() {
        Object managers = field(VideoEventManager.class, "allInstances", null);
        if (managers instanceof List) {
            synchronized (managers) {
                for (Object manager : (List<?>) managers) {
                    Object executor = field(VideoEventManager.class, "mExecutorService", manager);
                    if (executor instanceof ExecutorService && !imageLoaders.contains(executor)) {
                        imageLoaders.add((ExecutorService) executor);
                    }
                }
            }
        }
    }

    /** Whether the executor is running a task: a no-op given to it has not run within 20 ms. */
    private static boolean running(ExecutorService executor) {
        try {
            executor.submit(() -> { }).get(20, TimeUnit.MILLISECONDS);
            return false;
        } catch (TimeoutException e) {
            return true;
        } catch (RejectedExecutionException | ExecutionException | InterruptedException e) {
            return false;
        }
    }

    private static void setField(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field the app keeps private, or null. */
    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A no-op task given to one of ICAPI's executors, done once it ran. */
    private static final class Marker {
        private final String field;
        private Object executor;
        private CountDownLatch latch;
        /** A plain pool the app made (executeRestart), replaced by a counting one and waited for until it ends. */
        private ThreadPoolExecutor replaced;

        Marker(String field) {
            this.field = field;
            submit();
        }

        private void submit() {
            executor = executor(field);
            boolean plainPool = executor instanceof ThreadPoolExecutor && !(executor instanceof CountingPool) && !isShutdown(executor);
            if ("sExecutorServiceCachedPool".equals(field) && (executor == null || isShutdown(executor) || plainPool)) {
                if (plainPool) {
                    replaced = (ThreadPoolExecutor) executor;
                    replaced.shutdown();
                }
                executor = new CountingPool();
                setField(ICAPI.class, field, executor);
            }
            latch = new CountDownLatch(1);
            if (executor instanceof ThreadPoolExecutor || isShutdown(executor)) {
                latch.countDown();
            } else if ("sExecutorService".equals(field)) {
                ICAPI.execute(latch::countDown);
            } else {
                ICAPI.executeAsync(latch::countDown);
            }
        }

        boolean done() {
            try {
                if (!latch.await(20, TimeUnit.MILLISECONDS)) {
                    if (executor != executor(field) || isShutdown(executor)) {
                        submit();
                    }
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (replaced != null && !replaced.isTerminated()) {
                return false;
            }
            Object current = executor(field);
            if (current instanceof CountingPool) {
                return ((CountingPool) current).pending.get() == 0;
            }
            return !(current instanceof ThreadPoolExecutor) || ((ThreadPoolExecutor) current).getActiveCount() == 0;
        }
    }

    /**
     * The pool ICAPI.executeAsync creates when it has none (a cached pool), given to it by the host
     * so that a task handed to a thread that has not started it yet is waited for too.
     */
    private static final class CountingPool extends ThreadPoolExecutor {
        final AtomicInteger pending = new AtomicInteger();

        CountingPool() {
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            try {
                super.execute(task);
            } catch (RuntimeException e) {
                pending.decrementAndGet();
                throw e;
            }
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            pending.decrementAndGet();
        }
    }

    /** One of ICAPI's executors, which have no accessor; a shut-down one drops what it is given. */
    private static Object executor(String name) {
        return field(ICAPI.class, name, null);
    }

    private static boolean isShutdown(Object executor) {
        return executor instanceof ExecutorService && ((ExecutorService) executor).isShutdown();
    }

    /**
     * Opens the activities the app started since the last call and closes the ones it finished
     * (delivering results to their callers). True if anything changed.
     */
    private boolean followActivities() {
        boolean changed = false;
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top != null ? top : Robolectric.buildActivity(Activity.class).get())
                .getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                askPermissions(top, started.intent);
                continue;
            }
            open(started.intent, top, started.requestCode);
            top = top();
            changed = true;
        }
        if (shadowOf(app).peekNextStartedService() != null) {
            // the system starts the services the app asks for
            try {
                DoorbellPhone.startServices();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                destroy(entry);
                Entry below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
                if (below != null) {
                    below.controller.start();
                }
                // As on a phone, the result arrives after the caller is started, before it resumes.
                if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isFinishing()) {
                    ShadowActivity shadow = shadowOf(entry.controller.get());
                    shadowOf(entry.caller).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (below != null) {
                    below.controller.resume().windowFocusChanged(true);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The system's answer to a permission request of the activity: permissions already granted
     * at once; else the activity pauses under a dialog naming the permissions, whose Allow grants
     * them and whose Deny (or back) refuses them. The answer goes back through the activity as
     * the system's does, before it resumes, so a request made in the answer is asked in its turn.
     */
    private void askPermissions(Activity caller, Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> asked = new ArrayList<>();
        for (String name : names) {
            if (app.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                asked.add(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        if (asked.isEmpty()) {
            answerPermissions(caller, request, false, null);
            return;
        }
        Entry paused = stack.get(stack.size() - 1);
        paused.controller.pause();
        new AlertDialog.Builder(caller)
                .setMessage("Allow " + caller.getApplicationInfo().loadLabel(app.getPackageManager()) + " to use "
                        + String.join(", ", asked) + "?")
                .setPositiveButton("Allow", (dialog, which) -> answerPermissions(caller, request, true, paused))
                .setNegativeButton("Deny", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> answerPermissions(caller, request, false, paused))
                .show();
    }

    /**
     * Grants the asked permissions (allow) or not, hands the answer to the activity and resumes
     * the activity paused under the dialog (if any).
     */
    private void answerPermissions(Activity caller, Intent request, boolean allow, Entry paused) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            shadowOf(app).grantPermissions(names);
        }
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = app.checkSelfPermission(names[i]);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, answer);
        if (paused != null && stack.contains(paused)) {
            paused.controller.resume();
        }
    }

    /** Creates and shows an activity for the intent, pausing and stopping the one in front. */
    private void open(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("(host: for another app: " + intent + ")");
            external.add(intent);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                destroy(stack.remove(i));
            }
        } else if ((flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            Activity current = top();
            if (current != null && current.getClass() == type) {
                stack.get(stack.size() - 1).controller.newIntent(intent);
                return;
            }
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // On a phone the activity is shown long before an answer from the cloud comes back; the
        // local stand-in answers at once. Work given to ICAPI's serial executor meanwhile waits
        // until the activity has started, as it would on a phone.
        CountDownLatch started = new CountDownLatch(1);
        if (!isShutdown(executor("sExecutorService"))) {
            ICAPI.execute(() -> {
                try {
                    started.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        try {
            if (previous != null) {
                previous.controller.pause();
            }
            System.out.println("(host: starting " + type.getSimpleName() + ")");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controller.windowFocusChanged(true);
            stack.add(new Entry(controller, intent, caller, requestCode));
            if (previous != null && !previous.controller.get().isFinishing()) {
                previous.controller.windowFocusChanged(false).stop();
            }
        } finally {
            started.countDown();
        }
    }

    private static void destroy(Entry entry) {
        try {
            ActivityController<? extends Activity> c = entry.controller;
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already paused or stopped: only destroy is left
            try {
                entry.controller.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
    }

    // ------------------------------------------------------------------ finding views

    /**
     * The window in front, which takes every touch: the dialog shown last over the activity in front
     * (a dialog of an activity behind it is hidden with it), else the activity's.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        Activity top = top();
        for (Dialog dialog : dialogs) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && dialog.getWindow() != null && (owner == top || !(owner instanceof Activity))) {
                roots.add(dialog.getWindow().getDecorView());
                return roots;
            }
        }
        if (top != null) {
            roots.add(top.getWindow().getDecorView());
        }
        return roots;
    }

    /** The id name of a view ("editTextEmailLogin", "android:button1"), or null. */
    public static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) {
            return null;
        }
        try {
            String name = view.getResources().getResourceEntryName(view.getId());
            return "android".equals(view.getResources().getResourcePackageName(view.getId())) ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The shown view whose id name is the key, else whose text (or hint) is the key, ignoring
     * case; in the window in front. Null if none.
     */
    public View find(String key) {
        for (boolean byText : new boolean[]{false, true}) {
            for (View root : roots()) {
                View found = find(root, key, byText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String key, boolean byText) {
        if (!view.isShown()) {
            return null;
        }
        if (!byText && key.equals(idName(view))) {
            return view;
        }
        if (byText && view instanceof TextView) {
            TextView textView = (TextView) view;
            if (plain(key).equalsIgnoreCase(plain(textView.getText()))
                    || (textView.getText().length() == 0 && textView.getHint() != null && key.equalsIgnoreCase(textView.getHint().toString()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A shown text as the user reads it: without its direction marks and outer blanks. */
    private static String plain(CharSequence text) {
        return text.toString().replaceAll("[\u200e\u200f]", "").trim();
    }

    private View require(String key) {
        View view = find(key);
        if (view == null) {
            throw new Refused("no view \"" + key + "\" on the screen");
        }
        return view;
    }

    /** The n-th (from 0) shown view with this id name, in the window in front. */
    private View require(String id, int n) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            withId(root, id, found);
        }
        if (n >= found.size()) {
            throw new Refused("no view \"" + id + "\" number " + n + " on the screen");
        }
        return found.get(n);
    }

    private static void withId(View view, String id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (id.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    // ------------------------------------------------------------------ acting

    /**
     * Taps the view (by id name or text); a row of a list is tapped through its list. Else taps
     * the link of a text that shows the key, else the notification (or its action) that shows it.
     */
    public void tap(String key) {
        View view = find(key);
        if (view == null && (tapLink(key) || tapNotification(key))) {
            settle();
            return;
        }
        tap(view == null ? require(key) : view);
    }

    /** Taps the n-th (from 0) shown view with this id name. */
    public void tap(String id, int n) {
        tap(require(id, n));
    }

    private void tap(View view) {
        // a switch or check box acts on its own, without a click listener
        boolean own = view.hasOnClickListeners() || view instanceof CompoundButton;
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !(row.getParent() instanceof RecyclerView)) {
            if (row.hasOnClickListeners()) {
                break;
            }
            row = (View) row.getParent();
        }
        if (!(own ? view : row).isEnabled()) {
            // as on a phone, a disabled view takes no tap
        } else if (!own && row != view && row.hasOnClickListeners()) {
            row.performClick();
        } else if (!own && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (!own && row.getParent() instanceof RecyclerView) {
            touch(row);
        } else {
            // a label inside a clickable view (an action-bar tab) taps that view
            (own ? view : row).performClick();
        }
        settle();
    }

    /** Clicks the link (a ClickableSpan) showing the key in a shown text; false if there is none. */
    private boolean tapLink(String key) {
        for (View root : roots()) {
            if (tapLink(root, key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tapLink(View view, String key) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (key.equalsIgnoreCase(plain(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link))))) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Taps the action with this title of a shown notification, else the notification whose title
     * or text it is (an auto-cancel one goes away); false if there is none.
     */
    private boolean tapNotification(String key) {
        try {
            if (DoorbellPhone.tapNotificationAction(key)) {
                return true;
            }
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (Notification notification : DoorbellPhone.notifications()) {
                if (key.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        || key.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    for (StatusBarNotification shown : manager.getActiveNotifications()) {
                        if (shown.getNotification() == notification && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                            manager.cancel(shown.getTag(), shown.getId());
                        }
                    }
                    if (notification.contentIntent != null) {
                        notification.contentIntent.send();
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Touches the view without moving (down, then up 50 ms later), so its touch listener sees a press. */
    public void touch(String key) {
        View view = require(key);
        long down = SystemClock.uptimeMillis();
        finger(view, MotionEvent.ACTION_DOWN, down, down, view.getWidth() / 2f, view.getHeight() / 2f);
        finger(view, MotionEvent.ACTION_UP, down, down + 50, view.getWidth() / 2f, view.getHeight() / 2f);
        settle();
    }

    /** Holds a finger on the view for this long (the clock runs meanwhile), then lifts it. */
    public void hold(String key, long millis) {
        View view = require(key);
        long down = SystemClock.uptimeMillis();
        finger(view, MotionEvent.ACTION_DOWN, down, down, view.getWidth() / 2f, view.getHeight() / 2f);
        clockMark = realMillis();
        passRealTime(millis);
        finger(view, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), view.getWidth() / 2f, view.getHeight() / 2f);
        settle();
    }

    /** Drags a finger from the view's centre by (dx, dy) pixels in ten moves, then lifts it. */
    public void drag(String key, float dx, float dy) {
        View view = require(key);
        slide(view, view.getWidth() / 2f, view.getWidth() / 2f + dx, view.getHeight() / 2f, dy);
    }

    /**
     * Two fingers on a line through the view's centre, moved apart (scale above 1) or together
     * (below 1) in ten moves over half a second (the clock runs meanwhile) until they are scale
     * times as far apart, then lifted: a pinch. At the wide end they are three quarters of the
     * view's width apart.
     */
    public void pinch(String key, float scale) {
        View view = require(key);
        float wide = view.getWidth() * 0.75f;
        float from = scale > 1 ? wide / scale : wide;
        float to = scale > 1 ? wide : wide * scale;
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(view, MotionEvent.ACTION_DOWN, down, down, 1, from);
        fingers(view, MotionEvent.ACTION_POINTER_DOWN | second, down, down, 2, from);
        clockMark = realMillis();
        for (int i = 1; i <= 10; i++) {
            passRealTime(50);
            fingers(view, MotionEvent.ACTION_MOVE, down, SystemClock.uptimeMillis(), 2, from + (to - from) * i / 10);
        }
        fingers(view, MotionEvent.ACTION_POINTER_UP | second, down, SystemClock.uptimeMillis(), 2, to);
        fingers(view, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), 1, to);
        settle();
    }

    /** One touch event of n fingers (one or two), span apart on a line through the view's centre, given to its window. */
    private static void fingers(View view, int action, long downTime, long time, int n, float span) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + view.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = at[1] + view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, n, pointers, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves a seek bar's thumb to this value and lets go, as the user's finger does. */
    public void seek(String key, int value) {
        View view = require(key);
        if (!(view instanceof AbsSeekBar)) {
            throw new Refused("\"" + key + "\" is not a seek bar");
        }
        AbsSeekBar bar = (AbsSeekBar) view;
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + track * (bar.getProgress() - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float to = bar.getPaddingLeft() + track * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        slide(bar, from, to, bar.getHeight() / 2f, 0);
    }

    /** A finger down at (x, y) of the view, moved to (toX, y + dy) in ten steps, lifted there. */
    private void slide(View view, float x, float toX, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        finger(view, MotionEvent.ACTION_DOWN, down, down, x, y);
        for (int i = 1; i <= 10; i++) {
            finger(view, MotionEvent.ACTION_MOVE, down, down + 20 * i, x + (toX - x) * i / 10, y + dy * i / 10);
        }
        finger(view, MotionEvent.ACTION_UP, down, down + 220, toX, y + dy);
        settle();
    }

    /**
     * One touch event at (x, y) of the view, given to its window as the screen gives it, so the
     * views around it (a list, a pager, a slider's layout) see it too.
     */
    private static void finger(View view, int action, long downTime, long time, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, time, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The keyboard's action key on the field (Done, or the field's own action such as Search). */
    public void done(String key) {
        View view = require(key);
        if (!(view instanceof EditText)) {
            throw new Refused("\"" + key + "\" is not a text field");
        }
        int action = ((EditText) view).getImeOptions() & EditorInfo.IME_MASK_ACTION;
        ((EditText) view).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        settle();
    }

    /** Types the text into the field (by id name, text or hint), replacing what it held. */
    public void type(String key, String text) {
        View view = require(key);
        if (!(view instanceof EditText)) {
            throw new Refused("\"" + key + "\" is not a text field");
        }
        view.requestFocus();
        ((EditText) view).setText(text);
        settle();
    }

    /** Picks row n (from 0) of the list (by id name; the first shown list when null). */
    public void row(int n, String key) {
        View list = key == null ? firstList() : require(key);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View child = adapterView.getChildAt(n - adapterView.getFirstVisiblePosition());
            if (child == null && adapterView.getAdapter() != null) {
                child = adapterView.getAdapter().getView(n, null, adapterView);
            }
            if (adapterView instanceof ListView) {
                ((ListView) adapterView).setItemChecked(n, true);
            }
            if (adapterView instanceof Spinner) {
                // the item picked from a spinner's drop-down is selected (onItemSelected)
                adapterView.setSelection(n);
            } else {
                adapterView.performItemClick(child, n, adapterView.getItemIdAtPosition(n));
            }
        } else if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
            if (holder == null) {
                throw new Refused("row " + n + " is not shown");
            }
            touch(holder.itemView);
        } else {
            throw new Refused("no list on the screen");
        }
        settle();
    }

    private View firstList() {
        for (View root : roots()) {
            View list = firstList(root);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static View firstList(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof AdapterView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up on the middle of the view, through its list (touch listeners see it). */
    private static void touch(View view) {
        View parent = (View) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        parent.dispatchTouchEvent(down);
        parent.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Chooses the item with this title (ignoring case) of a list menu of the screen in front, shown
     * or not (the side drawer), else of the options menu.
     */
    public void menu(String title) {
        for (View root : roots()) {
            if (pickByTitle(root, title)) {
                settle();
                return;
            }
        }
        Activity top = top();
        // the action bar's menu is behind a dialog in front
        android.view.Menu menu = roots().contains(top.getWindow().getDecorView()) ? shadowOf(top).getOptionsMenu() : null;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                settle();
                return;
            }
        }
        throw new Refused("no menu item \"" + title + "\"");
    }

    /** Clicks the row of a list (of this view tree) that shows the title. */
    private static boolean pickByTitle(View view, String title) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (findText(row, title)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pickByTitle(((ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a TextView of this (detached) tree shows the text, ignoring case. */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && plain(text).equalsIgnoreCase(plain(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The back key, pressed and let go, to the window in front (a dialog, else the activity's). */
    public void back() {
        List<View> roots = roots();
        if (!roots.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            roots.get(0).dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            roots.get(0).dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }
        settle();
    }

    /** Delivers a push message with these data pairs to the app's messaging service. */
    public void push(Map<String, String> data) {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("host@fcm.example").setData(data).build());
        settle();
    }

    /** Hands the messaging service a new push token. */
    public void newToken(String token) {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onNewToken(token);
        settle();
    }

    /**
     * A visitor presses the doorbell with this uid: it rings and calls, and its cloud's push
     * reaches the app.
     */
    public void ring(String uid) {
        DoorbellDevice doorbell = DoorbellCloud.get().device(uid);
        if (doorbell == null) {
            throw new Refused("no doorbell " + uid);
        }
        push(doorbell.ring("127.0.0.1"));
    }

    /**
     * The user joins a Wi-Fi network around the phone in the phone's settings: the app in front
     * is paused and stopped meanwhile, then restarted and resumed.
     */
    public void wifi(String ssid) {
        boolean around = false;
        try {
            JSONArray networks = DoorbellCloud.get().phoneWifi();
            for (int i = 0; i < networks.length(); i++) {
                around |= ssid.equals(networks.getJSONObject(i).getString("ssid"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("doorbell data file", e);
        }
        if (!around) {
            throw new Refused("no network \"" + ssid + "\" around the phone");
        }
        if (stack.isEmpty()) {
            DoorbellPhone.join(app, ssid);
            return;
        }
        ActivityController<? extends Activity> front = stack.get(stack.size() - 1).controller;
        front.pause().stop();
        DoorbellPhone.join(app, ssid);
        front.restart().resume().windowFocusChanged(true);
        settle();
    }

    // ------------------------------------------------------------------ common steps

    /** On the login screen: types the e-mail and password and taps log in. */
    public void signIn(String email, String password) {
        type("editTextEmailLogin", email);
        type("editTextPasswordLogin", password);
        tap("buttonLoginLogin");
    }

    /** On the site list: taps the site and, when its PIN is asked, enters it. */
    public void pickSite(String name, String pin) {
        tap(name);
        if (find("editTextDialogPinCode") != null) {
            type("editTextDialogPinCode", pin);
            tap("buttonPositiveDialogPinCode");
        }
    }

    // ------------------------------------------------------------------ printing

    /** What the screen shows: the activity, its views, then each showing dialog, and new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName());
        if (top != null && top.getActionBar() != null && top.getActionBar().isShowing()) {
            out.append(" [").append(top.getTitle()).append(']');
        }
        out.append('\n');
        if (top != null) {
            print(top.getWindow().getDecorView(), 1, out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("-- dialog\n");
                print(dialog.getWindow().getDecorView(), 1, out);
            }
        }
        for (Notification notification : DoorbellPhone.notifications()) {
            out.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) {
                out.append(": ").append(text);
            }
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                out.append(" [").append(notification.actions[i].title).append(']');
            }
            out.append('\n');
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.append("-- toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        return out.toString();
    }

    /** One line per shown view that has an id name or text; children indented. */
    private static void print(View view, int depth, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean hasText = text != null && text.length() > 0;
        if (id != null || hasText || view instanceof AdapterView || view instanceof RecyclerView) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (hasText) {
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                out.append(" hint \"").append(((EditText) view).getHint()).append('"');
            }
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (!view.isEnabled()) {
                out.append(" [disabled]");
            }
            if (view instanceof TextView && ((TextView) view).getError() != null) {
                out.append(" error \"").append(((TextView) view).getError()).append('"');
            }
            out.append('\n');
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth, out);
            }
        }
    }
}
