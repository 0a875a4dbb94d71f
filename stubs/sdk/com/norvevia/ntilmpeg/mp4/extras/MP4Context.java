// Stand-in for the doorbell SDK's native MP4 writer.
package com.norvevia.ntilmpeg.mp4.extras;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a recording into an MP4 file: H.264 video (Annex-B access units in, length-prefixed
 * samples out) and PCM ('sowt') or AAC (ADTS headers dropped) audio. Samples go into the media
 * data box as they come; {@link #writeDone()} adds the index (moov) that players read.
 */
public class MP4Context {
    private static final int TIMESCALE = 1000;
    private MP4VideoInfo videoInfo;
    private MP4AudioInfo audioInfo;
    private RandomAccessFile file;
    private long mdatStart;
    private byte[] sps;
    private byte[] pps;
    private final Track video = new Track();
    private final Track audio = new Track();

    /** Sizes, times and file offsets of one track's samples (one chunk per write). */
    private static final class Track {
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> offsets = new ArrayList<>();
        final List<Integer> times = new ArrayList<>();
        final List<Integer> samplesPerChunk = new ArrayList<>();
        final List<Integer> keys = new ArrayList<>();
        int samples;
    }

    public static MP4Context getInstance() {
        return new MP4Context();
    }

    public void encoderInit() {
    }

    public void setAudioParam(MP4AudioInfo info) {
        audioInfo = info;
    }

    public void setVideoParam(MP4VideoInfo info) {
        videoInfo = info;
    }

    /** Opens path and starts its media data; returns 0, or -1 when the file cannot be written. */
    public synchronized int createFile(String path, MP4VideoInfo video, MP4AudioInfo audio) {
        videoInfo = video;
        audioInfo = audio;
        try {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            file.write(box("ftyp", ascii("isom"), u32(512), ascii("isomiso2avc1mp41")));
            mdatStart = file.getFilePointer();
            file.write(u32(8));
            file.write(ascii("mdat"));
            return 0;
        } catch (IOException e) {
            file = null;
            return -1;
        }
    }

    /** Adds one access unit; the parameter sets are kept for the index. Returns 0, or -1 on failure. */
    public synchronized int writeH264(byte[] data, int length, int timestamp, boolean key) {
        if (file == null) {
            return -1;
        }
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        int start = nextNal(data, 0, length);
        while (start >= 0) {
            int next = nextNal(data, start, length);
            int end = next < 0 ? length : next - 3;
            while (end > start && data[end - 1] == 0) {
                end--;
            }
            int type = data[start] & 0x1F;
            byte[] nal = java.util.Arrays.copyOfRange(data, start, end);
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            } else {
                sample.write(u32(nal.length), 0, 4);
                sample.write(nal, 0, nal.length);
            }
            start = next;
        }
        if (sample.size() == 0) {
            return 0;
        }
        if (key) {
            video.keys.add(video.samples + 1);
        }
        return append(video, sample.toByteArray(), 1, timestamp);
    }

    /** Adds PCM bytes (16-bit samples). Returns 0, or -1 on failure. */
    public synchronized int writeAudio(byte[] data, int length, int timestamp) {
        if (file == null || audioInfo == null || audioInfo.getCodec() != MP4AudioInfo.CODEC_PCM) {
            return -1;
        }
        int frame = audioInfo.getBytesPerSample() * audioInfo.getChannels();
        return append(audio, java.util.Arrays.copyOf(data, length - length % frame), length / frame, timestamp);
    }

    /** Adds one ADTS AAC frame without its header. Returns 0, or -1 on failure. */
    public synchronized int writeAdtsAAC(byte[] data, int length, int timestamp) {
        if (file == null || length < 7) {
            return -1;
        }
        int header = (data[1] & 1) == 1 ? 7 : 9;
        return append(audio, java.util.Arrays.copyOfRange(data, header, length), 1, timestamp);
    }

    private int append(Track track, byte[] bytes, int samples, int timestamp) {
        try {
            track.offsets.add(file.getFilePointer());
            file.write(bytes);
            track.sizes.add(bytes.length);
            track.samplesPerChunk.add(samples);
            track.times.add(timestamp);
            track.samples += samples;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Ends the media data and writes the index. */
    public synchronized void writeDone() {
        if (file == null) {
            return;
        }
        try {
            long end = file.getFilePointer();
            file.seek(mdatStart);
            file.write(u32((int) (end - mdatStart)));
            file.seek(end);
            List<byte[]> traks = new ArrayList<>();
            long duration = 0;
            if (videoInfo != null && sps != null && pps != null && !video.sizes.isEmpty()) {
                long d = durationMs(video.times, 1000 / Math.max(1, videoInfo.getFps()));
                duration = Math.max(duration, d);
                traks.add(videoTrak(d));
            }
            if (audioInfo != null && !audio.sizes.isEmpty()) {
                long d = audio.samples * 1000L * (audioInfo.getCodec() == MP4AudioInfo.CODEC_AAC ? 1024 : 1)
                        / audioInfo.getSampleRate();
                duration = Math.max(duration, d);
                traks.add(audioTrak(d));
            }
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            moov.write(box("mvhd", u32(0), u32(0), u32(0), u32(TIMESCALE), u32((int) duration), u32(0x00010000),
                    u16(0x0100), new byte[10], matrix(), new byte[24], u32(traks.size() + 1)));
            for (byte[] trak : traks) {
                moov.write(trak);
            }
            file.write(box("moov", moov.toByteArray()));
        } catch (IOException e) {
            // the file stays without an index
        }
    }

    public synchronized void encoderRelease() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        file = null;
    }

    private static long durationMs(List<Integer> times, int frameMs) {
        return (long) times.get(times.size() - 1) - times.get(0) + frameMs;
    }

    private byte[] videoTrak(long duration) throws IOException {
        int w = videoInfo.getWidth(), h = videoInfo.getHeight();
        byte[] avcC = box("avcC", new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1},
                u16(sps.length), sps, new byte[]{1}, u16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], u16(1), new byte[16], u16(w), u16(h), u32(0x00480000),
                u32(0x00480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xFFFF), avcC);
        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        for (int i = 0; i < video.times.size(); i++) {
            int delta = i + 1 < video.times.size() ? video.times.get(i + 1) - video.times.get(i)
                    : 1000 / Math.max(1, videoInfo.getFps());
            stts.write(u32(1));
            stts.write(u32(Math.max(0, delta)));
        }
        ByteArrayOutputStream stss = new ByteArrayOutputStream();
        for (int k : video.keys) {
            stss.write(u32(k));
        }
        byte[] stbl = box("stbl", box("stsd", u32(0), u32(1), avc1),
                box("stts", u32(0), u32(video.times.size()), stts.toByteArray()),
                box("stss", u32(0), u32(video.keys.size()), stss.toByteArray()),
                stsc(video), stsz(video), stco(video));
        byte[] minf = box("minf", box("vmhd", u32(1), new byte[8]), dinf(), stbl);
        return trak(1, duration, TIMESCALE, duration, w, h, "vide", minf, 0);
    }

    private byte[] audioTrak(long durationMs) throws IOException {
        boolean aac = audioInfo.getCodec() == MP4AudioInfo.CODEC_AAC;
        int rate = audioInfo.getSampleRate(), channels = audioInfo.getChannels();
        byte[] entryTail;
        String entryName;
        if (aac) {
            int rateIndex = java.util.Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                    16000, 12000, 11025, 8000).indexOf(rate);
            byte[] config = {(byte) ((2 << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3))};
            byte[] dec = concat(new byte[]{5, 2}, config);
            byte[] dcd = concat(new byte[]{4, (byte) (13 + dec.length), 0x40, 0x15, 0, 0, 0}, u32(0), u32(0), dec);
            byte[] es = concat(new byte[]{3, (byte) (3 + dcd.length + 3), 0, 1, 0}, dcd, new byte[]{6, 1, 2});
            entryTail = box("esds", u32(0), es);
            entryName = "mp4a";
        } else {
            entryTail = new byte[0];
            entryName = "sowt";
        }
        byte[] entry = box(entryName, new byte[6], u16(1), new byte[8], u16(channels), u16(16), u32(0),
                u32(rate << 16), entryTail);
        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        stts.write(u32(audio.samples));
        stts.write(u32(aac ? 1024 : 1));
        byte[] stbl = box("stbl", box("stsd", u32(0), u32(1), entry), box("stts", u32(0), u32(1), stts.toByteArray()),
                stsc(audio), aac ? stsz(audio) : box("stsz", u32(0), u32(audioInfo.getBytesPerSample() * channels),
                        u32(audio.samples)), stco(audio));
        byte[] minf = box("minf", box("smhd", u32(0), u32(0)), dinf(), stbl);
        long mediaDuration = (long) audio.samples * (aac ? 1024 : 1);
        return trak(2, durationMs, rate, mediaDuration, 0, 0, "soun", minf, 0x0100);
    }

    private byte[] trak(int id, long duration, int timescale, long mediaDuration, int w, int h, String handler,
                        byte[] minf, int volume) throws IOException {
        byte[] tkhd = box("tkhd", u32(7), u32(0), u32(0), u32(id), u32(0), u32((int) duration), new byte[8],
                u16(0), u16(0), u16(volume), u16(0), matrix(), u32(w << 16), u32(h << 16));
        byte[] mdhd = box("mdhd", u32(0), u32(0), u32(0), u32(timescale), u32((int) mediaDuration), u16(0x55C4), u16(0));
        byte[] hdlr = box("hdlr", u32(0), u32(0), ascii(handler), new byte[12], ascii("doorbell"), new byte[1]);
        return box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
    }

    private static byte[] dinf() throws IOException {
        return box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1))));
    }

    private static byte[] stsc(Track t) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < t.samplesPerChunk.size(); i++) {
            out.write(u32(i + 1));
            out.write(u32(t.samplesPerChunk.get(i)));
            out.write(u32(1));
        }
        return box("stsc", u32(0), u32(t.samplesPerChunk.size()), out.toByteArray());
    }

    private static byte[] stsz(Track t) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size : t.sizes) {
            out.write(u32(size));
        }
        return box("stsz", u32(0), u32(0), u32(t.sizes.size()), out.toByteArray());
    }

    private static byte[] stco(Track t) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long offset : t.offsets) {
            out.write(u32((int) offset));
        }
        return box("stco", u32(0), u32(t.offsets.size()), out.toByteArray());
    }

    private static int nextNal(byte[] data, int from, int length) {
        for (int i = from; i + 2 < length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                return i + 3 < length ? i + 3 : -1;
            }
        }
        return -1;
    }

    private static byte[] matrix() {
        return concat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length + 8);
        d.write(ascii(type));
        d.write(body);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] u32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }
}
