package com.bribevel.doorbell.message;

/**
 * A frame of the doorbell message protocol. The 38-byte header holds the message id (bytes 0-1,
 * big-endian), the device type (2), the encryption (3), the sender's MAC (4-9), the receiver's
 * MAC (10-15) and the payload length (34-37, big-endian); the payload follows. A text payload is
 * a list of "key=value" fields, each ended by a zero byte.
 */
public class MessageType {
    public static final int HEADER_LENGTH = 38;
    public static final int ID_OFFSET = 0;
    public static final int DEVICE_TYPE_OFFSET = 2;
    public static final int ENCRYPT_OFFSET = 3;
    public static final int SENDER_MAC_OFFSET = 4;
    public static final int RECEIVER_MAC_OFFSET = 10;
    public static final int PAYLOAD_LENGTH_OFFSET = 34;
    public static final byte FIELD_END = 0;

    /** Who a P2P message goes to: the peer's id and the local account it is sent with. */
    public static class C2CAccountInfo {
        public String peerId;
        public String loginAccount;
        public String loginPassword;
    }
}
