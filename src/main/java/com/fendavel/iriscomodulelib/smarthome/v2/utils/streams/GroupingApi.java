/*
 * Maps a possibly null item to a non-null string key for grouping into lists.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@FunctionalInterface
public interface GroupingApi<T> {

    @NonNull
    String getKey(@Nullable T item);

}
