package com.bribevel.doorbell.network;

import com.bribevel.doorbell.LogUtils;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the doorbell message layer: big-endian integers, hex digits, MAC addresses and
 * UTF-8 text.
 */
public class DataConversion {

    /** Logs data as hex bytes after a title. */
    public static void printHexString(String title, byte[] data) {
        if (data == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(title);
        for (byte b : data) {
            sb.append(String.format(" %02X", b & 0xFF));
        }
        LogUtils.LOGD("DataConversion", sb.toString());
    }

    /** The big-endian int in the four bytes of src from offset. */
    public static int bytesToInt2(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
    }

    /** value as four big-endian bytes. */
    public static byte[] intToBytes2(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** The value of one hex digit character ('0'-'9', 'a'-'f', 'A'-'F'), 0 for any other. */
    public static byte ascTobyte(byte asc) {
        if (asc >= '0' && asc <= '9') {
            return (byte) (asc - '0');
        }
        if (asc >= 'a' && asc <= 'f') {
            return (byte) (asc - 'a' + 10);
        }
        if (asc >= 'A' && asc <= 'F') {
            return (byte) (asc - 'A' + 10);
        }
        return 0;
    }

    public static byte[] StringToUTF8Byte(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The first length bytes of data as UTF-8 text. */
    public static String UTF8ByteToString(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /** A MAC address as 12 upper-case hex digits without separators ("A00000000002"). */
    public static String binaryArrayToMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
