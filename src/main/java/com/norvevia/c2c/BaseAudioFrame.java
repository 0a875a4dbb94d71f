/*
 * Holds one audio frame as listeners receive it in C2CListener.receiveAudio, keeping each value in
 * a final field. getLength, not the size of the data array, tells how many bytes are valid.
 */
package com.norvevia.c2c;

/** One received audio frame: its line, codec, data, timestamp and sequence number. */
public final class BaseAudioFrame implements MediaFrame {
    private static final long serialVersionUID = 1L;
    private final int line;
    private final byte[] data;
    private final int length;
    private final PayloadType payloadType;
    private final int timestamp;
    private final int frameId;

    public BaseAudioFrame(int line, byte[] data, int length, PayloadType payloadType, int timestamp, int seqNo) {
        this.line = line;
        // The array is stored as given, not copied, so later changes to it by the caller show
        // through getData.
        this.data = data;
        this.length = length;
        this.payloadType = payloadType;
        this.timestamp = timestamp;
        this.frameId = seqNo;
    }

    public int getLine() {
        return line;
    }

    @Override
    public PayloadType getPayloadType() {
        return payloadType;
    }

    @Override
    public int getPayloadTypeCode() {
        // A frame without a payload type reports -1 here instead of throwing.
        return payloadType == null ? -1 : payloadType.code;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getLength() {
        return length;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /** The sequence number of the frame. */
    public int getFrameId() {
        return frameId;
    }
}
