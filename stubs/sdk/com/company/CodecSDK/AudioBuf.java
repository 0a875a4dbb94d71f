// Stand-in for the Dahua CodecSDK (com.company.CodecSDK): a buffer of PCM audio to encode.
package com.company.CodecSDK;

/** PCM audio to encode: the bytes and how to read them. */
public class AudioBuf {
    public byte[] pData;
    public int channels, offset, depth, dataLen, frequency;
}
