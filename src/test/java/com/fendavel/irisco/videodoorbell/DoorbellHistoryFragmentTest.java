/*
 * Opens a doorbell's event log from the doorbell list and checks the event list. It covers the
 * counts under each tab, an event opening into the PlayerFragment, and a second page loading once
 * the cloud data holds 100 more events. Each item count is the number of events plus one extra
 * row.
 */
package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.doorbell.DoorbellCloud;
import stub.host.AppHost;

/** A doorbell's events from its cloud: the list, its tabs, more pages, and an event's video. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellHistoryFragmentTest {

    @Test
    public void eventsAreListedAndAnEventOpensItsVideo() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellJobs.tapDoorbell(host, "eventLogIcon");
            DoorbellJobs.waitFor(host, "events", () -> host.find("event_text") != null);
            RecyclerView list = (RecyclerView) host.find("recyclerView");
            // The data file's 3 events plus the extra row. After buttonEnd only 2 of them remain
            // listed; buttonStart brings the full list back.
            assertEquals(3 + 1, list.getAdapter().getItemCount());
            host.tap("buttonEnd");
            assertEquals(2 + 1, list.getAdapter().getItemCount());
            host.tap("buttonStart");

            // All events fit in one page, so no load-more row shows.
            assertEquals(null, host.find("load_more_text_view"));

            host.row(0, "recyclerView");
            // The event's video counts as open once frame_container holds a PlayerFragment.
            DoorbellJobs.waitFor(host, "the event's video", () -> ((FragmentActivity) host.top())
                    .getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlayerFragment);
        } finally {
            host.stop();
        }
    }

    @Test
    public void theLastRowLoadsTheNextPage() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            // 100 more motion events than the data file's 3: more than one page of the app's 100
            JSONArray events = ((JSONObject) ReflectionHelpers.getField(DoorbellCloud.get(), "data")).getJSONArray("events");
            for (int i = 0; i < 100; i++) {
                events.put(new JSONObject().put("cam_account", "VDB0000000001").put("event", 2)
                        .put("ageMinutes", 500 + i).put("session_id", "s-2" + i).put("message", "Motion Detected").put("duration", 5));
            }
            DoorbellJobs.tapDoorbell(host, "eventLogIcon");
            DoorbellJobs.waitFor(host, "events", () -> host.find("event_text") != null);
            RecyclerView list = (RecyclerView) host.find("recyclerView");
            // The first page stops at 100 of the 103 events, plus the extra row.
            assertEquals(100 + 1, list.getAdapter().getItemCount());
            // Position 100 is the last row; scrolling there first gives it a view that row() can
            // tap.
            list.scrollToPosition(100);
            host.settle();
            host.row(100, "recyclerView");
            // The next page brings the 3 remaining events: 103 + 1.
            DoorbellJobs.waitFor(host, "the next page", () -> list.getAdapter().getItemCount() == 103 + 1);
            list.scrollToPosition(103);
            host.settle();
            // With every event loaded, neither the load-more text nor the progress bar remains.
            assertEquals(null, host.find("load_more_text_view"));
            assertEquals(null, host.find("progress_bar"));
        } finally {
            host.stop();
        }
    }
}
