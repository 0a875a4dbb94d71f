package lannetor.stickyheaders.viewmodel;

/**
 * A row of a list with headers: it carries the id of the header it is shown under.
 */
public abstract class ItemModelBase {

    private int headerId;

    public ItemModelBase(int headerId) {
        this.headerId = headerId;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }
}
