/*
 * Predicate telling whether one item passes, used as StreamUtilsApi filters.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

@FunctionalInterface
public interface FilterApi<T> {

    boolean filter(final T item);

}
