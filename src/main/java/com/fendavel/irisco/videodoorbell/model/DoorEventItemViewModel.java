/*
 * Wraps one DoorEvent for a list row, passing a header id to the base class and holding flags for
 * whether the row is last, whether it is loading, and whether last-item handling is enabled.
 */
package com.fendavel.irisco.videodoorbell.model;

import lannetor.viewmodels.IsLastListItemViewModelBase;

public class DoorEventItemViewModel extends IsLastListItemViewModelBase {

    private DoorEvent item;
    private boolean isLast;

    /**
     * The header id goes through both super and setHeaderId; the two-argument form passes false
     * for isLast and isLoading.
     */
    public DoorEventItemViewModel(int headerId, DoorEvent item, boolean isLast, boolean isLoading) {
        super(headerId);
        setItem(item);
        setHeaderId(headerId);
        setIsLast(isLast);
        setIsLoading(isLoading);
    }

    public DoorEventItemViewModel(int headerId, DoorEvent item) {
        this(headerId, item, false, false);
    }

    public DoorEvent getItem() {
        return item;
    }

    public void setItem(DoorEvent item) {
        this.item = item;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    private boolean isLoading;

    public boolean isLoading() { return isLoading; }

    @Override
    public void setIsLoading(boolean isLoading) { this.isLoading = isLoading; }

    /**
     * Starts true for every instance; neither constructor changes it, only setIslastEnabled does.
     */
    private boolean isLastEnabled = true;

    public boolean isLastEnabled() {
        return isLastEnabled;
    }

    public void setIslastEnabled(boolean value) {
        this.isLastEnabled = value;
    }
}
