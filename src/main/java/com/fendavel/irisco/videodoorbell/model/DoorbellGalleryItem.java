package com.fendavel.irisco.videodoorbell.model;

/** One saved doorbell snapshot or clip of the gallery: its file name and path. A page is filled up with empty items. */
public class DoorbellGalleryItem {
    public String label;
    public String path;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** True for a filler item that stands for no file. */
    public boolean isEmpty() {
        return path == null;
    }
}
