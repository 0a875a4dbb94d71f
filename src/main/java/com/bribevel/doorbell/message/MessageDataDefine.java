package com.bribevel.doorbell.message;

/** Settings every frame the app sends carries in its header. */
public class MessageDataDefine {
    /** The kind of device the app talks to: 0 doorbell, 1 chime box. */
    public static int deviceType = 0;
}
