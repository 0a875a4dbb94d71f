/*
 * Signs in and opens site Home before each test, and stops the host after it. The test drives one
 * partition's slider with touch events and checks the result in the server's stored panel and on
 * the view. element picks a row of the security list by position, and partition reads a
 * partition's JSON by its one-based id. drag plays the finger move between them.
 */
package com.fendavel.irisco.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * One partition's slider on the security screen of site Home (House has an open window, Garage
 * is ready), against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityElementLayoutTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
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
        ViewGroup elements = (ViewGroup) host.find("linearLayoutSecurityElements");
        // Rows are the children of linearLayoutSecurityElements in screen order, so index 1 is the
        // second row.
        return (SecurityElementLayout) elements.getChildAt(index);
    }

    private JSONObject partition(int id) throws Exception {
        // Partition ids start at 1 and the JSON array at 0, so id 2 reads entry 1.
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("partitions").getJSONObject(id - 1);
    }

    /** Drags the element's slider with a finger from its place onto the centre of a square. */
    private void drag(SecurityElementLayout element, int squareId) {
        View slider = element.findViewById(R.id.partButton);
        View square = element.findViewById(squareId);
        int[] from = new int[2];
        int[] to = new int[2];
        slider.getLocationOnScreen(from);
        square.getLocationOnScreen(to);
        // The drag runs between the horizontal centres of the slider and the square, in screen
        // coordinates; y stays at 10 throughout.
        float x0 = from[0] + slider.getWidth() / 2f;
        float x1 = to[0] + square.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
        // Four moves cover the distance in quarters, ten milliseconds apart; from x 100 to 300
        // they land at 150, 200, 250 and 300.
        for (int i = 1; i <= 4; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 10, 0));
        }
        // The up event comes 60 ms after down, on the square's centre, and the host settles before
        // any check.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, 10, 0));
        host.settle();
    }

    @Test
    public void draggingTheSliderArmsThatPartitionOnly() throws Exception {
        // Dragging row 1 onto the armed square must set partition 2 to armedState 3 and leave
        // partition 1 at 1, so the drag reaches only that row's partition.
        drag(element(1), R.id.imageElementArmedSquere);
        assertEquals(3, partition(2).getInt("armedState"));
        assertEquals(1, partition(1).getInt("armedState"));
        assertEquals(SecurityElementStatus.ARMED, element(1).getStatus());
    }
}
