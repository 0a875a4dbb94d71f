/*
 * Maps each codec to its integer payload code from C2CHandle.PayloadType, so a frame's codec and
 * its numeric code stay in step; UNKNOWN carries -1 for a code outside that table.
 */
package com.norvevia.c2c;

/** Codec of a media frame, by the payload code of {@link C2CHandle.PayloadType}. */
public enum PayloadType {
    G711_U(C2CHandle.PayloadType.G711_U),
    PCM_8K(C2CHandle.PayloadType.PCM_8K),
    ADPCM(C2CHandle.PayloadType.ADPCM),
    PCM_11K(C2CHandle.PayloadType.PCM_11K),
    PCM_16K(C2CHandle.PayloadType.PCM_16K),
    G711_A(C2CHandle.PayloadType.G711_A),
    G711_16(C2CHandle.PayloadType.G711_16),
    ADPCM_11K(C2CHandle.PayloadType.ADPCM_11K),
    ADPCM_16K(C2CHandle.PayloadType.ADPCM_16K),
    G729(C2CHandle.PayloadType.G729),
    JPEG(C2CHandle.PayloadType.JPEG),
    MPEG4(C2CHandle.PayloadType.MPEG4),
    H263(C2CHandle.PayloadType.H263),
    H264(C2CHandle.PayloadType.H264),
    AAC(C2CHandle.PayloadType.AAC),
    UNKNOWN(-1);

    /**
     * Public and final, so reading the field directly and calling getCode give the same value,
     * fixed when the constant is made.
     */
    public final int code;

    PayloadType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
