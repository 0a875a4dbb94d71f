package com.fendavel.irisco.model;

import lannetor.stickyheaders.viewmodel.HeaderModelBase;

/**
 * Header of a group of the video doorbell list: its id (the header id the rows carry) and its text.
 */
public class VideoDoorbellHeaderViewModel extends HeaderModelBase {

    private int id;
    private String header;

    public VideoDoorbellHeaderViewModel(int id, String header) {
        this.id = id;
        this.header = header;
    }

    public int getId() {
        return id;
    }

    public String getHeader() {
        return header;
    }
}
