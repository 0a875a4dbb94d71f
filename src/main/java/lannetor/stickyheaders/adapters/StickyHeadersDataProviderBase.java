/*
 * Holds the item list and header map that the sticky-header adapter reads through getItems and
 * getHeaders. Both start null and are stored by reference through the setters.
 */
package lannetor.stickyheaders.adapters;

import android.util.SparseArray;

import java.util.ArrayList;

import lannetor.base.DataProviderBase;
import lannetor.stickyheaders.viewmodel.HeaderModelBase;
import lannetor.stickyheaders.viewmodel.ItemModelBase;

public abstract class StickyHeadersDataProviderBase<TItemModel extends ItemModelBase, THeaderModel extends HeaderModelBase> extends DataProviderBase {

    private SparseArray<THeaderModel> headers;
    private ArrayList<TItemModel> items;

    @Override
    public boolean isListEmpty() {
        // A null list counts as empty, as does a list of size zero.
        return this.getItems() == null || this.getItems().size() == 0;
    }

    public ArrayList<TItemModel> getItems() {
        return this.items;
    }

    public void setItems(ArrayList<TItemModel> items) {
        //set items
        this.items = items;
    }

    public SparseArray<THeaderModel> getHeaders() {
        return this.headers;
    }

    public void setHeaders(SparseArray<THeaderModel> headers) {
        //set headers
        this.headers = headers;
    }
}
