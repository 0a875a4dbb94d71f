package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.PlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            assertEquals(3 + 1, list.getAdapter().getItemCount());
            host.tap("buttonEnd");
            assertEquals(2 + 1, list.getAdapter().getItemCount());
            host.tap("buttonStart");

            assertEquals(null, host.find("load_more_text_view"));

            host.row(0, "recyclerView");
            DoorbellJobs.waitFor(host, "the event's video", () -> ((FragmentActivity) host.top())
                    .getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlayerFragment);
        } finally {
            host.stop();
        }
    }
}
