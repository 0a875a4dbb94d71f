/*
 * Serializable holder for a list of WifiList entries, exposed through raw List accessors.
 */
package com.fendavel.irisco.videodoorbell.wifi;

import java.io.Serializable;
import java.util.List;

public class WifiData implements Serializable {
    private List<WifiList> list;

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }

}
