package lannetor.expandable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter that shows another adapter's rows (for example with groups opened out);
 * WrapperAdapterUtils walks such chains.
 */
public abstract class WrapperAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private RecyclerView.Adapter wrappedAdapter;

    public WrapperAdapterBase(RecyclerView.Adapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * Lets go of the wrapped adapter.
     */
    public void release() {
        wrappedAdapter = null;
    }
}
