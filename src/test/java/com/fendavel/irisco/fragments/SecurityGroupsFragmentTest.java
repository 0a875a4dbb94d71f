package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.host.AppHost;

/**
 * The groups screens of site Home (House: groups A and B, its kitchen window open; Garage: groups
 * C and D) against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityGroupsFragmentTest {

    /**
     * A new host is made for every test in setUp and stopped in tearDown, so no state carries from
     * one test to the next.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Order matters: the host starts, the app launches, the owner signs in, then Home is
        // picked with its PIN, so each test begins on that site's security screen.
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private SecurityElementLayout element(int index) {
        // getChildAt returns null for an index past the last row, and a row of another type throws
        // ClassCastException on the cast.
        return (SecurityElementLayout) ((ViewGroup) host.find("linearLayoutSecurityElements")).getChildAt(index);
    }

    private JSONObject partition(int id) throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("partitions").getJSONObject(id - 1);
    }

    /** Moves a finger on the element's slider from its place to the centre of a view (itself for a tap). */
    private void slide(SecurityElementLayout element, int targetId) {
        View slider = element.findViewById(R.id.partButton);
        View target = element.findViewById(targetId);
        int[] from = new int[2];
        int[] to = new int[2];
        slider.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        // Both x values are the views' centres on screen. The y value is fixed at 10 for every
        // event.
        float x0 = from[0] + slider.getWidth() / 2f;
        float x1 = to[0] + target.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
        // For x0 = 100 and x1 = 300 the four moves go to 150, 200, 250 and 300. When the target is
        // the slider itself, x1 equals x0, so no move is sent and the gesture is a tap.
        for (int i = 1; x1 != x0 && i <= 4; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 10, 0));
        }
        // The UP event lands at the target's centre 60 ms after DOWN, after the moves at 10 to 40
        // ms. The settle call then runs before the caller's asserts.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, 10, 0));
        host.settle();
    }

    private JSONObject zone(int id) throws Exception {
        // The same 1-based mapping as partition: zone(3) reads index 2.
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("zones").getJSONObject(id - 1);
    }

    @Test
    public void armingAGroupOfOnePartitionFromItsScreen() throws Exception {
        // A tap on row 1's slider opens the Garage group screen, which the title check confirms.
        slide(element(1), R.id.partButton);
        assertEquals("Garage", host.top().getTitle().toString());
        slide(element(0), R.id.imageElementArmedSquere);
        assertEquals("[2]", partition(2).getJSONArray("armedGroups").toString());
        assertEquals(2, partition(2).getInt("armedState"));
    }

    @Test
    public void aGroupArmsAgainAfterASignInThatFailed() throws Exception {
        slide(element(1), R.id.partButton);
        // the account token has run out, and the cloud refuses the next sign-in once
        RGUser.getInstance().setAuthorizationTokenExpiresAt("2000-01-01T00:00:00", "owner@example.com");
        AtomicBoolean once = new AtomicBoolean(true);
        // getAndSet(false) returns true only on the first call, so only the first login fails with
        // 500. Every later call gets null from the handler.
        host.cloud.route("POST", "/api/auth/login", request -> once.getAndSet(false) ? CloudServer.fail(500, 0, null, null) : null);
        slide(element(0), R.id.imageElementArmedSquere);
        // The arm attempt that hit the failed sign-in shows an error dialog. It is dismissed
        // before the same slide is tried again.
        host.tap("buttonOkDialogErrorMessage");
        slide(element(0), R.id.imageElementArmedSquere);
        assertEquals("[2]", partition(2).getJSONArray("armedGroups").toString());
    }

    @Test
    public void anOpenZoneIsBypassedFromTheNotReadyDialogThenTheGlobalGroupArms() throws Exception {
        host.tap("globalGroupsButton");
        slide(element(0), R.id.imageElementArmedSquere);
        // host.screen() is the JUnit failure message, so a failed check shows what was on screen.
        assertNotNull(host.screen(), host.find("System is not ready"));
        host.tap("Bypass");
        // After Bypass, zone 3 must be bypassed and partition 1 must be armed with group 0.
        assertTrue(zone(3).getBoolean("bypassed"));
        assertEquals("[0]", partition(1).getJSONArray("armedGroups").toString());
    }

    @Test
    public void closingTheNotReadyDialogPutsTheSliderBack() throws Exception {
        host.tap("globalGroupsButton");
        slide(element(0), R.id.imageElementArmedSquere);
        host.tap("alertNegativeButton");
        // Cancelling must return the slider to DISARMED and leave no group armed.
        assertEquals(SecurityElementLayout.SecurityElementStatus.DISARMED, element(0).getStatus());
        assertEquals("[]", partition(1).getJSONArray("armedGroups").toString());
    }

    @Test
    public void aGroupAsksForThePinWhenItIsDue() throws Exception {
        slide(element(1), R.id.partButton);
        // Resetting the PIN entry time makes the next arm ask for the PIN. Nothing is armed until
        // the PIN is confirmed.
        RGSystem.getInstance().resetPINCodeEnterTime();
        slide(element(0), R.id.imageElementArmedSquere);
        assertEquals("[]", partition(2).getJSONArray("armedGroups").toString());
        host.type("editTextDialogPinCode", "1234");
        host.tap("buttonPositiveDialogPinCode");
        assertEquals("[2]", partition(2).getJSONArray("armedGroups").toString());
    }

    @Test
    public void theGroupsScreenDisarmsNothingAndSaysWhere() throws Exception {
        host.tap("globalGroupsButton");
        host.tap("imageDisarmed");
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.disarm_groups_message)));
        // Disarming from the groups screen only shows the message. Partition 1 keeps armedState 1.
        assertEquals(1, partition(1).getInt("armedState"));
    }

    @Test
    public void aRefusedGroupArmTellsWhyAndLinksToTheDetectors() throws Exception {
        zone(5).put("open", true);
        slide(element(1), R.id.partButton);
        slide(element(0), R.id.imageElementArmedSquere);
        assertNotNull(host.screen(), host.find("Arm failed: the group is not ready"));
        TextView link = (TextView) host.find("textViewDetector");
        Spanned text = (Spanned) link.getText();
        // The first ClickableSpan in the detector text is clicked directly. If the text holds no
        // span, indexing the empty array throws.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        host.settle();
        assertTrue(((MainScreen) host.top()).getVisibleFragment() instanceof DetectorsFragment);
        assertNotNull(host.screen(), host.find("Garage door"));
    }
}
