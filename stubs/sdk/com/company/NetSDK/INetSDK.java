// Stand-in for the Dahua NetSDK (com.company.NetSDK.INetSDK): the network SDK of the cameras and recorders.
package com.company.NetSDK;

import com.company.PlaySDK.StandInFrame;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The calls the app makes, answered by the stand-in devices ({@link StandInDevice}) instead of a network: logins
 * check the device's credentials (or, through the P2P proxy, the session token the cloud gave), live streams and
 * playbacks send {@link StandInFrame} frames to the data callbacks from a timer thread, record queries and
 * downloads come from the recorder's recordings, snapshots are placeholder JPEGs, PTZ commands and picture
 * options change the device's state. Failures set the code {@link #GetLastError} returns.
 */
public final class INetSDK {

    /** Codes of {@link #GetLastError}. */
    static final int ERR_PASSWORD = 1, ERR_NO_DEVICE = 2, ERR_HANDLE = 3, ERR_CHANNEL = 4, ERR_UNSUPPORTED = 5, ERR_NO_RECORD = 6;

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, StandInDevice> logins = new ConcurrentHashMap<>();
    private static final Map<Long, Feed> feeds = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "NetSDK stand-in");
        t.setDaemon(true);
        return t;
    });
    private static volatile int lastError;
    private static CB_fDisConnect disconnectCallback;
    private static CB_fSnapRev snapCallback;

    private INetSDK() {
    }

    /** A running live stream, playback, download or talk of one login. */
    private static final class Feed {
        final long handle, login;
        final int channel;
        volatile ScheduledFuture<?> task;
        volatile boolean paused, backward;
        volatile int speed = 1;

        Feed(long login, int channel) {
            this.handle = nextHandle.incrementAndGet();
            this.login = login;
            this.channel = channel;
        }

        void stop() {
            feeds.remove(handle);
            if (task != null) task.cancel(false);
        }
    }

    public static boolean Init(CB_fDisConnect callback) {
        disconnectCallback = callback;
        return true;
    }

    public static void Cleanup() {
        for (Feed f : feeds.values()) f.stop();
        logins.clear();
    }

    public static void SetNetworkParam(NET_PARAM param) {
    }

    public static int GetLastError() {
        return lastError;
    }

    /** Logs in to the device at ip:port; 0 and an error code when there is none or it refuses. */
    public static long LoginEx(String ip, int port, String user, String password, int specCap, Object capParam,
                               NET_DEVICEINFO info, Integer error) {
        return login(ip, port, user, password, specCap, capParam, error);
    }

    /** As {@link #LoginEx}; also tells a recorder's disk count. */
    public static long LoginEx2(String ip, int port, String user, String password, int specCap, Object capParam,
                                NET_DEVICEINFO_Ex info, Integer error) {
        long handle = login(ip, port, user, password, specCap, capParam, error);
        if (handle != 0 && info != null) info.nDiskNum = logins.get(handle).disks;
        return handle;
    }

    private static long login(String ip, int port, String user, String password, int specCap, Object capParam, Integer error) {
        StandInDevice device = StandInDevice.at(ip, port);
        boolean accepted;
        if (device == null) {
            accepted = false;
        } else if (StandInDevice.throughProxy(ip, port)) {
            // Behind the P2P proxy the device takes the cloud's session token instead of a password.
            accepted = (specCap == 19 || specCap == 30) && capParam instanceof String && !((String) capParam).isEmpty();
        } else {
            accepted = device.user != null && device.user.equals(user) && device.pass != null && device.pass.equals(password);
        }
        if (!accepted) {
            fail(device == null ? ERR_NO_DEVICE : ERR_PASSWORD);
            StandInFrame.setOut(error, lastError);
            return 0;
        }
        long handle = nextHandle.incrementAndGet();
        logins.put(handle, device);
        return handle;
    }

    public static boolean Logout(long login) {
        for (Feed f : feeds.values()) if (f.login == login) f.stop();
        return logins.remove(login) != null || fail(ERR_HANDLE);
    }

    // ---- live video ------------------------------------------------------------------------------

    /** Opens the live stream of a channel; its frames go to the callback set by SetRealDataCallBackEx. */
    public static long RealPlayEx(long login, int channel, int type) {
        if (channelOf(login, channel) == null) return 0;
        Feed feed = new Feed(login, channel);
        feeds.put(feed.handle, feed);
        return feed.handle;
    }

    /** Starts sending the stream's frames, five a second (the first one a frame's time later), stamped with the current time. */
    public static boolean SetRealDataCallBackEx(long realHandle, CB_fRealDataCallBackEx callback, int flag) {
        Feed feed = feeds.get(realHandle);
        if (feed == null || callback == null) return fail(ERR_HANDLE);
        if (feed.task != null) feed.task.cancel(false);
        int[] sequence = {0};
        feed.task = timer.scheduleAtFixedRate(() -> {
            byte[] frame = StandInFrame.encode(System.currentTimeMillis(), sequence[0]++);
            callback.invoke(realHandle, 0, frame, frame.length, 0);
        }, 200, 200, TimeUnit.MILLISECONDS);
        return true;
    }

    public static boolean StopRealPlayEx(long realHandle) {
        Feed feed = feeds.get(realHandle);
        if (feed == null) return fail(ERR_HANDLE);
        feed.stop();
        return true;
    }

    // ---- snapshots, PTZ and settings -------------------------------------------------------------

    public static void SetSnapRevCallBack(CB_fSnapRev callback) {
        snapCallback = callback;
    }

    /** Asks for a snapshot of a channel; the JPEG arrives at the snapshot callback shortly after. */
    public static boolean SnapPictureEx(long login, SNAP_PARAMS params) {
        if (channelOf(login, params.Channel) == null) return false;
        CB_fSnapRev callback = snapCallback;
        timer.schedule(() -> {
            byte[] jpeg = StandInFrame.placeholderJpeg(StandInFrame.WIDTH, StandInFrame.HEIGHT, params.Channel);
            if (callback != null) callback.invoke(login, jpeg, jpeg.length, 1, params.CmdSerial);
        }, 100, TimeUnit.MILLISECONDS);
        return true;
    }

    /** Moves a PTZ channel (accepted), goes to a preset it has (10) or stores one (11; the preset in param2). */
    public static boolean SDKPTZControl(long login, int channel, int command, byte param1, byte param2, byte param3, boolean stop) {
        StandInDevice.Channel c = channelOf(login, channel);
        if (c == null) return false;
        if (!c.ptz) return fail(ERR_UNSUPPORTED);
        synchronized (c) {
            if (command == 11) c.presets.add((int) param2);
            return command != 10 || c.presets.contains((int) param2) || fail(ERR_UNSUPPORTED);
        }
    }

    public static boolean SDKPTZControlEx(long login, int channel, int command, int param1, int param2, int param3, boolean stop) {
        StandInDevice.Channel c = channelOf(login, channel);
        return c != null && (c.ptz || fail(ERR_UNSUPPORTED));
    }

    public static boolean QueryProductionDefinition(long login, SDK_PRODUCTION_DEFNITION definition, int waitTime) {
        StandInDevice.Channel c = channelOf(login, 0);
        if (c == null) return false;
        definition.bPtz = c.ptz;
        return true;
    }

    /** Answers "ptz.getCurrentProtocolCaps" with the channel's preset abilities as JSON text. */
    public static boolean QueryNewSystemInfo(long login, String command, int channel, char[] out, Integer error, int waitTime) {
        StandInDevice.Channel c = channelOf(login, channel);
        if (c == null) return false;
        if (!"ptz.getCurrentProtocolCaps".equals(command)) return fail(ERR_UNSUPPORTED);
        return text("{\"params\":{\"caps\":{\"Preset\":" + c.ptz + ",\"PresetMin\":1,\"PresetMax\":" + (c.ptz ? 255 : 0) + "}}}", out, out.length);
    }

    /** State queries: 4 a recorder's disks, 9 the talk formats (G.711A, 16 bit, 8 kHz), 87 the presets of channel 0. */
    public static boolean QueryDevState(long login, int type, Object out, int waitTime) {
        StandInDevice device = logins.get(login);
        if (device == null) return fail(ERR_HANDLE);
        if (type == 4 && out instanceof SDK_HARDDISK_STATE) {
            ((SDK_HARDDISK_STATE) out).dwDiskNum = device.disks;
        } else if (type == 9 && out instanceof SDKDEV_TALKFORMAT_LIST && !device.recorder) {
            SDKDEV_TALKFORMAT_LIST.Format f = ((SDKDEV_TALKFORMAT_LIST) out).type[0];
            f.encodeType = 2;
            f.nAudioBit = 16;
            f.dwSampleRate = 8000;
        } else if (type == 87 && out instanceof NET_PTZ_PRESET_LIST && device.channel(0) != null) {
            NET_PTZ_PRESET_LIST list = (NET_PTZ_PRESET_LIST) out;
            synchronized (device.channel(0)) {
                list.dwRetPresetNum = device.channel(0).presets.size();
                int i = 0;
                for (int preset : device.channel(0).presets) {
                    if (i < list.pstuPtzPorsetList.length) list.pstuPtzPorsetList[i++].nIndex = preset;
                }
            }
        } else {
            return fail(ERR_UNSUPPORTED);
        }
        return true;
    }

    /** The channel's "Encode" (picture size) or "VideoInOptions" (rotation, mirror) settings as JSON text. */
    public static boolean GetNewDevConfig(long login, String command, int channel, char[] out, int outLength, Integer error, int waitTime) {
        StandInDevice.Channel c = channelOf(login, channel);
        if (c == null) return false;
        if ("Encode".equals(command)) return text("{\"Width\":" + c.width + ",\"Height\":" + c.height + "}", out, outLength);
        if ("VideoInOptions".equals(command)) return text(c.options, out, outLength);
        return fail(ERR_UNSUPPORTED);
    }

    /** Stores the channel's "VideoInOptions" from JSON text (as PacketData writes it). */
    public static boolean SetNewDevConfig(long login, String command, int channel, char[] in, long length, Integer error, int restart, int waitTime) {
        StandInDevice.Channel c = channelOf(login, channel);
        if (c == null) return false;
        if (!"VideoInOptions".equals(command)) return fail(ERR_UNSUPPORTED);
        try {
            c.options = new JSONObject(string(in)).toString();
            return true;
        } catch (Exception e) {
            return fail(ERR_UNSUPPORTED);
        }
    }

    /** Reads settings text into CFG_ENCODE_INFO or CFG_VIDEO_IN_OPTIONS. */
    public static boolean ParseData(String command, char[] in, Object out, Object reserved) {
        try {
            JSONObject o = new JSONObject(string(in));
            if (out instanceof CFG_ENCODE_INFO) {
                CFG_ENCODE_INFO info = (CFG_ENCODE_INFO) out;
                info.nValidCountMainStream = 1;
                info.stuMainStream = new CFG_ENCODE_INFO.Stream[]{new CFG_ENCODE_INFO.Stream()};
                info.stuMainStream[0].stuVideoFormat.nWidth = o.getInt("Width");
                info.stuMainStream[0].stuVideoFormat.nHeight = o.getInt("Height");
                return true;
            }
            if (out instanceof CFG_VIDEO_IN_OPTIONS) {
                CFG_VIDEO_IN_OPTIONS opts = (CFG_VIDEO_IN_OPTIONS) out;
                opts.byRotate90 = (byte) o.getInt("Rotate90");
                opts.bMirror = o.getBoolean("Mirror");
                opts.stuNightOptions.byRotate90 = (byte) o.getJSONObject("NightOptions").getInt("Rotate90");
                opts.stuNightOptions.bMirror = o.getJSONObject("NightOptions").getBoolean("Mirror");
                opts.stuNormalOptions.byRotate90 = (byte) o.getJSONObject("NormalOptions").getInt("Rotate90");
                opts.stuNormalOptions.bMirror = o.getJSONObject("NormalOptions").getBoolean("Mirror");
                return true;
            }
        } catch (Exception e) {
            return fail(ERR_UNSUPPORTED);
        }
        return fail(ERR_UNSUPPORTED);
    }

    /** Writes CFG_VIDEO_IN_OPTIONS as settings text. */
    public static boolean PacketData(String command, Object in, char[] out, int outLength) {
        if (!(in instanceof CFG_VIDEO_IN_OPTIONS)) return fail(ERR_UNSUPPORTED);
        CFG_VIDEO_IN_OPTIONS o = (CFG_VIDEO_IN_OPTIONS) in;
        return text("{\"Rotate90\":" + o.byRotate90 + ",\"Mirror\":" + o.bMirror
                + ",\"NightOptions\":{\"Rotate90\":" + o.stuNightOptions.byRotate90 + ",\"Mirror\":" + o.stuNightOptions.bMirror
                + "},\"NormalOptions\":{\"Rotate90\":" + o.stuNormalOptions.byRotate90 + ",\"Mirror\":" + o.stuNormalOptions.bMirror + "}}",
                out, outLength);
    }

    public static boolean SetDeviceMode(long login, int mode, Object value) {
        return logins.containsKey(login) || fail(ERR_HANDLE);
    }

    // ---- talk ------------------------------------------------------------------------------------

    /** Opens talk with a camera (recorders have none); the device takes what TalkSendData sends. */
    public static long StartTalkEx(long login, CB_pfAudioDataCallBack callback) {
        StandInDevice device = logins.get(login);
        if (device == null || device.recorder) {
            fail(device == null ? ERR_HANDLE : ERR_UNSUPPORTED);
            return 0;
        }
        Feed feed = new Feed(login, 0);
        feeds.put(feed.handle, feed);
        return feed.handle;
    }

    public static long TalkSendData(long talkHandle, byte[] data) {
        return feeds.containsKey(talkHandle) && data != null ? data.length : -1;
    }

    public static boolean StopTalkEx(long talkHandle) {
        return StopRealPlayEx(talkHandle);
    }

    /** G.711 A-law: 16-bit little-endian PCM in, one byte per sample out; returns the bytes written. */
    public static int g711aEncode(byte[] in, byte[] out, int length) {
        int n = Math.min(length / 2, out.length);
        for (int i = 0; i < n; i++) {
            int pcm = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
            int sign = pcm >= 0 ? 0x80 : 0;
            int magnitude = Math.min(pcm >= 0 ? pcm : -pcm - 1, 32767) >> 3;
            int segment = 0;
            while (segment < 7 && magnitude >= (32 << segment)) segment++;
            int mantissa = segment == 0 ? (magnitude >> 1) & 0x0f : (magnitude >> segment) & 0x0f;
            out[i] = (byte) ((sign | (segment << 4) | mantissa) ^ 0x55);
        }
        return n;
    }

    /** G.711 mu-law: 16-bit little-endian PCM in, one byte per sample out; returns the bytes written. */
    public static int g711uEncode(byte[] in, byte[] out, int length) {
        int n = Math.min(length / 2, out.length);
        for (int i = 0; i < n; i++) {
            int pcm = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
            int sign = pcm < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(pcm), 32635) + 0x84;
            int segment = 7;
            for (int mask = 0x4000; (magnitude & mask) == 0 && segment > 0; mask >>= 1) segment--;
            int mantissa = (magnitude >> (segment + 3)) & 0x0f;
            out[i] = (byte) ~(sign | (segment << 4) | mantissa);
        }
        return n;
    }

    // ---- recordings ------------------------------------------------------------------------------

    /**
     * Fills out with the recordings of a channel between start and end (as many as fit) and sets count to how
     * many were written.
     */
    public static boolean QueryRecordFile(long login, int channel, int type, NET_TIME start, NET_TIME end, String cardId,
                                          NET_RECORDFILE_INFO[] out, Integer count, int waitTime, boolean byTime) {
        if (channelOf(login, channel) == null) return false;
        List<long[]> spans = logins.get(login).recorded(channel, millis(start), millis(end));
        int n = Math.min(spans.size(), out.length);
        for (int i = 0; i < n; i++) {
            setTime(out[i].starttime, spans.get(i)[0]);
            setTime(out[i].endtime, spans.get(i)[1]);
        }
        StandInFrame.setOut(count, n);
        return true;
    }

    /** Plays back what a channel recorded between start and end: one frame per recorded second, in real time. */
    public static long PlayBackByTimeEx(long login, int channel, NET_TIME start, NET_TIME end,
                                        CB_fDownLoadPosCallBack position, CB_fDataCallBack data) {
        if (channelOf(login, channel) == null) return 0;
        return playback(login, channel, logins.get(login).recorded(channel, millis(start), millis(end)), position, data);
    }

    /** Plays back one recording found by QueryRecordFile. */
    public static long PlayBackByRecordFileEx(long login, NET_RECORDFILE_INFO record, CB_fDownLoadPosCallBack position,
                                              CB_fDataCallBack data) {
        if (!logins.containsKey(login) || record == null) {
            fail(ERR_HANDLE);
            return 0;
        }
        return playback(login, -1, Collections.singletonList(new long[]{millis(record.starttime), millis(record.endtime)}), position, data);
    }

    private static long playback(long login, int channel, List<long[]> spans, CB_fDownLoadPosCallBack position, CB_fDataCallBack data) {
        if (spans.isEmpty()) {
            fail(ERR_NO_RECORD);
            return 0;
        }
        Feed feed = new Feed(login, channel);
        feeds.put(feed.handle, feed);
        int total = 0;
        for (long[] s : spans) total += (int) ((s[1] - s[0]) / 1000 + 1);
        final int frames = total;
        // Ticks every 50 ms; each tick moves play time on by 50 ms times the speed, and a frame goes out for
        // each recorded second passed.
        long[] state = {0, 1000}; // {frame index, ms of play time gathered}: the first frame goes out at once
        feed.task = timer.scheduleAtFixedRate(() -> {
            if (feed.paused) return;
            state[1] += 50L * feed.speed;
            while (state[1] >= 1000) {
                state[1] -= 1000;
                if (state[0] < 0 || state[0] >= frames) {
                    feed.stop();
                    if (position != null) position.invoke(feed.handle, frames, -1);
                    return;
                }
                byte[] frame = StandInFrame.encode(timeOfFrame(spans, (int) state[0]), (int) state[0]);
                if (data != null) data.invoke(feed.handle, 0, frame, frame.length);
                if (position != null) position.invoke(feed.handle, frames, (int) state[0]);
                state[0] += feed.backward ? -1 : 1;
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        return feed.handle;
    }

    public static boolean PausePlayBack(long handle, boolean pause) {
        Feed feed = feeds.get(handle);
        if (feed == null) return fail(ERR_HANDLE);
        feed.paused = pause;
        return true;
    }

    public static boolean FastPlayBack(long handle) {
        Feed feed = feeds.get(handle);
        if (feed == null) return fail(ERR_HANDLE);
        feed.speed = Math.min(feed.speed * 2, 32);
        return true;
    }

    public static boolean NormalPlayBack(long handle) {
        Feed feed = feeds.get(handle);
        if (feed == null) return fail(ERR_HANDLE);
        feed.speed = 1;
        feed.backward = false;
        return true;
    }

    /** Plays the playback backwards (true) or forwards again (false). */
    public static boolean PlayBackControlDirection(long handle, boolean backward) {
        Feed feed = feeds.get(handle);
        if (feed == null) return fail(ERR_HANDLE);
        feed.backward = backward;
        return true;
    }

    public static boolean StopPlayBack(long handle) {
        return StopRealPlayEx(handle);
    }

    /** Writes one recording to file; progress (KiB) goes to the callback, and -1 once the file is complete. */
    public static long DownloadByRecordFileEx(long login, NET_RECORDFILE_INFO record, String file, CB_fDownLoadPosCallBack callback,
                                              Object reserved1, Object reserved2) {
        if (!logins.containsKey(login) || record == null) {
            fail(ERR_HANDLE);
            return 0;
        }
        List<long[]> spans = Collections.singletonList(new long[]{millis(record.starttime), millis(record.endtime)});
        return download(login, spans, file, (h, total, done) -> callback.invoke(h, total, done));
    }

    /** Writes what a channel recorded between start and end to file; 0 when nothing was recorded then. */
    public static long DownloadByTimeEx(long login, int channel, int type, NET_TIME start, NET_TIME end, String file,
                                        CB_fTimeDownLoadPosCallBack callback, Object reserved1, Object reserved2) {
        if (channelOf(login, channel) == null) return 0;
        List<long[]> spans = logins.get(login).recorded(channel, millis(start), millis(end));
        NET_RECORDFILE_INFO info = new NET_RECORDFILE_INFO();
        if (!spans.isEmpty()) {
            setTime(info.starttime, spans.get(0)[0]);
            setTime(info.endtime, spans.get(spans.size() - 1)[1]);
        }
        return download(login, spans, file, (h, total, done) -> callback.invoke(h, total, done, 0, info));
    }

    private interface Progress {
        void invoke(long handle, int total, int done);
    }

    private static long download(long login, List<long[]> spans, String file, Progress progress) {
        if (spans.isEmpty()) {
            fail(ERR_NO_RECORD);
            return 0;
        }
        Feed feed = new Feed(login, -1);
        feeds.put(feed.handle, feed);
        int frames = 0;
        for (long[] s : spans) frames += (int) ((s[1] - s[0]) / 1000 + 1);
        final int count = frames;
        final int totalKib = (count * StandInFrame.SIZE + 1023) / 1024;
        feed.task = timer.schedule(() -> {
            try (OutputStream out = new FileOutputStream(file)) {
                for (int i = 0; i < count && feeds.containsKey(feed.handle); i++) {
                    out.write(StandInFrame.encode(timeOfFrame(spans, i), i));
                    int doneKib = (i + 1) * StandInFrame.SIZE / 1024;
                    if (i % 240 == 0 && doneKib < totalKib) progress.invoke(feed.handle, totalKib, doneKib);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (feeds.remove(feed.handle) != null) progress.invoke(feed.handle, totalKib, -1);
        }, 50, TimeUnit.MILLISECONDS);
        return feed.handle;
    }

    public static boolean StopDownload(long handle) {
        return StopRealPlayEx(handle);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The channel of a login's device, or null with the error code set. */
    private static StandInDevice.Channel channelOf(long login, int channel) {
        StandInDevice device = logins.get(login);
        if (device == null) {
            fail(ERR_HANDLE);
            return null;
        }
        StandInDevice.Channel c = device.channel(channel);
        if (c == null) fail(ERR_CHANNEL);
        return c;
    }

    private static boolean fail(int code) {
        lastError = code;
        return false;
    }

    /** The time of the index-th recorded second across spans. */
    private static long timeOfFrame(List<long[]> spans, int index) {
        for (long[] s : spans) {
            int n = (int) ((s[1] - s[0]) / 1000 + 1);
            if (index < n) return s[0] + index * 1000L;
            index -= n;
        }
        return spans.get(spans.size() - 1)[1];
    }

    private static long millis(NET_TIME t) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((int) t.dwYear, (int) t.dwMonth - 1, (int) t.dwDay, (int) t.dwHour, (int) t.dwMinute, (int) t.dwSecond);
        return c.getTimeInMillis();
    }

    private static void setTime(NET_TIME t, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        t.setTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** Copies text into a settings buffer, zero-terminated; false when it does not fit. */
    private static boolean text(String s, char[] out, int outLength) {
        if (s.length() >= Math.min(outLength, out.length)) return fail(ERR_UNSUPPORTED);
        s.getChars(0, s.length(), out, 0);
        out[s.length()] = 0;
        return true;
    }

    /** A settings buffer up to its first zero. */
    private static String string(char[] in) {
        int n = 0;
        while (n < in.length && in[n] != 0) n++;
        return new String(in, 0, n);
    }
}
