/*
 * Pairs one header row with its child rows, forming a single expandable group of doorbell
 * settings.
 */
package com.fendavel.irisco.videodoorbell.model;

import java.util.ArrayList;

public class VideoDoorbellList {
    private VideoHeaderItem videoHeaderItem;
    private ArrayList<VideoChildItem> childItems = new ArrayList<>();

    /**
     * Stores both arguments as given: the child list is shared with the caller, and a null
     * argument replaces the empty default.
     */
    public VideoDoorbellList(VideoHeaderItem videoHeaderItem, ArrayList<VideoChildItem> childItems){
        this.videoHeaderItem = videoHeaderItem;
        this.childItems = childItems;
    }
    public VideoHeaderItem getVideoHeaderItem() {
        return videoHeaderItem;
    }

    public void setVideoHeaderItem(VideoHeaderItem videoHeaderItem) {
        this.videoHeaderItem = videoHeaderItem;
    }

    public ArrayList<VideoChildItem> getChildItems() {
        return childItems;
    }

    public void setChildItems(ArrayList<VideoChildItem> childItems) {
        this.childItems = childItems;
    }
}
