/*
 * Collection helpers expressed through the small callback interfaces of this package for
 * filtering, mapping, grouping and conversion, so one call site works with whichever
 * implementation StreamUtils picks for the platform.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.Internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface StreamUtilsApi {

    @Nullable
    <T> T filterFirst(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter);

    /**
     * The two-argument overload in AbstractStreamUtils passes null as noElementPresentValue.
     */
    @Nullable
    <T> T filterFirst(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter, @Nullable final T noElementPresentValue);

    @NonNull
    <T> List<T> filterList(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter);

    /**
     * Takes the same includeNullItems flag as forEach and adaptCollectionToList, and a fallback
     * result of the adapted type O rather than T.
     */
    @Nullable
    <T, O> O filterAndMapAndFindFirst(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter, @NonNull final AdapterApi<T, O> adapter, boolean includeNullItems, @Nullable final O noElementPresentValue);

    <T> boolean anyMatch(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter);

    <T> boolean noneMatch(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter);

    <T> void removeIf(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter);

    <T> void forEach(@NonNull final Collection<T> collection, @NonNull final ForEachApi<T> foreach, boolean includeNullItems, final FilterApi<T>... filters) throws Exception;

    <T> void forEachNoException(@NonNull final Collection<T> collection, @NonNull final ForEachApi<T> foreach, final FilterApi<T>... filters);

    <T> void ifPresent(@NonNull final Collection<T> collection, @NonNull final FilterApi<T> filter, @NonNull final IfPresentApi<T> foreach);

    /**
     * The fullest mapping form; AbstractStreamUtils implements the two-argument overload below by
     * calling this with includeNullItems false and no filters.
     */
    @NonNull
    <I, O> List<O> adaptCollectionToList(@NonNull final Collection<I> collection, @NonNull final AdapterApi<I, O> adapter, boolean includeNullItems, final FilterApi<I>... filters);

    @NonNull
    <I, O> List<O> adaptCollectionToList(@NonNull final Collection<I> collection, @NonNull final AdapterApi<I, O> adapter);

    <T> String toString(@NonNull final Collection<T> collection, @NonNull final CharSequence delimiter);

    <T, K, V> Map<K, V> collectionToMap(@NonNull final Collection<T> collection, @NonNull final AdapterApi<T, K> keyAdapter, @NonNull final AdapterApi<T, V> valueAdapter);

    /**
     * Group keys come from GroupingApi as non-null strings, and each key maps to a list of items.
     */
    @NonNull
    <T> Map<String, List<T>> collectionToMapStringAndList(@NonNull final Collection<T> collection, @NonNull final GroupingApi<T> groupingApi);

    @NonNull
    List<Integer> toIntArray(@NonNull final int[] intArray);

    /**
     * Internal.IntList and Internal.LongList are protobuf's primitive repeated-field lists; these
     * overloads turn them into primitive arrays, while the int[] and long[] overloads go the other
     * way into boxed lists.
     */
    @NonNull
    int[] toIntArray(@NonNull final Internal.IntList intList);

    @NonNull
    int[] toIntArray(@NonNull final Collection<Number> collection);

    @NonNull
    List<Long> toLongArray(@NonNull final long[] longArray);

    @NonNull
    long[] toLongArray(@NonNull final Internal.LongList longList);

    @NonNull
    long[] toLongArray(@NonNull final Collection<Number> collection);

    <K, V> V computeIfAbsent(Map<K, V> map, K item, ComputeIfAbsentApi<K, V> compute);
}
