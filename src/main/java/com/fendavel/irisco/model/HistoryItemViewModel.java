/*
 * Pairs a control panel event with a header id and two flags the list base class reads: whether
 * the row is the last one and whether it shows loading.
 */
package com.fendavel.irisco.model;

import com.fendavel.irisco.wuws.model.ControlPanelEvent;

import lannetor.viewmodels.IsLastListItemViewModelBase;

public class HistoryItemViewModel extends IsLastListItemViewModelBase {

    private ControlPanelEvent item;
    private boolean isLast;
    private boolean isLoading;

    public HistoryItemViewModel(int headerId, ControlPanelEvent item) {
        // Plain rows are neither last nor loading.
        this(headerId, item, false, false);
    }

    public HistoryItemViewModel(int headerId, ControlPanelEvent item, boolean isLast, boolean isLoading) {
        // The header id goes to the base constructor and is then set again through setHeaderId.
        super(headerId);
        setItem(item);
        setHeaderId(headerId);
        setIsLast(isLast);
        setIsLoading(isLoading);
    }

    public ControlPanelEvent getItem() {
        return item;
    }

    public void setItem(ControlPanelEvent item) {
        this.item = item;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
