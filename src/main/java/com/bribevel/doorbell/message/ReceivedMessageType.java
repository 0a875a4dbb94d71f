package com.bribevel.doorbell.message;

import java.util.ArrayList;
import java.util.Arrays;

/** A message a doorbell or chime sent, read from its frame (see {@link MessageType}). */
public class ReceivedMessageType extends MessageType {
    private final byte[] frame;
    private final int payloadLength;

    public ReceivedMessageType(byte[] frame) {
        this.frame = frame;
        this.payloadLength = frame.length >= HEADER_LENGTH
                ? Math.min(DataConversion.bytesToInt2(frame, PAYLOAD_LENGTH_OFFSET), frame.length - HEADER_LENGTH) : 0;
    }

    /** The message id. */
    public short getEventType() {
        return (short) (((frame[ID_OFFSET] & 0xFF) << 8) | (frame[ID_OFFSET + 1] & 0xFF));
    }

    /** The kind of device that sent it (see {@link MessageDataDefine#deviceType}). */
    public int getType() {
        return frame[DEVICE_TYPE_OFFSET];
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    /** The payload, or null when there is none. */
    public byte[] getPayloadByteArray() {
        return payloadLength > 0 ? Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + payloadLength) : null;
    }

    /** The first payload byte (a result code), 0 when there is none. */
    public byte getPayloadByte() {
        return payloadLength > 0 ? frame[HEADER_LENGTH] : 0;
    }

    /** The "key=value" fields of a text payload, or null when there is none. */
    public String[] getPayloadStr() {
        if (payloadLength <= 0) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<>();
        int start = HEADER_LENGTH;
        for (int i = HEADER_LENGTH; i <= HEADER_LENGTH + payloadLength; i++) {
            if (i == HEADER_LENGTH + payloadLength || frame[i] == FIELD_END) {
                if (i > start) {
                    fields.add(DataConversion.UTF8ByteToString(Arrays.copyOfRange(frame, start, i), i - start));
                }
                start = i + 1;
            }
        }
        return fields.toArray(new String[0]);
    }

    /** The sender's MAC as 12 hex digits. */
    public String getServerMac() {
        return DataConversion.binaryArrayToMac(Arrays.copyOfRange(frame, SENDER_MAC_OFFSET, SENDER_MAC_OFFSET + 6));
    }
}
