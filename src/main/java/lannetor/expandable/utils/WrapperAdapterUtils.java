/*
 * Walks a chain of adapters in which each WrapperAdapterBase layer exposes the adapter it wraps.
 * It can find the first layer of a requested type, or release every wrapper layer and return the
 * innermost adapter.
 */
package lannetor.expandable.utils;

import androidx.recyclerview.widget.RecyclerView;

import lannetor.expandable.WrapperAdapterBase;

public class WrapperAdapterUtils {

    private WrapperAdapterUtils() {
    }

    /**
     * Checks the outer layer first, so the outermost match wins; a non-matching non-wrapper,
     * including null, ends the search with null.
     */
    public static <T> T findWrappedAdapter(RecyclerView.Adapter adapter, Class<T> clazz) {
        if (clazz.isInstance(adapter)) {
            return clazz.cast(adapter);
        }

        if (adapter instanceof WrapperAdapterBase) {
            final WrapperAdapterBase outer = (WrapperAdapterBase) adapter;
            return findWrappedAdapter(outer.getWrappedAdapter(), clazz);
        } else {
            return null;
        }
    }

    public static RecyclerView.Adapter releaseAll(RecyclerView.Adapter adapter) {
        return releaseCyclically(adapter);
    }

    private static RecyclerView.Adapter releaseCyclically(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof WrapperAdapterBase)) {
            return adapter;
        }

        final WrapperAdapterBase wrapperAdapter = (WrapperAdapterBase) adapter;
        final RecyclerView.Adapter nestedAdapter = wrapperAdapter.getWrappedAdapter();

        // The nested adapter is captured before release, so descent continues from it; the first
        // non-wrapper adapter reached, or null, is returned.
        wrapperAdapter.release();

        return releaseCyclically(nestedAdapter);
    }
}
