/*
 * Packs a sensor type code and a unit byte into a two-byte little-endian buffer and returns the
 * low byte of the resulting short as an index.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utils for Smarthome sensors.
 *
 */
public class SensorUtils {
    private SensorUtils() {
    }


    public static int getSensorIndex(@NonNull EMultilevelSensorType sensorType, byte unit) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) sensorType.getValue());
        buffer.put(unit);

        return (buffer.getShort(0)) & 0x0ff;
    }
}
