package lannetor.viewmodels;

import lannetor.stickyheaders.viewmodel.ItemModelBase;

/**
 * A row of an endless list that may be its "load more" footer (isLast) and shows whether the next
 * page is loading.
 */
public abstract class IsLastListItemViewModelBase extends ItemModelBase {

    public IsLastListItemViewModelBase(int headerId) {
        super(headerId);
    }

    /**
     * True for the footer row that loads the next page.
     */
    public abstract boolean isLast();

    /**
     * Called by the adapter when the next page starts or stops loading.
     */
    public abstract void setIsLoading(boolean isLoading);
}
