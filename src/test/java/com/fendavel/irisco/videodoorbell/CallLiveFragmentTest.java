/*
 * Drives the doorbell live view through the app host, with the doorbell cloud and device objects
 * from the stub packages. Each of the first three tests opens site Home through DoorbellJobs, taps
 * the first doorbell and waits in real time for the picture. It then exercises talk, the snapshot,
 * clip recording or the storage prompt, and always stops the host in finally. The last test builds
 * a DoorbellRecorder directly by reflection to check which sound format goes into a clip.
 */
package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.videodoorbell.media.DoorbellRecorder;
import com.fendavel.irisco.videodoorbell.media.DoorbellVideoSurface;
import com.norvevia.c2c.PayloadType;
import com.norvevia.ntilmpeg.mp4.extras.MP4VideoInfo;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
            // talkBytes is read before the call starts, so the later wait passes only once new
            // talk bytes have reached the device.
            int talk = doorbell.talkBytes;
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            assertNotNull(((DoorbellVideoSurface) host.find("surface_view_id")).getBitmap());
            DoorbellJobs.waitFor(host, "talk reaches the doorbell", () -> doorbell.talkBytes > talk);
            // iv_drop ends the call; finding the doorbell list again shows that the live view has
            // closed.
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

            // Clips are looked for in the HomeGuard folder of the app's external storage. The
            // count below expects exactly one .mp4 there after one start and stop.
            File folder = new File(RiscoAppEnvironment.getExternalStorageDirectory(), "HomeGuard");
            host.tap("iv_record");
            // tv_record_timer is found only while recording, so waiting for it to appear and then
            // vanish marks the start and the stop.
            DoorbellJobs.waitFor(host, "recording", () -> host.find("tv_record_timer") != null);
            host.tap("iv_record");
            DoorbellJobs.waitFor(host, "recording stopped", () -> host.find("tv_record_timer") == null);
            File[] clips = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
            assertEquals(1, clips.length);
            // ISO-8859-1 maps each byte to one char, so the file's box and sample-entry tags can
            // be found as plain text: the movie header, the H.264 video and the sound track.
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
            // Storage is denied after openSite granted it. The first snapshot therefore has to go
            // through the permission prompt, and tapping Allow lets it complete.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            host.tap("iv_photo");
            host.tap("Allow");
            DoorbellJobs.waitFor(host, "snapshot saved", () -> host.find("Image saved") != null);
            host.tap("buttonOkDialogErrorMessage");
            // After the prompt and the save, the photo button must be usable again.
            assertTrue(host.find("iv_photo").isEnabled());
        } finally {
            host.stop();
        }
    }

    /** AAC sound handed to the recorder as bytes, as the decoded sound is while recording, goes into the clip as AAC. */
    @Test
    public void aacSoundIsRecordedAsAac() throws Exception {
        AppHost host = AppHost.start();
        try {
            // The no-argument constructor isn't reachable from here, so reflection builds a
            // recorder outside any call.
            Constructor<DoorbellRecorder> constructor = DoorbellRecorder.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            DoorbellRecorder recorder = constructor.newInstance();
            // Recording needs video info, which the live view would normally set; here it is put
            // straight into the field.
            ReflectionHelpers.setField(recorder, "mMP4VideoInfo", new MP4VideoInfo(1, 320, 240, 10));
            byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x01, 0x7F, (byte) 0xFC, 1, 2, 3};
            recorder.writeAudio(adts, adts.length, 0, PayloadType.AAC, 8000, 1);
            AtomicBoolean started = new AtomicBoolean();
            recorder.startRecord((success, error) -> started.set(success));
            // startRecord answers through a callback. The loop waits up to 50 × 100 ms = 5 s,
            // idling the main looper each round so that a callback posted there can run.
            for (int i = 0; i < 50 && !started.get(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(started.get());
            recorder.writeAudio(adts, adts.length, 64, PayloadType.AAC, 8000, 1);
            recorder.stopRecord(null);
            // The clip's file is read from its field after stopRecord; an mp4a entry in it shows
            // the sound was stored as AAC.
            File clip = ReflectionHelpers.getField(recorder, "mMP4RecordFile");
            assertTrue(new String(Files.readAllBytes(clip.toPath()), StandardCharsets.ISO_8859_1).contains("mp4a"));
        } finally {
            host.stop();
        }
    }
}
