/*
 * Drives the recorder screens past the live gallery through helpers inherited from CameraJobs
 * (host, tapRow, waitFor, shown, text). Each test reaches the gallery through openRecorder. Most
 * then open a camera's player through openPlayer and work its slider, manual time, calendar or
 * download window; the last test uses the settings menu instead. Checks read either the views on
 * screen or the cloud's stored JSON state, and every wait goes through waitFor with a limit, so
 * steps never assume a screen has already loaded.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.RiscoPlaybackTimerSlider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The recorder's jobs past the live gallery: playback gallery and player, download, the NVR admin password. */
@RunWith(RobolectricTestRunner.class)
public class NvrPlaybackTest extends CameraJobs {

    /** Opens the recorder's gallery from the drawer's list. */
    private void openRecorder() {
        host.menu(host.top().getString(R.string.menu_video_recorder));
        tapRow("recyclerViewNVRsFragment", "detectorName", "Recorder");
        // Waits for the pager both to be shown and to have its adapter set, so the later steps
        // that tap tiles inside it find pages to tap.
        waitFor("live gallery", 30, () -> shown("viewPagerGalleryFragment") && ((ViewPager) host.find("viewPagerGalleryFragment")).getAdapter() != null);
    }

    /** Opens the playback gallery and the player of its first camera. */
    private void openPlayer() {
        // view1GalleryFragment is the first tile. downloadSavesARangeWithinOneRecording calls the
        // overload with view2GalleryFragment for the Back yard camera instead.
        openPlayer("view1GalleryFragment");
    }

    /** Opens the playback gallery and the player of the camera on this tile. */
    private void openPlayer(String tile) {
        openRecorder();
        host.tap("textViewPlaybackGalleryFragment");
        // The tile must be on screen before it is tapped. The play button appearing marks the
        // player as open, and callers tap it next or rely on its screen.
        waitFor("playback gallery", 30, () -> shown(tile));
        host.tap(tile);
        waitFor("player", 10, () -> shown("imageButtonPlayCameraPlaybackFragment"));
    }

    /** Types 08:30:00 as the time to play from. */
    private void playFromHalfPastEight() {
        host.tap("tv_manullay");
        // Each digit goes into its own field, tens first, so the six entries 0,8,3,0,0,0 read
        // 08:30:00. buttonSet is tapped only once all six are filled.
        String[] digits = {"0", "8", "3", "0", "0", "0"};
        String[] fields = {"et_hour_1", "et_hour_2", "et_min_1", "et_min_2", "et_sec_1", "et_sec_2"};
        for (int i = 0; i < fields.length; i++) host.type(fields[i], digits[i]);
        host.tap("buttonSet");
    }

    /** Playing a recording moves its time on the slider by the seconds that pass, within the same file. */
    @Test
    public void playingARecordingMovesItsTimeOnTheSlider() {
        openPlayer();
        RiscoPlaybackTimerSlider slider = (RiscoPlaybackTimerSlider) host.find("riscoPlaybackTimerSliderCameraPlaybackFragment");
        host.tap("imageButtonPlayCameraPlaybackFragment");
        // A pointer minute above zero is taken as the sign that playback has begun, together with
        // the loading overlay being gone.
        waitFor("playing", 30, () -> !shown("rl_progressLoading") && slider.getMinuteAtPointer() > 0);
        float start = slider.getMinuteAtPointer();
        host.idle(5000);
        // The pointer is in minutes, so the difference is multiplied by 60 to give seconds. After
        // idling 5000 ms, a move of about 0.083 minutes gives about 5 s. The bounds 4 to 30 allow
        // for timing slack but reject a jump of the pointer elsewhere.
        float moved = (slider.getMinuteAtPointer() - start) * 60;
        assertTrue("moved " + moved + " s", moved >= 4 && moved < 30);
    }

    @Test
    public void manualTimeMovesThePlayerToTheTypedTime() {
        openPlayer();
        playFromHalfPastEight();
        TextView time = host.top().findViewById(R.id.textViewTimeCameraPlaybackFragment);
        // The time view shows hours and minutes only, so the typed 08:30:00 is expected as 08:30.
        assertEquals("08:30", time.getText().toString());
    }

