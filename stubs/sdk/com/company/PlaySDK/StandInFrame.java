// Stand-in for the media of the Dahua device and player SDKs: the stream format both stand-ins share.
package com.company.PlaySDK;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The stand-in devices send, and the stand-in player reads, a plain stream of fixed-size frames: a 4-byte mark,
 * the frame's wall-clock time as six little-endian uint32 (year, month, day, hour, minute, second, the same
 * layout the player's OSD-time query answers with), a sequence number and filler. Nothing is encoded or drawn;
 * a captured picture is a solid placeholder JPEG.
 */
public final class StandInFrame {

    /** Bytes of one frame. */
    public static final int SIZE = 256;
    /** Size of the pictures the stand-in "decodes". */
    public static final int WIDTH = 640, HEIGHT = 360;
    private static final byte[] MARK = {'S', 'F', 'R', 'M'};

    private StandInFrame() {
    }

    /** One frame stamped with the given local time (millis since the epoch) and sequence number. */
    public static byte[] encode(long timeMillis, int sequence) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        byte[] frame = new byte[SIZE];
        System.arraycopy(MARK, 0, frame, 0, 4);
        int[] fields = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), sequence};
        for (int i = 0; i < fields.length; i++) putInt(frame, 4 + 4 * i, fields[i]);
        Arrays.fill(frame, 32, SIZE, (byte) (sequence & 0x7f));
        return frame;
    }

    /** True when buf holds a frame mark at offset. */
    static boolean isFrame(byte[] buf, int offset) {
        if (offset + SIZE > buf.length) return false;
        for (int i = 0; i < 4; i++) if (buf[offset + i] != MARK[i]) return false;
        return true;
    }

    /** The local time a frame carries, in millis since the epoch. */
    static long timeOf(byte[] frame) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(getInt(frame, 4), getInt(frame, 8) - 1, getInt(frame, 12), getInt(frame, 16), getInt(frame, 20), getInt(frame, 24));
        return c.getTimeInMillis();
    }

    /** A solid-colour placeholder picture as JPEG bytes; the colour tells sources apart. */
    public static byte[] placeholderJpeg(int width, int height, int seed) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40 + (seed * 53) % 160, 90, 40 + (seed * 97) % 160));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Writes value into a boxed out-parameter the way the native SDKs do. The callers pass a fresh
     * {@code new Integer(..)}; a shared cached instance is never written.
     */
    public static void setOut(Integer box, int value) {
        if (box == null || box == Integer.valueOf(box.intValue())) return;
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            unsafe.putInt(box, unsafe.objectFieldOffset(Integer.class.getDeclaredField("value")), value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void putInt(byte[] b, int offset, int v) {
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) (v >>> (8 * i));
    }

    static int getInt(byte[] b, int offset) {
        int v = 0;
        for (int i = 0; i < 4; i++) v |= (b[offset + i] & 0xff) << (8 * i);
        return v;
    }
}
