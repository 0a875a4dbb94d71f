package com.norvevia.c2c;

import java.io.Serializable;

/** One audio or video frame of a media line. */
public interface MediaFrame extends Serializable {
    PayloadType getPayloadType();

    int getPayloadTypeCode();

    byte[] getData();

    int getLength();
}
