package lannetor.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lannetor.base.IViewHolderFactory;
import lannetor.base.RecyclerViewHolderBase;
import lannetor.viewmodels.IsLastListItemViewModelBase;

/**
 * A list that grows page by page: its last model (an IsLastListItemViewModelBase whose isLast is
 * true) is shown as a "load more" footer row, which shows a spinner while the next page loads.
 */
public class RecyclerViewEndlessAdapter<TModel, TViewHolder extends RecyclerViewHolderBase<TModel>>
        extends RecyclerViewAdapter<TModel, TViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    private int footerLayoutResourceId;
    private IViewHolderFactory<TModel, ?> pendingViewHolderFactory;
    private boolean isLoading;

    /**
     * A list without a footer row. The adapter keeps its own copy of the list, so clear and
     * addAll never touch the caller's list.
     */
    public RecyclerViewEndlessAdapter(ArrayList<TModel> items, int itemLayoutResourceId,
                                      IViewHolderFactory<TModel, TViewHolder> itemViewHolderFactory) {
        this(items, itemLayoutResourceId, itemViewHolderFactory, 0, null);
    }

    /**
     * A list whose last model is drawn from footerLayoutResourceId by pendingViewHolderFactory.
     */
    public RecyclerViewEndlessAdapter(ArrayList<TModel> items, int itemLayoutResourceId,
                                      IViewHolderFactory<TModel, TViewHolder> itemViewHolderFactory,
                                      int footerLayoutResourceId, IViewHolderFactory<TModel, ?> pendingViewHolderFactory) {
        super(items == null ? new ArrayList<TModel>() : new ArrayList<>(items), itemLayoutResourceId, itemViewHolderFactory);
        this.footerLayoutResourceId = footerLayoutResourceId;
        this.pendingViewHolderFactory = pendingViewHolderFactory;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Marks the footer row as loading (or idle) and redraws it.
     */
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
        for (int i = getItemCount() - 1; i >= 0; i--) {
            TModel item = getItem(i);
            if (isFooter(item)) {
                ((IsLastListItemViewModelBase) item).setIsLoading(isLoading);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(getItem(position)) && pendingViewHolderFactory != null ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerViewHolderBase<TModel> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER)
            return (RecyclerViewHolderBase<TModel>) pendingViewHolderFactory.create(inflate(parent, footerLayoutResourceId));
        return super.onCreateViewHolder(parent, viewType);
    }

    private boolean isFooter(TModel item) {
        return item instanceof IsLastListItemViewModelBase && ((IsLastListItemViewModelBase) item).isLast();
    }
}
