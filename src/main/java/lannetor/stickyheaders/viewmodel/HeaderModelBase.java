package lannetor.stickyheaders.viewmodel;

/**
 * A header of a list with headers; the data provider stores it under its header id.
 */
public abstract class HeaderModelBase {
}
