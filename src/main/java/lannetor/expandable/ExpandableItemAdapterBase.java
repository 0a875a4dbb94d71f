package lannetor.expandable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An {@link RecyclerView.Adapter adapter} for use with the
 * {@link RecyclerView} class that provides the
 * required adapter functions for expandable groups and children.
 */
public abstract class ExpandableItemAdapterBase
        <TGroupViewHolder extends RecyclerView.ViewHolder,
                TChildViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements IExpandableItemAdapter<TGroupViewHolder, TChildViewHolder> {
    /**
     * These final overrides act as a Facade to prevent
     * {@link RecyclerView.Adapter RecyclerView.Adapter} members from
     * interfering with
     * {@link IExpandableItemAdapter IExpandableItemAdapter}
     */
    @Override
    public final int getItemCount() {
        // Final, so subclasses give counts, ids and views only through the group and child
        // methods.
        return 0;
    }

    @Override
    public final long getItemId(int position) {
        // -1 equals RecyclerView.NO_ID.
        return -1;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position) {

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        return null;
    }

    /**
     * By default every expand request is accepted, whether it comes from the user or not.
     */
    @Override
    public boolean onHookGroupExpand(int groupPosition, boolean fromUser) {
        return true;
    }

    /**
     * Collapse requests are accepted the same way.
     */
    @Override
    public boolean onHookGroupCollapse(int groupPosition, boolean fromUser) {
        return true;
    }
}
