/*
 * Contract for paged doorbell gallery adapters: callers set the page size and supply the full list
 * of items.
 */
package com.fendavel.irisco.adapters;

import com.fendavel.irisco.videodoorbell.model.DoorbellGalleryItem;

import java.util.ArrayList;

public interface DoorbellGalleryAdapter {

    void setItemsPerPage(int itemsPerPage);

    void setItems(ArrayList<DoorbellGalleryItem> items);
}
