// Stand-in for the Dahua PlaySDK (com.company.PlaySDK.IPlaySDK): the video player and decoder of the camera SDK.
package com.company.PlaySDK;

import android.view.Surface;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Player ports that read {@link StandInFrame} streams instead of decoding video: a stream port takes what
 * PLAYInputData feeds it, a file port reads a file of frames and "plays" it at the pace of the frames' times.
 * Each frame that plays counts as shown: the display and decode callbacks get it, OSD-time queries answer its
 * time, picture captures write a placeholder JPEG, and a data recording gets the frame bytes. Nothing is drawn.
 */
public final class IPlaySDK {

    private static final int TALK_PORT_FIRST = 99, TALK_PORT_LAST = 100, PORT_MAX = 500;
    private static final Map<Integer, Port> ports = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "PlaySDK stand-in");
        t.setDaemon(true);
        return t;
    });

    private IPlaySDK() {
    }

    /** One player port: a stream or an opened file, with its callbacks, recorder and last shown frame. */
    private static final class Port {
        final int number;
        List<byte[]> fileFrames;
        long[] fileTimes;
        int index;
        long clock;
        boolean playing, paused, ended;
        int speed = 1;
        byte[] pending = new byte[0];
        byte[] lastFrame;
        IPlaySDKCallBack.fDisplayCBFun display;
        IPlaySDKCallBack.fVisibleDecCBFun visible;
        IPlaySDKCallBack.fpFileEndCBFun fileEnd;
        OutputStream record;
        ScheduledFuture<?> task;

        Port(int number) {
            this.number = number;
        }
    }

    /** The lowest port not in use (99 and 100 stay for talk); 0 when none is free. */
    public static synchronized int PLAYGetFreePort() {
        for (int p = 1; p <= PORT_MAX; p++) {
            if ((p < TALK_PORT_FIRST || p > TALK_PORT_LAST) && !ports.containsKey(p)) {
                ports.put(p, new Port(p));
                return p;
            }
        }
        return 0;
    }

    public static int PLAYOpenStream(int port, byte[] head, int headLength, int bufferSize) {
        if (port <= 0) return 0;
        ports.put(port, new Port(port));
        return 1;
    }

    public static int PLAYSetStreamOpenMode(int port, int mode) {
        return 1;
    }

    /** Opens a file of frames; a file that is not one plays as a single picture. 0 when it cannot be read. */
    public static int PLAYOpenFile(int port, String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return 0;
        }
        Port p = new Port(port);
        p.fileFrames = new ArrayList<>();
        for (int i = 0; i + StandInFrame.SIZE <= bytes.length; i += StandInFrame.SIZE) {
            if (StandInFrame.isFrame(bytes, i)) {
                byte[] frame = new byte[StandInFrame.SIZE];
                System.arraycopy(bytes, i, frame, 0, frame.length);
                p.fileFrames.add(frame);
            }
        }
        if (p.fileFrames.isEmpty()) p.fileFrames.add(bytes);
        p.fileTimes = new long[p.fileFrames.size()];
        for (int i = 0; i < p.fileTimes.length; i++) {
            p.fileTimes[i] = p.fileFrames.get(i).length == StandInFrame.SIZE
                    ? StandInFrame.timeOf(p.fileFrames.get(i)) - StandInFrame.timeOf(p.fileFrames.get(0)) : 0;
        }
        ports.put(port, p);
        return 1;
    }

    public static int PLAYCloseStream(int port) {
        return close(port);
    }

    public static int PLAYCloseFile(int port) {
        return close(port);
    }

    /** Gives the port back to the free ones; 0 when it is not taken. */
    public static int PLAYReleasePort(int port) {
        return close(port);
    }

    public static int PLAYPlay(int port, SurfaceView view) {
        return play(port);
    }

    public static int PLAYPlay(int port, Surface surface) {
        return play(port);
    }

    /** Starts showing what the port gets; a file plays from its position, starting 100 ms later. */
    private static int play(int port) {
        Port p = ports.get(port);
        if (p == null) return 0;
        synchronized (p) {
            p.playing = true;
            p.paused = false;
            p.speed = 1;
            if (p.fileFrames != null && p.task == null) {
                p.ended = false;
                p.clock = p.fileTimes[Math.min(p.index, p.fileTimes.length - 1)];
                p.task = timer.scheduleAtFixedRate(() -> tick(p), 100, 50, TimeUnit.MILLISECONDS);
            }
        }
        return 1;
    }

    /** Moves a playing file on by 50 ms (times its speed) and shows the frames that are due. */
    private static void tick(Port p) {
        List<byte[]> due = new ArrayList<>();
        boolean end = false;
        synchronized (p) {
            if (!p.playing || p.paused) return;
            while (p.index < p.fileFrames.size() && p.fileTimes[p.index] <= p.clock) due.add(p.fileFrames.get(p.index++));
            p.clock += 50L * p.speed;
            if (p.index >= p.fileFrames.size() && !p.ended) {
                p.ended = true;
                end = true;
            }
        }
        for (byte[] frame : due) show(p, frame);
        if (end) {
            IPlaySDKCallBack.fpFileEndCBFun cb = p.fileEnd;
            if (cb != null) cb.invoke(p.number, 0);
        }
    }

    public static int PLAYStop(int port) {
        Port p = ports.get(port);
        if (p == null) return 0;
        synchronized (p) {
            p.playing = false;
            if (p.task != null) p.task.cancel(false);
            p.task = null;
        }
        return 1;
    }

    public static int PLAYPause(int port, short pause) {
        Port p = ports.get(port);
        if (p == null) return 0;
        p.paused = pause == 1;
        return 1;
    }

    /** Plays twice as fast (up to 16 times). */
    public static int PLAYFast(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) return 0;
        p.speed = Math.min(p.speed * 2, 16);
        return 1;
    }

    public static int PLAYPlaySound(int port) {
        return ports.containsKey(port) ? 1 : 0;
    }

    public static int PLAYStopSound() {
        return 1;
    }

    public static int PLAYPlaySoundShare(int port) {
        return ports.containsKey(port) ? 1 : 0;
    }

    public static int PLAYStopSoundShare(int port) {
        return ports.containsKey(port) ? 1 : 0;
    }

    /** Feeds stream bytes; every complete frame in them plays (and is recorded) at once. */
    public static int PLAYInputData(int port, byte[] buffer, int length) {
        Port p = ports.get(port);
        if (p == null || p.fileFrames != null || buffer == null) return 0;
        List<byte[]> frames = new ArrayList<>();
        synchronized (p) {
            byte[] all = new byte[p.pending.length + Math.min(length, buffer.length)];
            System.arraycopy(p.pending, 0, all, 0, p.pending.length);
            System.arraycopy(buffer, 0, all, p.pending.length, all.length - p.pending.length);
            int i = 0;
            while (i + StandInFrame.SIZE <= all.length) {
                if (StandInFrame.isFrame(all, i)) {
                    byte[] frame = new byte[StandInFrame.SIZE];
                    System.arraycopy(all, i, frame, 0, frame.length);
                    frames.add(frame);
                    i += StandInFrame.SIZE;
                } else {
                    i++;
                }
            }
            p.pending = new byte[all.length - i];
            System.arraycopy(all, i, p.pending, 0, p.pending.length);
        }
        for (byte[] frame : frames) {
            record(p, frame);
            if (p.playing && !p.paused) show(p, frame);
        }
        return 1;
    }

    /** Shows a frame as a player does: decoded first (the visible-decode callback), then displayed. */
    private static void show(Port p, byte[] frame) {
        p.lastFrame = frame;
        if (p.fileFrames != null) record(p, frame);
        int sequence = frame.length == StandInFrame.SIZE ? StandInFrame.getInt(frame, 28) : 0;
        IPlaySDKCallBack.fVisibleDecCBFun visible = p.visible;
        if (visible != null) {
            IPlaySDKCallBack.FRAME_INFO info = new IPlaySDKCallBack.FRAME_INFO();
            info.nWidth = StandInFrame.WIDTH;
            info.nHeight = StandInFrame.HEIGHT;
            info.nType = 1;
            visible.invoke(p.number, frame, frame.length, info, 0);
        }
        IPlaySDKCallBack.fDisplayCBFun display = p.display;
        if (display != null) display.invoke(p.number, frame, frame.length, StandInFrame.WIDTH, StandInFrame.HEIGHT, sequence, 1, 0);
    }

    private static void record(Port p, byte[] frame) {
        synchronized (p) {
            if (p.record == null) return;
            try {
                p.record.write(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int PLAYSetDisplayCallBack(int port, IPlaySDKCallBack.fDisplayCBFun callback, long user) {
        Port p = ports.get(port);
        if (p == null) return 0;
        p.display = callback;
        return 1;
    }

    public static int PLAYSetDecodeCallBack(int port, IPlaySDKCallBack.fDecCBFun callback, long user) {
        return ports.containsKey(port) ? 1 : 0;
    }

    public static int PLAYSetVisibleDecCallBack(int port, IPlaySDKCallBack.fVisibleDecCBFun callback, long user) {
        Port p = ports.get(port);
        if (p == null) return 0;
        p.visible = callback;
        return 1;
    }

    public static int PLAYSetFileEndCallBack(int port, IPlaySDKCallBack.fpFileEndCBFun callback, long user) {
        Port p = ports.get(port);
        if (p == null) return 0;
        p.fileEnd = callback;
        return 1;
    }

    /** Records the frames the port plays from now on into file; 0 when the file cannot be written. */
    public static int PLAYStartDataRecord(int port, String file, int type, IPlaySDKCallBack.fRecordErrorCallBack error, long user) {
        Port p = ports.get(port);
        if (p == null) return 0;
        try {
            OutputStream out = new FileOutputStream(file);
            synchronized (p) {
                p.record = out;
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int PLAYStopDataRecord(int port) {
        Port p = ports.get(port);
        if (p == null) return 0;
        synchronized (p) {
            closeRecord(p);
        }
        return 1;
    }

    /** Writes the last shown frame as a (placeholder) JPEG; 0 when nothing has been shown yet. */
    public static int PLAYCatchPic(int port, String path) {
        Port p = ports.get(port);
        if (p == null || p.lastFrame == null) return 0;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(StandInFrame.placeholderJpeg(StandInFrame.WIDTH, StandInFrame.HEIGHT, port));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int PLAYCatchPicEx(int port, String path, int type) {
        return PLAYCatchPic(port, path);
    }

    /** How far a file has played, 0 to 1. */
    public static float PLAYGetPlayPos(int port) {
        Port p = ports.get(port);
        if (p == null || p.fileFrames == null) return 0;
        synchronized (p) {
            return (float) p.index / p.fileFrames.size();
        }
    }

    public static int PLAYSetPlayPos(int port, float position) {
        Port p = ports.get(port);
        if (p == null || p.fileFrames == null) return 0;
        synchronized (p) {
            p.index = Math.max(0, Math.min(p.fileFrames.size() - 1, (int) (position * p.fileFrames.size())));
            p.clock = p.fileTimes[p.index];
            p.ended = false;
        }
        return 1;
    }

    /** A file's length in seconds, from its first to its last frame's time. */
    public static int PLAYGetFileTime(int port) {
        Port p = ports.get(port);
        if (p == null || p.fileFrames == null) return 0;
        return (int) (p.fileTimes[p.fileTimes.length - 1] / 1000) + 1;
    }

    public static int PLAYGetFileTotalFrames(int port) {
        Port p = ports.get(port);
        return p == null || p.fileFrames == null ? 0 : p.fileFrames.size();
    }

    /** Command 1: the OSD time of the last shown frame, six little-endian uint32 (year .. second). */
    public static int PLAYQueryInfo(int port, int command, byte[] buffer, int length, Integer returned) {
        Port p = ports.get(port);
        byte[] frame = p == null ? null : p.lastFrame;
        if (command != 1 || frame == null || frame.length != StandInFrame.SIZE || length < 24) return 0;
        System.arraycopy(frame, 4, buffer, 0, 24);
        StandInFrame.setOut(returned, 24);
        return 1;
    }

    /** Opens the microphone; this machine has none, so no audio is captured. */
    public static int PLAYOpenAudioRecord(IPlaySDKCallBack.pCallFunction callback, int bits, int sampleRate, int bufferLength, long user) {
        return 1;
    }

    public static int PLAYCloseAudioRecord() {
        return 1;
    }

    private static int close(int port) {
        Port p = ports.remove(port);
        if (p == null) return 0;
        synchronized (p) {
            p.playing = false;
            if (p.task != null) p.task.cancel(false);
            closeRecord(p);
        }
        return 1;
    }

    private static void closeRecord(Port p) {
        if (p.record == null) return;
        try {
            p.record.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        p.record = null;
    }
}
