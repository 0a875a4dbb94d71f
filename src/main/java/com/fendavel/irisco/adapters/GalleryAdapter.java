/*
 * Contract for paged gallery adapters, which take a page size and the complete list of gallery
 * items.
 */
package com.fendavel.irisco.adapters;

import com.fendavel.irisco.model.GalleryItem;

import java.util.ArrayList;

public interface GalleryAdapter {

    void setItemsPerPage(int itemsPerPage);

    void setItems(ArrayList<GalleryItem> items);
}
