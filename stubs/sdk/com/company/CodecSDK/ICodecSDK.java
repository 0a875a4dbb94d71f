// Stand-in for the Dahua CodecSDK (com.company.CodecSDK.ICodecSDK): the AAC and AMR audio encoders of talk.
package com.company.CodecSDK;

import com.company.PlaySDK.StandInFrame;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The encoder engines are not here: a plain stand-in whose encoders hand the PCM through unchanged, so talk
 * with an AAC or AMR camera runs.
 */
public final class ICodecSDK {

    private static final AtomicLong handles = new AtomicLong(0x100);

    private ICodecSDK() {
    }

    public static long AACEncInit() {
        return handles.incrementAndGet();
    }

    /** Returns the handle to use from now on (0 = refused). */
    public static long AACEncSetFormat(AAC_ENC_Format format, long handle) {
        return format == null ? 0 : handle;
    }

    /** Copies the PCM to out and sets outLength; 0 = done. */
    public static int AACEncEncode(long handle, AudioBuf in, byte[] out, Integer outLength) {
        return copy(in, out, outLength);
    }

    public static long amrEncInit() {
        return handles.incrementAndGet();
    }

    /** 0 = accepted. */
    public static int amrEncSetFormat(long handle, Setformat format) {
        return format == null ? -1 : 0;
    }

    public static int amrEncEncode(long handle, AudioBuf in, byte[] out, Integer outLength) {
        return copy(in, out, outLength);
    }

    private static int copy(AudioBuf in, byte[] out, Integer outLength) {
        int n = Math.min(Math.min(in.dataLen, in.pData.length), out.length);
        System.arraycopy(in.pData, 0, out, 0, n);
        StandInFrame.setOut(outLength, n);
        return 0;
    }
}
