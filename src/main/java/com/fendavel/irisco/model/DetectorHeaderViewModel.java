package com.fendavel.irisco.model;

import lannetor.stickyheaders.viewmodel.HeaderModelBase;

/**
 * Header of a partition (or camera group) of the detectors and cameras lists: its id (the header id the rows carry) and its text.
 */
public class DetectorHeaderViewModel extends HeaderModelBase {

    private int id;
    private String header;

    public DetectorHeaderViewModel(int id, String header) {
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
