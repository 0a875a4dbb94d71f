/*
 * Partial StreamUtilsApi implementation holding the convenience overloads, each calling a fuller
 * method left to subclasses with fixed defaults, plus boxing of primitive arrays into lists.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractStreamUtils implements StreamUtilsApi {

    @Nullable
    public <T> T filterFirst(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter) {
        // Passes null as noElementPresentValue.
        return filterFirst(collection, filter, null);
    }

    public <T> void forEachNoException(@NonNull final Collection<T> collection, @NonNull final ForEachApi<T> foreach, final FilterApi<T>... filters) {
        // Runs forEach with includeNullItems false and discards any Throwable, so a failure from
        // forEach, including one raised by the callback, ends the call silently.
        try {
            forEach(collection, foreach, false, filters);
        } catch (Throwable throwable) {
        }
    }

    @NonNull
    public <I, O> List<O> adaptCollectionToList(@NonNull final Collection<I> collection, @NonNull final AdapterApi<I, O> adapter) {
        return adaptCollectionToList(collection, adapter, false);
    }

    @NonNull
    public List<Integer> toIntArray(@NonNull final int[] intArray) {
        // Boxes each element in order into a new mutable list; an empty array gives an empty list.
        final List<Integer> list = new ArrayList<>();
        for (int i : intArray) {
            list.add(i);
        }
        return list;
    }

    @NonNull
    public List<Long> toLongArray(@NonNull final long[] longArray) {
        final List<Long> list = new ArrayList<>();
        for (long i : longArray) {
            list.add(i);
        }
        return list;
    }
}
