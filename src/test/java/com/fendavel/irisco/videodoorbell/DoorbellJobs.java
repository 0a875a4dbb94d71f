package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.bribevel.doorbell.TcSendCommandHandle;
import com.fendavel.irisco.chimesetup.TecomEventBus;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.norvevia.c2c.C2CHandle;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stub.doorbell.DoorbellCloud;
import stub.host.AppHost;

/** Steps the doorbell tests share: the owner's site opened, the doorbell list, waiting for the doorbell. */
public final class DoorbellJobs {
    private DoorbellJobs() {
    }

    /**
     * Starts the app (the doorbells from their data file) with microphone, storage and location
     * allowed, signs in as the owner and opens site Home.
     */
    public static AppHost openSite() throws Exception {
        freshDoorbellState();
        AppHost host = AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        return host;
    }

    /**
     * What a new app process starts with, for the doorbell's static state (Robolectric keeps
     * static fields from one test to the next): the doorbells and their cloud from the data file,
     * no signed-in doorbells, no call, no C2C listeners but the message layer's, a new event bus,
     * Wi-Fi read from this run's phone.
     */
    public static void freshDoorbellState() throws Exception {
        DoorbellCloud.reset();
        ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(TecomEventBus.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DoorbellUtils.class, "doorbells")).clear();
        ReflectionHelpers.setStaticField(DoorbellUtils.class, "isSDKInitialized", false);
        HandlerThread thread = ReflectionHelpers.getStaticField(RingEventProcess.class, "operationThread");
        if (thread != null) {
            thread.quitSafely();
        }
        for (String field : new String[]{"operationThread", "handler", "mContext", "mStatus"}) {
            ReflectionHelpers.setStaticField(RingEventProcess.class, field, null);
        }
        RingEventProcess.initialize(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DoorbellHandle.class, "handle", null);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(DoorbellHandle.class, "isMonitorOn")).set(false);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(DoorbellHandle.class, "isIncomingCallOn")).set(false);
        ((Set<?>) ReflectionHelpers.getField(C2CHandle.getInstance(), "listenerSet")).clear();
        TcSendCommandHandle.getInstance().initCommand();
        ReflectionHelpers.setStaticField(RiscoWifiUtils.class, "riscoWifiUtils", null);
    }

    /** Opens the doorbell list from the drawer and taps row 0's view with this id (or the row). */
    public static void tapDoorbell(AppHost host, String id) {
        host.menu("Video doorbell");
        RecyclerView list = (RecyclerView) host.find("recyclerViewCamerasFragment");
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        (id == null ? row : row.findViewById(host.top().getResources().getIdentifier(id, "id", "com.homeguard"))).performClick();
        host.settle();
    }

    /** Taps a list row by a text it shows (one click, on the row's own listener). */
    public static void tapRow(AppHost host, String text) {
        View view = host.find(text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        host.settle();
    }

    /** Lets real time pass (the doorbell works on its own clock) until the condition holds, at most 20 s. */
    public static void waitFor(AppHost host, String what, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            host.idle(200);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** True once the live picture shows: its controls are shown (the loading spinner is gone). */
    public static boolean pictureShown(AppHost host) {
        return host.find("relativeloadingLayout") == null && host.find("linearLayoutImageButtons") != null;
    }
}
