/*
 * Adds sticky headers to the endless item adapter. Items come from a
 * StickyHeadersDataProviderBase, each item names its header through getHeaderId, and header models
 * are looked up by that id in a SparseArray. Header view holders are inflated from one layout,
 * built by a factory and filled with the header model of the item at a position. update replaces
 * items and headers from a provider, then signals a full data change.
 */
package lannetor.stickyheaders.adapters;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lannetor.adapters.RecyclerViewEndlessAdapter;
import lannetor.base.IViewHolderFactory;
import lannetor.base.RecyclerViewHolderBase;
import lannetor.stickyheaders.viewmodel.HeaderModelBase;
import lannetor.stickyheaders.viewmodel.ItemModelBase;

public class RecyclerViewEndlessStickyHeadersAdapter<TItemModel extends ItemModelBase, THeaderModel extends HeaderModelBase, TItemViewHolder extends RecyclerViewHolderBase<TItemModel>, THeaderViewHolder extends RecyclerViewHolderBase<THeaderModel>>
        extends RecyclerViewEndlessAdapter<TItemModel, TItemViewHolder>
        implements IStickyRecyclerHeadersAdapter<THeaderViewHolder> {

    public static final String TAG = "PagingRecyclerViewStickyHeadersAdapter";

    /**
     * Keyed by the same int id each item returns from getHeaderId.
     */
    private SparseArray<THeaderModel> headers;
    private IViewHolderFactory<THeaderModel, THeaderViewHolder> headerViewHolderFactory;
    private int headerLayoutResourceId;

    /**
     * constructor
     *
     * @param dataProvider                                                   data provider
     * @param headerLayoutResourceId                                         header item resource id
     * @param itemLayoutResourceId                                           item layout id
     * @param itemViewHolderFactory                                          item view holder factory
     * @param headerViewHolderFactory                                        header view holder factory
     * @param footerLayoutResourceId                                         footer layout resource id
     * @param pendingViewHolderFactory                                       pending view holder factory
     */
    public RecyclerViewEndlessStickyHeadersAdapter(StickyHeadersDataProviderBase dataProvider,
                                                   int headerLayoutResourceId,
                                                   int itemLayoutResourceId, IViewHolderFactory<TItemModel, TItemViewHolder> itemViewHolderFactory,
                                                   IViewHolderFactory<THeaderModel, THeaderViewHolder> headerViewHolderFactory,
                                                   int footerLayoutResourceId, IViewHolderFactory<TItemModel, ?> pendingViewHolderFactory) {
        // Items and footer settings go to the base adapter; header data is stored after, as the
        // super call must come first.
        super(dataProvider.getItems(), itemLayoutResourceId, itemViewHolderFactory, footerLayoutResourceId, pendingViewHolderFactory);

        this.initHeadersData(dataProvider.getHeaders(), headerLayoutResourceId, headerViewHolderFactory);
    }

    /**
     * constructor
     *
     * @param dataProvider                                                   data provider
     * @param headerLayoutResourceId                                         header item resource id
     * @param itemLayoutResourceId                                           item layout id
     * @param itemViewHolderFactory                                          item view holder factory
     * @param headerViewHolderFactory                                        header view holder factory
     */
    public RecyclerViewEndlessStickyHeadersAdapter(StickyHeadersDataProviderBase dataProvider, int headerLayoutResourceId,
                                                   int itemLayoutResourceId, IViewHolderFactory<TItemModel, TItemViewHolder> itemViewHolderFactory,
                                                   IViewHolderFactory<THeaderModel, THeaderViewHolder> headerViewHolderFactory) {
        // Uses the base constructor that takes no footer layout or pending view holder factory.
        super(dataProvider.getItems(), itemLayoutResourceId, itemViewHolderFactory);
        this.initHeadersData(dataProvider.getHeaders(), headerLayoutResourceId, headerViewHolderFactory);
    }

    @Override
    public long getHeaderId(int position) {
        // The item's int header id is widened to long; positions whose items return the same id
        // resolve to the same header model.
        TItemModel item = getItem(position);
        return item.getHeaderId();
    }

    @Override
    public THeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the parent only supplies layout parameters; the factory wraps
        // the inflated view.
        final View view = inflater.inflate(headerLayoutResourceId, parent, false);
        return headerViewHolderFactory.create(view);
    }

    @Override
    public void onBindHeaderViewHolder(THeaderViewHolder viewholder, int position) {
        TItemModel item = getItem(position);

        int headerId = item.getHeaderId();
        // An id with no entry makes SparseArray.get return null, and that null is passed to
        // populateFrom.
        THeaderModel header = headers.get(headerId);
        viewholder.populateFrom(header, position);
    }

    /**
     * Replaces content wholesale from the provider; the provider's header map is assigned as is,
     * so a null map is not swapped for an empty one here as it is in the constructors.
     */
    public void update(StickyHeadersDataProviderBase dataProvider) {
        if (dataProvider.getItems().size() == 0)
            Log.d("", "");

        this.clear();
        this.addAll(dataProvider.getItems());

        //get headers
        this.headers = dataProvider.getHeaders();


        // The full-change notification comes last, after both items and headers are replaced, so
        // every row and header rebinds.
        this.notifyDataSetChanged();
    }

    //private members
    //init headers data
    private void initHeadersData(SparseArray<THeaderModel> headers, int headerLayoutResourceId,
                                 IViewHolderFactory<THeaderModel, THeaderViewHolder> headerViewHolderFactory) {
        // A null map becomes an empty SparseArray, so header lookups return null rather than
        // throwing.
        if (headers == null)
            this.headers = new SparseArray<>();
        else
            this.headers = headers;
        this.headerLayoutResourceId = headerLayoutResourceId;

        this.headerViewHolderFactory = headerViewHolderFactory;
    }
}
