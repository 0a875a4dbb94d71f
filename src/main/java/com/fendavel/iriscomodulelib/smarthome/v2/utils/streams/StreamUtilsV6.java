/*
 * Loop-based implementations of the collection helpers from AbstractStreamUtils: searching,
 * filtering, grouping, mapping, per-element callbacks, numeric array conversion, joining and
 * in-place removal. Most methods walk the given collection once, in its iteration order, and call
 * the supplied FilterApi, AdapterApi or other callback on each element they reach. The
 * search-style methods stop at the first match. The mapping methods build new ArrayList, HashMap
 * or HashSet results, while computeIfAbsent and removeIf change the map or collection passed in.
 * Only the log tag is shared between calls.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.Internal;
import com.fendavel.irisco.utils.LogDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StreamUtilsV6 extends AbstractStreamUtils {
    private static final String TAG = "StreamUtilsV6";

    /**
     * Package-private, so instances can only be created from within this package.
     */
    StreamUtilsV6() {
    }

    @Nullable
    @Override
    public <T, O> O filterAndMapAndFindFirst(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @NonNull AdapterApi<T, O> adapterApi, boolean nonNullOnly, @Nullable O defaultValue) {
        for (T t : collection) {
            if (filterApi.filter(t)) {
                // The adapter runs only on elements that pass the filter, and only until a result
                // is returned.
                O o = adapterApi.adapt(t);
                // A null adapted value does not end the search when nonNullOnly is set. The loop
                // goes on to the next matching element and falls back to defaultValue if none
                // gives a non-null value.
                if (nonNullOnly && o == null) {
                    continue;
                }
                return o;
            }
        }
        return defaultValue;
    }

    @Nullable
    @Override
    public <T> T filterFirst(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @Nullable T defaultValue) {
        for (T t : collection) {
            if (filterApi.filter(t)) {
                return t;
            }
        }
        return defaultValue;
    }

    @NonNull
    @Override
    public <T> List<T> filterList(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        List<T> list = new ArrayList<>();
        for (T t : collection) {
            if (filterApi.filter(t)) {
                list.add(t);
            }
        }
        return list;
    }

    @NonNull
    @Override
    public <T> Map<String, List<T>> collectionToMapStringAndList(@NonNull Collection<T> collection, @NonNull GroupingApi<T> groupingApi) {
        Map<String, List<T>> map = new HashMap<>();
        for (T t : collection) {
            String key = groupingApi.getKey(t);
            // Reuses the list already stored for a key, so elements with the same key share one
            // list in encounter order. Putting the list back on each pass is harmless when the
            // list already exists.
            List<T> list = map.containsKey(key) ? map.get(key) : new ArrayList<>();
            map.put(key, list);
            list.add(t);
        }
        return map;
    }

    @Override
    public <T, K, V> Map<K, V> collectionToMap(@NonNull Collection<T> list, @NonNull AdapterApi<T, K> keyAdapter, @NonNull AdapterApi<T, V> valueAdapter) {
        final Map<K, V> map = new HashMap<>();
        for (T t : list) {
            // When two elements produce the same key, the later element's value overwrites the
            // earlier one.
            map.put(keyAdapter.adapt(t), valueAdapter.adapt(t));
        }
        return map;
    }

    @NonNull
    @Override
    public <I, O> List<O> adaptCollectionToList(@NonNull Collection<I> collection, @NonNull AdapterApi<I, O> adapterApi, boolean distinct, FilterApi<I>... filters) {
        // With distinct, duplicates are removed after adapting, by the outputs' equals and
        // hashCode. The HashSet does not keep the input order.
        Collection<O> result = distinct ? new HashSet<>() : new ArrayList<>();
        for (I o : collection) {
            boolean combinedResult = true;
            // An element is kept only if every filter accepts it. Evaluation stops at the first
            // rejection, and an empty filter array keeps all elements.
            for (FilterApi<I> f : filters) {
                if (!f.filter(o)) {
                    combinedResult = false;
                    break;
                }
            }
            if (combinedResult) {
                result.add(adapterApi.adapt(o));
            }
        }
        return new ArrayList<>(result);
    }

    @Override
    public <T> void forEach(@NonNull Collection<T> collection, @NonNull ForEachApi<T> forEachApi, boolean rethrow, FilterApi<T>... filters) throws Exception {
        for (T t : collection) {
            boolean combinedResult = true;
            for (FilterApi<T> f : filters) {
                if (!f.filter(t)) {
                    combinedResult = false;
                    break;
                }
            }
            if (combinedResult) {
                // Only the callback is guarded. An exception thrown by a filter is not caught here
                // and leaves the loop.
                try {
                    forEachApi.forEach(t);
                } catch (Exception e) {
                    // Without rethrow, the failure is logged and the loop moves on to the next
                    // element.
                    if (rethrow) {
                        throw e;
                    } else {
                        LogDebug.e(TAG, e.getMessage(), e);
                    }
                } catch (Throwable t2) {
                    if (rethrow) {
                        throw new Exception(t2.getMessage(), t2);
                    } else {
                        LogDebug.e(TAG, t2.getMessage(), t2);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public int[] toIntArray(@NonNull Collection<Number> collection) {
        // The array is sized from size() before iterating. intValue truncates and narrows, so 3.9
        // becomes 3 and a long above Integer.MAX_VALUE wraps.
        int[] result = new int[collection.size()];
        int i = 0;
        for (Number n : collection) {
            result[i++] = n.intValue();
        }
        return result;
    }

    @NonNull
    @Override
    public int[] toIntArray(@NonNull Internal.IntList intList) {
        int[] result = new int[intList.size()];
        int i = 0;
        // The protobuf IntList is a List of Integer, so each element is unboxed through Number.
        for (Number n : intList) {
            result[i++] = n.intValue();
        }
        return result;
    }

    @NonNull
    @Override
    public long[] toLongArray(@NonNull Collection<Number> collection) {
        long[] result = new long[collection.size()];
        int i = 0;
        for (Number n : collection) {
            result[i++] = n.longValue();
        }
        return result;
    }

    @NonNull
    @Override
    public long[] toLongArray(@NonNull Internal.LongList longList) {
        long[] result = new long[longList.size()];
        int i = 0;
        for (Number n : longList) {
            result[i++] = n.longValue();
        }
        return result;
    }

    @Override
    public <T> boolean noneMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        for (T t : collection) {
            if (filterApi.filter(t)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> boolean anyMatch(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        for (T t : collection) {
            if (filterApi.filter(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> String toString(@NonNull Collection<T> collection, @NonNull CharSequence delimiter) {
        StringBuilder result = new StringBuilder();
        boolean wasFirst = true;
        for (T t : collection) {
            // Null elements are skipped along with their delimiter. For example, [a, null, b] with
            // "," gives "a,b", and an empty or all-null collection gives "".
            if (t == null) {
                continue;
            }
            if (!wasFirst) {
                result.append(delimiter);
            } else {
                wasFirst = false;
            }
            result.append(t.toString());
        }
        return result.toString();
    }

    @Override
    public <T> void ifPresent(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi, @NonNull IfPresentApi<T> ifPresentApi) {
        for (T t : collection) {
            if (filterApi.filter(t)) {
                // The callback runs for the first match only, then the method returns.
                ifPresentApi.ifPresent(t);
                return;
            }
        }
    }

    @Override
    public <K, V> V computeIfAbsent(Map<K, V> collection, K key, ComputeIfAbsentApi<K, V> computeIfAbsentApi) {
        // This checks key presence, not value. A key already mapped to null stays null, and a null
        // from compute is stored as a mapping.
        if (!collection.containsKey(key)) {
            collection.put(key, computeIfAbsentApi.compute(key));
        }
        return collection.get(key);
    }

    @Override
    public <T> void removeIf(@NonNull Collection<T> collection, @NonNull FilterApi<T> filterApi) {
        // Iterating a copy lets the loop remove from the original without invalidating its
        // iterator. Each remove call deletes one equal occurrence.
        Collection<T> list = new ArrayList<>(collection);
        for (T t : list) {
            if (filterApi.filter(t)) {
                collection.remove(t);
            }
        }
    }
}
