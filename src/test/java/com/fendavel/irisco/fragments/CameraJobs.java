package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.host.AppHost;

/**
 * What the camera and NVR tests share: the app started against the cloud stand-in, signed in as the owner with
 * site Home open, and waits that let the stand-in devices' threads and the main looper run side by side.
 */
public abstract class CameraJobs {

    protected AppHost host;

    @Before
    public void signInAndOpenHome() throws Exception {
        host = AppHost.start();
        // the user allowed storage and microphone before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /** Lets real time and the main looper's clock run together until the condition holds (or fails the test). */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waited " + seconds + " s for " + what + "\n" + host.screen(), System.currentTimeMillis() < end);
            step();
        }
    }

    /** Lets about this much real and main-looper time pass. */
    protected void pass(int millis) {
        for (int i = 0; i < millis / 100; i++) step();
    }

    private void step() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text a view of this id name shows, or null when it is not on the screen. */
    protected String text(String idName) {
        View view = host.find(idName);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** True when a view of this id name is on the screen and shown. */
    protected boolean shown(String idName) {
        View view = host.find(idName);
        return view != null && view.isShown();
    }

    /** Opens the drawer's Cameras item and taps the camera of this name in the list. */
    protected void openCamera(String name) {
        host.menu(host.top().getString(R.string.nav_drawer_items_1));
        tapRow("recyclerViewCamerasFragment", "detectorName", name);
    }

    /** Taps the row of a list whose view of id rowText shows this text (scrolling the list to it). */
    protected void tapRow(String listId, String rowText, String text) {
        List<String> rows = rows(listId, rowText);
        int i = 0;
        while (i < rows.size() && (rows.get(i) == null || !rows.get(i).contains(text))) i++;
        if (i == rows.size()) throw new AssertionError("no row \"" + text + "\" in " + listId + "\n" + host.screen());
        RecyclerView list = (RecyclerView) host.find(listId);
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        host.row(i, listId);
    }

    /** True when a row of the list shows this text in its view of id rowText. */
    protected boolean listed(String listId, String rowText, String text) {
        return rows(listId, rowText).stream().anyMatch(t -> t != null && t.contains(text));
    }

    /** The text of each row's view of id rowText (null for rows without it, such as headers), scrolling through the list. */
    protected List<String> rows(String listId, String rowText) {
        RecyclerView list = (RecyclerView) host.find(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView label = holder == null ? null : holder.itemView.findViewById(host.top().getResources().getIdentifier(rowText, "id", host.top().getPackageName()));
            texts.add(label == null ? null : label.getText().toString());
        }
        return texts;
    }
}
