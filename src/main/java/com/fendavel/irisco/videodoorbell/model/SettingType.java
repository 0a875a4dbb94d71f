/*
 * Kinds of doorbell settings rows; header and child items each carry one to tag their row.
 */
package com.fendavel.irisco.videodoorbell.model;

public enum SettingType {
    RESOLUTION,

    SMOOTHNESS,

    IMAGEADJUSTMENT,

    SENSOR,

    SENSITIVITY,

    AREAOFINTEREST,

    NOTIFICATION,

    MICROPHONE,

    SPEAKER,

    NETWORK,

    VIDEODOORBELL,
    CHIME
}
