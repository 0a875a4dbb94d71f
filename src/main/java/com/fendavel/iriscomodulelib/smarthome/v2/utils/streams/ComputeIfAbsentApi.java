/*
 * Callback producing the value for a key, used by StreamUtilsApi.computeIfAbsent.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

@FunctionalInterface
public interface ComputeIfAbsentApi<K, V> {

    V compute(K item);

}
