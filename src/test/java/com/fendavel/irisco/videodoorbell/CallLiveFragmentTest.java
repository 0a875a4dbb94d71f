package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoSurface;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.host.AppHost;

/** The doorbell's live view opened from the doorbell list: picture, talk, snapshot, clip. */
@RunWith(RobolectricTestRunner.class)
public class CallLiveFragmentTest {

    @Test
    public void liveViewShowsThePictureAndSendsTalk() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            int talk = doorbell.talkBytes;
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            assertNotNull(((DoorbellVideoSurface) host.find("surface_view_id")).getBitmap());
            DoorbellJobs.waitFor(host, "talk reaches the doorbell", () -> doorbell.talkBytes > talk);
            host.tap("iv_drop");
            assertTrue(host.find("recyclerViewCamerasFragment") != null);
        } finally {
            host.stop();
        }
    }

    @Test
    public void snapshotAndClipAreSaved() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            host.tap("iv_photo");
            DoorbellJobs.waitFor(host, "snapshot saved", () -> host.find("Image saved") != null);
            host.tap("buttonOkDialogErrorMessage");

            File folder = new File(RiscoAppEnvironment.getExternalStorageDirectory(), "HomeGuard");
            host.tap("iv_record");
            DoorbellJobs.waitFor(host, "recording", () -> host.find("tv_record_timer") != null);
            host.tap("iv_record");
            DoorbellJobs.waitFor(host, "recording stopped", () -> host.find("tv_record_timer") == null);
            File[] clips = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
            assertEquals(1, clips.length);
            String mp4 = new String(Files.readAllBytes(clips[0].toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(mp4.contains("moov") && mp4.contains("avc1") && mp4.contains("sowt"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void firstSnapshotIsTakenOnceStorageIsAllowed() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            host.tap("iv_photo");
            host.tap("Allow");
            DoorbellJobs.waitFor(host, "snapshot saved", () -> host.find("Image saved") != null);
            host.tap("buttonOkDialogErrorMessage");
            assertTrue(host.find("iv_photo").isEnabled());
        } finally {
            host.stop();
        }
    }
}
