/*
 * Each test starts the host, signs in as the owner, picks site Home with its PIN and opens the
 * first camera in the cameras list. It then chooses quick buttons through choose and works them
 * with press or with raw touch events. Results are read back from the cloud state: the owner's
 * first app setting holds the chosen buttons as a JSON array inside its val string, which saved
 * turns into a comma-separated list of labels. The host is stopped after every test.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.fendavel.irisco.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.host.AppHost;

/**
 * Quick buttons of the Porch camera of site Home: chosen in the selection list, kept by the cloud
 * stand-in's app settings, and run from the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickButtonsSelectionFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Each step acts on the screen the previous step leaves, so launch, sign-in, site pick,
        // drawer item and camera row must come in this order.
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_1));
        host.row(0, "recyclerViewCamerasFragment");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the selection list from the empty quick-button strip, ticks the items and saves. */
    private void choose(String... labels) {
        host.tap("buttonAddQuickButtonsCameraFragment");
        // Security and Utility outputs are tapped on every call, before any of the given labels.
        host.tap("Security");
        host.tap("Utility outputs");
        for (String label : labels) {
            host.tap(label);
        }
        host.tap("buttonSaveQuickButtonsSelectionFragment");
    }

    /** Presses the quick button of the camera screen that shows this label. */
    private void press(String label) {
        ((View) host.find(label).getParent()).findViewById(R.id.buttonQuickButtonLayout).performClick();
        // settle lets the work started by the direct click run before the caller reads the cloud
        // state.
        host.settle();
    }

    /** The labels of the quick buttons the cloud keeps for the site, in their order. */
    private String saved() throws Exception {
        // Only the first app setting is read, which relies on the quick-button entry being at
        // index 0, as chosenQuickButtonsAreSavedForTheCamera checks. Its val is itself a JSON
        // string and is parsed a second time here.
        JSONArray items = new JSONArray(host.cloud.state().accountByEmail("owner@example.com").getJSONArray("appSettings").getJSONObject(0).getString("val"));
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // No separator goes before the first label, so the items Gate and Garage Arm give
            // "Gate, Garage Arm".
            labels.append(i == 0 ? "" : ", ").append(items.getJSONObject(i).getString("label"));
        }
        return labels.toString();
    }

    @Test
    public void chosenQuickButtonsAreSavedForTheCamera() throws Exception {
        choose("Garage Arm", "Gate");
        // The key ends in 101, the same id that site(101) looks up in the other tests.
        assertEquals("quickbuttons_101", host.cloud.state().accountByEmail("owner@example.com").getJSONArray("appSettings").getJSONObject(0).getString("key"));
        // The buttons are tapped as Garage Arm then Gate, but the cloud holds them as Gate, Garage
        // Arm, so the saved order is not the tap order.
        assertEquals("Gate, Garage Arm", saved());
        assertNotNull(host.screen(), host.find("Garage Arm"));
    }

    @Test
    public void quickButtonsArmAPartitionAndWorkAnOutput() throws Exception {
        choose("Garage Arm", "Gate");
        press("Garage Arm");
        JSONObject site = host.cloud.state().site(101);
        // The effect of the press is read from the armedState of partition index 1.
        assertEquals(3, site.getJSONObject("panel").getJSONArray("partitions").getJSONObject(1).getInt("armedState"));
        press("Gate");
        JSONArray events = site.getJSONArray("events");
        // The last event in the site's list is the one the Gate press added. It names both the
        // output and the signed-in owner.
        assertEquals("Output operated: Gate by Olivia Owner", events.getJSONObject(events.length() - 1).getString("eventText"));
    }

    @Test
    public void theFirstQuickButtonIsHeldAndDraggedToTheSecondPlace() throws Exception {
        choose("Garage Arm", "Gate");
        host.tap("buttonEditQuickButtonsCameraFragment");
        // Per the saved order, quickbutton_layout1 holds Gate, the first button.
        View first = host.find("quickbutton_layout1").findViewById(R.id.buttonQuickButtonLayout);
        float third = host.find("relativeLayoutQuickButtonsCameraFragment").getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // Touch down, then idle past the long-press timeout plus 100 ms so the hold counts as a
        // long press. The finger then moves and lifts one third of the strip's width along.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, third, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, third, 10, 0));
        host.settle();
        // The drag swaps the order, from Gate, Garage Arm to Garage Arm, Gate.
        assertEquals("Garage Arm, Gate", saved());
    }

    @Test
    public void aPanicQuickButtonHeldSendsAPanic() throws Exception {
        choose("Panic button");
        View panic = host.find("Panic button");
        View button = ((View) panic.getParent()).findViewById(R.id.buttonQuickButtonLayout);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The button is held for 3500 ms of main-looper time. The release takes the current
        // uptime, so the event's duration matches the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        host.settle();
        // buttonSendNow confirms the panic. The alarm is then expected on partition index 0.
        host.tap("buttonSendNow");
        assertEquals(1, host.cloud.state().site(101).getJSONObject("panel").getJSONArray("partitions").getJSONObject(0).getInt("alarmState"));
    }

    @Test
    public void aPartitionArmThePanelRefusesIsReported() throws Exception {
        choose("Garage Arm");
        // The panel is marked offline in the cloud state before the press, so the arm request
        // meets an offline panel and the error dialog must show panel_offline_error.
        host.cloud.state().site(101).getJSONObject("panel").put("online", false);
        press("Garage Arm");
        TextView message = (TextView) host.find("textViewMessageDialogErrorMessage");
        assertNotNull(host.screen(), message);
        assertEquals(host.top().getString(R.string.panel_offline_error), message.getText().toString());
    }
}
