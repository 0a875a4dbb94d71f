package lannetor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lannetor.base.IViewHolderFactory;
import lannetor.base.RecyclerViewHolderBase;

/**
 * Shows a list of models, each in a row inflated from one layout and bound by its view holder's
 * populateFrom.
 */
public class RecyclerViewAdapter<TModel, TViewHolder extends RecyclerViewHolderBase<TModel>>
        extends RecyclerView.Adapter<RecyclerViewHolderBase<TModel>> {

    private ArrayList<TModel> items;
    private int itemLayoutResourceId;
    private IViewHolderFactory<TModel, TViewHolder> itemViewHolderFactory;

    /**
     * Keeps the given list itself (no copy); a null list counts as empty.
     */
    public RecyclerViewAdapter(ArrayList<TModel> items, int itemLayoutResourceId,
                               IViewHolderFactory<TModel, TViewHolder> itemViewHolderFactory) {
        this.items = items == null ? new ArrayList<TModel>() : items;
        this.itemLayoutResourceId = itemLayoutResourceId;
        this.itemViewHolderFactory = itemViewHolderFactory;
    }

    /**
     * Replaces the rows and redraws the list.
     */
    public void setData(ArrayList<TModel> items) {
        this.items = items == null ? new ArrayList<TModel>() : items;
        notifyDataSetChanged();
    }

    /**
     * The model at the position, or null when the position is outside the list.
     */
    public TModel getItem(int position) {
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    public int indexOf(TModel item) {
        return items.indexOf(item);
    }

    /**
     * Removes every row; the caller redraws.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Appends rows; the caller redraws.
     */
    public void addAll(ArrayList<TModel> newItems) {
        if (newItems != null)
            items.addAll(newItems);
    }

    protected ArrayList<TModel> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerViewHolderBase<TModel> onCreateViewHolder(ViewGroup parent, int viewType) {
        return itemViewHolderFactory.create(inflate(parent, itemLayoutResourceId));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolderBase<TModel> holder, int position) {
        holder.populateFrom(getItem(position), position);
    }

    /**
     * Inflates a row with the parent's layout params, unattached (RecyclerView attaches it).
     */
    protected View inflate(ViewGroup parent, int layoutResourceId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
    }
}
