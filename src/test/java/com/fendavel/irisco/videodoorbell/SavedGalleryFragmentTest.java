/*
 * Tests the doorbell's saved-media gallery under Robolectric. Each test opens the site and then
 * the doorbell's live view, and looks up the snapshot folder only once the picture shows. It
 * writes a file straight into that folder, opens the gallery with iv_gallery and taps its first
 * item. One test checks that a snapshot is listed and opens the event screen. The other removes a
 * clip from disk after the gallery has listed it, then checks that deleting that entry still gets
 * an answer.
 */
package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.VideoEventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stub.host.AppHost;

/** The saved snapshots of the doorbell on screen, opened from its live view: listed in pages, and one opened. */
@RunWith(RobolectricTestRunner.class)
public class SavedGalleryFragmentTest {

    /** Opens the doorbell's live view until its picture shows; the folder of its saved snapshots. */
    private static File openLiveView(AppHost host) {
        DoorbellJobs.tapDoorbell(host, null);
        DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
        // The folder is found from the app's name and the doorbell's serial, so the test writes
        // where the gallery reads.
        return VideoEventManager.getDoorbellSnapshotsDir(host.top().getString(R.string.name_of_app), "VDB0000000001");
    }

    @Test
    public void savedSnapshotIsListedAndOpened() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            File folder = openLiveView(host);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "vdb_Front_doorbell_20261217_101500.jpeg"))) {
                // Writes real JPEG data, 32 by 24 pixels at quality 90, so the file holds a
                // decodable image rather than empty bytes.
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            host.tap("iv_gallery");
            assertTrue(host.find("vdb_Front_doorbell_20261217_101500.jpeg") != null);
            host.tap("view1GalleryFragment");
            // The check reads the activity's fragment manager for frame_container, not text on
            // screen, so it proves which fragment took the frame.
            assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof DoorbellEventFragment);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aClipGoneSinceTheGalleryListedItStillAnswersItsDelete() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            File folder = openLiveView(host);
            File clip = new File(folder, "vdb_VDB0000000001_2026-12-17_10:16:00.mp4");
            // One byte is written only so that a clip file exists to be listed.
            Files.write(clip.toPath(), new byte[1]);
            host.tap("iv_gallery");
            // The file goes after the gallery has listed it, so the gallery holds an entry whose
            // file no longer exists; assertTrue stops the test if the delete on disk failed.
            assertTrue(clip.delete());
            host.tap("view1GalleryFragment");
            host.tap("deleteImage");
            host.tap("buttonYes");
            // The delete of the vanished clip must still end in an answer, here the General error
            // text, rather than leave the screen waiting.
            DoorbellJobs.waitFor(host, "the delete's answer", () -> host.find("General error") != null);
        } finally {
            host.stop();
        }
    }
}
