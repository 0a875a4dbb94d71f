package com.fendavel.irisco.model;

import lannetor.stickyheaders.viewmodel.HeaderModelBase;

/**
 * Header of a day of the event history, video clip and doorbell event lists: its id (the header id the rows carry) and its text.
 */
public class HistoryHeaderViewModel extends HeaderModelBase {

    private int id;
    private String header;

    public HistoryHeaderViewModel(int id, String header) {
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
