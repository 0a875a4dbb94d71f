package com.bribevel.doorbell.message;

import java.io.ByteArrayOutputStream;

/**
 * A message the app sends. Its type says how: 1 LAN broadcast, 2 LAN to the device that
 * answered, 3 P2P to the peer of {@link #setPeerAccountInfo}.
 */
public class RequestMessageType extends MessageType {
    private int type;
    private C2CAccountInfo peerAccountInfo;
    private byte[] frame;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public C2CAccountInfo getPeerAccountInfo() {
        return peerAccountInfo;
    }

    public void setPeerAccountInfo(C2CAccountInfo peerAccountInfo) {
        this.peerAccountInfo = peerAccountInfo;
    }

    /** The whole frame, header and payload. */
    public byte[] getFrame() {
        return frame;
    }

    /** A message whose payload is one byte. */
    public void updateMessageData(short id, byte value, byte encrypt) {
        build(id, new byte[]{value}, encrypt);
    }

    /** A message whose payload is data after its length in two big-endian bytes. */
    public void updateMessageDatas(short id, byte[] data, byte encrypt) {
        byte[] payload = new byte[data.length + 2];
        payload[0] = (byte) (data.length >> 8);
        payload[1] = (byte) data.length;
        System.arraycopy(data, 0, payload, 2, data.length);
        build(id, payload, encrypt);
    }

    /** A message whose payload is data as it is. */
    public void updateMessageDatasNoLength(short id, byte[] data) {
        build(id, data, (byte) 0);
    }

    /** A message whose payload is the given "key=value" fields; null sends no payload. */
    public void updateMessage(short id, Object[] fields, byte encrypt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (Object field : fields) {
                byte[] bytes = DataConversion.StringToUTF8Byte(String.valueOf(field));
                out.write(bytes, 0, bytes.length);
                out.write(FIELD_END);
            }
        }
        build(id, out.toByteArray(), encrypt);
    }

    public void updateMessage(short id, Object[] fields) {
        updateMessage(id, fields, (byte) 0);
    }

    private void build(short id, byte[] payload, byte encrypt) {
        frame = new byte[HEADER_LENGTH + payload.length];
        frame[ID_OFFSET] = (byte) (id >> 8);
        frame[ID_OFFSET + 1] = (byte) id;
        frame[DEVICE_TYPE_OFFSET] = (byte) MessageDataDefine.deviceType;
        frame[ENCRYPT_OFFSET] = encrypt;
        System.arraycopy(DataConversion.intToBytes2(payload.length), 0, frame, PAYLOAD_LENGTH_OFFSET, 4);
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
    }
}
