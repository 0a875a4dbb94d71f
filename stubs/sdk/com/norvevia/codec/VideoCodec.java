// Stand-in for the doorbell SDK's native H.264 decoder (grey pictures of the stream's size).
package com.norvevia.codec;

import com.norvevia.c2c.PayloadType;

/**
 * Decodes the doorbell's H.264 stream into RGBA pictures for display. The picture size is read
 * from the stream's sequence parameter set; the Java library has no pixel decoder, so each picture
 * is drawn as an even gray of that size. Pictures before the first parameter set cannot be decoded.
 */
public class VideoCodec {
    private static VideoCodec instance;
    private VideoCallback callback;
    private int width;
    private int height;

    public static synchronized VideoCodec getInstance() {
        if (instance == null) {
            instance = new VideoCodec();
        }
        return instance;
    }

    /** Forgets the size of an earlier stream. */
    public synchronized void initial() {
        width = 0;
        height = 0;
    }

    public synchronized void setVideoCallback(VideoCallback callback) {
        this.callback = callback;
    }

    public synchronized void release() {
        callback = null;
    }

    /**
     * Decodes one access unit (Annex-B NAL units). Returns the length read, or -1 when the data is
     * not H.264 or no sequence parameter set has been seen yet.
     */
    public synchronized int decode(byte[] data, int length, int payloadCode, int frameType, int timestamp,
                                   int frameId, int fps) {
        if (payloadCode != PayloadType.H264.code || data == null) {
            return -1;
        }
        for (int start = nextNal(data, 0, length); start >= 0; start = nextNal(data, start, length)) {
            if ((data[start] & 0x1F) == 7) {
                int[] size = spsSize(data, start, length);
                if (size != null) {
                    width = size[0];
                    height = size[1];
                }
            }
        }
        if (width == 0 || height == 0) {
            return -1;
        }
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = rgba[i + 1] = rgba[i + 2] = (byte) 0x80;
            rgba[i + 3] = (byte) 0xFF;
        }
        VideoInfo info = new VideoInfo();
        info.frameType = frameType;
        info.uTimeStamp = timestamp;
        if (callback != null) {
            callback.onVideoDecoded(frameId, rgba, rgba.length, width, height, info);
        }
        return length;
    }

    /** The index of the first byte after the next start code (00 00 01) from from, or -1. */
    static int nextNal(byte[] data, int from, int length) {
        for (int i = from; i + 2 < length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                return i + 3 < length ? i + 3 : -1;
            }
        }
        return -1;
    }

    /** Width and height from the sequence parameter set NAL unit at start, or null if it is cut short. */
    static int[] spsSize(byte[] data, int start, int length) {
        try {
            Bits b = new Bits(data, start + 1, length);
            int profile = b.bits(8);
            b.bits(16);
            b.ue();
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
                if (b.ue() == 3) {
                    b.bits(1);
                }
                b.ue();
                b.ue();
                b.bits(1);
                if (b.bits(1) == 1) {
                    for (int i = 0; i < 8; i++) {
                        if (b.bits(1) == 1) {
                            int last = 8, next = 8;
                            for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                                next = (last + b.se() + 256) % 256;
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
            }
            b.ue();
            int pocType = b.ue();
            if (pocType == 0) {
                b.ue();
            } else if (pocType == 1) {
                b.bits(1);
                b.se();
                b.se();
                for (int i = b.ue(); i > 0; i--) {
                    b.se();
                }
            }
            b.ue();
            b.bits(1);
            int w = (b.ue() + 1) * 16;
            int mapUnits = b.ue() + 1;
            int frameMbsOnly = b.bits(1);
            int h = (2 - frameMbsOnly) * mapUnits * 16;
            if (frameMbsOnly == 0) {
                b.bits(1);
            }
            b.bits(1);
            if (b.bits(1) == 1) {
                w -= 2 * (b.ue() + b.ue());
                h -= 2 * (2 - frameMbsOnly) * (b.ue() + b.ue());
            }
            return new int[]{w, h};
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Reads bits and Exp-Golomb codes, skipping emulation prevention bytes. */
    private static final class Bits {
        private final byte[] data;
        private final int end;
        private int pos;
        private int bit;

        Bits(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        int bits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                if (pos >= end) {
                    throw new IndexOutOfBoundsException();
                }
                v = (v << 1) | ((data[pos] >> (7 - bit)) & 1);
                if (++bit == 8) {
                    bit = 0;
                    pos++;
                    if (pos >= 2 && pos < end && data[pos] == 3 && data[pos - 1] == 0 && data[pos - 2] == 0) {
                        pos++;
                    }
                }
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (bits(1) == 0) {
                zeros++;
            }
            return (1 << zeros) - 1 + bits(zeros);
        }

        int se() {
            int v = ue();
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }
    }
}
