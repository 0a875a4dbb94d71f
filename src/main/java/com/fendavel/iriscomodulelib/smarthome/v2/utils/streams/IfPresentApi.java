/*
 * Callback receiving one value, taken by StreamUtilsApi.ifPresent.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

@FunctionalInterface
public interface IfPresentApi<T> {

    void ifPresent(final T value);

}
