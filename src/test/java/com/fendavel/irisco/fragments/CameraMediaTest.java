/*
 * Opens cameras through CameraJobs and judges each media job by what shows: the talk indicator, a
 * snapshot image with its save button enabled, the saved message, a non-empty mp4 file, or an
 * event's media in History. CameraJobs' setup grants storage and microphone; two tests deny one of
 * them first, to walk through the phone's permission dialog. Snapshot waits are 20 s for most
 * cameras and 60 s for the PIR camera.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.RiscoCamViewBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The jobs on a camera's media: two-way talk, snapshots (Dahua, NVR, HTTP digest, PIR), saving and recording. */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest extends CameraJobs {

    /** Live view has started when the live button offers to record. */
    private void waitForLive() {
        String record = host.top().getString(R.string.record);
        waitFor("live video", 30, () -> record.equals(text("liveViewButton")));
    }

    /** Takes a picture and waits until the camera's image shows and can be saved. */
    private void snapshot(int seconds) {
        host.tap("takePictureButton");
        // A snapshot counts only when all three hold: the image view has a drawable, the save
        // button is enabled and the image view is shown; otherwise the wait fails after the given
        // seconds.
        waitFor("snapshot", seconds, () -> ((ImageView) host.find("CameraImageView")).getDrawable() != null
                && host.find("saveImageButton").isEnabled() && shown("CameraImageView"));
    }

    @Test
    public void talkOpensAndClosesWithTheCamera() {
        openCamera("Porch camera");
        waitForLive();
        host.tap("imageButtonTalkButtonCameraFragment");
        // Talk is on while the red circle shows; the same button turns it off again.
        waitFor("talking", 10, () -> shown("imageViewTalkRedCircleCameraFragment"));
        host.tap("imageButtonTalkButtonCameraFragment");
        waitFor("talk closed", 10, () -> !shown("imageViewTalkRedCircleCameraFragment"));
    }

    /** The microphone refused on the phone's dialog: talk stays closed and the app asks no more. */
    @Test
    public void talkRefusedTheMicrophoneAsksNoMore() {
        // Denied before the camera opens, so the talk tap brings up the phone's permission dialog,
        // which is answered with Deny; the dialog must not come back.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        openCamera("Porch camera");
        waitForLive();
        host.tap("imageButtonTalkButtonCameraFragment");
        host.tap("Deny");
        org.junit.Assert.assertNull(host.screen(), host.find("Deny"));
        assertTrue(!shown("imageViewTalkRedCircleCameraFragment"));
    }

    @Test
    public void dahuaCameraSnapshot() {
        openCamera("Garage camera");
        waitForLive();
        snapshot(20);
    }

    @Test
    public void nvrChannelSnapshot() {
        openCamera("Driveway camera");
        waitForLive();
        snapshot(20);
    }

    @Test
    public void pirCameraSnapshotThroughTheCloud() {
        openCamera("Hall PIR");
        // No live view is awaited here, so the picture is taken at once, with the longest wait of
        // these tests.
        snapshot(60);
    }

    @Test
    public void aStillImageIsTakenOnlyOnceStorageIsAllowed() {
        // Storage is denied here, although CameraJobs granted it. The first picture tap asks and
        // is refused, so the save button stays disabled. The second tap is allowed, and the
        // snapshot then arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openCamera("Garden camera");
        host.tap("takePictureButton");
        host.tap("Deny");
        assertFalse(host.screen(), host.find("saveImageButton").isEnabled());
        host.tap("takePictureButton");
        host.tap("Allow");
        waitFor("snapshot", 20, () -> host.find("saveImageButton").isEnabled());
    }

    @Test
    public void savedImageGoesToTheGallery() {
        openCamera("Garden camera");
        snapshot(20);
        host.tap("saveImageButton");
        // Success is read from the screen text, not from the gallery itself.
        assertTrue(host.screen(), host.screen().contains(host.top().getString(R.string.save_image_success)));
    }

    @Test
    public void recordingWritesAClip() {
        openCamera("Porch camera");
        waitForLive();
        host.tap("liveViewButton");
        // While recording, the live button shows the stop text; pass(1000) lets about a second go
        // by before it is tapped again.
        waitFor("recording", 10, () -> host.top().getString(R.string.stop).equals(text("liveViewButton")));
        pass(1000);
        host.tap("liveViewButton");
        waitFor("recording stopped", 10, () -> host.top().getString(R.string.record).equals(text("liveViewButton")));
        // The clip folder is found as the parent of the file name that RiscoCamViewBase builds for
        // a new mp4; any non-empty mp4 in it passes.
        File dir = new File(RiscoCamViewBase.getNewFileName(RuntimeEnvironment.getApplication(), "mp4")).getParentFile();
        File[] clips = dir.listFiles((d, name) -> name.endsWith(".mp4") && new File(d, name).length() > 0);
        assertTrue("no clip in " + dir, clips != null && clips.length > 0);
    }

    @Test
    public void eventImagesAndClipFromHistory() {
        // Opens History and taps the Alarm event, whose media opens in the camera screen.
        host.menu(host.top().getString(R.string.nav_drawer_items_4));
        host.tap("Alarm");
        // 1/3 shows that the event's three media items have loaded; row 2, the third, is then
        // tapped to play the clip.
        waitFor("event media", 30, () -> "1/3".equals(text("textViewThumbnailNumbers")));
        waitFor("event image", 30, () -> ((ImageView) host.find("CameraImageView")).getDrawable() != null);
        host.row(2, "recyclerViewCameraFragment");
        waitFor("clip playing", 20, () -> shown("RiscoCamView"));
    }
}