    @Test
    public void calendarPicksAnotherDay() {
        openPlayer();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int day = yesterday.get(Calendar.DAY_OF_MONTH);
        host.tap("buttonCalendarCameraPlaybackFragment");
        // The header text before the pick is kept so that the wait below can detect the pick by
        // its change.
        String today = text("textViewDateRiscoDatePicker");
        // Yesterday is the last day of its month only when today is the 1st, and then the picker
        // still shows the current month, so the previous-month arrow is tapped first. For example,
        // on 1 March yesterday is 28 or 29 February, which equals February's actual maximum.
        if (day == yesterday.getActualMaximum(Calendar.DAY_OF_MONTH)) host.tap("imageButtonPreviousRiscoDatePicker");
        host.tap(String.valueOf(day));
        waitFor("the day picked", 10, () -> !today.equals(text("textViewDateRiscoDatePicker")));
        host.tap("buttonOkRiscoDatePicker");
        // The date must begin with the two-digit day and a slash; for example, day 7 gives "07/".
        waitFor("the day's recordings", 30, () -> String.valueOf(text("textViewDateCameraPlaybackFragment")).startsWith(String.format("%02d/", day)));
    }

    @Test
    public void downloadSavesTheChosenRange() {
        openPlayer();
        // the range lies around the pointer, on the recording playing (Save takes no range without one)
        host.tap("imageButtonPlayCameraPlaybackFragment");
        waitFor("playing", 30, () -> !shown("rl_progressLoading"));
        host.tap("buttonDownloadCameraPlaybackFragment");
        // The right handle of the download window is dragged so the window covers a range. Save is
        // checked as enabled before it is tapped.
        host.drag("buttonRightDownloadWindow", 30, 0);
        assertTrue(host.screen(), host.find("buttonSaveCameraPlaybackFragment").isEnabled());
        host.tap("buttonSaveCameraPlaybackFragment");
        waitFor("download complete", 60, () -> host.screen().contains(host.top().getString(R.string.download_complete)));
        host.menu(host.top().getString(R.string.video_clips));
        // After the download, the video clips screen is expected to list at least one event_text
        // row.
        assertTrue(host.screen(), host.find("event_text") != null);
    }

    /** The Back yard camera records now and then (07:15:00 to 07:16:30 first): a range within that recording is saved. */
    @Test
    public void downloadSavesARangeWithinOneRecording() {
        openPlayer("view2GalleryFragment");
        host.tap("buttonDownloadCameraPlaybackFragment");
        host.tap("tv_manullay");
        // Twelve digits fill the From fields and then the To fields, two per unit: 07:15:20 to
        // 07:15:50, inside the 07:15:00 to 07:16:30 recording. No range is dragged here; the typed
        // times set it.
        String[] digits = {"0", "7", "1", "5", "2", "0", "0", "7", "1", "5", "5", "0"};
        String[] fields = {"et_hour_from_1", "et_hour_from_2", "et_min_from_1", "et_min_from_2", "et_sec_from_1", "et_sec_from_2",
                "et_hour_to_1", "et_hour_to_2", "et_min_to_1", "et_min_to_2", "et_sec_to_1", "et_sec_to_2"};
        for (int i = 0; i < fields.length; i++) host.type(fields[i], digits[i]);
        host.tap("buttonSet");
        host.tap("buttonSaveCameraPlaybackFragment");
        waitFor("download complete", 60, () -> host.screen().contains(host.top().getString(R.string.download_complete)));
    }

    @Test
    public void adminPasswordChangesOnTheCloud() throws Exception {
        openRecorder();
        host.tap("imageButtonSettingsGalleryFragment");
        host.tap("textViewNvrChangeInternalPasswordMenuListFragment");
        host.type("editTextPasswordDialogChangePassword", "Recorder2024");
        host.type("editTextConfirmDialogChangePassword", "Recorder2024");
        host.tap("buttonPositiveDialogChangePassword");
        // The first NVR of site 101 is read from the cloud state, to confirm the password was
        // stored there and not only accepted by the dialog.
        JSONObject nvr = host.cloud.state().site(101).getJSONArray("nvrs").getJSONObject(0);
        assertEquals("Recorder2024", nvr.optString("adminPassword"));
        assertTrue(host.screen(), host.screen().contains(host.top().getString(R.string.videoRecorder_internalpassword_change_successfully)));
    }
}
