/*
 * Action applied to one item, taken by the StreamUtilsApi forEach methods.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

@FunctionalInterface
public interface ForEachApi<T> {

    void forEach(final T item);

}
