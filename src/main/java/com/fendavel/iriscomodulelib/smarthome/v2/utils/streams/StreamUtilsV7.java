/*
 * Stream-based implementations of the same AbstractStreamUtils helpers, built from
 * java.util.stream pipelines and the Map and Collection default methods. Filters and adapters are
 * passed as method references. Each callback therefore runs lazily, per element, as the terminal
 * operation pulls it, and findFirst, anyMatch and noneMatch stop calling it once the result is
 * decided. forEach routes a callback failure out of the lambda through the private
 * ExceptionHolder, because stream lambdas cannot throw checked exceptions.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.Internal;
import com.fendavel.irisco.utils.LogDebug;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamUtilsV7 extends AbstractStreamUtils {
    private static final String TAG = "StreamUtilsV7";

    StreamUtilsV7() {
    }

    @Nullable
    @Override
    public <T, O> O filterAndMapAndFindFirst(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @NonNull AdapterApi<T, O> adapterApi, boolean nonNullOnly, @Nullable O defaultValue) {
        // The stream is lazy, so filter, adapt and the optional non-null check run element by
        // element until findFirst obtains a value.
        Stream<O> stream = collection.stream().filter(filterApi::filter).map(adapterApi::adapt);
        if (nonNullOnly) {
            stream = stream.filter(Objects::nonNull);
        }
        return stream.findFirst().orElse(defaultValue);
    }

    @Nullable
    @Override
    public <T> T filterFirst(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @Nullable T defaultValue) {
        return collection.stream().filter(filterApi::filter).findFirst().orElse(defaultValue);
    }

    @NonNull
    @Override
    public <T> List<T> filterList(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        return collection.stream().filter(filterApi::filter).collect(Collectors.toList());
    }

    @NonNull
    @Override
    public <T> Map<String, List<T>> collectionToMapStringAndList(@NonNull Collection<T> list, @NonNull GroupingApi<T> groupingApi) {
        // groupingBy keeps each group's list in encounter order.
        return list.stream().collect(Collectors.groupingBy(groupingApi::getKey));
    }

    @Override
    public <T, K, V> Map<K, V> collectionToMap(@NonNull Collection<T> collection, @NonNull AdapterApi<T, K> keyAdapter, @NonNull AdapterApi<T, V> valueAdapter) {
        // The merge function keeps the later value, so on a key collision the last element wins.
        return collection.stream().collect(Collectors.toMap(keyAdapter::adapt, valueAdapter::adapt, (a, b) -> b));
    }

    @SafeVarargs
    @NonNull
    @Override
    public final <I, O> List<O> adaptCollectionToList(@NonNull Collection<I> collection, @NonNull AdapterApi<I, O> adapterApi, boolean distinct, FilterApi<I>... filters) {
        Stream<I> stream = collection.stream();
        if (filters.length > 0) {
            stream = stream.filter(i -> {
                for (FilterApi<I> f : filters) {
                    if (!f.filter(i)) {
                        return false;
                    }
                }
                return true;
            });
        }
        if (distinct) {
            // Here duplicates are removed from the inputs, by their equals and hashCode, before
            // adapting, and encounter order is kept. Distinct inputs can still map to equal
            // outputs.
            stream = stream.distinct();
        }
        return stream.map(adapterApi::adapt).collect(Collectors.toList());
    }

    @SafeVarargs
    @Override
    public final <T> void forEach(@NonNull Collection<T> collection, @NonNull ForEachApi<T> forEachApi, boolean rethrow, FilterApi<T>... filters) throws Exception {
        // The holder carries the callback's original throwable out of the lambda to the outer
        // catch.
        ExceptionHolder eh = new ExceptionHolder();
        try {
            collection.stream().filter(item -> {
                for (FilterApi<T> f : filters) {
                    if (!f.filter(item)) {
                        return false;
                    }
                }
                return true;
            }).forEach(i -> {
                try {
                    forEachApi.forEach(i);
                } catch (Throwable t) {
                    if (rethrow) {
                        // keep the original error and abort the stream; it is rethrown below
                        eh.t = t;
                        throw new IllegalArgumentException();
                    } else {
                        LogDebug.e(TAG, t.getMessage(), t);
                    }
                }
            });
        } catch (Throwable t) {
            // An Exception from the callback is rethrown unchanged. A non-Exception throwable is
            // wrapped.
            if (eh.t instanceof Exception) {
                throw (Exception) eh.t;
            }
            // The holder is empty when the failure came from somewhere other than the callback,
            // such as a filter. In that case the caught throwable itself is wrapped.
            if (eh.t == null) {
                throw new Exception("Exception occurs", t);
            }
            throw new Exception("Exception occurs", eh.t);
        }
    }

    @NonNull
    @Override
    public int[] toIntArray(@NonNull Collection<Number> collection) {
        // intValue truncates and narrows, so 2.7 becomes 2.
        return collection.stream().mapToInt(Number::intValue).toArray();
    }

    @NonNull
    @Override
    public int[] toIntArray(@NonNull Internal.IntList intList) {
        return intList.stream().mapToInt(Number::intValue).toArray();
    }

    @NonNull
    @Override
    public long[] toLongArray(@NonNull Collection<Number> collection) {
        return collection.stream().mapToLong(Number::longValue).toArray();
    }

    @NonNull
    @Override
    public long[] toLongArray(@NonNull Internal.LongList longList) {
        return longList.stream().mapToLong(Number::longValue).toArray();
    }

    @Override
    public <T> boolean noneMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        return collection.stream().noneMatch(filterApi::filter);
    }

    @Override
    public <T> boolean anyMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        return collection.stream().anyMatch(filterApi::filter);
    }

    @Override
    public <T> String toString(@NonNull Collection<T> collection, @NonNull CharSequence delimiter) {
        // Nulls are dropped before joining. With ";", the list [x, null, y] gives "x;y".
        return collection.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(delimiter));
    }

    @Override
    public <T> void ifPresent(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @NonNull IfPresentApi<T> ifPresentApi) {
        collection.stream().filter(filterApi::filter).findFirst().ifPresent(ifPresentApi::ifPresent);
    }

    @Override
    public <K, V> V computeIfAbsent(Map<K, V> collection, K key, ComputeIfAbsentApi<K, V> computeIfAbsentApi) {
        // Map.computeIfAbsent treats a key mapped to null as absent and computes again. If compute
        // returns null, nothing is stored and null is returned.
        return collection.computeIfAbsent(key, computeIfAbsentApi::compute);
    }

    @Override
    public <T> void removeIf(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        // Collection.removeIf removes every element that the filter accepts.
        collection.removeIf(filterApi::filter);
    }

    /**
     * Mutable slot written inside the stream lambda, where local variables must be effectively
     * final.
     */
    private static class ExceptionHolder {
        private Throwable t;
    }
}
