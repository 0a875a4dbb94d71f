package lannetor.base;

/**
 * Source of a list's rows; screens ask it whether there is anything to show.
 */
public abstract class DataProviderBase {

    /**
     * True when the provider holds no rows.
     */
    public abstract boolean isListEmpty();
}
