// Stand-in for the recording add-on of a libVLC build (com.vlc.lib.RecordEvent).
package com.vlc.lib;

import com.company.PlaySDK.StandInFrame;

import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Records what a playing player shows into a new file in a folder. The stand-in player decodes nothing, so the
 * file gets the plain frames the camera SDK stand-ins use (five a second, stamped with the time).
 */
public class RecordEvent {

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "VLC record stand-in");
        t.setDaemon(true);
        return t;
    });
    private static final Map<MediaPlayer, Recording> recordings = new WeakHashMap<>();

    private static final class Recording {
        OutputStream out;
        ScheduledFuture<?> task;
    }

    /** True while the player plays. */
    public boolean isSuportRecord(MediaPlayer player) {
        return player != null && player.isPlaying();
    }

    /** Starts writing dir/name (or a time-named .mp4 when name is empty); false when it cannot. */
    public boolean startRecord(MediaPlayer player, String dir, String name) {
        if (!isSuportRecord(player)) return false;
        File file = new File(dir, name == null || name.isEmpty() ? System.currentTimeMillis() + ".mp4" : name);
        Recording r = new Recording();
        try {
            r.out = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        int[] sequence = {0};
        r.task = timer.scheduleAtFixedRate(() -> {
            try {
                r.out.write(StandInFrame.encode(System.currentTimeMillis(), sequence[0]++));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
        synchronized (recordings) {
            recordings.put(player, r);
        }
        return true;
    }

    /** Ends the player's recording and closes its file. */
    public boolean stopRecord(MediaPlayer player) {
        Recording r;
        synchronized (recordings) {
            r = recordings.remove(player);
        }
        if (r == null) return false;
        r.task.cancel(false);
        try {
            timer.submit(() -> null).get();
            r.out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
